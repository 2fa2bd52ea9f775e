/*
 * Lets the user choose a device name, either from preset items or as custom text typed into a
 * native Android edit box. The choice is stored through ProviderCacheManager under two keys: the
 * active name and the last saved custom name. xulCreateExternalView must run before
 * xulOnRenderIsReady, because the text watcher attaches to the edit box created there. On render
 * ready the stored name's entry is marked, and the watcher shows the set button only while the
 * typed text differs from the active name. Commands routed by xulDoAction pick a preset, save the
 * custom text, revert unsaved edits or toggle the custom entry, and most of them first refresh the
 * view fields through fetchXulView.
 */
package com.dalnorix.senwei.app.behavior;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

public class SetDeviceNameBehavior extends BaseBehavior {

    public static final String NAME = "SetDeviceNameBehavior";
    private XulView parentView;
    private XulView customImage;
    private XulView setButton;
    private XulView editBox;
    /**
     * Fallback name, persisted by setCurrentName when no active name is stored yet;
     * showSelectImage overwrites it with the focused preset's text.
     */
    private String currentDeviceName = "星河2.0";
    public static final String DEVICE_NAME = "current_device_name";
    /**
     * Kept apart from DEVICE_NAME so the edit box can be refilled with the saved custom text even
     * while a preset is the active name.
     */
    private static final String CUSTOM_DEVICE_NAME = "custom_device_name";
    /**
     * Makes changeeditBoxState ignore the first user_focused action and check for unsaved edits
     * only on later ones.
     */
    private boolean isFirst = true;
    /**
     * Preset rows found by class "item"; null until fetchXulView has run.
     */
    private XulArrayList<XulView> viewItem = null;
    /**
     * Created only in xulCreateExternalView, so it is null if no "Android.EditBox" external view
     * was requested.
     */
    private XulExt_ExternalEditBox xEEditBox;

    public SetDeviceNameBehavior(XulPresenter presenter) {
        super(presenter);
    }
    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new SetDeviceNameBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ChangeSkinBehavior.class;
            }
        });
    }

    @Override
    protected void appOnStartUp(boolean is_success) {


    }
    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
                // Runs before the watcher is attached; it calls fetchXulView, which sets
                // parentView for the watcher's lookups.
                setCurrentName();
        xEEditBox.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Looked up again on every change, relying on parentView having been set by an
                // earlier fetchXulView call.
                setButton = parentView.findItemById("set_button");
                String deviceName = fetchDeviceName(DEVICE_NAME);
                // With "Alpha" stored, typing "Alpha" hides the button and "Alph" shows it; with
                // nothing stored, equals(null) is false, so the button stays visible.
                if (s.toString().equals(deviceName)) {
                    setButton.setStyle("display", "none");
                } else {
                    setButton.setStyle("display", "block");
                }
                setButton.resetRender();


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
        XulLog.d(TAG, " DoAction: action=%s, type==%s, command=%s, userdata=%s", action, type, command, userdata);
        if ("user_checked".equals(command)) {
            showSelectImage();
        } else if ("storageDN".equals(command)) {
            customDeviceName();
        } else if ("user_focused".equals(command)) {
            changeeditBoxState();
        } else if ("image_click".equals(command)) {
            changeSelectState();
        }
    }

    /**
     * Clears each preset's mark, then takes one of three cases per row: the row's text matches the
     * active name, no active name is stored, or the active name equals the saved custom name.
     */
    private void setCurrentName() {

        String deviceName = fetchDeviceName(DEVICE_NAME);
        String customName = fetchDeviceName(CUSTOM_DEVICE_NAME);
        fetchXulView();
        if (viewItem != null) {
            for (XulView xv : viewItem) {
                XulView x1 = xv.findItemById("select_image");
                XulView v = xv.findItemById("device_name");
                x1.removeClass("current_select");
                // A null active name makes equals return false, so control falls through to the
                // isEmpty check below.
                if (v.getAttrString("text").equals(deviceName)) {
                    x1.addClass("current_select");

                    // Refills the edit box with the saved custom text even when a preset is
                    // active, so both can be shown.
                    if (!TextUtils.isEmpty(customName)) {
                        editBox.setAttr("text", customName);
                    }

                    _xulRenderContext.getLayout().requestFocus(xv);
                } else if(TextUtils.isEmpty(deviceName)) {
                    if (xv.isFocused()) {
                        x1.addClass("current_select");
                        storageDeviceName(DEVICE_NAME, currentDeviceName);
                    }
                }else if (deviceName.equals(customName)) {
                    editBox.setAttr("text", deviceName);
                    customImage.addClass("current_select");
                    customImage.resetRender();
                    _xulRenderContext.getLayout().requestFocus(customImage);
                    setButton.setStyle("display", "none");
                }
                x1.resetRender();
            }
        }

    }

    @Override
    public IXulExternalView xulCreateExternalView(String type, int x, int y, int width, int height, XulView source) {
        IXulExternalView externalView = super.xulCreateExternalView(type, x, y, width, height, source);
        if (externalView == null) {
            FrameLayout frameLayout;
            if ("Android.EditBox".equals(type)) {

                xEEditBox = new XulExt_ExternalEditBox(_presenter.xulGetContext(),source);
                frameLayout = xulGetRenderContextView();
                frameLayout.addView(xEEditBox, width, height);
                externalView =xEEditBox;

            } else {
                externalView = null;
            }
        }
        return externalView;
    }

    /**
     * Marks only the focused preset and unmarks the custom entry; the name is persisted after the
     * loop, so if no row has focus the previous currentDeviceName is stored again.
     */
    private void showSelectImage() {
        fetchXulView();

        if (viewItem != null) {
            for (XulView xv : viewItem) {
                XulView x1 = xv.findItemById("select_image");
                XulView v = xv.findItemById("device_name");
                x1.removeClass("current_select");
                if (xv.isFocused()) {
                    x1.addClass("current_select");
                    customImage.removeClass("current_select");
                    currentDeviceName = v.getAttrString("text");
                    CustomToast.showToast(_presenter.xulGetContext(), "设置成功!");
                }
                customImage.resetRender();
                x1.resetRender();
            }
            storageDeviceName(DEVICE_NAME, currentDeviceName);

        }
    }

    /**
     * Saves the edit box text as both the active and the custom name, which lets setCurrentName
     * select the custom entry on the next start; empty text only shows a toast and refocuses the
     * edit box.
     */
    private void customDeviceName() {

        fetchXulView();
        String customName = editBox.getAttrString("text");
        if (TextUtils.isEmpty(customName)) {
            CustomToast.showToast(_presenter.xulGetContext(), "请输入设备名称!");
            _xulRenderContext.getLayout().requestFocus(editBox);
        } else {
            clearSelectImage();
            customImage.addClass("current_select");
            setButton.setStyle("display", "none");
            _xulRenderContext.getLayout().requestFocus(customImage);
            customImage.resetRender();
            setButton.resetRender();
            storageDeviceName(DEVICE_NAME, customName);
            storageDeviceName(CUSTOM_DEVICE_NAME, customName);
        }

    }

    /**
     * On a later focus, unsaved text is reverted: with "Box" saved and "Boxx" typed, a toast is
     * shown, the box is reset to "Box" and the set button is hidden.
     */
    private void changeeditBoxState() {
        if (isFirst) {
            isFirst = false;
        } else {
            fetchXulView();
            String editBoxString = editBox.getAttrString("text");
            String fetchCustomDN = fetchDeviceName(CUSTOM_DEVICE_NAME);
            if (fetchCustomDN != null && editBoxString != "" && fetchCustomDN.equals(editBoxString)) {
                setButton.setStyle("display", "none");
            }
            // Treating no saved custom name as empty text means that any typed text counts as
            // unsaved and is cleared.
            if (fetchCustomDN == null) {
                fetchCustomDN = "";
            }
            if (!fetchCustomDN.equals(editBoxString)) {
                CustomToast.showToast(_presenter.xulGetContext(), "设备名称未保存!");
                editBox.setAttr("text", fetchCustomDN);
                setButton.setStyle("display", "none");
            }
            editBox.resetRender();
            setButton.resetRender();
        }

    }

    /**
     * Clears the preset marks; if the custom entry is still marked, focus moves into the edit box,
     * otherwise the custom entry gets the mark. Non-empty edit text is then stored under both
     * keys.
     */
    private void changeSelectState() {
        fetchXulView();
        String deviceName = editBox.getAttrString("text");
        clearSelectImage();
        if(customImage.hasClass("current_select")){
            editBox.removeClass("focus_class");
            _xulRenderContext.getLayout().requestFocus(editBox);

        }else {
            customImage.addClass("current_select");
            customImage.resetRender();
        }

        if(!TextUtils.isEmpty(deviceName)){
            storageDeviceName(DEVICE_NAME,deviceName);
            storageDeviceName(CUSTOM_DEVICE_NAME,deviceName);
        }
    }

    /**
     * Queries the views again on each call instead of caching them once; customImage and setButton
     * are looked up under custom_item, not among the preset rows.
     */
    private void fetchXulView() {

        parentView = _xulRenderContext.findItemById("custom_item");
        viewItem = _xulRenderContext.findItemsByClass("item");
        editBox = parentView.findItemById("xul_editbox");
        customImage = parentView.findItemById("select_image");
        setButton = parentView.findItemById("set_button");
    }

    /**
     * Does nothing while viewItem is null, that is, before fetchXulView has found any rows.
     */
    private void clearSelectImage() {
        if (viewItem != null) {
            for (XulView xv : viewItem) {
                XulView x1 = xv.findItemById("select_image");
                x1.removeClass("current_select");
                x1.resetRender();
            }
        }
    }
    private String fetchDeviceName(String key) {
        String storageName = ProviderCacheManager.loadPersistentString(key);
        return storageName;
    }
    private void storageDeviceName(String key,String value){
        ProviderCacheManager.persistentString(key,value);
    }
}
