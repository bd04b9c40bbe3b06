/*
 * Holds two int status values and optional nested Auth, AdditionalData and Config objects, each
 * reached through a getter and setter. The nested types are non-static inner classes, so each
 * instance belongs to an enclosing BaseApiResponse. AdditionalData.getCanEdit is the only accessor
 * that derives a value: it turns a stored string into a boolean. Nothing here checks that fields
 * are set, so every nested-object getter can return null.
 */
package com.rentalio.umasou.app.pojo;

public class BaseApiResponse {

    /**
     * succ and done are ints and read 0 until set.
     */
    private int succ;

    private int done;

    /**
     * The nested objects stay null unless set.
     */
    private Auth auth;

    private AdditionalData additionalData;

    private Config config;

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public int getSucc() {
		return succ;
	}

	public void setSucc(int succ) {
		this.succ = succ;
	}

	public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Inner class, so a standalone instance needs an enclosing object, as outer.new
     * AdditionalData().
     */
    public class AdditionalData{

        private boolean todo;

        private boolean done;

        /**
         * Kept as the raw string; getCanEdit converts it each time it is read.
         */
        private String canEdit;

        private String deleteApi;

        private String contentApi;

        private String content;

        private String title;

        private Share share;

        private String mediaId;

        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }

        public Share getShare() {
            return share;
        }

        public void setShare(Share share) {
            this.share = share;
        }

        public boolean getTodo() {
            return todo;
        }

        public void setTodo(boolean todo) {
            this.todo = todo;
        }

        public boolean getDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        /**
         * True only for exactly "1"; null, "0", "true" and " 1" all give false.
         */
        public boolean getCanEdit() {
            return this.canEdit != null && this.canEdit.equals("1");
        }

        /**
         * Takes the raw string that getCanEdit later compares with "1".
         */
        public void setCanEdit(String canEdit) {
            this.canEdit = canEdit;
        }

        public String getDeleteApi() {
            return deleteApi;
        }

        public void setDeleteApi(String deleteApi) {
            this.deleteApi = deleteApi;
        }

        public String getContentApi() {
            return contentApi;
        }

        public void setContentApi(String contentApi) {
            this.contentApi = contentApi;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
        
    }

    /**
     * Inner class of three strings that are returned exactly as set, with no parsing.
     */
    public class Config {

        private String hotTags;

        private String latestVersion;

        private String watermarkDate;

        public String getWatermarkDate() {
            return watermarkDate;
        }

        public void setWatermarkDate(String watermarkDate) {
            this.watermarkDate = watermarkDate;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public void setLatestVersion(String latestVersion) {
            this.latestVersion = latestVersion;
        }

        public String getHotTags() {
            return hotTags;
        }

        public void setHotTags(String hotTags) {
            this.hotTags = hotTags;
        }
        
    }

    /**
     * Inner class that mixes int flags (on, auth, promoteFollow, each 0 until set) with strings
     * and a Resource array.
     */
    public class Auth {

        private int on;

        private String authUrl;

        private int auth;

        private String label;

        private String follow;

        private String ssoUrl;

        private String name;

        private int promoteFollow;

        private String icon;

        private Resource[] resource;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getFollow() {
            return follow;
        }

        public void setFollow(String follow) {
            this.follow = follow;
        }

        public int getAuth() {
            return auth;
        }

        public void setAuth(int auth) {
            this.auth = auth;
        }

        public int getOn() {
            return on;
        }

        public void setOn(int on) {
            this.on = on;
        }

        public int getPromoteFollow() {
            return promoteFollow;
        }

        public void setPromoteFollow(int promoteFollow) {
            this.promoteFollow = promoteFollow;
        }

        public String getAuthUrl() {
            return authUrl;
        }

        public void setAuthUrl(String authUrl) {
            this.authUrl = authUrl;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        /**
         * Returns the stored array itself, so changes to its elements show in this Auth; null if
         * it was never set.
         */
        public Resource[] getResource() {
            return resource;
        }

        public void setResource(Resource[] resource) {
            this.resource = resource;
        }

        public String getSsoUrl() {
            return ssoUrl;
        }

        public void setSsoUrl(String ssoUrl) {
            this.ssoUrl = ssoUrl;
        }

    }
}
