/*
 * Fields are typed Object so any JSON shape parses without error, and a caller only tests a getter
 * against null. A missing type object makes getType() itself null.
 */
package com.rentalio.umasou.app.pojo;

/**
 * Answer of GET /v2/media/post/: {"type":{"img":..,"shop":..,"event":..}}. A post type is offered
 * when its field is present (any value).
 */
public class PostConfig {

    private Type type;

    public Type getType() {
        return type;
    }

    public static class Type {

        private Object img;

        private Object shop;

        private Object event;

        public Object getImg() {
            return img;
        }

        public Object getShop() {
            return shop;
        }

        public Object getEvent() {
            return event;
        }
    }
}
