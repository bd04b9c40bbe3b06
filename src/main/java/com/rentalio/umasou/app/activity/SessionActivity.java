package com.rentalio.umasou.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.fragment.SessionFragment;
import com.rentalio.umasou.app.fragment.UrlSessionFragment;

/**
 * A chat. Extra "url" is the session's message list (UrlSessionFragment, "title" shown in its bar);
 * extra "uid" (feedback) names the other user (SessionFragment, whose bar this activity titles).
 */
public class SessionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, url != null
                    ? UrlSessionFragment.newInstance(url, title)
                    : SessionFragment.newInstance(getIntent().getStringExtra("uid"))).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // SessionFragment's own bar gets no title from its code: "title" is shown there.
        TextView bar = (TextView) findViewById(R.id.action_bar_title);
        if (getIntent().getStringExtra("url") == null && bar != null) {
            bar.setText(getIntent().getStringExtra("title"));
        }
    }
}
