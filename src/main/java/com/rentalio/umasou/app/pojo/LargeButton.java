/*
 * Holds text for a title, type, colours, confirmation and input prompts, an API and a URL, plus a
 * nested Detail and Action. Each member is a field with a matching getter and setter. Nothing is
 * computed, checked or defaulted, so every field reads null until set.
 */
package com.rentalio.umasou.app.pojo;

public class LargeButton {

    private String title;

    private String api;

    private String type;

    private Detail detail;

    /**
     * Colours are kept as strings, so whatever reads bgColor or titleColor has to parse the stored
     * format itself.
     */
    private String bgColor;

    private String titleColor;

    /**
     * payIds is a single string; splitting it into separate ids is left to the code that reads it.
     */
    private String payIds;

    private String confirmTitle;

    private String confirmDesc;

    /**
     * Holds a full Action, so a LargeButton carries that Action's params, share and post with it.
     */
    private Action action;

    /**
     * The four input strings are independent; none is required for the others.
     */
    private String inputTitle;

    private String inputDesc;

    private String inputPlaceholder;

    private String inputText;

    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPayIds() {
        return payIds;
    }

    public void setPayIds(String payIds) {
        this.payIds = payIds;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getConfirmTitle() {
        return confirmTitle;
    }

    public void setConfirmTitle(String confirmTitle) {
        this.confirmTitle = confirmTitle;
    }

    public String getConfirmDesc() {
        return confirmDesc;
    }

    public void setConfirmDesc(String confirmDesc) {
        this.confirmDesc = confirmDesc;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getInputTitle() {
        return inputTitle;
    }

    public void setInputTitle(String inputTitle) {
        this.inputTitle = inputTitle;
    }

    public String getInputDesc() {
        return inputDesc;
    }

    public void setInputDesc(String inputDesc) {
        this.inputDesc = inputDesc;
    }

    public String getInputPlaceholder() {
        return inputPlaceholder;
    }

    public void setInputPlaceholder(String inputPlaceholder) {
        this.inputPlaceholder = inputPlaceholder;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
