/*
 * Builds and shows a bottom popup of actions for one media card: add to a list, favor or unfavor,
 * repost, send as a message, copy the link, and share to WeChat, WeChat Moments or Sina Weibo. The
 * popup is built on the first showWindow call and kept in a field; later calls only show it again.
 * Click handlers read the share, context and popup fields when they run. The context has to be an
 * Activity, and a BaseActivity for the favor calls, because the handlers cast it.
 */
package com.rentalio.umasou.app.widget;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.Request;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.RepostActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.card.MediaActionCard;
import com.rentalio.umasou.app.pojo.Share;
import com.rentalio.umasou.app.util.CustomOneKeyShare;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaSharePopuwindows {
	
	private Context context;
	
	/**
	 * Taken from the card once, in the constructor. The message and share handlers write the app
	 * slogan into its desc when desc is empty, so later actions see the slogan.
	 */
	private Share share;
	
	/**
	 * Null until the first showWindow call builds it, and reused after that.
	 */
	private PopupWindow popup;
	
	private MediaActionCard mediaActionCard;
	
	/**
	 * Reads the share from the card right away, so the card must not be null.
	 */
	public MediaSharePopuwindows(MediaActionCard mediaActionCard, Context context){
		this.share = mediaActionCard.getShare();
		this.mediaActionCard = mediaActionCard;
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	/**
	 * Handlers that are already built read this field on each click, so they use the new context.
	 * The layout keeps the context it was inflated with.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	public  void showWindow(final View parent){
		try {
			// The whole build runs once. If it throws before the assignment further down, popup
			// stays null and the next call tries again.
			if(popup == null){
				LayoutInflater layoutInflater 
			      = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
				View layout=layoutInflater.inflate(R.layout.popwindow_layout_media, null);
				// With no repost id, the views under may_hide are hidden.
				if(share.getRepostId() == null){
					layout.findViewById(R.id.may_hide).setVisibility(View.GONE);
				}
				layout.findViewById(R.id.pop_addlist).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,JumpActivity.class);
						intent.putExtra("url", UriApi.getMediaShareList(share.getRepostId()));
						intent.putExtra("title", "加入食单");
						((Activity)context).startActivity(intent);
						popup.dismiss();
					}
				});
				Log.i("DemoLog", "mediaActionCard.getFavor().getOn() : "+mediaActionCard.getFavor().getOn());
				// The label and handler come from the favor flag at build time: 0 shows "收藏" and
				// calls favor; any other value shows "已收藏" and calls unFavor.
				if(mediaActionCard.getFavor().getOn() == 0){
					((TextView)layout.findViewById(R.id.pop_collect_tv)).setText("收藏");
					layout.findViewById(R.id.pop_collect).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((BaseActivity)getContext()).doRequest(
								ActionApi.favor(getContext(), share.getRepostId(),"media",
										new BaseApi.Listener() {
											public void onResponse(JSONObject response) {
												if(response.optInt("succ") == 1){
													// The flag flips only when the server says so.
													mediaActionCard.getFavor().setOn(1);
													Toast.makeText(getContext(), "收藏成功", Toast.LENGTH_SHORT).show();
												}
												// The popup closes when the response arrives,
												// whether or not it reports success.
												popup.dismiss();
											}
								}));
						}
					});
				}else{
					((TextView)layout.findViewById(R.id.pop_collect_tv)).setText("已收藏");
					layout.findViewById(R.id.pop_collect).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((BaseActivity)getContext()).doRequest(
								ActionApi.unFavor(getContext(), share.getRepostId(),"media",
										new BaseApi.Listener() {
											public void onResponse(JSONObject response) {
												// optInt returns 0 when "succ" is missing, so a
												// response without that key counts as a failure.
												if(response.optInt("succ") == 1){
													mediaActionCard.getFavor().setOn(0);
													Toast.makeText(getContext(), "取消收藏成功", Toast.LENGTH_SHORT).show();
												}
												popup.dismiss();
											}
								}));
						}
					});
				}
				
				
				
				
				//食色
				layout.findViewById(R.id.pop_shise).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Passes the repost id, which may be null, on to the repost screen.
						Intent intent = new Intent(context,RepostActivity.class);
						intent.putExtra("repostId", share.getRepostId());
						((Activity)context).startActivity(intent);
						popup.dismiss();
					}
				});
				//短信
				layout.findViewById(R.id.pop_mail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Before it opens the contact list, it saves the description and link
						// under "words" in the "repostWords" preferences.
						SharedPreferences preferences = getContext().getSharedPreferences("repostWords", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						try {
							// The catch covers a failure while the slogan string is read; the
							// description then stays as it was.
							if(share.getDesc() == null || share.getDesc().equals("")){
								share.setDesc(context.getResources().getString(R.string.app_slogan));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						editor.putString("words", share.getDesc()+" "+share.getUrl());
						// commit writes synchronously, so the value is stored before the next
						// activity starts.
						editor.commit();
						Map<String,String> params = new HashMap<String,String>();
						// Title and link are encoded with Uri.encode, then passed as GET
						// parameters on the message URI for this repost.
						params.put("url", Uri.encode(share.getUrl()));
						params.put("title", Uri.encode(share.getTitle()));
						Intent intent = new Intent(getContext(), JumpActivity.class);
						intent.putExtra("url", FinalRequest.with(context).setParams(params).requestUrl(Request.Method.GET, UriApi.getUserMsgUri(share.getRepostId())));
						intent.putExtra("title", "联系人");
						getContext().startActivity(intent);
						popup.dismiss();
					}
				});
				//复制链接
				layout.findViewById(R.id.pop_link).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no link, the click does nothing and the popup stays open.
						if(share != null && share.getUrl() != null){
							ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setText(share.getUrl());
							Toast.makeText(getContext(), "复制成功", Toast.LENGTH_LONG).show();
							popup.dismiss();
						}
					}
				});
				//微信
				layout.findViewById(R.id.pop_chat).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(share != null){
							try {
								// Each share button builds its own OnekeyShare with title, text,
								// image and link, and they differ only in the platform name. If
								// any step throws, the trace is printed and the popup stays open,
								// because dismiss comes last in the try.
								OnekeyShare oks = new OnekeyShare();
								oks.setTitle(share.getTitle());
								if(share.getDesc() == null || share.getDesc().equals("")){
									share.setDesc(context.getResources().getString(R.string.app_slogan));
								}
								oks.setText(share.getDesc());   		
								oks.setImageUrl(share.getPic());
								oks.setUrl(share.getUrl());
								oks.setSilent(false);
								oks.setCallback(new CustomOneKeyShare.OneKeyShareCallback(getContext()));
								oks.setShareContentCustomizeCallback(new CustomOneKeyShare.OneKeyCustomizeContentCallback(share.getUrl()));
								oks.initSDK(getContext());
								oks.platformShare("Wechat");
								popup.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					}
				});
				//朋友圈
				layout.findViewById(R.id.pop_we).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(share != null){
							try {
								OnekeyShare oks = new OnekeyShare();
								oks.setTitle(share.getTitle());
								if(share.getDesc() == null || share.getDesc().equals("")){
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
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					}
				});
				//新浪
				layout.findViewById(R.id.pop_sina).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(share != null){
							try {
								OnekeyShare oks = new OnekeyShare();
								oks.setTitle(share.getTitle());
								if(share.getDesc() == null || share.getDesc().equals("")){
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
								// This toast appears as soon as platformShare returns, before the
								// share callback reports any result.
								Toast.makeText(getContext(), "成功转发到新浪微博", Toast.LENGTH_LONG).show();
								popup.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					}
				});
				//取消
				layout.findViewById(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popup.dismiss();
					}
				});
				// Full width, with a height of 280 dp converted to pixels.
				popup = new PopupWindow(layout,LayoutParams.FILL_PARENT,BaseMatchaCard.dip2px(getContext(), 280));
				popup.setAnimationStyle(R.style.AnimationPopup);
				// Focusable lets the popup take key events, and outside touch lets a tap beyond
				// its bounds close it.
				popup.setFocusable(true);
				popup.setOutsideTouchable(true);
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});
				// On older Android versions, a PopupWindow needs a non-null background to close on
				// outside touches or the back key.
				popup.setBackgroundDrawable(new BitmapDrawable());
				popup.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches outside the window close it and are consumed; all other events
						// go on to the layout.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							popup.dismiss();
							return true;
						}
						return false;
					}
				});
			}
			// Skips showWhen the popup is already showing, so it is never shown twice. Otherwise
			// it anchors at the bottom center of the parent's window with no offset.
			if(!popup.isShowing()){
				popup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
