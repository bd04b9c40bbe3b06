/*
 * Holds the data for a user profile header and binds it into the card_profile layout through the
 * nested MatchaCard. Setters fill the fields, create wraps the card, and initView reads the fields
 * back to fill the avatar, counts, description, level, V badge and the action buttons. When an
 * action button is present, the follow toggle sends select or unselect requests through the
 * hosting BaseActivity. On each response it flips the toggle and writes the new selected flag back
 * into the card's ActionButton. Without an action button, the same button opens profile editing
 * and the mail button is hidden. Each bind with a level also stores that level's URL in shared
 * preferences.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.EditProfileActivity;
import com.rentalio.umasou.app.activity.PictureActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.ActionButton;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.pojo.Level;
import com.rentalio.umasou.app.pojo.User;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.UrlJump;
import com.rentalio.umasou.app.widget.ToggleButton;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ProfileCard extends BaseCard {

    /**
     * Supplies the avatar thumbnail, the V badge text, and the id and name used for the message
     * session; initView dereferences it without a null check, so it must be set before binding.
     */
    private User user;
    /**
     * Shown as text in the share area next to the post link; it is never parsed as a number.
     */
    private String count;
    private String desc;
    /**
     * followerDetail, followingDetail and postDetail are each handed to UrlJump.onClick to build
     * the tap handlers of the follower, following and share areas.
     */
    private Detail followerDetail;
    private Detail followingDetail;
    private Detail postDetail;
    /**
     * Preformatted count strings, shown exactly as given next to their fixed labels.
     */
    private String follower;
    private String following;
    /**
     * Null means the card shows an edit-profile button instead of the follow toggle and mail
     * button.
     */
    private ActionButton actionBtn;
    /**
     * Optional; when null, the level title, icon and tap handler are left unbound and nothing is
     * written to preferences.
     */
    private Level level;
    private String relationInfo;
    private String loc;
    private String avatar;
    private String info;
    private String wb_verified_reason;
    /**
     * High-resolution avatar URL sent to PictureActivity when the avatar is tapped; the thumbnail
     * in the card comes from the User, not from this field or from avatar.
     */
    private String avatar_hd;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAvatar_hd() {
        return avatar_hd;
    }

    public void setAvatar_hd(String avatar_hd) {
        this.avatar_hd = avatar_hd;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public Detail getFollowerDetail() {
        return followerDetail;
    }

    public void setFollowerDetail(Detail followerDetail) {
        this.followerDetail = followerDetail;
    }

    public Detail getFollowingDetail() {
        return followingDetail;
    }

    public void setFollowingDetail(Detail followingDetail) {
        this.followingDetail = followingDetail;
    }

    public String getFollower() {
        return follower;
    }

    public void setFollower(String follower) {
        this.follower = follower;
    }

    public String getFollowing() {
        return following;
    }

    public void setFollowing(String following) {
        this.following = following;
    }

    /**
     * getActionButton/setActionButton and getActionBtn/setActionBtn are aliases over the same
     * actionBtn field, so a value set through one name is read back through the other.
     */
    public ActionButton getActionButton() {
        return actionBtn;
    }

    public void setActionButton(ActionButton actionButton) {
        this.actionBtn = actionButton;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public ActionButton getActionBtn() {
        return actionBtn;
    }

    public void setActionBtn(ActionButton actionBtn) {
        this.actionBtn = actionBtn;
    }

    public String getRelationInfo() {
        return relationInfo;
    }

    public void setRelationInfo(String relationInfo) {
        this.relationInfo = relationInfo;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getWb_verified_reason() {
        return wb_verified_reason;
    }

    public void setWb_verified_reason(String wb_verified_reason) {
        this.wb_verified_reason = wb_verified_reason;
    }

    public Detail getPostDetail() {
        return postDetail;
    }

    public void setPostDetail(Detail postDetail) {
        this.postDetail = postDetail;
    }

    /**
     * Every call builds a new MatchaCard around this same instance, so selected flags written by
     * its follow toggle end up in this card's ActionButton.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        /**
         * Shared with the outer card; the toggle's response handlers change its ActionButton in
         * place.
         */
        private ProfileCard profileCard;

        public MatchaCard(Context context, ProfileCard card) {
            super(context, card, R.layout.card_profile);
            this.profileCard = card;
        }

        /**
         * Delegates to the wrapped card, so it reflects any later setUser call.
         */
        public User getUser() {
            return this.profileCard.getUser();
        }

        @Override
        protected void initView(View view) {
            // With no card, the inflated layout is left as the XML defines it.
            if (this.profileCard != null) {
                CircleImageView avatar = (CircleImageView) view.findViewById(R.id.user_avatar);
                avatar.setBorderColor(mContext.getResources().getColor(android.R.color.transparent));
                MatchaLoader.displayImage(this.profileCard.getUser().getAvatar(), avatar, MatchaDisplayOptions.avatars());
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), PictureActivity.class);
                        // Passes avatar_hd under the "uri" extra; if avatar_hd was never set, the
                        // extra is null.
                        intent.putExtra("uri", MatchaCard.this.profileCard.getAvatar_hd());
                        getContext().startActivity(intent);
                    }
                });

                TextView view_following = (TextView) view.findViewById(R.id.user_following);
                view_following.setText("关注");
                TextView count_following = (TextView) view.findViewById(R.id.user_following_count);
                // Counts are set as given; a null string shows as empty text.
                count_following.setText(this.profileCard.getFollowing());
                (view.findViewById(R.id.user_following_layout)).setOnClickListener(
                        UrlJump.onClick(getContext(), this.profileCard.getFollowingDetail()));


                TextView follower = (TextView) view.findViewById(R.id.user_follower);
                follower.setText("粉丝");
                TextView count_follower = (TextView) view.findViewById(R.id.user_follower_count);
                count_follower.setText(this.profileCard.getFollower());
                (view.findViewById(R.id.user_follower_layout)).setOnClickListener(
                        UrlJump.onClick(getContext(), this.profileCard.getFollowerDetail()));

                (view.findViewById(R.id.user_share_layout)).setOnClickListener(
                        UrlJump.onClick(getContext(), profileCard.getPostDetail()));
                TextView share = (TextView) view.findViewById(R.id.user_share_count);
                share.setText(this.profileCard.getCount());

                TextView description = (TextView) view.findViewById(R.id.user_description);
                description.setText(this.profileCard.getDesc());

                final Level level = this.profileCard.getLevel();
                if (level != null) {
                    TextView user_level = (TextView) view.findViewById(R.id.user_level);
                    user_level.setText(level.getTitle());
                    final ImageView level_img = (ImageView) view.findViewById(R.id.user_level_icon);
                    BitmapLoader.loadFile(getContext(), level.getIcon(), null, level_img);
                    view.findViewById(R.id.user_level_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), WebActivity.class);
                            intent.putExtra("title", "经验等级说明（饭团计划）");
                            intent.putExtra("url", level.getUrl());
                            getContext().startActivity(intent);
                        }
                    });

                    // Every bind with a level stores its URL under "levelUrl" in the private
                    // preferences file, replacing any earlier value; commit writes synchronously
                    // on the calling thread.
                    SharedPreferences.Editor editor = getContext().getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
                    editor.putString("levelUrl", level.getUrl());
                    editor.commit();
                }

                View vLayout = view.findViewById(R.id.user_v_layout);
                // getV must be non-null here: an empty string hides the badge layout, and any
                // other value shows it with that text.
                if (!this.profileCard.getUser().getV().isEmpty()) {
                    vLayout.setVisibility(View.VISIBLE);
                    ((TextView) vLayout.findViewById(R.id.user_v_title)).setText(this.profileCard.getUser().getV());
                } else {
                    vLayout.setVisibility(View.GONE);
                }

                final ToggleButton follow_button = (ToggleButton) view.findViewById(R.id.btn_follow);
                final View mail_button = view.findViewById(R.id.btn_mail);
                // Set before the branch, so this background holds whether the button is later
                // shown or hidden.
                mail_button.setBackgroundResource(R.drawable.like_pressed_bg);

                // A present action button selects follow and message controls; the else branch
                // turns the same button into an edit-profile entry.
                if (this.profileCard.getActionButton() != null) {
                    final ActionButton actionButton = this.profileCard.getActionButton();
                    follow_button.setVisibility(View.VISIBLE);
                    // Tapping while off sends the select request; the toggle flips only inside
                    // onResponse, so the displayed state follows the server's answer rather than
                    // the tap.
                    follow_button.setOnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            ((BaseActivity) getContext()).doRequest(ActionApi.select(getContext(), actionButton.getApi(),
                                    new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            ((ToggleButton) view).toggleStatus(true);
                                            // Writes the new state back into the card so a later
                                            // bind starts the toggle on; the off handler mirrors
                                            // this with 0.
                                            MatchaCard.this.profileCard.getActionButton().setSelected(1);
                                        }
                                    }));
                        }
                    });

                    follow_button.setOffListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            ((BaseActivity) getContext()).doRequest(ActionApi.unselect(getContext(), actionButton.getApi(),
                                    new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            ((ToggleButton) view).toggleStatus(false);
                                            MatchaCard.this.profileCard.getActionButton().setSelected(0);
                                        }
                                    }));
                        }
                    });

                    follow_button.create();

                    // Registered before the initial toggleStatus call below, so that call can
                    // style the button. The selected style uses the pressed background, light gray
                    // text and getTitleSelected; the unselected style uses white text, the normal
                    // background and getTitleNormal.
                    follow_button.setStatusCallback(new ToggleButton.ToggleStatusCallback() {
                        @Override
                        public void onOnStatus(ToggleButton self) {
                            self.setBackgroundResource(R.drawable.like_pressed_bg);
                            self.setTextColor(getContext().getResources().getColor(R.color.common_light_gray));
                            self.setText(actionButton.getTitleSelected());
                        }

                        @Override
                        public void onOffStatus(ToggleButton self) {
                            self.setText(actionButton.getTitleNormal());
                            self.setTextColor(mContext.getResources().getColor(R.color.common_white));
                            self.setBackgroundResource(R.drawable.reslove_normal_bg);
                        }
                    });

                    // Only selected == 1 starts the toggle on; 0 or any other value starts it off.
                    follow_button.toggleStatus(actionButton.getSelected() == 1);

                    mail_button.setVisibility(View.VISIBLE);

                    mail_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), SessionActivity.class);
                            // The session URL is built from the profile user's id, and the screen
                            // title comes from their name.
                            intent.putExtra("url", UriApi.getSessionUri(MatchaCard.this.profileCard.getUser().getId()));
                            intent.putExtra("title", MatchaCard.this.profileCard.getUser().getName());
                            getContext().startActivity(intent);
                        }
                    });
                } else {
                    mail_button.setVisibility(View.GONE);
                    // In this path the button gets only a plain click listener that opens
                    // EditProfileActivity; its on/off listeners and status callback are never set.
                    follow_button.setText("编辑资料");
                    follow_button.setTextColor(mContext.getResources().getColor(R.color.common_gray));
                    follow_button.setBackgroundResource(R.drawable.btn_border);
                    follow_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), EditProfileActivity.class);
                            getContext().startActivity(intent);
                        }
                    });
                }
            }
        }
    }

}
