/*
 * Builds the custom top bar that fragments of this app draw in place of the activity's app bar.
 * The frag value picks one of several layouts in initMyActionBar, and refreshActionbar later fills
 * that same bar from a server response's additionalData object. The overflow button opens a
 * ListPopupWindow: either a fixed menu of app screens, or a menu whose titles loadMoreInfo derives
 * from additionalData and whose taps initMenuWindows turns into screen launches, share windows,
 * delete requests or edit screens. A title tap can open a list of titleOptions that reloads the
 * page or opens a new one, and it stores the last chosen listing in SharePerferenceUtil.
 * Subclasses supply the cards whose values a submit button posts.
 */
package com.rentalio.umasou.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.AccountActivity;
import com.rentalio.umasou.app.activity.EditTextActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MultiPostActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.activity.SettingActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.card.EditAbleCard;
import com.rentalio.umasou.app.card.SListEditCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.pojo.Share;
import com.rentalio.umasou.app.util.SharePerferenceUtil;
import com.rentalio.umasou.app.widget.ArrayAdapter;
import com.rentalio.umasou.app.widget.SharePopuwindows;

import it.gmariotti.cardslib.library.internal.Card;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must call initMyActionBar with their inflated view before any other bar method has an
 * effect, and must supply getCards for the submit button that refreshActionbar can add.
 */
public abstract class ActionbarFragment extends BaseFragment {

	protected static final int DEFAULT_FRAG_CONTROL = 0;
	/**
	 * Stays null until initMyActionBar runs. setTitle and refreshActionbar check for null and do
	 * nothing before then.
	 */
	protected View actionBarView;
	/**
	 * Kept in a field rather than a local so that a second tap on the title finds the open popup
	 * and dismisses it instead of opening another.
	 */
	protected ListPopupWindow lpw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app bar is hidden because this fragment draws its own bar.
		if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
	}
	/**
	 * Writes into the custom bar's title view. Before initMyActionBar has run, the call is
	 * silently ignored.
	 */
	@Override
	public void setTitle(String _title) {
		if (actionBarView != null) {
			TextView title = (TextView) actionBarView
					.findViewById(R.id.action_bar_title);
			title.setText(_title);

		}
	}

	/**
	 * Layouts by frag: 0 is a back button labelled from the fragment arguments, 1 is the saved
	 * city plus a search icon, 2 is a fixed title, 3 is the message centre with a mark-read
	 * button, and 4 is the user's name plus a fixed overflow menu. Any other value leaves the bar
	 * as inflated.
	 */
	public void initMyActionBar(View view) {
		// Must run before setTitle effects, showSpinner or refreshActionbar; showSpinner
		// dereferences actionBarView without a check.
		actionBarView = (RelativeLayout) view.findViewById(R.id.top_my_bar);
		TextView title = (TextView) actionBarView.findViewById(R.id.action_bar_title);
		final TextView rightText = (TextView) actionBarView
				.findViewById(R.id.action_bar_right_text);
		ImageView rightImg = (ImageView) actionBarView
				.findViewById(R.id.action_bar_right_img);
		
		switch (frag) {
			case 0:
				view.findViewById(R.id.action_bar_title).setVisibility(View.GONE);
				view.findViewById(R.id.back_layout).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.back_title)).setText(getArguments().getString("title"));
				view.findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only AlbumFragment gets a custom exit animation.
						// overridePendingTransition must come right after finish so that it
						// applies to this close.
						if (ActionbarFragment.this instanceof AlbumFragment) {
							getActivity().finish();
							getActivity().overridePendingTransition(R.anim.in_fade, R.anim.out_from_top);
						} else {
							getActivity().finish();
						}
						
					}
				});
				rightImg.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_more));
				showSpinner(false);
				break;
			case 1:
				// The city title is set only when a non-empty city is saved. Otherwise the
				// layout's default title stays.
				if(SharePerferenceUtil.getCurrentCity(getActivity()) != null && !SharePerferenceUtil.getCurrentCity(getActivity()).equals(null) && !SharePerferenceUtil.getCurrentCity(getActivity()).equals(""))
					title.setText(SharePerferenceUtil.getCurrentCity(getActivity()));
				
				rightImg.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_search));
				rightImg.setVisibility(View.VISIBLE);
				rightImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The search screen is the generic JumpActivity, loaded with the search
						// URI and a title.
						Intent searchIntent = new Intent(getActivity(), JumpActivity.class);
						searchIntent.putExtra("url", UriApi.getSearchUri());
						searchIntent.putExtra("title", "搜索");
						searchIntent.putExtra("search", "搜索");
						startActivity(searchIntent);
					}
				});
				showSpinner(true);
				break;
			case 2:
				((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText("最新动态");
				showSpinner(true);
				break;
			case 3:
				((TextView) actionBarView.findViewById(R.id.action_bar_title)).setText("消息中心");
				rightText.setVisibility(View.VISIBLE);
				rightText.setText("朕已阅");
				// The mark-read text starts red while there are unread messages and black when the
				// count is zero. A successful read request turns it black without re-reading the
				// count.
				if (MainActivity.getUreadCount() == 0) {
					rightText.setTextColor(getResources().getColor(R.color.common_black));
				}else {
					rightText.setTextColor(getResources().getColor(R.color.shise_red));
				}
				rightText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// doRequest receives the request that ActionApi.read builds. Only the
						// success listener changes the colour, so a failed request leaves the text
						// red.
						doRequest(ActionApi.read(getActivity(), new BaseApi.Listener() {

							@Override
							public void onResponse(JSONObject response) {
								rightText.setTextColor(getResources().getColor(R.color.common_black));	
							}
						}));
						
					}
				});
				showSpinner(false);
				break;
			case 4:
				if (Constants.CURRENT_MAN_NAME != null
						&& !Constants.CURRENT_MAN_NAME.equals("")) {
					((TextView) actionBarView
							.findViewById(R.id.action_bar_title)).setText(Constants.CURRENT_MAN_NAME);
				}
				rightImg.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_action_more));
				rightImg.setVisibility(View.VISIBLE);
				// Case 4 hides the spinner before wiring the menu. The menu is rebuilt on every
				// tap, so no popup state is kept between taps.
				showSpinner(false);
				rightImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Fixed menu entries: title plus the action handled in initMenuWindows
						JSONObject fixObject = new JSONObject();
						try {
							JSONArray fixdata = new JSONArray();
							// Each entry pairs a visible title with a fixaction key. The item
							// listener in initMenuWindows compares against exactly these four
							// keys.
							fixdata.put(getfixJSONObject("水印库", "watermark"));
							fixdata.put(getfixJSONObject("设置", "setting"));
							fixdata.put(getfixJSONObject("账号", "account"));
							fixdata.put(getfixJSONObject("反馈", "feedback"));
							fixObject.put("type", "fix");
							fixObject.put("fixdata", fixdata);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A null holder is fine here, because the "fix" type sends initMenuWindows
						// down the branch that never reads the holder.
						initMenuWindows(actionBarView, fixObject, null);
						
					}
				});
				
				break;
			default:
				break;
		}
	}
	

	/**
	 * Two modes: when type is "fix", the menu comes only from fixdata. Otherwise the titles and
	 * kinds come from the holder that loadMoreInfo built from the same additionalData, and
	 * additionalData is read again on each tap to find the APIs to call. The popup is anchored to
	 * the bar's right icon.
	 */
	public void initMenuWindows(View actionBarView, final JSONObject additionalData,final MoreInfoHolder holder) {
		try {
		ImageView rightImg = (ImageView) actionBarView
				.findViewById(R.id.action_bar_right_img);
		if (additionalData.has("type") && additionalData.getString("type").equals("fix")) {
			ListPopupWindow menu = new ListPopupWindow(getActivity());
			 JSONArray array = additionalData.optJSONArray("fixdata");
			 
			 // titles and actions are parallel arrays, so a tapped position indexes both. An entry
			 // missing a key gets "" from optString, which matches no action, so tapping it does
			 // nothing.
			 String[] titles = new String[array.length()];
			 final String[] actions = new String[array.length()];
			 for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String title =obj.optString("title");
				titles[i]  =title;
				String action = obj.optString("fixaction");
				actions[i] = action;
			}
		    
			menu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_simple_text, R.id.text_title,
					titles));
			
			
			menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					String action = actions[position];
					if (action.equals("watermark")) {
						startActivity(new Intent(getActivity(),WaterMarkStoreActivity.class));
					}else if (action.equals("setting")) {
						Intent settingIntent = new Intent(getActivity(),SettingActivity.class);
						startActivity(settingIntent);
					}else if (action.equals("account")) {
						startActivity(new Intent(getActivity(),AccountActivity.class));
					}else if (action.equals("feedback")) {
						Intent session = new Intent(getActivity(),SessionActivity.class);
						session.putExtra("uid", "u_HT20fSg9XO");
						session.putExtra("title", "食色君");
						startActivity(session);
					}
					
					
				}
			});
			menu.setAnchorView(rightImg);
			// Both menus take their width from BaseMatchaCard.dip2px with 120. The anchor sets
			// where the popup opens.
			menu.setWidth(BaseMatchaCard.dip2px(getActivity(), 120));
			menu.show();
		}else {
		
		// With no holder, the non-fix mode has nothing to show and returns before touching the
		// icon.
		if (holder == null) {
			return;
		}
		final List<String> titles = holder.titles;
		final Map<String, String> map = holder.map;
		// INVISIBLE rather than GONE keeps the icon's space in the bar, so the title layout does
		// not shift when the menu is empty.
		if (titles.size() == 0) {
			rightImg.setVisibility(View.INVISIBLE);
		} else {
	
			ListPopupWindow menu = new ListPopupWindow(getActivity());
			menu.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_simple_text, R.id.text_title,
					titles));
			menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String title = titles.get(position);
					// The kind comes from the map by title. Rows with the same title therefore
					// share one kind.
					String kind = map.get(titles.get(position));
					
					try {
						String api_edit = "";
						String api_del = "";
						String api_ord = "";
						// APIs are gathered from menu.data on every tap: typed "edit" and "del"
						// entries fill api_edit and api_del, and each untyped entry's detail.api
						// overwrites api_ord, so api_ord holds the last one's value. An untyped
						// entry without a detail object throws and ends the tap in the catch
						// below.
						if (additionalData.has("menu") && additionalData.getJSONObject("menu").has("data") 
								&& additionalData.getJSONObject("menu").getJSONArray("data") != null) {
							JSONArray jsonArray = additionalData.getJSONObject("menu").getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								 
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								if (!jsonObject.has("type")) {
									Detail detail = new Gson().fromJson(jsonObject.getJSONObject("detail").toString(), Detail.class);
									api_ord = detail.getApi();
								}else {
									if (jsonObject.optString("type").equals("edit")) {
										api_edit = jsonObject.optString("api");
									}else if (jsonObject.optString("type").equals("del")) {
										api_del = jsonObject.optString("api");
									}

								}
								
							}
						}
							
					
						// For jumpItem, an invite object takes precedence. Without one, the tapped
						// title decides between creating a list and editing one.
						if (kind.equals("jumpItem")) {
							if (additionalData.has("invite") && additionalData.getJSONObject("invite") != null) {
								JSONObject inviteInfo = additionalData.getJSONObject("invite");
								Intent intent = new Intent(getActivity(), JumpActivity.class);
								JSONObject detail = inviteInfo.getJSONObject("detail");
								Log.d("testUrl", detail.toString());
								intent.putExtra("url", detail.getString("api"));
								intent.putExtra("title", detail.getString("title"));
								startActivity(intent);
							}else {
								if (title.equals("新建食单")) {
									String createApi = additionalData.getString("createApi");
									Action action = new Action();
									action.setApi(createApi);
									action.setPlaceHolder("请输入食单的标题");
									action.setTitle("新建食单");
									// EditTextActivity gets an Action that carries createApi plus
									// its prompt and title, and "key" names the field to fill. It
									// is started for a result with EDIT_REQUEST.
									Intent intent = new Intent(getActivity(),EditTextActivity.class);
									intent.putExtra("editAction", action);
									intent.putExtra("key", "title");
									startActivityForResult(intent, EditTextActivity.EDIT_REQUEST);
									
								}else if (title.equals("修改食单")) {
									JSONObject editDetail = additionalData.getJSONObject("editDetail");
									if (editDetail.getString("type").equals("SListEdit")) {
										Intent intent = new Intent(getActivity(), JumpActivity.class);
										intent.putExtra("url", editDetail.getString("api"));
										intent.putExtra("title", editDetail.getString("title"));
										startActivity(intent);
									}
									
								}
							}
							
						}else if (kind.equals("editItem")) {
							// Editing prefers the menu's edit API, which opens MultiPostActivity
							// in edit mode for objectId. With no edit API it falls back to the
							// editDetail page, but only when that page's type is SListEdit.
							if(!TextUtils.isEmpty(api_edit)){
								Intent intent = new Intent(getActivity(),MultiPostActivity.class);
								intent.putExtra("edit", true);
								intent.putExtra("mediaId", additionalData.optString("objectId"));
								intent.putExtra("getData", api_edit);
								intent.putExtra("title", getResources().getString(R.string.action_edit));
								startActivityForResult(intent, MultiPostActivity.SAVE_REQUEST);
							}else {
								JSONObject editDetail = additionalData.getJSONObject("editDetail");
								if (editDetail.getString("type").equals("SListEdit")) {
									Intent intent = new Intent(getActivity(), JumpActivity.class);
									intent.putExtra("url", editDetail.getString("api"));
									intent.putExtra("title", editDetail.getString("title"));
									startActivity(intent);
								}
							}
							
						}else if (kind.equals("shareItem")) {
							// The share payload is parsed with Gson into Share. The window is
							// anchored to the activity's bottom_view, which must exist in the
							// hosting layout.
							if (additionalData.has("share")) {
								Share share = new Gson().fromJson(additionalData.getJSONObject("share").toString(), Share.class);
								SharePopuwindows spw = new SharePopuwindows(share, getActivity());
								spw.showWindow(getActivity().findViewById(R.id.bottom_view));
							}
						}else if (kind.equals("removeItem")) {
							// Without a del API the tap does nothing. Otherwise a confirmation
							// dialog is shown first.
							if(!TextUtils.isEmpty(api_del)){
								final String api_del_temp= api_del;
								AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
								// The positive slot carries the cancel label and only dismisses.
								// The negative slot carries the delete label and sends the
								// request. On success the page shows a toast and closes its
								// activity.
								builder.setMessage("确认删除").setTitle("提示").setPositiveButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
									}
								}).setNegativeButton("删除", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doRequest(ActionApi.doAction(getActivity(), api_del_temp, new BaseApi.Listener() {
											
											@Override
											public void onResponse(JSONObject response) {
												Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
												getActivity().finish();
											}
										}));
										
									}
								}).create().show();
							}
						
						}else if (kind.equals("orderItem")) {
                            // Every orderItem row opens the api_ord gathered above, titled with
                            // the row's own title.
                            Intent intent = new Intent(getActivity(), JumpActivity.class);
							intent.putExtra("url", api_ord);
							intent.putExtra("title", title);
							startActivity(intent);
						}
						
						
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				
					
				}
			});
			menu.setAnchorView(rightImg);
			menu.setWidth(BaseMatchaCard.dip2px(getActivity(), 120));
			menu.show();
		}
		}
		
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Builds the menu titles and maps each title to the kind of action it triggers
	public MoreInfoHolder loadMoreInfo(JSONObject  additionalData) {

		// Order of titles: typed del, edit and share entries from menu.data first, then at most
		// one jump entry, then share if it is still missing, then a delete entry, then untyped
		// menu entries. For example, data [{type:"edit"}, {title:"A", detail:{...}}] plus a share
		// object gives ["编辑", "分享", "A"].
		List<String> titles = new ArrayList<String>();
		Map<String, String> map = new HashMap<String, String>();
		if (additionalData != null) {
			try {
				if (additionalData.has("menu") && additionalData.getJSONObject("menu").getJSONArray("data") != null) {
					JSONArray jsonArray = additionalData.getJSONObject("menu").getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						 
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.optString("type").equals("del")) {
							titles.add("删除");
							map.put("删除", "removeItem");
							
						}else if (jsonObject.optString("type").equals("edit")) {
							titles.add("编辑");
							map.put("编辑", "editItem");
	
						}else if(jsonObject.optString("type").equals("share")) {
							titles.add("分享");
							map.put("分享", "shareItem");
  
						}
						
					}
				}
				// Only one jump entry is added. createApi beats invite, and invite beats an
				// SListEdit editDetail, which also needs canEdit to be present.
				if (additionalData.has("createApi")) {
					titles.add("新建食单");
					map.put("新建食单", "jumpItem");
				}else if (additionalData.has("invite")) {
					titles.add((additionalData.getJSONObject("invite")).getString("title"));
					map.put(additionalData.getJSONObject("invite").getString("title"), "jumpItem");
				}else if (additionalData.has("canEdit")  && additionalData.has("editDetail") && additionalData.getJSONObject("editDetail").getString("type").equals("SListEdit")) {
					titles.add((additionalData.getJSONObject("editDetail")).getString("title"));
					map.put(additionalData.getJSONObject("editDetail").getString("title"), "jumpItem");
				}
				
				// This scan stops a top-level share object from adding a second share row when
				// menu.data already had one.
				boolean has = false;
				for (int i = 0; i < titles.size(); i++) {
					if (titles.get(i).equals("分享")) {
						has = true;
   
					}
				}
				if (!has &&  additionalData.has("share") && additionalData.getJSONObject("share") != null) {
					titles.add("分享");
					map.put("分享", "shareItem");
				}
				// Delete is added only when canEdit is the string "1". If menu.data also had a del
				// entry, "删除" appears twice, and both rows map to removeItem.
				if (additionalData.has("deleteApi") && additionalData.has("canEdit") &&"1".equals(additionalData.optString("canEdit"))) {
					titles.add("删除");
					map.put("删除", "removeItem");
				}
			
				
				// Untyped entries are added only when they have a title. Their API is found later
				// by initMenuWindows rather than stored here.
				if (additionalData.has("menu") && additionalData.getJSONObject("menu").getJSONArray("data") != null) {
					JSONArray _jsonArray = additionalData.getJSONObject("menu").getJSONArray("data");
					for (int index = 0; index < _jsonArray.length(); index++) {
						
						if (!_jsonArray.getJSONObject(index).has("type") && _jsonArray.getJSONObject(index).has("title")) {
							titles.add(_jsonArray.getJSONObject(index).getString("title"));
							map.put(_jsonArray.getJSONObject(index).getString("title"), "orderItem");
						}
						
					}
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		MoreInfoHolder holder = new MoreInfoHolder();
		holder.titles = titles;
		holder.map = map;
		return holder;
	}
    
	/**
	 * titles holds the display order that the popup adapter uses. map gives each title its kind,
	 * one of removeItem, editItem, shareItem, jumpItem or orderItem, which initMenuWindows
	 * switches on.
	 */
	private class MoreInfoHolder {
		public List<String> titles;
   
		public Map<String, String> map;
	}
	
	
	/**
	 * The keys written here, title and fixaction, are the ones the fix branch of initMenuWindows
	 * reads back.
	 */
	public JSONObject getfixJSONObject(String title, String action) throws JSONException {
		JSONObject dataObj = new JSONObject();
		dataObj.put("title", title);
		dataObj.put("fixaction", action);
		return dataObj;
	}

	public void showSpinner(boolean show) {
		// Layouts without a spinner_img view are tolerated, so the call is a no-op for them.
		View view = actionBarView.findViewById(R.id.spinner_img);
		if (view != null) {
			if (!show)
				view.setVisibility(View.GONE);
			else
				view.setVisibility(View.VISIBLE );
		}
		
	}

	/**
	 * Applies a server response to the bar that initMyActionBar set up, using the same frag value.
	 * Values without a case, such as 3, leave the bar unchanged.
	 */
	public void refreshActionbar(JSONObject response) {
		if (actionBarView != null) {
			TextView title = (TextView) actionBarView
					.findViewById(R.id.action_bar_title);
			ImageView rightImg = (ImageView) actionBarView
					.findViewById(R.id.action_bar_right_img);
			switch (frag) {
			case 0:
				try {
					if (response.has("additionalData")) {
						 final JSONObject additionalData = response
								.getJSONObject("additionalData");
						 // The holder is built once per response and captured by the click
						 // listener, so menu titles stay fixed until the next refresh, while
						 // initMenuWindows rebuilds the popup on each tap.
						 final MoreInfoHolder holder = loadMoreInfo(additionalData);
						 if (additionalData.has("title")) {
						   	 	((TextView)actionBarView.findViewById(R.id.back_title)).setText(additionalData.getString("title"));
						   }
						 if (holder.titles.size() == 0) {
							rightImg.setVisibility(View.INVISIBLE);
						 }else {
							rightImg.setVisibility(View.VISIBLE);
						 } 
						 rightImg.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									initMenuWindows(actionBarView, additionalData, holder);
								}
							});
						   final TextView righttext = (TextView) actionBarView
								.findViewById(R.id.action_bar_right_text);
						   // A response with both submit and api turns the bar into a form screen:
						   // the menu icon is replaced by a red text button labelled with submit.
						   if (additionalData.has("submit") && additionalData.has("api")) {
							rightImg.setVisibility(View.GONE);
							righttext.setVisibility(View.VISIBLE);
							righttext.setTextColor(getResources().getColor(R.color.shise_red));
							righttext.setText(additionalData.getString("submit"));
							righttext.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Clicks are disabled until the request returns, either by
									// success or by error, so a second tap cannot post the form
									// twice.
									righttext.setClickable(false);
									try {
										String api = additionalData.getString("api");
										Map<String, String> params = new HashMap<String, String>();
										// Form fields come from the subclass's cards. EditAbleCard
										// values are URL-decoded as UTF-8 under their field name,
										// and MatchaCard instances add their own entries.
										for (Card card : getCards()) {
											if (card instanceof EditAbleCard) {
												EditAbleCard eCard = (EditAbleCard) card;
												params.put(eCard.getField(), URLDecoder.decode(eCard.getValue(), "UTF-8"));
											} else if (card instanceof SListEditCard.MatchaCard) {
												((SListEditCard.MatchaCard) card).putValues(params);
											}
										}
										final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "正在提交请求");		
										doRequest(ActionApi.doPost(getActivity(), api, params, new BaseApi.Listener(){

											@Override
											public void onResponse(JSONObject response) {
												// succ == 1 counts as success: the activity returns
												// RESULT_REFRESH to its caller and closes. Otherwise
												// the server's msg is shown and the form stays open.
												if (response.optInt("succ")==1) {
													Toast.makeText(getActivity(), "成功提交订单", Toast.LENGTH_SHORT).show();
													getActivity().setResult(Constants.RESULT_REFRESH);
													getActivity().finish();
												}else {
													Toast.makeText(getActivity(), response.optString("msg"), Toast.LENGTH_SHORT).show();
												}
												progressDialog.dismiss();
												righttext.setClickable(true);
												}}, new Response.ErrorListener() {

													@Override
													public void onErrorResponse(VolleyError error) {
														progressDialog.dismiss();
														righttext.setClickable(true);
														Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
													}
												}));
									 
									
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									
								}
							});
						}
						   
					}
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
				
			case 1:
				// The saved city is shown first, and a non-empty additionalData.title then
				// overrides it.
				if(!SharePerferenceUtil.getCurrentCity(getActivity()).equals("")){
					title.setText(SharePerferenceUtil.getCurrentCity(getActivity()));
				}
				try {
					if (response.has("additionalData")) {
						JSONObject additionalData = response
								.getJSONObject("additionalData");
						if (additionalData != null) {
							if (additionalData.has("title")) {
								String _title = additionalData.getString("title");
								if (!TextUtils.isEmpty(_title)) {
									title.setText(_title);
								}
		
							}
							// titleOptions makes the title tappable, with one popup row per
							// option.
							if (additionalData.has("titleOptions")) {
								JSONArray array = additionalData
										.getJSONArray("titleOptions");
								initPopuwindows(title, array);
							}
						}
					}
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			// The label saved by initPopuwindows for the last chosen listing becomes the starting
			// title, so a previous choice reappears until the response supplies its own title.
			case 2 :
				((TextView) actionBarView
						.findViewById(R.id.action_bar_title)).setText(SharePerferenceUtil.getLastFindName(getActivity()));
				try {
					if (response.has("additionalData")) {
						JSONObject additionalData = response
								.getJSONObject("additionalData");
						if (additionalData != null) {
							if (additionalData.has("title")) {
								String _title = additionalData.getString("title");
								if (!TextUtils.isEmpty(_title)) {
									title.setText(_title);
								}
							}
							if (additionalData.has("titleOptions")) {
								JSONArray array = additionalData
										.getJSONArray("titleOptions");
								initPopuwindows(title, array);
							}
						}
					}
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			
			// The title falls back to a fixed app name when no user name is set.
			case 4:
				if (Constants.CURRENT_MAN_NAME != null
						&& !Constants.CURRENT_MAN_NAME.equals("")) {
					title.setText(Constants.CURRENT_MAN_NAME);
				} else {
					title.setText("食色");
				}

				break;
			}
		}
	}

	/**
	 * Binds a toggle to the view: a tap closes an open popup, otherwise it builds a new one from
	 * array. Each option needs a label for its row and a detail object with an api for its action.
	 */
	public void initPopuwindows(final View view, final JSONArray array) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lpw != null && lpw.isShowing()) {
					lpw.dismiss();
				} else {
					try {
						lpw = new ListPopupWindow(getActivity());
						String[] titles = new String[array.length()];
						int i = 0;
						try {

							for (i = 0; i < array.length(); i++) {
								// The first bad label throws. The catch below then drops every
								// row, so the popup opens empty rather than partly filled.
								if (array.getJSONObject(i).getString("label") != null) {
									titles[i] = array.getJSONObject(i).getString("label");
								}

							}
						} catch (JSONException e) {
							titles = new String[0];
							e.printStackTrace();
						}

						lpw.setAdapter(new ArrayAdapter<String>(getActivity(),
								R.layout.listview_simple_text, R.id.text_title,
								titles));
						lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									JSONObject obj = array.getJSONObject(
											position).getJSONObject("detail");
									String uri = obj.getString("api");
									// A detail with "self" reloads this page in place. This needs
									// the fragment to be a JumpFragment; otherwise the cast throws
									// and the catch below handles it.
									if (obj.has("self")) {
										obj.getString("self");
										((JumpFragment)ActionbarFragment.this).setUrl(uri);
										((JumpFragment)ActionbarFragment.this).refresh();
										
									}
									// A detail with "pop" opens the URI as a new JumpActivity
									// page. An option can have both self and pop.
									if (obj.has("pop")) {
										Intent intent = new Intent();
										intent.setClass(getActivity(), JumpActivity.class);
										intent.putExtra("url", uri);
										if (obj.has("title")) {
											intent.putExtra("title", obj.getString("title"));
										}
										getActivity().startActivity(intent);
									}
									// Remember the chosen listing so it can be restored later
									if (uri
											.length() >= UriApi.getListingUri(
											"").length()) {
										if (uri.substring(
												0,
												UriApi.getListingUri("")
														.length()).equals(
														UriApi.getListingUri("")))
										{
											SharePerferenceUtil.setLastFindName(getActivity(), array.getJSONObject(position).getString("label"));
										}
										if (uri.substring(
												0,
												UriApi.getListingUri("")
														.length()).equals(
														UriApi.getListingUri("")))
										{
											SharePerferenceUtil.setLastFind(getActivity(), uri);
										}
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}finally{
									if (lpw != null && lpw.isShowing()) {
										lpw.dismiss();
									}
								}
							}
						});
						lpw.setAnchorView(view);
						lpw.setWidth(BaseMatchaCard.dip2px(getActivity(), 120));
						// Centres the popup under its anchor. For example, an anchor 400 px wide
						// and a popup 240 px wide give an offset of 200 - 120 = 80 px. The
						// anchor's width is read at tap time, after layout.
						lpw.setHorizontalOffset((lpw.getAnchorView().getWidth() /2) - (lpw.getWidth()/2));
						lpw.show();
					} catch (Exception e) {
						e.printStackTrace();
						if (lpw != null && lpw.isShowing()) {
							lpw.dismiss();
						}
					}

				}
			}
		});
	}
	
	/**
	 * Supplies the cards whose values the submit button in refreshActionbar gathers into POST
	 * parameters.
	 */
	protected abstract List<Card> getCards();

}
