package com.rentalio.umasou.app.card;

/**
 * A form card: the field name it fills and its current value, URL-encoded as UTF-8.
 */
public interface EditAbleCard {

    public String getField();

    public String getValue();
}
