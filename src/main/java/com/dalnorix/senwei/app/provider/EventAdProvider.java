/*
 * Fetches the ad position info for an application or system event from a remote API. It maps the
 * clause's event and user-agent conditions to the short codes the API expects. If either condition
 * is missing or matches none of the known values, it falls back to the app-start event and the
 * set-top-box agent. The returned operation sends the request only when executed and delivers the
 * parsed response node to the callback.
 */
package com.dalnorix.senwei.app.provider;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

public class EventAdProvider extends TestProvider {

    public static final String TARGET_NAME = DP_EVENT_AD;
    /**
     * Codes sent as the nns_event_type query value: app start, app exit, system start, system exit
     * and player exit, in that order.
     */
    public static final String APP_START_EVENT_TYPE = "1";
    public static final String APP_EXIT_EVENT_TYPE = "2";
    public static final String SYS_START_EVENT_TYPE = "3";
    public static final String SYS_EXIT_EVENT_TYPE = "4";
    public static final String PLAYER_EXIT_EVENT_TYPE = "5";
    /**
     * Values sent as the nns_user_agent query value.
     */
    public static final String USER_AGENT_STB = "stb";
    public static final String USER_AGENT_PC = "pc";
    public static final String USER_AGENT_PHONE = "phone";
    public static final String USER_AGENT_PAD = "pad";

    public static void register() {
        XulDataService.registerDataProvider(TARGET_NAME, 1, new EventAdProvider());
    }

    @Override
    public XulDataOperation execQueryClause(XulDataServiceContext ctx, XulClauseInfo clauseInfo) throws XulDataException {
        XulDataOperation operation = null;
        XulClauseInfo.Conditions eventCondition = clauseInfo.getCondition(DP_EVENT_TYPE);
        XulClauseInfo.Conditions agentCondition = clauseInfo.getCondition(DP_USER_AGENT);
        // The defaults apply both when the condition is absent and when it matches none of the
        // listed values. For example, an unmatched event condition still requests the app-start
        // ads.
        String eventType = APP_START_EVENT_TYPE;
        if (eventCondition != null){
            if (eventCondition.test(DP_APP_START_EVENT_AD)){
                eventType = APP_START_EVENT_TYPE;
            } else if (eventCondition.test(DP_APP_EXIT_EVENT_AD)){
                eventType = APP_EXIT_EVENT_TYPE;
            } else if (eventCondition.test(DP_SYS_START_EVENT_AD)){
                eventType = SYS_START_EVENT_TYPE;
            } else if (eventCondition.test(DP_SYS_EXIT_EVENT_AD)){
                eventType = SYS_EXIT_EVENT_TYPE;
            } else if (eventCondition.test(DP_PLAYER_EXIT_EVENT_AD)){
                eventType = PLAYER_EXIT_EVENT_TYPE;
            }
        }

        String agentType = USER_AGENT_STB;
        if (agentCondition != null){
            if (agentCondition.test(DP_STB_AGENT)){
                agentType = USER_AGENT_STB;
            } else if (agentCondition.test(DP_PC_AGENT)){
                agentType = USER_AGENT_PC;
            } else if (agentCondition.test(DP_PHONE_AGENT)){
                agentType = USER_AGENT_PHONE;
            } else if (agentCondition.test(DP_PAD_AGENT)){
                agentType = USER_AGENT_PAD;
            }
        }

        operation = getEventAdPosInfo(ctx, clauseInfo, eventType, agentType);

        return operation;
    }

    private XulDataOperation getEventAdPosInfo(final XulDataServiceContext ctx,
                                               final XulClauseInfo clauseInfo,
                                               final String eventType,
                                               final String agentType){
        XulDataOperation dataOperation = new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                final XulDataService.Clause clause = clauseInfo.getClause();
                XulHttpStack.XulHttpTask xulHttpTask = createApiHttpTask(ctx, "n7_a_4");
                xulHttpTask.addQuery("nns_event_type", eventType)
                        .addQuery("nns_user_agent", agentType)
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
                                // A response that cannot be parsed only has its exception printed.
                                // No result or error is delivered to the callback for that
                                // request.
                                try {
                                    XulDataNode serverData = XulDataNode.build(response.data);
                                    ctx.deliverResult(callback, clause, serverData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 0;
                            }
                        });
                return true;
            }
        };
        return dataOperation;
    }
}
