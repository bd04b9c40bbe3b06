/*
 * Describes a separator row with an optional title, right-hand action, icon and colors, and binds
 * it to card_separator through the nested MatchaCard. The constructor copies the innermost detail
 * of the right button into the card's inherited detail field. The right title's click handler
 * later reads that detail to send a request through the hosting BaseActivity. initView applies
 * backgrounds, height, padding, title text, icon choice and colors in a fixed order, and later
 * steps can override earlier ones.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Icon;
import com.rentalio.umasou.app.pojo.Link;
import com.rentalio.umasou.app.pojo.RightBtn;
import com.rentalio.umasou.app.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SeparatorCard extends BaseCard {

    /**
     * Decimal dp string read with Integer.valueOf; null or empty falls back to 35.
     */
    private String height;
    private String title;
    /**
     * Only 1 centers the title; any other value keeps the layout's placement.
     */
    private int center;
    private RightBtn rightBtn;
    private Icon icon;
    /**
     * When non-null, switches the icon to the repost drawable and routes a marker title through
     * StringHelper.links.
     */
    private Link[] links;
    /**
     * Hex digits without "#"; the prefix is added before Color.parseColor, so "FF0000" becomes
     * #FF0000.
     */
    private String color;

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

    public int getCenter() {
        return center;
    }

    public void setCenter(int center) {
        this.center = center;
    }

    public RightBtn getRightBtn() {
        return rightBtn;
    }

    public void setRightBtn(RightBtn rightBtn) {
        this.rightBtn = rightBtn;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Link[] getLinks() {
        return links;
    }

    public void setLinks(Link[] links) {
        this.links = links;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private SeparatorCard separatorCard;
        /**
         * Kept for the dip2px call in the centered-title branch.
         */
        private Context context;

        public MatchaCard(Context context,
                          SeparatorCard card) {
            super(context, card, R.layout.card_separator);

            this.context = context;

            // The nested detail wins: if the right button's detail carries its own detail, that
            // inner one is used, otherwise the outer one. With no right button or no detail,
            // card.detail keeps its existing value.
            if (card.getRightBtn() != null
                    && card.getRightBtn().getDetail() != null
                    && card.getRightBtn().getDetail().getDetail() != null) {

                card.detail = card.getRightBtn().getDetail().getDetail();
            } else if (card.getRightBtn() != null
                    && card.getRightBtn().getDetail() != null) {

                card.detail = card.getRightBtn().getDetail();
            }

            this.separatorCard = card;
        }

        @Override
        public boolean isShadow() {
            // Separator rows report no shadow, unlike cards that keep the base behaviour.
            return false;
        }

        @Override
        protected void initView(View view) {

            TextView plainTitle = (TextView) view
                    .findViewById(R.id.card_separator_title1);
            TextView plainTitleRight = (TextView) view
                    .findViewById(R.id.card_separator_title2);

            ImageView leftIcon = (ImageView) view
                    .findViewById(R.id.card_separator_image1);
            View separator = view.findViewById(R.id.separator);
            boolean iconShown = false;

            if (separatorCard.getCellBg() != null) {
                // "#" is prepended, so the cell background must be 6 or 8 hex digits, or
                // parseColor throws IllegalArgumentException and binding stops.
                int color = Color.parseColor("#" + separatorCard.getCellBg());

                view.findViewById(R.id.parent_layout).setBackgroundColor(color);
            } else {
                view.findViewById(R.id.parent_layout).setBackgroundColor(
                        getContext().getResources().getColor(
                                R.color.common_background));
            }

            // center == 1 replaces the title's layout params entirely, dropping any rules set in
            // XML, and an 8dp bottom margin is added.
            if (separatorCard.getCenter() == 1) {
                RelativeLayout.LayoutParams plainTitleLayoutParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                plainTitleLayoutParam.setMargins(0, 0, 0, dip2px(context, 8));
                plainTitleLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT,
                        RelativeLayout.TRUE);
                plainTitle.setLayoutParams(plainTitleLayoutParam);
            }

            LinearLayout.LayoutParams separatorLayoutParam;

            // A height of "20" gives dip2px(20); a non-numeric string makes Integer.valueOf throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(separatorCard.getHeight())) {
                separatorLayoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dip2px(getContext(),
                                Integer.valueOf(separatorCard.getHeight())));
            } else {
                separatorLayoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dip2px(getContext(), 35));
            }

            separator.setLayoutParams(separatorLayoutParam);

            // Null background gives white, the literal "N" gives the common background color, and
            // any other value is parsed as hex after a "#" prefix.
            if (separatorCard.getBackground() == null) {
                separator.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.common_white));
            } else if (separatorCard.getBackground().equals("N")) {
                separator.setBackgroundColor(getContext().getResources()
                        .getColor(R.color.common_background));
            } else {
                separator.setBackgroundColor(Color.parseColor("#"
                        + separatorCard.getBackground()));
            }

            // The same offset is used for both left and top padding, with right and bottom set to
            // 0; "4" pads left and top by dip2px(4).
            if (!TextUtils.isEmpty(separatorCard.getOffsetTop())) {
                separator
                        .setPadding(
                                dip2px(getContext(),
                                        Float.valueOf(separatorCard
                                                .getOffsetTop())),
                                dip2px(getContext(),
                                        Float.valueOf(separatorCard
                                                .getOffsetTop())), 0, 0);
            }

            RelativeLayout.LayoutParams layoutParams;

            // Icon without links shows the location drawable. iconShown records that leftIcon must
            // stay visible even when the icon has no URL.
            if (separatorCard.getIcon() != null
                    && separatorCard.getLinks() == null) {
                layoutParams = new RelativeLayout.LayoutParams(
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getWidth()),
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getHeight()));
                leftIcon.setVisibility(View.VISIBLE);
                leftIcon.setImageResource(R.drawable.ic_post_location);
                iconShown = true;

            }

            // With links, the icon shows the repost drawable, the title is shifted right by
            // dip2px(18), and the right title turns shise_red.
            if (separatorCard.getIcon() != null
                    && separatorCard.getLinks() != null) {
                layoutParams = new RelativeLayout.LayoutParams(
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getWidth()),
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getHeight()));
                leftIcon.setVisibility(View.VISIBLE);
                leftIcon.setImageResource(R.drawable.btn_detail_repost_selected);
                plainTitle.setPadding(dip2px(getContext(), 18), 0, 0, 0);
                plainTitleRight.setTextColor(getContext().getResources()
                        .getColor(R.color.shise_red));
                iconShown = true;
            }

            if (!TextUtils.isEmpty(separatorCard.getTitle())) {
                // Titles containing 转发了 are either linked through StringHelper.links when links
                // exist, or shortened on their own rule.
                if (separatorCard.getTitle().contains("转发了")) {
                    if (separatorCard.getLinks() != null) {
                        StringHelper.links(getContext(),
                                separatorCard.getLinks(),
                                separatorCard.getTitle(), plainTitle);
                    } else {
                        // An example: a 12-character title keeps its first 6 characters plus "···
                        // 转发了", whatever followed the cut; titles of 10 or fewer show unchanged.
                        if (separatorCard.getTitle().length() > 10) {
                            plainTitle.setText(separatorCard.getTitle()
                                    .substring(0, 6) + "··· 转发了");
                        } else {
                            plainTitle.setText(separatorCard.getTitle());
                        }
                    }
                } else {
                    // An example: a 40-character title shows its first 31 characters plus "···"; a
                    // title of exactly 32 passes unchanged.
                    if (separatorCard.getTitle().length() > 32) {
                        plainTitle.setText(separatorCard.getTitle().substring(
                                0, 31) + "···");
                    } else {
                        plainTitle.setText(separatorCard.getTitle());
                    }
                }
            } else {
                // A null or empty title clears any text left in the view.
                plainTitle.setText("");
            }

            if (separatorCard.getRightBtn() != null) {
                plainTitleRight.setVisibility(View.VISIBLE);

                // An empty right-button title leaves the view's existing text in place.
                if (!TextUtils.isEmpty(separatorCard.getRightBtn().getTitle())) {
                    plainTitleRight
                            .setText(separatorCard.getRightBtn().getTitle());
                }

                plainTitleRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // The request target is the del value of the detail chosen in the
                            // constructor.
                            String uri = separatorCard.getDetail().getDel();

                            // A null or empty del makes the tap do nothing.
                            if (uri != null && !uri.equals("")) {

                                ((BaseActivity) getContext())
                                        .doRequest(ActionApi
                                                .doAction(
                                                        getContext(),
                                                        uri,
                                                        new BaseApi.Listener() {

                                                            @Override
                                                            public void onResponse(
                                                                    JSONObject response) {
                                                                // The toast appears only when "succ" is 1; a missing
                                                                // key or any other value shows nothing, and a
                                                                // non-numeric value throws JSONException, which is
                                                                // printed.
                                                                if (response
                                                                        .has("succ")) {

                                                                    try {
                                                                        int n = response
                                                                                .getInt("succ");
                                                                        if (1 == n) {
                                                                            Toast.makeText(
                                                                                    getContext(),
                                                                                    "取消转发成功",
                                                                                    Toast.LENGTH_LONG)
                                                                                    .show();
                                                                        }

                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }));
                            }
                        } catch (Exception e) {

                            // Anything thrown while reading the detail or starting the request,
                            // such as a NullPointerException when no detail was set, is printed
                            // and the tap is dropped.
                            e.printStackTrace();
                        }

                    }
                });

            } else {

                // Installs an empty listener, so the right title has no action when there is no
                // right button.
                plainTitleRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });

            }

            // A null or empty color keeps the title's current text color.
            if (separatorCard.getColor() != null
                    && !separatorCard.getColor().equals("")) {
                plainTitle.setTextColor(Color.parseColor("#"
                        + separatorCard.getColor()));
            }

            // An icon URL overrides any drawable set above and applies the icon size in dp. When
            // there is no icon at all, iconShown is false and the icon is hidden.
            if (separatorCard.getIcon() != null
                    && separatorCard.getIcon().getUrl() != null) {
                leftIcon.setVisibility(View.VISIBLE);
                layoutParams = new RelativeLayout.LayoutParams(
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getWidth()),
                        dip2px(getContext(),
                                (int) separatorCard.getIcon().getHeight()));
                leftIcon.setLayoutParams(layoutParams);
                MatchaLoader.displayImage(separatorCard.getIcon().getUrl(),
                        leftIcon);
            } else if (!iconShown) {
                leftIcon.setVisibility(View.GONE);
            }
        }
    }
}
