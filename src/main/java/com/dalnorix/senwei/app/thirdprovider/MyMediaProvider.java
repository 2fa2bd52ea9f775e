/*
 * Exposes a user's playback history and favorites, kept in the app's private data store, to other
 * apps as a content provider. URIs take the form cpId/play or cpId/collection, optionally followed
 * by an item segment, and the middle segment picks the record type through getDkType. A query
 * fetches stored XulDataNode records, flattens them into MediaData objects in getmediadatalist,
 * then copies those into a MatrixCursor. Inserts and deletes go the other way, turning
 * ContentValues or the selection string into a store clause that runs with a callback, while the
 * change notification is sent at once without waiting for that callback.
 */
package com.dalnorix.senwei.app.thirdprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.provider.UserPrivateDataProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.List;

public class MyMediaProvider extends ContentProvider {
	private static final String TAG = MyMediaProvider.class.getSimpleName();

	private static final String AUTHORITY = "com.dalnorix.medialist";
	/**
	 * Used only by getType to build the type strings.
	 */
	private Uri commonuri=Uri.parse("content://" + AUTHORITY);

	private static UriMatcher mMatcher;

	private static final int PLAYLIST_DATA = 0;
	private static final int PLAYLIST_DATA_ID = 1;
	private static final int COLLECTION_DATA = 2;
	private static final int COLLECTION_DATA_ID = 3;

	/**
	 * Written by every query just before it is read, so queries running at the same time on one
	 * provider instance share this field.
	 */
	private XulDataNode premediadata;

	static {
		// The leading wildcard captures the cp id, so abc/play matches PLAYLIST_DATA and
		// abc/play/42 matches PLAYLIST_DATA_ID; a path with more or fewer segments than these
		// patterns gives NO_MATCH.
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(AUTHORITY, "*/play", PLAYLIST_DATA);
		mMatcher.addURI(AUTHORITY, "*/play/*", PLAYLIST_DATA_ID);
		mMatcher.addURI(AUTHORITY, "*/collection/*", COLLECTION_DATA_ID);
		mMatcher.addURI(AUTHORITY, "*/collection", COLLECTION_DATA);
	}

	@Override
	public boolean onCreate() {
		// No setup is done here; each call obtains the data service itself.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		// The returned service is not kept by query.
		XulDataService.obtainDataService();
		List<String> argList;
		argList = uri.getPathSegments();
		XulLog.i(TAG, "mMatcher.match(uri)=="+mMatcher.match(uri));
		// For an item URI such as abc/collection/42, segment 0 is the cp id and segment 2 is the
		// media id, which buildMediaId with "0" turns into the stored record id before the lookup.
		if (mMatcher.match(uri) == PLAYLIST_DATA_ID||mMatcher.match(uri) == COLLECTION_DATA_ID) {
			if (argList == null || argList.size() != 3) {
				return null;
			}
			String _cpId = argList.get(0);
			String _mediaId = argList.get(2);
			String _dkType = getDkType(mMatcher.match(uri));
			if (_dkType==null){
				return null;
			}
			_mediaId = DataModelUtils.buildMediaId(_mediaId, "0");
			premediadata = UserPrivateDataProvider.getRecordByTypeAndCp(_dkType, _cpId, _mediaId);
			if (premediadata != null) {
				// one record: getmediadatalist reads the records as the children of a list
				XulDataNode list = XulDataNode.obtainDataNode("list");
				list.appendChild(premediadata.makeClone());
				premediadata = list;
			}
		} else if (mMatcher.match(uri) == PLAYLIST_DATA||mMatcher.match(uri) == COLLECTION_DATA) {
			if (argList == null || argList.size() != 2) {
				return null;
			}
			String _cpId = argList.get(0);
			XulLog.i(TAG, "cpId=="+_cpId);
			String _dkType = getDkType(mMatcher.match(uri));
			if (_dkType==null){
				return null;
			}
			// An empty media id is passed instead of an item id, and the result is used without
			// wrapping, so its children are read as the records.
			premediadata = UserPrivateDataProvider.getRecordByTypeAndCp(_dkType, _cpId,"");
		} else {
			return null;
		}
		// A failed lookup leaves premediadata null, which yields a null list and then a null
		// cursor.
		return 	processMediaListData(getmediadatalist(premediadata));
	}

	@Override
	public String getType(Uri uri) {
		// Only the list URIs get a type; item URIs and unmatched URIs return null.
		switch (mMatcher.match(uri)){
			case PLAYLIST_DATA:
				return commonuri+"play";
			case COLLECTION_DATA:
				return commonuri+"collection";
			default:
				return null;
		}
	}

	/**
	 * Returns null for a null list, and a cursor with the columns but no rows for an empty one.
	 */
	private Cursor processMediaListData(List<MediaData> mediadatalist){
		MatrixCursor mediacursor;
		if (mediadatalist==null){
			return null;
		}
		// The row array below must keep this exact column order, because MatrixCursor matches
		// values to columns by position.
		String[] medialist={"type","id","user_id","create_time","name","cp_video_id","last_position",
				"duration","url","cp_id","cp_data"};
		mediacursor=new MatrixCursor(medialist);
		for (int i=0;i<mediadatalist.size();i++){

			String type = mediadatalist.get(i).type;
			String id = mediadatalist.get(i).id;
			String user_id = mediadatalist.get(i).user_id;
			long create_time=mediadatalist.get(i).create_time;
			String name = mediadatalist.get(i).name;
			String cp_video_id = mediadatalist.get(i).cp_video_id;
			long last_position=mediadatalist.get(i).last_position;
			long duration=mediadatalist.get(i).duration;
			String url = mediadatalist.get(i).url;
			String cp_id = mediadatalist.get(i).cp_id;
			String cp_data = mediadatalist.get(i).cp_data;
			mediacursor.addRow(new Object[]{type, id, user_id, create_time, name, cp_video_id ,
					last_position, duration, url, cp_id, cp_data});
			}
		return mediacursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		XulDataService ds = XulDataService.obtainDataService();

		// Read before the URI is checked, so both branches store the record under the same built
		// id.
		String _mediaId=values.getAsString("cp_video_id");
		_mediaId = DataModelUtils.buildMediaId(_mediaId, "0");

		// A play insert stores a history record whose break point holds the video id, the position
		// and the duration as strings.
		if (mMatcher.match(uri) == PLAYLIST_DATA){
			MediaData insertMediaData=getInsertMediaData(values);
			XulDataNode media_info=changeXulDataNode(insertMediaData);
			// changeXulDataNode already appended the caller's id, so the node carries both that id
			// and the built media id.
			media_info.appendChild("id", _mediaId);
			ds.insert(TestProvider.DP_USER_PRIVATE_DATA)
					.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_HISTORY)
					.where("id").is(_mediaId)

					.set(TestProvider.DK_BREAK_POINT,insertMediaData.cp_video_id,
							String.valueOf(insertMediaData.last_position),String.valueOf(insertMediaData.duration),"")
					 .set("cp_info", insertMediaData.cp_id,insertMediaData.cp_data)
					.value(media_info)
					.exec(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
							super.onResult(clause, code, data);
							XulLog.d(TAG,"data==="+data );
						}

						@Override
						public void onError(XulDataService.Clause clause, int code) {
							super.onError(clause, code);
							XulLog.d(TAG,"clause==="+clause+",//code=="+code );
						}
					});
		}else if (mMatcher.match(uri) == COLLECTION_DATA){
			MediaData insertMediaData=getInsertMediaData(values);
			XulDataNode media_info=changeXulDataNode(insertMediaData);
			media_info.appendChild("id", _mediaId);
			ds.insert(TestProvider.DP_USER_PRIVATE_DATA)
					.where(TestProvider.DK_TYPE).is(TestProvider.DKV_TYPE_FAVORITES)
					.where("id").is(_mediaId)
					.set("cp_info", insertMediaData.cp_id,insertMediaData.cp_data)
					.value(media_info)
					.exec(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
							super.onResult(clause, code, data);
							XulLog.d(TAG,"data==="+data );
						}

						@Override
						public void onError(XulDataService.Clause clause, int code) {
							super.onError(clause, code);
							XulLog.d(TAG,"clause==="+clause+",//code=="+code );
						}
					});
		}else {
			return null;
		}
		// Runs right after exec is called, not in its callback, so observers can be notified
		// before the store has changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	/**
	 * Serializes a MediaData into a "media" node, turning the long fields into decimal strings.
	 */
	private XulDataNode changeXulDataNode(MediaData mediaData){
		XulDataNode media= XulDataNode.obtainDataNode("media");
		media.appendChild("type", mediaData.type);
		media.appendChild("id", mediaData.id);
		media.appendChild("user_id", mediaData.user_id);
		media.appendChild("create_time", String.valueOf(mediaData.create_time));
		media.appendChild("name", mediaData.name);
		media.appendChild("cp_video_id", mediaData.cp_video_id);
		media.appendChild("last_position",String.valueOf(mediaData.last_position));
		media.appendChild("duration",String.valueOf(mediaData.duration));
		media.appendChild("url", mediaData.url);
		// The same url is stored as the horizontal, vertical and main poster; getposterimg later
		// returns the first non-null one.
		XulDataNode posters=media.appendChild("posters");
		DataModelUtils.imageListAddItem(posters, mediaData.url, "horizontal");
		DataModelUtils.imageListAddItem(posters, mediaData.url, "vertical");
		DataModelUtils.imageListAddItem(posters, mediaData.url, "main");
		media.appendChild("cp_id", mediaData.cp_id);
		media.appendChild("cp_data", mediaData.cp_data);
		return media;
	}

	/**
	 * A missing key gives a null String field or a 0 long field; the String fields are cast, so
	 * those keys must hold strings.
	 */
	private MediaData getInsertMediaData(ContentValues values){
		MediaData mediaData=new MediaData();
		mediaData.type=values.getAsString("type");
		mediaData.id=(String) values.get("id");
		mediaData.user_id=(String) values.get("user_id");
		mediaData.create_time=getLongValue(values, "create_time");
		mediaData.name=(String) values.get("name");
		mediaData.cp_video_id=(String) values.get("cp_video_id");
		mediaData.last_position=getLongValue(values, "last_position");
		mediaData.duration=getLongValue(values, "duration");
		mediaData.url=(String) values.get("url");
		mediaData.cp_id=(String) values.get("cp_id");
		mediaData.cp_data=(String) values.get("cp_data");
		return mediaData;
	}

	/**
	 * Returns 0 when the key is missing or its value cannot be converted, because getAsLong then
	 * gives null.
	 */
	private long getLongValue(ContentValues values, String key) {
		Long value = values.getAsLong(key);
		return value != null ? value : 0;
	}

	/**
	 * Null or empty input returns 0; text that does not parse, such as "12a", is logged and also
	 * gives 0, while "1500" gives 1500.
	 */
	private long getLongbyString(String value) {
		long ret = 0;
		if (!TextUtils.isEmpty(value)) {
			try {
				ret = Long.parseLong(value);
			} catch (NumberFormatException ex) {
				XulLog.w(TAG, "getLongbyString NumberFormatException vlaue:" + value);

			}
		}
		return ret;
	}

	// Returns the first non-null poster value.
	private String getposterimg(XulDataNode pposter){
		XulDataNode posterchild=pposter.getFirstChild();
		// With no children the result is ""; if every child value is null, the last null is
		// returned.
		String imgurl="";
		while (posterchild!=null){
			imgurl=posterchild.getValue();
			if (imgurl!=null){
				break;
			}
			posterchild=posterchild.getNext();
		}
		return imgurl;


	}
	/**
	 * Turns each child of the given node into one MediaData, in child order, and returns null only
	 * when the node itself is null.
	 */
	private List<MediaData> getmediadatalist(XulDataNode data){
		List<MediaData> list;
		if(data==null){
			XulLog.e(TAG,"getmediadatalist  data==null!!" );
			return null;
		}

		list=new ArrayList<>();
		XulDataNode mediachild=data.getFirstChild();
		while (mediachild!=null){
			MediaData mediaData=new MediaData();
			String id=mediachild.getChildNodeValue("id");
			// The stored id keeps its built form in id, while cp_video_id gets back just the video
			// part.
			DataModelUtils.MediaId mediaId=DataModelUtils.parseMediaId(id);
			String cp_video_id=mediaId.videoId;
			// The record's modified_time attribute becomes create_time, so a missing or
			// non-numeric attribute gives 0.
			long create_time=getLongbyString(mediachild.getAttributeValue("modified_time"));

			long offset=0,duration=0;
			XulDataNode break_point=mediachild.getChildNode(TestProvider.DK_BREAK_POINT);
			if (break_point!=null){
				// Long.parseLong throws NumberFormatException on null as well, so a missing offset
				// or len attribute also ends up 0.
				try {
					 offset=Long.parseLong(break_point.getAttributeValue("offset"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					offset=0;
				}
				try {
					duration=Long.parseLong(break_point.getAttributeValue("len"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					duration=0;
				}
			}



			// Every record is expected to have a cp_info child, which insert always writes with
			// the set call.
			XulDataNode cp_info=mediachild.getChildNode("cp_info");
			String cp_id=cp_info.getAttributeValue("cp_id");
			String cp_data=cp_info.getAttributeValue("cp_data");

			String name=mediachild.getChildNodeValue("name");
			XulDataNode posters=mediachild.getChildNode("posters");
			String url=getposterimg(posters);
			mediaData.type=mediachild.getChildNodeValue("type");
			mediaData.user_id=mediachild.getChildNodeValue("user_id");
			mediaData.create_time=create_time;
			mediaData.name=name;
			mediaData.id=id;
			mediaData.cp_video_id=cp_video_id;
			mediaData.last_position=offset;
			mediaData.duration=duration;
			mediaData.url=url;
			mediaData.cp_id=cp_id;
			mediaData.cp_data=cp_data;
			list.add(mediaData);

			mediachild=mediachild.getNext();}
		XulLog.i(TAG,"list==="+list.toString());

		return list;

		}
		/**
		 * One row in transit between the store and the cursor; its fields mirror the cursor
		 * columns one for one.
		 */
		class MediaData{
			String type;
			String id;
			String user_id;
			long create_time;
			String name;
			String cp_video_id;
			long last_position;
			long duration;
			String url;
			String cp_id;
			String cp_data;

			@Override
			public String toString() {
				return "MediaData{" +
						"type='" + type + '\'' +
						", id='" + id + '\'' +
						", user_id='" + user_id + '\'' +
						", create_time=" + create_time +
						", name='" + name + '\'' +
						", cp_video_id='" + cp_video_id + '\'' +
						", last_position=" + last_position +
						", duration=" + duration +
						", url='" + url + '\'' +
						", cp_id='" + cp_id + '\'' +
						", cp_data='" + cp_data + '\'' +
						'}';
			}
		}

	/**
	 * Only three-segment item URIs are accepted; the item segment is ignored and the media id
	 * comes from the selection string instead.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int mRowsDeleted = -1;
		XulDataService ds = XulDataService.obtainDataService();
		String _mediaId = selection;
		_mediaId = DataModelUtils.buildMediaId(_mediaId, "0");
		List<String> argList = uri.getPathSegments();
		// List URIs have two segments and so return -1 here without deleting anything.
		if (argList == null || argList.size() != 3) {
			return mRowsDeleted;
		}
		String _cpId = argList.get(0);
		String _dkType=getDkType(mMatcher.match(uri));
		if (_dkType==null){
			return mRowsDeleted;
		}
		// "CLEAR_ALL" removes every record of this type for the cp
		if ("CLEAR_ALL".equals(selection)){
			// The literal id "clear" together with the type and cp id marks a delete of the whole
			// set rather than of one record.
			ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
					.where(TestProvider.DK_TYPE).is(_dkType)
					.where("id").is("clear")
					.where("cp_id").is(_cpId)

					.exec(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
							super.onResult(clause, code, data);
						}
					});
		}else {
			ds.delete(TestProvider.DP_USER_PRIVATE_DATA)
					.where(TestProvider.DK_TYPE).is(_dkType)
					.where("id").is(_mediaId)
					.where("cp_id").is(_cpId)

					.exec(new XulDataCallback() {
						@Override
						public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
							super.onResult(clause, code, data);
						}
					});
		}

		// The notification and the 0 result do not depend on the store's answer, since the
		// callbacks only pass it on to the superclass.
		getContext().getContentResolver().notifyChange(uri, null);
		mRowsDeleted=0;
		return mRowsDeleted;
	}

	/**
	 * Play URIs map to the history type and collection URIs to the favorites type; any other code,
	 * including NO_MATCH, gives null, which callers treat as a rejected URI.
	 */
	private String getDkType(int UriTypeId){
		String _dkType="";
		switch (UriTypeId){
			case PLAYLIST_DATA:
			case PLAYLIST_DATA_ID:
				_dkType=TestProvider.DKV_TYPE_HISTORY;
				break;
			case COLLECTION_DATA:
			case COLLECTION_DATA_ID:
				_dkType=TestProvider.DKV_TYPE_FAVORITES;
				break;
			default:
				return null;
		}
		return _dkType;
	}
	/**
	 * Updates change nothing and always report 0 rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;

	}
}
