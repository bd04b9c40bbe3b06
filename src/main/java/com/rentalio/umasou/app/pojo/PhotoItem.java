/*
 * Holds an image's id, two paths and a date string as a Serializable bean, and supplies a
 * Comparator that sorts items by the leading characters of that date string. The comparator treats
 * a missing date as "0". When both dates have at least ten characters, it compares those
 * characters as numbers. Otherwise it orders by string length alone.
 */
package com.rentalio.umasou.app.pojo;

import java.io.Serializable;
import java.util.Comparator;

public class PhotoItem implements Serializable {

    private String imageId;

    private String thumbnailPath;

    private String imagedate;

    private String imagePath;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagedate() {
        return imagedate;
    }

    public void setImagedate(String imagedate) {
        this.imagedate = imagedate;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Orders photos newest first by the first ten digits of their date.
     */
    public static class PhotoDateComparetor implements Comparator<PhotoItem> {

        @Override
        public int compare(PhotoItem litem, PhotoItem ritem) {
            String lhs = litem.getImagedate();
            String rhs = ritem.getImagedate();

            // Null and empty dates both become "0", so they sort like any other one-character
            // date.
            if(lhs == null || lhs.equals("")) {
                lhs = "0";
            }

            if(rhs == null || rhs.equals("")) {
                rhs = "0";
            }

            if(lhs.length() >= 10 && rhs.length() >= 10) {

                // parseLong throws NumberFormatException if any of the first ten characters is not
                // a digit, and compare does not catch it.
                long lhsStamp = Long.parseLong(lhs.substring(0, 10));
                long rhsStamp = Long.parseLong(rhs.substring(0, 10));

                // The higher stamp sorts first: 1700000000 against 1600000000 gives -1.
                return ((lhsStamp > rhsStamp) ? -1 : ((lhsStamp < rhsStamp) ? 1 : 0));

            } else if(lhs.length() > rhs.length()) {
                // If either string is shorter than ten characters, the longer string comes first
                // without reading any digits, so "12345" sorts before "0".
                return -1;
            } else if(lhs.length() < rhs.length()) {
                return 1;
            } else {
                // Equal lengths under ten count as equal, so "5" and "9" keep their existing order
                // in a stable sort.
                return 0;
            }
        }
    }
}
