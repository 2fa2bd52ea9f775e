/*
 * Answers queries on the token URI with one row of auth status built from the current
 * StartUpProvider state and the cached user info. The cache is filled only by queryUserInfo, which
 * update triggers. update also subscribes this provider to user-changed messages. Each refresh
 * stores the new XulDataNode and calls notifyChange on tokenuri, so observers re-query and get the
 * user fields. Until update has run at least once, info is null and rows carry only the
 * startup-derived state. A READY startup state seen during a query also sends a restart request
 * through the data service.
 */
package com.dalnorix.senwei.app.thirdprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.config.AppVersion;
import com.dalnorix.senwei.app.provider.StartUpProvider;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

public class AuthProvider extends ContentProvider {
    private static final String TAG = AuthProvider.class.getSimpleName();
    private static final String AUTHORITY = "com.dalnorix.authorities";
    private static final int AUTH_TOKEN_DATA = 0;
    private static UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        mMatcher.addURI(AUTHORITY, "token", AUTH_TOKEN_DATA);
    }

    private Uri tokenuri = Uri.parse("content://com.dalnorix.authorities/token/");
    /**
     * Latest DP_USERINFO result, written only from the queryUserInfo callback and read by query;
     * null until that callback first fires.
     */
    private XulDataNode info = null;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the token URI produces a cursor; any other URI returns null. Projection, selection
        // and sort order are never consulted.
        int un_matchid = mMatcher.match(uri);
        switch (un_matchid) {
            case AUTH_TOKEN_DATA:
                break;
            default:
                return null;
        }
        StartUpProvider.StartUpState state = StartUpProvider.getCurrentState();
        Cursor c = createUserCursor(info, state);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String strType = null;
        // A matched URI reports the token URI string itself as its type; anything else yields
        // null.
        switch (mMatcher.match(uri)) {
            case AUTH_TOKEN_DATA: {
                strType = tokenuri.toString();
                break;
            }
            default:
                break;
        }
        return strType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Each call registers this provider for EVENT_USER_CHANGED, so later user changes rerun
        // queryUserInfo, then starts one refresh now; values and selection are ignored and 0 is
        // always returned.
        XulMessageCenter.getDefault().register(this);
        queryUserInfo(null);
        return 0;
    }

    @XulSubscriber(tag = CommonMessage.EVENT_USER_CHANGED)
    private void queryUserInfo(Object event) {
        XulDataService ds = XulDataService.obtainDataService();
        ds.query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause presenter, int id, XulDataNode info) {
                AuthProvider.this.info = info;
                getContext().getContentResolver().notifyChange(tokenuri, null);
            }
        });
    }

    private void doStartUp() {
        StartUpProvider.StartUpState startUpStat = StartUpProvider.getCurrentState();
        // Only the READY state sends the restart query; createUserCursor calls this on its READY
        // branch.
        if (StartUpProvider.StartUpState.READY == startUpStat) {
            XulDataService ds = XulDataService.obtainDataService();
            ds.query(TestProvider.DP_STARTUP).where("restart").is("true")
                    .exec(new XulDataCallback() {
                        @Override
                        public void onResult(final XulDataService.Clause presenter, int id, XulDataNode info) {
                        }

                        @Override
                        public void onError(XulDataService.Clause presenter, int id) {
                        }
                    });
        }
    }

    /**
     * Numeric codes exposed in the state column. MatrixCursor keeps the enum object and reads it
     * through toString, so SUCCESS reads as "0", RUNNING as "1" and ERROR as "-1".
     */
    private enum State {
        ERROR(-1),
        RUNNING(1),
        SUCCESS(0);
        private int state;

        State(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return String.valueOf(state);
        }
    }

    private Cursor createUserCursor(XulDataNode info, StartUpProvider.StartUpState startUpStat) {
        String[] USER_CURSOR = new String[]{"state", "reason", "webtoken", "user_id", "version"};
        MatrixCursor cursor = new MatrixCursor(USER_CURSOR);
        State state = State.ERROR;
        String reason = "认证失败";
        String webtoken = null;
        String userid = null;
        String version = AppVersion.getVersion();
        // The startup state picks the default state and reason; an unlisted value keeps ERROR and
        // the initial reason.
        switch (startUpStat) {
            case READY:
                state = State.RUNNING;
                reason = AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKING);
                doStartUp();
                break;
            case STARTING:
                state = State.RUNNING;
                reason = AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKING);
                break;
            case ERROR:
                state = State.ERROR;
                reason = AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKERROR);
                break;
            case SUCCESS:
                state = State.SUCCESS;
                reason = AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKSUCCEED);
                break;
            default:
                break;
        }

        // User info is applied after the startup state, so a child state of "offline" forces ERROR
        // even when startup succeeded.
        if (info != null) {
            String k = info.getChildNodeValue("state");
            if ("offline".equals(k)) {
                state = State.ERROR;
                reason = AppStringHelper.getStringById(AppStringHelper.AUTHPROVIDER_CHECKERROR);
            }
            XulDataNode info_userinfo = info.getChildNode("userinfo");
            // When a userinfo node exists, reason is always replaced, including an offline reason
            // set just above; e.g. state "1", substate "2", reason "ok" gives
            // "state:1,substate:2,desc:ok". StringBuffer appends a null value as the text null.
            if (info_userinfo != null) {
                userid = info_userinfo.getChildNodeValue("id");
                webtoken = info_userinfo.getChildNodeValue("web_token");
                reason = new StringBuffer().append("state:")
                        .append(info_userinfo.getChildNodeValue("state"))
                        .append(",substate:")
                        .append(info_userinfo.getChildNodeValue("substate"))
                        .append(",desc:")
                        .append(info_userinfo.getChildNodeValue("reason")).toString();
            }
        }
        // Order must match USER_CURSOR: state, reason, webtoken, user_id, version.
        Object[] data = new Object[]{state, reason,webtoken,userid,version};
        cursor.addRow(data);
        return cursor;
    }
}
