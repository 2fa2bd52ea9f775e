/*
 * Drives a network speed-test screen as a small state machine kept in currentState. A "start"
 * click resets the counters and the bar, asks the speed-test provider for a server list, and swaps
 * the start panel for the progress panel. A half-second message then moves the bar according to
 * the state. Each server-finish message counts one server, and once the count reaches the list's
 * "count" attribute it posts the speed data and switches to STOP. The next tick fills the bar to
 * 100% and draws the result: quality text, a five-label axis, a marker line placed by the max
 * speed, and a speed label. Destroying the behavior posts a stop-test message.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.Html;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NetOptimizeBehavior extends BaseBehavior {
    public static final String NAME = "netoptimize_behavior";
    /**
     * States advance INIT→START→GET_SERVER_LIST→SERVER_TESTING→STOP and return to INIT;
     * handleServerFinish compares them numerically, so the order of these values matters.
     */
    private static final int PROGRESS_STATE_INIT = 0;
    private static final int PROGRESS_STATE_START = 1;
    private static final int PROGRESS_STATE_GET_SERVER_LIST = 2;
    private static final int PROGRESS_STATE_SERVER_TESTING = 3;
    private static final int PROGRESS_STATE_STOP = 4;

    /**
     * Once a failed server-list query sets this, every later progress tick returns at once,
     * freezing the bar; no code in this class clears it.
     */
    private boolean hasError = false;
    private XulView optimizationView, startOptimizationView, stopButtonView;
    private int currentState = PROGRESS_STATE_INIT;
    private XulDataNode serverListData, speedListData;
    /**
     * Number of server-finish messages received since the last start click, compared against
     * serverListData's "count".
     */
    private int count = 0;
    private int percent = 0;

    public NetOptimizeBehavior(XulPresenter xulPresenter) {
        super(xulPresenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter xulPresenter) {
                return new NetOptimizeBehavior(xulPresenter);
            }

            @Override
            public Class getBehaviorClass() {
                return NetOptimizeBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean success) {
        // Looked up once. The start click uses startOptimizationView and optimizationView
        // directly, so the layout must contain these ids.
        startOptimizationView = xulGetRenderContext().findItemById("start_optimization");
        optimizationView = xulGetRenderContext().findItemById("optimization");
        stopButtonView = xulGetRenderContext().findItemById("stop_button");

    }

    @Override
    public void xulOnDestroy() {
        // Tells the speed-test side to stop when the screen goes away; the payload is just a node
        // tagged "empty".
        XulDataNode dataNode = XulDataNode.obtainDataNode("empty");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_STOP_TEST_SPEED).setData(dataNode).post();
        super.xulOnDestroy();
    }

    @Override
    public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, "action" + action + " type:" + type + " commond:" + command);
        if ("click".equals(action)) {
            if ("usr_cmd".equals(type)) {
                if ("start".equals(command)) {
                    // Clears the previous run's tally and bar before the new query, so old results
                    // cannot end or advance this run.
                    count = 0;
                    setProgressPos(0);

                    currentState = PROGRESS_STATE_INIT;
                    currentState = PROGRESS_STATE_START;
                    // startSpeed returns at once. Until its callback moves the state to
                    // GET_SERVER_LIST, the START ticks creep the bar toward 10%.
                    startSpeed();

                    // Each style change needs resetRender to show; focus is dropped because the
                    // start panel that held it is being hidden.
                    startOptimizationView.setStyle("display", "none");
                    xulGetRenderContext().getLayout().killFocus();
                    optimizationView.setStyle("display", "block");
                    startOptimizationView.resetRender();
                    optimizationView.resetRender();
                }
            }
        }
        super.xulDoAction(view, action, type, command, userdata);
    }

    @XulSubscriber(tag = CommonMessage.EVENT_TEST_SPEED_SERVER_FINISH)
    private void handleServerFinish(XulDataNode dataNode) {
        // Finish messages that arrive while in INIT or START (0 and 1) are ignored, because
        // serverListData may not be loaded yet.
        if (currentState >= PROGRESS_STATE_GET_SERVER_LIST) {
            currentState = PROGRESS_STATE_SERVER_TESTING;
            XulLog.d(TAG, "服务器测试完成");
            count++;
            // Each message replaces the data, so the node from the last server is the one reported
            // and later read for max_speed.
            speedListData = dataNode;
            int serverCount = 0;
            try {
                // If "count" is missing or not a number, serverCount stays 0 and the first finish
                // message ends the test.
                String countString = serverListData.getAttributeValue("count");
                serverCount = Integer.valueOf(countString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: with count "3", the third finish message posts the report and sets STOP;
            // the next tick shows the result.
            if (count >= serverCount) {
                //speed test finish
                XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_REPORT_SPEED_TEST_DATA).setData(speedListData).post();
                currentState = PROGRESS_STATE_STOP;
            }
        }
    }

    @XulSubscriber(tag = CommonMessage.EVENT_UPDATE_HALF_SECOND)
    private void handleAutoProgressBar(Object dummy) {
        if (hasError) {
            return;
        }
        switch (currentState) {
            case PROGRESS_STATE_INIT:
                //中间初始状态不处理
                break;
            case PROGRESS_STATE_START:
                //初始化网络的10%
                percent = getProgressPos();
                percent++;
                if (percent > 10) {
                    percent = 10;
                }
                setProgressPos(percent);
                break;
            case PROGRESS_STATE_GET_SERVER_LIST:
            case PROGRESS_STATE_SERVER_TESTING:
                percent = getProgressPos();
                int addPercent = 0;
                try {
                    // Spreads the next 80% over time_length×2 half-second ticks. For time_length
                    // 20: 80/40 = 2% per tick, so from 10% the bar reaches 90% after 40 ticks. The
                    // int cast makes time_length above 40 add 0. startSpeed has already rejected
                    // "0".
                    addPercent = (int) (80f / (Integer.valueOf(serverListData.getAttributeValue("time_length")) * 2));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                percent += addPercent;
                // Held at 99 so only the STOP branch ever shows 100%.
                if (percent > 99) {
                    percent = 99;
                }
                setProgressPos(percent);
                break;
            case PROGRESS_STATE_STOP:
                //测试完成并显示结果后，直接给到100%
                percent = 100;
                setProgressPos(percent);
                showTestSpeedResult();
                // Going back to INIT right after drawing makes the result render only once per
                // run.
                currentState = PROGRESS_STATE_INIT;
                break;
            default:
                break;
        }
    }

    private void showTestSpeedResult() {
        if (startOptimizationView != null) {
            startOptimizationView.setStyle("display", "none");
            xulGetRenderContext().getLayout().killFocus();
            startOptimizationView.resetRender();
        }
        if (optimizationView != null) {
            optimizationView.setStyle("display", "none");
            xulGetRenderContext().getLayout().killFocus();
            optimizationView.resetRender();
        }
        XulView speedResultView = xulGetRenderContext().findItemById("optimization_finish");
        XulView resultTitleView = xulGetRenderContext().findItemById("result_title");

        XulView speedLineView = xulGetRenderContext().findItemById("speed_line");
        XulView speedTextView = xulGetRenderContext().findItemById("speed_text");

        // Stays 0 when there is no speed data or max_speed does not parse, which selects the
        // low-quality text. The same unit is fed to transformUnit and the axis.
        int maxSpeed = 0;
        if (speedListData != null) {
            try {
                String maxSpeedString = speedListData.getAttributeValue("max_speed");
                maxSpeed = Integer.valueOf(maxSpeedString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        XulLog.d(TAG, "maxSpeed:" + maxSpeed);
        String result = getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NET_FOR_VIDEO_QUALITY);
        // Over 6000 adds the HD text and 4001–5999 adds the standard text, both after the shared
        // prefix. Anything else, exactly 6000 included, replaces the whole string with the
        // low-quality text.
        if (maxSpeed > 6000) {
            result = result + "<![CDATA[<font color=\"#ffa800\">" + getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NET_FOR_HD_QUALITY) + "</font>]]>";
        } else if (maxSpeed < 6000 && maxSpeed > 4000) {
            result = result + "<![CDATA[<font color=\"#ffa800\">" + getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NET_FOR_STD_QUALITY) + "</font>]]>";
        } else {
            result = getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NET_FOR_LOW_QUALITY);
        }

        if (resultTitleView != null) {
            // Html.fromHtml turns the markup into plain text before it is set as the label.
            resultTitleView.setAttr("text", Html.fromHtml(result).toString());
            resultTitleView.resetRender();
        }

        //end title

        ArrayList<String> coordLabels = getScales(maxSpeed);
        // One child "item" per label, highest label first, bound to the layout's coord_datas list.
        XulDataNode coordNodes = XulDataNode.obtainDataNode("coord_datas");
        for (String str : coordLabels) {
            coordNodes.appendChild("item").appendChild("label", str);
        }
        //重新绑定->设置数据->刷新渲染
        refreshBinding("coord_datas", coordNodes);


        int max = 1024;
        try {
            // The top label in M times 1024 gives the axis maximum in maxSpeed's units. "1M" gives
            // 1024, which is also the fallback.
            max = Integer.valueOf(coordLabels.get(0).replace("M", "")) * 1024;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The axis spans 600 units. Example: maxSpeed 5000 gives labels 8M…0M and max 8192;
        // 5000/8192×600 ≈ 366, so y = 700 − 366 − 53 = 281.
        int y = 700 - (int) (maxSpeed * 1f / max * 600) - 53;


        if (speedLineView != null) {
            speedLineView.setAttr("y", y + "");
            speedLineView.resetRender();
        }
        if (speedTextView != null) {
            speedTextView.setAttr("text", String.format("%s %s", getString(AppStringHelper.ID_BEHAVIOR_NOTICE_NET_CURRENT_SPEED), transformUnit(maxSpeed)));
            speedTextView.resetRender();
        }


        if (speedResultView != null) {
            speedResultView.setStyle("display", "block");
            speedResultView.resetRender();
        }

    }

    private String transformUnit(int maxSpeed) {
        // Below 10000 the raw value is shown with "kb/s". Otherwise it is divided by 1000 with one
        // decimal: 12500 gives "12.5mb/s" and 12000 gives "12mb/s".
        return maxSpeed < 10000 ? maxSpeed + "kb/s" : getSpeedFormatStr(maxSpeed * 1d / 1000) + "mb/s";
    }

    private String getSpeedFormatStr(double speed) {
        DecimalFormat df = new DecimalFormat("0.0");
        String speedTmp = String.valueOf(df.format(speed));
        try {
            // Removes a trailing ".0" by cutting two characters, so "12.0" becomes "12".
            if (speedTmp.endsWith("0")) {
                speedTmp = speedTmp.substring(0, speedTmp.length() - 2);
            }
        } catch (Exception e) {
        }
        return speedTmp;
    }

    private static ArrayList<String> getScales(int maxSpeed) {
        ArrayList<String> result = new ArrayList<>();
        // Speeds under 1024 get a fixed 1M-to-0K scale.
        if (maxSpeed < 1024) {
            result.add("1M");
            result.add("768K");
            result.add("512K");
            result.add("256K");
            result.add("0K");
        } else {
            int closeSpeed = getMax(maxSpeed);
            int length = 5;
            // Five evenly spaced labels. Each is inserted at index 0, so the list runs from the
            // top value down to 0M. For closeSpeed 8 the unit is 2, giving 8M, 6M, 4M, 2M, 0M.
            int unit = closeSpeed / (length - 1);
            for (int i = 0; i < length; i++) {
                result.add(0, i * unit + "M");
            }
        }

        return result;
    }

    /**
     * 得到最大数
     */
    private static int getMax(int maxSpeed) {
        // Takes maxSpeed/1000 + 1, rounds it up to a multiple of 4, and uses at least 4, so the
        // axis divides evenly into four steps. Examples: 5000 → 6 → 8, 3000 → 4, 12000 → 13 → 16.
        int numMax = (int) (Math.ceil(maxSpeed));
        numMax = (numMax / 1000 + 1);
        if (numMax % 4 == 1) {
            numMax = numMax + 3;
        }
        if (numMax % 4 == 2) {
            numMax = numMax + 2;
        }
        if (numMax % 4 == 3) {
            numMax = numMax + 1;
        }
        if (numMax < 4) {
            numMax = 4;
        }
        return numMax;
    }


    private void setProgressPos(int percent) {
        // Only values above 100 are clamped. The bar is 1132 units wide at 100%, so 50% gives a
        // width of 566.
        if (percent > 100) {
            percent = 100;
        }

        XulView progressTextView = xulGetRenderContext().findItemById("progress_text");

        progressTextView.setAttr("text", percent + "%");
        progressTextView.setAttr("percent", percent + "");
        progressTextView.resetRender();

        XulView barView = xulGetRenderContext().findItemById("optimization_pos");
        barView.setAttr("img.1.width", String.valueOf((int) (percent / 100f * 1132)));
        barView.resetRender();
    }

    private int getProgressPos() {
        XulView progressTextView = xulGetRenderContext().findItemById("progress_text");
        // Returns -1 when the attribute is missing or not a number; the START branch then adds 1
        // and shows 0%.
        int percent = -1;
        try {
            percent = Integer.valueOf(progressTextView.getAttrString("percent"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return percent;
    }

    private void startSpeed() {
        XulDataService ds = xulGetDataService();
        ds.query(TestProvider.DP_TEST_SPEED)
                .exec(new XulDataCallback() {
                    @Override
                    public void onResult(XulDataService.Clause clause, int status, XulDataNode data) {
                        serverListData = data;

                        // Both "time_length" and "count" must be present and not "0", because one
                        // is a divisor for tick size and the other is the finish target.
                        if (serverListData != null && !"0".equals(serverListData.getAttributeValue("time_length")) && !"0".equals(serverListData.getAttributeValue("count"))) {
                            //个数和时间不为0
                            setProgressPos(10);
                            currentState = PROGRESS_STATE_GET_SERVER_LIST;
                            XulLog.d(TAG, "get test Speed list finished");
                        } else {
                            // Set before the dialog so the progress ticks stop at once.
                            hasError = true;
                            showErrorDialog("101301404");
                        }
                    }

                    @Override
                    public void onError(XulDataService.Clause clause, int errorCode) {
                        XulLog.d(TAG, "get test Speed list onError");
                        hasError = true;
                        showErrorDialog("101301404");
                        super.onError(clause, errorCode);
                    }
                });
    }

}
