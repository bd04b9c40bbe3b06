/*
 * Read-only pair of a label and its Detail. Both are null when the JSON leaves them out.
 */
package com.rentalio.umasou.app.pojo;

/**
 * The text button at the right of a separator, with the detail it acts on.
 */
public class RightBtn {

    private String title;
    private Detail detail;

    public String getTitle() {
        return title;
    }

    public Detail getDetail() {
        return detail;
    }
}
