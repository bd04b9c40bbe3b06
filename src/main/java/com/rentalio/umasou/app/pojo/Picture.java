/*
 * Read-only picture model. width and height stay 0 when absent, so code that takes their ratio has
 * to handle a zero height.
 */
package com.rentalio.umasou.app.pojo;

/**
 * A picture: its url, its size (dp for icons, pixels for photos; only the ratio matters to most
 * cards) and, for bundled art, a local file name.
 */
public class Picture {

    private String url;
    private int width;
    private int height;
    private String file;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getFile() {
        return file;
    }
}
