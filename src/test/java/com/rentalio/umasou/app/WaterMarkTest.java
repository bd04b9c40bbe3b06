/*
 * Robolectric tests for watermark sets: the store and each set's web page, installing and removing
 * sets, the sets shown in the photo editor, date-driven updates and the HD switch. Installed sets
 * live under root as wm/config/<id>.json plus a wm/<id> folder of assets, and HD uses wmpr in
 * place of wm. Before each test the stored watermarkDate is set to the stub's, so no update job
 * starts by itself; tests that change a set in the shared store restore it in finally. Helpers
 * build the store and editor screens, install sets through WaterMark.syncResources, and feed in
 * touches, dialog answers and page calls.
 */
package com.rentalio.umasou.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.PoiActivity;
import com.rentalio.umasou.app.activity.SettingActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.card.PTBCard;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.widget.HorizontalListView;
import com.rentalio.umasou.app.widget.WatermarkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 watermark store and set pages, J27 installed sets in the editor, watermarkDate updates and the HD switch. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {

    private Context app;
    /**
     * Base folder for installed sets; every file check in these tests is relative to it.
     */
    private File root;
    /**
     * The stub's shared store; tests that edit a set on it must undo the edit.
     */
    private Store store;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        store = AppHarness.server(app).store();
        root = new File(Environment.getExternalStorageDirectory(), "shise/.nomedia");
        // This device has synced the server's current sets, so no update job runs unless a test changes a set.
        prefs().edit().putString("watermarkDate", store.wmDate()).commit();
    }

    /**
     * Entry 0 of the me tab menu opens the store. A set's tile opens its web page, where wmCheck
     * is answered with setWmInstall(0 or 1), a download URL fetches the config and assets while
     * reporting progress, and a remove URL deletes both. While a set is installed the store list
     * starts with a MatchaCard row.
     */
    @Test
    public void storeFromMeMenuAndSetPageCheckDownloadRemove() throws Exception {
        AppHarness.login(app, "u_1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        final FragmentManager fm = main.getSupportFragmentManager();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment me = fm.findFragmentByTag("me");
                return me != null && me.getView() != null && AppHarness.shownList(me.getView()) != null;
            }
        });
        fm.findFragmentByTag("me").getView().findViewById(R.id.action_bar_right_img).performClick();
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("水印库", menu.getListView().getAdapter().getItem(0));
        menu.performItemClick(0);
        WaterMarkStoreActivity store = store(shadowOf(main).getNextStartedActivity());
        View storeRoot = store.getWindow().getDecorView();
        assertTrue(AppHarness.texts(storeRoot).containsAll(Arrays.asList("热门", "日签", "手写", "边框")));
        assertFalse(firstRow(storeRoot) instanceof PTBCard.MatchaCard);

        // The set's tile opens its page; the page asks what is installed, downloads with progress, then removes.
        click(storeRoot, "手写");
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        WebView webView = (WebView) Robolectric.buildActivity(WebActivity.class, page).setup().get().findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        assertEquals(page.getStringExtra("url"), web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "matcha-web-call://wmCheck/wm_3");
        assertEquals("javascript:setWmInstall(0)", web.getLastLoadedUrl());

        int configs = AppHarness.served("/v2/watermark/config/wm_3/");
        // The download finishes off the main thread; pageCalls waits for the config file and then
        // collects the page calls posted to the main looper.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/wm/wm_3/download");
        List<String> calls = pageCalls(web, new File(root, "wm/config/wm_3.json"));
        // Only the last three calls are compared, so any earlier progress calls before 50 do not
        // matter.
        assertEquals(Arrays.asList("javascript:setWmPercent(50)", "javascript:setWmPercent(100)", "javascript:setWmInstall(1)"),
                calls.subList(calls.size() - 3, calls.size()));
        assertEquals(configs + 1, AppHarness.served("/v2/watermark/config/wm_3/"));
        assertTrue(new File(root, "wm/wm_3/w_4.png").length() > 0);
        // settle lets the store list catch up before its first row is checked.
        AppHarness.settle(200);
        assertTrue(firstRow(storeRoot) instanceof PTBCard.MatchaCard);
        // Once a set is installed, texts 2 and 3 are its card's title and its remove label.
        assertEquals(Arrays.asList("手写", "移除"), AppHarness.texts(storeRoot).subList(2, 4));

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "matcha-web-call://wmCheck/wm_3");
        assertEquals("javascript:setWmInstall(1)", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/wm/wm_3/remove");
        assertEquals("javascript:setWmInstall(0)", web.getLastLoadedUrl());
        assertFalse(new File(root, "wm/config/wm_3.json").exists());
        assertFalse(new File(root, "wm/wm_3").exists());
        AppHarness.settle(200);
        assertFalse(firstRow(storeRoot) instanceof PTBCard.MatchaCard);
    }

    /**
     * With nothing installed the editor lists only the built-in set, holding a store entry and one
     * label. Downloading from the store adds the set to the editor. Picking it places one sticker,
     * which can be dragged, pinched up to 1.5x, and retitled.
     */
    @Test
    public void editorStoreEntryDownloadGivesDraggableScalableEditableStickers() throws Exception {
        final EditActivity edit = editor();
        final HorizontalListView sets = (HorizontalListView) edit.findViewById(R.id.list_watermark_set);
        HorizontalListView items = (HorizontalListView) edit.findViewById(R.id.watermark_list);
        final RelativeLayout stickers = (RelativeLayout) edit.findViewById(R.id.watermark_sticker_view);
        // Nothing installed: the built-in 热门 set, its store entry and one comment label (selected).
        assertEquals(Arrays.asList("热门"), titles(sets));
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(Arrays.asList("点击输入文字"), AppHarness.texts(stickers));

        items.getChildAt(0).performClick();
        View storeRoot = store(shadowOf(edit).getNextStartedActivity()).getWindow().getDecorView();
        View tile = findText(storeRoot, "手写");
        // Climbs from the title text to its card, card1 or card2 of a two-tile row, and then takes
        // the matching button, work_btn1 or work_btn2.
        while (tile.getId() != R.id.card1 && tile.getId() != R.id.card2) {
            tile = (View) tile.getParent();
        }
        View download = tile.findViewById(tile.getId() == R.id.card1 ? R.id.work_btn1 : R.id.work_btn2);
        assertTrue(AppHarness.texts(download).contains("下载"));
        download.performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles(sets).contains("手写");
            }
        });
        assertEquals(Arrays.asList("热门", "手写"), titles(sets));
        assertEquals(Arrays.asList("手写", "移除"), AppHarness.texts(storeRoot).subList(2, 4));

        sets.getChildAt(1).performClick();
        AppHarness.settle(200);
        assertEquals(1, stickers.getChildCount());
        View sticker = stickers.getChildAt(0);
        // The sticker's label splits into one text view per character, so two characters read as
        // two texts.
        assertEquals(Arrays.asList("美", "味"), AppHarness.texts(sticker));

        // Drag by (-40, +30), then pinch wider (scale is held at 1.5 at most).
        int left = sticker.getLeft(), top = sticker.getTop();
        // Down at (5, 5) and up at (-35, 35) give dx = -40 and dy = +30, so the margins must shift
        // by exactly that.
        touch(sticker, MotionEvent.ACTION_DOWN, 5, 5);
        touch(sticker, MotionEvent.ACTION_MOVE, -35, 35);
        touch(sticker, MotionEvent.ACTION_UP, -35, 35);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
        assertEquals(left - 40, lp.leftMargin);
        assertEquals(top + 30, lp.topMargin);
        touch(sticker, MotionEvent.ACTION_DOWN, 5, 5);
        // The second finger (pointer index 1) at (65, 5) makes a span of 60, and moving it to
        // (125, 5) makes 120. That is a ratio of 2, which is held at 1.5.
        touch(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 5, 65, 5);
        touch(sticker, MotionEvent.ACTION_MOVE, 5, 5, 125, 5);
        touch(sticker, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 5, 125, 5);
        assertEquals(1.5f, sticker.getScaleX(), 0.001f);

        // Tapping the label edits its text.
        ((ViewGroup) sticker).getChildAt(0).performClick();
        answer("好吃");
        assertEquals(Arrays.asList("好", "吃"), AppHarness.texts(sticker));
        ((ViewGroup) sticker).getChildAt(0).performClick();
        answer("好吃ok");
        // A run of ASCII letters stays together in one view, e.g. "ok" is one text after the two
        // single characters.
        assertEquals(Arrays.asList("好", "吃", "ok"), AppHarness.texts(sticker));
    }

    /**
     * Odd data for the editor: the built-in set renamed and left empty, a stray non-JSON file in
     * the config folder, and a set whose frame holds a sticker type the app does not know. The
     * editor is expected to keep the built-in set's own title, show only its store entry, and draw
     * only the known sticker.
     */
    @Test
    public void editorShowsOddSets() throws Exception {
        Store.WmSet hot = store.wmSet("hot");
        String title = hot.title;
        List<Store.WmItem> items = hot.items;
        // Items of the first layout entry of wm_4's first item; adding to it changes what the stub
        // serves, which is why finally removes it.
        JsonArray frame = store.wmSet("wm_4").items.get(0).layout.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("items");
        JsonObject odd = new JsonObject(); // a sticker kind this app does not know
        odd.addProperty("category", "img");
        odd.addProperty("type", "frame");
        try {
            // The hot set renamed and left with only the store entry, a stray file, and a set with an unknown sticker.
            hot.title = "常用";
            hot.items = new ArrayList<>();
            frame.add(odd);
            // The date is stored after the edits so that no update job refetches sets during the
            // test.
            prefs().edit().putString("watermarkDate", store.wmDate()).commit();
            install("hot");
            install("wm_4");
            assertTrue(new File(root, "wm/config/README").createNewFile());
            EditActivity edit = editor();
            HorizontalListView sets = (HorizontalListView) edit.findViewById(R.id.list_watermark_set);
            assertEquals(Arrays.asList("热门", "边框"), titles(sets));
            // One item: only the store entry, since the built-in set now has no items.
            assertEquals(1, ((HorizontalListView) edit.findViewById(R.id.watermark_list)).getAdapter().getCount());
            sets.getChildAt(1).performClick();
            AppHarness.settle(200);
            assertEquals(Arrays.asList("地点"), AppHarness.texts(edit.findViewById(R.id.watermark_sticker_view)));
        } finally {
            hot.title = title;
            hot.items = items;
            frame.remove(odd);
        }
    }

    /**
     * An HTML set is drawn in WatermarkView from its file, and the sticker layout is hidden.
     * click/poi opens PoiActivity. click/comment asks for text and reloads the file, and after
     * onPageFinished the label is set by a javascript call.
     */
    @Test
    public void htmlSetDrawsInWatermarkViewAndItsLabelsAreEdited() throws Exception {
        install("wm_2");
        EditActivity edit = editor();
        HorizontalListView sets = (HorizontalListView) edit.findViewById(R.id.list_watermark_set);
        assertEquals(Arrays.asList("热门", "日签"), titles(sets));
        sets.getChildAt(1).performClick();
        AppHarness.settle(200);
        WatermarkView view = (WatermarkView) edit.findViewById(R.id.watermark_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.watermark_sticker_view).getVisibility());
        File html = new File(root, "wm/wm_2/w_3.html");
        ShadowWebView web = shadowOf(view);
        assertEquals("file://" + html.getAbsolutePath(), web.getLastLoadedUrl());
        // The comment action link sits in the HTML asset itself, so the click tested below is one
        // the file can make.
        assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("matcha-wm-action://click/comment"));

        web.getWebViewClient().shouldOverrideUrlLoading(view, "matcha-wm-action://click/poi");
        assertEquals(PoiActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        web.getWebViewClient().shouldOverrideUrlLoading(view, "matcha-wm-action://click/comment");
        answer("好吃");
        assertEquals("file://" + html.getAbsolutePath(), web.getLastLoadedUrl());
        // onPageFinished is called by hand; only then does the setLabel call go to the page.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals("javascript:setLabel('comment', '好吃')", web.getLastLoadedUrl());
    }

    /**
     * Changing a set's title changes store.wmDate. Answers carry the new date, and the app stores
     * it and refetches the installed set along with the built-in hot set, which adds one /hot/
     * config request and writes hot's w_1.png.
     */
    @Test
    public void changedSetChangesWatermarkDateAndUpdatesInstalledSets() throws Exception {
        install("wm_4");
        Store.WmSet set = store.wmSet("wm_4");
        String title = set.title;
        int hot = AppHarness.served("/v2/watermark/config/hot/");
        try {
            // The server's set changes, so its answers carry a new config.watermarkDate.
            set.title = "新边框";
            final String date = store.wmDate();
            final View storeRoot = store(new Intent(app, WaterMarkStoreActivity.class)).getWindow().getDecorView();
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return date.equals(prefs().getString("watermarkDate", null))
                            && AppHarness.texts(storeRoot).subList(2, 4).equals(Arrays.asList("新边框", "移除"));
                }
            });
            assertTrue(new String(Files.readAllBytes(new File(root, "wm/config/wm_4.json").toPath()), "UTF-8").contains("新边框"));
            assertEquals(hot + 1, AppHarness.served("/v2/watermark/config/hot/"));
            assertTrue(new File(root, "wm/hot/w_1.png").exists());

            // The same date again queues no update.
            int configs = AppHarness.served("/v2/watermark/config/");
            // Opening the store again with an unchanged date must cause no config request within
            // 500 ms.
            store(new Intent(app, WaterMarkStoreActivity.class));
            AppHarness.settle(500);
            assertEquals(configs, AppHarness.served("/v2/watermark/config/"));
        } finally {
            set.title = title;
        }
    }

    /**
     * Turning HD on shows a progress dialog while installed sets move from wm to wmpr through
     * /v2/watermark/data/. Turning it off moves them back behind a new dialog and stores
     * hasPro=false.
     */
    @Test
    public void hdSwitchMovesInstalledSetsBehindProgressDialog() throws Exception {
        install("wm_4");
        install("wm_2");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton hd = (ToggleButton) settings.findViewById(R.id.sticker_switcher).findViewById(R.id.title_toggle);
        assertFalse(hd.isChecked());
        int data = AppHarness.served("/v2/watermark/data/wm_4/");
        hd.performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing() && new File(root, "wmpr/config/wm_4.json").exists();
            }
        });
        assertEquals(data + 1, AppHarness.served("/v2/watermark/data/wm_4/"));
        assertTrue(new File(root, "wmpr/wm_4/w_5.png").exists());
        assertFalse(new File(root, "wm/config/wm_4.json").exists());
        assertFalse(new File(root, "wm/wm_4").exists());
        // The html set also keeps its config among the standard ones, where the editor reads it.
        assertTrue(new File(root, "wmpr/config/wm_2.json").exists() && new File(root, "wm/config/wm_2.json").exists());
        assertTrue(new File(root, "wmpr/wm_2/w_3.html").exists());

        hd.performClick();
        final Dialog back = ShadowDialog.getLatestDialog();
        // A different dialog object is required, so the first dialog having closed cannot satisfy
        // the wait below.
        assertTrue(back != progress && back.isShowing());
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !back.isShowing() && new File(root, "wm/config/wm_4.json").exists();
            }
        });
        assertFalse(new File(root, "wmpr/config/wm_4.json").exists());
        assertTrue(new File(root, "wm/wm_4/w_5.png").exists());
        // The read defaults to true, so only a stored false passes.
        assertFalse(prefs().getBoolean("hasPro", true));
    }

    @Test
    public void installedCardOpensItsPageAndRemovesTheSet() throws Exception {
        install("wm_4");
        WaterMarkStoreActivity store = store(new Intent(app, WaterMarkStoreActivity.class));
        View storeRoot = store.getWindow().getDecorView();
        assertTrue(firstRow(storeRoot) instanceof PTBCard.MatchaCard);
        assertEquals(Arrays.asList("边框", "移除"), AppHarness.texts(storeRoot).subList(2, 4));
        click(storeRoot, "边框");
        Intent page = shadowOf(store).getNextStartedActivity();
        // The installed card opens the set page at /web/wm/<id>/.
        assertTrue(page.getStringExtra("url").endsWith("/web/wm/wm_4/"));
        click(storeRoot, "移除");
        assertFalse(new File(root, "wm/config/wm_4.json").exists());
        AppHarness.settle(200);
        assertFalse(firstRow(storeRoot) instanceof PTBCard.MatchaCard);
    }

    /**
     * A download the server cannot answer writes nothing and reports 0. Ids that are not plain
     * file names, such as "..", are answered as not installed, and removing with one leaves wm_4
     * in place.
     */
    @Test
    public void setPageFailedDownloadAndUnsafeIdsLeaveNothingInstalled() throws Exception {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", AppHarness.server(app).baseUrl() + "/web/wm/wm_3/");
        WebView webView = (WebView) Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        // A set the server does not have: its config answer fails, nothing is written, the page says "not installed".
        int asked = AppHarness.served("/v2/watermark/config/nope/");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/wm/nope/download");
        // Polls up to 500 × 20 ms, about 10 s, for the stub to log the config request before the
        // page calls are read.
        for (int i = 0; i < 500 && AppHarness.served("/v2/watermark/config/nope/") == asked; i++) {
            Thread.sleep(20);
        }
        // With done set to null, pageCalls only waits its fixed 300 ms before draining.
        assertEquals(Arrays.asList("javascript:setWmInstall(0)"), pageCalls(web, null));
        assertFalse(new File(root, "wm/config/nope.json").exists() || new File(root, "wm/nope").exists());

        // Ids that are no plain file name are never installed or removed.
        install("wm_4");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "matcha-web-call://wmCheck/wm_4");
        assertEquals("javascript:setWmInstall(1)", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "matcha-web-call://wmCheck/..");
        assertEquals("javascript:setWmInstall(0)", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://app.example/wm/../remove");
        assertTrue(new File(root, "wm/config/wm_4.json").exists());
    }

    // ---- helpers

    private android.content.SharedPreferences prefs() {
        // The app's preference file, opened by name; it holds watermarkDate and hasPro.
        return app.getSharedPreferences("com.rentalio.umasou.app", 0);
    }

    /** Installs a set as the store's download does and waits until it is on disk. */
    private void install(String id) throws Exception {
        // The config file appearing marks the install as on disk; the extra 100 ms lets posted UI
        // updates run.
        final File config = new File(root, "wm/config/" + id + ".json");
        WaterMark.syncResources(app, id);
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return config.exists();
            }
        });
        AppHarness.settle(100);
    }

    /** Starts the store from the intent the app gave and waits for the server's sets. */
    private static WaterMarkStoreActivity store(Intent intent) throws Exception {
        // Checking the component first makes a wrong intent fail here instead of the store being
        // started anyway. The store is ready once a title from the stub's set list is shown.
        assertEquals(WaterMarkStoreActivity.class.getName(), intent.getComponent().getClassName());
        WaterMarkStoreActivity store = Robolectric.buildActivity(WaterMarkStoreActivity.class, intent).setup().get();
        final View root = store.getWindow().getDecorView();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(root).contains("简单边框");
            }
        });
        return store;
    }

    /**
     * Item 0 of the shown list; a PTBCard.MatchaCard there means installed sets are listed at the
     * top.
     */
    private static Object firstRow(View root) {
        ListAdapter adapter = AppHarness.shownList(root).getAdapter();
        return adapter.getItem(0);
    }

    /**
     * The javascript calls the page receives once the download thread is done (the file exists, or a moment passed),
     * run one main-looper task at a time so none is missed.
     */
    private static List<String> pageCalls(ShadowWebView web, File done) throws Exception {
        // Waits up to 20 s for done and then 300 ms for the download thread's last posts. It then
        // runs up to 200 tasks, recording each change of the last loaded URL.
        long end = System.currentTimeMillis() + 20000;
        while (done != null && !done.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        List<String> calls = new ArrayList<>();
        String last = web.getLastLoadedUrl();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && !looper.isIdle(); i++) {
            looper.runOneTask();
            // Only changes are seen, so two identical calls in a row are recorded once.
            if (!web.getLastLoadedUrl().equals(last)) {
                last = web.getLastLoadedUrl();
                calls.add(last);
            }
        }
        return calls;
    }

    /**
     * Writes a 320x320 single-colour PNG to the app's files and opens the editor on it with both
     * the IMAGE_PATH and origin extras. It returns once the watermark item list has an adapter and
     * laid-out children.
     */
    private EditActivity editor() throws Exception {
        File image = new File(app.getExternalFilesDir(null), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF886644);
        FileOutputStream out = new FileOutputStream(image);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(app, EditActivity.class);
        intent.putExtra("IMAGE_PATH", Uri.fromFile(image));
        intent.putExtra("origin", Uri.fromFile(image));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        final HorizontalListView items = (HorizontalListView) edit.findViewById(R.id.watermark_list);
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return items.getAdapter() != null && items.getChildCount() > 0;
            }
        });
        return edit;
    }

    private static List<String> titles(HorizontalListView list) {
        List<String> out = new ArrayList<>();
        // Gives an empty list while the adapter is not yet set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    /** Types the text into the shown text dialog and confirms it. */
    private static void answer(String text) throws Exception {
        // Settles first so the dialog opened by the preceding click exists; fails if no dialog was
        // shown.
        AppHarness.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        AppHarness.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.settle(100);
    }

    /** A touch on the view at (x, y) for the first finger and, given, (x2, y2) for the second. */
    private static void touch(View view, int action, float... xy) {
        // xy holds coordinate pairs, so n = length / 2 pointers with ids 0 to n-1; e.g. (5, 5, 65,
        // 5) makes two. Times, meta state, edge flags and source are 0, and precision is 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Climbs from the matching text to the nearest ancestor with a click listener; it fails with
     * an exception if the text is absent or no ancestor has a listener.
     */
    private static void click(View root, String text) {
        View v = findText(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Depth-first, returning the first match in child order. Only shown TextViews with exactly
     * this text count, so hidden copies are skipped; returns null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
