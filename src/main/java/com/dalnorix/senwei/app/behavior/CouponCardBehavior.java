/*
 * Handles a coupon card page whose actions carry a JSON command. When the parsed cmd is
 * useCouponCard, the key field from the same JSON is checked. An empty key is rejected with an
 * on-page error tip. Any other key is sent as a coupon card query to the data provider. Edit boxes
 * are created as external views when the base class supplies none.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnorix.senwei.app.provider.TestProvider;
import com.dalnorix.senwei.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.utils.XulLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponCardBehavior extends BaseBehavior {
  public static final String NAME = "CouponCardBehavior";
  private XulExt_ExternalEditBox EditBox;
  private Context context=_presenter.xulGetContext();
  private XulView errorTipItem;

  public CouponCardBehavior(XulPresenter xulActivity) {
    super(xulActivity);
  }

  @Override
  public void xulOnRenderIsReady() {
    // The error tip is looked up once here and reused by useCouponCard.
    errorTipItem=xulGetRenderContext().findItemById("error_tip");
    super.xulOnRenderIsReady();
  }

  @Override
  protected void appOnStartUp(boolean success) {

  }

  public static void register() {
    XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
      @Override
      public XulUiBehavior createBehavior(XulPresenter xulActivity) {
        return new CouponCardBehavior(xulActivity);
      }

      @Override
      public Class getBehaviorClass() {
        return CouponCardBehavior.class;
      }
    });
  }
  //兑换卡页面的点击事件，command为JSON格式
  @Override
  public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
    super.xulDoAction(view, action, type, command, userdata);
  // If the command is not valid JSON the stack trace is printed and cmd stays empty, so no branch
  // runs and the null obj is never read.
  JSONObject obj=null;
  String cmd="";
    try {
      obj=new JSONObject(command);
      cmd=obj.optString("cmd");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // For {"cmd":"useCouponCard","key":"123"} the key is "123"; optString returns "" for a missing
    // key, which then fails the emptiness check.
    if (cmd.equals("useCouponCard")) {
      //兑换优惠券
      XulLog.i("devuser","兑换卡券！");
      String key=obj.optString("key");
      useCouponCard(key);

    }
  }

  private void useCouponCard(String key) {
    // TextUtils.isEmpty treats null and "" alike; a key made only of spaces is not empty and is
    // sent.
    if(TextUtils.isEmpty(key))
    {
      errorTipItem.setStyle("display","block");
      errorTipItem.setAttr("text","兑换卡密码不能为空，请输入兑换卡密码！");
      errorTipItem.resetRender();
    }else {
      checkCoouponcard(key);
    }
  }


  /*外接控件*/
  @Override
  public IXulExternalView xulCreateExternalView(String type, int requestedWidth, int requestedHeight, int width, int height, XulView sender) {
    /**
     * 根据控件类型创建自定义显示。
     */
    IXulExternalView externalView = super.xulCreateExternalView(type, requestedWidth, requestedHeight, width, height, sender);
    // The base class gets the first chance; only when it returns null is an EditBox built, and any
    // other type stays null.
    if (externalView == null) {
      if ("EditBox".equals(type)) {
        EditBox = new XulExt_ExternalEditBox(_presenter.xulGetContext(), sender);
        FrameLayout frameLayout = xulGetRenderContextView();//父容器
        frameLayout.addView(EditBox, width, height);
        externalView = EditBox;
      }else{
        externalView = null;
      }
    }

    return externalView;
  }

  private void checkCoouponcard( String key) {
    //处理请求获取对应卡券
    XulDataService ds = xulGetDataService();
    // Filters the coupon card provider on couponcardNum equal to the key; both callbacks have
    // empty bodies, so the page does not change on reply.
    ds.query(TestProvider.DP_COUPONCARD)
        .where("couponcardNum").is(key)
        .exec(new XulDataCallback() {
          @Override
          public void onResult(XulDataService.Clause clause, int flag, XulDataNode data) {
          }

          @Override
          public void onError(XulDataService.Clause clause, int errType) {
          }
        });

  }

}
