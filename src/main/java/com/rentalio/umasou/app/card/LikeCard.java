/*
 * Describes a like card: a like count, whether the current viewer has liked, the like/unlike API
 * strings, and a list of likers with avatars. The nested MatchaCard fills a title from a format
 * pattern and the count, and shows the likers in a horizontal avatar list. Through
 * RefreshLikeCard, refresh is called when a media item's like state changes elsewhere. It updates
 * the liked flag and count in place, then rebuilds the avatar list and title. Each avatar opens
 * the liker's profile in JumpActivity.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.User;
import com.rentalio.umasou.app.widget.HorizontalListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class LikeCard extends BaseCard {

    private int likeCount;
    /**
     * Used as a flag: 1 means liked and 0 means not liked. It also decides whether getLikes keeps
     * the first entry of the list.
     */
    private int liked;
    private String likeApi;
    private String unlikeApi;
    private List<Like> likes;
    private User user;
    /**
     * A format pattern that receives the like count through String.format, so a title like "%d
     * likes" with a count of 3 renders as "3 likes".
     */
    private String title;
	

    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLikeCount() {
        return likeCount;
    }
	
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public String getLikeApi() {
        return likeApi;
    }

    public void setLikeApi(String likeApi) {
        this.likeApi = likeApi;
    }

    public String getUnlikeApi() {

        return unlikeApi;
    }

    public void setUnlikeApi(String unlikeApi) {
        this.unlikeApi = unlikeApi;
    }

    public List<Like> getLikes() {
        // Returns a fresh copy on each call, so removing the first entry below never changes the
        // stored list.
        List<Like> actual = new ArrayList<Like>();
        actual.addAll(likes);
        // When not liked, the first stored entry is left out, so the shown list gains or loses
        // that entry as refresh flips the liked flag.
        if(getLiked() == 0){
        	actual.remove(0);
        }
        return actual;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard implements RefreshLikeCard {

        private LikeCard likeCard;
        private View parent;
        private LikeAdapter adapter;
        private View likeList;

        public MatchaCard(Context context, LikeCard likeCard) {
            super(context, likeCard, R.layout.card_like);
            this.likeCard = likeCard;
        }

        @Override
        protected void initView(View parent) {
            // Kept so refresh can rebuild the avatar list and title later without a view argument.
            this.parent = parent;
            if (likeCard != null) {
                TextView title = (TextView) parent.findViewById(R.id.card_like_title);
                title.setText(String.format(likeCard.getTitle(), likeCard.getLikeCount()));
                HorizontalListView avatarList = (HorizontalListView) parent.findViewById(R.id.card_like_avatar_list);
                likeList = parent.findViewById(R.id.like_list_layout);
                // This adapter is immediately replaced by the one setLikeList installs whenever
                // the list is non-empty.
                adapter = new LikeAdapter(getContext(), likeCard.getLikes());
                avatarList.setAdapter(adapter);
                setLikeList(parent, likeCard);
                // A count of zero hides the whole like section at build time; refresh makes it
                // visible again on any state change.
                if(likeCard.getLikeCount() == 0){
                	 likeList.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public void refresh(String mediaId, boolean islike) {
            // The card id minus its first five characters must equal mediaId; for an id
            // "abcde123", only mediaId "123" matches. The last two conditions skip calls that
            // would not change anything: a like when already liked, or an unlike when already not
            // liked. Repeated events therefore do not change the count twice.
            if (likeCard.getId() != null && likeCard.getId().length() >= 5
                    && likeCard.getId().substring(5, likeCard.getId().length()).equals(mediaId)
                    && !(likeCard.getLiked() == 1 && islike)
                    && !(likeCard.getLiked() == 0 && !islike)) {
                likeList.setVisibility(View.VISIBLE);
                if (islike) {
                    likeCard.setLiked(1);
                    // The count moves by exactly one per accepted toggle, so it stays in step with
                    // the liked flag.
                    likeCard.setLikeCount(likeCard.getLikeCount() + 1);
                    // Rebuilding calls getLikes again, which now keeps or drops the first entry
                    // according to the new liked value.
                    setLikeList(parent, likeCard);
                } else {
                    likeCard.setLiked(0);
                    likeCard.setLikeCount(likeCard.getLikeCount() - 1);
                    setLikeList(parent, likeCard);
                }
                ((TextView) parent.findViewById(R.id.card_like_title)).setText(String.format(likeCard.getTitle(), likeCard.getLikeCount()));
            }
        }

        private void setLikeList(View parent, LikeCard card) {
            HorizontalListView avatarList = (HorizontalListView) parent.findViewById(R.id.card_like_avatar_list);
            // An empty list hides only the avatar strip, not the surrounding like layout.
            if (card.getLikes().size() == 0) {
                avatarList.setVisibility(View.GONE);
            } else {
                avatarList.setVisibility(View.VISIBLE);
                avatarList.setAdapter(new LikeAdapter(getContext(), card.getLikes()));
            }
        }

        public static class LikeAdapter extends ArrayAdapter<Like> {

            /**
             * Field initializers run after the ArrayAdapter constructor has stored the context, so
             * getContext is already usable here.
             */
            private LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            public LikeAdapter(Context context, List<Like> objects) {
                super(context, R.layout.item_card_like_avatar, objects);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // Recycled rows reuse their holder from the view tag; only new rows are inflated
                // and looked up.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mLayoutInflater.inflate(R.layout.item_card_like_avatar, parent, false);
                    holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_card_like_avatar_img);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // A new listener is made on each getView call so that it captures the current
                // position; reusing the old one would open the wrong profile after recycling.
                View.OnClickListener profileListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), JumpActivity.class);
                        intent.putExtra("title", "个人信息");
                        intent.putExtra("url", UriApi.getUserProfileUri(getItem(position).getId()));
                        getContext().startActivity(intent);
                    }
                };

                // The avatars display options apply to every row in the list.
                MatchaLoader.displayImage(getItem(position).getAvatar(), holder.avatar, MatchaDisplayOptions.avatars());
                holder.avatar.setOnClickListener(profileListener);
                return convertView;
            }

            class ViewHolder {
                CircleImageView avatar;
            }
        }
    }

    public static class Like {

        private String id;
        private String avatar;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
