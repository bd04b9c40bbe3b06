/*
 * Holds a picture URL, a text and an optional action button, and renders them through the nested
 * MatchaCard on the card_ptb layout. initView loads the picture with avatar display options, sets
 * the text, and shows the button only when one is present. Only a "watermark" button gets styling
 * and listeners. Tapping it disables the button and passes its changeId to WaterMark.remove, while
 * tapping the picture or text opens the button's api URL in WebActivity.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.ActionButton;
import com.rentalio.umasou.app.widget.SquareImageView;

public class PTBCard extends BaseCard {
    private String picurl;
    private String content;
    private ActionButton btn;

    public String getPicurl() {
        return this.picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ActionButton getBtn() {
        return this.btn;
    }

    public void setBtn(ActionButton btn) {
        this.btn = btn;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {
        private PTBCard card;

        public MatchaCard(Context context, PTBCard card) {
            super(context, card, R.layout.card_ptb);
            this.card = card;
        }

        @Override
        protected void initView(View parent) {
            // A null card leaves every view in the layout at its default content and visibility.
            if (this.card != null) {
                SquareImageView picView = (SquareImageView) parent.findViewById(R.id.card_ptb_pic);
                MatchaLoader.displayImage(this.card.getPicurl(), picView, MatchaDisplayOptions.avatars());
                TextView contentView = (TextView) parent.findViewById(R.id.card_ptb_text);
                contentView.setText(this.card.getContent());
                TextView btn = (TextView) parent.findViewById(R.id.card_ptb_button);
                final ActionButton actionButton = this.card.getBtn();
                if (actionButton != null) {
                    btn.setVisibility(View.VISIBLE);
                    // getType() must be non-null whenever a button is present, since equals is
                    // called on it directly. Any other type leaves the button visible with no
                    // text, style or listener set here.
                    if (actionButton.getType().equals("watermark")) {
                        // The pressed background, light gray text and selected-state title are
                        // applied from the start, not in response to a tap.
                        btn.setBackgroundResource(R.drawable.like_pressed_bg);
                        btn.setTextColor(this.getContext().getResources().getColor(R.color.common_light_gray));
                        btn.setText(actionButton.getTitleSelected());
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Disabling the view before calling WaterMark.remove means a
                                // repeated tap cannot pass the same changeId again.
                                view.setClickable(false);
                                WaterMark.remove(MatchaCard.this.getContext(), actionButton.getChangeId());
                            }
                        });
                        // One listener instance is shared by the picture and the text; both open
                        // the button's api URL with no title extra.
                        View.OnClickListener l = new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(MatchaCard.this.getContext(), WebActivity.class);
                                intent.putExtra("url", actionButton.getApi());
                                MatchaCard.this.getContext().startActivity(intent);
                            }
                        };
                        picView.setOnClickListener(l);
                        parent.findViewById(R.id.card_ptb_text).setOnClickListener(l);
                    }
                } else {
                    btn.setVisibility(View.GONE);
                }
            }

        }
    }
}
