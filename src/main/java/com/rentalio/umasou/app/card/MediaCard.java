/*
 * Shows one media item as a card: the data object carries a picture, title and description, and
 * create wraps it in a MatchaCard that inflates card_media and fills it in initView. Empty parts
 * are collapsed rather than left blank, and a tap handler goes on only when the item has a detail.
 */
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
 * A media item: its picture with a title and a description under it. A tap opens its detail.
 */
public class MediaCard extends BaseCard {

    private String title;
    private String desc;
    private Picture pic;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public Picture getPic() {
        return pic;
    }

    /**
     * Builds a fresh view card around this same data object on every call; nothing is cached.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private MediaCard mediaCard;

        public MatchaCard(Context context, MediaCard card) {
            super(context, card, R.layout.card_media);
            this.mediaCard = card;
        }

        @Override
        protected void initView(View view) {
            // A null card leaves the inflated layout as it is.
            if (mediaCard == null) {
                return;
            }
            ImageView pic = (ImageView) view.findViewById(R.id.media_pic);
            // A picture whose URL is null or empty counts as none, so the view is collapsed
            // instead of loading nothing.
            if (mediaCard.getPic() != null && !TextUtils.isEmpty(mediaCard.getPic().getUrl())) {
                pic.setVisibility(View.VISIBLE);
                MatchaLoader.displayImage(mediaCard.getPic().getUrl(), pic);
            } else {
                pic.setVisibility(View.GONE);
            }
            TextView title = (TextView) view.findViewById(R.id.media_title);
            title.setText(mediaCard.getTitle());
            // Null or empty text hides the view with GONE, so it takes no space.
            title.setVisibility(TextUtils.isEmpty(mediaCard.getTitle()) ? View.GONE : View.VISIBLE);
            TextView desc = (TextView) view.findViewById(R.id.media_desc);
            desc.setText(mediaCard.getDesc());
            desc.setVisibility(TextUtils.isEmpty(mediaCard.getDesc()) ? View.GONE : View.VISIBLE);
            // No listener is set here when there is no detail.
            if (mediaCard.getDetail() != null) {
                view.findViewById(R.id.media_layout).setOnClickListener(UrlJump.onClick(getContext(), mediaCard));
            }
        }
    }
}
