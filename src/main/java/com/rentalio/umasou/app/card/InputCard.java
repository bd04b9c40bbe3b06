/*
 * Describes a single-line text input card whose field name and placeholder come from the card
 * data. The nested MatchaCard shows the placeholder as the EditText hint and, as an EditAbleCard,
 * reports the field name and the typed text URL-encoded for a form submission.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.rentalio.umasou.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InputCard extends BaseCard {

    private String field;
    private String placeholder;
    private String value;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    public static class MatchaCard extends BaseMatchaCard implements EditAbleCard {

        private InputCard inputCard;
        /**
         * Set only by initView, so it stays null until the view is built.
         */
        private EditText editText;

        public MatchaCard(Context context, InputCard inputCard) {
            super(context, inputCard, R.layout.card_input);
            this.inputCard = inputCard;

        }

        @Override
        protected void initView(View parent) {
            if (inputCard != null) {
                editText = (EditText) parent.findViewById(R.id.edit_m);
                editText.setHint(inputCard.getPlaceholder());
            }
        }

        @Override
        public String getField() {
            // Delegates to the card data, so it needs a non-null inputCard even though initView
            // tolerates a null one.
            return inputCard.getField();
        }

        @Override
        public String getValue() {
            // Returns the empty string when the view has not been built yet.
            String res = "";
            if (editText != null && editText.getText() != null) {
                try {
                    // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". UTF-8 is always
                    // supported, which makes the fallback branch unreachable in practice.
                    res = URLEncoder.encode(editText.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    res = editText.getText().toString();
                }
            }
            return res;
        }
    }
}
