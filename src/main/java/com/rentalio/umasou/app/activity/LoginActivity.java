package com.rentalio.umasou.app.activity;

import android.os.Bundle;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.fragment.LoginFragment;

/**
 * Login screen, opened by BaseApi when a response says the user is not logged in. The fragment
 * finishes it once a login has gone through.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");
        // The server has just refused the stored login.
        Profile.toggleLoginStatus(this, false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, LoginFragment.newInstance()).commit();
        }
    }
}
