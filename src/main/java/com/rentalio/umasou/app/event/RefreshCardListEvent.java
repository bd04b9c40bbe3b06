/*
 * Carries no data; an instance serves purely as a signal object.
 */
package com.rentalio.umasou.app.event;

public class RefreshCardListEvent {

    public RefreshCardListEvent() {
    }
}
