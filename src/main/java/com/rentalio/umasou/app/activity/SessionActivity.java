package com.rentalio.umasou.app.activity;

import android.os.Bundle;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.fragment.UrlSessionFragment;

/**
 * A chat. Extra "url" is the session's message list; extra "uid" (feedback) names the other user,
 * whose session lives at UriApi.getSessionUri(uid). "title" is shown in the fragment's bar.
 */
public class SessionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (savedInstanceState == null) {
            String title = getIntent().getStringExtra("title");
            String url = getIntent().getStringExtra("url");
            if (url == null) {
                url = UriApi.getSessionUri(getIntent().getStringExtra("uid"));
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, UrlSessionFragment.newInstance(url, title)).commit();
        }
    }
}
