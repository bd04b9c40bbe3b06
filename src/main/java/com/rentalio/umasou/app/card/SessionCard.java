/*
 * Holds one chat-style message (date, time, body and a sender flag) and renders it as a speech
 * bubble through its nested MatchaCard. create wraps the model in a MatchaCard bound to the
 * card_session layout, and initView reads the model's fields back when the view is built. The me
 * flag picks the side: 0 gives a left-aligned white bubble, and any other value gives a
 * right-aligned blue one.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.util.StringHelper;

public class SessionCard extends BaseCard {

	private String date, time, content;

	/**
	 * Sender flag read by initView: 0 puts the bubble on the left, and any other value puts it on
	 * the right.
	 */
	private int me;

	public int getMe() {
		return this.me;
	}

	public void setMe(int me) {
		this.me = me;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public static class MatchaCard extends BaseMatchaCard {

		private SessionCard sessionCard;
		private Context context;

		public MatchaCard(Context context, SessionCard sessionCard) {
			super(context, sessionCard, R.layout.card_session);
			this.sessionCard = sessionCard;
			this.context = context;
		}

		@Override
		protected void initView(View view) {
			if (sessionCard != null) {
				TextView time = (TextView) view.findViewById(R.id.card_session_time);
				// The header view shows the date, not the time; a null or empty date removes the
				// view from layout with GONE rather than leaving a blank gap.
				if (!TextUtils.isEmpty(sessionCard.getDate())) {
					time.setText(sessionCard.getDate());
				} else {
					time.setVisibility(View.GONE);
				}

				TextView content = (TextView) view.findViewById(R.id.card_session_content);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int marginDefault = dip2px(getContext(), 10);
				int paddingMore = dip2px(getContext(), 20);
				// The 50 margin goes only on the side away from the bubble's alignment, so a left
				// bubble gets margins 10/10/50/10 (left, top, right, bottom) and a right one gets
				// 50/10/10/10.
				int margin = dip2px(getContext(), 50);
				if (sessionCard.getMe() == 0) {
					layoutParams.gravity = Gravity.LEFT;
					layoutParams.setMargins(marginDefault, marginDefault, margin, marginDefault);

					content.setBackgroundResource(R.drawable.bg_comment_white);
					// The extra 20 padding sits on the bubble's outer edge: left here, right in
					// the other branch.
					content.setPadding(paddingMore, marginDefault, marginDefault, marginDefault);
					content.setTextColor(getContext().getResources().getColor(R.color.common_content_black));
				} else {
					layoutParams.gravity = Gravity.RIGHT;
					layoutParams.setMargins(margin, marginDefault, marginDefault, marginDefault);

					content.setBackgroundResource(R.drawable.bg_comment_blue);
					content.setPadding(marginDefault, marginDefault, paddingMore, marginDefault);
					content.setTextColor(getContext().getResources().getColor(R.color.common_white));
				}
				content.setLayoutParams(layoutParams);
				content.setGravity(Gravity.CENTER_VERTICAL);
				content.setText(sessionCard.getContent());
				StringHelper.linkUrl(context, sessionCard.getContent(), content);
			}
		}
	}

	public MatchaCard create(Context context) {
		return new SessionCard.MatchaCard(context, this);
	}
}
