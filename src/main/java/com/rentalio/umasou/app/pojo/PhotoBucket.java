/*
 * Mutable album filled row by row by AlbumHelper.buildBucketSet, which appends to imageList and
 * raises count together. As long as only that path adds images, count equals the list size.
 */
package com.rentalio.umasou.app.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One album of the device's photos (a MediaStore bucket): its name and its images.
 */
public class PhotoBucket {

    public int count = 0;

    private String bucketName;

    private List<PhotoItem> imageList = new ArrayList<PhotoItem>();

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public List<PhotoItem> getImageList() {
        return imageList;
    }

    public void setImageList(List<PhotoItem> imageList) {
        this.imageList = imageList;
    }
}
