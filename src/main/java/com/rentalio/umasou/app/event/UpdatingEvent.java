/*
 * Holds an updated count and a total and formats their ratio as a whole-number percentage string.
 */
package com.rentalio.umasou.app.event;

public class UpdatingEvent {

    private int updated;
    private int total;

    public UpdatingEvent(int updated, int total) {
        this.updated = updated;
        this.total = total;
    }

    public String getPercent() {
        // Integer division truncates, so 7 of 9 gives 700/9 = 77%. A total of zero throws
        // ArithmeticException.
        return ((updated * 100)/ total) + "%";
    }

}
