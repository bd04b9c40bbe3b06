/*
 * Holds up to two SingleCard entries and lays them out side by side in the card_two layout. Each
 * slot has an image, an optional shortened title and description, and an optional watermark
 * download toggle. MatchaCard.initView sizes both slots first, then fills or hides each one. A
 * toggle's on-listener registers the view with EventBus and starts WaterMark.syncResources.
 * DownloadProgressEvent writes a percentage on the pressed button; DownloadedEvent switches it on,
 * unregisters the view and re-enables the button, with downloadBtn and isDownloading as the state
 * these handlers share.
 */
package com.rentalio.umasou.app.card;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.event.DownloadProgressEvent;
import com.rentalio.umasou.app.event.DownloadedEvent;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.util.UrlJump;
import com.rentalio.umasou.app.widget.SquareImageView;
import com.rentalio.umasou.app.widget.ToggleButton;

import de.greenrobot.event.EventBus;

public class TwoCard extends BaseCard{
	/**
	 * Starts as two empty slots. setData may replace it with any length; initView treats a length
	 * other than 2 as having no second slot.
	 */
	SingleCard[] cards = new SingleCard[2];
	
	public SingleCard[] getData() {
		return cards;
	}

	public void setData(SingleCard[] cards) {
		this.cards = cards;
	}
	
	@Override
	public MatchaCard create(Context context) {
		return new MatchaCard(context, this);
	}

	/**
	 * TwoCard对应型的
	 */
	public static class MatchaCard extends BaseMatchaCard{
		private TwoCard twoCard;
		/**
		 * The toggle most recently pressed to download. Both event handlers update only this
		 * button, so if a second download starts, progress and completion show on the later one.
		 */
		private ToggleButton downloadBtn;
		
		private ToggleButton btn1;
		private ToggleButton btn2;
		/**
		 * True from a download press until DownloadedEvent arrives. While set, initView skips
		 * toggleStatus on both buttons, so a rebind does not switch the pressed toggle
		 * mid-download.
		 */
		private boolean isDownloading = false;
		
		public MatchaCard(Context context, TwoCard card) {
			super(context, card, R.layout.card_two);
			this.twoCard = card;
		}

		@Override
		protected void initView(View view) {
			if(twoCard != null){

				View card1 = view.findViewById(R.id.card1);
				View card2 = view.findViewById(R.id.card2);
				// 全等正方形 (a missing second slot counts as square; with no first slot the sizes stay as laid out)
				if(twoCard.getData()[0] != null && twoCard.getData()[0].getPic().getHeight() == twoCard.getData()[0].getPic().getWidth()
						&& (twoCard.getData().length != 2 || twoCard.getData()[1] == null || twoCard.getData()[1].getPic().getHeight() == twoCard.getData()[1].getPic().getWidth())){
					// Square case: both slots keep MATCH_PARENT with weight 1, a 10dp outer margin
					// and a 5dp inner one. The 5 + 5 inner margins give a 10dp gap that matches
					// the outer edges.
					float fivedp = dip2px((Activity)getContext(), 5.0f);
					// 开始对左边的进行操作
					LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					param1.setMargins((int)(2 * fivedp), 0, (int)fivedp, 0);
					card1.setLayoutParams(param1);
					
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
					param2.setMargins((int)fivedp, 0, (int)(2 * fivedp), 0);
					card2.setLayoutParams(param2);
				}else if(twoCard.getData()[0] != null){
					// Slots are sized from the first picture's aspect ratio. Width is half the
					// screen minus three 5dp steps, and height scales with it. Example: a 1080 px
					// screen with 5dp = 15 px gives uiwidth 540 - 45 = 495; a 400x600 picture then
					// gives uiheight 742.5, cast to 742. The second slot reuses these sizes.
					float deviceWidth = getDeviceWidth((Activity)getContext());
					float fivedp = dip2px((Activity)getContext(), 5.0f);
					float width = twoCard.getData()[0].getPic().getWidth();
					float height = twoCard.getData()[0].getPic().getHeight();
					float uiwidth = deviceWidth / 2.0f - 3 * fivedp;
					float uiheight = uiwidth * height / width;
					
					// 开始对左边的进行操作
					LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams((int)uiwidth, (int)uiheight, 1f);
					param1.setMargins((int)(2 * fivedp), 0, (int)fivedp, 0);
					card1.setLayoutParams(param1);
					
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams((int)uiwidth, (int)uiheight, 1f);
					param2.setMargins((int)fivedp, 0, (int)(2 * fivedp), 0);
					card2.setLayoutParams(param2);
				}
				
				SingleCard[] cards = twoCard.getData();
				if(cards[0] != null){
					card1.setVisibility(View.VISIBLE);
					// 初始化左边的图片
					SquareImageView imageView1 = (SquareImageView)view.findViewById(R.id.work_image1);
					MatchaLoader.displayImage(cards[0].getPic().getUrl(), imageView1);
					
					// 标题描述
					if(cards[0].getTitle() != null && cards[0].getDesc() != null){
						// The text block is shown only when both title and description are set;
						// otherwise it keeps the layout's own visibility.
						LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.work_content1);
						linearLayout.setVisibility(View.VISIBLE);
						
						// 标题
						TextView titleText1 = (TextView)view.findViewById(R.id.work_title1);
						// Titles over 10 characters show their first 10 plus "···". Descriptions
						// use the same rule at 20, so a 25-character description shows 20
						// characters and the marker.
						if(cards[0].getTitle().length() > 10){
							titleText1.setText(cards[0].getTitle().substring(0, 10) + "···");
						}else{
							titleText1.setText(cards[0].getTitle());
						}
						
						// 描述
						TextView descText1 = (TextView)view.findViewById(R.id.work_desc1);
						if(cards[0].getDesc().length() > 20){
							descText1.setText(cards[0].getDesc().substring(0, 20) + "···");
						}else{
							descText1.setText(cards[0].getDesc());
						}
					}
					
					// Watermark
					btn1 = (ToggleButton)view.findViewById(R.id.work_btn1);
					if(!TextUtils.isEmpty(cards[0].getWmBtn())){
						String watermark = cards[0].getWmBtn();
						btn1.setVisibility(View.VISIBLE);
						setWMBtn(btn1, watermark, cards[0]);
						
						// hasDownload stays null until the first bind, which fills it once from
						// WaterMark.hasDownload. Later binds reuse the stored value, which the
						// toggle listeners keep current.
						if(cards[0].ifDownload() == null){
							cards[0].setHasDownload(WaterMark.hasDownload(getContext(), watermark));
						}
						if(!isDownloading){
							btn1.toggleStatus(cards[0].ifDownload());
						}
					}else{
						btn1.setVisibility(View.GONE);
					}
					
					// The slot's own click goes through UrlJump with this SingleCard as the
					// target.
					card1.setOnClickListener(UrlJump.onClick(getContext(), cards[0]));
					
				}else{
					card1.setVisibility(View.INVISIBLE);
				}
				
				// Slot 2 is made invisible, still taking space, when the array is not exactly two
				// long or its entry is null. Otherwise it mirrors slot 1's binding.
				if(cards.length != 2 || cards[1] == null){
					card2.setVisibility(View.INVISIBLE);
				}else{
					card2.setVisibility(View.VISIBLE);
					SquareImageView imageView2 = (SquareImageView)view.findViewById(R.id.work_image2);
					MatchaLoader.displayImage(cards[1].getPic().getUrl(), imageView2);
					
					if(cards[1].getTitle() != null && cards[1].getDesc() != null){
						LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.work_content2);
						linearLayout.setVisibility(View.VISIBLE);
						
						TextView titleText2 = (TextView)view.findViewById(R.id.work_title2);
						if(cards[1].getTitle().length() > 10){
							titleText2.setText(cards[1].getTitle().substring(0, 10) + "···");
						}else{
							titleText2.setText(cards[1].getTitle());
						}
						
						TextView descText2 = (TextView)view.findViewById(R.id.work_desc2);
						if(cards[1].getDesc().length() > 20){
							descText2.setText(cards[1].getDesc().substring(0, 20) + "···");
						}else{
							descText2.setText(cards[1].getDesc());
						}
					}
					
					// Watermark
					btn2 = (ToggleButton)view.findViewById(R.id.work_btn2);
					if(!TextUtils.isEmpty(cards[1].getWmBtn())){
						String watermark = cards[1].getWmBtn();
						btn2.setVisibility(View.VISIBLE);
						setWMBtn(btn2, watermark, cards[1]);
						
						if(cards[1].ifDownload() == null){
							cards[1].setHasDownload(WaterMark.hasDownload(getContext(), watermark));
						}
						if(!isDownloading){
							btn2.toggleStatus(cards[1].ifDownload());
						}
					}else{
						btn2.setVisibility(View.GONE);
					}
					
					card2.setOnClickListener(UrlJump.onClick(getContext(), cards[1]));
				}
			}
		}
		
		/**
		 * EventBus delivers this only while the view is registered, from a download press until
		 * completion. onEvent runs on the posting thread, so the text update goes through
		 * runOnUiThread, which needs the context to be a BaseActivity.
		 */
		public void onEvent(final DownloadProgressEvent event){
			((BaseActivity)getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Download Data
					downloadBtn.setText(event.getPercentage()+"%");
				}
			});
		}
		
		public void onEvent(DownloadedEvent event){
			((BaseActivity)getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Download Success
					downloadBtn.toggleStatus(true);
					EventBus.getDefault().unregister(MatchaCard.this);
					isDownloading = false;
					downloadBtn.setTextVisiable(View.GONE);
					downloadBtn.setEnabled(true);
				}
			});
		}
		
		/**
		 * Wires one toggle to one card. The on-listener starts a download, the off-listener
		 * removes the watermark, and the status callback restyles the button for each state.
		 */
		private void setWMBtn(final ToggleButton btn, final String watermarkID, final SingleCard card){
			btn.setOnListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					downloadBtn = (ToggleButton)v;
					downloadBtn.setTextColor(getContext().getResources().getColor(R.color.shise_red));
					// The check keeps a second press from registering the same view twice; it
					// stays registered until DownloadedEvent.
					if(!EventBus.getDefault().isRegistered(MatchaCard.this)){
						EventBus.getDefault().register(MatchaCard.this);
					}
					
					// Posting 0 right after registering makes this view's own handler show "0%"
					// before any real progress arrives.
					EventBus.getDefault().post(new DownloadProgressEvent(0));
					
					// The button stays disabled until DownloadedEvent re-enables it, so it cannot
					// be pressed again mid-download.
					v.setEnabled(false);
					isDownloading = true;
					WaterMark.syncResources(getContext(), watermarkID);
					// The card is marked downloaded as soon as the sync starts, not when
					// DownloadedEvent arrives.
					card.setHasDownload(true);
				}
			});
			btn.setOffListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removing also switches this toggle off and clears the card's flag, so later
					// binds show it off too.
					WaterMark.remove(getContext(), watermarkID);
					((ToggleButton)v).toggleStatus(false);
					card.setHasDownload(false);
				}
			});
			btn.setStatusCallback(new ToggleButton.ToggleStatusCallback() {
				
				@Override
				public void onOnStatus(ToggleButton oriToggleButton) {
					// On status gets the pressed background and the remove label; off status below
					// gets the normal background and the download label.
					btn.setBackgroundResource(R.drawable.like_pressed_bg);
					btn.setTitleColor(getContext().getResources().getColor(R.color.common_light_gray));
					btn.setTitle("移除");
				}
				
				@Override
				public void onOffStatus(ToggleButton oriToggleButton) {
					oriToggleButton.setTitleColor(mContext.getResources().getColor(R.color.common_white));
					oriToggleButton.setBackgroundResource(R.drawable.reslove_normal_bg);
					btn.setTitle("下载");
				}
			});
			btn.create();
		}
	}

	public static class SingleCard extends BaseCard{
		private String title;
		private String desc;
		private Picture pic;
		private String wmBtn;
		private Boolean hasDownload;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getDesc() {
			return desc;
		}
		public void setDesc(String desc) {
			this.desc = desc;
		}
		public Picture getPic() {
			return pic;
		}
		public void setPic(Picture pic) {
			this.pic = pic;
		}
		public String getMediaId() {
			// Returns the text after the first ".com/" in getUrl(). A URL ending in ".com/abc"
			// gives "abc"; if ".com/" appears twice, only the part between the two is returned.
			return getUrl().split(".com/")[1];
		}

		public String getWmBtn() {
			return wmBtn;
		}

		public void setWmBtn(String wmBtn) {
			this.wmBtn = wmBtn;
		}
		
		/**
		 * null means the state has not been looked up yet. setHasDownload takes a primitive, so
		 * once set it never goes back to null.
		 */
		public Boolean ifDownload(){
			return hasDownload;
		}
		
		public void setHasDownload(boolean hasDownload){
			this.hasDownload = hasDownload;
		}
	}
}
