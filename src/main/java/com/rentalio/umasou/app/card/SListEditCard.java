/*
 * Holds a list's title, description and update API, and shows the first two in editable fields
 * inflated from card_slist_edit. initView fills the fields and keeps references to them; putValues
 * later copies whatever the user typed from those references into a request parameter map.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.rentalio.umasou.app.R;

import java.util.Map;

public class SListEditCard extends BaseCard {

    private String title;
    private String desc;
    private String updateApi;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUpdateApi() {
        return updateApi;
    }

    public void setUpdateApi(String updateApi) {
        this.updateApi = updateApi;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard {

        private SListEditCard sListEditCard;
        private EditText titleEdit;
        private EditText descEdit;

        public MatchaCard(Context context, SListEditCard card) {
            super(context, card, R.layout.card_slist_edit);
            this.sListEditCard = card;
        }

        @Override
        protected void initView(View view) {
            titleEdit = (EditText) view
                    .findViewById(R.id.card_slist_title);
            // A null or empty title leaves the field with whatever the layout put in it.
            if (!TextUtils.isEmpty(sListEditCard.getTitle())) {
                titleEdit.setText(sListEditCard.getTitle());
            }

            descEdit = (EditText) view
                    .findViewById(R.id.card_slist_desc);
            if (!TextUtils.isEmpty(sListEditCard.getDesc())) {
                descEdit.setText(sListEditCard.getDesc());
            }
        }

        /**
         * Puts the edited title and description under the fields that the list's update reads;
         * nothing before initView has run.
         */
        public void putValues(Map<String, String> params) {
            // Only titleEdit is checked because initView assigns both fields together.
            if (titleEdit != null) {
                // Map.put replaces any existing "title" or "desc" entry, so the edited text wins
                // over earlier values.
                params.put("title", titleEdit.getText().toString());
                params.put("desc", descEdit.getText().toString());
            }
        }
    }
}
