/*
 * Returns the request paths for the app's API as relative strings, plus one absolute upload
 * address. Most are constants; those with arguments splice them into the path or query. Only the
 * two-argument getSearchUri and getTagUri URL-encode their input, and they return an empty string
 * if encoding fails; every other argument goes in raw. Paths mix /v2, /v3 and unversioned
 * prefixes.
 */
package com.rentalio.umasou.app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UriApi {

    public static String getTimelineUri() {
        return "/v2/timeline/";
    }

    public static String getListingUri(String action) {
        // action is appended unencoded, so it must already be query-safe; "hot" gives
        // "/v3/listing/?type=hot".
        return "/v3/listing/?type=" + action;
    }

    public static String getFollowUri() {
        return "/v2/timeline/follow/";
    }

    public static String getHomeUri() {
        return "/v3/home/";
    }

    public static String getDiscoverUri(String type) {
        return "/v3/discover/?type=" + type;
    }

    //搜索
    public static String getSearchUri() {
        return "/v3/search/";
    }

    public static String getEventDiscoverUri() {
        return "/v2/timeline/eventDiscover/";
    }

    public static String getMeUri() {
        return "/v2/user/me/";
    }

    public static String getSimpleMeUri() {
        // Unversioned, unlike getMeUri; ProfileApi.getEditInfo requests this one.
        return "/user/me/";
    }

    public static String getWechatAuthUri() {
        return "/v2/user/me/wxauth/";
    }

    public static String getBindInfoUri() {
        return "/v2/user/bindInfo/";
    }

    public static String getUserProfileUri(String uid) {
        // No trailing slash, unlike most paths here: uid "42" gives "/v2/user/42".
        return "/v2/user/" + uid;
    }

    public static String getEditProfileUri() {
        return "/v2/user/profile/";
    }

    public static String getUserPromoteUri() {
        return "/v2/user/promote/";
    }

    public static String getMoblieContactsUri() {
        return "/v2/user/contacts/";
    }

    /**
     * This two-argument overload targets the v2 discover search; the no-argument one targets v3. q
     * and type are form-encoded, as getTagUri does.
     */
    public static String getSearchUri(String q, String type) {
        try {
            // Both values are encoded separately, so q "a b&c" with type "user" gives
            // "/v2/discover/search/?q=a+b%26c&type=user".
            return "/v2/discover/search/?q=" + URLEncoder.encode(q, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this branch exists only to
            // satisfy the checked exception; callers get an empty string if it ever runs.
            return "";
        }
    }

    //媒体信息
    public static String getMediaEditDataUri(String mediaId) {
        return "/v2/media/editData/?id=" + mediaId;
    }

    //上传配置
    public static String getMediaUploadConfig() {
        return "/v2/media/uploadConfig/";
    }

    //设置自己的城市
    public static String getSetLocalCityUri() {
        return "/v2/user/profile/location/?type=localcity";
    }

    //话题
    public static String getTagUri(String tag) {
        try {
            // Encoding before appending keeps a tag like "#x y" from breaking the query: it
            // becomes "%23x+y".
            tag = URLEncoder.encode(tag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return "/v2/timeline/tag/?tag=" + tag;
    }

    public static String getAddCommentUri(String id) {
        return "/v2/comment/" + id + "/add";
    }

    public static String getCommentListUri(String id) {
        return "/v2/comment/" + id + "/lst/";
    }

    public static String getUserMsgUri(String uid) {
        return "/v2/user/msg/" + uid;
    }

    public static String getMediaDetailUri(String id) {
        return "/v3/listing/m/" + id + "/";
    }

    public static String getEditAvatarUri() {
        return "/v2/user/profile/avatar/";
    }

    public static String getSlistUri(String path) {
        return "/v2/slist/" + path + "/";
    }

    public static String getMessageUri() {
        return "/v2/session/lst/";
    }

    public static String getReadSessionUri() {
        return "/v2/session/markasread/";
    }

    public static String getSessionUri(String uid) {
        return "/v2/session/" + uid + "/msg/";
    }

    public static String getSendSessionUri(String for_user) {
        return "/v2/session/" + for_user + "/send/";
    }

    public static String getQrcodeUri() {
        return "/v2/qrcode/";
    }

    public static String getFavorUri(String id) {
        return "/v2/favor/" + id + "/add/";
    }

    public static String getRepostUri() {
        return "/v2/media/repost/";
    }

    public static String getLikeUri(String id) {
        return "/v2/like/" + id + "/like/";
    }

    public static String getUnlikeUri(String id) {
        return "/v2/like/" + id + "/unlike/";
    }

    public static String getMediaPostUri() {
        return "/v2/media/post/";
    }

    public static String getMediaSaveUri(String mediaId) {
        return "/v2/media/" + mediaId + "/";
    }

    public static String getMediaDoneUri(String mediaId) {
        // No /v2 prefix, unlike getMediaSaveUri for the same media id.
        return "/media/" + mediaId + "/done/";
    }

    public static String getWatermarkUri() {
        return "/v2/watermark/";
    }

    public static String getWatermarkConfigUri(Boolean ifPro, String id) {
        // ifPro is unboxed, so it must not be null; true with id "7" gives
        // "/v2/watermark/data/7/", false gives "/v2/watermark/config/7/".
        return (ifPro ? "/v2/watermark/data/" : "/v2/watermark/config/") + id + "/";
    }

    public static String getImageUploadSite() {
        // The only absolute address here; every other method returns a path.
        return "https://up.qiniu.com/";
    }

    public static String getMediaShareList(String id) {
        // The type is fixed to add and id goes in unencoded: id "9" gives
        // "/v2/slist/me/lst/?type=add&mediaId=9".
        return "/v2/slist/me/lst/?type=add" + "&mediaId=" + id;
    }
}
