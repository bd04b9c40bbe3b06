/*
 * Sends one file plus optional text fields to a URL as a multipart/form-data POST. uploadFile
 * checks the file on the caller's thread, then starts a new Thread for each call to run upload.
 * upload writes each field part, then the file part, then the closing boundary, and reads the
 * answer. It reports through the listener: initUpload once with the size, onUploadProcess after
 * each written chunk, and onUploadDone at the end. The shared instance holds no per-upload state,
 * so separate uploads do not share data.
 */
package com.rentalio.umasou.app.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Multipart form upload of one file (the form fields, then the file part), on a worker thread,
 * reporting through OnUploadProcessListener.
 */
public class UploadUtil {

    /**
     * Codes passed to onUploadDone: 1 on success with the key, 2 when the file is missing before
     * any thread starts, 3 for any HTTP or I/O failure.
     */
    public static final int UPLOAD_SUCCESS_CODE = 1;
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;

    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final int TIMEOUT = 30 * 1000;

    private static UploadUtil instance;

    private UploadUtil() {
    }

    /**
     * Synchronized so that two threads asking at once still get one shared instance.
     */
    public static synchronized UploadUtil getInstance() {
        if (instance == null) {
            instance = new UploadUtil();
        }
        return instance;
    }

    /**
     * beforeload() runs on the caller's thread; the other callbacks on the worker thread.
     * onUploadDone(1, key) on success, where key is the "key" of the JSON answer (or the whole
     * answer when it has none); another code and a message otherwise.
     */
    public void uploadFile(final File file, final String fileKey, final String requestURL,
                           final Map<String, String> params, final OnUploadProcessListener listener) {
        listener.beforeload();
        // A missing file or a directory ends the upload here, on the caller's thread, so a
        // listener can receive onUploadDone on either thread.
        if (file == null || !file.isFile()) {
            listener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(file, fileKey, requestURL, params, listener);
            }
        }).start();
    }

    private void upload(File file, String fileKey, String requestURL, Map<String, String> params,
                        OnUploadProcessListener listener) {
        // A random UUID as the boundary is very unlikely to appear inside the file bytes. Each
        // part starts with "--" plus the boundary, and the body ends with "--" plus the boundary
        // plus "--".
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setReadTimeout(TIMEOUT);
            conn.setConnectTimeout(TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Entries with a null key or value are left out instead of being written as
                    // "null".
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    StringBuilder field = new StringBuilder();
                    field.append(PREFIX).append(boundary).append(LINE_END);
                    field.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    field.append(LINE_END);
                    field.append(entry.getValue()).append(LINE_END);
                    // Field names and values are encoded as UTF-8 bytes, so Chinese values reach
                    // the server in UTF-8.
                    out.write(field.toString().getBytes("UTF-8"));
                }
            }
            StringBuilder head = new StringBuilder();
            head.append(PREFIX).append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(fileKey)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            head.append("Content-Type: application/octet-stream").append(LINE_END);
            head.append(LINE_END);
            out.write(head.toString().getBytes("UTF-8"));

            // initUpload gets the total size before any file bytes are written, so later
            // onUploadProcess values can be shown against it.
            listener.initUpload((int) file.length());
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            int sent = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // sent is cumulative; e.g. a 20000-byte file read in full buffers reports 8192,
                // 16384 and 20000.
                sent += read;
                listener.onUploadProcess(sent);
            }
            in.close();
            // This line end closes the file part's content before the final boundary; without it
            // the boundary would run straight into the file bytes.
            out.write(LINE_END.getBytes("UTF-8"));
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // getResponseCode waits for the server's answer once the body has been sent.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String body = read(conn.getInputStream());
                // The raw body is the fallback key, so a plain-text answer still counts as
                // success.
                String key = body;
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.has("key")) {
                        key = json.getString("key");
                    }
                } catch (Exception e) {
                    // not JSON: the answer itself is the key
                }
                listener.onUploadDone(UPLOAD_SUCCESS_CODE, key);
            } else {
                listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception lands here as code 3 with the exception's message, including a connect
            // or read timeout after 30 s.
            listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e.getMessage());
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on every path.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole answer into memory, then decodes it as UTF-8.
        FileManager.copyFile(in, bytes);
        in.close();
        return bytes.toString("UTF-8");
    }

    public interface OnUploadProcessListener {
        void initUpload(int fileSize);

        void onUploadProcess(int uploadSize);

        void beforeload();

        void onUploadDone(int responseCode, String message);
    }
}
