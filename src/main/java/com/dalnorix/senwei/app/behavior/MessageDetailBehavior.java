/*
 * Shows one message's detail. On startup it copies "title" and "content" from the behavior
 * parameters into a message_detail node, using an empty string for either one that is absent, and
 * binds that node to the page.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Bundle;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

public class MessageDetailBehavior extends BaseBehavior{

	public static final String NAME = "MessageDetailBehavior";
    private final String TAG = "MessageDetailBehavior";
    private XulDataNode messageDetailNode;

	public MessageDetailBehavior(XulPresenter xulActivity) {
		super(xulActivity);
	}

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulActivity) {
				return new MessageDetailBehavior(xulActivity);
			}

			@Override
			public Class getBehaviorClass() {
				return MessageDetailBehavior.class;
			}
		});	
	}
	
	@Override
	protected void appOnStartUp(boolean success) {
        initPage();
        refreshBinding();
	}

    private void initPage(){
        Bundle bundle = xulGetBehaviorParams();
        if(bundle!=null){
            // Built only when parameters exist. Without them messageDetailNode stays null, and
            // that null is what refreshBinding passes on.
            messageDetailNode = XulDataNode.obtainDataNode("message_detail");

            String strTemp = bundle.getString("title", "");
            messageDetailNode.appendChild("title", strTemp);

            strTemp = bundle.getString("content", "");
            messageDetailNode.appendChild("content", strTemp);
        }
    }

    private void refreshBinding() {
              xulGetRenderContext().refreshBinding("message_detail", messageDetailNode);
    }

}
