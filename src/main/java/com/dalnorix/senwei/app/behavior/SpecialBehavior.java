/*
 * Opens a special-topic page whose id comes from the behavior parameters, loads its data in two
 * chained queries, and closes the loading view once both the data and the page background are
 * ready. The first query must return exactly one entry; its id replaces specialId and is used for
 * the item-list query, and that first result is also bound to "special_data". The item list is
 * bound to "special_list", focus moves into the list after layout, and loadDataFinished is set.
 * loadFinish is reached from both the data callback and the "loadBackgroundSuccess" event, in
 * either order. Any error shows an error dialog and closes the loading view.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulQueryScheduler;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * 专题
 */

public class SpecialBehavior extends BaseBehavior {
    /**
     * Key the framework uses to find this behavior's factory after register has run.
     */
    public static final String NAME = "special_behavior";

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new SpecialBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return SpecialBehavior.class;
            }
        });
    }

    /**
     * Starts as the id passed in by the caller and is replaced by the id returned from the online
     * query.
     */
    private String specialId;

    /**
     * Set by the "loadBackgroundSuccess" event. Together with loadDataFinished it gates
     * loadFinish, and both are reset after the loading view is dismissed.
     */
    private boolean loadBackgroundFinished = false;

    private boolean loadDataFinished = false;

    public SpecialBehavior(XulPresenter xulActivity) {
        super(xulActivity);
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
    }

    @Override
    protected void appOnStartUp(boolean is_first_run) {

        // The loading view shows before parameter validation, so each early return also has to
        // dismiss it.
        showLoadingView();
        if (!getSpecialParameter()) {
            dismissLoadingView();
            return;
        }

        // Callbacks wrapped by this scheduler run only once exec is called at the end of this
        // method.
        final XulQueryScheduler dataScheduler = XulQueryScheduler.create();
        final XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_SPECIAL)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_SPECIAL_ONLINE)
                .where(TestProvider.DK_SPECIAL_ID).is(specialId)
                .exec(dataScheduler.wrap(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                        // Requires exactly one child; both an empty result and several matches
                        // count as errors.
                        if (data == null || data.size() == 0 || data.size() > 1) {
                            XulLog.d(TAG, "speical online data error");
                            showErrorDialog("101301002");
                            dismissLoadingView();
                            return;
                        }

                        specialId = data.getFirstChild().getAttributeValue("id");
                        XulLog.d(TAG, "DKV_ACT_SPECIAL_ONLINE specialId:" + specialId);

                        if (TextUtils.isEmpty(specialId)) {
                            showErrorDialog("101301002");
                            dismissLoadingView();
                            return;
                        }

                        //查询专辑信息
                        ds.query(TestProvider.DP_SPECIAL)
                                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_SPECIAL_ITEM_LIST)
                                .where(TestProvider.DK_SPECIAL_ID).is(specialId)
                                .pull(dataScheduler.wrap(new XulDataCallback() {
                                    @Override
                                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                                        // The item list is rejected when its "size" attribute
                                        // parses to less than 1.
                                        if (data == null || XulUtils.tryParseInt(data.getAttributeValue("size")) < 1) {
                                            showErrorDialog("101301003");
                                            dismissLoadingView();
                                            return;
                                        }

                                        xulGetRenderContext().refreshBinding("special_list", data);
                                        // Deferred until layout finishes, because the list view
                                        // bound just above may not exist before then.
                                        xulGetRenderContext().scheduleLayoutFinishedTask(new Runnable() {
                                            @Override
                                            public void run() {
                                                XulView list = xulGetRenderContext().findItemById("area_special_list");
                                                if (list != null) {
                                                    xulGetRenderContext().getLayout().requestFocus(list);
                                                }
                                            }
                                        });
                                        XulLog.d(TAG, "special_list loadBackgroundFinished:" + loadBackgroundFinished + " loadDataFinished:" + loadDataFinished);
                                        loadDataFinished = true;
                                        loadFinish();
                                    }

                                    @Override
                                    public void onError(XulDataService.Clause clause, int status) {
                                        super.onError(clause, status);
                                        showErrorDialog("101301003");
                                        dismissLoadingView();
                                    }
                                }));

                        // Runs right after the item-list request is issued, so the header data
                        // appears before the list arrives.
                        xulGetRenderContext().refreshBinding("special_data", data);

                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int status) {
                        super.onError(clause, status);
                        showErrorDialog("101301002");
                        dismissLoadingView();
                    }
                }));
        dataScheduler.exec();

    }

    /**
     * Returns false, after showing the error dialog itself, when the parameters are missing or
     * carry no non-empty "specialId".
     */
    private boolean getSpecialParameter() {
        Bundle extraInfo = _presenter.xulGetBehaviorParams();
        if (extraInfo != null) {
            specialId = extraInfo.getString("specialId");
        }
        XulLog.d(TAG, "getSpecialParameter specialId:" + specialId);

        if (TextUtils.isEmpty(specialId)) {
            showErrorDialog("101301001");
            return false;
        }
        return true;
    }

    @Override
    public void xulDoAction(XulView source, String event_type, String action, String command, Object param) {
        if ("click".equals(event_type)) {
            XulDataNode extInfo = XulDataNode.obtainDataNode("extInfo");
            // Assumes the clicked view has at least one binding node with an "id" child. The
            // extInfo node is built on every click but is used only by "open_detail_page".
            String mediaId = source.getBindingData().get(0).getChildNodeValue("id");
            extInfo.appendChild("mediaId", mediaId);
            if ("open_detail_page".equals(command)) {
                String sourcePath = xulGetCurPageId();
                // Sends the current page id so the detail page knows where it was opened from.
                extInfo.appendChild("sourcePath", sourcePath);
                UiManager.openUiPage("page_media_detail", extInfo);
            }
        } else if ("loadBackgroundSuccess".equals(event_type)) {
            XulLog.d(TAG, "loadBackgroundSuccess loadBackgroundFinished:" + loadBackgroundFinished + " loadDataFinished:" + loadDataFinished);
            loadBackgroundFinished = true;
            loadFinish();
        }
        super.xulDoAction(source, event_type, action, command, param);
    }

    /**
     * Dismisses only when both flags are true, whichever arrives second. Resetting them means a
     * later reload has to set both again.
     */
    private void loadFinish() {
        XulLog.d(TAG, "loadFinish loadBackgroundFinished:" + loadBackgroundFinished + " loadDataFinished:" + loadDataFinished);
        if (loadBackgroundFinished && loadDataFinished) {
            dismissLoadingView();
            loadBackgroundFinished = false;
            loadDataFinished = false;
        }
    }
}
