package com.pelnenex.gongchengshibaodian.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import events.WechatPaymentEvent;

/**
 * WeChat hands the result of a payment to this activity (its fixed name in the app's package); it
 * passes the result on to the recharge screen as a WechatPaymentEvent and closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI _api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        _api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        _api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WechatPaymentEvent event = new WechatPaymentEvent();
            event.success = resp.errCode == BaseResp.ErrCode.ERR_OK;
            event.reason = resp.errStr;
            EventBus.getDefault().post(event);
        }
        finish();
    }
}
