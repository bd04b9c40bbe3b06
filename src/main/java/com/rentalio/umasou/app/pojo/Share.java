/*
 * Serializable, so a Share can be put whole into an Intent or Bundle extra. repostId has only a
 * getter, so it comes from parsing alone. title, desc, url and pic have setters and can be
 * adjusted before the popup sends them.
 */
package com.rentalio.umasou.app.pojo;

import java.io.Serializable;

/**
 * What a share popup sends: title, description, link and picture, plus the id of the object to
 * repost, favour or add to a list (null when the object cannot be reposted).
 */
public class Share implements Serializable {

    private String repostId;
    private String title;
    private String desc;
    private String url;
    private String pic;

    public String getRepostId() {
        return repostId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
