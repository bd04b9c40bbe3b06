package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.util.UrlJump;

/**
 * A block of text: an optional title, the content and an optional date. With a detail, a tap
 * opens it.
 */
public class ContentCard extends BaseCard {

    private String title;
    private String content;
    private String date;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private ContentCard contentCard;

        public MatchaCard(Context context, ContentCard card) {
            super(context, card, R.layout.card_content);
            this.contentCard = card;
        }

        @Override
        protected void initView(View view) {
            if (contentCard == null) {
                return;
            }
            showText((TextView) view.findViewById(R.id.content_title), contentCard.getTitle());
            showText((TextView) view.findViewById(R.id.content_text), contentCard.getContent());
            showText((TextView) view.findViewById(R.id.content_date), contentCard.getDate());
            if (contentCard.getDetail() != null) {
                view.findViewById(R.id.content_layout).setOnClickListener(UrlJump.onClick(getContext(), contentCard));
            }
        }

        private void showText(TextView textView, String text) {
            if (TextUtils.isEmpty(text)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            }
        }
    }
}
