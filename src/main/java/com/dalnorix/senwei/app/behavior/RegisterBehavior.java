/*
 * Drives the phone-number registration page: it looks up the form's views once rendering is ready,
 * types remote-key digits into the selected edit box, and checks each field when its box loses
 * focus. Field checks go through a Handler, which sets four validity flags and shows or hides
 * error labels. doRegister submits only when all four flags hold, then logs in with the same
 * credentials and closes the page on success. A verification-code request starts a 60-tick
 * countdown that the one-second broadcast advances on the request button.
 */
package com.dalnorix.senwei.app.behavior;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.App;
import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Utils.XulArrayList;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.regex.Pattern;

/**
 * Each presenter gets its own instance from the factory in register(), so the flags and countdown
 * below belong to one page.
 */
public class RegisterBehavior extends BaseBehavior {
	public static final String NAME = "RegisterBehavior";
	public static final String PAGE_ID = "page_register";

	private static final String TAG = NAME;
	private XulView keyBorad;
	private XulView btnRequestVerifyCode = null;
	private XulView userNameLabel;
	private XulView codeLabel;
	private XulView passwordLabel;
	private XulView repeatPasswordLabel;
	private XulView userNameErrView;
	private XulView veriCodeErrView;
	private XulView passwordErrView;
	private XulView repeatPasswordErrView;
	private XulView registerErrView;
	/**
	 * Each flag is set true and then false again if its check fails, so a field that was never
	 * blurred stays false and blocks doRegister.
	 */
	private boolean userNameValid = false;
	private boolean userPasswordValid = false;
	private boolean verifyCodeValid = false;
	private boolean userRepeatPasswordValid = false;

	/**
	 * Accepts 6 to 12 ASCII letters or digits, so "abc123" passes and "abc12" or "abc_123" fails.
	 */
	private String passwordMatcher = "^[0-9a-zA-Z]{6,12}$";
	/**
	 * Accepts exactly 11 digits: one of the two-digit prefixes 13, 14, 15, 17 or 18 followed by
	 * nine more digits.
	 */
	private String phoneMatcher = "^(13|14|17|15|18)\\d{9}$";

	/**
	 * These codes are the Handler's msg.what values; checkEditBoxValid sends the first four and
	 * checkUserIsExist sends USER_EXIT.
	 */
	private static final int CHECK_USER_NAME = 0;
	private static final int CHECK_VERIFY_CODE = 1;
	private static final int CHECK_USER_PASSWORD = 2;
	private static final int CHECK_USER_REPEAT_PASSWORD = 3;
	private static final int USER_EXIT = 4;

	private static final long LOGIN_RETRY_TIME = 10 * 1000;
	/**
	 * True while updateRerequestCode should drive the button; it is cleared only when the
	 * countdown has finished and the button has been restored.
	 */
	private boolean handleLeftTimeMsg;
	private static final int TIME_REQUEST_VERIFY_CODE_INTERNAL = 60;
	/**
	 * Counts the seconds left in the countdown; -1 makes the next tick restore the button at once.
	 */
	private int leftTime;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this behavior, and the view changes made here run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// A well-formed number only passes the format check; the remote lookup can still
				// reset userNameValid and post USER_EXIT later.
				case CHECK_USER_NAME:
					userNameValid = true;
					if (msg.obj != null && Pattern.matches(phoneMatcher, (String) msg.obj)) {

						checkUserIsExist((String) msg.obj);
					} else {
						userNameValid = false;
						userNameErrView.removeClass("hide");
						userNameErrView.setAttr("text", App.xulQueryLang("#lang/register/userNameInvalid", "手机号格式不正确，请输入正确的手机号"));
						userNameErrView.resetRender();
					}
					break;
				// The error label keeps its layout text here; only its hidden state changes.
				case CHECK_USER_PASSWORD:
					userPasswordValid = true;
					if (msg.obj == null || !Pattern.matches(passwordMatcher, (String) msg.obj)) {
						userPasswordValid = false;
						passwordErrView.removeClass("hide");
						passwordErrView.resetRender();
					}
					break;
				// Any non-empty code passes; the server decides whether it is correct at
				// registration.
				case CHECK_VERIFY_CODE:
					verifyCodeValid = true;
					if (msg.obj == null || ((String) msg.obj).isEmpty()) {

						verifyCodeValid = false;
						veriCodeErrView.removeClass("hide");
						veriCodeErrView.setAttr("text", App.xulQueryLang("#lang/register/verifyInvalid", "验证码不能为空"));
						veriCodeErrView.resetRender();
					}
					break;
				// Compares the two labels' current text rather than msg.obj, so it depends only on
				// both labels being set. doRegister runs it again, as the first password may have
				// changed afterwards.
				case CHECK_USER_REPEAT_PASSWORD:
					userRepeatPasswordValid = true;
					String userKey = passwordLabel.getAttrString("text");
					String userKeyRepeat = repeatPasswordLabel.getAttrString("text");
					if (userKey == null || userKeyRepeat == null || !userKey.equals(userKeyRepeat)) {
						userRepeatPasswordValid = false;
						repeatPasswordErrView.removeClass("hide");
						repeatPasswordErrView.resetRender();
					}
					break;
				// userNameValid has already been cleared by checkUserIsExist, so this case only
				// shows the label.
				case USER_EXIT:
					userNameErrView.removeClass("hide");
					userNameErrView.setAttr("text", App.xulQueryLang("#lang/register/userNameExist", "手机号已注册"));
					userNameErrView.resetRender();
					break;
			}
		}
	};

	public RegisterBehavior(XulPresenter xulPresenter) {
		super(xulPresenter);
	}

	/**
	 * Every view used by the handler, the key dispatch and the countdown is fetched here, so none
	 * of them may run before rendering is ready.
	 */
	@Override
	public void xulOnRenderIsReady () {
		super.xulOnRenderIsReady();
		userNameErrView = xulGetRenderContext().findItemById("username_err_label");
		veriCodeErrView = xulGetRenderContext().findItemById("veri_code_err_label");
		passwordErrView = xulGetRenderContext().findItemById("password_err_label");
		repeatPasswordErrView = xulGetRenderContext().findItemById("repeat_password_err_label");
		passwordLabel = xulGetRenderContext().findItemById("password_label");
		repeatPasswordLabel = xulGetRenderContext().findItemById("password_repeat_label");
		userNameLabel = xulGetRenderContext().findItemById("username_label");
		keyBorad = xulGetRenderContext().findItemById("area_keyboard");
		btnRequestVerifyCode = xulGetRenderContext().findItemById("verify_btn");
		codeLabel = xulGetRenderContext().findItemById("code_label");
		registerErrView = xulGetRenderContext().findItemById("register_err_label");
		XulView areaLabel = xulGetRenderContext().findItemById("area_label");
		areaLabel.setAttr("text",App.xulQueryLang("#lang/register/areaDefault", "地区：中国"));
		areaLabel.resetRender();
	}

	@Override
	protected void appOnStartUp(boolean b) {

	}

	/**
	 * The base class handles the action first, and then the three command names are routed to this
	 * page's logic.
	 */
	@Override
	public void xulDoAction (XulView view, String action, String type, String command, Object userdata) {

		XulLog.d(TAG, "xulDoAction() called with view = [" + view + "], action = [" + action + "], type = [" + type + "], command = [" + command + "], userdata = [" + userdata + "]");
		super.xulDoAction(view, action, type, command, userdata);
		if ("onEditBoxBlur".equals(command)) {
			checkEditBoxValid(view);
		} else if("onCommitButtonClick".equals(command)){

			doRegister();
		}else if ("onGetVerifyCodeClick".equals(command)) {

			// A missing button does not block the request; otherwise the request runs only when
			// the button lacks class-disable, which the countdown tick adds.
			if (btnRequestVerifyCode == null || !btnRequestVerifyCode.hasClass("class-disable")) {

				//当手机号格式一切正确的情况下
				if (userNameValid) {

					getVerifyCode(userNameLabel.getAttrString("text"));
				}
			}
		}
	}

	/**
	 * Key-down events edit the text of the chosen box directly; key-up and all other events go to
	 * the base class.
	 */
	@Override
	public boolean xulOnDispatchKeyEvent (KeyEvent event) {

		boolean bRet = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			XulView focusView = null;

			// A box with the class register_edit_box_selected wins over the focused view; the
			// focused view is used only if it has the class register_edit_box.
			XulArrayList<XulView> views = xulGetRenderContext().getPage().findItemsByClass("register_edit_box_selected");
			if(views != null && views.size()>0){
				focusView = views.get(0);
			}
			else if(xulGetFocus().hasClass("register_edit_box")){
				focusView = xulGetFocus();
			}
			if (focusView == null) {

				return super.xulOnDispatchKeyEvent(event);
			}
			String text = focusView.getAttrString("text");
			// Once the text is longer than 19 characters, keys go to the base class, so typing
			// stops after the 20th character.
			if(text.length() > 19){

				return super.xulOnDispatchKeyEvent(event);
			}
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_2:
				case KeyEvent.KEYCODE_3:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_5:
				case KeyEvent.KEYCODE_6:
				case KeyEvent.KEYCODE_7:
				case KeyEvent.KEYCODE_8:
				case KeyEvent.KEYCODE_9:
				case KeyEvent.KEYCODE_0:
					// KEYCODE_0 through KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives
					// the digit; KEYCODE_7 appends 7 to the text.
					focusView.setAttr("text", text + (event.getKeyCode() - KeyEvent.KEYCODE_0));
					break;
				case KeyEvent.KEYCODE_CLEAR:
					focusView.setAttr("text", "");
					break;
				case KeyEvent.KEYCODE_DEL:

					if (text.length() >= 1) {
						focusView.setAttr("text", text.substring(0, text.length() - 1));
					}
					break;

				default:
					bRet = super.xulOnDispatchKeyEvent(event);
					break;
			}
			// This runs for every key-down that reaches the switch, including keys passed to the
			// base class by the default case.
			focusView.resetRender();
		} else {
			bRet = super.xulOnDispatchKeyEvent(event);
		}

		return bRet;
	}

	/**
	 * Boxes with ids other than the four form fields are ignored, so no message is sent for them.
	 */
	private void checkEditBoxValid (XulView xulView) {
		String xulId = xulView.getId();
		Message message = new Message();
		if ("username_label".equals(xulId)) {
			message.what = CHECK_USER_NAME;
			message.obj = xulView.getAttrString("text");
		} else if ("code_label".equals(xulId)) {
			message.what = CHECK_VERIFY_CODE;
			message.obj = xulView.getAttrString("text");

		} else if ("password_label".equals(xulId)) {
			message.what = CHECK_USER_PASSWORD;
			message.obj = xulView.getAttrString("text");
		} else if("password_repeat_label".equals(xulId)){
			message.what = CHECK_USER_REPEAT_PASSWORD;
			message.obj = xulView.getAttrString("text");
		}
		else {
			return;
		}

		// The message is queued rather than handled here, so the flag changes after this method
		// returns.
		handler.sendMessage(message);
	}

	//注册
	private void doRegister () {

		// This is a direct, synchronous call to the Handler, so the flag is updated before the
		// test below. It re-compares the passwords because the first one may have changed since
		// the repeat box was blurred. A flag that is already false is left as it is.
		if (userRepeatPasswordValid) {
			handler.handleMessage(handler.obtainMessage(CHECK_USER_REPEAT_PASSWORD));
		}
		// If any field failed or was never checked, nothing is sent and no message is shown here.
		if (!verifyCodeValid || !userPasswordValid || !userNameValid || !userRepeatPasswordValid) {

			return;
		}

		final String userId = userNameLabel.getAttrString("text");
		String verifyCode = codeLabel.getAttrString("text");
		final String password = passwordLabel.getAttrString("text");

		// The loading view stays up through the login that follows success and is dismissed by
		// userLogin; each failure path here dismisses it itself.
		showLoadingView();
		XulDataService ds = xulGetDataService();
		ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_USER_REGISTER)
				.set("phone", userId)
				.set("password", password)
				.set("verifyCode", verifyCode)
				.exec(new XulDataCallback() {
					@Override
					public void onResult(XulDataService.Clause clause, int resultCode, XulDataNode result) {
						super.onResult(clause, resultCode, result);
						// A "code" of "0" leads to an automatic login; any other value shows the
						// server's "info" text in the register error label.
						String code = result.getChildNodeValue("code");
						if (code.equals("0")) {
							//注册成功
							XulLog.d(TAG, "注册成功！");
							userLogin(userId, password);
						} else {

							dismissLoadingView();
							showInterfaceError(registerErrView, result.getChildNodeValue("info"));
						}
					}

					@Override
					public void onError(XulDataService.Clause clause, int error) {
						super.onError(clause, error);
						dismissLoadingView();
						showErrorDialog("10030501");
					}
				});
	}

	/**
	 * Called only after a successful registration, with the phone number and password that were
	 * just sent.
	 */
	private void userLogin (final String userId, final String password) {

		XulDataService ds = xulGetDataService();

		ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_LOGIN).set(TestProvider.DK_USER_ID, userId)
				.set(TestProvider.DK_USER_PASS, password)
		          .exec(new XulDataCallback() {
			          @Override
			          public void onResult (XulDataService.Clause clause, int resultCode, XulDataNode result) {

				          dismissLoadingView();
				          if (result == null) {
					          showErrorDialog("10030302", false, new SelfDialogListener() {
						          @Override
						          public void onButtonClick (String buttonId) {

							          finish();
						          }

						          @Override
						          public void onBack () {

						          }
					          });
				          } else {

					          // Only a state of "300000" stores userId and closes the page; a null
					          // result or any other state shows the error dialog, whose button
					          // also closes the page.
					          String state = result.getChildNodeValue("state");
					          if (!"300000".equals(state)) {
						          //登陆失败
						          showErrorDialog("10030302", false, new SelfDialogListener() {
							          @Override
							          public void onButtonClick (String buttonId) {

								          finish();
							          }

							          @Override
							          public void onBack () {

							          }
						          });
					          } else {
						          //登陆成功
						          ProviderCacheManager.persistentString("userId", userId);
						          // The userId is persisted before finish so that it is already
						          // stored when the page closes.
						          finish();
					          }
				          }
			          }

			          @Override
			          public void onError (XulDataService.Clause clause, int error) {

				          dismissLoadingView();
				          showErrorDialog("10030301");
			          }
		          });
	}

	/**
	 * The countdown starts before the request is sent, and it is cut short only if the request
	 * fails.
	 */
	public void getVerifyCode (String telPhone) {

		// This also clears any earlier code error, so a stale message does not stay on screen
		// during the new request.
		setDisabledToRequestVerifyCode();
		hideErrorMessage(veriCodeErrView);
		XulDataService ds = xulGetDataService();
		ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_GET_VERIFY_CODE)
				.set("phone", telPhone)
				.exec(new XulDataCallback() {
					@Override
					public void onResult (XulDataService.Clause clause, int resultCode, XulDataNode result) {

						// A null result or a "code" of "1" counts as failure; any other code
						// leaves the countdown running.
						if (result == null) {
							showInterfaceError(veriCodeErrView, App.xulQueryLang("#lang/register/codeError", "短信发送失败，请重试"));
							setEnabledRequestVerifyCode();
						} else {

							String code = result.getChildNodeValue("code");
							String info = result.getChildNodeValue("info");
							if (code.equals("1")) {
								//当发生错误时解锁重新获取验证码按钮
								showInterfaceError(veriCodeErrView, info);
								setEnabledRequestVerifyCode();
							}
						}
					}

					@Override
					public void onError (XulDataService.Clause clause, int error) {
						//当发生错误时解锁重新获取验证码按钮
						showInterfaceError(veriCodeErrView, App.xulQueryLang("#lang/register/codeError", "短信发送失败，请重试"));
						// setEnabledRequestVerifyCode sets leftTime to -1, so the button is
						// restored on the next one-second tick and not at once.
						setEnabledRequestVerifyCode();
					}
				});
	}

	/**
	 * The check runs after the format check passes; its result arrives later through the callback.
	 */
	private void checkUserIsExist (String userId) {

		XulDataService ds = xulGetDataService();
		ds.invoke(TestProvider.DP_USERINFO, TestProvider.DF_USER_EXIST)
				.set(TestProvider.DK_USER_ID, userId)
				.exec(new XulDataCallback() {
					@Override
					public void onResult (XulDataService.Clause clause, int resultCode, XulDataNode result) {

						if (result != null) {
							String state = result.getChildNodeValue("state");
							// Only the state "300700" marks the name as taken; other states, a
							// null result and onError all leave userNameValid true.
							if ("3000000".equals(state)) {

								XulLog.d(TAG, "用户名未使用，可以注册");
							} else if ("300700".equals(state)) {
								XulLog.d(TAG, "用户名已被注册");
								userNameValid = false;
								Message message = new Message();
								message.what = USER_EXIT;
								handler.sendMessage(message);
							}
						}
					}

					@Override
					public void onError (XulDataService.Clause clause, int error) {
					}
				});
	}

	/**
	 * The view is null-checked here, unlike in hideErrorMessage, which assumes the view exists.
	 */
	private void showInterfaceError(XulView view, String message) {

		if (view != null) {

			view.removeClass("hide");
			view.setAttr("text", message);
			view.resetRender();
		}
	}

	private void hideErrorMessage (XulView errorView) {

		errorView.addClass("hide");
		errorView.resetRender();
	}

	/**
	 * With no button nothing starts, so the countdown and the class-disable guard in xulDoAction
	 * never apply.
	 */
	private void setDisabledToRequestVerifyCode() {

		if (btnRequestVerifyCode != null) {

			handleLeftTimeMsg = true;
			leftTime = TIME_REQUEST_VERIFY_CODE_INTERNAL;
		}
	}

	/**
	 * handleLeftTimeMsg stays true here, so the next tick takes the leftTime <= 0 branch and
	 * restores the button.
	 */
	private void setEnabledRequestVerifyCode() {

		leftTime = -1;
	}

	/**
	 * Only "EditBox" is handled here; the edit box is added to the root FrameLayout at the given
	 * width and height, and x and y are not used.
	 */
	@Override
	public IXulExternalView xulCreateExternalView (String cls, int x, int y, int w, int h, XulView xulView) {

		IXulExternalView externalView;
		if ("EditBox".equals(cls)) {
			XulExt_ExternalEditBox editView = new XulExt_ExternalEditBox(_presenter.xulGetContext(), xulView);
			externalView = editView;
			FrameLayout activityRootView = xulGetRenderContextView();
			activityRootView.addView(editView, w, h);
		} else {
			externalView = super.xulCreateExternalView(cls, x, y, w, h, xulView);
		}
		return externalView;
	}

	/**
	 * Runs on each one-second event. Starting from 60, the ticks show 59 down to 0 and add
	 * class-disable, and the next tick restores the label and clears handleLeftTimeMsg, so the
	 * button is usable again after 61 ticks.
	 */
	@XulSubscriber(tag = CommonMessage.EVENT_UPDATE_ONE_SECOND)
	public void updateRerequestCode (Object obj) {

		if (handleLeftTimeMsg && btnRequestVerifyCode != null) {
			//当获取验证码按钮时间小于0时需要直接打开按钮
			if (leftTime <= 0) {

				// This branch also handles leftTime of -1 set after a failed request.
				btnRequestVerifyCode.setAttr("text", App.xulQueryLang("#lang/register/getVeriCode", "获取验证码"));
				btnRequestVerifyCode.removeClass("class-disable");
				btnRequestVerifyCode.resetRender();
				handleLeftTimeMsg = false;
			} else {
				//倒计时多少秒后才能重发
				leftTime--;
				// The count is decreased before it is formatted, so the first tick after a request
				// already shows 59.
				btnRequestVerifyCode.setAttr("text", String.format(App.xulQueryLang("#lang/register/resendTime", "(%sS)后重发"), leftTime));
				btnRequestVerifyCode.addClass("class-disable");
				btnRequestVerifyCode.resetRender();
			}
		}
	}

	/**
	 * Registers a factory under NAME so that XulBehaviorManager can build a new instance for each
	 * presenter that asks for it.
	 */
	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulActivity) {
				return new RegisterBehavior(xulActivity);
			}

			@Override
			public Class getBehaviorClass() {
				return RegisterBehavior.class;
			}
		});
	}
}
