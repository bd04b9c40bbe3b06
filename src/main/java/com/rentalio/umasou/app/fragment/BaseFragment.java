/*
 * A base fragment that adds three things: action bar title setting, request dispatch tagged with
 * the subclass's simple class name, and visibility plus page analytics that follow onResume and
 * onPause. onPause cancels all queued requests carrying that tag, so requests sent through
 * doRequest stop once the fragment pauses.
 */
package com.rentalio.umasou.app.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.network.GsonRequest;
import com.rentalio.umasou.app.network.NetworkManager;
import com.rentalio.umasou.app.util.StringHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {
    protected String url;
    protected int frag;

    /**
     * Set to true in onResume and false in onPause. isVisiable also reports false while the
     * fragment is hidden.
     */
    private boolean visiable;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFrag() {
        return frag;
    }

    public void setFrag(int frag) {
        this.frag = frag;
    }

    public boolean isVisiable() {
        return isHidden() ? false : visiable;
    }

    public void setVisiable(boolean visiable) {
        this.visiable = visiable;
    }

    /**
     * Does nothing for an empty or null title or when the host is not a BaseActivity. Otherwise
     * the title goes through StringHelper.nameLimit first.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)
                && getActivity() instanceof BaseActivity) {
            ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(StringHelper.nameLimit(title));
        }
    }

    protected void doRequest(GsonRequest request) {
        // Uses the tag that onPause cancels by. Two instances of the same class share one tag.
        request.setTag(this.getClass().getSimpleName());
        NetworkManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    protected void doRequest(CustomRequest request) {
        request.setTag(this.getClass().getSimpleName());
        NetworkManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        setVisiable(true);
        // The null check lets a subclass turn off page tracking by returning null from
        // getPageTrackFlag.
        if (getPageTrackFlag() != null) {
            MobclickAgent.onPageStart(getPageTrackFlag());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisiable(false);
        if (getPageTrackFlag() != null) {
            MobclickAgent.onPageEnd(getPageTrackFlag());
        }
        NetworkManager.getInstance(getActivity()).getRequestQueue().cancelAll(this.getClass().getSimpleName());
    }

    /**
     * 数据统计页面标识
     */
    protected String getPageTrackFlag() {
        // Defaults to the simple class name, the same string used as the request tag.
        return getClass().getSimpleName();
    }
}
