package com.rentalio.umasou.app.card;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.image.MatchaDisplayOptions;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.User;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A contact to send something to: avatar, name and a line of info. A tap opens the chat with the
 * contact at detail.api, titled with the contact's name.
 */
public class ContactsCard extends BaseCard {

    private User user;
    private String desc;

    public User getUser() {
        return user;
    }

    public String getDesc() {
        return desc;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private ContactsCard contactsCard;

        public MatchaCard(Context context, ContactsCard card) {
            super(context, card, R.layout.card_contacts);
            this.contactsCard = card;
        }

        @Override
        protected void initView(View view) {
            if (contactsCard == null || contactsCard.getUser() == null) {
                return;
            }
            final User user = contactsCard.getUser();
            CircleImageView avatar = (CircleImageView) view.findViewById(R.id.contacts_avatar);
            MatchaLoader.displayImage(user.getAvatar(), avatar, MatchaDisplayOptions.avatars());
            ((TextView) view.findViewById(R.id.contacts_name)).setText(user.getName());
            String info = TextUtils.isEmpty(contactsCard.getDesc()) ? user.getInfo() : contactsCard.getDesc();
            TextView infoView = (TextView) view.findViewById(R.id.contacts_info);
            infoView.setText(info);
            infoView.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
            if (contactsCard.getDetail() != null) {
                view.findViewById(R.id.contacts_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), SessionActivity.class);
                        intent.putExtra("url", contactsCard.getDetail().getApi());
                        intent.putExtra("title", user.getName());
                        getContext().startActivity(intent);
                    }
                });
            }
        }
    }
}
