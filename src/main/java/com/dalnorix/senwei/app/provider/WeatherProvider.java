/*
 * Serves weather queries for the data service. register() installs an instance under TARGET_NAME,
 * and execClause sends query clauses (verb 1) through doQuery to doGetWeather, which returns an
 * operation that issues an HTTP GET when it runs. The response handler parses the body into a node
 * tree and rejects a blank or sentinel low temperature. It then flattens fields from the root and
 * its first child into one "weather" node. Results and errors reach the caller only through ctx
 * and the callback, never through exec's return value.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class WeatherProvider extends TestProvider {
	public static final String TARGET_NAME = DP_WEATHER;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new WeatherProvider());
	}

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is treated as a query; any other verb returns null and no operation is
		// created.
		if (clauseInfo.getVerb() == 1) {
			return doQuery(ctx, clauseInfo);
		}
		return null;
	}

	private XulDataOperation doQuery(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation dataCollection = null;
		XulClauseInfo.Conditions dkAction = clauseInfo.getCondition(DK_ACTION);

		// Both checks must pass: a missing action condition, or one that does not match the
		// get-weather value, leaves dataCollection null.
		if (dkAction != null && dkAction.test(DKV_ACT_GET_WEATHER)) {
			// The area code may be null or blank; in that case the request is sent without an
			// area_code query parameter.
			final String areaCode = clauseInfo.getConditionValue(DK_AREA_CODE);
			dataCollection = doGetWeather(ctx, clauseInfo, areaCode);
		}
		return dataCollection;
	}

	private XulDataOperation doGetWeather(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final String locationId) {
		XulDataOperation dataCollection = new XulDataOperation() {
			// Captured when the operation is built, so any error or result is reported against the
			// clause that created it.
			public XulDataService.Clause clause = clauseInfo.getClause();

			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				String methodId = "n100_a_1";
				XulHttpStack.XulHttpTask httpStack = createApiHttpTask(ctx, methodId);
				// Blank means null, empty or whitespace only, so "  " sends no area_code while
				// "101" is sent as given.
				if (!isBlank(locationId)) {
					httpStack.addQuery("area_code", locationId);
				}
				// exec returns true once the request is issued; the outcome is reported from
				// onResult through ctx.deliverResult or ctx.deliverError.
				httpStack.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						// A missing body is error -1. The handler returns 0 on every path.
						if (response.data == null) {
							clause.setError(-1, "response data is null");
							ctx.deliverError(callback, clause);
						} else {
							try {
								XulDataNode weatherNode = XulDataNode.build(response.data);
								// The first child supplies the temperature, desc, wind and image
								// attributes, while name, time, week, dress and zwx come from the
								// root. If it is null, the next call throws and the catch reports
								// error -2.
								XulDataNode todayNode = weatherNode.getFirstChild();

								String tempLow = todayNode.getAttributeValue("temp_low");

								// A blank low temperature or the ERROR_TEMP sentinel counts as a
								// failed server query (error -2). The method returns before any
								// node is built, so no result follows the error.
								if (isBlank(tempLow) || ERROR_TEMP.equals(tempLow)) {
									clause.setError(-2, "server query weather info error");
									ctx.deliverError(callback, clause);
									return 0;
								}

								// The output keys differ from the source attributes: current_time
								// becomes date, current_week becomes week, and temp_low and
								// temp_high become low and high.
								XulDataNode weather = XulDataNode.obtainDataNode("weather");
								weather.appendChild("name", weatherNode.getAttributeValue("name"));
								weather.appendChild("date", weatherNode.getAttributeValue("current_time"));
								weather.appendChild("week", weatherNode.getAttributeValue("current_week"));
								weather.appendChild("dress", weatherNode.getAttributeValue("dress"));
								weather.appendChild("zwx", weatherNode.getAttributeValue("zwx"));
								weather.appendChild("low", todayNode.getAttributeValue("temp_low"));
								weather.appendChild("high", todayNode.getAttributeValue("temp_high"));
								weather.appendChild("desc", todayNode.getAttributeValue("desc"));
								weather.appendChild("wind", todayNode.getAttributeValue("wind"));
								weather.appendChild("img_url", todayNode.getAttributeValue("img_url"));
								weather.appendChild("img_url1", todayNode.getAttributeValue("img_url1"));
								weather.appendChild("img_url2", todayNode.getAttributeValue("img_url2"));
								ctx.deliverResult(callback, clause, weather);
							} catch (Exception e) {
								e.printStackTrace();
								clause.setError(-2, "parse weather info error");
								ctx.deliverError(callback, clause);
							}
						}
						return 0;
					}
				});
				return true;
			}
		};
		return dataCollection;
	}

	/**
	 * Returns true for null, empty or whitespace-only text. Null and "" stop at the length check,
	 * "  " finishes the loop without finding a non-whitespace char, and " 5" returns false at '5'.
	 */
	private boolean isBlank(final String c) {
		int strLen;
		if (c == null || (strLen = c.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(c.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sentinel low-temperature value that onResult treats as a server-side query error.
	 */
	private static final String ERROR_TEMP = "-9999";
}
