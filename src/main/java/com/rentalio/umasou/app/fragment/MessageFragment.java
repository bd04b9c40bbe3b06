/*
 * Shows the message list as a card list. It reloads the list through ListApi.message on
 * pull-to-refresh, when the unread state flips, and on every resume after a pause, and fetches
 * later pages from mNextUrl. Both requests share an error path that shows a toast and hides both
 * progress indicators.
 */
package com.rentalio.umasou.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.event.UnreadEvent;

import org.json.JSONObject;

public class MessageFragment extends CardListFragment {

    private boolean hasUnread;

    protected View progressBar;

    /**
     * Starts true so that the first resume does not reload. onPause sets it false and nothing here
     * sets it back, so every later resume reloads.
     */
    private boolean hasRefreshed=true;

    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt("control",3);
        fragment.setArguments(args);
        return fragment;
    }

    public void onEvent(UnreadEvent event) {
        Log.e("message","event");
        // Reloads only when the unread count switches between zero and non-zero. Example: with
        // hasUnread false, a count of 3 reloads and sets it true, a following 5 does nothing, and
        // then 0 reloads and sets it false.
        if ((event.getUnreadCount() != 0 && !hasUnread) || (event.getUnreadCount() == 0 && hasUnread)) {
            refreshCardList();
            hasUnread = (event.getUnreadCount() != 0);
        }
    }

    @Override
    public void refresh() {
        // Shows the pull-to-refresh indicator in addition to the main progress that
        // refreshCardList shows.
        showRefreshProgress();
        refreshCardList();
    }

    @Override
    public void refreshCardList() {
        showProgress();
        // A null url requests the first page; loadMoreCardList passes mNextUrl instead.
        doRequest(ListApi.message(getActivity(), null, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doRefresh(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(),"网络连接失败,请检查网络状态",Toast.LENGTH_LONG).show();
                dismissProgress();
                dismissRefreshProgress();
            }
        }));
    }

    @Override
    protected void loadMoreCardList() {
        showProgress();
        doRequest(ListApi.message(getActivity(), mNextUrl, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doLoadMore(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(),"网络连接失败,请检查网络状态",Toast.LENGTH_LONG).show();
                dismissProgress();
                dismissRefreshProgress();
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("message","onresume");
        Log.e("message","ifhasRefreshed:"+hasRefreshed);
        if(hasRefreshed==false){

            refreshCardList();}
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("message","onpause");
        hasRefreshed=false;
    }
}
