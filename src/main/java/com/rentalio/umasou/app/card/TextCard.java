/*
 * Models a single text input with a placeholder and a form field name, and exposes the typed text
 * through EditAbleCard so a submit card can collect it. initView finds the EditText and sets the
 * placeholder as its hint, while getField and getValue are read later, at submit time.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.rentalio.umasou.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextCard extends BaseCard {

    private String placeholder;
    private String field;
    private String value="";

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static class MatchaCard extends BaseMatchaCard implements EditAbleCard {

        private TextCard textCard;
        /**
         * Null until initView runs; getValue returns an empty string while it is null.
         */
        private EditText editText;

        public MatchaCard(Context context, TextCard textCard) {
            super(context, textCard, R.layout.card_text);
            this.textCard = textCard;
        }

        @Override
        protected void initView(View view) {
            if (textCard != null) {
                editText = (EditText) view.findViewById(R.id.dish_comment);
                editText.setHint(textCard.getPlaceholder());
            }
        }

        @Override
        public String getField() {
            return textCard.getField();
        }

        @Override
        public String getValue() {
            String value;
            if (editText != null && editText.getText() != null) {
                try {
                    // The text is URL-encoded as UTF-8 before it is handed out, so a b&c becomes
                    // a+b%26c; if UTF-8 were unsupported, the raw text would be used instead.
                    value = URLEncoder.encode(editText.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    value = editText.getText().toString();
                }
            } else {
                value = "";
            }
            return value;
        }
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }
}
