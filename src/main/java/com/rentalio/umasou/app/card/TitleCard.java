/*
 * Holds the data for a title row and binds it to the card_title layout, with an optional sized
 * icon, a count, and a trailing arrow or check mark. create() wraps the card in the nested
 * MatchaCard, whose initView reads the getters to size the row, load the icon and attach one click
 * handler. A tap either opens SessionActivity, posts a selection edit and broadcasts a
 * CardsRefreshListEvent on success, or hands the card to UrlJump.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ProfileApi;
import com.rentalio.umasou.app.event.CardsRefreshListEvent;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.StringHelper;
import com.rentalio.umasou.app.util.UrlJump;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleCard extends BaseCard{
	private String title;
	private String count;
	private Picture pic;
	/**
	 * Only the value "1" draws the check mark. Any non-null value, "0" included, makes a tap post
	 * selectData to selectApi, unless the detail is a MessageList.
	 */
	private String selected;
	private String selectApi;
	private String selectKey;
	/**
	 * Sent as the "content" parameter of the edit request built on tap.
	 */
	private String selectData;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public Picture getPic() {
		return pic;
	}

	public void setPic(Picture pic) {
		this.pic = pic;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public String getSelectApi() {
		return this.selectApi;
	}

	public void setSelectApi(String selectApi) {
		this.selectApi = selectApi;
	}

	public String getSelectKey() {
		return this.selectKey;
	}

	public void setSelectKey(String selectKey) {
		this.selectKey = selectKey;
	}

	public String getSelectData() {
		return this.selectData;
	}

	public void setSelectData(String selectData) {
		this.selectData = selectData;
	}

	@Override
	public MatchaCard create(Context context) {
		return new MatchaCard(context, this);
	}

	/**
	 * TitleCard对应型的
	 */
	public static class MatchaCard extends BaseMatchaCard{
		/**
		 * initView does nothing when this is null. The click handlers read detail and selection
		 * fields from it again when tapped.
		 */
		private TitleCard titleCard;
		public MatchaCard(Context context, TitleCard card) {
			super(context, card, R.layout.card_title);
			this.titleCard = card;
		}

		@Override
		protected void initView(View view) {
			if(titleCard != null){
				TextView title = (TextView)view.findViewById(R.id.title_name);
				title.setText(StringHelper.titleLimit(titleCard.getTitle()));
				
				TextView count = (TextView)view.findViewById(R.id.title_count);
				count.setText(titleCard.getCount());
				
				if(titleCard.getPic() != null){
					ImageView icon = (ImageView)view.findViewById(R.id.title_icon);
					
					// The icon box takes the picture's own width and height passed through dip2px.
					// It gets a 10dp gap on its right and is centred vertically in the
					// RelativeLayout.
					RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dip2px(getContext(), titleCard.getPic().getWidth()),  dip2px(getContext(), titleCard.getPic().getHeight()));
					iconParams.setMargins(0, 0, dip2px(getContext(), 10), 0);
					iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
					icon.setLayoutParams(iconParams);
					
					String iconFile = titleCard.getPic().getFile();
					icon.setVisibility(View.VISIBLE);
					// The local file is tried first. If the view still has no drawable right after
					// this call, MatchaLoader loads the same picture by URL instead.
					BitmapLoader.loadFile(getContext(), iconFile, titleCard.getPic().getUrl(), icon);
					if(icon.getDrawable() == null){
						MatchaLoader.displayImage(titleCard.getPic().getUrl(), icon);
					}
					
					// With an icon the row wraps its content and gets 10dp padding on every side,
					// so its height follows the icon. Without one it is fixed at 48dp with
					// horizontal padding only.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_VERTICAL; 
					view.findViewById(R.id.title_layout).setLayoutParams(layoutParams);
					int padding = dip2px(getContext(), 10);
					view.findViewById(R.id.title_layout).setPadding(padding, padding, padding, padding);
				}else{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dip2px(getContext(), 48));
					layoutParams.gravity = Gravity.CENTER_VERTICAL;
					view.findViewById(R.id.title_layout).setLayoutParams(layoutParams);
					int padding = dip2px(getContext(), 10);
					view.findViewById(R.id.title_layout).setPadding(padding, 0, padding, 0);
				}
				
				// A detail gives a right arrow; otherwise the arrow is invisible but still takes
				// space. The selection check below runs afterwards and overrides both.
				ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
				if(titleCard.getDetail() != null){
					arrow.setVisibility(View.VISIBLE);
					arrow.setImageResource(R.drawable.ic_rightarrow);
				}else{
					arrow.setVisibility(View.INVISIBLE);
				}
				
				if(titleCard.getSelected() != null && titleCard.getSelected().equals("1")){
					arrow.setVisibility(View.VISIBLE);
					arrow.setImageResource(R.drawable.post_btn_ok);
				}
				
				// Only one click handler is attached, chosen in this order: a MessageList detail
				// opens SessionActivity, else a non-null selection posts an edit, else UrlJump
				// handles the card.
				if(titleCard.getDetail() != null && titleCard.getDetail().getType() != null && titleCard.getDetail().getType().equals("MessageList")){
					view.findViewById(R.id.parent_layout).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getContext(), SessionActivity.class);
							// The detail's title and API are passed as the "title" and "url"
							// extras.
							intent.putExtra("title", titleCard.getDetail().getTitle());
							intent.putExtra("url", titleCard.getDetail().getApi());
							getContext().startActivity(intent);
						}
					});
				}else if(titleCard.getSelected() != null){
					view.findViewById(R.id.parent_layout).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Map<String, String> param = new HashMap<String, String>();
							// The cast below requires the context to be a BaseActivity; any other
							// context throws ClassCastException on tap.
							param.put("content", titleCard.getSelectData());
							((BaseActivity)getContext()).doRequest(ProfileApi.postEdit(getContext(), titleCard.getSelectApi(), param, new BaseApi.Listener() {
								
								@Override
								public void onResponse(JSONObject json) {
									try {
										// A succ of 1 shows the success toast and posts
										// CardsRefreshListEvent so subscribers can reload. Any
										// other value shows the retry toast. A missing succ key
										// throws JSONException, which is only printed, so no toast
										// appears.
										if (json.getInt("succ") == 1) {
											Toast.makeText(getContext(), "更新成功", Toast.LENGTH_SHORT).show();
											EventBus.getDefault().post(new CardsRefreshListEvent());
										}else{
											Toast.makeText(getContext(), "更新失败，请重试> <", Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}));
						}
					});
				}else{
					view.findViewById(R.id.parent_layout).setOnClickListener(UrlJump.onClick(getContext(), titleCard));
				}
			}
		}
		
	}
}
