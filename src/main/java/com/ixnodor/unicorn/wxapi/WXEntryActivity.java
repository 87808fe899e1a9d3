/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent both give the incoming intent
 * to the SDK, and the activity finishes at once if the SDK does not handle it. Both callbacks end
 * by finishing the activity. Only a successful login authorization response is passed on, with its
 * code and state, through GlobalState.
 */
package com.ixnodor.unicorn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixnodor.unicorn.global.GlobalState;
import com.ixnodor.unicorn.util.WeChatShare;

/**
 * 微信回调页：授权成功后把 code 和 state 广播给登录页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, WeChatShare.appId);
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest launch when this activity instance is
        // reused.
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Share results, other response types and failed or cancelled authorizations are all
        // dropped without a broadcast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            GlobalState.broadcastWxLoginCode(this, ((SendAuth.Resp) resp).code, ((SendAuth.Resp) resp).state);
        }
        finish();
    }
}
