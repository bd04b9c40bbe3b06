package com.rentalio.umasou.app.api;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Watermark set config, as served by UriApi.getWatermarkConfigUri and kept on disk as
 * "<config dir>/<id>.json" (see config.WaterMark).
 */
public class WaterMarkApi {

    /**
     * The config URL of a set: ".../data/{id}/" for the HD sets, ".../config/{id}/" otherwise.
     */
    public static String getConfigUrl(boolean ifPro, String id) {
        return absolute(UriApi.getWatermarkConfigUri(ifPro, id));
    }

    /**
     * A path that starts with "/" goes to the current API host; a full URL is kept.
     */
    public static String absolute(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return FinalRequest.getHost() + (url.startsWith("/") ? url : "/" + url);
    }

    public static class WaterMarkConfig {
        private String id;
        private Info info;
        private WaterMarkItem[] data;
        // files of the set besides each item's icon and html, and where they are served
        private String[] files;
        private String baseUrl;

        public String getId() {
            return id;
        }

        public Info getInfo() {
            return info;
        }

        public WaterMarkItem[] getData() {
            return data;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * Every file the set needs: the listed files, then each item's icon and html, once each.
         */
        public List<String> getFileNames() {
            List<String> names = new ArrayList<String>();
            if (files != null) {
                for (String name : files) {
                    addName(names, name);
                }
            }
            if (data != null) {
                for (WaterMarkItem item : data) {
                    addName(names, item.getIcon());
                    addName(names, item.getHtml());
                }
            }
            return names;
        }

        private static void addName(List<String> names, String name) {
            if (name != null && name.length() > 0 && !names.contains(name)) {
                names.add(name);
            }
        }

        public static class Info {
            private String title;
            private boolean v2;
            // the set's page in the store (WebActivity)
            private String url;

            public String getTitle() {
                return title;
            }

            public boolean getV2() {
                return v2;
            }

            public String getUrl() {
                return url;
            }
        }

        public static class WaterMarkItem {
            private String id;
            private String icon;
            private String html;
            // a JSON array of sticker containers, sent either as an array or as its text
            private JsonElement layout;

            public String getId() {
                return id;
            }

            public String getIcon() {
                return icon;
            }

            public String getHtml() {
                return html;
            }

            public String getLayout() {
                if (layout == null || layout.isJsonNull()) {
                    return null;
                }
                return layout.isJsonPrimitive() ? layout.getAsString() : layout.toString();
            }
        }
    }
}
