/*
 * Read-only model of a tap target that can nest itself through detail, so a chain of targets of
 * any depth may arrive, and a missing nested target reads as null. refresh is an int that stays 0
 * when the JSON leaves it out.
 */
package com.rentalio.umasou.app.pojo;

/**
 * Where a tap leads: the api to open and its screen title. type tells special targets apart
 * (e.g. "MessageList"), del is the api that undoes a repost, refresh == 1 marks the selected tab of
 * a switch bar, and detail is a nested target some cards prefer.
 */
public class Detail {

    private String title;
    private String api;
    private String type;
    private String del;
    private int refresh;
    private Detail detail;

    public String getTitle() {
        return title;
    }

    public String getApi() {
        return api;
    }

    public String getType() {
        return type;
    }

    public String getDel() {
        return del;
    }

    public int getRefresh() {
        return refresh;
    }

    public Detail getDetail() {
        return detail;
    }
}
