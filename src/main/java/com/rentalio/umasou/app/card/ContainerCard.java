package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.util.UrlJump;

/**
 * The head of a group of cards. The group's cards come in the JSON array "subCards", which
 * CardListFragment shows as rows after this one. The head shows the group's title, and with a
 * detail a "more" link that opens it.
 */
public class ContainerCard extends BaseCard {

    private String title;

    public String getTitle() {
        return title;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private ContainerCard containerCard;

        public MatchaCard(Context context, ContainerCard card) {
            super(context, card, R.layout.card_container);
            this.containerCard = card;
        }

        @Override
        protected void initView(View view) {
            if (containerCard == null) {
                return;
            }
            TextView title = (TextView) view.findViewById(R.id.container_title);
            title.setText(containerCard.getTitle());
            title.setVisibility(TextUtils.isEmpty(containerCard.getTitle()) ? View.GONE : View.VISIBLE);
            View more = view.findViewById(R.id.container_more);
            if (containerCard.getDetail() != null) {
                more.setVisibility(View.VISIBLE);
                view.findViewById(R.id.container_layout).setOnClickListener(UrlJump.onClick(getContext(), containerCard));
            } else {
                more.setVisibility(View.GONE);
            }
        }
    }
}
