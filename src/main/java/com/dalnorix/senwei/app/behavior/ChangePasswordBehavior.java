/*
 * Drives a change-password page: once rendering is ready it looks up the three password fields and
 * their error labels, checks each field when it loses focus, and hides that field's error when it
 * gains focus. The commit command sends the old and new passwords to the user-info provider. On
 * success it logs in again with the stored user id and the new password, then either shows a
 * success dialog that closes the page or opens the login page. Key presses are routed into the
 * selected edit box, so digits, clear and delete edit its text directly.
 */
package com.dalnorix.senwei.app.behavior;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.UiManager;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.regex.Pattern;

public class ChangePasswordBehavior extends BaseBehavior {
  public static final String NAME = "ChangePasswordBehavior";
  public static final String PAGE_ID = "page_change_password";

  private static final String TAG = "ChangePasswordBehavior";
  private XulRenderContext context;
  private XulView oldPasswordLabel, newPasswordLabel, repeatPasswordLabel;
  private XulView oldPasswordErrLabel, newPasswordErrLabel, repeatErrLabel, changePasswordErrLabel;
  private XulView keyBorad;
  /**
   * Six to twelve ASCII letters or digits and nothing else: "abc123" matches, while "abc12" (five
   * characters) and "abc_123" do not.
   */
  private String passwordMatcher = "^[0-9a-zA-Z]{6,12}$";;

  /**
   * Each flag is written only by its blur check and read by changePassword. All start false, so a
   * commit before any field was checked sends nothing.
   */
  private boolean oldPasswordValid = false, newPasswordValid = false, repeatPasswordValid = false;

  public ChangePasswordBehavior(XulPresenter xulPresenter) {
    super(xulPresenter);
  }

  @Override
  public void xulOnRenderIsReady() {
    super.xulOnRenderIsReady();
    // The lookups below need the render context, so they happen here rather than in the
    // constructor. The later handlers read these fields.
    context = xulGetRenderContext();

    oldPasswordLabel = context.findItemById("old_password");
    oldPasswordErrLabel = context.findItemById("old_password_err_label");

    newPasswordLabel = context.findItemById("new_password");
    newPasswordErrLabel = context.findItemById("new_password_err_label");

    repeatPasswordLabel = context.findItemById("check_password");
    repeatErrLabel = context.findItemById("repeat_password_err_label");

    changePasswordErrLabel = context.findItemById("change_password_err_label");

    keyBorad = context.findItemById("area_keyboard");
  }

  @Override
  public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
    super.xulDoAction(view, action, type, command, userdata);

    if ("onCommitButtonClick".equals(command)) {
      changePassword();
    } else if ("onCancelButtonClick".equals(command)) {
      finish();
    } else if ("onEditBoxBlur".equals(command)) {

      // The view id tells which field lost focus; blurs from any other view are ignored.
      if ("old_password".equals(view.getId())) {
        checkOldPasswordValid();
      } else if ("new_password".equals(view.getId())) {
        checkPasswordValid();
      } else if ("check_password".equals(view.getId())) {
        checkRepeatPasswordValid();
      }
    } else if ("onEditBoxFocus".equals(command)) {
      // Focus only hides the matching error label; the validity flag keeps whatever the last blur
      // set.
      if ("old_password".equals(view.getId())) {
        hideErrorMessage(oldPasswordErrLabel);
      } else if ("new_password".equals(view.getId())) {
        hideErrorMessage(newPasswordErrLabel);
      } else if ("check_password".equals(view.getId())) {
        hideErrorMessage(repeatErrLabel);
      }
    }
  }

  @Override
  protected void appOnStartUp(boolean openSuccess) {
  }

  private void changePassword() {
    // All three flags are set only by the blur checks, so a field that never lost focus leaves its
    // flag false and the commit does nothing. A set repeat flag is checked again here against the
    // current new password.
    if (repeatPasswordValid) {
      checkRepeatPasswordValid();
    }
    if (newPasswordValid && repeatPasswordValid && oldPasswordValid) {
      showLoadingView();
      // Final so the callback below can pass it on to the re-login.
      final String newPassword = newPasswordLabel.getAttrString("text");
      String oldPassword = oldPasswordLabel.getAttrString("text");

      // 修改成功后用新密码重新登录，失败时在页面错误提示框中显示错误信息
      XulDataService ds = xulGetDataService();
      ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_CHANGE_PASSWORD)
          .set("newPassword", newPassword)
          .set("oldPassword", oldPassword)
          .exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int flag, XulDataNode data) {
              super.onResult(clause, flag, data);
              dismissLoadingView();
              // Only a code equal to the string "0" counts as success; any other code shows the
              // reply's info text in the page-level error label.
              final String code = data.getChildNodeValue("code");
              final String info = data.getChildNodeValue("info");
              if ("0".equals(code)) {
                XulLog.d(TAG, "changePassword success!!");

                // The user id comes from the persisted user_info node, not from this page's
                // fields.
                String userId = ProviderCacheManager.loadPersistentXulDataNode
                    ("user_info").getChildNodeValue("id");
                userLogin(userId, newPassword);
              } else {
                XulLog.d(TAG, "changePassword fail!!  reason:" + info);
                showInterfaceError(changePasswordErrLabel, info);
              }
            }

            @Override
            public void onError(XulDataService.Clause clause, int flag) {
              dismissLoadingView();
              // A failed request shows a localized message, falling back to the given Chinese text
              // when the language key has no entry.
              showInterfaceError(changePasswordErrLabel, App.xulQueryLang
                  ("#lang/usercenter/changePasswordFail", "修改密码失败，请稍候重试"));
              XulLog.d(TAG, "changePassword fail!!");
              super.onError(clause, flag);
            }
          });
    }
  }

  private void hideErrorMessage(XulView view) {
    // Hiding works through the "hide" class; resetRender has the view drawn again with the new
    // class.
    view.addClass("hide");
    view.resetRender();
  }

  /**
   * Called only after a successful change, so the loading view shown in changePassword is still up
   * and each callback dismisses it first.
   */
  private void userLogin(final String username, final String password) {
    XulDataService ds = xulGetDataService();
    ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN)
        .set(TestProvider.DK_USER_ID, username)
        .set(TestProvider.DK_USER_PASS, password)
        .exec(new XulDataCallback() {
          @Override
          public void onResult(XulDataService.Clause clause, int flag, XulDataNode data) {
            dismissLoadingView();

            // A null reply, a state other than the string "300000", or a request error all open
            // the login page; only that one state shows the success dialog.
            if (data == null) {
              openLoginPage();
            } else {
              String code = data.getChildNodeValue("state");
              if (!"300000".equals(code)) {
                openLoginPage();
              } else {
                showDialog(App.xulQueryLang("#lang/usercenter/changePasswordSuccess", "修改密码成功"), true, new SelfDialogListener() {
                  @Override
                  public void onButtonClick(String focusID) {
                    // Closing the dialog also finishes this page.
                    overErrorDialog.dismiss();
                    finish();
                  }

                  @Override
                  public void onBack() {
                  }
                });
              }
            }
          }

          @Override
          public void onError(XulDataService.Clause clause, int errType) {
            dismissLoadingView();
            openLoginPage();
          }
        });
  }

  private void openLoginPage() {
    UiManager.openUiPage("page_login");
  }

  private void showInterfaceError(XulView errorView, String errorString) {
    // A null label is skipped; otherwise the label is unhidden and given the text.
    if (errorView != null) {
      errorView.removeClass("hide");
      errorView.setAttr("text", errorString);
      errorView.resetRender();
    }
  }

  private void checkOldPasswordValid() {

    oldPasswordValid = true;

    // The old password is only checked for being non-empty; whether it is correct is left to the
    // provider.
    if (oldPasswordLabel.getAttrString("text").isEmpty()) {
      oldPasswordValid = false;
      oldPasswordErrLabel.removeClass("hide");
      oldPasswordErrLabel.resetRender();
    }
  }

  private void checkPasswordValid() {

    newPasswordValid = true;

    // Pattern.matches needs the whole text to match, so "abcdef1234567" (13 characters) fails.
    boolean isRegex = Pattern.matches(passwordMatcher, newPasswordLabel.getAttrString("text"));

    if (!isRegex) {
      newPasswordValid = false;
      newPasswordErrLabel.setAttr("text", App.xulQueryLang("#lang/register/passwordInvalid", "密码格式不正确，请输入6-12位英文或数字"));
      newPasswordErrLabel.removeClass("hide");
      newPasswordErrLabel.resetRender();
    }
  }

  private void checkRepeatPasswordValid() {
    repeatPasswordValid = true;
    // The comparison is exact and case-sensitive, so two empty fields count as matching.
    if (!repeatPasswordLabel.getAttrString("text")
        .equals(newPasswordLabel.getAttrString("text"))) {
      repeatPasswordValid = false;
      repeatErrLabel.removeClass("hide");
      repeatErrLabel.resetRender();
    }
  }

  @Override
  public boolean xulOnDispatchKeyEvent(KeyEvent evt) {
    // Starts true so edits handled here report the event as consumed; only paths that defer to the
    // base class take its result.
    boolean result = true;
    if (evt.getAction() == KeyEvent.ACTION_DOWN) {
      int keyCode = evt.getKeyCode();

      XulView focus = null;
      // A view with the my_edit_box_select class wins over the focused view; the focused view is
      // used only if it carries my_edit_box.
      XulArrayList<XulView> list = xulGetRenderContext().getPage().findItemsByClass("my_edit_box_select");
      if (list != null && list.size() > 0) {
        focus = list.get(0);
      } else {
        if (xulGetFocus().hasClass("my_edit_box")) {
          focus = xulGetFocus();
        }
      }

      if (focus == null) {
        result = super.xulOnDispatchKeyEvent(evt);
      } else {
        XulView focusLable = focus;
        String value = focusLable.getAttrString("text");
        // Once the text has 20 or more characters every key goes to the base class, so keys here
        // can no longer lengthen it.
        if (value.length() > 19) {
          result = super.xulOnDispatchKeyEvent(evt);
        } else {
          switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {
              // Android numbers KEYCODE_0 to KEYCODE_9 as 7 to 16, so subtracting 7 gives the
              // digit: KEYCODE_5 (12) appends "5".
              focusLable.setAttr("text",
                  value + String.valueOf((evt.getKeyCode() - 7)));
            }
            break;
            case KeyEvent.KEYCODE_CLEAR: {
              focusLable.setAttr("text", "");
            }
            break;
            case KeyEvent.KEYCODE_DEL: {
              // Delete on empty text leaves it unchanged.
              if (value.length() >= 1)
                focusLable.setAttr("text", value.substring(0, value.length() - 1));
            }
            break;
            default:
              result = super.xulOnDispatchKeyEvent(evt);
              break;
          }
          // Runs for every key in this branch, including keys the default case passed to the base
          // class.
          focusLable.resetRender();
        }
      }
    } else {
      result = super.xulOnDispatchKeyEvent(evt);
    }
    return result;
  }

  @Override
  public IXulExternalView xulCreateExternalView(String type, int requestedWidth, int requestedHeight, int width, int height, XulView sender) {
    IXulExternalView externalView = null;
    // Only the EditBox type is built here, added to the render context's layout at the given width
    // and height; other types come from the base class.
    if ("EditBox".equals(type)) {
      XulExt_ExternalEditBox editBox = new XulExt_ExternalEditBox(_presenter.xulGetContext(), sender);
      externalView = editBox;
      FrameLayout frameLayout = xulGetRenderContextView();
      frameLayout.addView(editBox, width, height);
    } else {
      externalView = super.xulCreateExternalView(type, requestedWidth, requestedHeight, width, height, sender);
    }
    return externalView;
  }

  /**
   * Registers a factory under NAME so the behavior manager can build one behavior per presenter.
   */
  public static void register() {
    XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
      @Override
      public XulUiBehavior createBehavior(XulPresenter xulActivity) {
        return new ChangePasswordBehavior(xulActivity);
      }

      @Override
      public Class getBehaviorClass() {
        return ChangePasswordBehavior.class;
      }
    });
  }
}
