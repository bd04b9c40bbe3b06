/*
 * Lets a card update the selected state of the item with a given id.
 */
package com.rentalio.umasou.app.card;

public interface RefreshLikeCard {

    public void refresh(String id, boolean selected);
}
