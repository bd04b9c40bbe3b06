/*
 * Receives WeChat's callback intents, at creation or through onNewIntent, and hands them to the
 * WeChat API, which calls onReq or onResp. Only a SendAuth response with a non-empty code is sent
 * to the server with MyApi.wx. The activity finishes in every branch; when a request is made, it
 * finishes after the server answers.
 */
package com.rentalio.umasou.app.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.MyApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.event.LogChangeEvent;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * WeChat hands its answer to LoginFragment's SendAuth request to this activity. The code goes to
 * the server (MyApi.wx); a done login is announced as LoginFragment announces a Weibo one, with
 * the "log" broadcast, whose receiver loads the user and closes the login screen.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WeiXin.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current when this instance is reused for a new intent, before that
        // intent is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        // A refused or cancelled authorization carries no code.
        if (auth.code == null || auth.code.length() == 0) {
            Toast.makeText(this, "取消登陆", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        doRequest(MyApi.wx(this, auth.code, auth.state, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // Any response whose done field is not 1, including one without that field, counts
                // as a failure and shows a toast.
                if (response.optInt("done") == 1) {
                    // On success the steps run in order: the LogChangeEvent on the event bus, then
                    // the stored login flag, then the "log" broadcast.
                    EventBus.getDefault().post(new LogChangeEvent());
                    Profile.toggleLoginStatus(WXEntryActivity.this, true);
                    Intent i = new Intent("log");
                    i.putExtra("action", "login");
                    sendBroadcast(i);
                } else {
                    Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }));
    }
}
