/*
 * Holds the data for one user row and binds it into the card_user layout. UserCard is a plain
 * holder filled through its setters; create wraps it in a MatchaCard, whose initView reads those
 * fields once to fill the avatar, name, description, level icon, date, a toggle button and a row
 * click. The toggle's listeners send select or unselect requests through the hosting BaseActivity.
 * Only when a response arrives do they flip the button and write the new selected value back into
 * the shared ActionButton, so a later rebind shows the same state.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.ActionButton;
import com.rentalio.umasou.app.pojo.Level;
import com.rentalio.umasou.app.pojo.User;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.StringHelper;
import com.rentalio.umasou.app.widget.ToggleButton;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

/**
 * @see com.rentalio.umasou.app.card.UserCard.MatchaCard
 * @see com.rentalio.umasou.app.pojo.User
 * @see com.rentalio.umasou.app.pojo.Level
 * @see com.rentalio.umasou.app.pojo.ActionButton
 */
public class UserCard extends BaseCard {

    private String title;
    private User user;
    private ActionButton actionBtn;
    private String desc;
    private String date;
    /**
     * Kept as a string; initView treats any non-null value other than "0" as unread and colours
     * the description red, so "0" and null both give gray.
     */
    private String unread;
    private Level level;

    /**
     * Each call builds a new view card bound to this same object, so selection changes made by its
     * toggle are stored back here.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ActionButton getActionBtn() {
        return actionBtn;
    }

    public void setActionBtn(ActionButton actionBtn) {
        this.actionBtn = actionBtn;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public static class MatchaCard extends BaseMatchaCard {

        /**
         * The click callbacks read this object again when they fire, so they see its current
         * action button, detail and title.
         */
        private UserCard userCard;

        public MatchaCard(Context context, UserCard userCard) {
            super(context, userCard, R.layout.card_user);
            this.userCard = userCard;
        }

        @Override
        protected void initView(View parent) {
            // A null card leaves the inflated layout untouched; past this point getUser() is
            // dereferenced without a check, so a card must carry a user.
            if (userCard == null) {
                return;
            }
            CircleImageView avatar = (CircleImageView) parent.findViewById(R.id.card_user_avatar);
            MatchaLoader.displayImage(this.userCard.getUser().getAvatar(), avatar, MatchaDisplayOptions.avatars());

            final TextView name = (TextView) parent.findViewById(R.id.card_user_name);
            name.setText(StringHelper.nameLimit(this.userCard.getUser().getName()));

            final TextView desc = (TextView) parent.findViewById(R.id.card_user_info);
            // An explicit description wins over the user's own info text, and an empty string
            // still counts as present.
            if (this.userCard.getDesc() != null) {
                desc.setText(this.userCard.getDesc());
            }
            else {
                desc.setText(this.userCard.getUser().getInfo());
            }

            if (this.userCard.getUnread() != null && !this.userCard.getUnread().equals("0")) {
                desc.setTextColor(getContext().getResources().getColor(R.color.common_red));
            }
            else {
                desc.setTextColor(getContext().getResources().getColor(R.color.common_gray));
            }

            // Without a level the icon view is not touched, so it keeps what the layout gives it.
            if (this.userCard.getLevel() != null) {
                Level level = this.userCard.getLevel();
                ImageView levelIcon = (ImageView) parent.findViewById(R.id.card_user_level_icon);
                BitmapLoader.loadFile(getContext(), level.getIcon(), null, levelIcon);
            }

            TextView update = (TextView) parent.findViewById(R.id.card_user_update);
            // The date view is only ever made visible here, never hidden, so the layout's default
            // visibility decides the no-date case.
            if (this.userCard.getDate() != null) {
                update.setVisibility(View.VISIBLE);
                update.setText(this.userCard.getDate());
            }

            final ToggleButton followBtn = (ToggleButton) parent.findViewById(R.id.card_user_follow);
            if (this.userCard.getActionBtn() != null) {
                final ActionButton actionButton = this.userCard.getActionBtn();
                followBtn.setVisibility(View.VISIBLE);
                followBtn.setTitlePaddingLeft(0);
                // The button is switched on only inside the response callback, so without a
                // response it stays as it was.
                followBtn.setOnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ((BaseActivity)getContext()).doRequest(ActionApi.select(getContext(), actionButton.getApi(), new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject json) {
                                ((ToggleButton)view).toggleStatus(true);
                                // Keeps the stored selection equal to what the button shows, for
                                // the next bind.
                                userCard.getActionBtn().setSelected(1);
                            }
                        }));
                    }
                });
                followBtn.setOffListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        ((BaseActivity)getContext()).doRequest(ActionApi.unselect(getContext(), actionButton.getApi(), new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject json) {
                                ((ToggleButton)view).toggleStatus(false);
                                userCard.getActionBtn().setSelected(0);
                            }
                        }));
                    }
                });
                followBtn.create();
                // Registered before the toggleStatus call below, so that call can set the title,
                // colour and background for the starting state.
                followBtn.setStatusCallback(new ToggleButton.ToggleStatusCallback() {
                    @Override
                    public void onOnStatus(ToggleButton view) {
                        view.setTitle(actionButton.getTitleSelected());
                        view.setTitleColor(mContext.getResources().getColor(R.color.common_light_gray));
                        view.setBackgroundResource(R.drawable.follow_pressed_bg);
                    }

                    @Override
                    public void onOffStatus(ToggleButton view) {
                        view.setTitle(actionButton.getTitleNormal());
                        view.setTitleColor(mContext.getResources().getColor(R.color.common_white));
                        view.setBackgroundResource(R.drawable.reslove_normal_bg);
                    }
                });
                // Only a selected value of 1 starts the button on; 0 or any other value starts it
                // off.
                followBtn.toggleStatus(actionButton.getSelected() == 1);
            }
            else {
                followBtn.setVisibility(View.GONE);
            }

            // The row opens a session screen only with a detail action, no action button, and a
            // user id other than the literal "u_suser"; otherwise no click listener is set here.
            if (this.userCard.getDetail() != null && this.userCard.getActionBtn() == null && !this.userCard.getUser().getId().equals("u_suser")) {
                View rel = parent.findViewById(R.id.user_relativeLayout);
                rel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail api goes in the url extra and the card title in the title
                        // extra.
                        Intent intent = new Intent(getContext(), SessionActivity.class);
                        intent.putExtra("url", userCard.getDetail().getApi());
                        intent.putExtra("title", userCard.getTitle());
                        getContext().startActivity(intent);
                    }
                });
            }

            // Only the string "1" shows this marker; null or any other value sets GONE, so both
            // branches reset the view.
            if (this.userCard.getUser().getV() != null && this.userCard.getUser().getV().equals("1")) {
                parent.findViewById(R.id.v_weibo).setVisibility(View.VISIBLE);
            }
            else {
                parent.findViewById(R.id.v_weibo).setVisibility(View.GONE);
            }
        }
    }
}
