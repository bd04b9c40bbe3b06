/*
 * Builds the media list for a post of several images and hands it to the rest of the app through
 * the event bus. Each entry of the JSON list is either a local file path, uploaded in turn to
 * Qiniu, or media already uploaded whose url, type and size are read from its nested JSON form.
 * Each result goes into the next slot of hashMaps, with successPicCnt counting the filled slots.
 * When every entry succeeds, the job clears the shared image list and posts a
 * PostedMultiImageEvent with the form fields and the media JSON. A failed upload or any exception
 * instead stores the job's fields as a draft.
 */
package com.rentalio.umasou.app.job;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalio.umasou.app.MainApplication;
import com.rentalio.umasou.app.activity.DraftBoxActivity;
import com.rentalio.umasou.app.activity.MultiPostActivity;
import com.rentalio.umasou.app.event.PostProgressEvent;
import com.rentalio.umasou.app.event.PostedMultiImageEvent;
import com.rentalio.umasou.app.event.PostingImageEvent;
import com.rentalio.umasou.app.pojo.PicInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class PostMultiImageJob extends Job {
    private String mPoiName;
    private String mPoiID;
    private String mMediaType;
    private String mMediaId;
    private String mDishName;
    private String mComment;
    private String mWatermarkID;
    private String mFilterID;
    private double mImageLat;
    private double mImageLng;
    private String mDate;
    private boolean mPrivacy;
    private String mEvent;
    private String mUploadToken;
    /**
     * Kept as raw JSON text so saveDraft can store it unchanged for a later retry.
     */
    private String mUploadFilePathsJson;
    /**
     * One slot per input entry, filled strictly in order.
     */
    private HashMap<String, Object>[] hashMaps;
    private JSONObject[] qiNiuInfo;
    private ArrayList<JSONObject> qiNiuInfos = new ArrayList<JSONObject>();
    /**
     * Index of the next free slot in hashMaps, which is also the number of slots filled so far.
     */
    private int successPicCnt = 0;

    public PostMultiImageJob(String upToken, String uploadFilePathsJson, String mediaId, String media_type, String poiID, String poiName, String dishName, String comment,
                             String watermarkID,
                             String filterID, double imageLat, double imageLng,
                             String date, boolean ifPrivate,
                             String event) {
        // Priority 1, runs only with a network connection, and is persisted by the queue.
        super(new Params(1).requireNetwork().persist());
        mUploadToken = upToken;
        mUploadFilePathsJson = uploadFilePathsJson;
        mMediaId = mediaId;
        mMediaType = media_type;

        mPoiID = (poiID != null) ? poiID : "";
        mPoiName = (poiName != null) ? poiName : "";
        mDishName = (dishName != null) ? dishName : "";
        mComment = (comment != null) ? comment : "";
        mWatermarkID = (watermarkID != null) ? watermarkID : "";
        mFilterID = (filterID != null) ? filterID : "";
        mImageLat = imageLat;
        mImageLng = imageLng;
        mDate = (date != null) ? date : "";
        mPrivacy = ifPrivate;
        mEvent = (event != null) ? event : "";
    }

    @Override
    public void onRun() throws Throwable {

        try {
            Gson gson = new Gson();
            // Parsed as Object[]: a JSON string becomes a String and a JSON object becomes a Gson
            // map, so ["/a.jpg", {...}] yields one of each. Null text makes fromJson return null,
            // and reading its length then throws into the catch below, which saves a draft.
            Object[] imagePaths = gson.fromJson(mUploadFilePathsJson, new TypeToken<Object[]>() {
            }.getType());
            Log.d("debugfilecnt", String.valueOf(imagePaths.length));
            // An empty list gives zero-length arrays, so the loop is skipped and the post is sent
            // with "[]" as medias.
            qiNiuInfo = new JSONObject[imagePaths.length];
            hashMaps = new HashMap[imagePaths.length];
            // These fields are the same for every image. The medias field is added only after the
            // loop.
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", mMediaType);
            params.put("id", mMediaId);
            params.put("poi", mPoiID);
            params.put("poiName", mPoiName);
            params.put("dish", mDishName);
            params.put("comment", mComment);
            params.put("watermark", mWatermarkID);
            params.put("filter", mFilterID);
            params.put("privacy", mPrivacy ? "private" : "public");
            params.put("eventId", mEvent);
            params.put("created", mDate);
            SyncHttpClient client = new SyncHttpClient();
            for (int i = 0; i < imagePaths.length; i++) {
                Log.d("debugclassname", imagePaths[i].getClass().getSimpleName());
                Log.d("debugfileInfo", imagePaths[i].toString());
                // A String entry is a local file path that still needs uploading; anything else is
                // already-uploaded media.
                if (imagePaths[i].getClass().getSimpleName().equals("String")) {
                    //qiniu image
                    Log.d("debug", "ready to upload," + imagePaths[i].toString());
                    RequestParams requestParams = new RequestParams();

                    requestParams.put("token", mUploadToken);
                    // A missing file throws FileNotFoundException here, which reaches the outer
                    // catch and saves a draft.
                    requestParams.put("file", new File(imagePaths[i].toString()));
                    // The request blocks until a callback has run, so successPicCnt is already
                    // updated when it is checked after this call.
                    client.post("https://up.qiniu.com/", requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            if (totalSize > 0) {
                                // Progress is per file, so the percentage starts again from 0 for
                                // each image.
                                int progress = (100 * bytesWritten) / totalSize;
                                EventBus.getDefault().post(new PostProgressEvent(progress));
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d("debugpostreturn", response.toString());
                            Log.d("debugcode", String.valueOf(statusCode));


                            // Reads width, height and key from the reply: {"w":800,"h":600,...}
                            // gives "800" and "600". If a field is missing, the exception is
                            // printed and the fields after it stay unset, but the slot is still
                            // filled.
                            PicInfo picInfo = new PicInfo();
                            try {
                                picInfo.setW(response.get("w").toString());
                                picInfo.setH(response.get("h").toString());
                                picInfo.setKey(response.get("key").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("info", picInfo);
                            // Uploads run one at a time and a failure ends the loop, so
                            // successPicCnt equals i here and the slot matches the entry's
                            // position.
                            hashMaps[successPicCnt] = map;
                            successPicCnt++;
                            Log.d("debugqiNiuInfoCnt", String.valueOf(hashMaps.length));
                            super.onSuccess(statusCode, headers, response);


                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.d("debugpostreturnfalse", responseString);

                            super.onFailure(statusCode, headers, responseString, throwable);
                            // Saves the draft from inside the callback. The check after
                            // client.post then sees the empty slot and returns.
                            saveDraft();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // A network error or an error answer with a JSON body: saved as a draft too.
                            onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                        }
                    });
                    // A failed upload left its slot empty and saved the draft: the post is not sent.
                    if (successPicCnt <= i) {
                        return;
                    }
                } else {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Expects an object of the form
                    // {"nameValuePairs":{"url","type","info":{"nameValuePairs":{...}}}}. Any
                    // missing key throws JSONException, which saves a draft.
                    JSONObject jsonObject = new JSONObject(gson.toJson(imagePaths[i]));
                    JSONObject nameValuePairs = jsonObject.getJSONObject("nameValuePairs");
                    String url = nameValuePairs.getString("url");
                    String type = nameValuePairs.getString("type");
                    JSONObject info = nameValuePairs.getJSONObject("info");
                    JSONObject nameValuePairs2 = info.getJSONObject("nameValuePairs");
                    String w, h;
                    // Size info comes in two shapes: w and h sit directly in info, or two
                    // nameValuePairs levels deeper. optString returns "" for an absent key, so an
                    // empty w selects the deeper shape. If w is present but h is absent, h becomes
                    // "".
                    if (!TextUtils.isEmpty(nameValuePairs2.optString("w"))) {
                        w = nameValuePairs2.optString("w");
                        h = nameValuePairs2.optString("h");

                    } else {
                        JSONObject nameValuePairs3 = nameValuePairs2.getJSONObject("nameValuePairs");
                        JSONObject dataInfo = nameValuePairs3.getJSONObject("nameValuePairs");
                        w = dataInfo.getString("w");
                        h = dataInfo.getString("h");
                    }

                    PicInfo picInfo = new PicInfo();
                    picInfo.setW(w);
                    picInfo.setH(h);

                    // Already-uploaded entries carry url and type. Entries uploaded in this run
                    // carry only info, which includes the key.
                    map.put("url", url);
                    map.put("type", type);
                    map.put("info", picInfo);
                    hashMaps[successPicCnt] = map;
                    successPicCnt++;

                }
            }

            // Runs only after every entry has filled its slot, because each loop pass either fills
            // one or returns.
            MultiPostActivity.imageUris.clear();
            String mediasJson = gson.toJson(hashMaps);
            Log.d("debugmediasJson", mediasJson);

            params.put("medias", mediasJson);
            // The media ID in the event is left empty. The id field in params carries it instead.
            PostedMultiImageEvent event = new PostedMultiImageEvent(
                    "",
                    params,
                    new PostedMultiImageEvent.ExtraInfo(mImageLat, mImageLng));
            EventBus.getDefault().post(event);
            Log.d("debugtest", "yeah upload ok,do request");
        } catch (Exception e) {
            e.printStackTrace();
            saveDraft();
        }
    }

    @Override
    public void onAdded() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("debugAdd", "newadd");
        PostingImageEvent event = new PostingImageEvent("");
        EventBus.getDefault().post(event);
    }


    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * Looks through the preference files draft0 to draft(MAX_DRAFTS-1) and uses the first one
     * whose draftid is missing or negative. If draft0 and draft1 hold ids, it writes draft2. If
     * every slot is taken, draftNum stays 0 and draft0 is overwritten. The filter, privacy flag,
     * date and coordinates are not stored. commit writes synchronously.
     */
    public void saveDraft() {
        int i;
        int draftNum = 0;
        // use the first draft slot that is not taken yet
        for (i = 0; i < DraftBoxActivity.MAX_DRAFTS; i++) {
            SharedPreferences draftCheckSharedPreferences = MainApplication.getInstance().getSharedPreferences("draft" + i, Context.MODE_PRIVATE);

            if (draftCheckSharedPreferences.getInt("draftid", -1) <= -1) {
                draftNum = i;
                break;
            }
        }
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences("draft" + draftNum, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("draftid", draftNum);

        editor.putString("poiName", mPoiName);
        editor.putString("poiID", mPoiID);
        editor.putString("mediaID", mMediaId);
        editor.putString("dishName", mDishName);
        editor.putString("watermark", mWatermarkID);
        editor.putString("mediaType", mMediaType);
        editor.putString("eventId", mEvent);
        editor.putString("mediaComment", mComment);
        editor.putString("uploadFilePathsJson", mUploadFilePathsJson);
        editor.commit();

    }
}
