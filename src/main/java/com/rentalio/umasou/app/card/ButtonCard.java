/*
 * A card model carrying an Action, shown as a single button from card_button whose label is the
 * action's title; a tap opens JumpActivity with the action's api as url and its title.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.pojo.Action;

public class ButtonCard extends BaseCard {

    /**
     * Both accessors below use this field, so setAction on a ButtonCard never reaches BaseCard's
     * private one.
     */
    private Action action;

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private ButtonCard buttonCard;

        public MatchaCard(Context context, ButtonCard card) {
            super(context, card, R.layout.card_button);
            buttonCard = card;
        }

        @Override
        protected void initView(View parent) {
            TextView button = (TextView) parent.findViewById(R.id.card_button_title);
            // No null check, unlike BottomBarCard: an action must be set before the view is built,
            // or this line throws NullPointerException.
            button.setText(buttonCard.getAction().getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), JumpActivity.class);
                    intent.putExtra("url", buttonCard.getAction().getApi());
                    intent.putExtra("title", buttonCard.getAction().getTitle());
                    getContext().startActivity(intent);
                }
            });
        }
    }
}
