/*
 * Keeps live-channel program bookings in one shared instance, grouped in memory by start time and
 * saved through ProviderCacheManager after every change. On creation it registers with the message
 * center and reloads stored bookings dated today or later. Once startCheck posts the repeating
 * check message, each delivery rebuilds the list of bookings due in the current minute and sends a
 * broadcast when any are due. getBookedListNode then turns that list into a data node. hasBooked,
 * addBookedToMem and removeBooked find bookings by start time, channel id and day.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveBookedCollector {

	private final static String TAG = LiveBookedCollector.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static LiveBookedCollector liveShowGlobalData;//静态实例化
	private Context context;
	/**
	 * Key is a booking's start_time text; the value holds every booking sharing that start time,
	 * across days and channels.
	 */
	private Map<String, BookedList> bookedMap = new HashMap<>();
	/**
	 * Refilled by each check with the bookings due now, and read by getBookedListNode.
	 */
	private BookedList toShowList = new BookedList();

	private static final String BOOKED_DB = "bookedDB";
	/**
	 * Milliseconds between repeated checks.
	 */
	private static final int CHECK_BOOKED_INTERVAL = 60*1000;
	/**
	 * Seconds after a start time during which a booking still counts as due.
	 */
	private static final int TIME_OVER = 60;

	public static LiveBookedCollector getInstance() {
		if (liveShowGlobalData == null) {
			liveShowGlobalData = new LiveBookedCollector();
		}
		return liveShowGlobalData;
	}

	private LiveBookedCollector() {
		context = App.getAppContext();
		XulLog.d(TAG, "onCreate LiveBookedCollector");
		XulMessageCenter.getDefault().register(this);
		// Stored bookings are re-added one by one through addBookedToMem. Bookings from earlier
		// days are therefore left out of memory, and each add saves the in-memory map back under
		// BOOKED_DB.
		Map<String, BookedList> tempMap = ProviderCacheManager.loadPersistentMap(BOOKED_DB);
		if (tempMap != null && tempMap.size() >= 1) {
			Iterator iter = tempMap.entrySet().iterator();
			long now = getCurrentToSec();
			XulLog.d(TAG, "onCreate showBookedInfo now:" + now);
			String today = getTodayStr();
			while (iter.hasNext()) {
				Map.Entry<String, BookedList> entry = (Map.Entry<String, BookedList>) iter.next();
				// bookTime is only logged here; it plays no part in the filtering.
				long bookTime = getHourToSec(entry.getKey());
				XulLog.d(TAG, "onCreate showBookedInfo bookTime:" + bookTime);
				BookedList bookedList  = entry.getValue();
				int size = bookedList.list.size();
				for (int i = 0; i < size; i++) {
					BookedList.Booked booked = bookedList.list.get(i);
					// compare is false for the same day, so the equals test is what keeps today's
					// bookings alongside later ones.
					if(booked.select_day.equals(today) || compare(booked.select_day , today)){
						XulLog.d(TAG, "onCreate showBookedInfo addBookedToMem" + bookTime);
						addBookedToMem(booked);
					}
				}
			}
		} else {
			XulLog.d(TAG, "onCreate showBookedInfo size 0, return");
			return;
		}
	}

	/**
	 * Clears the in-memory map and saves it empty; toShowList keeps whatever the last check put
	 * there.
	 */
	public void removeBookedAll(){
		bookedMap.clear();
		ProviderCacheManager.savePersistentObject(BOOKED_DB, bookedMap);
	}

	public ArrayList<BookedList.Booked> getBookedAll(){
		ArrayList<BookedList.Booked> array = new ArrayList<>();
		// Reads the persisted map rather than bookedMap, and returns today's and later bookings in
		// the loaded map's iteration order.
		Map<String, BookedList> tempMap = ProviderCacheManager.loadPersistentMap(BOOKED_DB);
		if (tempMap != null && tempMap.size() >= 1) {
			Iterator iter = tempMap.entrySet().iterator();
			long now = getCurrentToSec();
			XulLog.d(TAG, "getBookedAll now:" + now);
			String today = getTodayStr();
			while (iter.hasNext()) {
				Map.Entry<String, BookedList> entry = (Map.Entry<String, BookedList>) iter.next();
				long bookTime = getHourToSec(entry.getKey());
				XulLog.d(TAG, "getBookedAll bookTime:" + bookTime);
					BookedList bookedList  = entry.getValue();
					int size = bookedList.list.size();
					for (int i = 0; i < size; i++) {
						BookedList.Booked booked = bookedList.list.get(i);
						if(booked.select_day.equals(today) || compare(booked.select_day , today)){
							XulLog.d(TAG, "getBookedAll addBookedToAll:" + bookTime + "::" + booked.item_name);
							array.add(booked);
						}
					}
			}
		} else {
			XulLog.d(TAG, "getBookedAll size 0, return");
		}
		return array;
	}
	//选择的日期晚于今天返回true
	private boolean compare(String selectDay ,String today ){
		// Both strings are parsed as yyyyMMdd. Empty input or a parse failure leaves the result
		// false, and equal days also give false.
		boolean result = false;
		if(!TextUtils.isEmpty(selectDay) && !TextUtils.isEmpty(today)){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				Date select = sdf.parse(selectDay);
				Date todayDate = sdf.parse(today);
				if(select.getTime() > todayDate.getTime()){
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();


			}
		}
		return result;
	}

	//返回待提示的预约内容
	public XulDataNode getBookedListNode() {
		// Returns null when no booking is due; otherwise each item node carries the channel
		// number, channel name, item name and channel id.
		XulDataNode node = null;
		if (toShowList.list.size() < 1) {
			return null;
		} else {
			node = XulDataNode.obtainDataNode("body");
			for (int i = 0; i < toShowList.list.size(); i++) {
				BookedList.Booked booked = toShowList.list.get(i);
				XulDataNode item = XulDataNode.obtainDataNode("item");
				item.appendChild("channel_num", booked.channel_num);
				item.appendChild("channel_name", booked.channel_name);
				item.appendChild("item_name", booked.item_name);
				item.appendChild("channel_id", booked.channel_id);
				node.appendChild(item);
			}
		}
		return node;

	}

	public boolean hasBooked(String selectDay, String startTime, String channelId) {
		// Only the list stored under startTime is searched, and a booking must then match all
		// three values.
		BookedList bookedList = bookedMap.get(startTime);
		boolean result = false;
		if(bookedList != null){
			int size = bookedList.list.size();
			for (int i = 0; i < size; i++) {
				BookedList.Booked booked = bookedList.list.get(i);
				if(booked.start_time.equals(startTime) && booked.channel_id.equals(channelId) && booked.select_day.equals(selectDay)){
					XulLog.d(TAG,"hasBooked true:"+selectDay + "::" + startTime + "::" +channelId );
					return true;
				}
			}
		}
		return result;
	}

	public void removeBooked(String select_day, String start_time, String channel_id) {
		// Removes at most one booking, the first match. If startTime has no list, nothing is
		// changed or saved.
		BookedList bookedList = bookedMap.get(start_time);
		if(bookedList != null){
			int size = bookedList.list.size();
			for (int i = 0; i < size; i++) {
				BookedList.Booked booked = bookedList.list.get(i);
				if(booked.start_time.equals(start_time) && booked.channel_id.equals(channel_id) && booked.select_day.equals(select_day)){
					// The loop stops after the removal because size was read before the list
					// shrank.
					bookedList.list.remove(i);
					break;
				}
			}
			// Dropping the empty key keeps showBookedInfo and hasBooked from visiting start times
			// with no bookings.
			if(bookedList.list.size() == 0){//该时间点已无预约，移除
				bookedMap.remove(start_time);
			}
			ProviderCacheManager.savePersistentObject(BOOKED_DB, bookedMap);
		}else{
			return;
		}
	}

	public void addBookedToMem(BookedList.Booked booked) {
		BookedList bookedList;
		// Duplicates are not checked, so adding the same booking twice stores it twice.
		if (bookedMap.containsKey(booked.start_time)) {
			bookedList = bookedMap.get(booked.start_time);
			bookedMap.remove(bookedList);
		} else {
			bookedList = new BookedList();
		}
		bookedList.list.add(booked);
		bookedMap.put(booked.start_time, bookedList);
		// The whole map is saved after every single add.
		ProviderCacheManager.savePersistentObject(BOOKED_DB, bookedMap);
	}

	public void startCheck() {
		// The first check runs 2 s after posting and then every 60 s, up to Integer.MAX_VALUE
		// times. The constructor's register call is what routes these messages to onCheckBooked.
		XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_BOOKED_CHECK)
				.setInterval(CHECK_BOOKED_INTERVAL).setRepeat(Integer.MAX_VALUE).setDelay(2000).post();

	}

	@XulSubscriber(tag = CommonMessage.EVENT_BOOKED_CHECK)
	public void onCheckBooked(Object msg) {
		XulLog.d(TAG, "onCheckBooked start");
		showBookedInfo();
	}

	//检查预约信息
	private void showBookedInfo() {
		if (bookedMap.size() < 1) {
			XulLog.d(TAG, "showBookedInfo size 0, return");
			return;
		} else {
			// Cleared on each run, so bookings due in an earlier minute are no longer offered.
			toShowList.list.clear();
			Iterator iter = bookedMap.entrySet().iterator();
			long now = getCurrentToSec();
			XulLog.d(TAG, "showBookedInfo now:" + now);
			String today = getTodayStr();
			while (iter.hasNext()) {
				Map.Entry<String, BookedList> entry = (Map.Entry<String, BookedList>) iter.next();
				// The key is parsed as a time of day, e.g. "20:30" becomes 73800.
				long bookTime = getHourToSec(entry.getKey());
				XulLog.d(TAG, "showBookedInfo bookTime:" + bookTime);
				// Both values are whole minutes counted in seconds, so with TIME_OVER at 60 only a
				// start time equal to the current minute passes. For bookTime 73800, now 73800
				// shows the booking, while now 73860 gives 73800 >= 73800 and skips it.
				if(now >= bookTime){
					if(now - TIME_OVER >= bookTime){//如果时间过大了就取消
						XulLog.d(TAG, "showBookedInfo over 1 min");
					}else{
						BookedList bookedList  = entry.getValue();
						int size = bookedList.list.size();
						for (int i = 0; i < size; i++) {
							BookedList.Booked booked = bookedList.list.get(i);
							// Later-day bookings filed under the same start time are not shown
							// today.
							if(booked.select_day.equals(today)){
								toShowList.list.add(booked);
							}
						}
					}
				}
			}
			for (int i = 0; i < toShowList.list.size(); i++) {
				BookedList.Booked booked = toShowList.list.get(i);
				XulLog.d(TAG,"showBookedInfo show:"+booked.start_time);
			}
			if(toShowList.list.size() > 0){
				XulLog.d(TAG,"showBookedInfo show size:"+toShowList.list.size());
				// The intent carries no extras; the due bookings stay in toShowList for
				// getBookedListNode.
				context.sendBroadcast(new Intent("com.gzgd.booked"));
			}
		}
	}

	public static String getTodayStr() {
		// Uses XulTime's clock rather than the system clock, as does getCurrentToSec.
		long serverTime = XulTime.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(serverTime);//获取当前时间
		String todayStr = formatter.format(curDate);
		XulLog.d(TAG, "getTodayStr:" + todayStr);
		return todayStr;
	}

	/**
	 * Gives seconds since midnight from hours and minutes only, dropping seconds, so 20:30:45
	 * gives 73800.
	 */
	private long getCurrentToSec() {
		long serverTime = XulTime.currentTimeMillis();
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		Date curDate = new Date(serverTime);//获取当前时间
		String dateStr = formatter.format(curDate);
		int hour = Integer.parseInt(dateStr.substring(0, 2));
		int min = Integer.parseInt(dateStr.substring(2, 4));
		XulLog.d(TAG, "showBookedInfo getCurrentToSec:" + hour + "::" + min);
		int sec = hour * 3600 + min * 60;
		return sec;
	}

	/**
	 * Expects a two-digit hour at indexes 0–1 and minutes at 3–4 with one separator between them.
	 * For example, "08:05" gives 28800 + 300 = 29100; a shorter or non-numeric string throws.
	 */
	private long getHourToSec(String dateStr) {
		int hour = Integer.parseInt(dateStr.substring(0, 2));
		int min = Integer.parseInt(dateStr.substring(3, 5));
		int sec = hour * 3600 + min * 60;
		return sec;
	}

	public static class BookedList implements Serializable {
		ArrayList<Booked> list = new ArrayList<Booked>();

		public static class Booked implements Serializable {
			/**
			 * select_day is in yyyyMMdd form to match getTodayStr. start_time is both the
			 * bookedMap key and the text getHourToSec parses.
			 */
			public String select_day = "";
			public String start_time = "";
			public String channel_id = "";
			public String channel_num = "";
			public String channel_name = "";
			public String category_id = "";
			public String item_name = "";
		}
	}

}
