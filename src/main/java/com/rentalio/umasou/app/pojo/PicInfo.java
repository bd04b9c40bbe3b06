/*
 * Mutable holder filled through its setters and then turned into JSON. w and h are kept as
 * strings, so the JSON carries them quoted.
 */
package com.rentalio.umasou.app.pojo;

/**
 * Size and storage key of an uploaded picture; serialised by Gson into the "medias" of a post.
 */
public class PicInfo {

    private String w;

    private String h;

    private String key;

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
