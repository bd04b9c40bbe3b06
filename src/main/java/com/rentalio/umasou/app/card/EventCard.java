package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.util.UrlJump;

/**
 * An event row: its picture, title, description and date. A tap opens the event's detail.
 */
public class EventCard extends BaseCard {

    private String title;
    private String desc;
    private String date;
    private Picture pic;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public Picture getPic() {
        return pic;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private EventCard eventCard;

        public MatchaCard(Context context, EventCard card) {
            super(context, card, R.layout.card_event);
            this.eventCard = card;
        }

        @Override
        protected void initView(View view) {
            if (eventCard == null) {
                return;
            }
            ImageView pic = (ImageView) view.findViewById(R.id.event_pic);
            if (eventCard.getPic() != null && !TextUtils.isEmpty(eventCard.getPic().getUrl())) {
                pic.setVisibility(View.VISIBLE);
                MatchaLoader.displayImage(eventCard.getPic().getUrl(), pic);
            } else {
                pic.setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.event_title)).setText(eventCard.getTitle());
            TextView desc = (TextView) view.findViewById(R.id.event_desc);
            desc.setText(eventCard.getDesc());
            desc.setVisibility(TextUtils.isEmpty(eventCard.getDesc()) ? View.GONE : View.VISIBLE);
            TextView date = (TextView) view.findViewById(R.id.event_date);
            date.setText(eventCard.getDate());
            date.setVisibility(TextUtils.isEmpty(eventCard.getDate()) ? View.GONE : View.VISIBLE);
            if (eventCard.getDetail() != null) {
                view.findViewById(R.id.event_layout).setOnClickListener(UrlJump.onClick(getContext(), eventCard));
            }
        }
    }
}
