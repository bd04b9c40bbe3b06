/*
 * Card event that carries one URL string, set in the constructor and read back through a single
 * getter.
 */
package com.rentalio.umasou.app.event;

public class CardsRefreshListBySelfUrlEvent implements CardsEvent {

    private String url;

    public CardsRefreshListBySelfUrlEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
