/*
 * Defines an action bar card for a media item that carries a height, the like, repost, comment and
 * favor counters, and share data on top of the base card fields. create wraps it in MatchaCard,
 * whose initView sizes the bar, opens the comment list, shows a share popup and toggles the like
 * state. A like change is sent to the server through the hosting BaseActivity. A response
 * containing succ updates the stored like flag, swaps the icon and posts a RefreshLikeCardEvent,
 * so other subscribers can follow the new state.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.event.RefreshLikeCardEvent;
import com.rentalio.umasou.app.pojo.CountAndOn;
import com.rentalio.umasou.app.pojo.Share;
import com.rentalio.umasou.app.widget.MediaSharePopuwindows;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class MediaActionCard extends BaseCard {
    /**
     * Bar height in dp, held as a decimal string; an empty or null value falls back to 40.
     */
    private String height;//高度
    /**
     * Its on value is 1 when liked and 0 when not; both initView and the like click handler read
     * it.
     */
    private CountAndOn like;//是否被喜欢
    private CountAndOn repost;
    private CountAndOn cmt;//评论数
    private CountAndOn favor;
    private Share share;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public CountAndOn getLike() {
        return like;
    }

    public void setLike(CountAndOn like) {
        this.like = like;
    }

    public CountAndOn getRepost() {
        return repost;
    }

    public void setRepost(CountAndOn repost) {
        this.repost = repost;
    }

    public CountAndOn getCmt() {
        return cmt;
    }

    public void setCmt(CountAndOn cmt) {
        this.cmt = cmt;
    }

    public CountAndOn getFavor() {
        return favor;
    }

    public void setFavor(CountAndOn favor) {
        this.favor = favor;
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    /**
     * Each call builds a new view card around this same data object, so a like change made through
     * one view is seen by any other view built from it.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }


    public static class MatchaCard extends BaseMatchaCard {
        /**
         * The data object shared with the outer card; the like handlers change its like state in
         * place.
         */
        private MediaActionCard mediaActionCard;
        private Context context;

        public MatchaCard(Context context, MediaActionCard mediaActionCard) {
            super(context, mediaActionCard, R.layout.card_media_action);
            this.mediaActionCard = mediaActionCard;
            this.context = context;
        }

        @Override
        protected void initView(final View parent) {
            // Without data there is nothing to bind, so the views keep their layout defaults and
            // get no listeners.
            if (mediaActionCard == null) {
                return;
            }
            LinearLayout.LayoutParams layoutParams;
            View view = parent.findViewById(R.id.mediaAction);
            // The string is parsed with Integer.valueOf and converted with dip2px; a value that is
            // not an integer, such as 40.5, throws NumberFormatException.
            if (!TextUtils.isEmpty(mediaActionCard.getHeight())) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(getContext(), Integer.valueOf(mediaActionCard.getHeight())));
            } else {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(getContext(), 40));
            }
            // Replaces the bar's params so it fills the width at the chosen height.
            view.setLayoutParams(layoutParams);

            parent.findViewById(R.id.card_mediaaction_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(MatchaCard.this.getContext(), JumpActivity.class);
                    // The comment list opens inside JumpActivity, with a URL built from this
                    // item's id and a fixed title.
                    intent.putExtra("url", UriApi.getCommentListUri(mediaActionCard.getId()));
                    intent.putExtra("title", "评论");
                    getContext().startActivity(intent);
                }
            });
            parent.findViewById(R.id.collect_share_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaSharePopuwindows spw = new MediaSharePopuwindows(mediaActionCard, context);
                    // The popup is anchored on the view three levels above parent, not on the
                    // tapped text.
                    spw.showWindow((View) parent.getParent().getParent().getParent());
                }
            });
            View likeView = parent.findViewById(R.id.card_mediaaction_like);
            final ImageView imageView = (ImageView) likeView.findViewById(R.id.like_image);
            // Initial icon: only on equal to 1 shows the selected drawable, and any other value
            // shows the normal one.
            if (mediaActionCard.getLike().getOn() == 1) {
                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_detail_like_selected));
            } else {
                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_detail_like_normal));
            }

            likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The branch is chosen from the stored flag at tap time, so on of 0 sends like
                    // and any other value sends unLike. For example, a card loaded with on 1 sends
                    // unLike and, on success, sets on to 0. The request goes through the host
                    // context, which must be a BaseActivity for the cast to succeed.
                    if (mediaActionCard.getLike().getOn() == 0) {
                        ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.like(getContext(), mediaActionCard.getId(), new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Nothing changes until the response has a succ key, so a rejected
                                // call leaves the flag and icon as they were.
                                if (response.has("succ")) {
                                    mediaActionCard.getLike().setOn(1);
                                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_detail_like_selected));
                                    // Carries the item id and the new liked state to subscribers
                                    // of the default bus.
                                    EventBus.getDefault().post(new RefreshLikeCardEvent(mediaActionCard.getId(), true));
                                }
                            }
                        }));
                    } else {
                        ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.unLike(getContext(), mediaActionCard.getId(), new BaseApi.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.has("succ")) {
                                    // Mirror of the like path: clearing the flag makes the next
                                    // tap send like again.
                                    mediaActionCard.getLike().setOn(0);
                                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_detail_like_normal));
                                    EventBus.getDefault().post(new RefreshLikeCardEvent(mediaActionCard.getId(), false));
                                }
                            }
                        }));
                    }
                }
            });
        }
    }







}
