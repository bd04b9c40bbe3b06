/*
 * Holds a topic card's icon, title, description and pictures, and binds them to the card_topic
 * layout through the nested MatchaCard. initView loads the icon from file or URL, hides a missing
 * title or description, and shortens long descriptions. It always builds exactly three equal-width
 * picture slots from the first three pics. Empty slots get an empty image URL and no click
 * handler; filled ones jump through UrlJump using the picture's detail.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.UrlJump;
import com.rentalio.umasou.app.widget.SquareImageView;

public class TopicCard extends BaseCard{
	private Icon icon;
	private String title;
	private String desc;
	private SinglePicture[] pics;
	
	public Icon getIcon() {
		return icon;
	}
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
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
	public SinglePicture[] getPics() {
		return pics;
	}
	public void setPics(SinglePicture[] pics) {
		this.pics = pics;
	}
	
	@Override
	public MatchaCard create(Context context) {
		return new MatchaCard(context, this);
	}
	
	public static class MatchaCard extends BaseMatchaCard{
		private TopicCard topicCard;
		public MatchaCard(Context context, TopicCard card) {
			super(context, card, R.layout.card_topic);
			this.topicCard = card;
		}

		@Override
		protected void initView(View view) {
			if(topicCard != null){
				ImageView icon = (ImageView)view.findViewById(R.id.card_topic_icon);
				if(topicCard.getIcon() != null){
					String iconFile = topicCard.getIcon().getFile();
					BitmapLoader.loadFile(getContext(), iconFile, topicCard.getIcon().getUrl(), icon);
				}
				
				// 标题
				TextView title = (TextView)view.findViewById(R.id.card_topic_title);
				if(topicCard.getTitle() != null){
					title.setText(topicCard.getTitle());
				}else{
					title.setVisibility(View.GONE);
				}
				
				// 描述
				TextView desc = (TextView)view.findViewById(R.id.card_topic_desc);
				if(topicCard.getDesc() != null){
					// Text over 28 characters is cut to its first 27 plus "···". A 40-character
					// description shows 27 characters and the marker; one of exactly 28 is shown
					// whole.
					if(topicCard.getDesc().length() > 28){
						desc.setText(topicCard.getDesc().substring(0, 27) + "···");
					}else{
						desc.setText(topicCard.getDesc());
					}
				}else{
					desc.setVisibility(View.GONE);
				}
				
				// 图片
				LinearLayout listView = (LinearLayout)view.findViewById(R.id.card_topic_list);
				// Clearing first keeps a rebind from appending a second set of three slots.
				listView.removeAllViews();
				for(int i=0; i<3; i++){
					SinglePicture pic = null;
					// Pics past the third are ignored. With one pic, slots 1 and 2 stay null and
					// show empty images.
					if(i < topicCard.getPics().length){
						pic = topicCard.getPics()[i];
					}
					
					View picContainer = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_pic, null);
					SquareImageView item_pic = (SquareImageView)picContainer.findViewById(R.id.item_pic);
					// Each image is a fixed 110dp square. Its container gets width 0 and weight 1,
					// so the three slots split the row width equally.
					int width = BaseMatchaCard.dip2px(getContext(), 110);
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, width);
					imageParams.gravity = Gravity.LEFT;
					
					item_pic.setLayoutParams(imageParams);
					MatchaLoader.displayImage(pic==null?"":pic.getUrl(), item_pic);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
					params.weight = 1;
					picContainer.setLayoutParams(params);
					
					// Empty slots stay unclickable. A filled slot's jump target comes from its
					// detail's own getDetail().
					if(pic != null)
						picContainer.setOnClickListener(UrlJump.onClick(getContext(), pic.getDetail().getDetail()));
					listView.addView(picContainer);
				}
			}
		}
		
	}

	/**
	 * Pairs a remote url with a local file name; initView passes both to BitmapLoader.loadFile.
	 * Non-static, so each instance belongs to an enclosing TopicCard.
	 */
	class Icon{
		private String url;
		private String file;
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
		public String getFile() {
			return file;
		}
		public void setFile(String file) {
			this.file = file;
		}
	}
	/**
	 * One picture slot: url is what the slot shows, and detail supplies its click target.
	 */
	class SinglePicture{
		private String url;
		private Detail detail;
		private Action action;
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public Detail getDetail() {
			return this.detail;
		}
		public void setDetail(Detail detail) {
			this.detail = detail;
		}
		public Action getAction() {
			return action;
		}
		public void setAction(Action action) {
			this.action = action;
		}
	}
}
