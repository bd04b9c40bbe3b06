/*
 * A reader picks url or img by the card it draws. lines is a raw array that is null when the JSON
 * has none, so its length must be checked before use.
 */
package com.rentalio.umasou.app.pojo;

/**
 * One picture of a slide row: url (SlideCard) or img (SmallSlideCard), the caption lines under it
 * and the detail a tap opens.
 */
public class SinglePicture {

    private String url;
    private String img;
    private String[] lines;
    private Detail detail;

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String[] getLines() {
        return lines;
    }

    public Detail getDetail() {
        return detail;
    }
}
