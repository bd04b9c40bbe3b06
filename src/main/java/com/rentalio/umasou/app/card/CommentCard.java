/*
 * A comment card model and the view that shows it, in one of two modes picked by input. With input
 * empty it shows a posted comment: name, date, content with mentioned users, and an optional
 * picture; a comment without a picture but with an Action opens a bottom popup to reply, to call
 * deleteApi, or to cancel. With input set it shows a prompt row that opens EditTextActivity to
 * write a comment for postApi. The popup is built on the first tap and reused for later taps on
 * the same view card.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.EditTextActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.pojo.User;
import com.rentalio.umasou.app.util.StringHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentCard extends BaseCard {

    private String title;
    private String content;
    private User user;
    private String date;
    /**
     * Users mentioned in content; StringHelper.atUsers gets them with the text and fills the
     * content TextView.
     */
    private User[] atUsers;
    /**
     * A non-empty value switches the view to prompt mode and is shown as the prompt text.
     */
    private String input;
    /**
     * Set as the api of the Action handed to EditTextActivity from the prompt row.
     */
    private String postApi;
    /**
     * When set, the picture is shown beside the content and the tap menu is not attached.
     */
    private Picture pic;
    /**
     * Called through ActionApi.doAction by the popup's second item, whose label comes from the
     * Action instead.
     */
    private String deleteApi;

    public String getDeleteApi() {
        return deleteApi;
    }

    public void setDeleteApi(String deleteApi) {
        this.deleteApi = deleteApi;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getPostApi() {
        return postApi;
    }

    public void setPostApi(String postApi) {
        this.postApi = postApi;
    }

    public User[] getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(User[] atUsers) {
        this.atUsers = atUsers;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Picture getPic() {
        return pic;
    }

    public void setPic(Picture pic) {
        this.pic = pic;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private CommentCard commentCard;

        /**
         * Created on the first showPopupMenu call and reused after that; every item dismisses it
         * before acting.
         */
        private PopupWindow commentAction;

        public MatchaCard(Context context, CommentCard card) {
            super(context, card, R.layout.card_comment);
            commentCard = card;
        }

        @Override
        protected void initView(View parent) {
            // create always passes this card; a null card leaves the inflated layout untouched.
            if (null != commentCard) {
                CircleImageView avatar = (CircleImageView) parent.findViewById(R.id.card_comment_avatar);
                // This is the comment author's avatar. Tapping it opens that user's profile, keyed
                // by user id. A card without a user (a guest's prompt) leaves it empty.
                if (null != commentCard.getUser()) {
                    MatchaLoader.displayImage(commentCard.getUser().getAvatar(), avatar, MatchaDisplayOptions.avatars());
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), JumpActivity.class);
                            intent.putExtra("title", commentCard.getUser().getName());
                            intent.putExtra("url", UriApi.getUserProfileUri(commentCard.getUser().getId()));
                            getContext().startActivity(intent);
                        }
                    });
                }
                // The same user's avatar is shown again in the my-avatar slot, which becomes
                // visible only here; without a user it keeps its layout visibility.
                if (null != commentCard.getUser()) {
                    CircleImageView myavatar = (CircleImageView) parent.findViewById(R.id.card_comment_my_avatar);
                    myavatar.setVisibility(View.VISIBLE);
                    MatchaLoader.displayImage(commentCard.getUser().getAvatar(), myavatar, MatchaDisplayOptions.avatars());
                }

                // Empty or null input means a posted comment; anything else means the prompt row.
                if (TextUtils.isEmpty(commentCard.getInput())) {
                    parent.findViewById(R.id.card_comment_others).setVisibility(View.VISIBLE);
                    parent.findViewById(R.id.card_comment_input).setVisibility(View.GONE);

                    ((TextView) parent.findViewById(R.id.card_comment_name)).setText(StringHelper.nameLimit(commentCard.getTitle()));
                    ((TextView) parent.findViewById(R.id.card_comment_date)).setText(commentCard.getDate());
                    // StringHelper.atUsers sets the content view's text from desp and the
                    // mentioned users.
                    String desp = commentCard.getContent();
                    StringHelper.atUsers(getContext(), commentCard.getAtUsers(), desp, ((TextView) parent.findViewById(R.id.card_comment_content)));

                    //根据是否有图片来显示
                    ImageView imageView = (ImageView) parent.findViewById(R.id.card_comment_pic);
                    //没有图片时隐藏图片，点击评论弹出操作菜单
                    if (null == commentCard.getPic()) {
                        imageView.setVisibility(View.GONE);
                        // The Action comes from BaseCard; without one, no tap listener is set and
                        // tapping the comment does nothing.
                        final Action action = commentCard.getAction();
                        if (null != action) {
                            parent.findViewById(R.id.parent_layout).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPopupMenu(getContext(), action, view);
                                }
                            });
                            // The content view gets its own listener as well, so a tap on the text
                            // opens the same menu as a tap on the row.
                            parent.findViewById(R.id.card_comment_content).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPopupMenu(getContext(), action, view);
                                }
                            });
                        }
                    } else {
                        ((TextView) parent.findViewById(R.id.card_comment_content)).setMaxWidth(MatchaCard.dip2px(getContext(), 220));
                        // With a picture, the content is capped at dip2px(220) so the image,
                        // placed to its right and aligned to the parent's right edge, fits beside
                        // it.
                        imageView.setVisibility(View.VISIBLE);
                        // The picture's width and height go through dip2px before becoming the
                        // layout size.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MatchaCard.dip2px(getContext(), commentCard.getPic().getWidth()), MatchaCard.dip2px(getContext(), commentCard.getPic().getHeight()));
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.card_comment_content);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        imageView.setLayoutParams(params);
                        // The picture uses the avatar display options too.
                        MatchaLoader.displayImage(commentCard.getPic().getUrl(), imageView, MatchaDisplayOptions.avatars());
                    }
                } else {
                    // Prompt mode hides the comment views and shows only the input row.
                    parent.findViewById(R.id.card_comment_others).setVisibility(View.GONE);
                    parent.findViewById(R.id.card_comment_input).setVisibility(View.VISIBLE);
                    ((TextView) parent.findViewById(R.id.card_comment_input_tv)).setText(commentCard.getInput());
                    // The context must be a BaseActivity, because the cast is unchecked. The
                    // result comes back under EDIT_REQUEST, shared with the popup's reply item.
                    parent.findViewById(R.id.card_comment_input).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The Action passed to the editor carries postApi and a placeholder;
                            // unlike the popup's reply it has no prefilled content.
                            Action action = new Action();
                            action.setApi(commentCard.getPostApi());
                            action.setPlaceHolder("说说你的评论");
                            Intent intent = new Intent(getContext(), EditTextActivity.class);
                            intent.putExtra("editAction", action);
                            intent.putExtra("menu", "发表");
                            ((BaseActivity) getContext()).startActivityForResult(intent, EditTextActivity.EDIT_REQUEST);
                        }
                    });
                }
            }
        }

        /**
         * Builds the three-item menu for one comment and shows it at the bottom of the window
         * holding parent. action supplies the reply name, the post api and the second item's
         * label; the request that item sends uses the card's deleteApi.
         */
        public void showPopupMenu(final Context context, final Action action, View parent) {
            View view = View.inflate(context, R.layout.comment_action_layout, null);
            TextView replyTextView = (TextView) view.findViewById(R.id.action_comment_reply);
            TextView jubaoTextView = (TextView) view.findViewById(R.id.action_comment_jubao);
            TextView cancelTextView = (TextView) view.findViewById(R.id.action_comment_cancel);

            // The reply label is the fixed prefix joined to action.getReply(), so a null reply
            // shows as "回复null".
            replyTextView.setText("回复" + action.getReply());
            replyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed first so the popup closes before the editor opens.
                    if (null != commentAction) {
                        commentAction.dismiss();
                    }
                    Action editAction = new Action();
                    editAction.setApi(action.getPostApi());
                    editAction.setPlaceHolder("说说你的评论");
                    // The reply name is set as the editor's content, unlike the prompt row's
                    // Action.
                    editAction.setContent(action.getReply());
                    Intent intent = new Intent(context, EditTextActivity.class);
                    intent.putExtra("editAction", editAction);
                    intent.putExtra("menu", "发表");
                    ((BaseActivity) context).startActivityForResult(intent, EditTextActivity.EDIT_REQUEST);
                }
            });
            // Label from action, but the tap below sends deleteApi, not an api from the Action.
            jubaoTextView.setText(action.getJubaoTitle());
            jubaoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != commentAction) {
                        commentAction.dismiss();
                    }
                    ((BaseActivity) context).doRequest(ActionApi.doAction(context, commentCard.getDeleteApi(), new BaseApi.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Only succ == 1 counts as done; a missing key or other value does
                            // nothing, and a non-int succ is printed and ignored.
                            if (response.has("succ")) {
                                try {
                                    if (1 == response.getInt("succ")) {
                                        // After the toast the context is cast to JumpActivity to
                                        // refresh its fragment, so this item completes only inside
                                        // a JumpActivity.
                                        Toast.makeText(getContext(), "已删除~", Toast.LENGTH_SHORT).show();
                                        ((JumpActivity) getContext()).getFragment().refresh();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }));
                }
            });

            cancelTextView.setText("取消");
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != commentAction) {
                        commentAction.dismiss();
                    }
                }
            });

            // Built once per view card; later calls reuse it and just show it again.
            if (null == commentAction) {
                commentAction = new PopupWindow();
                commentAction.setAnimationStyle(R.style.AnimationPopup);
                commentAction.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                commentAction.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                commentAction.setContentView(view);
                commentAction.setFocusable(true);
                // setOutsideTouchable lets touches outside the popup arrive as ACTION_OUTSIDE for
                // the interceptor below.
                commentAction.setOutsideTouchable(true);

                // 点击外部时关闭弹窗
                commentAction.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            commentAction.dismiss();
                            // Returning true consumes the outside touch after dismissing.
                            return true;
                        }
                        return false;
                    }
                });
            }
            // parent only locates the window; the popup is anchored to the bottom of that window
            // with no offset.
            commentAction.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            commentAction.update();
        }
    }
}
