package com.rentalio.umasou.app.event;

public class UpdatingEvent {

    private int hasUpdate;
    private int total;

    public UpdatingEvent(int hasUpdate, int total) {
        this.hasUpdate = hasUpdate;
        this.total = total;
    }

    /**
     * Integer division truncates, e.g. 1 of 3 gives "33%". A total of zero throws
     * ArithmeticException.
     */
    public String getPercent() {
        return ((hasUpdate * 100)/ total) + "%";
    }

}
