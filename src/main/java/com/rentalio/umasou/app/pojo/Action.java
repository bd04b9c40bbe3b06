/*
 * Holds strings, int flags, a parameter map and nested Share, Post and VerifyInfo objects as a
 * Serializable bean with plain getters and setters. Post.getTags is the only value that is
 * derived: it parses the stored tag text as a JSON array on every call. Post and VerifyInfo are
 * inner classes, so each instance holds a reference to an enclosing Action. Serializing one of
 * them therefore writes that Action as well.
 */
package com.rentalio.umasou.app.pojo;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serializing an Action also writes params, share, post and verifyInfo, so writeObject succeeds
 * only if their runtime types are serializable.
 */
public class Action implements Serializable{

    /**
     * back, needcity, singleLine and order are ints and read 0 until set, because Java gives int
     * fields 0 by default.
     */
    private int back;

    private int needcity;

    /**
     * The field is declared as HashMap, and the getter returns this same instance, so callers that
     * change the returned map change the stored one.
     */
    private HashMap<String, String> params;

    private Share share;

    private String inputType;

    private String api;

    private String content;

    private String type;

    private String title;

    private String objectId;

    private int singleLine;

    /**
     * A Post made from another Action keeps that other Action referenced after it is assigned
     * here.
     */
    private Post post;

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }


    private String desc;


    private String postApi;

    private String deleteApi;

    private String reply;

    private String jubaoTitle;

    private String delApi;

    private String orderApi;

    private String contentApi;

    private VerifyInfo verifyInfo;

    public VerifyInfo getVerifyInfo() {
        return verifyInfo;
    }

    public void setVerifyInfo(VerifyInfo verifyInfo) {
        this.verifyInfo = verifyInfo;
    }

    public String getJubaoTitle() {
        return jubaoTitle;
    }

    public void setJubaoTitle(String jubaoTitle) {
        this.jubaoTitle = jubaoTitle;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getDeleteApi() {
        return deleteApi;
    }

    public void setDeleteApi(String deleteApi) {
        this.deleteApi = deleteApi;
    }

    public String getPostApi() {
        return postApi;
    }

    public void setPostApi(String postApi) {
        this.postApi = postApi;
    }

    public String getContentApi() {
        return contentApi;
    }

    public void setContentApi(String contentApi) {
        this.contentApi = contentApi;
    }

    public String getOrderApi() {
        return orderApi;
    }

    public void setOrderApi(String orderApi) {
        this.orderApi = orderApi;
    }

    public String getDelApi() {
        return delApi;
    }

    public void setDelApi(String delApi) {
        this.delApi = delApi;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    private int order;

    private String placeHolder;

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public int getSingleLine() {
        return singleLine;
    }

    public void setSingleLine(int singleLine) {
        this.singleLine = singleLine;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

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

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Returns the stored map itself, or null if it was never set.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public int getNeedcity() {
        return needcity;
    }

    public void setNeedcity(int needcity) {
        this.needcity = needcity;
    }

    public int getBack() {
        return back;
    }

    public void setBack(int back) {
        this.back = back;
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    /**
     * Inner class, so an instance can only be made against an existing Action, as action.new
     * Post().
     */
    public class Post implements Serializable {

        private String tags;

        /**
         * The tags are parsed afresh on each call. Malformed text makes the JSONArray constructor
         * throw JSONException, which is caught below.
         */
        public String[] getTags() {
            try {
                // For tags [1,"a"] the result is {"1","a"}; "[]" yields an empty array.
                JSONArray array = new JSONArray(tags);
                String[] res = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    res[i] = array.getString(i);
                }
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException. The exception is printed and callers get an
            // empty array instead of an exception.
            return new String[]{};
        }

        /**
         * Stores the raw JSON text unparsed; getTags parses it on each read.
         */
        public void setTag(String tags) {
            this.tags = tags;
        }
    }

    /**
     * Inner class like Post, grouping three strings with no parsing or checks.
     */
    public class VerifyInfo implements Serializable {

        private String title;

        private String actionTitle;

        private String updateApi;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getActionTitle() {
            return actionTitle;
        }

        public void setActionTitle(String actionTitle) {
            this.actionTitle = actionTitle;
        }

        public String getUpdateApi() {
            return updateApi;
        }

        public void setUpdateApi(String updateApi) {
            this.updateApi = updateApi;
        }
        
    }
}
