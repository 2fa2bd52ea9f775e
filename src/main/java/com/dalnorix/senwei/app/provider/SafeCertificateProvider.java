/*
 * Answers query clauses that ask a server to check the running device and app. One action sends
 * the build fingerprint. The other sends the package name, the version code and an MD5 of the
 * CERT.RSA asset. execQueryClause picks the action from the DK_ACTION condition, and each check
 * returns an operation whose exec starts an HTTP GET and returns at once. The response handler
 * later builds a "result" node from the state and reason attributes of the reply and delivers it,
 * or delivers an error with code -1 if parsing fails.
 */
package com.dalnorix.senwei.app.provider;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.utils.SystemPropProxy;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SafeCertificateProvider extends TestProvider {
    public static final String TARGET_NAME = DP_SAFE_CERTIFICATE;
    public static final int INT = 9;

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new SafeCertificateProvider());
    }

    @Override
    public XulDataOperation execQueryClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
        // DK_ACTION is mandatory: a missing condition throws before any request is made. Actions
        // other than the two checks fall through to the inherited execQueryClause.
        final XulClauseInfo.Conditions cond = clauseInfo.getCondition(DK_ACTION);
        if (cond == null) {
            throw new XulDataException("action is required");
        }
        if (cond.test(DKV_ACT_CHECK_ROM)) {
            return checkRom(ctx, clauseInfo);
        } else if (cond.test(DKV_ACT_CHECK_SIGN)) {
            return checkSign(ctx, clauseInfo);
        }
        return super.execQueryClause(ctx, clauseInfo);
    }

    private XulDataOperation checkRom(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                // The ro.build.fingerprint system property is read through SystemPropProxy and
                // sent as nns_rom_version.
                String romVersion = SystemPropProxy.get(App.getAppContext(), "ro.build.fingerprint");
                XulLog.d("safecert", "checkRom version" + romVersion);
                XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n41_a_5")
                        .addQuery("nns_rom_version", romVersion);
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse res) {
                        // Only a 200 response with a body is parsed. A body that fails to parse
                        // delivers an error with code -1 and an empty message; otherwise the
                        // reply's root attributes state and reason are copied into child nodes of
                        // a fresh "result" node.
                        if (res.code == 200 && res.data != null) {
                            try {
                                XulDataNode info = XulDataNode.obtainDataNode("result");
                                XulDataNode result = XulDataNode.build(res.data);
                                String state = result.getAttributeValue("state");
                                String reason = result.getAttributeValue("reason");
                                info.appendChild("state", state);
                                info.appendChild("reason", reason);
                                XulLog.d("safecert", "checkRom state" + state + " reason" + reason);
                                ctx.deliverResult(callback, clause, info);
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                                clause.setError(-1, "");
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }


    private XulDataOperation checkSign(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
        return new XulDataOperation() {
            @Override
            public boolean exec(XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                String packageName = App.getAppContext().getPackageName();
                String versionCode = "";
                PackageManager pm = App.getAppContext().getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(App.getAppContext().getPackageName(), 0);
                    // versionCode stays "" when the package lookup fails, and the request is still
                    // sent with that empty value.
                    versionCode = String.valueOf(pi.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                XulLog.d("safecert", "checkSign packageName" + packageName);
                String encryptResult = "";
                int BUFFER_SIZE = 4096;
                try {
                    // CERT.RSA is read into memory in 4096-byte chunks and hashed as one byte
                    // array. If the asset cannot be opened or read, encryptResult stays "" and is
                    // sent empty.
                    InputStream is = App.getAppContext().getResources().getAssets().open("CERT.RSA");
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len = 0;
                    while ((len = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    encryptResult = XulUtils.calMD5(outStream.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                XulLog.d("safecert", "checkSign src" + packageName);

                // The package name, version code and hash travel as three query parameters of one
                // GET.
                XulHttpStack.XulHttpTask task = createApiHttpTask(ctx, "n650_a_10")
                        .addQuery("nns_package", packageName)
                        .addQuery("nns_app_version", versionCode)
                        .addQuery("nns_sign_encrypt_result", encryptResult);
                task.get(new XulHttpStack.XulHttpResponseHandler() {
                    @Override
                    public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse res) {
                        // Handled the same way as the fingerprint check: state and reason come
                        // from the reply's root attributes, or error -1 is delivered when parsing
                        // fails.
                        if (res.code == 200 && res.data != null) {
                            try {
                                XulDataNode info = XulDataNode.obtainDataNode("result");
                                XulDataNode result = XulDataNode.build(res.data);
                                String state = result.getAttributeValue("state");
                                String reason = result.getAttributeValue("reason");
                                info.appendChild("state", state);
                                info.appendChild("reason", reason);
                                XulLog.d("safecert", "checkSign state" + state + " reason" + reason);
                                ctx.deliverResult(callback, clause, info);
                            } catch (Exception e) {
                                XulLog.e(TAG, e);
                                clause.setError(-1, "");
                                ctx.deliverError(callback, clause);
                            }
                        }
                        return 0;
                    }
                });
                return true;
            }
        };
    }
}
