/*
 * Manages watermark sets kept on external storage: it fetches a set's JSON config and files over
 * HTTP, stores them in the standard or HD tree chosen by the "hasPro" pref, and lists, checks,
 * removes and migrates them. install is the one download path; it runs under LOCK and writes the
 * files before the config, so a config file in the quality's config directory is what marks a set
 * installed. update and syncData share sPendingDate and the "watermarkDate" and "watermarkNew"
 * prefs. remove, a successful syncResources and syncUpdate end in notifyChanged's broadcasts,
 * while progress reaches the UI as EventBus events.
 */
package com.rentalio.umasou.app.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.rentalio.umasou.app.MainApplication;
import com.rentalio.umasou.app.api.WaterMarkApi;
import com.rentalio.umasou.app.api.WaterMarkApi.WaterMarkConfig;
import com.rentalio.umasou.app.card.PTBCard;
import com.rentalio.umasou.app.event.DownloadProgressEvent;
import com.rentalio.umasou.app.event.DownloadedEvent;
import com.rentalio.umasou.app.event.UpdateStartEvent;
import com.rentalio.umasou.app.event.UpdatingEvent;
import com.rentalio.umasou.app.fragment.WaterMarkStoreFragment;
import com.rentalio.umasou.app.job.SyncWaterMarkJob;
import com.rentalio.umasou.app.util.FileManager;

import de.greenrobot.event.EventBus;
import it.gmariotti.cardslib.library.internal.Card;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed watermark sets. Everything lives under <external storage>/shise/.nomedia:
 * wm/config/<id>.json and wm/<id>/<files> for the standard sets, wmpr/config/<id>.json and
 * wmpr/<id>/<files> for the HD ones (pref "hasPro"). A set that is not v2 (html) also keeps its
 * config in wm/config, where WatermarkFragment reads it.
 */
public class WaterMark {

    /**
     * Broadcast action sent by notifyChanged whenever the installed sets change.
     */
    public static final String NEW_ACTION = "newWatermark";
    private static final String TAG = "WaterMark";
    private static final String HOT = "hot";
    private static final String SDCARD = "mnt/sdcard/";
    /**
     * Held by install for a whole download, so two downloads never write config or files at the
     * same time.
     */
    private static final Object LOCK = new Object();
    // a watermarkDate whose sync has been queued but has not yet succeeded
    private static volatile String sPendingDate;

    // Until the server's hot set arrives, "热门" holds one comment label.
    private static final String DEFAULT_HOT = "{\"id\":\"hot\",\"info\":{\"title\":\"热门\",\"v2\":true},"
            + "\"data\":[{\"id\":\"hot_comment\",\"icon\":\"\",\"layout\":[{\"r_position\":{\"left\":\"12\","
            + "\"bottom\":\"12\"},\"items\":[{\"category\":\"label\",\"type\":\"comment\",\"placeholder\":"
            + "\"点击输入文字\",\"font\":{\"size\":\"18\",\"color\":\"rgba(255,255,255,1)\"},"
            + "\"r_position\":{\"left\":\"0\",\"top\":\"0\"}}]}]}]}";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isPro(Context context) {
        return prefs(context).getBoolean("hasPro", false);
    }

    private static File qualityDir(boolean pro) {
        return new File(Environment.getExternalStorageDirectory(),
                pro ? "shise/.nomedia/wmpr" : "shise/.nomedia/wm");
    }

    private static File configDir(boolean pro) {
        return new File(qualityDir(pro), "config");
    }

    /**
     * Paths given as "mnt/sdcard/..." (SettingActivity, WatermarkFragment) mean the external storage.
     */
    private static File resolve(String path) {
        // Only one leading slash is dropped, so "/mnt/sdcard/a" and "mnt/sdcard/a" both become
        // <external storage>/a; any other path is used unchanged, slash included.
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.startsWith(SDCARD)) {
            return new File(Environment.getExternalStorageDirectory(), p.substring(SDCARD.length()));
        }
        return new File(path);
    }

    /**
     * Accepts a single path component only: no empty name, ".", "..", or name with a slash or
     * backslash, so an id or file name from a config always resolves directly inside its parent
     * directory.
     */
    private static boolean isPlain(String name) {
        return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * The directory of "<id>.json" configs for the current quality; it always holds a hot set.
     */
    public static String getExternalConfigPath(Context context) {
        File dir = configDir(isPro(context));
        File hot = new File(dir, HOT + ".json");
        // The default hot set is written whenever its config is missing in this quality's tree; a
        // failed write is only logged and the path is still returned.
        if (!hot.exists()) {
            try {
                writeText(hot, DEFAULT_HOT);
            } catch (IOException e) {
                Log.w(TAG, "cannot write " + hot, e);
            }
        }
        return dir.getAbsolutePath();
    }

    /**
     * The directory whose "<id>/" holds the set's files: the current quality's, unless only the
     * other one has them.
     */
    public static String getExternalResourcePath(Context context, String id) {
        boolean pro = isPro(context);
        // Example: with "hasPro" on, a set found only under wm/<id> yields the wm directory; when
        // neither or both trees hold it, the current quality wins.
        if (!new File(qualityDir(pro), id).isDirectory() && new File(qualityDir(!pro), id).isDirectory()) {
            pro = !pro;
        }
        return qualityDir(pro).getAbsolutePath();
    }

    /**
     * The config "<dirPath>/<id>.json", or null when it is missing or unreadable.
     */
    public static WaterMarkConfig getConfig(Context context, String id, String dirPath) {
        // dirPath goes through resolve, so the "mnt/sdcard/" form is accepted.
        return parse(new File(resolve(dirPath), id + ".json"));
    }

    private static WaterMarkConfig parse(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            WaterMarkConfig config = new Gson().fromJson(readText(file), WaterMarkConfig.class);
            // A config lacking its id, info or data is treated like a missing one; any parse error
            // is caught and logged, so callers only ever see a config or null.
            if (config != null && config.getId() != null && config.getInfo() != null && config.getData() != null) {
                return config;
            }
        } catch (Exception e) {
            Log.w(TAG, "bad config " + file, e);
        }
        return null;
    }

    private static List<String> listIds(File dir) {
        List<String> ids = new ArrayList<String>();
        // A missing or unreadable directory gives null here and so an empty list; names are sorted
        // so lists and progress always follow the same order, and the id is the name up to its
        // first dot.
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".json")) {
                    ids.add(name.substring(0, name.indexOf('.')));
                }
            }
        }
        return ids;
    }

    public static boolean hasDownload(Context context, String id) {
        // Only the current quality's config directory is checked; an id that is not a plain name
        // is never reported as downloaded.
        return isPlain(id) && new File(configDir(isPro(context)), id + ".json").exists();
    }

    /**
     * One PTBCard per installed set (the hot set excepted): its first icon, its title, a remove
     * button and its store page.
     */
    public static List<Card> hasDownloadList(Context context) {
        List<Card> cards = new ArrayList<Card>();
        File dir = configDir(isPro(context));
        for (String id : listIds(dir)) {
            WaterMarkConfig config = parse(new File(dir, id + ".json"));
            // The hot set and configs that fail to parse get no card.
            if (HOT.equals(id) || config == null) {
                continue;
            }
            try {
                String url = config.getInfo().getUrl();
                // The button's api is the set's own info URL when it has one, otherwise its store
                // page made absolute.
                JSONObject btn = new JSONObject().put("type", "watermark").put("titleSelected", "移除")
                        .put("changeId", id)
                        .put("api", url != null ? url : WaterMarkApi.absolute("/v2/watermark/" + id + "/page/"));
                JSONObject card = new JSONObject().put("type", "PTBCard")
                        .put("content", config.getInfo().getTitle()).put("btn", btn);
                if (config.getData().length > 0 && !TextUtils.isEmpty(config.getData()[0].getIcon())) {
                    // The icon path comes from getExternalResourcePath, so it points at whichever
                    // quality tree actually holds the files.
                    card.put("picurl", "file://" + getExternalResourcePath(context, id) + "/" + id + "/"
                            + config.getData()[0].getIcon());
                }
                // The built JSON goes through Gson into a PTBCard, whose create gives the view
                // card; a card whose JSON cannot be built is skipped.
                cards.add(new Gson().fromJson(card.toString(), PTBCard.class).create(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cards;
    }

    public static void remove(Context context, String id) {
        if (!isPlain(id)) {
            return;
        }
        // Both qualities are cleared, which also removes the standard-quality config copy a non-v2
        // HD set keeps.
        for (boolean pro : new boolean[]{false, true}) {
            new File(configDir(pro), id + ".json").delete();
            deleteDir(new File(qualityDir(pro), id));
        }
        notifyChanged(context);
    }

    /**
     * Downloads (or refreshes) a set: DownloadProgressEvent per file, then DownloadedEvent (also
     * after a failure, so progress displays end). Runs on its own thread when called from the UI.
     */
    public static void syncResources(Context context, final String id) {
        if (!isPlain(id)) {
            return;
        }
        // The task holds the application context, not the caller's, since it may outlive the
        // caller on its own thread.
        final Context app = context.getApplicationContext();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    // progress true makes install post DownloadProgressEvent as each file arrives.
                    install(app, id, isPro(app), true);
                    done = true;
                } catch (Exception e) {
                    Log.w(TAG, "download of watermark " + id + " failed", e);
                }
                EventBus.getDefault().post(new DownloadedEvent());
                // Only a successful install broadcasts a change.
                if (done) {
                    notifyChanged(app);
                }
            }
        };
        // Off the main thread the task runs inline, so a caller on a worker thread blocks until
        // the download ends.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /**
     * A server watermarkDate that differs from the synced one queues SyncWaterMarkJob.
     */
    public static void update(Context context, String date) {
        Context app = context.getApplicationContext();
        // Nothing happens when the date is the synced one, is already queued, or there is no
        // application instance to hold the job manager. Example: synced "A", server "B": the first
        // call queues a job, a second "B" returns here, and once syncData succeeds "B" is the
        // synced date.
        if (date.equals(prefs(app).getString("watermarkDate", null)) || date.equals(sPendingDate)
                || MainApplication.getInstance() == null) {
            return;
        }
        // Set before the job is queued, so further calls with this date stop at the check above.
        sPendingDate = date;
        // Raises the flag hasNew reads; noNew clears it.
        prefs(app).edit().putBoolean("watermarkNew", true).commit();
        MainApplication.getInstance().getJobManager().addJobInBackground(new SyncWaterMarkJob(app));
    }

    /**
     * Refreshes every installed set but the hot one (the job syncs that next), then records the
     * pending watermarkDate if all succeeded.
     */
    public static void syncData(Context context) {
        boolean pro = isPro(context);
        boolean ok = true;
        for (String id : listIds(configDir(pro))) {
            if (HOT.equals(id)) {
                continue;
            }
            try {
                // No progress events here: this is a silent background refresh.
                install(context, id, pro, false);
            } catch (Exception e) {
                ok = false;
                Log.w(TAG, "update of watermark " + id + " failed", e);
            }
        }
        // Read once into a local, as update may change the shared field meanwhile; a single failed
        // set keeps the old watermarkDate.
        String date = sPendingDate;
        if (ok && date != null) {
            prefs(context).edit().putString("watermarkDate", date).commit();
        }
    }

    /**
     * Fetches the files an installed set names but lacks.
     */
    public static void checkResources(Context context) {
        File dir = configDir(isPro(context));
        for (String id : listIds(dir)) {
            WaterMarkConfig config = parse(new File(dir, id + ".json"));
            if (config == null) {
                continue;
            }
            // Files are looked for in whichever quality tree holds the set, which can differ from
            // the config's tree.
            File resDir = new File(getExternalResourcePath(context, id), id);
            for (String name : config.getFileNames()) {
                File file = new File(resDir, name);
                // Existing files are not compared or refreshed, and each failed fetch is logged
                // without stopping the rest.
                if (isPlain(name) && !file.exists()) {
                    try {
                        saveFile(fileUrl(config, id, name), file);
                    } catch (IOException e) {
                        Log.w(TAG, "cannot fetch " + name + " of " + id, e);
                    }
                }
            }
        }
    }

    /**
     * The HD switch: every set in fromPath is fetched again in the quality of toPath and leaves
     * fromPath. UpdateStartEvent is posted on the caller's (main) thread, then UpdatingEvent per
     * set and DownloadedEvent at the end.
     */
    public static void syncUpdate(Context context, String fromPath, String toPath) {
        final Context app = context.getApplicationContext();
        final File from = resolve(fromPath);
        final File to = resolve(toPath);
        // The target quality is HD only when toPath resolves to the HD config directory; any other
        // target means standard.
        final boolean pro = to.getAbsoluteFile().equals(configDir(true).getAbsoluteFile());
        EventBus.getDefault().post(new UpdateStartEvent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> ids = listIds(from);
                // Example: three sets post UpdatingEvent 1/3, 2/3 and 3/3; with none, only
                // DownloadedEvent follows. The hot set is among them too, as listIds does not skip
                // it.
                for (int i = 0; i < ids.size(); i++) {
                    move(app, ids.get(i), from, to, pro);
                    EventBus.getDefault().post(new UpdatingEvent(i + 1, ids.size()));
                }
                EventBus.getDefault().post(new DownloadedEvent());
                notifyChanged(app);
            }
        }).start();
    }

    private static void move(Context context, String id, File from, File to, boolean pro) {
        File fromConfig = new File(from, id + ".json");
        WaterMarkConfig old = parse(fromConfig);
        // an html set stays in the standard configs
        boolean keep = old != null && !old.getInfo().getV2()
                && from.getAbsoluteFile().equals(configDir(false).getAbsoluteFile());
        try {
            // On success the set's files under the old quality directory (the parent of from) are
            // removed.
            install(context, id, pro, false);
            deleteDir(new File(from.getParentFile(), id));
        } catch (Exception e) {
            // Offline: the set keeps its files and moves its config as it is.
            Log.w(TAG, "cannot fetch watermark " + id + ", moved as it is", e);
            try {
                // The config text is copied as it is; the files stay in the old tree, where
                // getExternalResourcePath still finds them.
                writeText(new File(to, id + ".json"), readText(fromConfig));
            } catch (IOException e1) {
                // If even the copy fails, the source config is left in place, so the set stays
                // installed where it was.
                return;
            }
        }
        // When from is the standard config directory, a non-v2 config there is the very file
        // install just rewrote, so deleting it would drop the set.
        if (!keep) {
            fromConfig.delete();
        }
    }

    private static void install(Context context, String id, boolean pro, boolean progress) throws IOException {
        synchronized (LOCK) {
            // The raw JSON is kept so the exact server text, not a re-serialised object, is what
            // gets written below.
            String json = new String(httpGet(WaterMarkApi.getConfigUrl(pro, id)), "UTF-8");
            WaterMarkConfig config = new Gson().fromJson(json, WaterMarkConfig.class);
            if (config == null || config.getInfo() == null || config.getData() == null) {
                throw new IOException("bad watermark config " + id);
            }
            File dir = new File(qualityDir(pro), id);
            List<String> names = config.getFileNames();
            // A thrown IOException stops the loop, keeping the files fetched so far but writing no
            // new config.
            for (int i = 0; i < names.size(); i++) {
                if (isPlain(names.get(i))) {
                    saveFile(fileUrl(config, id, names.get(i)), new File(dir, names.get(i)));
                }
                if (progress) {
                    // Integer percent of files done: with 3 files, 33, 66 and 100.
                    EventBus.getDefault().post(new DownloadProgressEvent((i + 1) * 100 / names.size()));
                }
            }
            if (progress && names.isEmpty()) {
                // A set with no files still gets one 100% event, so progress displays complete.
                EventBus.getDefault().post(new DownloadProgressEvent(100));
            }
            // the config is written last, so a set counts as installed only with all its files
            writeText(new File(configDir(pro), id + ".json"), json);
            if (!config.getInfo().getV2()) {
                writeText(new File(configDir(false), id + ".json"), json);
            }
        }
    }

    private static String fileUrl(WaterMarkConfig config, String id, String name) {
        // Example: no baseUrl, id "abc", name "a b.png" gives "/v2/watermark/file/abc/a%20b.png"
        // before absolute is applied; a baseUrl without a trailing slash gets one.
        String base = config.getBaseUrl() != null ? config.getBaseUrl() : "/v2/watermark/file/" + id + "/";
        return WaterMarkApi.absolute((base.endsWith("/") ? base : base + "/") + Uri.encode(name));
    }

    public static boolean hasNew(Context context) {
        return prefs(context).getBoolean("watermarkNew", false);
    }

    public static void noNew(Context context) {
        prefs(context).edit().putBoolean("watermarkNew", false).commit();
    }

    /**
     * Tells the editor's watermark strip and the store list that the installed sets changed.
     */
    private static void notifyChanged(Context context) {
        context.sendBroadcast(new Intent(NEW_ACTION));
        context.sendBroadcast(new Intent(WaterMarkStoreFragment.REFRESH_ACTION));
    }

    private static byte[] httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 30 s per read; any status but 200 becomes an IOException, and the
        // whole body is held in memory.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static void saveFile(String url, File file) throws IOException {
        byte[] bytes = httpGet(url);
        // Data lands in a ".part" file first and is renamed, so a file under its final name is
        // always complete; a failed first rename is retried once after deleting the existing
        // target.
        File part = new File(file.getPath() + ".part");
        write(part, bytes);
        if (!part.renameTo(file)) {
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileManager.copyFile(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String readText(File file) throws IOException {
        return new String(readAll(new FileInputStream(file)), "UTF-8");
    }

    private static void writeText(File file, String text) throws IOException {
        write(file, text.getBytes("UTF-8"));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // The result of mkdirs is ignored; a missing directory shows up as the FileOutputStream's
        // exception.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static void deleteDir(File dir) {
        // Depth first, so each directory is empty when deleted; a plain file has no listing and is
        // simply deleted, and a missing path does nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }
}
