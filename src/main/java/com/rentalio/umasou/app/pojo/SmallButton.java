/*
 * Read-only button model whose type decides which fields matter: confirmTitle, confirmDesc and api
 * go with "confirm", and url goes with "detail". bgColor and titleColor lack '#', so a reader
 * prepends one before parsing them as colours.
 */
package com.rentalio.umasou.app.pojo;

/**
 * OrderCard's secondary button. type is "confirm" (post api after a dialog) or "detail" (open
 * url). Colours are hex without '#'.
 */
public class SmallButton {

    private String title;
    private String api;
    private String type;
    private String bgColor;
    private String titleColor;
    private String confirmTitle;
    private String confirmDesc;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getApi() {
        return api;
    }

    public String getType() {
        return type;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getConfirmTitle() {
        return confirmTitle;
    }

    public String getConfirmDesc() {
        return confirmDesc;
    }

    public String getUrl() {
        return url;
    }
}
