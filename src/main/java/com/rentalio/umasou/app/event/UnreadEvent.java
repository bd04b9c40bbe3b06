/*
 * Carries one count and returns it unchanged from getUnreadCount.
 */
package com.rentalio.umasou.app.event;

public class UnreadEvent {

    private int count;

    public UnreadEvent(int count) {
        this.count = count;
    }

    public int getUnreadCount() {
        return count;
    }
}
