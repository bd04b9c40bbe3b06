package com.rentalio.umasou.app.activity;

import android.os.Bundle;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.fragment.MessageFragment;

/**
 * Message centre outside the main tabs (opened by a notification push). The fragment draws its
 * own bar ("消息中心", "朕已阅"), so the activity bar is hidden.
 */
public class MessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MessageFragment.newInstance()).commit();
        }
    }
}
