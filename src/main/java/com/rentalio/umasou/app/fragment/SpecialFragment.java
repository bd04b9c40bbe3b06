/*
 * Loads one jump page through ListApi.jump and shows it without the action bar, optionally adding
 * a single query parameter to the url. The inherited url, param and additionalData fields carry
 * the page address, the extra parameter and the response's extra data.
 */
package com.rentalio.umasou.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;

import org.json.JSONObject;

public class SpecialFragment extends JumpFragment {

    /**
     * Stores the page address under the "url" argument key; arguments survive re-creation of the
     * fragment by the system, unlike constructor parameters.
     */
    public static JumpFragment newInstance(String url) {
        JumpFragment jumpFragment = new SpecialFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        jumpFragment.setArguments(args);
        return jumpFragment;
    }
    /**
     * 刷新
     */
    @Override
    protected void refreshCardList() {
        // The action bar stays hidden for this page, matching the doRefreshWithoutActionbar
        // rendering used on success.
        actionBarView.setVisibility(View.GONE);
        showProgress();
        //url加上参数
        String jumpUrl = url;
        // When param is set, exactly one query pair is appended as given; for param ("id", "7")
        // the request goes to url + "?id=7".
        if(param != null )
            jumpUrl = url + "?" + param.first + "=" + param.second;
        doRequest(
                ListApi.jump(getActivity(), jumpUrl, new BaseApi.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // additionalData is replaced from every response before rendering, and
                        // becomes null when the response lacks that key.
                        additionalData = response.optJSONObject("additionalData");
                        doRefreshWithoutActionbar(response);
                        dismissRefreshProgress();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure both the loading and the pull-to-refresh indicators are
                        // hidden so the screen does not stay busy.
                        Toast.makeText(getActivity(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                        dismissProgress();
                        dismissRefreshProgress();
                    }
                })
        );
    }
}
