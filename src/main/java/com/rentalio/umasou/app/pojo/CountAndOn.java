/*
 * Pairs an int count with an int on value, both 0 until set, through plain getters and setters.
 */
package com.rentalio.umasou.app.pojo;

public class CountAndOn {

    private int count;

    private int on;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOn() {
        return on;
    }

    public void setOn(int on) {
        this.on = on;
    }
}
