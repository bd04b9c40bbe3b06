package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;

/**
 * Describes a map or location card that shows a title in the card_map layout. When the card has a
 * detail, tapping the layout opens JumpActivity with the detail's API as the URL and its title as
 * the screen title. Without a detail, the card displays only the text.
 */
public class MapCard extends BaseCard {

    private String title;

    private int isSubCard;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIsSubCard() {
        return isSubCard;
    }

    public void setIsSubCard(int isSubCard) {
        this.isSubCard = isSubCard;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private MapCard mapCard;

        public MatchaCard(Context context, MapCard mapCard) {
            super(context, mapCard, R.layout.card_map);
            this.mapCard = mapCard;
        }

        @Override
        protected void initView(View parent) {
            // Unlike the other card types, this does not check the card for null, so it requires a
            // non-null mapCard.
            TextView tv = (TextView) parent.findViewById(R.id.local_text);
            tv.setText(mapCard.getTitle());
            // Whether the card has a detail is checked once, at build time; a detail set
            // afterwards adds no click listener. The listener reads the detail again when clicked.
            if(mapCard.getDetail() != null){
                parent.findViewById(R.id.layout_parent).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(),
                                JumpActivity.class);
                        intent.putExtra("url", mapCard.getDetail().getApi());
                        intent.putExtra("title", mapCard.getDetail().getTitle());
                        getContext().startActivity(intent);
                    }
                });
            }
        }
}
}
