/*
 * A card model with a title and the view that shows it as a tappable bar from card_bottombar. The
 * bar shows the card's own title, while a tap opens JumpActivity with the title and api of the
 * card's Detail.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;

public class BottomBarCard extends BaseCard {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    private static class MatchaCard extends BaseMatchaCard {

        private BottomBarCard bottomCard;

        public MatchaCard(Context context, BottomBarCard card) {
            super(context, card, R.layout.card_bottombar);
            this.bottomCard = card;
        }

        @Override
        protected void initView(View parent) {
            // create always passes this card, so the guard only matters if the constructor is
            // called with null.
            if (null != bottomCard) {
                TextView title = (TextView) parent.findViewById(R.id.bottom_card_title);
                title.setText(bottomCard.getTitle());
                RelativeLayout barLayout = (RelativeLayout) parent.findViewById(R.id.bottom_card_layout);
                barLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any exception, such as a null detail, is caught and printed, so the tap
                        // then opens nothing.
                        try {
                            Intent intent = new Intent(getContext(), JumpActivity.class);
                            // Extras are read by key "title" and "url"; ButtonCard and CommentCard
                            // launch JumpActivity with the same keys.
                            intent.putExtra("title", bottomCard.getDetail().getTitle());
                            intent.putExtra("url", bottomCard.getDetail().getApi());
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }
}
