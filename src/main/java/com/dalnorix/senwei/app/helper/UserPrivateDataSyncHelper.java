/*
 * Keeps the user's favorites and watch history in step between the local UserPrivateDataProvider
 * collections and the remote DP_MEDIA_COLLECT provider. notifySync pushes local items marked
 * "adding" or "deleting" as insert and delete requests. Any server reply that carries an "l"/"il"
 * list goes to dealSync, which clears the local collection and rebuilds it one item at a time
 * through the per-type HistoryImpl or FavoritesImpl. A user-changed event runs syncList, which
 * queries both lists and schedules a retry after 20 seconds on failure. doSyncGuestRecord2User
 * uploads local records and uses an EventCounterLatch to run syncList once the uploads answer.
 */
package com.dalnorix.senwei.app.helper;

import android.os.Handler;
import android.text.TextUtils;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.UserPrivateDataProvider;
import com.dalnorix.senwei.app.utils.EventCounterLatch;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dalnorix.senwei.app.provider.TestProvider.CACHE_CP_CURRENT;
import static com.dalnorix.senwei.app.provider.TestProvider.DKV_ACT_SYNC_RECORD;
import static com.dalnorix.senwei.app.provider.TestProvider.DKV_TYPE_FAVORITES;
import static com.dalnorix.senwei.app.provider.TestProvider.DKV_TYPE_HISTORY;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_ACTION;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_BREAK_POINT;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_CATEGORY_ID;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_COLLECT_ID;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_MEDIA_ID;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_MEDIA_NAME;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_PLATFORM_TYPE;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_RECORD_ID;
import static com.dalnorix.senwei.app.provider.TestProvider.DK_TYPE;
import static com.dalnorix.senwei.app.provider.TestProvider.DP_MEDIA_COLLECT;
import static com.dalnorix.senwei.app.provider.TestProvider.DP_USER_PRIVATE_DATA;

/**
 * A process-wide singleton, because it must be registered on XulMessageCenter for onLoginOk to
 * receive user-change events.
 */
public final class UserPrivateDataSyncHelper {

	private static final String TAG = UserPrivateDataSyncHelper.class.getSimpleName();

	private UserPrivateDataProvider provider;
	/**
	 * Created lazily by init or getInstance and registered on the message center at the moment it
	 * is created; both methods are synchronized so the object is registered at most once.
	 */
	private static UserPrivateDataSyncHelper instance = null;
	/**
	 * Shared between doSyncGuestRecord2User, which replaces it on each call, and the upload
	 * callbacks in doSyncData, which count it down.
	 */
	EventCounterLatch counterLatch = null;

	/**
	 * Private, so the only instances are the ones made by init and getInstance.
	 */
	private UserPrivateDataSyncHelper() {
		// 创建本地数据
		provider = new UserPrivateDataProvider();
	}

	/**
	 * Does nothing on repeat calls. It differs from getInstance only in logging and in not
	 * returning the instance.
	 */
	public static synchronized void init() {
		// 注册监听
		if (instance == null) {
			XulLog.i(TAG, "init user private data helper!");
			instance = new UserPrivateDataSyncHelper();
			XulMessageCenter.getDefault().register(instance);
		}
	}

	public static synchronized UserPrivateDataSyncHelper getInstance() {

		if (instance == null) {
			instance = new UserPrivateDataSyncHelper();
			XulMessageCenter.getDefault().register(instance);
		}

		return instance;
	}

	/**
	 * Only unregisters from the message center. The instance field keeps its object, so a later
	 * getInstance returns this same, now unregistered, object.
	 */
	public void release() {

		if (instance != null) {
			XulMessageCenter.getDefault().unregister(instance);
		}
	}

	/**
	 * Runs the two types independently. Favorites requests are issued before history requests.
	 */
	public  void notifySync() {
		notifySync(DKV_TYPE_FAVORITES);
		notifySync(DKV_TYPE_HISTORY);
	}

	/**
	 * Sorts the local items of one type by their "state" attribute. Items with no state are
	 * skipped. Items marked "deleting" go to one batch and items marked "adding" go to the other.
	 * Any other state value is ignored.
	 */
	private void notifySync(String type) {
		// 数据同步
		UserPrivateDataProvider.DataCollection dataCollection = UserPrivateDataProvider.getCollectionByType(type);
		List<XulDataNode> list = dataCollection.getAllData();
		// With nothing stored locally there is nothing to send, so no request is made.
		if (list == null || list.size() == 0) {
			return;
		}
		List<XulDataNode> addList = new ArrayList<XulDataNode>();
		List<XulDataNode> deleteList = new ArrayList<XulDataNode>();
		for (XulDataNode dataNode : list) {
			String state = dataNode.getAttributeValue("state");
			if (state == null) {
				continue;
			}
			if ("deleting".equals(state)) {
				deleteList.add(dataNode);
			}
			if ("adding".equals(state)) {
				addList.add(dataNode);
			}
		}
		// Each call returns immediately on an empty list, so a type with only additions never
		// sends a delete request.
		syncAdd(addList, type);
		syncDelete(deleteList, type);

	}

	/**
	 * Sends every pending deletion in a single request. The record ids are joined with commas, so
	 * items with record ids 11, 12 and 13 become the collect id "11,12,13". Items without a
	 * record-id child add nothing to the list.
	 */
	private void syncDelete(List<XulDataNode> list, final String type) {
		if (list == null || list.size() == 0) {
			return;
		}
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < list.size(); i++) {
			XulDataNode dataNode = list.get(i);
			XulDataNode recordNode = dataNode.getChildNode(DK_RECORD_ID);
			if (recordNode != null) {
				sb.append(recordNode.getValue());
				if (i != list.size() - 1) {
					sb.append(",");
				}
			}
		}
		// type is always one of the two constants here, so createImpl returns a non-null strategy.
		UserPrivateIface iface = createImpl(type);
		XulDataService xulDataService = XulDataService.obtainDataService();
		xulDataService.delete(DP_MEDIA_COLLECT).where(DK_TYPE).is(iface.getCollectType()).where(DK_COLLECT_ID).is(sb.toString())
				.exec(new XulDataCallback() {
			@Override
			public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
				super.onResult(clause, errno, result);
				// The reply goes to dealSync. The local collection is rebuilt from it only when
				// the reply carries the "l"/"il" list.
				if (result != null) {
					dealSync(result, type);
				}
			}
		});
	}

	/**
	 * Sends one insert request per pending item. Media id, name and category come from the item's
	 * own children, and per-type fields are added through packageDsWhere.
	 */
	private void syncAdd(List<XulDataNode> list, final String type) {
		if (list == null || list.size() == 0) {
			return;
		}
		UserPrivateIface iface = createImpl(type);
		XulDataService xulDataService = XulDataService.obtainDataService();
		for (int i = 0; i < list.size(); i++) {
			XulDataNode dataNode = list.get(i);
			XulDataService.InsertClause clause = xulDataService.insert(DP_MEDIA_COLLECT)
					.where(DK_TYPE).is(iface.getCollectType())
					.where(DK_MEDIA_ID).is(dataNode.getChildNodeValue("id"))
					.where(DK_MEDIA_NAME).is(dataNode.getChildNodeValue("name"))
					.where(DK_CATEGORY_ID).is(dataNode.getChildNodeValue("category"));

			String cpId;
			String cpData;
			// getCpInfo always returns a two-element array, so both indexes are safe. Either
			// element can still be null when the cp_info node lacks that attribute.
			String[] cpInfo = getCpInfo(dataNode);
			cpId = cpInfo[0];
			cpData = cpInfo[1];
			boolean currentCp = isCurrentCp(cpId);
			// platform_type is "0" when the item's cp id appears in the cached current-cp list and
			// "1" otherwise, including when the id is empty.
			clause.where(DK_PLATFORM_TYPE).is(currentCp?String.valueOf(0):String.valueOf(1));
			// "default_cp_id" is the placeholder saveLocalData stores when the server item had no
			// cp_id, so such items are sent without cp fields. Only items from a cp outside the
			// current list send their main poster; current-cp items send an empty poster_img.
			if (!TextUtils.isEmpty(cpId) && !cpId.equals("default_cp_id")) {
				String posterImg = "";
				if (!currentCp) {
					posterImg = getPosterImg(dataNode);
				}
				clause.where("cp_id").is(cpId)
						.where("extension_field").is(parseJson(cpData, posterImg));
			}
			// History adds its break-point fields here. Favorites add nothing.
			iface.packageDsWhere(clause, dataNode);

			clause.exec(new XulDataCallback() {
				@Override
				public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
					super.onResult(clause, errno, result);
					// Only a response carrying an "l"/"il" list is applied.
					if (result != null && (result.getChildNode("l", "il") != null)) {
						dealSync(result, type);
					}
				}
			});
		}

	}

	/**
	 * Pulls history first, then favorites, as two separate queries.
	 */
	public void syncList() {
		syncList(DKV_TYPE_HISTORY);
		syncList(DKV_TYPE_FAVORITES);
	}

	/**
	 * Fetches the full remote list of one type and hands it to dealSync. A null result, an
	 * exception while applying it, or an onError callback each schedule another attempt through
	 * reSyncList. There is no retry limit. A reply without the "l"/"il" list is not retried,
	 * because dealSync simply returns.
	 */
	private void syncList(final String type) {
		// 登录成功后同步收藏列表
		XulLog.i(TAG, "syncList, type=" + type);
		UserPrivateIface iface = createImpl(type);
		XulDataService xulDataService = XulDataService.obtainDataService();
		xulDataService.query(DP_MEDIA_COLLECT).where(DK_TYPE).is(iface.getCollectType()).exec(new XulDataCallback(){
				@Override
				public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
					super.onResult(clause, errno, result);
					if (result == null) {
						reSyncList(type);
					} else {
						try {
							// If an item fails while being applied, for example one without an
							// arg_list child, dealSync has already cleared the local cache. The
							// retry then rebuilds the whole list.
							dealSync(result, type);
						} catch (Exception e) {
							reSyncList(type);
						}
					}
				}

				@Override
				public void onError(XulDataService.Clause clause, int errno) {
					super.onError(clause, errno);
					reSyncList(type);
				}
		});
	}
	/**
	 * new Handler() binds to the Looper of the thread that calls this method, so that thread must
	 * have one. The delay of 20000 ms gives the 20-second retry interval.
	 */
	private void reSyncList(final String type) {
		// 失败后20秒重试
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				syncList(type);
			}
		}, 20000);
	}

	/**
	 * Builds the local "media" node shape that doSyncData, getPosterImg and changePosterImage read
	 * later: id, name, view_type, posters, category, online, all_index and new_index children. It
	 * also sets a modified_time attribute, which is addTime parsed as "yyyy-MM-dd HH:mm:ss", or
	 * the current time when addTime is null or unparsable.
	 */
	private XulDataNode createMediaDataNode(
			String videoId, String videoType, String viewType, String subIdx,
			String name, String imgH, String imgV, String imgS,
			String assetId, String categoryId,
			String addTime,
			String online, String allIndex, String newIndex) {

		XulDataNode mediaNode = XulDataNode.obtainDataNode("media");

		// 1. id node
		String mediaId = DataModelUtils.buildMediaId(videoId, videoType, subIdx);
		mediaNode.appendChild("id", mediaId);

		// 2. name node
		mediaNode.appendChild("name", name);

		// 3. view_type node
		mediaNode.appendChild("view_type", viewType);

		// 4. posters node
		XulDataNode posters = mediaNode.appendChild("posters");
		// The "main" poster reuses one of the other images, passed in the order small, horizontal,
		// vertical.
		String imgDefault = DataModelUtils.selectFirstNotEmptyString(
				imgS, imgH, imgV);
		DataModelUtils.imageListAddItem(posters, imgH, "horizontal");
		DataModelUtils.imageListAddItem(posters, imgV, "vertical");
		DataModelUtils.imageListAddItem(posters, imgS, "small");
		DataModelUtils.imageListAddItem(posters, imgDefault, "main");

		// 5. category节点
		XulDataNode categoryNode = mediaNode.appendChild("category");
		// video_type "1" builds the category id with the "live" marker and "2" with "playback".
		// Every other value, including null, uses the plain two-argument form.
		if ("1".equals(videoType)) {
			categoryNode.setAttribute("id", DataModelUtils.buildCategoryId(assetId, categoryId, "live"));
		} else if ("2".equals(videoType)) {
			categoryNode.setAttribute("id", DataModelUtils.buildCategoryId(assetId, categoryId, "playback"));
		}else {
			categoryNode.setAttribute("id", DataModelUtils.buildCategoryId(assetId, categoryId));
		}
		XulLog.i(TAG, "build categoryNode=" + categoryNode.getAttributeValue("id"));

		// 6. online节点
		mediaNode.appendChild("online", online);

		// 7. all_index节点
		mediaNode.appendChild("all_index", allIndex);

		// 8. new_index节点
		mediaNode.appendChild("new_index", newIndex);

		// 属性. modified_time属性
		mediaNode.setAttribute("modified_time", String.valueOf(string2Date(addTime, "yyyy-MM-dd HH:mm:ss")));

		return mediaNode;
	}

	/**
	 * synchronized, so replies arriving on different threads cannot interleave one collection's
	 * clear-and-refill with another. The server list is taken as the whole truth for the type. An
	 * empty list leaves the collection cleared with nothing saved.
	 */
	private synchronized void dealSync(XulDataNode dataNode, String type) {

		if (dataNode == null || type == null) {
			return;
		}

		UserPrivateIface iface = createImpl(type);
		// An unknown type has no strategy to convert items, so the reply is dropped.
		if (iface == null) {
			return;
		}

		UserPrivateDataProvider.DataCollection dataCollection = UserPrivateDataProvider.getCollectionByType(type);
		// dataNode was already checked for null above, so only the missing-list case can return
		// here. A reply without the list (a status-only or error reply) keeps the local data.
		if (dataNode == null || (dataNode.getChildNode("l", "il")) == null) {
			return;
		}
		// The cache is cleared only after the list is known to exist, so error replies never wipe
		// local data.
		dataCollection.clearDataCache();

		// Walks the reply's items as siblings, starting from the first child of the list node.
		// Each item is converted and stored by the type's saveLocalData.
		XulDataNode child = dataNode.getChildNode("l", "il").getFirstChild();
		while (child != null) {
			iface.saveLocalData(child);
			child = child.getNext();
		}

	}

	/**
	 * Returns a new strategy object on each call. The result is null for a null type or any type
	 * other than history and favorites.
	 */
	private UserPrivateIface createImpl(String type) {
		UserPrivateIface iface = null;
		if (type != null) {
			if (DKV_TYPE_HISTORY.equals(type)) {
				iface = new HistoryImpl();
			} else if (DKV_TYPE_FAVORITES.equals(type)) {
				iface = new FavoritesImpl();
			}

		}

		return iface;
	}

	/**
	 * Builds a new SimpleDateFormat on each call, because that class is not thread-safe. Parsing
	 * uses the default time zone. A null argument or a parse failure yields the current time
	 * instead of an error.
	 */
	public static long string2Date(String date, String format) {
		Date dateObj;
		long time;
		if (format == null || date == null) {
			return XulTime.currentTimeMillis();
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		try {
			dateObj = simpleDateFormat.parse(date);
			time = dateObj.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			time = XulTime.currentTimeMillis();
		}
		return time;
	}

	/**
	 * A zero or negative time is replaced by the current time before formatting, so missing
	 * timestamps upload as "now".
	 */
	public static String time2String(long timeMillis, String format) {
		if (format == null || timeMillis <= 0) {
			timeMillis = XulTime.currentTimeMillis();
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		Date date = new Date(timeMillis);
		return simpleDateFormat.format(date);
	}

	/**
	 * The per-type strategy. It gives the collect type sent to the server, turns one server item
	 * into a local record, and adds type-specific fields to an upload insert.
	 */
	private interface UserPrivateIface {
		String getCollectType();
		void saveLocalData(XulDataNode itemDataNode);
		void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode itemDataNode);
	}

	private class HistoryImpl implements UserPrivateIface {

		@Override
		public String getCollectType() {
			return DKV_TYPE_HISTORY;
		}

		/**
		 * Converts one server history item into a local media node and stores it under the history
		 * type, keyed by the media id built in createMediaDataNode. Most fields come from the
		 * item's arg_list child, so that child must exist. Name, images and record id come from
		 * the item itself.
		 */
		@Override
		public void saveLocalData(XulDataNode itemDataNode) {
			XulDataNode argListNode = itemDataNode.getChildNode("arg_list");
			String videoId = argListNode.getChildNodeValue("video_id");
			String videoType = argListNode.getChildNodeValue("video_type");
			String subIdx = argListNode.getChildNodeValue("video_index");
			String name = itemDataNode.getChildNodeValue("name");
			String imgV = itemDataNode.getChildNodeValue("img_v");
			String imgH = itemDataNode.getChildNodeValue("img_h");
			String imgS = itemDataNode.getChildNodeValue("img_s");
			String categoryId = argListNode.getChildNodeValue("category", "");
			String assetId = argListNode.getChildNodeValue("media_assets_id", "");
			String allIndex = argListNode.getChildNodeValue("video_all_index", "");
			String newIndex = argListNode.getChildNodeValue("video_new_index", "");
			String newIndexReleaseTime = argListNode.getChildNodeValue("new_index_release_time", "");
			String currentIndexReleaseTime = argListNode.getChildNodeValue("current_index_release_time", "");
			String corner_mark_img = argListNode.getChildNodeValue("corner_mark_img", "");
			String corner_mark_img_1 = argListNode.getChildNodeValue("corner_mark_img_1", "");
			String corner_mark_img_2 = argListNode.getChildNodeValue("corner_mark_img_2", "");
			String corner_mark_img_3 = argListNode.getChildNodeValue("corner_mark_img_3", "");
			String corner_mark_img_4 = argListNode.getChildNodeValue("corner_mark_img_4", "");
			String recordId = itemDataNode.getChildNodeValue("id");
			String playedTimeLen = argListNode.getChildNodeValue("played_time_len");
			String quality= argListNode.getChildNodeValue("quality");
			String timeLen= argListNode.getChildNodeValue("time_len");
			String addTime = argListNode.getChildNodeValue("add_time");
			String online = argListNode.getChildNodeValue("online");
			String platType = argListNode.getChildNodeValue("platform_type");
			String viewType = argListNode.getChildNodeValue("view_type");
			// Items whose platform_type is "1" are always stored as online, whatever the server
			// sent in the online field.
			if ("1".equals(platType)) {
				online = "1";
			}

			XulDataNode mediaDataNode = createMediaDataNode(videoId, videoType, viewType, subIdx, name,
					imgH, imgV, imgS, assetId, categoryId, addTime, online, allIndex, newIndex);
			mediaDataNode.appendChild("new_index_release_time", newIndexReleaseTime);
			mediaDataNode.appendChild("current_index_release_time", currentIndexReleaseTime);
			mediaDataNode.appendChild("corner_mark_img", corner_mark_img);
			mediaDataNode.appendChild("corner_mark_img_1", corner_mark_img_1);
			mediaDataNode.appendChild("corner_mark_img_2", corner_mark_img_2);
			mediaDataNode.appendChild("corner_mark_img_3", corner_mark_img_3);
			mediaDataNode.appendChild("corner_mark_img_4", corner_mark_img_4);

			String cpId;
			// A missing cp_id node becomes the "default_cp_id" placeholder, which syncAdd treats
			// as no cp. A present but empty value becomes "0" instead.
			XulDataNode cp_id_node = argListNode.getChildNode("cp_id");
			if (cp_id_node == null) {
				cpId = "default_cp_id";
			} else {
				cpId = cp_id_node.getValue();
			}
			if (TextUtils.isEmpty(cpId)) {
				cpId = "0";
			}
			String extension_json_str;
			XulDataNode extension_json_str_node = argListNode.getChildNode("extension_field");
			if (extension_json_str_node == null) {
				extension_json_str = "";
			} else {
				extension_json_str = extension_json_str_node.getValue();
			}
			// extension_field holds a JSON object with cp_data and poster_img. A missing, empty or
			// invalid value yields "" for both, because the JSONException is caught inside the
			// parsers.
			String cp_data = parseCpData(extension_json_str);
			String poster_img = parsePosterImage(extension_json_str);
			// A non-empty poster from the extension replaces the node's "main" poster.
			changePosterImage(mediaDataNode, poster_img);
			XulDataService xulDataService = XulDataService.obtainDataService();
			// The break point stores video id, played length, total length and quality. The record
			// id stored here is what syncDelete later sends to delete the item remotely.
			xulDataService.insert(DP_USER_PRIVATE_DATA).where(DK_TYPE)
					.is(DKV_TYPE_HISTORY).where("id").is(mediaDataNode.getChildNodeValue("id"))
					.set(DK_BREAK_POINT, videoId, playedTimeLen,timeLen,quality)
					.set(DK_RECORD_ID, recordId)
					.set("cp_info", cpId, cp_data)
					.value(mediaDataNode).exec(new XulDataCallback());
		}

		/**
		 * Copies the local break-point attributes id, offset, len and quality onto the upload.
		 * Nothing is added when the item has no break-point child.
		 */
		@Override
		public void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode itemDataNode) {
			XulDataNode breakPointNode = itemDataNode.getChildNode(DK_BREAK_POINT);
			if (breakPointNode != null) {
				String id = breakPointNode.getAttributeValue("id");
				String offset = breakPointNode.getAttributeValue("offset");
				String len = breakPointNode.getAttributeValue("len");
				String quality = breakPointNode.getAttributeValue("quality");
				insertClause.set(DK_BREAK_POINT, id, offset, len, quality);
			}
		}
	}

	/**
	 * The favorites strategy. It maps fields the same way as HistoryImpl but stores no break
	 * point.
	 */
	private class FavoritesImpl implements UserPrivateIface {

		@Override
		public String getCollectType() {
			return DKV_TYPE_FAVORITES;
		}

		/**
		 * Same mapping as HistoryImpl.saveLocalData, minus the playback fields. The stored record
		 * has media id, record id and cp_info under the favorites type.
		 */
		@Override
		public void saveLocalData(XulDataNode itemDataNode) {
			XulDataNode argListNode = itemDataNode.getChildNode("arg_list");
			String videoId = argListNode.getChildNodeValue("video_id");
			String videoType = argListNode.getChildNodeValue("video_type");
			String subIdx = argListNode.getChildNodeValue("video_index");
			String name = itemDataNode.getChildNodeValue("name");
			String imgV = itemDataNode.getChildNodeValue("img_v");
			String imgH = itemDataNode.getChildNodeValue("img_h");
			String imgS = itemDataNode.getChildNodeValue("img_s");
			String categoryId = argListNode.getChildNodeValue("category", "");
			String assetId = argListNode.getChildNodeValue("media_assets_id", "");
			String allIndex = argListNode.getChildNodeValue("video_all_index", "");
			String newIndex = argListNode.getChildNodeValue("video_new_index", "");
			String newIndexReleaseTime = argListNode.getChildNodeValue("new_index_release_time", "");
			String currentIndexReleaseTime = argListNode.getChildNodeValue("current_index_release_time", "");
			String corner_mark_img = argListNode.getChildNodeValue("corner_mark_img", "");
			String corner_mark_img_1 = argListNode.getChildNodeValue("corner_mark_img_1", "");
			String corner_mark_img_2 = argListNode.getChildNodeValue("corner_mark_img_2", "");
			String corner_mark_img_3 = argListNode.getChildNodeValue("corner_mark_img_3", "");
			String corner_mark_img_4 = argListNode.getChildNodeValue("corner_mark_img_4", "");
			String recordId = itemDataNode.getChildNodeValue("id");
			String addTime = argListNode.getChildNodeValue("add_time");
			String online = argListNode.getChildNodeValue("online");
			String platType = argListNode.getChildNodeValue("platform_type");
			String view_type = argListNode.getChildNodeValue("view_type");
			if ("1".equals(platType)) {
				online = "1";
			}

			XulDataNode mediaDataNode = createMediaDataNode(videoId, videoType, view_type, subIdx, name,
					imgH, imgV, imgS, assetId, categoryId, addTime, online, allIndex, newIndex);
			mediaDataNode.appendChild("new_index_release_time", newIndexReleaseTime);
			mediaDataNode.appendChild("current_index_release_time", currentIndexReleaseTime);
			mediaDataNode.appendChild("corner_mark_img", corner_mark_img);
			mediaDataNode.appendChild("corner_mark_img_1", corner_mark_img_1);
			mediaDataNode.appendChild("corner_mark_img_2", corner_mark_img_2);
			mediaDataNode.appendChild("corner_mark_img_3", corner_mark_img_3);
			mediaDataNode.appendChild("corner_mark_img_4", corner_mark_img_4);

			String cpId;
			XulDataNode cp_id_node = argListNode.getChildNode("cp_id");
			if (cp_id_node == null) {
				cpId = "default_cp_id";
			} else {
				cpId = cp_id_node.getValue();
			}
			if (TextUtils.isEmpty(cpId)) {
				cpId = "0";
			}
			String extension_json_str;
			XulDataNode extension_json_str_node = argListNode.getChildNode("extension_field");
			if (extension_json_str_node == null) {
				extension_json_str = "";
			} else {
				extension_json_str = extension_json_str_node.getValue();
			}
			String cp_data = parseCpData(extension_json_str);
			String poster_img = parsePosterImage(extension_json_str);
			changePosterImage(mediaDataNode, poster_img);
			XulDataService xulDataService = XulDataService.obtainDataService();
			xulDataService.insert(DP_USER_PRIVATE_DATA).where(DK_TYPE)
					.is(DKV_TYPE_FAVORITES)
					.where("id").is(mediaDataNode.getChildNodeValue("id"))
					.set(DK_RECORD_ID, recordId)
					.set("cp_info", cpId, cp_data)
					.value(mediaDataNode).exec(new XulDataCallback());
		}

		/**
		 * Favorites carry no type-specific insert fields.
		 */
		@Override
		public void packageDsWhere(XulDataService.InsertClause insertClause, XulDataNode itemDataNode) {

		}
	}

	/**
	 * Receives CommonMessage.EVENT_USER_CHANGED through the message-center registration made when
	 * the instance was created. The payload is ignored, and both lists are pulled again.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
	public void onLoginOk(Object data) {
		XulLog.i(TAG, "onLoginOk");
		syncList();
	}

	/**
	 * Gathers the local items that have no state or the "adding" state; "deleting" items and other
	 * states are left out. num counts how many of the two lists are non-empty. When it is 0,
	 * syncList runs at once. Otherwise the latch is built with num and runs syncList once counted
	 * down. doSyncData is then called for both types, even an empty one, and each reply counts the
	 * latch down once.
	 */
	private void doSyncGuestRecord2User() {
		UserPrivateDataProvider.DataCollection dataCollection = UserPrivateDataProvider.getCollectionByType(DKV_TYPE_FAVORITES);
		List<XulDataNode> listFavorites = dataCollection.getAllData();
		dataCollection = UserPrivateDataProvider.getCollectionByType(DKV_TYPE_HISTORY);
		List<XulDataNode> listHistory = dataCollection.getAllData();
		List<XulDataNode> historyList = new ArrayList<XulDataNode>();
		List<XulDataNode> favoritesList = new ArrayList<XulDataNode>();
		if (listFavorites != null && listFavorites.size(  ) > 0) {
			for (XulDataNode dataNode : listFavorites) {
				String state = dataNode.getAttributeValue("state");
				if (state == null) {
					favoritesList.add(dataNode);
					continue;
				}
				if ("adding".equals(state)) {
					favoritesList.add(dataNode);
				}
			}
		}
		if (listHistory != null && listHistory.size(  ) > 0) {
			for (XulDataNode dataNode : listHistory) {
				String state = dataNode.getAttributeValue("state");
				if (state == null) {
					historyList.add(dataNode);
					continue;
				}
				if ("adding".equals(state)) {
					historyList.add(dataNode);
				}
			}
		}
		int num = 0;
		if (favoritesList.size() > 0) {
			num++;
		}
		if (historyList.size() > 0) {
			num++;
		}
		if (num <= 0) {
			syncList();
			return;
		}
		counterLatch = new EventCounterLatch(num,
				new Runnable() {
					@Override
					public void run() {
						// 触发列表接口
						syncList();
					}
				}
		);
		doSyncData(favoritesList, DKV_TYPE_FAVORITES);
		doSyncData(historyList, DKV_TYPE_HISTORY);
	}
	/**
	 * Packs the given items into a JSON array and sends it as a sync-record query for this type,
	 * in the "syncData" parameter. Each element holds the item's video id, type and index, name,
	 * asset and category ids, played length, app version, formatted add time, platform_type, cp id
	 * and an extension_field JSON string.
	 */
	private void doSyncData(List<XulDataNode> data, final String type) {
		JSONArray jsonData = new JSONArray();
		for (XulDataNode dataNode : data) {
			String mediaId = dataNode.getChildNodeValue("id");
			// A missing or non-numeric modified_time falls back to the current time, so the record
			// uploads as added now.
			long addTime = XulUtils.tryParseLong(dataNode.getAttributeValue("modified_time"), XulTime.currentTimeMillis());
			String name = dataNode.getChildNodeValue("name");
			XulDataNode categoryNode = dataNode.getChildNode("category");
			String categoryId = "";
			if (categoryNode != null) {
				categoryId = categoryNode.getAttributeValue("id");
			}
			String cpId;
			String posterImg = "";
			String[] cpInfo = getCpInfo(dataNode);
			cpId = cpInfo[0];
			boolean currentCp = isCurrentCp(cpId);
			// Uses the same rule as syncAdd: "0" for a cp in the cached current list and "1" for
			// anything else.
			String platformType;
			if (currentCp) {
				platformType = String.valueOf(0);
			} else {
				platformType = String.valueOf(1);
			}
			// Takes the value of the first poster whose type is "main", or leaves "" when there is
			// none.
			XulDataNode postersNode = dataNode.getChildNode("posters");
			if (postersNode != null) {
				XulDataNode child = postersNode.getFirstChild();
				while (child != null) {
					if ("main".equals(child.getAttributeValue("type"))) {
						posterImg = child.getValue();
						break;
					}
					child = child.getNext();
				}
			}
			XulDataNode breakPointNode = dataNode.getChildNode("break-point");
			String playedTimeLen = "";
			if (breakPointNode != null) {
				playedTimeLen = breakPointNode.getAttributeValue("len");
			}
			// Splits the stored media and category ids back into the parts the server expects.
			DataModelUtils.MediaId mediaIdObj = DataModelUtils.parseMediaId(mediaId);
			DataModelUtils.CategoryId categoryIdObj = DataModelUtils.parseCategoryId(categoryId);

			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("video_id", mediaIdObj.videoId);
				jsonObj.put("video_type", DataModelUtils.mediaType2Id(mediaIdObj.videoType));
				jsonObj.put("video_index", mediaIdObj.subIndex);
				jsonObj.put("video_name", name);
				jsonObj.put("tstv_begin_time", "");
				jsonObj.put("tstv_time_len", "");
				jsonObj.put("media_asset_id", categoryIdObj.assetId);
				jsonObj.put("category_id", categoryIdObj.categoryId);
				jsonObj.put("played_time_len", playedTimeLen);
				jsonObj.put("version", AppVersion.getVersion());
				jsonObj.put("add_time", time2String(addTime, "yyyy-MM-dd HH:mm:ss"));
				jsonObj.put("platform_type", platformType);
				jsonObj.put("cp_id", cpId);
				jsonObj.put("extension_field", parseJson(cpInfo[1], posterImg));
			} catch (JSONException e) {
				// ignore
			}

			jsonData.put(jsonObj);
		}

		XulDataService xulDataService = XulDataService.obtainDataService();
		xulDataService.query(DP_MEDIA_COLLECT).where(DK_ACTION).is(DKV_ACT_SYNC_RECORD).where(DK_TYPE).is(type).where("syncData").is(jsonData.toString()).exec(new XulDataCallback(){
			@Override
			public void onResult(XulDataService.Clause clause, int errno, XulDataNode result) {
				// With no latch, the reply is neither counted nor passed to the base callback.
				if (counterLatch != null) {
					counterLatch.cutDown();
					super.onResult(clause, errno, result);
				}
			}
		});
	}

	/**
	 * Returns a two-element array of cp id and cp data, read as attributes of the "cp_info" child.
	 * When the node or that child is missing, both elements are "".
	 */
	private String[] getCpInfo(XulDataNode xulDataNode) {
		String cpId = "";
		String cpData = "";
		if (xulDataNode == null) {
			return new String[]{cpId, cpData};
		}
		XulDataNode cpInfoNode = xulDataNode.getChildNode("cp_info");
		if (cpInfoNode == null) {
			return new String[]{cpId, cpData};
		}
		cpId = cpInfoNode.getAttributeValue("cp_id");
		cpData = cpInfoNode.getAttributeValue("cp_data");
		return new String[]{cpId, cpData};
	}

	/**
	 * Produces the extension_field string, for example {"cp_data":"","poster_img":""} for empty
	 * inputs, which is the shape parseCpData and parsePosterImage read back.
	 */
	private String parseJson(String cpData, String posterImg) {
		JSONObject extension_json = new JSONObject();
		try {
			// a null cpData becomes ""
			extension_json.put("cp_data", TextUtils.isEmpty(cpData) ? "" : cpData);
			extension_json.put("poster_img", posterImg);
		} catch (JSONException e) {
			// ignore
		}
		return extension_json.toString();
	}

	/**
	 * optString returns "" when the key is absent, and invalid JSON also ends in "", so callers
	 * never get null from an absent key.
	 */
	private String parseCpData(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			return jsonObject.optString("cp_data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The argument is the whole extension JSON string, not an image. Only its poster_img value is
	 * returned, or "" when the key is absent or the JSON is invalid.
	 */
	private String parsePosterImage(String posterImg) {
		String poster_img = "";
		try {
			JSONObject jsonObject = new JSONObject(posterImg);
			poster_img = jsonObject.optString("poster_img");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return poster_img;
	}

	/**
	 * Compares the id with the value of each child of the cached CACHE_CP_CURRENT node. If the
	 * children hold "3" and "7", then "7" gives true, while "default_cp_id" gives false unless it
	 * is listed. An empty id or no cached node also gives false.
	 */
	private boolean isCurrentCp(String cpId) {
		if (TextUtils.isEmpty(cpId)) {
			return false;
		}
		XulDataNode currentCpListDataNode = (XulDataNode) ProviderCacheManager.getCachedObject(CACHE_CP_CURRENT);
		if (currentCpListDataNode == null) {
			return false;
		}
		XulDataNode cpChildNode = currentCpListDataNode.getFirstChild();
		while (cpChildNode != null) {
			if (cpChildNode.getValue() != null && cpChildNode.getValue().equals(cpId)) {
				return true;
			}
			cpChildNode = cpChildNode.getNext();
		}
		return false;
	}

	/**
	 * Returns the value of the first poster typed "main". Without a node, a posters child or a
	 * main entry, the result is "".
	 */
	private String getPosterImg(XulDataNode xulDataNode) {
		if (xulDataNode == null) {
			return "";
		}
		XulDataNode posterDataNode = xulDataNode.getChildNode("posters");
		if (posterDataNode == null) {
			return "";
		}
		XulDataNode imageDataNode = posterDataNode.getFirstChild();
		while (imageDataNode != null) {
			String type = imageDataNode.getAttributeValue("type");
			if (type != null && "main".equals(type)) {
				return imageDataNode.getValue();
			}
			imageDataNode = imageDataNode.getNext();
		}
		return "";
	}

	/**
	 * An empty image changes nothing. If the posters node has no children, the image is added as
	 * horizontal, vertical and main. Otherwise only the first "main" entry is overwritten, and if
	 * there is no main entry nothing changes.
	 */
	private void changePosterImage(XulDataNode xulDataNode, String poster_img) {
		if (xulDataNode == null || TextUtils.isEmpty(poster_img)) {
			return;
		}
		XulDataNode posterDataNode = xulDataNode.getChildNode("posters");
		if (posterDataNode == null) {
			return;
		}
		XulDataNode imageDataNode = posterDataNode.getFirstChild();
		if (imageDataNode == null) {
			DataModelUtils.imageListAddItem(posterDataNode, poster_img, "horizontal");
			DataModelUtils.imageListAddItem(posterDataNode, poster_img, "vertical");
			DataModelUtils.imageListAddItem(posterDataNode, poster_img, "main");
			return;
		}
		while (imageDataNode != null) {
			String type = imageDataNode.getAttributeValue("type");
			if (type != null && "main".equals(type)) {
				imageDataNode.setValue(poster_img);
				return;
			}
			imageDataNode = imageDataNode.getNext();
		}
	}

}
