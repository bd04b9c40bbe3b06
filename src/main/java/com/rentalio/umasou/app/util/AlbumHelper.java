/*
 * Reads the device's photos through MediaStore. getInstance keeps one helper per application
 * context and rebuilds it when a different one arrives. buildBucketSet runs one query sorted
 * newest first and groups the rows by bucket id, and buildBucketList flattens that map in the same
 * order. getThumbnail runs a separate query from image id to thumbnail path, which a caller joins
 * with the buckets through PhotoItem's image id. Both queries run on the calling thread and return
 * what they collected, even after an exception.
 */
package com.rentalio.umasou.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.rentalio.umasou.app.MainApplication;
import com.rentalio.umasou.app.pojo.PhotoBucket;
import com.rentalio.umasou.app.pojo.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's photos from MediaStore, grouped by album (bucket), and their thumbnails.
 */
public class AlbumHelper {

    private static AlbumHelper instance;

    private Context context;

    private AlbumHelper(Context context) {
        this.context = context;
    }

    /**
     * The context may be null (AlbumFragment asks before it is attached); the application is
     * used then.
     */
    public static synchronized AlbumHelper getInstance(Context context) {
        // The application context keeps the long-lived helper from holding on to an Activity.
        Context app = context != null ? context.getApplicationContext() : MainApplication.getInstance();
        if (instance == null || instance.context != app) {
            instance = new AlbumHelper(app);
        }
        return instance;
    }

    /**
     * Bucket id -> bucket, in the order the buckets first appear (newest photos first).
     */
    public Map<String, PhotoBucket> buildBucketSet() {
        Map<String, PhotoBucket> buckets = new LinkedHashMap<String, PhotoBucket>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            // Rows are appended in cursor order, so sorting by DATE_ADDED DESC makes both the
            // bucket order and each bucket's image order newest first.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor gives an empty map rather than null.
            if (cursor == null) {
                return buckets;
            }
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIndex);
                // A row without a file path adds neither an image nor a bucket.
                if (path == null) {
                    continue;
                }
                String bucketId = cursor.getString(bucketIdIndex);
                // e.g. rows with bucket ids A, B, A give buckets A then B, with A holding two
                // items.
                PhotoBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new PhotoBucket();
                    bucket.setBucketName(cursor.getString(bucketNameIndex));
                    buckets.put(bucketId, bucket);
                }
                PhotoItem item = new PhotoItem();
                item.setImageId(cursor.getString(idIndex));
                item.setImagePath(path);
                item.setImagedate(cursor.getString(dateIndex));
                bucket.getImageList().add(item);
                bucket.count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return buckets;
    }

    public List<PhotoBucket> buildBucketList(Map<String, PhotoBucket> bucketSet) {
        // The new list keeps the map's insertion order, and changing it does not change the map.
        return new ArrayList<PhotoBucket>(bucketSet.values());
    }

    /**
     * Image id -> path of its thumbnail file.
     */
    public Map<String, String> getThumbnail() {
        Map<String, String> thumbnails = new HashMap<String, String>();
        String[] columns = {MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    columns, null, null, null);
            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                while (cursor.moveToNext()) {
                    thumbnails.put(cursor.getString(idIndex), cursor.getString(dataIndex));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnails;
    }
}
