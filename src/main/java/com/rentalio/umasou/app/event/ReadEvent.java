/*
 * Carries one count and returns it from getDismissCount.
 */
package com.rentalio.umasou.app.event;

public class ReadEvent {

    private int count;

    public ReadEvent(int count) {
        this.count = count;
    }

    public int getDismissCount() {
        return count;
    }
}
