/*
 * data starts as an empty Data, so getData() is non-null when the answer lacks the data field. Its
 * id, uploadToken and poi then read null.
 */
package com.rentalio.umasou.app.pojo;

import java.util.List;

/**
 * Answer of POST /media/: {"data":{"id", "uploadToken", "poi":[Poi]}}.
 */
public class PostData {

    private Data data = new Data();

    public Data getData() {
        return data;
    }

    public static class Data {

        private String id;

        private String uploadToken;

        private List<Poi> poi;

        public String getId() {
            return id;
        }

        public String getUploadToken() {
            return uploadToken;
        }

        public List<Poi> getPoi() {
            return poi;
        }
    }
}
