package com.rentalio.umasou.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.event.CardsRefreshforceEvent;
import com.rentalio.umasou.app.event.PostedMultiImageEvent;
import com.rentalio.umasou.app.event.UnreadEvent;
import com.rentalio.umasou.app.fragment.FollowFragment;
import com.rentalio.umasou.app.fragment.JumpFragment;
import com.rentalio.umasou.app.fragment.MessageFragment;
import com.rentalio.umasou.app.network.NetworkManager;
import com.rentalio.umasou.app.util.SharePerferenceUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Launcher screen: four tabs (home, discover, messages, me) under a bottom bar with the post
 * button in the middle. An intent with "page"="follow" (PageDispatcher) shows the follow timeline
 * instead. It also publishes finished multi-image uploads and keeps the unread message count.
 */
public class MainActivity extends BaseActivity {

    public static final String EXTRA_PAGE = "page";
    private static final String FOLLOW = "follow";
    private static final String[] TAGS = {"home", "discover", "message", "me"};
    private static final int[] TAB_IDS = {R.id.tab_home, R.id.tab_discover, R.id.tab_message, R.id.tab_me};

    private static int sUnreadCount;

    private String mShown;
    private TextView mUnreadView;

    public static int getUreadCount() {
        return sUnreadCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Every tab draws its own top bar.
        getSupportActionBar().hide();
        for (int i = 0; i < TAB_IDS.length; i++) {
            final String tag = TAGS[i];
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(tag);
                }
            });
        }
        findViewById(R.id.tab_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ReadyPostActivity.class));
            }
        });
        mUnreadView = (TextView) findViewById(R.id.tab_unread);
        showUnread();
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            mShown = savedInstanceState.getString("shown");
            selectTab();
        } else {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (FOLLOW.equals(intent.getStringExtra(EXTRA_PAGE))) {
            show(FOLLOW);
        } else if (mShown == null) {
            show(TAGS[0]);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("shown", mShown);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (FOLLOW.equals(mShown)) {
            show(TAGS[0]);
        } else {
            super.onBackPressed();
        }
    }

    /** Shows the page under tag, creating it the first time; the others are kept hidden. */
    private void show(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment target = fm.findFragmentByTag(tag);
        Fragment old = mShown != null ? fm.findFragmentByTag(mShown) : null;
        if (old != null && old != target) {
            ft.hide(old);
        }
        if (target == null) {
            ft.add(R.id.fragment_container, newPage(tag), tag);
        } else {
            ft.show(target);
        }
        ft.commitAllowingStateLoss();
        mShown = tag;
        selectTab();
    }

    private Fragment newPage(String tag) {
        if (TAGS[0].equals(tag)) {
            return JumpFragment.newInstance(UriApi.getHomeUri(), 1);
        } else if (TAGS[1].equals(tag)) {
            return JumpFragment.newInstance(SharePerferenceUtil.getLastFind(this), 2);
        } else if (TAGS[2].equals(tag)) {
            return MessageFragment.newInstance();
        } else if (TAGS[3].equals(tag)) {
            return JumpFragment.newInstance(UriApi.getMeUri(), 4);
        }
        FollowFragment follow = FollowFragment.newInstance();
        follow.getArguments().putString("title", "关注");
        return follow;
    }

    private void selectTab() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = (TextView) findViewById(TAB_IDS[i]);
            boolean selected = TAGS[i].equals(mShown);
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.shise_red : R.color.common_gray));
        }
    }

    private void showUnread() {
        mUnreadView.setVisibility(sUnreadCount > 0 ? View.VISIBLE : View.GONE);
        mUnreadView.setText(sUnreadCount > 99 ? "99+" : String.valueOf(sUnreadCount));
    }

    /** BaseApi posts this whenever an answer carries config.unreadMsgCount. */
    public void onEventMainThread(UnreadEvent event) {
        sUnreadCount = event.getUnreadCount();
        showUnread();
    }

    /**
     * PostMultiImageJob posts this once the images are uploaded; the post itself is created here
     * (POST /v2/media/post/), then every card list reloads. The request is not tagged, so leaving
     * this screen does not cancel it.
     */
    public void onEventMainThread(PostedMultiImageEvent event) {
        NetworkManager.getInstance(this).getRequestQueue().add(PostApi.doMultiPost(this, event.getParams(),
                new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optInt("succ") == 1) {
                            Toast.makeText(MainActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new CardsRefreshforceEvent());
                        } else {
                            String msg = response.optString("msg");
                            Toast.makeText(MainActivity.this, msg.length() > 0 ? msg : "发布失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity.this, "发布失败,请检查网络状态", Toast.LENGTH_SHORT).show();
                    }
                }));
    }
}
