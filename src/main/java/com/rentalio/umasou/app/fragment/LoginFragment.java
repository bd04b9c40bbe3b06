/*
 * Signs the user in through Weibo (via ShareSDK) or WeChat, then finishes the hosting activity. A
 * Weibo authorization result is forwarded to the server with MyApi.weiboLogin. On success the
 * fragment records the login, posts a LogChangeEvent and broadcasts a "log" intent with action
 * "login". Its own LoginReceiver, registered in onCreateView and unregistered in onDestroy, reacts
 * to that broadcast: it loads the profile, stores the user id and name, and opens the profile
 * editor when city or hometown is empty. The WeChat button only sends an authorization request
 * through the API object created in onResume.
 */
package com.rentalio.umasou.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.EditProfileActivity;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.MyApi;
import com.rentalio.umasou.app.api.ProfileApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.event.LogChangeEvent;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * Created and registered again on each onResume and unregistered in onDestroy. The WeChat
     * button uses whichever instance is current.
     */
    private IWXAPI wxApi;
    private LoginReceiver receiver;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null);

        // Registered on the activity, so it stays active until onDestroy and receives every
        // broadcast with the action "log", not only the one sent below.
        IntentFilter filter = new IntentFilter("log");
        receiver = new LoginReceiver();
        getActivity().registerReceiver(receiver,filter);
        view.findViewById(R.id.login_weibo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled so authorization cannot be started twice. onError, onCancel
                        // and a refused login enable it again. After success the button stays off while the
                        // activity finishes.
                        view.setEnabled(false);

                        // Connection timeout in milliseconds (10 seconds), set on the SDK before
                        // each authorization.
                        ShareSDK.setConnTimeout(10000);
                        Platform sina = ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME);
                        sina.setPlatformActionListener(new PlatformActionListener() {
                            @Override
                            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                // The platform's local store holds the token, its expiry and the
                                // Weibo user id, which are sent to the server in exchange for an
                                // app login.
                                final PlatformDb db = platform.getDb();
                                doRequest(MyApi.weiboLogin(getActivity(),
                                        db.getExpiresIn(),
                                        db.getUserId(),
                                        db.getToken(),
                                        new BaseApi.Listener(){
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Only done == 1 counts as success. Any other value
                                                    // leaves the user logged out, told so, free to retry.
                                                    if(response.getInt("done")==1){
                                                        EventBus.getDefault().post(new LogChangeEvent());
                                                        // The login status is saved before the broadcast, so
                                                        // it is already recorded when the receiver reacts.
                                                        Profile.toggleLoginStatus(getActivity(), true);

                                                        Intent i = new Intent("log");
                                                        i.putExtra("action", "login");
                                                        getActivity().sendBroadcast(i);
                                                        // Returning here skips the re-enable and failure
                                                        // toast below. A JSON error falls through to them.
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                getView().findViewById(R.id.login_weibo).setEnabled(true);
                                                Toast.makeText(getActivity(), "微博登录失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                ));
                            }

                            @Override
                            public void onError(Platform platform, int i, Throwable throwable) {
                                // Error and cancel both re-enable the button so that the user can
                                // try again.
                                getView().findViewById(R.id.login_weibo).setEnabled(true);
                                throwable.printStackTrace();
                                Toast.makeText(getActivity(),throwable.getMessage(),Toast.LENGTH_SHORT).show();

                            }

                            @Override
                            public void onCancel(Platform platform, int i) {
                                getView().findViewById(R.id.login_weibo).setEnabled(true);
                                Toast.makeText(getActivity(),"取消登陆",Toast.LENGTH_SHORT).show();
                            }
                        });
                        sina.authorize();
                    }
                });

        view.findViewById(R.id.login_weixin)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo asks WeChat for access to the user's basic profile;
                        // state is echoed back with the response.
                        req.scope = "snsapi_userinfo";
                        req.state = "auth";
                        wxApi.sendReq(req);
                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        wxApi= WXAPIFactory.createWXAPI(getActivity(), Constants.WeiXin.APP_ID);
        wxApi.registerApp(Constants.WeiXin.APP_ID);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the API registration in onResume and the receiver registration in
        // onCreateView.
        wxApi.unregisterApp();
        getActivity().unregisterReceiver(receiver);
    }


    class LoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action "login" triggers the profile load; other actions on the same
            // broadcast are ignored.
            if(intent.getStringExtra("action").equals("login")){
                doRequest(ProfileApi.getEditInfo(getActivity(), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProfileApi.EditProfile editProfile = new Gson().fromJson(response.toString(), ProfileApi.EditProfile.class);
                        // The id and name in Constants are overwritten only with non-empty values;
                        // otherwise the earlier ones stay.
                        if (!editProfile.getUser().getId().isEmpty()) {
                            Constants.CURRENT_MAN = editProfile.getUser().getId();
                        }
                        if (!editProfile.getUser().getName().isEmpty()) {
                            Constants.CURRENT_MAN_NAME = editProfile.getUser().getName();
                        }
                        // A profile missing city or hometown sends the user to the editor first.
                        // In either case the login activity finishes.
                        if (editProfile.getUser().getCity().isEmpty() || editProfile.getUser().getHometown().isEmpty()) {
                            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                            startActivity(intent);
                        }
                        getActivity().finish();
                    }
                }));
                }
            }
        }

}
