/*
 * Read-only icon model. width and height are floats so fractional dp sizes survive, and both stay
 * 0 when absent.
 */
package com.rentalio.umasou.app.pojo;

/**
 * A small icon by url, with its size in dp.
 */
public class Icon {

    private String url;
    private float width;
    private float height;

    public String getUrl() {
        return url;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
