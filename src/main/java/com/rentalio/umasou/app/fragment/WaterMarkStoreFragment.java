/*
 * Lists watermarks: each reload fetches the store list, puts the locally downloaded watermarks
 * from WaterMark.hasDownloadList into the list with insertCards, then renders the server response
 * through doRefresh. The response is cached in responseList, so a "watermarkRefresh" broadcast
 * handled by the inner receiver can rebuild the list from the cache without a new request. The
 * receiver is registered on the activity in onCreate and unregistered in onDestroy, so these two
 * calls must stay paired.
 */
package com.rentalio.umasou.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.config.WaterMark;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

import org.json.JSONObject;

public class WaterMarkStoreFragment extends CardListFragment {

    /**
     * Broadcast action that triggers refreshDownloadList while this fragment is registered.
     */
    public static final String REFRESH_ACTION = "watermarkRefresh";
    private RefreshBroadcastReceiver receiver;
    public static WaterMarkStoreFragment newInstance() {
        WaterMarkStoreFragment storeFragment = new WaterMarkStoreFragment();
        Bundle args = new Bundle();
        args.putString("title", "水印库");
        storeFragment.setArguments(args);
        return storeFragment;
    }

    private  JSONObject responseList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(REFRESH_ACTION);
        receiver = new RefreshBroadcastReceiver();
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    protected void refreshCardList() {
        doRequest(
                ListApi.watermark(getActivity(), new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Downloaded entries are inserted before doRefresh renders the response,
                        // the same order refreshDownloadList uses.
                        List<Card> cards = WaterMark.hasDownloadList(getActivity());
                        insertCards(cards);
                        responseList = response;
                        doRefresh(responseList);
                    }
                })
        );

    }


    /**
     * The store has no further pages, so loading more does nothing.
     */
    @Override
    protected void loadMoreCardList() {

    }

    @Override
    public void refresh() {
        showRefreshProgress();
        refreshCardList();
    }

    public void refreshDownloadList() {
        // Until a first response is cached, a broadcast falls back to a full network reload.
        if (responseList != null) {
            List<Card> cards = WaterMark.hasDownloadList(getActivity());
            insertCards(cards);
            doRefresh(responseList);
        } else {
            refreshCardList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    public class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDownloadList();
        }
    }

}
