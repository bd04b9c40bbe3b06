/*
 * Read-only level model. icon holds a file name rather than a full address, while url points at
 * the page that explains levels.
 */
package com.rentalio.umasou.app.pojo;

/**
 * A user's experience level: its title, the icon file name and the page that explains levels.
 */
public class Level {

    private String title;
    private String icon;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
