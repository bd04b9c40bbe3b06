/*
 * Stand-in for the device's MediaStore content provider (authority "media"), which does not exist
 * under Robolectric. It lists the image files found under a directory (by default the external
 * storage, i.e. the root holding DCIM, Pictures and the other public directories; hidden
 * directories and directories holding a ".nomedia" file are skipped, as by the media scanner) as
 * content://media/external/images/media rows with the columns AlbumHelper and FileManager read,
 * answers the thumbnails table with no rows, and opens an image's file for
 * content://media/external/images/media/<id>. It also answers MediaStore's "scan_file" call, which
 * Android makes when an app targeting SDK < 30 starts the camera with a file:// EXTRA_OUTPUT: the
 * answer is the file's own Uri, so the camera intent keeps that EXTRA_OUTPUT and a test "takes the
 * photo" by writing that file. Tests and the start run register it with Robolectric (e.g.
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] DEFAULT_COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE};

    private static File sRoot;

    /**
     * The directory whose image files are listed; null goes back to the external storage.
     */
    public static void setRoot(File root) {
        sRoot = root;
    }

    /**
     * The external storage root and the parent of the public directories: one directory on a
     * device, two under Robolectric.
     */
    private static List<File> roots() {
        List<File> roots = new ArrayList<File>();
        if (sRoot != null) {
            roots.add(sRoot);
            return roots;
        }
        File storage = Environment.getExternalStorageDirectory();
        File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
        roots.add(storage);
        if (!publicRoot.getAbsolutePath().startsWith(storage.getAbsolutePath())) {
            roots.add(publicRoot);
        }
        return roots;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!isImageUri(uri)) {
            return cursor; // thumbnails and anything else: no rows
        }
        String id = imageId(uri);
        for (File file : images()) {
            if (id != null && !id.equals(String.valueOf(idOf(file)))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("scan_file".equals(method)) {
            Bundle out = new Bundle();
            // MediaStore.scanFile passes the file's path as arg.
            out.putParcelable(Intent.EXTRA_STREAM, arg != null ? Uri.fromFile(new File(arg)) : null);
            return out;
        }
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read-only whatever mode asks for, where the real provider can open a
        // media file for writing.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        File file = fileFor(uri);
        return file == null ? null : mimeType(file);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is inserted and null is returned, while the real MediaStore adds a row and
        // returns its Uri, for example when an image is saved through insertImage.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No row or file is removed and 0 is returned, unlike the real MediaStore.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static boolean isImageUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && "images".equals(segments.get(1)) && "media".equals(segments.get(2));
    }

    private static String imageId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 ? segments.get(3) : null;
    }

    private static File fileFor(Uri uri) {
        String id = isImageUri(uri) ? imageId(uri) : null;
        if (id == null) {
            return null;
        }
        for (File file : images()) {
            if (id.equals(String.valueOf(idOf(file)))) {
                return file;
            }
        }
        return null;
    }

    /**
     * Uri of the row for an image file under the root, for a test that picks from the gallery.
     */
    public static Uri uriFor(File file) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(idOf(file)));
    }

    private static long idOf(File file) {
        // An id is the hash of the file's absolute path, masked to be non-negative, not a row
        // number kept by a database, so a renamed or moved file gets a new id.
        return file.getAbsolutePath().hashCode() & 0x7fffffffL;
    }

    private static List<File> images() {
        List<File> files = new ArrayList<File>();
        for (File root : roots()) {
            collect(root, files);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long diff = b.lastModified() - a.lastModified();
                return diff > 0 ? 1 : (diff < 0 ? -1 : a.getPath().compareTo(b.getPath()));
            }
        });
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out);
            } else if (mimeType(child) != null) {
                out.add(child);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        } else if (name.endsWith(".webp")) {
            return "image/webp";
        } else if (name.endsWith(".bmp")) {
            return "image/bmp";
        }
        return null;
    }

    private static Object value(File file, String column) {
        File parent = file.getParentFile();
        if (MediaStore.Images.Media._ID.equals(column)) {
            return idOf(file);
        } else if (MediaStore.Images.Media.DATA.equals(column)) {
            return file.getAbsolutePath();
        } else if (MediaStore.Images.Media.DISPLAY_NAME.equals(column) || MediaStore.Images.Media.TITLE.equals(column)) {
            return file.getName();
        } else if (MediaStore.Images.Media.BUCKET_ID.equals(column)) {
            return String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.US).hashCode());
        } else if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(column)) {
            return parent.getName();
        } else if (MediaStore.Images.Media.DATE_ADDED.equals(column) || MediaStore.Images.Media.DATE_MODIFIED.equals(column)) {
            return file.lastModified() / 1000;
        } else if (MediaStore.Images.Media.DATE_TAKEN.equals(column)) {
            return file.lastModified();
        } else if (MediaStore.Images.Media.MIME_TYPE.equals(column)) {
            return mimeType(file);
        } else if (MediaStore.Images.Media.SIZE.equals(column)) {
            return file.length();
        }
        return null;
    }
}
