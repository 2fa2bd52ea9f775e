/*
 * Runs an on-demand network speed diagnosis as a registered data provider. A query first fetches a
 * list of test items from the API, flattens it and delivers it, then runs the whole diagnosis
 * inside the same response handler. It requests the configured URL, falls back to pinging the
 * gateway, and downloads each item's URL to measure kbps, posting the growing result list after
 * each item. The analyzeControl field is the shared start/stop flag: a query only starts a run
 * while it is STOP, and every long loop polls it so the stop message can end a run early.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.HMSocketClient;
import com.dalnorix.senwei.app.utils.NetTools;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds per-run state in instance fields, so one registered instance serves one diagnosis at a
 * time.
 */
public class TestSpeedProvider extends TestProvider {
	public static final String TARGET_NAME = DP_TEST_SPEED;

	private static final int ANALYZE_CONTROL_START = 1; // 开始诊断网络.
	private static final int ANALYZE_CONTROL_STOP = 2; // 停止诊断网络.

	private static final int ANALYZE_STATE_ONGING = 1; // 正在诊断网络.
	/**
	 * Returned for a malformed item URL and for an interrupted gateway sleep; testMediaServer
	 * moves on to the next item on it instead of ending.
	 */
	private static final int ANALYZE_STATE_ABORTED = 2;
	private static final int ANALYZE_STATE_OK = 3; // 诊断网络成功.
	private static final int ANALYZE_STATE_ABNORMAL = 4; // 诊断网络异常.
	private static final int ANALYZE_STATE_STOPPED = 5; // 停止诊断网络.

	/**
	 * Results of pingHost: OK when the summary shows packets received, FAILED when it shows none,
	 * ABNORMAL on a nonzero exit status, an exception or no summary line.
	 */
	private static final int PING_STATE_OK = 0;
	private static final int PING_STATE_ABNORMAL = 1;
	private static final int PING_STATE_FAILED = 2;

	private static final int NETWORK_PATH_APP_TO_GATEWAY = 1;
	private static final int NETWORK_PATH_APP_TO_SERVER = 2;

	private static final int DEFAULT_NET_SPEED = 800;
	/**
	 * Milliseconds slept between gateway pings; with ten tries this adds up to about 5 s of
	 * sleeping besides the ping time.
	 */
	private static final int PING_INTERVAL_TIME = 500;

	/**
	 * Milliseconds, used both for the URLConnection connect/read timeouts and for the HttpClient
	 * connection and socket timeouts.
	 */
	private static final int HTTP_TIMEOUT_LENGTH = 10000;

	/**
	 * Allows letters, digits, underscore, dot, colon, square brackets and hyphen, so IPv6 literals
	 * pass but spaces and any other characters are rejected before a host is put into a command
	 * line.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("[A-Za-z0-9_.:\\[\\]-]+");

	private int ID = 0;

	private int currentAnalyzePath = NETWORK_PATH_APP_TO_GATEWAY;
	private int currentAnalyzeState = ANALYZE_STATE_STOPPED;
	/**
	 * START while a run is in progress; the stop message sets it back to STOP, and each run path
	 * also resets it to STOP when it finishes.
	 */
	private int analyzeControl = ANALYZE_CONTROL_STOP;
	/**
	 * Written by the Timer thread in calculateSpeedByDownloadingFile and read by the download
	 * loop.
	 */
	private boolean isTimeOut = false;

	/**
	 * Sum of every item's max_time for the current run, reset to 0 by each new query and by stop.
	 */
	private int optimizeTimeLength = 0;
	private XulDataNode missionInfo = null;
	/**
	 * "speed_list" node that gets one "speed" child per finished download plus a "max_speed"
	 * attribute; it is the payload of every finish message.
	 */
	private XulDataNode downloadSpeed = null;
	private int maxSpeed = 0;

	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new TestSpeedProvider());
	}

	/**
	 * Registering with the message center is what lets handleStopTestSpeed receive the stop event.
	 */
	public TestSpeedProvider() {
		XulMessageCenter.getDefault().register(this);
	}

	@Override
	public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		XulLog.d(TAG, "analyzeControl:" + analyzeControl);
		switch (analyzeControl) {
		case ANALYZE_CONTROL_STOP:
			analyzeControl = ANALYZE_CONTROL_START;
			optimizeTimeLength = 0;
			downloadSpeed = XulDataNode.obtainDataNode("speed_list");
			maxSpeed = 0;
			return getTestSpeedList(ctx, clauseInfo);
		default:
			break;
		}

		return null;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_STOP_TEST_SPEED)
	private void handleStopTestSpeed(XulDataNode dataNode) {
		XulLog.d(TAG, "stop test speed");
		if (ANALYZE_CONTROL_STOP != analyzeControl) {
			analyzeControl = ANALYZE_CONTROL_STOP;
			optimizeTimeLength = 0;
			downloadSpeed = XulDataNode.obtainDataNode("speed_list");
			maxSpeed = 0;
			notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_STOPPED);
			ID = 0;
		}
	}

	/**
	 * exec issues an API GET and returns true at once; the result arrives in the handler. A
	 * non-200 code, null data or any exception while parsing or building delivers error -1
	 * instead.
	 */
	private XulDataOperation getTestSpeedList(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		return new XulDataOperation() {
			@Override
			public boolean exec(final XulDataCallback callback) throws XulDataException {
				final XulDataService.Clause clause = clauseInfo.getClause();
				final XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n26_a_1");
				task.get(new XulHttpStack.XulHttpResponseHandler() {
					@Override
					public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
						if (response.code == 200 && response.data != null) {
							try {

								XulDataNode info = XulDataNode.build(response.data);
								missionInfo = buildTestSpeedData(info);
								// Delivered before startTestSpeed, because the diagnosis blocks
								// the handler until every test is done.
								ctx.deliverResult(callback, clause, missionInfo);
								startTestSpeed();
								return 0;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						clause.setError(-1, "");
						ctx.deliverError(callback, clause);
						return 0;
					}
				});
				return true;
			}
		};
	}

	/**
	 * Flattens a two-level tree: each child of the root is a group whose "type" is copied onto
	 * each of its children. For example, group A with items whose max_time is 10 and 5, and group
	 * B with one item without a url and max_time 3, gives three item nodes, count 2 and
	 * time_length 18. Every parsed max_time is added to the total, counted or not.
	 */
	private XulDataNode buildTestSpeedData(final XulDataNode info) {
		if (info == null) {
			return null;
		}

		XulDataNode result = XulDataNode.obtainDataNode("test_speed_items");
		XulDataNode itemList = info.getFirstChild();
		int count = 0;
		while (itemList != null) {
			XulDataNode item = itemList.getFirstChild();
			while (item != null) {
				XulDataNode itemNode = XulDataNode.obtainDataNode("item");
				itemNode.setAttribute("id", item.getAttributeValue("id"));
				itemNode.setAttribute("type", itemList.getAttributeValue("type"));
				itemNode.setAttribute("name", item.getAttributeValue("name"));

				String url = item.getAttributeValue("url");
				itemNode.setAttribute("url", url);

				int time = XulUtils.tryParseInt(item.getAttributeValue("max_time"));
				// Stores the parsed number back as text, so testMediaServer's Integer.valueOf
				// reads the normalized value.
				itemNode.setAttribute("max_time", String.valueOf(time));
				result.appendChild(itemNode);

				if (!TextUtils.isEmpty(url) && time > 0) {
					count++;
				}
				optimizeTimeLength += time;
				item = item.getNext();
			}
			itemList = itemList.getNext();
		}
		result.setAttribute("count", count);
		result.setAttribute("time_length", optimizeTimeLength);
		return result;
	}

	/**
	 * Runs the fixed path order gateway → server. If the configured URL answers, the media
	 * downloads run; otherwise the gateway ping decides. A reachable gateway is reported OK with
	 * the server path ABNORMAL, and no downloads are done. Each branch ends by setting
	 * analyzeControl back to STOP so the next query can start a run.
	 */
	private void startTestSpeed() {
		currentAnalyzePath = NETWORK_PATH_APP_TO_GATEWAY;
		notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ONGING);

		currentAnalyzeState = testN1A1();
		if (ANALYZE_STATE_STOPPED == currentAnalyzeState) {
			notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
			analyzeControl = ANALYZE_CONTROL_STOP;
			XulLog.i(TAG, "startNetworkSpeedTest() testN1A1 stopped");
		} else if (ANALYZE_STATE_OK == currentAnalyzeState) {
			notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_OK);
			currentAnalyzePath = NETWORK_PATH_APP_TO_SERVER;
			notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ONGING);
			// 测试首页址加载成功后再进行当前在线播放速度测试
			currentAnalyzeState = testMediaServer();
			if (ANALYZE_STATE_OK != currentAnalyzeState) {
				XulLog.i(TAG, "startNetworkSpeedTest() testMediaServer failed");
			}

			XulLog.i(TAG, "startNetworkSpeedTest() testMediaServer downloadSpeed:" + downloadSpeed);
			analyzeControl = ANALYZE_CONTROL_STOP;
		} else {
			currentAnalyzeState = testGateway();
			if (ANALYZE_STATE_STOPPED == currentAnalyzeState) {
				notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
				analyzeControl = ANALYZE_CONTROL_STOP;
				XulLog.i(TAG, "startNetworkSpeedTest() testGateway stopped");
			} else if (ANALYZE_STATE_OK == currentAnalyzeState) {
				notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_OK);
				currentAnalyzePath = NETWORK_PATH_APP_TO_SERVER;
				notifyAnalyzeState(currentAnalyzePath, ANALYZE_STATE_ABNORMAL);
				analyzeControl = ANALYZE_CONTROL_STOP;
				XulLog.i(TAG, "startNetworkSpeedTest() testGateway success but testN1A1 failed");
			} else {
				notifyAnalyzeState(currentAnalyzePath, currentAnalyzeState);
				analyzeControl = ANALYZE_CONTROL_STOP;
				XulLog.i(TAG, "startNetworkSpeedTest() testGateway failed");
			}
		}
	}

	/**
	 * Walks the flattened items in order. Items with max_time ≤ 0 or no url attribute are skipped.
	 * Only a STOPPED result ends the walk early; an ABORTED item is passed over, and the method
	 * returns OK otherwise.
	 */
	private int testMediaServer() {
		XulDataNode missionNode = missionInfo.getFirstChild();

		while (missionNode != null) {
			if (ANALYZE_CONTROL_STOP == analyzeControl) {
				XulLog.i(TAG, "getDataForMgtvSpeedTest() AYALYZE_CONTROL_STOP");
				return ANALYZE_STATE_STOPPED;
			}

			int maxTime = 0;
			try {
				maxTime = Integer.valueOf(missionNode.getAttributeValue("max_time"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			String url = missionNode.getAttributeValue("url");
			if ((0 >= maxTime) || (null == url)) {
				XulLog.i(TAG, "testMediaServer(), invalid scUrlInfo:");
				missionNode = missionNode.getNext();
				continue;
			}

			String id = missionNode.getAttributeValue("id");
			String type = missionNode.getAttributeValue("type");

			int state = calculateSpeedByDownloadingFile(type, id, url, maxTime);
			if (ANALYZE_STATE_STOPPED == state) {
				return state;
			}

			missionNode = missionNode.getNext();
		}
		return ANALYZE_STATE_OK;
	}

	/**
	 * Speed in kbit/s (1024-based): bits divided by seconds, with 0.2 s taken off times over 2 s.
	 * Example: 5,000,000 bytes in 10 s → 40,000,000 bits / 9.8 ≈ 4,081,632 → / 1024 ≈ 3985.
	 */
	private int calculateDownloadSpeed(long dataSize, int downloadTime) {
		long toltalBits = 8 * dataSize;
		int speed = (int) ((toltalBits / (downloadTime > 2 ? downloadTime - 0.2 : downloadTime)) / 1024);
		return speed;
	}

	/**
	 * For one item: parses the URL, collects five ping replies and a traceroute (both best effort,
	 * empty or error text on failure), then reads the stream for at most testTime seconds. It adds
	 * a speed node to downloadSpeed and posts the list. A failed download still returns OK with
	 * the bytes counted so far.
	 */
	private int calculateSpeedByDownloadingFile(String type, String testId, String testUrl, int testTime) {
		XulLog.i(TAG, "calculateSpeedByDownloadingFile(), enter");
		long dataSize = 0;
		// testTime is in seconds; downloadTime is the same budget in milliseconds.
		long downloadTime = testTime * 1000;
		int measuredTime = testTime;
		URL url = null;
		String pingInfo = "";

		try {
			url = new URL(testUrl);
			XulLog.i(TAG, "calculateSpeedByDownloadingFile(), download url:" + url.toString());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return ANALYZE_STATE_ABORTED;
		}

		try {
			pingInfo = ping((url.getHost()), 5);
		} catch (Exception e1) {
		}

		String traceroute = "";
		try {
			traceroute = tracert((url.getHost()));
		} catch (Exception e1) {
		}

		String regxhead = "^http[s]?://([^\\s]*?)[:,/]{1}";
		Pattern pattern = Pattern.compile(regxhead);
		Matcher matcher = pattern.matcher(url.toString());
		matcher.find();
		if (matcher.groupCount() > 0) {
			matcher.group(1);
		}

		// The timer flag is needed because passedTime is only checked after a read returns; a
		// stalled read is bounded by the 10 s read timeout instead.
		Timer timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				isTimeOut = true;
			}
		};

		XulLog.i(TAG, "calculateSpeedByDownloadingFile(), sStruct:" + testUrl);
		try {
			isTimeOut = false;
			dataSize = 0;
			byte[] buff = new byte[10 * 1024];
			// A JVM-wide system property, so it affects every URLConnection the process opens
			// afterwards, not just this one.
			System.setProperty("http.keepAlive", "false");
			URLConnection u_conn = url.openConnection();
			u_conn.setConnectTimeout(HTTP_TIMEOUT_LENGTH);
			u_conn.setReadTimeout(HTTP_TIMEOUT_LENGTH);
			// Scheduled before the connection is opened, so connect time counts against the timer
			// but not against passedTime, which starts after getInputStream returns.
			timer.schedule(tt, downloadTime);

			final InputStream in = u_conn.getInputStream();
			long startTime = System.currentTimeMillis();
			long endTime = 0;
			long passedTime = 0;
			long outputTime = 1000;
			// The outer loop body runs once: the break after the inner loop always leaves it.
			while (true) {
				int outputIN;
				while ((outputIN = in.read(buff, 0, buff.length)) != -1) {
					dataSize += outputIN;
					endTime = System.currentTimeMillis();
					passedTime = endTime - startTime;
					// Logs about once per elapsed second by moving the threshold forward 1000 ms
					// each time.
					if (passedTime > outputTime) {
						outputTime += 1000;
						XulLog.i(TAG, "calculateSpeedByDownloadingFile(), dataSize:" + dataSize);
						XulLog.i(TAG, "calculateSpeedByDownloadingFile(), endTime:" + endTime + ", startTime:" + startTime + ", endTime-startTime:"
								+ (endTime - startTime) + ", isTimeOut:" + isTimeOut);
					}
					if (isTimeOut || passedTime > downloadTime) {
						break;
					} else if (ANALYZE_CONTROL_STOP == analyzeControl) {
						in.close();
						timer.cancel();
						timer = null;
						XulLog.i(TAG, "calculateSpeedByDownloadingFile() download AYALYZE_CONTROL_STOP");
						XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TEST_SPEED_SERVER_FINISH).setData(downloadSpeed).post();
						return ANALYZE_STATE_STOPPED;
					}
				}
				break;
			}
			// When the loop ends before the budget, elapsed milliseconds are rounded up to whole
			// seconds, at least 1: 3200 ms → 4 s, 0 ms → 1 s. This also applies when the timer
			// fires first, since its clock started before the connection opened.
			if (passedTime < downloadTime) {
				measuredTime = (int) Math.max(1, (passedTime + 999) / 1000);
			}
			XulLog.i(TAG, "异步in.close()");
			// The close runs on a new thread, so this method goes on to compute and post the
			// result without waiting for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						XulLog.i(TAG,"in.close() start");
						in.close();
						XulLog.i(TAG,"in.close() end");
					} catch (IOException e) {
						e.printStackTrace();
						XulLog.i(TAG,"in.close() IOException e="+e.toString());
					}
				}
			}).start();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			dataSize = dataSize > 0 ? dataSize : 0;
		} catch (Exception e) {
			e.printStackTrace();
			dataSize = dataSize > 0 ? dataSize : 0;
		}
		timer.cancel();
		XulDataNode speedNode = XulDataNode.obtainDataNode("speed");
		speedNode.setAttribute("id", testId);
		speedNode.setAttribute("url", testUrl);
		speedNode.setAttribute("type", type);
		// When the stream ends early the speed is worked out from the measured elapsed time,
		// rounded up to whole seconds; an exception still divides by the full test time.
		int speed = calculateDownloadSpeed(dataSize, measuredTime);
		speedNode.setAttribute("kbsp", speed);
		speedNode.setAttribute("ping", pingInfo);
		speedNode.setAttribute("traceroute", traceroute);
		// maxSpeed keeps the highest speed across the items of the current run and is copied onto
		// the list each time.
		if (speed > maxSpeed) {
			maxSpeed = speed;
		}

		if (downloadSpeed != null) {
			downloadSpeed.appendChild(speedNode);
			downloadSpeed.setAttribute("max_speed", maxSpeed);
		}

		XulLog.i(TAG, "calculateSpeedByDownloadingFile(), speedData.id:" + speedNode.getAttributeValue("id") + ", speedData.url:" + speedNode.getAttributeValue("url") + ", speedData.kbsp:" + speedNode.getAttributeValue("kbsp"));

		// Only logged, and it divides by the full testTime rather than measuredTime.
		XulLog.i(TAG, "calculateSpeedByDownloadingFile(), calculateNetSpeed:" + calculateNetSpeed(dataSize, testTime));
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_TEST_SPEED_SERVER_FINISH).setData(downloadSpeed).post();
		return ANALYZE_STATE_OK;
	}

	/**
	 * Estimates on-the-wire speed by splitting the payload into 1440-byte packets counted as 1506
	 * bytes each. Example: 1,440,000 bytes → 1000 packets → 1,506,000 bytes → 12,048,000 bits over
	 * 10 s → / 9.8 / 1024 ≈ 1200.
	 */
	private int calculateNetSpeed(long dataSize, int downloadTime) {
		int ethPacketDataSize = 1440;
		int ethPacketNum = (int) Math.ceil((double) dataSize / ethPacketDataSize);
		long toltalBytes = ethPacketNum * 1506;
		long toltalBits = toltalBytes * 8;
		double dataTransTime = downloadTime > 2 ? downloadTime - 0.2 : downloadTime;
		int speed = (int) ((toltalBits / dataTransTime) / 1024);
		XulLog.i(TAG, "calculateNetSpeed(), tsdataSize:" + dataSize + ", tsdatabits:" + 8 * dataSize + ",downloadTime:" + downloadTime);
		XulLog.i(TAG, "calculateNetSpeed(), ethPacketNum:" + ethPacketNum + ", toltalBytes:" + toltalBytes + ", toltalBits:" + toltalBits);
		XulLog.i(TAG, "calculateNetSpeed(), dataTransTime:" + dataTransTime + ", speed:" + speed);

		return speed;
	}

	/**
	 * Tries the configured URL up to three times. A 200 gives OK; a non-200 uses up one attempt;
	 * an exception ends the attempts at once. The initial STOPPED is kept if stop is seen, and any
	 * other failure becomes ABNORMAL.
	 */
	private int testN1A1() {
		HttpGet request = new HttpGet();
		request.setURI(URI.create(AppVersion.getN1AUrl()));
		XulLog.i(TAG, "testN1A1() url:" + AppVersion.getN1AUrl());

		int times = 0;
		int maxRetryTimes = 3;
		int result = ANALYZE_STATE_STOPPED;

		while (times < maxRetryTimes) {
			try {
				if (ANALYZE_CONTROL_STOP == analyzeControl) {
					return result;
				}

				// A new client, with its own connection manager, is built for each attempt, while
				// the same HttpGet is reused.
				DefaultHttpClient httpClient = getHttpClient();
				HttpResponse httpResponse = httpClient.execute(request);
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				if (200 == statusCode) {
					result = ANALYZE_STATE_OK;
					XulLog.i(TAG, "testN1A1() http request success. statusCode:" + statusCode + ", times:" + times);
					break;
				}
				XulLog.i(TAG, "testN1A1() http request failed. statusCode:" + statusCode + ", times:" + times);
				times++;
			} catch (Exception e) {
				e.printStackTrace();
				XulLog.e(TAG, "testN1A1() Exception");
				break;
			}
		}
		if (ANALYZE_STATE_OK != result && ANALYZE_CONTROL_STOP != analyzeControl) {
			result = ANALYZE_STATE_ABNORMAL;
		}
		return result;
	}

	/**
	 * Builds a client with 10 s connect and socket timeouts and plain http on port 80 and https on
	 * port 443.
	 */
	private DefaultHttpClient getHttpClient() {

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT_LENGTH);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT_LENGTH);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(httpParams, schReg);
		DefaultHttpClient httpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);

		return httpClient;
	}

	/**
	 * Sends up to ten one-packet pings to the gateway, 500 ms apart, and returns OK on the first
	 * reply. It returns ABNORMAL when no gateway address is found or no ping answers, ABORTED if
	 * the sleep is interrupted, and STOPPED on stop.
	 */
	private int testGateway() {
		int result = ANALYZE_STATE_ABNORMAL;
		String ip = NetTools.getGatewayIp();
		if ("" == ip) {
			return result;
		}

		int maxPingTimes = 10;
		int times = 0;
		while (times < maxPingTimes) {
			if (ANALYZE_CONTROL_STOP == analyzeControl) {
				XulLog.i(TAG, "testGateway() ping AYALYZE_CONTROL_STOP");
				return ANALYZE_STATE_STOPPED;
			}

			int state = pingHost(ip, 1);
			if (PING_STATE_OK == state) {
				result = ANALYZE_STATE_OK;
				break;
			}

			try {
				Thread.sleep(PING_INTERVAL_TIME);
				times++;
			} catch (InterruptedException e) {
				result = ANALYZE_STATE_ABORTED;
				XulLog.d(TAG, "testGateway() sleep() Exception: InterruptedException.");
				e.printStackTrace();
				break;
			}
		}

		return result;
	}

	// Ping the host.
	private int pingHost(String ip, int pingNum) {
		int result = PING_STATE_ABNORMAL;
		String info = null;

		try {
			// waitFor blocks until ping exits; output is then read only while the reader reports
			// it ready.
			Process process = Runtime.getRuntime().exec("/system/bin/ping -c " + pingNum + " " + ip);
			BufferedReader is = new BufferedReader(new InputStreamReader(process.getInputStream()));
			int status = process.waitFor();
			// Matched against each output line; with one packet, a line such as "1 packets
			// transmitted, 1 received, 0% packet loss" captures "1" and gives OK, while "0
			// received" gives FAILED.
			Pattern result_pattern = Pattern.compile("\\d+\\s+packets\\s+transmitted.+(\\d+)\\s+received.+", Pattern.CASE_INSENSITIVE);
			Matcher m;
			if (status == 0) {
				while (is.ready()) {
					info = is.readLine();

					XulLog.i(TAG, "pingHost() ping result:" + info);
					m = result_pattern.matcher(info);
					if (m.matches()) {
						String received = m.group(1).toLowerCase();
						XulLog.i(TAG, "pingHost() m.group(1). received:" + received);
						if (Integer.parseInt(received) > 0) {
							result = PING_STATE_OK;
							XulLog.i(TAG, "pingHost() success");
							break;
						}
						result = PING_STATE_FAILED;
						XulLog.i(TAG, "pingHost() failed");
						break;
					}
				}
			} else {
				XulLog.i(TAG, "pingHost() PING_STATE_ABNORMAL. host ip:" + ip + ", status:" + status);
				while (is.ready()) {
					info = is.readLine();
					XulLog.i(TAG, "pingHost() ping PING_STATE_ABNORMAL info:" + info);
				}
			}

		} catch (IOException e) {
			result = PING_STATE_ABNORMAL;
			XulLog.d(TAG, "pingHost() Exception: IOException.");
			e.printStackTrace();
		} catch (InterruptedException e) {
			result = PING_STATE_ABNORMAL;
			XulLog.d(TAG, "pingHosts() Exception: InterruptedException.");
			e.printStackTrace();
		}
		return result;
	}

	private void notifyAnalyzeState(int networkPath, int analyzeState) {
	}

	/**
	 * 使用系统的命令执行ping命令
	 * 
	 * @param String
	 *            host 地址
	 * @param int count 次数
	 * 
	 * @return String 返回执行命令的结果
	 * @throws Exception
	 */
	public static String ping(String host, int count) throws Exception {
		// A non-positive count throws; an invalid host returns an empty string without running any
		// command.
		if (count <= 0)
			throw new Exception("count can't be <= 0");
		if (!isValidHost(host)) {
			return "";
		}
		try {
			String command = "ping -c " + count + " " + host;
			XulLog.d("TestSpeedProvider", "测速ping命令 " + command);
			Process p = Runtime.getRuntime().exec(command);
			if (p != null) {
				InputStream input = p.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(input));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				// Collects all of the command's output, one line per "\n"-terminated entry; any
				// exception yields an empty string.
				while ((line = in.readLine()) != null) {
					buffer.append(line).append("\n");
				}
				input.close();
				return buffer.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static boolean isValidHost(String host) {
		return host != null && !host.startsWith("-") && HOST_PATTERN.matcher(host).matches();
	}

	/**
	 * Sends a busybox traceroute command (at most 10 hops, 2 s wait per probe) through
	 * HMSocketClient, waits via readNetResponseSync, then reads the fixed file the command
	 * redirects to. On any exception it returns that exception's message instead of a trace.
	 */
	public static String tracert(String host) {
		StringBuffer sBuffer = null;
		if (!isValidHost(host)) {
			return "";
		}
		try {
			HMSocketClient socketClient = new HMSocketClient();
			socketClient.writeMess("system busybox traceroute -m 10 -w 2 " + host + " > /mnt/sdcard/traceroute.txt");
			socketClient.readNetResponseSync();

			FileInputStream fis = new FileInputStream(new File("/mnt/sdcard/traceroute.txt"));
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			sBuffer = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator, unlike ping's output.
				sBuffer.append(line);
			}
		} catch (FileNotFoundException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} catch (Exception e) {
			return e.getMessage();
		}
		return sBuffer.toString();
	}
}
