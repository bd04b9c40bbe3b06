/*
 * params starts as an empty Params, so getParams() is non-null when the answer lacks it, and
 * getToken() then returns null.
 */
package com.rentalio.umasou.app.pojo;

/**
 * Answer of POST /v2/media/uploadConfig/: {"params":{"token":"..."}}.
 */
public class UploadConfig {

    private Params params = new Params();

    public Params getParams() {
        return params;
    }

    public static class Params {

        private String token;

        public String getToken() {
            return token;
        }
    }
}
