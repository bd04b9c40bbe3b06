/*
 * Read-only model of a toggle button whose only setter is selected, so a screen can flip the state
 * locally after the server call without parsing the button again. type and changeId matter only
 * for the watermark button.
 */
package com.rentalio.umasou.app.pojo;

/**
 * An on/off button: the api it selects or unselects, its two labels and its state (1 = on).
 * type and changeId serve the watermark button.
 */
public class ActionButton {

    private String type;
    private String api;
    private String titleNormal;
    private String titleSelected;
    private int selected;
    private String changeId;

    public String getType() {
        return type;
    }

    public String getApi() {
        return api;
    }

    public String getTitleNormal() {
        return titleNormal;
    }

    public String getTitleSelected() {
        return titleSelected;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public String getChangeId() {
        return changeId;
    }
}
