/*
 * Fetches system messages from the data service and keeps up to 30 of them in a persistent cache,
 * newest first. startQuery records the current time under LAST_TIME and runs the query filtered by
 * the given time. It forwards the outcome to the optional ResultCallBack and merges any returned
 * messages into the cached list. changeOneState later marks one cached message as read by
 * rewriting its state child. Both paths write through persistentSaveMessage.
 */
package com.dalnorix.senwei.app.helper;

import android.text.TextUtils;

import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;
import com.dalnorix.xulapp.utils.XulTime;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageSystemHelper {
    private final String Tag = "MessageSystemHelper";
    public static final String MSG_SYSTEM_BINDING_NAME = "message_list";
    public static final String LOCAL_SAVE_KEY = "msgLocalSave";
    public static final String KEY_MESSAGE_STATE = "state";
    /**
     * A message's state child stores one of these two asset paths as its value, rather than a
     * flag.
     */
    public static final String VALUE_READED = "file:///.assets/images/message_system/message_opened.png";
    public static final String VALUE_UNREAD = "file:///.assets/images/message_system/message_no_open.png";
    public static final String LAST_TIME = "last_time";
    public static final String KEY_TIME = "time";
    public static final int nMsgsUpper = 30;
    private ResultCallBack callBackListener = null;

    public void startQuery(XulDataService xulDataService, String strTime) {
        // This runs before the null check, so the timestamp is saved even when no query is sent.
        saveCurTime();
        XulLog.d(Tag, "query messageSystem now.");
        if (xulDataService != null) {
            xulDataService.query(TestProvider.DP_MESSAGE)
                    .where(KEY_TIME).is(strTime)
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(XulDataService.Clause clause, int errCode, XulDataNode result) {
                            XulLog.d(Tag, "query success");
                            // The listener sees the fresh result before it is merged into the
                            // local cache.
                            if (callBackListener != null)
                                callBackListener.onResult(clause, errCode, result);
                            storageMsgToLocal(result);
                            super.onResult(clause, errCode, result);
                        }

                        @Override
                        public void onError(XulDataService.Clause clause, int errCode) {
                            XulLog.d(Tag, "query error");
                            if (callBackListener != null)
                                callBackListener.onError(clause, errCode);
                            super.onError(clause, errCode);
                        }
                    });
        }
    }

    private void saveCurTime() {
        long time = XulTime.currentTimeMillis();
        // Produces a 14-digit timestamp, year first, down to seconds. java.sql.Date extends
        // java.util.Date, so the formatter accepts it.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String d = format.format(new Date(time));
        ProviderCacheManager.persistentString(LAST_TIME, d);
    }

    public interface ResultCallBack {
        public void onResult(XulDataService.Clause clause, int errCode, XulDataNode result);

        public void onError(XulDataService.Clause clause, int errCode);
    }

    public void setListener(ResultCallBack lser) {
        callBackListener = lser;
    }

    /**
     * Merges newly fetched messages in front of the cached list, then trims the list before
     * writing it back. If nothing is cached yet, a fresh list node is started.
     */
    private void storageMsgToLocal(XulDataNode newDataNode) {
        if (newDataNode != null) {
            XulDataNode oldDataNode = ProviderCacheManager.loadPersistentXulDataNode(LOCAL_SAVE_KEY);

            if (oldDataNode == null)
                oldDataNode = XulDataNode.obtainDataNode(MSG_SYSTEM_BINDING_NAME);
            // Walking backwards from the last child and prepending clones keeps the new batch in
            // its original order at the head. For example, cached [a,b] plus new [x,y] becomes
            // [y,a,b] and then [x,y,a,b].
            XulDataNode Child = newDataNode.getLastChild();
            while (Child != null) {
                oldDataNode.prependChild(Child.makeClone());
                Child = Child.getPrev();
            }
            int nCounts = oldDataNode.size();
            XulDataNode saveDataNode = oldDataNode;
            // Only the first nMsgsUpper children are copied into a new node, so the oldest entries
            // at the tail are dropped. Otherwise the merged node is saved as it is.
            if (nCounts > nMsgsUpper) {
                saveDataNode = XulDataNode.obtainDataNode(MSG_SYSTEM_BINDING_NAME);
                Child = oldDataNode.getFirstChild();
                int index = 0;
                while (Child != null && index < nMsgsUpper) {
                    saveDataNode.appendChild(Child.makeClone());
                    ++index;
                    Child = Child.getNext();
                }
            }
            XulLog.d(Tag, "storagy Messages to Local.");
            persistentSaveMessage(saveDataNode);
        }
    }

    /**
     * Static and synchronized, so saves from any caller are serialized on the class lock.
     */
    public static synchronized void persistentSaveMessage(
            XulDataNode saveDataNode) {
        XulLog.d("MessageSystemHelper", "重新存储消息列表");
        ProviderCacheManager.persistentXulDataNode(LOCAL_SAVE_KEY, saveDataNode);
    }

    public static void changeOneState(String msID) {
        if (!TextUtils.isEmpty(msID)) {
            XulDataNode xlMsgDataNode = ProviderCacheManager.loadPersistentXulDataNode(LOCAL_SAVE_KEY);
            if (xlMsgDataNode != null) {
                XulDataNode lChild = xlMsgDataNode.getFirstChild();
                while (lChild != null) {
                    String id = lChild.getChildNodeValue("id");
                    // Only the first message with a matching id is changed. A match that has no
                    // state child is left as it is.
                    if (!TextUtils.isEmpty(id) && msID.equals(id)) {
                        XulDataNode cItem = lChild.getChildNode(KEY_MESSAGE_STATE);
                        if (cItem != null)
                            cItem.setValue(VALUE_READED);
                        break;
                    }
                    lChild = lChild.getNext();
                }
                // The list is written back even when no id matched.
                persistentSaveMessage(xlMsgDataNode);

            } else {
                XulLog.d("MessageSystemHelper", "没有存储的消息");
            }
        }
    }
}
