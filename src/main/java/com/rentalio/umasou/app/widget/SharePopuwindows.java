/*
 * Shows a bottom sheet of share actions for one Share object and carries each action out. The
 * first showWindow call inflates the layout, attaches a click listener to each button and builds
 * the PopupWindow. Later calls reuse that window and only show it if it is hidden. The repost
 * button sends a request through the hosting BaseActivity, and the mail button saves the share
 * text to preferences and opens JumpActivity. The link button copies the URL, three buttons hand
 * the share to OnekeyShare for a named platform, and cancel closes the sheet; the listeners read
 * the shared popup and share fields at click time.
 */
package com.rentalio.umasou.app.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.Request;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.pojo.Share;
import com.rentalio.umasou.app.util.CustomOneKeyShare;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePopuwindows {

    /**
     * Null until the first showWindow call builds it; every button listener dismisses through this
     * field, and it is set before the sheet can be shown or clicked.
     */
    private PopupWindow popup;
    /**
     * Held by reference, so when the mail and platform-share listeners write the app slogan into
     * an empty description, the caller's Share object changes too.
     */
    private Share share;
    private Context context;

    public Context getContext() {
        return context;
    }

    /**
     * Listeners read the context when clicked, so later clicks use a context set here, while an
     * already built popup keeps the views inflated from the earlier one.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public SharePopuwindows(Share share, Context context) {
        super();
        this.share = share;
        this.context = context;
    }


    /**
     * relativeView serves only as the anchor for showAtLocation, with the sheet pinned to the
     * bottom centre; any exception while building or showing is printed and swallowed, and the
     * popup is then not shown.
     */
    public void showWindow(View relativeView) {
        try {
            // Built once: the may_hide visibility and all listeners are fixed on the first call
            // and never revisited.
            if (popup == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popwindow = inflater.inflate(R.layout.popwindow_layout, null);

                // Without a repost id, the view with id may_hide is removed from the layout.
                if (null == share.getRepostId()) {
                    popwindow.findViewById(R.id.may_hide).setVisibility(View.GONE);
                }

                // The context must be a BaseActivity, whose doRequest sends the request
                // ActionApi.repost builds for the repost id; this cast runs at click time, outside
                // the try in showWindow.
                popwindow.findViewById(R.id.pop_shise).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((BaseActivity) getContext()).doRequest(ActionApi.repost(getContext(), share.getRepostId(), new BaseApi.Listener() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // A response without a succ key is ignored and the sheet stays
                                // open.
                                if (response.has("succ")) {
                                    try {

                                        // succ counts as success whether it arrives as the number
                                        // 1 or the string "1"; for example {"succ":0,"msg":"m"}
                                        // toasts m, while a missing msg throws JSONException,
                                        // which is printed, and the sheet is not dismissed.
                                        if (1 == response.getInt("succ") || response.getString("succ").equals("1")) {
                                            Toast.makeText(getContext(), "转发成功", Toast.LENGTH_LONG).show();
                                        } else {
                                            String notifyWords = response.getString("msg");
                                            Toast.makeText(getContext(), notifyWords, Toast.LENGTH_LONG).show();
                                        }
                                        popup.dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }));
                    }
                });
                popwindow.findViewById(R.id.pop_mail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // commit writes synchronously, so the text is stored before JumpActivity
                        // starts; with description "Hi" and URL "u" the saved words are "Hi u".
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("repostWords", Context.MODE_PRIVATE).edit();
                        try {
                            // A null or empty description is replaced with the app slogan on the
                            // Share itself, so later shares from this sheet send the slogan as
                            // well.
                            if(share.getDesc()==null||share.getDesc().equals(""))
                            {
                                share.setDesc(context.getResources().getString(R.string.app_slogan));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        editor.putString("words", share.getDesc() + " " + share.getUrl());
                        editor.commit();

                        Map<String, String> params = new HashMap<String, String>();
                        // Both values are percent-encoded with Uri.encode before FinalRequest adds
                        // them as parameters of a GET request.
                        params.put("url", Uri.encode(share.getUrl()));
                        params.put("title", Uri.encode(share.getTitle()));

                        Intent intent = new Intent(getContext(), JumpActivity.class);
                        // The extra is the complete GET URL for the repost id's user-message
                        // address, carrying the encoded url and title parameters.
                        intent.putExtra("url", FinalRequest.with(context).setParams(params).requestUrl(Request.Method.GET, UriApi.getUserMsgUri(
                                share.getRepostId()
                        )));
                        intent.putExtra("title", "联系人");
                        getContext().startActivity(intent);
                        popup.dismiss();
                    }
                });

                popwindow.findViewById(R.id.pop_link).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no share or no URL nothing is copied and the sheet stays open.
                        if (share == null || share.getUrl() == null) return;
                        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(share.getUrl());
                        Toast.makeText(getContext(), "复制成功", Toast.LENGTH_LONG).show();
                        popup.dismiss();
                    }
                });

                popwindow.findViewById(R.id.pop_chat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A null share does nothing; any exception from OnekeyShare is printed and
                        // also skips the dismiss, leaving the sheet open.
                        if (share != null) {

                            try {
                                OnekeyShare oks = new OnekeyShare();
                                oks.setTitle(share.getTitle());

                                    // Same slogan fallback as the mail button, also written back
                                    // into the Share.
                                    if(share.getDesc()==null||share.getDesc().equals(""))
                                    {
                                        share.setDesc(context.getResources().getString(R.string.app_slogan));
                                    }

                                oks.setText(share.getDesc());
                                oks.setImageUrl(share.getPic());
                                oks.setUrl(share.getUrl());
                                oks.setSilent(false);
                                // Result reporting and per-platform content tweaks are left to the
                                // CustomOneKeyShare callbacks, the second one given the share URL.
                                oks.setCallback(new CustomOneKeyShare.OneKeyShareCallback(getContext()));
                                oks.setShareContentCustomizeCallback(new CustomOneKeyShare.OneKeyCustomizeContentCallback(share.getUrl()));
                                // initSDK runs with the current context on every click, just
                                // before platformShare.
                                oks.initSDK(getContext());
                                // The platform name is the only difference from the WechatMoments
                                // and SinaWeibo buttons below, which repeat these steps.
                                oks.platformShare("Wechat");

                                 popup.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                popwindow.findViewById(R.id.pop_we).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (share != null) {

                            try {
                                OnekeyShare oks = new OnekeyShare();
                                oks.setTitle(share.getTitle());
                                if(share.getDesc()==null||share.getDesc().equals(""))
                                {
                                    share.setDesc(context.getResources().getString(R.string.app_slogan));
                                }


                                oks.setText(share.getDesc());
                                oks.setImageUrl(share.getPic());
                                oks.setUrl(share.getUrl());
                                oks.setSilent(false);
                                oks.setCallback(new CustomOneKeyShare.OneKeyShareCallback(getContext()));
                                oks.setShareContentCustomizeCallback(new CustomOneKeyShare.OneKeyCustomizeContentCallback(share.getUrl()));
                                oks.initSDK(getContext());
                                oks.platformShare("WechatMoments");

                                popup.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                popwindow.findViewById(R.id.pop_sina).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (share != null) {

                            try {
                                OnekeyShare oks = new OnekeyShare();
                                oks.setTitle(share.getTitle());

                                if(share.getDesc()==null||share.getDesc().equals(""))
                                {
                                    share.setDesc(context.getResources().getString(R.string.app_slogan));
                                }


                                oks.setText(share.getDesc());
                                oks.setImageUrl(share.getPic());
                                oks.setUrl(share.getUrl());
                                oks.setSilent(false);
                                oks.setCallback(new CustomOneKeyShare.OneKeyShareCallback(getContext()));
                                oks.setShareContentCustomizeCallback(new CustomOneKeyShare.OneKeyCustomizeContentCallback(share.getUrl()));
                                oks.initSDK(getContext());
                                oks.platformShare("SinaWeibo");

                                // This toast is shown as soon as platformShare returns, before the
                                // share callback reports any result.
                                Toast.makeText(getContext(), "成功转发到新浪微博", Toast.LENGTH_LONG).show();
                                popup.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                popwindow.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });


                // Full width and 280 dp high, converted to pixels for the current density by
                // BaseMatchaCard.dip2px.
                popup = new PopupWindow(popwindow, ViewGroup.LayoutParams.MATCH_PARENT, BaseMatchaCard.dip2px(getContext(), 280));
                popup.setAnimationStyle(R.style.AnimationPopup);
                // Focus, outside touch and the empty BitmapDrawable background set below let
                // touches outside the sheet reach it as ACTION_OUTSIDE events.
                popup.setFocusable(true);
                popup.setOutsideTouchable(true);
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
                popup.setBackgroundDrawable(new BitmapDrawable());
                //outside touch can dismiss the PopupWindow
                popup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Only outside touches are consumed; every other event returns false so
                        // the buttons inside still get their clicks.
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            popup.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // A second call while the sheet is visible does nothing.
            if (!popup.isShowing()) {
                popup.showAtLocation(relativeView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
