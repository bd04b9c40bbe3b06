package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.MyApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.event.LogChangeEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Account screen: what the account is bound to (MyApi.bindInfo), binding Weibo through the share
 * SDK (MyApi.weiboBind), unbinding (MyApi.unbind with the server's unbindApi) and logout.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle("账号");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.account_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
        loadBindInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadBindInfo() {
        doRequest(MyApi.bindInfo(this, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                showBind(response.optJSONObject("weibo"), R.id.account_weibo_name, R.id.account_weibo_btn, true);
                showBind(response.optJSONObject("wechat"), R.id.account_wechat_name, R.id.account_wechat_btn, false);
            }
        }));
    }

    /**
     * A bound account shows its name and an unbind button; an unbound Weibo shows a bind button.
     */
    private void showBind(JSONObject info, int nameId, int buttonId, boolean canBind) {
        TextView name = (TextView) findViewById(nameId);
        Button button = (Button) findViewById(buttonId);
        button.setEnabled(true);
        if (info != null && info.optInt("bind") == 1) {
            name.setText(info.optString("name"));
            final String unbindApi = info.optString("unbindApi");
            button.setText("解除绑定");
            button.setVisibility(unbindApi.length() > 0 ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setEnabled(false);
                    doRequest(MyApi.unbind(AccountActivity.this, unbindApi, new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showMsg(response);
                            loadBindInfo();
                        }
                    }));
                }
            });
        } else {
            name.setText("未绑定");
            button.setText("绑定");
            button.setVisibility(canBind ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setEnabled(false);
                    bindWeibo();
                }
            });
        }
    }

    private void bindWeibo() {
        Platform sina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        sina.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                final PlatformDb db = platform.getDb();
                // The SDK may answer on its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doRequest(MyApi.weiboBind(AccountActivity.this, db.getExpiresIn(), db.getUserId(),
                                db.getToken(), new BaseApi.Listener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        showMsg(response);
                                        loadBindInfo();
                                    }
                                }));
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, final Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.account_weibo_btn).setEnabled(true);
                        Toast.makeText(AccountActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.account_weibo_btn).setEnabled(true);
                        Toast.makeText(AccountActivity.this, "取消绑定", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        sina.authorize();
    }

    private void showMsg(JSONObject response) {
        String msg = response.optString("msg");
        if (msg.length() > 0) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs out on the server, forgets the user here, reloads the me tab and the follow list.
     */
    private void logout() {
        doRequest(MyApi.logout(this, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                Profile.toggleLoginStatus(AccountActivity.this, false);
                Constants.CURRENT_MAN = "";
                Constants.CURRENT_MAN_NAME = "";
                EventBus.getDefault().post(new LogChangeEvent());
                Intent i = new Intent("log");
                i.putExtra("action", "logout");
                sendBroadcast(i);
                Toast.makeText(AccountActivity.this, "已退出登录", Toast.LENGTH_SHORT).show();
                finish();
            }
        }));
    }
}
