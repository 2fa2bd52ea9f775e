/*
 * Manages a message list page. It loads the list saved under "msgLocalSave", binds it as
 * message_list, writes the count into a subtitle, switches between the message area and the empty
 * area, and focuses an item. Clicks can mark a message read and open its detail page. After a
 * confirmation dialog, a click can also delete one message, delete all messages or mark all read.
 * messageDataNode is the shared list state: it is null when nothing was saved or after delete-all,
 * and every change to it is saved through MessageSystemHelper and rebound. A radio-group wrapper
 * makes the checked row follow focus.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.Html;
import android.text.TextUtils;

import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.helper.MessageSystemHelper;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.xul.Wrapper.XulGroupAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class MessageSystemBehavior extends BaseBehavior{

	public static final String NAME = "MessageSystemBehavior";
    private final String TAG = "MessageSystemBehavior";
    private XulGroupAreaWrapper xulGroupAreaWrapper;
    private XulArea bindingContentArea;
    /**
     * Holds the list of message nodes. Null means there is no list, and the count then shows 0.
     */
    private XulDataNode messageDataNode = null;

	public MessageSystemBehavior(XulPresenter xulActivity) {
		super(xulActivity);
	}

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulActivity) {
				return new MessageSystemBehavior(xulActivity);
			}

			@Override
			public Class getBehaviorClass() {
				return MessageSystemBehavior.class;
			}
		});
	}
	
	/**
	 * Each new message goes to the front of the list, in place of the copy with its id that the
	 * helper already saved into the loaded list. The list node is created if none was loaded, so the
	 * first message also works after everything was deleted.
	 */
	@Override
	public void onMessageBehaviorRefresh(XulDataNode finalNode) {
		super.onMessageBehaviorRefresh(finalNode);
		XulLog.d(TAG, "onMessageBehaviorRefresh");
		if (messageDataNode == null) {
			messageDataNode = XulDataNode.obtainDataNode("message_list");
		}
		XulDataNode savedCopy = findXulDataNodeByID(finalNode.getChildNodeValue("id"));
		if (savedCopy != null) {
			messageDataNode.removeChild(savedCopy);
		}
		XulLog.d(TAG,"将会在列表最前面增加一条消息数据,其ID:"+finalNode.getChildNodeValue("id"));
		messageDataNode.prependChild(finalNode);
		
		// Rebinding also recounts the messages, switches the areas and re-requests focus.
		onPageFresh();
	}

	@Override
	protected void appOnStartUp(boolean success) {
		XulLog.d(TAG,"appOnStartUp");
		// UI items are read before loading, because onPageFresh ends in onRequestFocus, which uses
		// bindingContentArea.
		onReadUIItems();
		loadDatas();
	}

	private void loadDatas() {
		messageDataNode = ProviderCacheManager.loadPersistentXulDataNode("msgLocalSave");
		if (messageDataNode == null) {
			XulLog.d(TAG, "没有存储的消息");
		}
		
		// Runs even when nothing was stored, so the page shows a count of 0 and the empty-message
		// area.
		onPageFresh();
	}

	private void onPageFresh() {
		XulLog.d(TAG, "onPageFresh");
		refreshBinding("message_list", messageDataNode);
		onUiRefresh();
	}

	private void onUiRefresh() {
		XulLog.d(TAG, "onUiRefresh");
		XulView item_vice_title = xulGetRenderContext().findItemById("item_vice_title");
		String content = "共计";
		// The count is 0 when the list is null. The assembled string goes through Html.fromHtml,
		// and only its plain-text result is set on the label.
		content += "<![CDATA[<font color=\"#faaf8a\">"+(messageDataNode!=null?messageDataNode.size():0)+"条</font>]]>";
		content += "消息";
		
		if(item_vice_title != null){
			item_vice_title.setAttr("text", Html.fromHtml(content).toString());
			item_vice_title.resetRender();
		}
		onRequestFocus();
	}

	private void onReadUIItems() {
		XulLog.d(TAG, "onReadUIItems");
		XulView radio_content = xulGetRenderContext().findItemById("radio_content");
		if (radio_content != null) {
			xulGroupAreaWrapper = XulGroupAreaWrapper.fromXulView(radio_content);
        }

		XulView bindingContent = xulGetRenderContext().findItemById("area_template_binding");
		if (bindingContent != null){
			bindingContentArea = (XulArea) bindingContent;
		}
	}

	private void onRequestFocus() {
		XulLog.d(TAG, "onRequestFocus");
		//看是否需要显示: 有消息内容->显示消息内容区域; 没有消息内容->照常显示消息空白区域
		XulArea area_contain_message = null;
        XulArea area_no_message = null;

        // A view with either id that is not an XulArea makes the cast throw. The catch then leaves
        // the areas null, and the display toggle below is skipped.
        try{
			area_contain_message = (XulArea)xulGetRenderContext().findItemById("area_contain_message");
			area_no_message = (XulArea)xulGetRenderContext().findItemById("area_no_message");
        }catch(Exception e){
            e.printStackTrace();
        }

		boolean bHasMessages = (messageDataNode != null && messageDataNode.size() > 0);
		if (area_contain_message != null && area_no_message != null) {
			if(bHasMessages){
				area_contain_message.setStyle("display", "block");
                area_no_message.setStyle("display", "none");
			}else{
				area_contain_message.setStyle("display", "none");
                area_no_message.setStyle("display", "block");
			}
            area_contain_message.resetRender();
            area_no_message.resetRender();
		}
		
		if(bHasMessages){
			// Focus goes to the child at index 1, so it is requested only when the binding area
			// has at least two children.
			int childNum = bindingContentArea.getChildNum();
			XulView view = null;
			if (childNum > 1) {
				view = bindingContentArea.getChild(1);
			}
			if(view != null){
				xulGetRenderContext().getLayout().requestFocus(view);
			}
		}
	}

	@Override
	public void xulDoAction(XulView view, String action, String type,
			String command, Object userdata) {
		
		String curMsgId = "";

		if ("click_for_detail".equals(command)) {
//			点击消息，打开详情页
			if(!TextUtils.isEmpty(action) && "user_cmd".equals(action)){
				// The id is read from the parent view, and only for user_cmd actions. Otherwise
				// curMsgId stays empty and doMarkOneReaded only logs.
				curMsgId = view.getParent().getDataString("id");
				XulLog.d(TAG, "curMsgId = "+curMsgId);
			}
			XulLog.d(TAG, "click for detail , message id:"+curMsgId);
			doMarkOneReaded(curMsgId);
			// Swaps the row's icon directly on the view, without rebinding the list.
			changeThisMessageState(view);
			// The detail page receives a new node holding only title and content, built from the
			// clicked view's parent.
			UiManager.openUiPage("page_message_detail",assembleNewXulNode(view));
			
		}else if("deleteMessage".equals(command)){
//			点击delete，确认后删除这条消息
			curMsgId = view.getDataString("id");
			XulLog.d(TAG, "click for delete , message id:"+curMsgId);
			deleteMsgById(curMsgId);
			
		}else if("mark_all_messages".equals(command)){
//			标记为全部已读
			markAllMsgStateReaded();
			
		}else if("delete_all_messages".equals(command)){
//			删除全部消息
			deleteAllMsgs();
			
		}else if("delete_btn_focus".equals(command)){
//			删除按钮被focus，取消所有radio的选中状态
			if(xulGroupAreaWrapper != null){
				xulGroupAreaWrapper.setAllUnchecked();
			}
			
		}else if("item_message_focused".equals(command)){
//			消息项被focus，将其选中
			if(xulGroupAreaWrapper != null && view != null){
//              设置radio的选中状态
				xulGroupAreaWrapper.setChecked(view);
			}
		}

		super.xulDoAction(view, action, type, command, userdata);
	}

	private void deleteMsgById(final String id) {
		// Each dialog runs its action only on the positive button, and closes itself after that
		// action returns.
		final XulCommonDialog dialog = new XulCommonDialog(_presenter.xulGetContext(), "", true, true);
        dialog.setContentText("您确定删除该消息吗？");
        dialog.setPositiveButtonText("确认删除");
        dialog.setOnPositiveButtonClickListener(new XulCommonDialog.OnPositiveButtonClickListenr() {
			@Override
			public void onClick() {
				confirmDeleteMsgById(id);
				dialog.dismiss();
			}
		});
        dialog.show();
	}

	private void deleteAllMsgs() {
		final XulCommonDialog dialog = new XulCommonDialog(_presenter.xulGetContext(), "", true, true);
        dialog.setContentText("您确定删除全部消息吗？");
        dialog.setPositiveButtonText("确认删除");
        dialog.setOnPositiveButtonClickListener(new XulCommonDialog.OnPositiveButtonClickListenr() {
			@Override
			public void onClick() {
				confirmDeleteAllMsgs();
				dialog.dismiss();
			}
		});
        dialog.show();
	}

	private void markAllMsgStateReaded() {
		final XulCommonDialog dialog = new XulCommonDialog(_presenter.xulGetContext(), "", true, true);
        dialog.setContentText("您确定标记所有消息为已读吗？");
        dialog.setPositiveButtonText("确认");
        dialog.setOnPositiveButtonClickListener(new XulCommonDialog.OnPositiveButtonClickListenr() {
			@Override
			public void onClick() {
				doAllMarkReaded();
				dialog.dismiss();
			}
		});
        dialog.show();
	}
	
	private void doAllMarkReaded(){
		XulLog.d(TAG, "doAllMarkReaded");
		if (messageDataNode == null) {
			XulLog.d(TAG, "No Messages !");
		}else{
			// Every message with a state child gets the opened-icon path. The whole list is then
			// saved and rebound once.
			XulDataNode eachNode = messageDataNode.getFirstChild();
			while(eachNode != null){
				XulDataNode node = eachNode.getChildNode("state");
				if (node != null) {
					node.setValue("file:///.assets/images/message_system/message_opened.png");
				}
				eachNode = eachNode.getNext();
			}
			dataShouldBeReSave();
			onPageFresh();
		}
	}
	
	private void doMarkOneReaded(String messageId){
		XulLog.d(TAG, "doMarkOneReaded");
		if (TextUtils.isEmpty(messageId)) {
			XulLog.d(TAG, "The Message you want to Mark Unread has no ID!!!");
		}else{
			// Marks only the first node whose id matches. The list is saved even when no node
			// matched.
			XulDataNode dataNode = messageDataNode.getFirstChild();
			while (dataNode != null) {
				String id = dataNode.getChildNodeValue("id");
				if(messageId.equals(id)){
					XulDataNode node = dataNode.getChildNode("state");
					if (node != null) {
						node.setValue("file:///.assets/images/message_system/message_opened.png");
					}
					break;
				}
				dataNode = dataNode.getNext();
			}
			dataShouldBeReSave();
		}
	}

	private void changeThisMessageState(XulView view) {
		XulLog.d(TAG, "changeThisMessageState");
		if(view != null){
			XulView findItemById = view.findItemById("message_state");
			if (findItemById != null) {
				findItemById.setAttr("img.1", "file:///.assets/images/message_system/message_opened.png");
				findItemById.resetRender();
			}
		}
		
	}

	/**
	 * An empty id does nothing: no removal, no save and no rebind.
	 */
	private void confirmDeleteMsgById(String messageId) {
		XulLog.d(TAG, "confirmDeleteMsgById");
		if (TextUtils.isEmpty(messageId)) {
			XulLog.d(TAG, "The Message you want to delete has no ID!!!");
		}else{
			XulDataNode targetNode = findXulDataNodeByID(messageId);
            if(targetNode!=null){
                messageDataNode.removeChild(targetNode);
            }
			dataShouldBeReSave();
			onPageFresh();
		}
	}

	private void confirmDeleteAllMsgs() {
		XulLog.d(TAG, "confirmDeleteAllMsgs");
		// Delete-all drops the list and removes the persisted entry rather than saving an empty
		// node. The rebind then shows a count of 0 and the empty area.
		messageDataNode = null;
		ProviderCacheManager.removePersistentCache("msgLocalSave");
		onPageFresh();
	}

	/**
	 * Linear scan over the list's children comparing the "id" child value. Returns the first
	 * match, or null when there is no match or the id is empty.
	 */
	private XulDataNode findXulDataNodeByID(String checkID) {
		XulLog.d(TAG, "findXulDataNodeByID");
		if(!TextUtils.isEmpty(checkID)){
			XulDataNode dataNode = messageDataNode.getFirstChild();
			while (dataNode != null) {
				String id = dataNode.getChildNodeValue("id");
				if(checkID.equals(id)){
					return dataNode;
				}
				dataNode = dataNode.getNext();
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * Builds a fresh "node" with title and content taken from the parent's data. A null view
	 * yields an empty node.
	 */
	private XulDataNode assembleNewXulNode(XulView view) {
		XulDataNode assembledNode = XulDataNode.obtainDataNode("node");
		if (view != null) {
			String title = view.getParent().getDataString("title");
			String content = view.getParent().getDataString("content");
			assembledNode.appendChild("title", title);
			assembledNode.appendChild("content", content);
		}
		return assembledNode;
	}
	
	/**
	 * Saves the whole current list through the helper.
	 */
	private void dataShouldBeReSave() {
		XulLog.d(TAG, "dataShouldBeReSave");
		MessageSystemHelper.persistentSaveMessage(messageDataNode);
	}

}
