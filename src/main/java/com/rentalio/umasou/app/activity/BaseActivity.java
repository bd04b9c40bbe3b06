package com.rentalio.umasou.app.activity;

import android.support.v7.app.AppCompatActivity;

import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.network.NetworkManager;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of every screen. Requests sent through doRequest carry the class's simple name as tag and
 * are cancelled when the screen pauses, as BaseFragment does for fragments.
 */
public class BaseActivity extends AppCompatActivity {

    public void doRequest(CustomRequest request) {
        request.setTag(getClass().getSimpleName());
        NetworkManager.getInstance(this).getRequestQueue().add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        NetworkManager.getInstance(this).getRequestQueue().cancelAll(getClass().getSimpleName());
    }
}
