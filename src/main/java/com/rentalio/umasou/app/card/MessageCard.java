/*
 * Defines a chat message card holding the sender flag, text, date, an optional picture, the sender
 * and at-users. MatchaCard.initView lays out one row. Messages from others (fromMe "0") put the
 * avatar and a white bubble on the left, and any other value puts them on the right with a blue
 * bubble. It also shows or hides the date and picture, makes the avatar open the sender's profile
 * and the picture open in PictureActivity, and offers to copy the text on a long press of the
 * bubble.
 */
package com.rentalio.umasou.app.card;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.PictureActivity;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.pojo.User;
import com.rentalio.umasou.app.util.StringHelper;

import de.hdodenhof.circleimageview.CircleImageView;

public class MessageCard extends BaseCard {


    /**
     * Compared only against the string 0, so any other value, not just 1, is laid out as the
     * user's own message.
     */
    private String fromMe; //0(others) 1（me）
    private String content;
    private String date;
    private User[] atUsers;

    public String getFromMe() {
        return fromMe;
    }

    public void setFromMe(String fromMe) {
        this.fromMe = fromMe;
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

    public User[] getAtUsers() {
        return atUsers;
    }

    public void setAtUsers(User[] atUsers) {
        this.atUsers = atUsers;
    }

    public Picture getImg() {
        return img;
    }

    public void setImg(Picture img) {
        this.img = img;
    }

    /**
     * Optional; when null, the picture view is hidden.
     */
    private Picture img;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Sender; its avatar is shown, and its id and name build the profile link.
     */
    private User user;

    /**
     * Returns a new view card bound to this data object.
     */
    public MatchaCard create(Context context) {
        return new MessageCard.MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private MessageCard messageCard;
        private Context context;
        public MatchaCard(Context context, MessageCard messageCard) {
            super(context, messageCard, R.layout.card_message);
            this.messageCard = messageCard;
            this.context = context;
        }

        @Override
        protected void initView(final View parent) {
            // Without data, no view is bound and no listeners are set.
            if (messageCard == null) {
                return;
            }
            //消息时间
            TextView time = (TextView) parent.findViewById(R.id.card_session_time);
            // An empty or null date hides the time view instead of leaving a blank line.
            if (!TextUtils.isEmpty(messageCard.getDate())) {
                time.setText(messageCard.getDate());
            } else {
                time.setVisibility(View.GONE);
            }

            // Spacing in dp turned to pixels with dip2px: 10 for normal gaps, 20 for the bubble
            // padding on the avatar side, and 50 for the outer gap that keeps the bubble off the
            // far edge.
            int defaultMargin =dip2px(getContext(),10);
            int moreMargin = dip2px(getContext(), 20);
            int maxMargin = dip2px(getContext(), 50);

            CircleImageView inco = (CircleImageView) parent.findViewById(R.id.card_user_avatar);
            // The avatar is a fixed 32 by 32 dp square; these params are filled in code and set on
            // it in both branches below.
            RelativeLayout.LayoutParams lp = new  RelativeLayout.LayoutParams(dip2px(context,32), dip2px(context,32));

            // Avatar side: others' messages align it to the left edge and own messages to the
            // right, each with a 10 dp gap from that edge.
            if (messageCard.getFromMe().equals("0")) {
                lp.setMargins(dip2px(context,10), defaultMargin, 0, defaultMargin);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                lp.setMargins(0, defaultMargin, dip2px(context,10), defaultMargin);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // Both the avatar and the bubble are placed below the time view.
            lp.addRule(RelativeLayout.BELOW, R.id.card_session_time);
            MatchaLoader.displayImage(messageCard.user.getAvatar(),inco);
            inco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile opens in JumpActivity, titled with the sender's name.
                    if (messageCard.getUser() != null) {
                        Intent intent = new Intent(MatchaCard.this.getContext(), JumpActivity.class);
                        intent.putExtra("url", UriApi.getUserProfileUri(messageCard.getUser().getId()));
                        intent.putExtra("title", messageCard.getUser().getName());
                        getContext().startActivity(intent);
                    }
                }
            });

            RelativeLayout layout = (RelativeLayout) parent.findViewById(R.id.card_session_);
            final TextView content = (TextView) parent.findViewById(R.id.card_session_content);

            // The bubble wraps its text and is placed beside the avatar in the branch below.
            RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.card_session_time);

            // The layout mirrors by side. For others, the bubble margins are 10 left and 50 right,
            // with 20 dp of padding on the left; own messages swap both, giving 50 and 10 margins
            // and 20 dp of padding on the right.
            if (messageCard.getFromMe().equals("0")) {
                inco.setLayoutParams(lp);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.card_user_avatar);
                params.setMargins(defaultMargin, defaultMargin, maxMargin, defaultMargin);
                layout.setBackgroundResource(R.drawable.bg_comment_white);
                layout.setPadding(moreMargin, defaultMargin, defaultMargin, defaultMargin);
                content.setTextColor(getContext().getResources().getColor(R.color.common_content_black));
            } else {
                params.addRule(RelativeLayout.LEFT_OF, R.id.card_user_avatar);
                params.setMargins(maxMargin, defaultMargin, defaultMargin, defaultMargin);
                layout.setBackgroundResource(R.drawable.bg_comment_blue);
                layout.setPadding(defaultMargin, defaultMargin, moreMargin, defaultMargin);
                content.setTextColor(getContext().getResources().getColor(R.color.common_white));
                // Only own messages also give the avatar ALIGN_PARENT_BOTTOM; this rule is added
                // before setLayoutParams so it takes part in the layout.
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                inco.setLayoutParams(lp);
            }
            layout.setLayoutParams(params);

            layout.setGravity(Gravity.CENTER_VERTICAL);
            // The text is set before linkUrl, which receives both the raw content and the view.
            content.setText(messageCard.getContent());

            StringHelper.linkUrl(getContext(), messageCard.getContent(), content);


            ImageView imgView = (ImageView) parent.findViewById(R.id.card_session_img);
            // The picture view is shown only when img is set; the click listener is attached
            // either way, but a GONE view gets no clicks.
            if (messageCard.img != null) {
                imgView.setVisibility(View.VISIBLE);

                MatchaLoader.displayImage(messageCard.img.getUrl(),imgView);


            } else {
                imgView.setVisibility(View.GONE);
            }
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MatchaCard.this.getContext(), PictureActivity.class);
                    // Passes the picture URL to PictureActivity under the key uri.
                    intent.putExtra("uri", messageCard.img.getUrl());
                    getContext().startActivity(intent);

                }
            });

            // This is the same bubble view found above as layout.
            parent.findViewById(R.id.card_session_).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Reads the text as displayed at the moment of the press; it is final so the
                    // dialog callback can copy it.
                    final String msg=content.getText().toString();

                    // 构建对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("操作");// 标题
                    final String[] modes = { "复制" };// 显示列表
                    // With a single item, which is always 0, so any choice copies.
                    builder.setItems(modes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // 将文本内容放到系统剪贴板里。
                            cmb.setText(msg);
                            Toast.makeText(context, "已经复制到剪贴板", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();// 显示对话框
                    // Returning true consumes the long press, so the bubble does not also report a
                    // normal click.
                    return true;
                }
            });
        }
    }

}
