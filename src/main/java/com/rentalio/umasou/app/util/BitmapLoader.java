/*
 * Static helpers with no shared state: two-pass sampled decoding, GPS tags read and written
 * through ExifInterface with toDms building the rational text, and loadFile's chain of local
 * sources before a URL. Failures are printed and end as null or as no change.
 */
package com.rentalio.umasou.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.rentalio.umasou.app.image.MatchaLoader;

import java.io.File;
import java.io.InputStream;

/**
 * Bitmap decoding and the GPS position kept in a photo's EXIF.
 */
public class BitmapLoader {

    /**
     * Decodes the image at uri (content:// or file://) scaled down by a power of two to about
     * reqWidth x reqHeight. Returns null when it is not a decodable image.
     */
    public static Bitmap decodeSampledBitmapFromUri(ContentResolver cr, Uri uri, int reqWidth, int reqHeight) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            closeQuietly(in);
            // The sizes stay non-positive when the data is not an image, and that case ends here
            // with null.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            // The stream is reopened below because the bounds pass consumed the first one.
            options.inJustDecodeBounds = false;
            in = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            closeQuietly(in);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closing a provider's stream may fail after everything was read (e.g. Robolectric's
     * ParcelFileDescriptor on a JVM without --add-opens java.base/java.io); that is ignored.
     */
    private static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            // already read
        }
    }

    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // The size doubles while the next halving still meets both targets, so the result never
        // falls below the request. e.g. 4000x3000 to 1000x750 goes to 2, then to 4 (1000x750 still
        // fits), and stops before 8 (500x375).
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The GPS position in the EXIF of the file, or null when the file or the position is missing.
     */
    public static Location exif2Loc(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            return null;
        }
        try {
            float[] latLng = new float[2];
            // getLatLong returns false when the GPS tags are absent, which falls through to null.
            if (new ExifInterface(filePath).getLatLong(latLng)) {
                Location location = new Location("exif");
                location.setLatitude(latLng[0]);
                location.setLongitude(latLng[1]);
                return location;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the position into the EXIF of the JPEG file; nothing happens for a null location.
     */
    public static void loc2Exif(Location loc, String filePath) {
        if (loc == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(lat));
            // The EXIF value is unsigned and the hemisphere goes in the REF tag, which is why
            // toDms drops the sign.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng >= 0 ? "E" : "W");
            // None of the attributes set above reach the file until this call.
            exif.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Degrees as the EXIF rational triple "d/1,m/1,s*1000/1000".
    private static String toDms(double value) {
        value = Math.abs(value);
        // e.g. 35.6895 gives degrees 35. Then 0.6895*60 = 41.37 gives minutes 41, and 0.37*60 =
        // 22.2 seconds is stored as 22200/1000, so the result is "35/1,41/1,22200/1000".
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        value = (value - minutes) * 60;
        int seconds = (int) Math.round(value * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * Shows the image named fileName (an app drawable, an asset or a local file) in the view at
     * once; when there is none, loads url (or fileName when it is itself a URL) into it.
     */
    public static void loadFile(Context context, String fileName, String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (!TextUtils.isEmpty(fileName)) {
            // A URL passed as fileName goes straight to MatchaLoader, and url is then ignored.
            if (fileName.startsWith("http://") || fileName.startsWith("https://")) {
                MatchaLoader.displayImage(fileName, imageView);
                return;
            }
            // The extension is cut because drawable names have none, e.g. "badge.png" is looked up
            // as badge. getIdentifier returns 0 when there is no such drawable.
            String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (resId != 0) {
                imageView.setImageResource(resId);
                return;
            }
            Bitmap bitmap = null;
            try {
                // A missing asset throws, and the empty catch moves on to the file attempts.
                InputStream in = context.getAssets().open(fileName);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // not an asset
            }
            if (bitmap == null) {
                // fileName is tried as given first, then relative to the app's files directory.
                File file = new File(fileName);
                if (!file.isFile()) {
                    file = new File(context.getFilesDir(), fileName);
                }
                if (file.isFile()) {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                }
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }
        // Reached when fileName is empty or names nothing that decodes. With an empty url as well,
        // the view keeps its current image.
        if (!TextUtils.isEmpty(url)) {
            MatchaLoader.displayImage(url, imageView);
        }
    }
}
