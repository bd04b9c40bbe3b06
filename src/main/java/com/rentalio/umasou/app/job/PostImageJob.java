/*
 * A background job that uploads one image file with an upload token and then hands the post's
 * details to the rest of the app through the event bus. The constructor turns null strings into
 * empty ones and stores the tags as JSON array text. onAdded announces the post. onRun then does a
 * blocking upload, posting percentage progress events and, on a JSON success reply, a
 * PostedImageEvent. The job is never retried after a throwable.
 */
package com.rentalio.umasou.app.job;

import android.util.Log;

import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.event.PostProgressEvent;
import com.rentalio.umasou.app.event.PostedImageEvent;
import com.rentalio.umasou.app.event.PostingImageEvent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostImageJob extends Job {

    private static final String DateTimeFormat = "yyyyMMdd-HHmmss";
    private String mImagePath;
    private String mMediaID;
    private String mPoiName;
    private String mPoiID;
    private String mDishName;
    private String mComment;
    private String mWatermarkID;
    private String mFilterID;
    private double mImageLat;
    private double mImageLng;
    private String mDate;
    private String mTag;
    private boolean mPrivacy;
    private String mEvent;
    private String mUploadToken;

    public PostImageJob(String upToken, String imagePath, String mediaID, String poiID, String poiName,
                        String dishName, String comment,
                        String watermarkID,
                        String filterID, double imageLat, double imageLng,
                        String date, String[] tags, boolean ifPrivate,
                        String event) {
        // Priority 1. The queue runs the job only with a network connection, and it persists the
        // job so it survives a process restart. Every stored field is a String, double or boolean.
        super(new Params(1).requireNetwork().persist());
        mUploadToken = upToken;
        mImagePath = imagePath;
        mMediaID = mediaID;
        mPoiID = (poiID != null) ? poiID : "";
        mPoiName = (poiName != null) ? poiName : "";
        mDishName = (dishName != null) ? dishName : "";
        mComment = (comment != null) ? comment : "";
        mWatermarkID = (watermarkID != null) ? watermarkID : "";
        mFilterID = (filterID != null) ? filterID : "";
        mImageLat = imageLat;
        mImageLng = imageLng;
        mDate = (date != null) ? date : "";
        // Tags become JSON array text: {"a","b"} gives ["a","b"] and an empty array gives []. A
        // null array makes Arrays.asList throw, so the job is never built.
        mTag = new JSONArray(Arrays.asList(tags)).toString();
        mPrivacy = ifPrivate;
        mEvent = (event != null) ? event : "";
    }

    /**
     * Sleeps 500 ms on the calling thread, then announces the image path to listeners as being
     * posted.
     */
    @Override
    public void onAdded() {
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        PostingImageEvent event = new PostingImageEvent(mImagePath);
        EventBus.getDefault().post(event);
    }

    /**
     * SyncHttpClient runs the request on the job's own thread, so the response callbacks below
     * fire before client.post returns.
     */
    @Override
    public void onRun() throws Throwable {

        try {
            SyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("token", mUploadToken);
            // Adding a missing file throws FileNotFoundException. It is caught below, and the job
            // then ends without posting any event.
            params.put("file", new File(mImagePath));

            client.post(UriApi.getImageUploadSite(), params, new JsonHttpResponseHandler() {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    // The guard skips progress when the total size is unknown, which also avoids
                    // dividing by zero. For example, 512,000 of 2,048,000 bytes written gives
                    // (100*512000)/2048000 = 25.
                    if (totalSize > 0) {
                        int progress = (100 * bytesWritten) / totalSize;
                        EventBus.getDefault().post(new PostProgressEvent(progress));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("postreturn", response.toString());
                    super.onSuccess(statusCode, headers, response);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("poi", mPoiID);
                    params.put("poiName", mPoiName);
                    params.put("dish", mDishName);
                    params.put("comment", mComment);
                    params.put("watermark", mWatermarkID);
                    params.put("filter", mFilterID);
                    params.put("tags", mTag);
                    params.put("privacy", mPrivacy ? "private" : "public");
                    params.put("eventId", mEvent);
                    params.put("created", mDate);

                    PostedImageEvent event = new PostedImageEvent(
                            mMediaID,
                            mImagePath,
                            params,
                            new PostedImageEvent.ExtraInfo(mImageLat, mImageLng));
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * Copies a file in 2048-byte chunks, writing only the bytes each read returned. A missing
     * source copies nothing, and any I/O error is printed and swallowed.
     */
    private static void copyFile(String oldPath, String newPath) {
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                //文件存在时
                InputStream inStream = new FileInputStream(oldPath);//读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[2048];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                fs.close();
                inStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
}
