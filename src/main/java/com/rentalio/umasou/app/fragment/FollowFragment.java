/*
 * Shows the card list for followed users, with a header view that follows an image post from
 * upload to sharing. Posting events arrive through the onEventMainThread handlers. A
 * PostingImageEvent shows the posting panel and previews the image, PostProgressEvent moves its
 * progress bar, and PostedImageEvent sends the post request. When the post succeeds, the posted
 * panel appears, the event is stored as the header's tag and the share info is fetched, and the
 * list reloads two seconds later. The share buttons read that tag to fill a share dialog for one
 * platform. A broadcast with action "log" also reloads the list; its receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.rentalio.umasou.app.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.api.PostApi;
import com.rentalio.umasou.app.event.PostProgressEvent;
import com.rentalio.umasou.app.event.PostedImageEvent;
import com.rentalio.umasou.app.event.PostingImageEvent;
import com.rentalio.umasou.app.util.CustomOneKeyShare;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends CardListFragment {

    /**
     * Header view holding both panels; its tag is the last PostedImageEvent, set only once the
     * post request succeeds, and the share buttons cast it back.
     */
    private View mShareView;

    /**
     * Created anew for each share and dismissed by whichever OneKeyShareCallback method fires.
     */
    private ProgressDialog mProgressDialog;
    private CardArrayAdapter mCardAdapter;
    /**
     * The "share" object from the detail response, null until the first one arrives; its "url"
     * goes to the share customization callback.
     */
    private JSONObject mShareInfo;
    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private LoginReceiver receiver;

    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any broadcast carrying action "log" reaches LoginReceiver and reloads the whole list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("log");

        receiver = new LoginReceiver();
        // Registered on the activity; onDestroy must unregister it, or the receiver outlives the
        // fragment.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void addHeaderView(LayoutInflater inflater) {
        // Builds the share header and puts it above the cards; every event handler below reads
        // mShareView, so it must exist before any posting event arrives.
        mShareView = initShareView(inflater);
        mListView.addHeaderView(mShareView);
    }

    /**
     * 分享
     */
    private View initShareView(LayoutInflater inflater) {
        // Inflated without a parent because the list view attaches it as a header.
        mShareView = inflater.inflate(R.layout.view_posted_share, null);

        // Cancel hides both panels but leaves the tag in place, so the last posted event stays
        // attached to the header.
        mShareView.findViewById(R.id.share_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareView.findViewById(R.id.share_posting).setVisibility(View.GONE);
                mShareView.findViewById(R.id.share_posted).setVisibility(View.GONE);
            }
        });

        // 朋友圈
        mShareView.findViewById(R.id.share_btn_pengyouquan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag and the posted panel are both set in the post success callback, so these
                // buttons act on the most recently posted image.
                PostedImageEvent data = (PostedImageEvent) mShareView.getTag();
                showOneKeyShare(WechatMoments.NAME, data);
            }
        });

        // 微信
        mShareView.findViewById(R.id.share_btn_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostedImageEvent data = (PostedImageEvent) mShareView.getTag();
                showOneKeyShare(Wechat.NAME, data);
            }
        });

        // 微博
        mShareView.findViewById(R.id.share_btn_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostedImageEvent data = (PostedImageEvent) mShareView.getTag();
                showOneKeyShare(SinaWeibo.NAME, data);
            }
        });

        // QQ
        mShareView.findViewById(R.id.share_btn_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostedImageEvent data = (PostedImageEvent) mShareView.getTag();
                showOneKeyShare(QQ.NAME, data);
            }
        });

        return mShareView;
    }

    /**
     * 分享对话框
     */
    private void showOneKeyShare(String platform, PostedImageEvent data) {
        // Cancelable so the user can back out if no share callback ever arrives.
        mProgressDialog = ProgressDialog.show(getActivity(), null, "正在跳转");
        mProgressDialog.setCancelable(true);

        final OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.ic_launcher, getActivity().getResources().getString(R.string.app_name));
        //标题
        Map<String, String> params = data.getParams();
        String dish = params.get("dish");
        String poiName = params.get("poiName");
        String comment = params.get("comment");
        oks.setTitle(dish);
        //分享链接
        oks.setTitleUrl(data.getMediaUrl());
        //分享内容
        oks.setText(poiName + "的" + dish + (TextUtils.isEmpty(comment) ? "" : ", " + comment));
        //设置本地图片路径
        oks.setImagePath(data.getImagePath());
        //网络图片
        oks.setImageUrl(data.getImageUrl());
        //设置连接url
        oks.setUrl(data.getMediaUrl());
        //设置经纬度
        oks.setLatitude((float) data.getExtraInfo().getImageLat());
        oks.setLongitude((float) data.getExtraInfo().getImageLng());
        //以对话框形式弹出
        oks.setSilent(false);
        // A platform is set only when one is given.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        //分享回调
        oks.setCallback(new OneKeyShareCallback(getActivity()));

        try {
            // With no share info yet an empty url is passed; if the object lacks "url", the
            // JSONException skips the customization and the share still opens.
            oks.setShareContentCustomizeCallback(new CustomOneKeyShare.OneKeyCustomizeContentCallback(mShareInfo != null ? mShareInfo.getString("url") : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        oks.show(getActivity());
    }

    /**
     * 分享回调
     */
    class OneKeyShareCallback implements PlatformActionListener {
        private Context context;

        public OneKeyShareCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            mProgressDialog.dismiss();
            if (SinaWeibo.NAME.equals(platform.getName())) {
                Toast.makeText(context, "微博分享成功", Toast.LENGTH_SHORT).show();
            } else if (Wechat.NAME.equals(platform.getName())) {
                Toast.makeText(context, "成功分享给微信好友", Toast.LENGTH_SHORT).show();
            } else if (WechatMoments.NAME.equals(platform.getName())) {
                Toast.makeText(context, "成功分享到微信朋友圈", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            mProgressDialog.dismiss();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the posting panel with the local image and scrolls to position 0 so the header is in
     * view.
     */
    public void onEventMainThread(PostingImageEvent event) {
        mShareView.findViewById(R.id.share_posting).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) mShareView.findViewById(R.id.share_image_posting);
        imageView.setImageURI(Uri.parse(event.getImagePath()));
        mListView.setSelection(0);

        // 通知媒体库扫描该图片
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(event.getImagePath())));
        getActivity().sendBroadcast(scanIntent);
    }

    /**
     * Moves the header's progress bar to the percentage in the event.
     */
    public void onEventMainThread(PostProgressEvent event) {
        NumberProgressBar progressBar = (NumberProgressBar) mShareView.findViewById(R.id.share_post_progress);
        progressBar.setProgress(event.getPercentage());
    }

    @Override
    public void onEventMainThread(final PostedImageEvent event) {
        TextView textView = (TextView) mShareView.findViewById(R.id.share_image_text);
        textView.setText("发布中...");


        doRequest(PostApi.doPost(getActivity(),
                event.getMediaID(), event.getParams(), new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                ImageView imageView = (ImageView) mShareView.findViewById(R.id.share_image_posted);
                imageView.setImageURI(Uri.parse(event.getImagePath()));
                mShareView.findViewById(R.id.share_posting).setVisibility(View.GONE);
                mShareView.findViewById(R.id.share_posted).setVisibility(View.VISIBLE);
                // From here on the share buttons have an event to share.
                mShareView.setTag(event);

                // Share info and the delayed reload need a non-empty data.mediaId; without one the
                // panel still shows but mShareInfo and the list stay as they were.
                if (response.has("data")) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("mediaId")) {
                            String mediaId = data.getString("mediaId");
                            if (!TextUtils.isEmpty(mediaId)) {
                                // 获取share分享信息
                                doRequest(ListApi.detail(getActivity(), mediaId, new BaseApi.Listener() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        if (response != null && response.has("additionalData")) {
                                            try {
                                                mShareInfo = response.getJSONObject("additionalData").getJSONObject("share");
                                                // Reloads the followed list two seconds later,
                                                // leaving the main thread free meanwhile. A JSON
                                                // failure skips the reload.
                                                mListView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refreshCardList();
                                                    }
                                                }, 2000);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * A null next url asks for the first page; doRefresh from the base class applies the response.
     */
    @Override
    protected void refreshCardList() {
        showProgress();
        mRefreshLayout.setRefreshing(true);

        // Shows the spinner before the request.
        doRequest(ListApi.follow(getActivity(), null, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doRefresh(response);
            }
        }));
    }


    @Override
    public void refresh() {
        refreshCardList();
    }

    /**
     * Requests the page at mNextUrl and lets doLoadMore append it.
     */
    @Override
    protected void loadMoreCardList() {
        showProgress();

        // Cleared before the request so that no second load starts while this one is pending.
        hasMore = false;
        doRequest(ListApi.follow(getActivity(), mNextUrl, new BaseApi.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                doLoadMore(response);
            }
        }));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate, after the base class's own teardown.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Ignores the intent's contents; any matching broadcast reloads from the first page.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCardList();
        }
    }
}
