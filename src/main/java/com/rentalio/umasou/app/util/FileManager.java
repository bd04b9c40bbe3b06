/*
 * Two file helpers used around image picking. copyFile moves bytes from one stream to another, and
 * getFilePathFromUri turns a file or content Uri into a path on disk. For a content Uri it first
 * asks the content resolver for the MediaStore DATA column. Only when that yields no existing file
 * does it copy the content into the cache directory through copyFile, so callers get a real file
 * path or null.
 */
package com.rentalio.umasou.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: stream copy and turning a picked image's Uri into a file path.
 */
public class FileManager {

    /**
     * Copies everything from in to out. Neither stream is closed.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // At most 8192 bytes are read per pass; read reports how many were filled and only that
        // many are written, so the last partial chunk is not padded.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushed before returning because the caller may close or read the target next.
        out.flush();
    }

    /**
     * The file path behind a file:// or content:// Uri. A content Uri without a file path (a
     * document provider) is copied into the cache directory and that copy's path is returned.
     * Null for a null Uri or an unreadable one.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    // The column may hold null or a path that no longer exists; such a result
                    // falls through to the copy below instead of being returned.
                    if (path != null && new File(path).isFile()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            // A failing query is not fatal: the copy below still gets a chance.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // The name is derived from the Uri's hash, so picking the same Uri again overwrites
            // the same cache file instead of adding a new one.
            File copy = new File(context.getCacheDir(), "picked_" + Math.abs(uri.toString().hashCode()) + ".jpg");
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            copyFile(in, out);
            out.close();
            try {
                in.close();
            } catch (Exception e) {
                // everything was read: a failing close of a provider's stream does not matter
            }
            return copy.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
