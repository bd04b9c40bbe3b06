/*
 * Read-only user model whose fields are all strings, id included, so ids are compared as text. Any
 * field is null when the server leaves it out, so a check of v has to treat null like the empty
 * string.
 */
package com.rentalio.umasou.app.pojo;

/**
 * A user as the server sends it. v is the verified mark ("" when none, "1" or a title when
 * verified).
 */
public class User {

    private String id;
    private String name;
    private String avatar;
    private String info;
    private String v;
    private String city;
    private String hometown;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getInfo() {
        return info;
    }

    public String getV() {
        return v;
    }

    public String getCity() {
        return city;
    }

    public String getHometown() {
        return hometown;
    }
}
