/*
 * Holds the data for a card with an optional tag, picture, title, subtitle, description and
 * two-state action button, and builds its view through the inner MatchaCard. create wraps the card
 * in a MatchaCard bound to the card_pic layout, and its initView fills each part from the card's
 * fields and hides any part that has no data. Tapping the action button sends a select or unselect
 * request through the hosting BaseActivity. Only when the response arrives does the button flip
 * and the card's ActionButton record the new state, so a later rebuild of the view shows the same
 * state.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.ActionButton;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.widget.SquareImageView;
import com.rentalio.umasou.app.widget.ToggleButton;

import org.json.JSONObject;

public class PicCard extends BaseCard {

    /**
     * Only the exact string "1" makes the title bold; null or any other value leaves the title's
     * paint unchanged.
     */
    private String bold;
    private String height;
    private String title;
    private String subTitle;
    /**
     * When null, the image is hidden and a non-empty description moves from the short text view to
     * the long one.
     */
    private Picture pic;
    private String desc;
    /**
     * When null, the action button is hidden and no request listeners are attached.
     */
    private ActionButton actionBtn;

    public String getBold() {
        return bold;
    }

    public void setBold(String bold) {
        this.bold = bold;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Picture getPic() {
        return pic;
    }

    public void setPic(Picture pic) {
        this.pic = pic;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ActionButton getActionBtn() {
        return actionBtn;
    }

    public void setActionBtn(ActionButton actionBtn) {
        this.actionBtn = actionBtn;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    /**
     * Inner (non-static) class, so it can reach the outer card, but it reads all data through the
     * picCard passed in, which create sets to the same instance.
     */
    public class MatchaCard extends BaseMatchaCard {

        private PicCard picCard;

        public MatchaCard(Context context, PicCard picCard) {
            super(context, picCard, R.layout.card_pic);
            this.picCard = picCard;
        }

        @Override
        protected void initView(View view) {
            if (picCard != null) {
                TextView tag = (TextView) view.findViewById(R.id.card_pic_tag);
                // The recommend tag comes from the base card; if it is empty, the whole tag layout
                // is hidden, not just the text.
                if (!TextUtils.isEmpty(picCard.getRecommendTag())){
                    tag.setText(picCard.getRecommendTag());
                }
                else{
                    view.findViewById(R.id.card_pic_tag_layout).setVisibility(View.GONE);
                }
                SquareImageView picImage = (SquareImageView) view.findViewById(R.id.card_pic_image);
                // Sizes the image box from the picture's width and height through dip2px before
                // loading, so the view takes the size the data asks for whatever size the
                // downloaded bitmap has.
                if (picCard.getPic()!=null) {
                    ViewGroup.LayoutParams lp = picImage.getLayoutParams();
                    lp.height = dip2px(getContext(), picCard.getPic().getHeight());
                    lp.width = dip2px(getContext(), picCard.getPic().getWidth());
                    picImage.setLayoutParams(lp);
                }
                if (picCard.getPic() != null) {
                    picImage.setVisibility(View.VISIBLE);
                    MatchaLoader.displayImage(picCard.getPic().getUrl(), picImage);
                }
                else{
                    picImage.setVisibility(View.GONE);
                }
                String subTitle = picCard.getSubTitle();
                if (!TextUtils.isEmpty(subTitle)) {
                    TextView subTitleView = (TextView) view.findViewById(R.id.card_pic_subtitle);
                    subTitleView.setText(subTitle);
                }
                else{
                    view.findViewById(R.id.card_pic_subtitle).setVisibility(View.GONE);
                }
                String title = picCard.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    TextView titleView = (TextView) view.findViewById(R.id.card_pic_title);
                    titleView.setText(title);
                    // The null check comes first so that a missing bold value does not throw.
                    if (picCard.getBold()!=null && picCard.getBold().equals("1")) {
                        ((TextView) view.findViewById(R.id.card_pic_title)).getPaint().setFakeBoldText(true);
                    }
                }
                else{
                    view.findViewById(R.id.card_pic_title).setVisibility(View.GONE);
                }
                String desc = picCard.getDesc();
                if (!TextUtils.isEmpty(desc)) {
                    TextView descView = (TextView) view.findViewById(R.id.card_pic_desc_short);
                    descView.setText(desc);
                }
                else{
                    view.findViewById(R.id.card_pic_desc_short).setVisibility(View.GONE);
                }
                // Runs after the short description is filled, and overrides it. For example, pic
                // null and desc "abc": the short view is hidden and the long view shows "abc".
                // With a picture, the long view is left as the layout defines it.
                if (picCard.getPic()==null && !TextUtils.isEmpty(desc)) {
                    view.findViewById(R.id.card_pic_desc_short).setVisibility(View.GONE);
                    view.findViewById(R.id.card_pic_desc_long).setVisibility(View.VISIBLE);
                    TextView descView = (TextView) view.findViewById(R.id.card_pic_desc_long);
                    descView.setText(desc);
                }

                ToggleButton btn = (ToggleButton) view.findViewById(R.id.card_pic_action);
                if (picCard.getActionBtn() != null) {
                    // Copied into a final local so the anonymous listeners and status callback
                    // below can use it.
                    final ActionButton actionButton = picCard.getActionBtn();
                    btn.setVisibility(View.VISIBLE);
                    try {
                        // The on listener only sends the request. The button is flipped and the
                        // model's selected flag set to 1 inside onResponse, so a request that
                        // never gets a response leaves both unchanged.
                        btn.setOnListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                ((BaseActivity)getContext()).doRequest(ActionApi.select(getContext(), actionButton.getApi(), new BaseApi.Listener() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        ((ToggleButton) view).toggleStatus(true);
                                        picCard.getActionBtn().setSelected(1);
                                    }
                                }));
                            }
                        });
                        // Mirror of the on listener: it sends unselect, and on response shows the
                        // off state and stores 0 in the model.
                        btn.setOffListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                ((BaseActivity)getContext()).doRequest(ActionApi.unselect(getContext(), actionButton.getApi(), new BaseApi.Listener() {
                                    @Override
                                    public void onResponse(JSONObject jsonObject) {
                                        ((ToggleButton)view).toggleStatus(false);
                                        picCard.getActionBtn().setSelected(0);
                                    }
                                }));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // create() runs after both listeners are set and before the status callback is
                    // registered.
                    btn.create();

                // The callback sets the title, colour and background for each state. Selected uses
                // the titleSelected text on a light grey pressed background, and unselected uses
                // titleNormal in white.
                btn.setStatusCallback(new ToggleButton.ToggleStatusCallback() {
                    @Override
                    public void onOnStatus(ToggleButton toggleButton) {
                        toggleButton.setTitle(actionButton.getTitleSelected());
                        toggleButton.setTitleColor(mContext.getResources().getColor(R.color.common_light_gray));
                        toggleButton.setBackgroundResource(R.drawable.follow_pressed_bg);
                    }

                    @Override
                    public void onOffStatus(ToggleButton toggleButton) {
                        toggleButton.setTitle(actionButton.getTitleNormal());
                        toggleButton.setTitleColor(mContext.getResources().getColor(R.color.common_white));
                        toggleButton.setBackgroundResource(R.drawable.reslove_normal_bg);
                    }
                });

                    // Sets the initial state from the model after the callback is registered, so
                    // the styling for that state is available. A selected value of 1 shows the on
                    // state, and any other value shows the off state.
                    btn.toggleStatus(actionButton.getSelected() == 1);
                } else {
                    btn.setVisibility(View.GONE);
                }
            }
        }
    }

}
