/*
 * Pairs a stretch of text with the Detail it opens. Both fields are read-only after parsing.
 */
package com.rentalio.umasou.app.pojo;

/**
 * A clickable part of a text: the words as they appear in the text and the detail they open.
 */
public class Link {

    private String title;
    private Detail detail;

    public String getTitle() {
        return title;
    }

    public Detail getDetail() {
        return detail;
    }
}
