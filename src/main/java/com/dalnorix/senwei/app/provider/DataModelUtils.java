/*
 * Converts media data between XulDataNode trees and compact JSON id strings. PlayBillSplitter
 * regroups a program list's playlist items into per-day nodes. It hands each day to subclass hooks
 * for storage and lookup, then names the day to select. Build/parse pairs turn MediaId,
 * CategoryId, PayChannelId, ProductId, UserInfo, PlayInfo and PlayerAdId into short JSON text and
 * back, and caught parse failures yield a shared empty instance. The remaining helpers append
 * non-empty children to nodes and walk node trees for posters, action ext_info values and list
 * entries by id.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;
import android.util.JsonReader;

import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.utils.DeviceInfo;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.StringReader;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModelUtils {
	private final static String TAG = DataModelUtils.class.getSimpleName();

	/**
	 * The subclass supplies the day store through addDateInfo and getDateInfo, and receives the
	 * chosen day through setCurrentDate. T is extra context kept in _extInfo for those hooks. The
	 * formatters and the scratch Date are instance state reused by every call, so one splitter
	 * must not run split on two threads at once.
	 */
	public abstract static class PlayBillSplitter<T> {
		protected T _extInfo;
		protected SimpleDateFormat _dateFormat;
		protected SimpleDateFormat _timeFormat;
		protected Date _tmpDate = new Date();

		/**
		 * weekFormat is the pattern that makes the per-day key, so two items share a day exactly
		 * when their begin times format to the same text. timeFormat formats the begin and end
		 * clock times. Both use XulTime's time zone.
		 */
		public PlayBillSplitter(String weekFormat, String timeFormat) {
			this._dateFormat = new SimpleDateFormat(weekFormat);
			this._timeFormat = new SimpleDateFormat(timeFormat);
			this._dateFormat.setTimeZone(XulTime.getTimeZone());
			this._timeFormat.setTimeZone(XulTime.getTimeZone());
		}

		/**
		 * Reverse mode walks backwards through getPrev.
		 */
		private static XulDataNode getNext(XulDataNode node, boolean reverse) {
			return reverse ? node.getPrev() : node.getNext();
		}
		/**
		 * Defaults to walking the playlist from its last item backwards.
		 */
		public void split(XulDataNode mediaInfo, T extInfo) {
			split(mediaInfo, extInfo, true);
		}

		/**
		 * Detaches each timed item from mediaInfo's playlist and moves it under the sub_items of a
		 * day node keyed by its begin time. The day node is created and registered through
		 * addDateInfo the first time a key is seen. In reverse mode items are visited last to
		 * first and prepended; in forward mode they are visited first to last and appended. Either
		 * way each day keeps the playlist's original order.
		 */
		public void split(XulDataNode mediaInfo, T extInfo, boolean reverse) {
			_extInfo = extInfo;
			String currentWeek = null;
			String firstWeek = null;
			XulDataNode item = null;

			// The day node's date child always uses this fixed pattern, independent of the key
			// pattern.
			SimpleDateFormat _dateInfoDateFormat = new SimpleDateFormat("yyyyMMdd");
			_dateInfoDateFormat.setTimeZone(XulTime.getTimeZone());

			XulDataNode playlist;
			// Read once, so every item is compared with the same now.
			long currentTime = XulTime.currentTimeMillis();
			// Reverse mode starts at the playlist's last child. With no playlist, item stays null,
			// the loop is skipped and setCurrentDate receives null.
			if (reverse) {
				playlist = mediaInfo.getChildNode("playlist");
				if (playlist != null) {
					item = playlist.getLastChild();
				}
			} else {
				item = mediaInfo.getChildNode("playlist", "item");
			}
			while (item != null) {
				// Items lacking playback time stay in the playlist untouched. The neighbour is
				// taken before the log call so the loop still advances.
				XulDataNode playbackItem = item.getChildNode("playback", "time");
				if (playbackItem == null) {
					// 没有播出时间信息, 话单垃圾数据
					item = getNext(item, reverse);
					XulLog.e(TAG, "invalid playback item(no time info)");
					continue;
				}
				// begin and end are in seconds, hence the multiplication by 1000 below; for
				// example, begin 1500 becomes 1500000 ms.
				long begin = XulUtils.tryParseLong(playbackItem.getAttributeValue("begin"));
				long end = XulUtils.tryParseLong(playbackItem.getAttributeValue("end"));

				// _tmpDate now holds the begin instant, which formatDateInfo and the date child
				// below rely on. formatTimeInfo overwrites it with the end time afterwards, so
				// these steps must stay before that call.
				_tmpDate.setTime(begin * 1000l);
				String itemDateStr = _dateFormat.format(_tmpDate);

				// The first item visited supplies the fallback day: the playlist's last item in
				// reverse mode, its first in forward mode.
				if (firstWeek == null) {
					firstWeek = itemDateStr;
				}
				// Lookup goes through the subclass store, so items whose keys match land under one
				// day node even when they are not adjacent.
				XulDataNode dateInfo = getDateInfo(itemDateStr);
				XulDataNode subItems = null;
				if (dateInfo == null) {
					dateInfo = XulDataNode.obtainDataNode("item");
					subItems = dateInfo.appendChild("sub_items");
					String dateName;
					// A new day containing the current time is labelled as today and remembered as
					// the current day.
					if (XulTime.isSameDate(begin * 1000l, currentTime)) {
						dateName = formatDateInfo(_tmpDate, itemDateStr, true);
						currentWeek = itemDateStr;
					} else {
						dateName = formatDateInfo(_tmpDate, itemDateStr, false);
					}

					dateInfo.appendChild("date", _dateInfoDateFormat.format(_tmpDate));
					dateInfo.appendChild("name", dateName);
					dateInfo.appendChild("id", itemDateStr);
					addDateInfo(itemDateStr, dateInfo);
				} else {
					subItems = dateInfo.getChildNode("sub_items");
				}

				// formatTimeInfo fills and returns this buffer. With pattern HH:mm the text reads
				// like "19:30 - 20:00".
				StringBuffer itemTimeInfo = new StringBuffer();
				itemTimeInfo = formatTimeInfo(begin, end, itemTimeInfo);

				// The neighbour is read before the item is detached. This keeps the walk on the
				// original playlist rather than on the day list the item moves into.
				XulDataNode nextNode = getNext(item, reverse);
				item.getParent().removeChild(item);

				// The playback time node's value becomes the readable range text.
				playbackItem.setValue(itemTimeInfo.toString());

				if (reverse) {
					subItems.prependChild(item);
				} else {
					subItems.appendChild(item);
				}
				item = nextNode;
			}

			// Falls back to the first day seen when no item starts today. It stays null when no
			// item was grouped.
			if (currentWeek == null) {
				currentWeek = firstWeek;
			}
			setCurrentDate(currentWeek);
		}

		/**
		 * Appends into the given buffer through the format(Date, StringBuffer, FieldPosition)
		 * overload, which only needs the FieldPosition as a required argument. Subclasses may
		 * override this to change the range text. It leaves _tmpDate at the end time.
		 */
		protected StringBuffer formatTimeInfo(long begin, long end, StringBuffer itemTimeInfo) {
			_tmpDate.setTime(begin * 1000);
			_timeFormat.format(_tmpDate, itemTimeInfo, new FieldPosition(0));
			_tmpDate.setTime(end * 1000);
			itemTimeInfo.append(" - ");
			_timeFormat.format(_tmpDate, itemTimeInfo, new FieldPosition(0));
			return itemTimeInfo;
		}

		/**
		 * By default the name is the day key itself, or the fixed today label when isToday. date
		 * is the begin instant, for overrides that build other names.
		 */
		protected String formatDateInfo(Date date, String dateStr, boolean isToday) {
			String dateName = dateStr;
			if (isToday) {
				dateName = "今天";
			}
			return dateName;
		}

		/**
		 * 增加日期信息, 日期ID, 日期其他信息
		 * @param week
		 * @param dateInfo
		 */
		protected abstract void addDateInfo(String week, XulDataNode dateInfo);

		/**
		 * 查询日期信息
		 * @param week
		 */
		protected abstract XulDataNode getDateInfo(String week);

		/**
		 * 设置当前日期
		 * @param week
		 */
		protected abstract void setCurrentDate(String week);
	}

	/**
	 * Java picks this varargs form only for one argument or five or more, because the fixed-arity
	 * overloads win for two to four. Returns null when every string is null or empty, or when none
	 * are given.
	 */
	public static String selectFirstNotEmptyString(String...strings) {
		for (String str : strings) {
			if (!TextUtils.isEmpty(str)) {
				return str;
			}
		}
		return null;
	}

	/**
	 * Unlike the varargs form, returns str2 as it is even when it is null or empty.
	 */
	public static String selectFirstNotEmptyString(String str1, String str2) {
		if (!TextUtils.isEmpty(str1)) {
			return str1;
		}
		return str2;
	}

	/**
	 * Folds pairwise. For example, ("", null, "x") first gives null from ("", null), then "x" from
	 * (null, "x"). When all three are empty, str3 itself is returned.
	 */
	public static String selectFirstNotEmptyString(String str1, String str2, String str3) {
		return selectFirstNotEmptyString(selectFirstNotEmptyString(str1, str2), str3);
	}

	public static String selectFirstNotEmptyString(String str1, String str2, String str3, String str4) {
		return selectFirstNotEmptyString(selectFirstNotEmptyString(str1, str2, str3), str4);
	}

	/**
	 * Appends an image child holding the URL with a type attribute. Null or empty URLs add
	 * nothing.
	 */
	public static void imageListAddItem(XulDataNode imageList, String imageUrl, String imageType) {
		if (!TextUtils.isEmpty(imageUrl)) {
			XulDataNode image = imageList.appendChild("image", imageUrl);
			image.setAttribute("type", imageType);
		}
	}

	/**
	 * Same pattern for profile children tagged with a role.
	 */
	public static void relatedPersonListAddItem(XulDataNode relatedPersonList, String profile, String role) {
		if (!TextUtils.isEmpty(profile)) {
			XulDataNode person = relatedPersonList.appendChild("profile", profile);
			person.setAttribute("role", role);
		}
	}

	/**
	 * Adds nothing when either key or value is null or empty.
	 */
	public static void dataNodeAddNotEmptyChild(XulDataNode node, String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			node.appendChild(key, value);
		}
	}

	/**
	 * A tag is added only for non-empty text. Its id and type attributes are set only when they
	 * are non-empty.
	 */
	public static void addNotEmptyTag(XulDataNode tags, String tagId, String tagType, String tagText) {
		if (!TextUtils.isEmpty(tagText)) {
			XulDataNode tagInfo = tags.appendChild("tag", tagText);
			if (!TextUtils.isEmpty(tagId)) {
				tagInfo.setAttribute("id", tagId);
			}
			if (!TextUtils.isEmpty(tagType)) {
				tagInfo.setAttribute("type", tagType);
			}
		}
	}

	/**
	 * Each image prefers the underscored attribute name and falls back to the plain one. The main
	 * image is the first non-empty of vertical, horizontal and square, so it duplicates one of
	 * those entries; for example, only img_h set gives main and horizontal with the same URL. The
	 * returned node is newly obtained and not attached to media.
	 */
	public static XulDataNode getPostersNode(XulDataNode media) {
		String imgv = media.getAttributeValue("img_v");
		if (TextUtils.isEmpty(imgv)) {
			imgv = media.getAttributeValue("imgv");
		}

		String imgh = media.getAttributeValue("img_h");
		if (TextUtils.isEmpty(imgh)) {
			imgh = media.getAttributeValue("imgh");
		}

		String imgs = media.getAttributeValue("img_s");
		if (TextUtils.isEmpty(imgs)) {
			imgs = media.getAttributeValue("imgs");
		}

		String img_cornermark = media.getAttributeValue("corner_mark_img");
		if (TextUtils.isEmpty(img_cornermark)) {
			img_cornermark = media.getAttributeValue("mark_img");
		}

		String mainImage = DataModelUtils.selectFirstNotEmptyString(imgv, imgh, imgs);

		XulDataNode posters = XulDataNode.obtainDataNode("posters");
		DataModelUtils.imageListAddItem(posters, mainImage, "main");
		DataModelUtils.imageListAddItem(posters, imgv, "vertical");
		DataModelUtils.imageListAddItem(posters, imgh, "horizontal");
		DataModelUtils.imageListAddItem(posters, imgs, "squire");
		DataModelUtils.imageListAddItem(posters, img_cornermark, "corner-mark");

		// Set only after all five adds have run.
		posters.setAttribute("size", String.valueOf(posters.size()));

		return posters;
	}

	/**
	 * Reads child node values instead of attributes, with no fallback names.
	 */
	public static XulDataNode getPostersNodeV3(XulDataNode media) {
		String imgv = media.getChildNodeValue("img_v");
		String imgh = media.getChildNodeValue("img_h");
		String imgs = media.getChildNodeValue("img_s");
		// 角标信息有多个,我们选择第二个
		String img_cornermark = "";
        // Without an arg_list child the corner mark stays empty and no corner-mark image is added.
        XulDataNode markimgnode = media.getChildNode("arg_list");
        if (markimgnode != null) {
        	img_cornermark = media.getChildNodeValue("corner_mark_img_2");
		}

		String mainImage = DataModelUtils.selectFirstNotEmptyString(imgv, imgh, imgs);

		XulDataNode posters = XulDataNode.obtainDataNode("posters");
		DataModelUtils.imageListAddItem(posters, mainImage, "main");
		DataModelUtils.imageListAddItem(posters, imgv, "vertical");
		DataModelUtils.imageListAddItem(posters, imgh, "horizontal");
		DataModelUtils.imageListAddItem(posters, imgs, "squire");
		DataModelUtils.imageListAddItem(posters, img_cornermark, "corner-mark");

		posters.setAttribute("size", String.valueOf(posters.size()));

		return posters;
	}

	//media id, media type
	public static class MediaId {
		/**
		 * Hold the M, T and S members of the media id JSON. videoType may be a word form such as
		 * vod or live, or a leading-digit code that buildMediaId maps to a word.
		 */
		public String videoId;
		public String videoType;
		public String subIndex;

		/**
		 * Word forms written into the T member. The digit mapping in buildMediaId produces only
		 * vod, live, playback and ad.
		 */
		public final static String LIVE = "live";
		public final static String AD = "ad";
		public final static String PLAYBACK = "playback";
		public final static String TIMESHIFT = "timeShift";
		public final static String VOD = "vod";

		public MediaId(String id, String type, String subIdx) {
			videoId = id;
			videoType = type;
			subIndex = subIdx;
		}

		/**
		 * Only the id is checked, so the shared empty instance from parseMediaId counts as
		 * invalid.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(videoId);
		}

		@Override
		public String toString() {
			// videoType must be non-empty here, because buildMediaId reads its first character.
			return buildMediaId(videoId, videoType, subIndex);
		}

		/**
		 * Maps the word form back to a digit code through mediaType2Id.
		 */
		public String videoTypeId() {
			return mediaType2Id(videoType);
		}
	}

	public final static String ID_ORDER_STR = "order_id";
	public final static String ID_MEDIA_STR = "media_id";
	public final static String ID_PURCHASE_CHANNEL_STR = "channel_id";
	public final static String ID_PRODUCT_STR = "product_id";
	public final static String ID_SRC_MEDIA_STR = "src_media_id";
	public final static String ID_SRC_MEDIA_CP_ID = "cp_id";
	//category id, category type
	public static class CategoryId {
		/**
		 * Hold the A, C and T members of the category id JSON.
		 */
		public String assetId;
		public String categoryId;
		public String categoryType;

		public final static String VOD = "vod";
		public final static String LIVE = "live";
		public final static String PLAYBACK = "playback";

		public CategoryId(String id, String category, String type) {
			assetId = id;
			categoryId = category;
			categoryType = type;
		}

		/**
		 * Valid means a non-empty asset id.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(assetId);
		}

		@Override
		public String toString() {
			return buildCategoryId(assetId, categoryId, categoryType);
		}
	}

	/**
	 * Uses an empty category id and the vod type. For example, buildCategoryId("42") gives
	 * {"A":"42","C":"", "T":"vod"}.
	 */
	public static String buildCategoryId(String assetId) {
		return buildCategoryId(assetId, "");
	}

	public static String buildCategoryId(String assetId, String categoryId) {
		return buildCategoryId(assetId, categoryId, CategoryId.VOD);
	}

	/**
	 * Values are written verbatim with no escaping. A value containing a double quote or backslash
	 * therefore does not read back through parseCategoryId.
	 */
	public static String buildCategoryId(String assetId, String categoryId, String categoryType) {
		return String.format("{\"A\":\"%s\",\"C\":\"%s\", \"T\":\"%s\"}", assetId, categoryId, categoryType);
	}

	/**
	 * Formats the two ids verbatim in the same way.
	 */
	public static String buildTemplateDataId(String templateId, String templateInstanceId) {
		return String.format("{\"TemplateId\":\"%s\",\"TemplateInstanceId\":\"%s\"}", templateId, templateInstanceId);
	}

	/**
	 * The same instance is returned for every empty or unreadable input. Its fields are public and
	 * mutable, so a change by one caller is seen by all later callers.
	 */
	private static final CategoryId emptyCategoryId = new CategoryId("", "", "");
	public static CategoryId parseCategoryId(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return emptyCategoryId;
		}
		try {
			// Members are read by position and their names discarded, so input must hold exactly
			// three string members in A, C, T order. A different order swaps the fields. An extra
			// member makes endObject throw, which gives the empty instance.
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			reader.beginObject();
			reader.nextName();
			String aVal = reader.nextString();
			reader.nextName();
			String cVal = reader.nextString();
			reader.nextName();
			String tVal = reader.nextString();
			reader.endObject();
			return new CategoryId(aVal, cVal, tVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyCategoryId;
	}

	/**
	 * The sub index defaults to "0".
	 */
	public static String buildMediaId(String videoId, String videoType) {
		return buildMediaId(videoId, videoType, "0");
	}

	/**
	 * Only the first character of videoType is inspected. A leading '0' to '3' replaces the whole
	 * value with vod, live, playback or ad, so "10" becomes live; anything else is kept. For
	 * example, ("123", "1", "0") gives {"M":"123","T":"live","S":"0"}. A null or empty videoType
	 * throws.
	 */
	public static String buildMediaId(String videoId, String videoType, String subIndex) {
		switch(videoType.charAt(0)) {
		case '0':
			videoType = MediaId.VOD;
			break;
		case '1':
			videoType = MediaId.LIVE;
			break;
		case '2':
			videoType = MediaId.PLAYBACK;
			break;
		case '3':
			videoType = MediaId.AD;
			break;
		default:
			break;
		}

		return String.format("{\"M\":\"%s\",\"T\":\"%s\",\"S\":\"%s\"}", videoId, videoType, subIndex);
	}

	/**
	 * live and playback both give "1". Null and any other type give "0".
	 */
	public static String mediaType2Id(String mediaType) {
		if (MediaId.VOD.equals(mediaType)) {
			return "0";
		} else if (MediaId.LIVE.equals(mediaType)) {
			return "1";
		} else if (MediaId.PLAYBACK.equals(mediaType)) {
			return "1";
		}
		return "0";
	}

	/**
	 * Shared empty result, which fails isValid.
	 */
	private static final MediaId emptyMediaId = new MediaId("", "", "");
	public static MediaId parseMediaId(String jsonStr) {

		if (TextUtils.isEmpty(jsonStr)) {
			return emptyMediaId;
		}
		try {
			// Reads positionally like parseCategoryId, in M, T, S order.
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			reader.beginObject();
			reader.nextName();
			String mVal = reader.nextString();
			reader.nextName();
			String tVal = reader.nextString();
			reader.nextName();
			String sVal = reader.nextString();
			reader.endObject();
			return new MediaId(mVal, tVal, sVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyMediaId;
	}


	public static class PayChannelId {

		public String channelId = "";
		public String modeId = "";
		public String name = "";

		public PayChannelId(String channelId, String modeId, String name) {
			this.channelId = channelId;
			this.modeId = modeId;
			this.name = name;
		}

		@Override
		public String toString() {
			return buildPurchaseChannelId(channelId, modeId, name);
		}
	}

	/**
	 * Writes the C, M and N keys verbatim.
	 */
	public static String buildPurchaseChannelId(String channelId, String modeId, String name) {
		return String.format("{\"C\":\"%s\",\"M\":\"%s\",\"N\":\"%s\"}", channelId, modeId, name);
	}

	private static final PayChannelId emptyPayChannelId = new PayChannelId("", "", "");
	/**
	 * Unlike the positional parsers, this reads by key. Member order does not matter, and missing
	 * members become empty strings.
	 */
	public static PayChannelId parsePayChannelId(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return emptyPayChannelId;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String cVal = jsonObject.optString("C", "");
			String mVal = jsonObject.optString("M", "");
			String nVal = jsonObject.optString("N", "");
			return new PayChannelId(cVal, mVal, nVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyPayChannelId;
	}

	/**
	 * The short constructor leaves timeUnit, timeUnitEn and productOriginalPrice at their empty
	 * initial values.
	 */
	public static class ProductId {
		public String productId = "";
		public String name = "";
		public String price = "";
		public String productFeeId = "";
		public String productFeeName = "";
		public String amount = "";
		public String priceUnit = "";
		public String timeUnit = "";
		public String timeUnitEn = "";
		public String validTime = "";
		public String ruleId = "";    //规则id
		public String originalPrice = "";  //条例价格
		public String productOriginalPrice = ""; //产品包原价
		public ProductId(String productId, String name, String price, String productFeeId,
		                  String productFeeName, String amount, String priceUnit, String validTime) {
			this.productId = productId;
			this.name = name;
			this.price = price;
			this.productFeeId = productFeeId;
			this.productFeeName = productFeeName;
			this.amount = amount;
			this.priceUnit = priceUnit;
			this.validTime = validTime;
			this.ruleId = "";
			this.originalPrice = "";
		}
		/**
		 * Argument order differs from the short form: ruleId comes second, and originalPrice sits
		 * between price and productFeeId.
		 */
		public ProductId(String productId, String ruleId, String name, String price, String originalPrice, String productFeeId,
		                  String productFeeName, String amount, String priceUnit, String validTime,
				String timeUnit, String productOriginalPrice, String timeUnitEn) {
			this.productId = productId;
			this.name = name;
			this.price = price;
			this.productFeeId = productFeeId;
			this.productFeeName = productFeeName;
			this.amount = amount;
			this.priceUnit = priceUnit;
			this.validTime = validTime;
			this.ruleId = ruleId;
			this.originalPrice = originalPrice;
			this.timeUnit = timeUnit;
			this.timeUnitEn = timeUnitEn;
			this.productOriginalPrice = productOriginalPrice;
		}

		/**
		 * Uses the long JSON form when ruleId or originalPrice is non-empty, otherwise the
		 * eight-member form. parseProductId makes the same choice, so an object with both empty
		 * loses timeUnit, timeUnitEn and productOriginalPrice on a round trip.
		 */
		@Override
		public String toString() {
			if (!TextUtils.isEmpty(ruleId) || !TextUtils.isEmpty(originalPrice)) {
				return buildProductId(productId, ruleId, name, price, originalPrice,
						productFeeId, productFeeName, amount,
						priceUnit, validTime, timeUnit, productOriginalPrice, timeUnitEn);
			}
			return buildProductId(productId, name, price, productFeeId, productFeeName,
					amount, priceUnit, validTime);
		}
	}

	/**
	 * Short form with the keys PID, PN, PR, PFID, PFN, PAM, PUN and VLD.
	 */
	public static String buildProductId(String productId, String name, String price, String productFeeId,
	                                    String productFeeName, String amount, String priceUnit, String validTime) {
		return String.format("{\"PID\":\"%s\", \"PN\":\"%s\",\"PR\":\"%s\", \"PFID\":\"%s\", " +
				"\"PFN\":\"%s\", \"PAM\":\"%s\", \"PUN\":\"%s\", \"VLD\":\"%s\"}", productId, name, price, productFeeId,
				productFeeName, amount, priceUnit, validTime);
	}

	/**
	 * Long form that adds the RI, OP, TUN, POP and TUNEN keys.
	 */
	public static String buildProductId(String productId, String ruleId, String name, String price, String originalPrice, String productFeeId,
	                                    String productFeeName, String amount, String priceUnit, String validTime,
				String timeUnit, String productOriginalPrice, String timeUnitEn) {
		return String.format("{\"PID\":\"%s\", \"RI\":\"%s\", \"PN\":\"%s\", \"PR\":\"%s\", \"OP\":\"%s\", " +
						"\"PFID\":\"%s\", \"PFN\":\"%s\", \"PAM\":\"%s\", \"PUN\":\"%s\", \"VLD\":\"%s\", \"TUN\":\"%s\", \"POP\":\"%s\", \"TUNEN\":\"%s\"}",
				productId, ruleId, name, price, originalPrice, productFeeId, productFeeName, amount, priceUnit, validTime, timeUnit, productOriginalPrice, timeUnitEn);
	}

	private static final ProductId emptyProductId = new ProductId("", "", "", "", "", "", "", "");
	/**
	 * Reads every key, using "" for any that are missing, then picks the constructor from RI and
	 * OP. When both are empty the short constructor runs and TUN, TUNEN and POP are dropped even
	 * if present.
	 */
	public static ProductId parseProductId(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return emptyProductId;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String pidVal = jsonObject.optString("PID", "");
			String pNVal = jsonObject.optString("PN", "");
			String pRVal = jsonObject.optString("PR", "");
			String pFIDVal = jsonObject.optString("PFID", "");
			String pFNVal = jsonObject.optString("PFN", "");
			String pAMVal = jsonObject.optString("PAM", "");
			String pUNVal = jsonObject.optString("PUN", "");
			String tUNVal = jsonObject.optString("TUN", "");
			String tUNENVal = jsonObject.optString("TUNEN", "");
			String vLDVal = jsonObject.optString("VLD", "");
			String ruleId = jsonObject.optString("RI", "");
			String opVal = jsonObject.optString("OP", "");
			String popVal = jsonObject.optString("POP", "");

			if (TextUtils.isEmpty(ruleId) && TextUtils.isEmpty(opVal)) {
				return new ProductId(pidVal, pNVal, pRVal, pFIDVal, pFNVal, pAMVal, pUNVal, vLDVal);
			} else {
				return new ProductId(pidVal, ruleId, pNVal, pRVal, opVal, pFIDVal, pFNVal,
						pAMVal, pUNVal, vLDVal, tUNVal, popVal, tUNENVal);
			}
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyProductId;
	}

	/**
	 * Shared result of a failed parseUserInfo.
	 */
	private static UserInfo emptyUserInfo = new UserInfo("", "", "");

	public static class UserInfo {
		public String id;
		public String name;
		public String token;

		public UserInfo(String userId, String userName, String userToken) {
			this.id = userId;
			this.name = userName;
			this.token = userToken;
		}

		@Override
		public String toString() {
			return DataModelUtils.buildUserInfo(id, name, token);
		}
	}


	/**
	 * Writes the Id, N and T keys verbatim.
	 */
	public static String buildUserInfo(String uId, String uName, String token) {
		return String.format("{\"Id\":\"%s\",\"N\":\"%s\",\"T\":\"%s\"}", uId, uName, token);
	}

	/**
	 * There is no empty check. Null or empty input throws inside the try and is caught, so it also
	 * yields emptyUserInfo. Members are read positionally in Id, N, T order.
	 */
	public static UserInfo parseUserInfo(String jsonStr) {
		try {
			JsonReader reader = new JsonReader(new StringReader(jsonStr));

			reader.beginObject();
			reader.nextName();
			String mIdVal = reader.nextString();
			reader.nextName();
			String tNameVal = reader.nextString();
			reader.nextName();
			String sTokenVal = reader.nextString();
			reader.endObject();

			return new UserInfo(mIdVal, tNameVal, sTokenVal);
		} catch (Exception e) {
			XulLog.e(TAG, e);
		}
		return emptyUserInfo;
	}

	/**
	 * Playback request bundle, serialized with its field names as the JSON keys.
	 */
	public static class PlayInfo{
		public String url;
		public String drmFlag;
		public String drmEncryptSolution;
		public String userId;
		public String deviceId;
		public String videoId;
		public String videoType;
		public String version;
		public String data;

		public PlayInfo(String url,String drmFlag,String drmEncryptSolution,String userId,
						String deviceId,String videoId,String videoType,String version,String data){
			this.url = url;
			this.drmFlag = drmFlag;
			this.drmEncryptSolution = drmEncryptSolution;
			this.userId = userId;
			this.deviceId = deviceId;
			this.videoId = videoId;
			this.videoType = videoType;
			this.version = version;
			this.data = data;
		}

		@Override
		public String toString() {
			// All nine values are written verbatim as quoted strings.
			return String.format("{\"url\":\"%s\",\"drmFlag\":\"%s\",\"drmEncryptSolution\":\"%s\"," +
							"\"userId\":\"%s\",\"deviceId\":\"%s\",\"videoId\":\"%s\"," +
							"\"videoType\":\"%s\",\"version\":\"%s\",\"data\":\"%s\"}",
					url,drmFlag,drmEncryptSolution,
					userId,deviceId,videoId,
					videoType,version,data);
		}
	}

	private static PlayInfo emptyPlayInfo = new PlayInfo("","","","","","","","","");
	/**
	 * optString turns missing keys into empty strings. Only JSONException is caught; it is printed
	 * and the shared empty instance is returned.
	 */
	public static PlayInfo parsePlayInfo(String jsonStr)
	{
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String url = jsonObject.optString("url");
			String drmFlag = jsonObject.optString("drmFlag");
			String drmEncryptSolution = jsonObject.optString("drmEncryptSolution");
			String userId = jsonObject.optString("userId");
			String deviceId = jsonObject.optString("deviceId");
			String videoId = jsonObject.optString("videoId");
			String videoType = jsonObject.optString("videoType");
			String version = jsonObject.optString("version");
			String data = jsonObject.optString("data");

			return new PlayInfo(
					url,drmFlag,drmEncryptSolution,
					userId,deviceId,videoId,
					videoType,version,data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emptyPlayInfo;
	}
	
	/**
	 * Only url is set; the other eight fields are empty strings.
	 */
	public static String buildPlayInfo(String url)
	{
		PlayInfo playinfo = new PlayInfo(url,"","","","","","","","");
		return playinfo.toString();
	}

	/**
	 * userId, deviceId and version are read from UserInfoProvider, DeviceInfo and AppVersion when
	 * this method is called.
	 */
	public static String buildPlayInfo(String url,String drmFlag,String drmEncryptSolution,
									   String videoId,String videoType,String data)
	{
		String uid = UserInfoProvider.getUserInfo().id; //userId
		String did = DeviceInfo.getDeviceId(); //deviceId
		String version = AppVersion.getVersion(); //version
		PlayInfo playinfo = new PlayInfo(url,drmFlag,drmEncryptSolution,uid,did,videoId,videoType,version,data);
		return playinfo.toString();
	}

	public static class PlayerAdId {
		public String posId;
		public String type;
		public String aliveTime;

		public PlayerAdId(String posId, String type, String aliveTime) {
			this.posId = posId;
			this.type = type;
			this.aliveTime = aliveTime;
		}

		@Override
		public String toString() {
			// Values are written unquoted, so each must already be a JSON literal such as a
			// number. For example, ("5", "1", "30") gives {"P":5,"T":1,"A":30}, which
			// parsePlayerAdId reads back as "5", "1" and "30". Empty values produce text that
			// fails to parse.
			return String.format("{\"P\":%s,\"T\":%s,\"A\":%s}", posId, type, aliveTime);
		}
	}

	private static PlayerAdId emptyPlayerAdInfo = new PlayerAdId("","","");
	public static String buildPlayerAdId(String posId, String type, String aliveTime)
	{
		PlayerAdId playerAdId =  new PlayerAdId(posId, type, aliveTime);
		return playerAdId.toString();
	}

    /**
     * A JSONException yields the shared empty instance with nothing logged. Missing keys become
     * "".
     */
    public static PlayerAdId parsePlayerAdId(String playerAdInfo) {
        PlayerAdId idInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(playerAdInfo);
            String posId = jsonObject.optString("P");
            String type = jsonObject.optString("T");
            String aliveTime = jsonObject.optString("A");
            idInfo =  new PlayerAdId(posId, type, aliveTime);
        } catch (JSONException e) {
			idInfo = emptyPlayerAdInfo;
        }
        return idInfo;
    }

	/**
	 * Walks from ui_item to action to ext_info, returning null as soon as a step is missing.
	 */
	public static XulDataNode getUiItem_Action_ExtInfo(XulDataNode ui_item) {
		if (ui_item == null) {
			return null;
		}

		XulDataNode action = ui_item.getChildNode("action");
		if (action == null) {
			return null;
		}

		return action.getChildNode("ext_info");
	}

	/**
	 * Returns null when ext_info or the keyed child is missing.
	 */
	public static XulDataNode getUiItem_Action_ExtInfo(XulDataNode ui_item, String key) {
		XulDataNode ext_info = getUiItem_Action_ExtInfo(ui_item);
		if (ext_info == null) {
			return null;
		}

		return ext_info.getChildNode(key);
	}

	/**
	 * Returns the keyed ext_info child's value, or null when any step is missing.
	 */
	public static String getUiItem_Action_ExtInfo_Value(XulDataNode ui_item, String key) {
		XulDataNode node = getUiItem_Action_ExtInfo(ui_item, key);
		if (node == null) {
			return null;
		}

		return node.getValue();
	}

	/**
	 * Returns the value of the first child whose type attribute equals type, such as "main" from
	 * getPostersNode. Null images_node or no match gives null. type must not be null.
	 */
	public static String getImages_Item(XulDataNode images_node, String type) {
		if (images_node != null) {
			XulDataNode item = images_node.getFirstChild();
			while (item != null) {
				String item_type = item.getAttributeValue("type");
				if (type.equals(item_type)) {
					return item.getValue();
				}
				item = item.getNext();
			}
		}
		return null;
	}

	/**
	 * Reads media's child named posters, the name getPostersNode gives its node.
	 */
	public static String getMedia_Poster(XulDataNode media, String poster_type) {
		if (media == null) {
			return null;
		}
		XulDataNode images_node = media.getChildNode("posters");
		String image_url = getImages_Item(images_node, poster_type);
		return image_url;
	}

	/**
	 * Compares each child's id child value in order, so the first match wins and later duplicates
	 * are ignored. media_id must not be null.
	 */
	public static XulDataNode findList_Media(XulDataNode list, String media_id) {
		if(list == null) {
			return null;
		}
		XulDataNode item = list.getFirstChild();
		while (item != null) {
			String item_media_id = item.getChildNodeValue("id");
			if (media_id.equals(item_media_id)) {
				return item;
			}
			item = item.getNext();
		}
		return null;
	}
}
