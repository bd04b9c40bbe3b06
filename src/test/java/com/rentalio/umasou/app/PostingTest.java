/*
 * Walks the posting flows end to end against the stub server and a stub media provider. The flows
 * are: picking or shooting a photo, cropping, the editor's watermarks, filters, effects and
 * sticker gestures, choosing a place and dish, composing and publishing, drafts, editing a post,
 * and the single-image post with tags. Every screen goes through open, which records its
 * controller in opened so that stop can destroy them all and reset the server. Shared steps are
 * helpers: editor, next, compose, addPhoto, gallery and choose. Test photos are one-colour JPEGs
 * that jpeg writes into public DCIM or Pictures folders.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.rentalio.umasou.app.activity.AlbumActivity;
import com.rentalio.umasou.app.activity.DraftBoxActivity;
import com.rentalio.umasou.app.activity.EditActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MultiPostActivity;
import com.rentalio.umasou.app.activity.PoiActivity;
import com.rentalio.umasou.app.activity.PostActivity;
import com.rentalio.umasou.app.activity.ReadyPostActivity;
import com.rentalio.umasou.app.activity.ResizePictureActivity;
import com.rentalio.umasou.app.activity.TagActivity;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.WaterMark;
import com.rentalio.umasou.app.fragment.DishFragment;
import com.rentalio.umasou.app.fragment.FollowFragment;
import com.rentalio.umasou.app.fragment.LocationFragment;
import com.rentalio.umasou.app.pojo.Poi;
import com.rentalio.umasou.app.util.SharePerferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stub.ApiServer;
import stub.Store;
import stubs.media.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 post entry and album, J19 crop, J20 editor, J21 place and dish, J22 compose and publish, J23 drafts, J24 edit, J25 single-image post. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    private Application app;
    private ApiServer server;
    /**
     * The controllers of every activity built through open, in opening order. stop destroys them
     * all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Takes the current server without a reset. stop calls freshServer after each test.
        server = AppHarness.server(app);
        AppHarness.login(app, "u_1");
        // Registers the stub provider under the media authority, so uris from
        // MediaStoreProvider.uriFor can be resolved by the screens.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // imageUris is static and outlives activities, so it is emptied before each test.
        MultiPostActivity.imageUris.clear();
    }

    @After
    public void stop() {
        for (ActivityController<?> c : opened) {
            c.destroy(); // EventBus subscribers leave with their screens
        }
        AppHarness.freshServer(app); // posts, places and the city set here stay out of later tests
    }

    @Test
    public void postButtonShowsServerTypesThenGalleryPickIsCroppedForTheEditor() throws Exception {
        server.store().d.events.clear(); // no event running: the server offers no 参加活动
        MainActivity main = main().get();
        main.findViewById(R.id.tab_post).performClick();
        Intent entry = started(main, ReadyPostActivity.class);
        // Baseline of requests for post types. The first ReadyPostActivity opens on Robolectric's
        // default network, where the count must stay the same and post_event stays visible.
        int asked = AppHarness.served("GET /v2/media/post");
        ReadyPostActivity mobile = open(ReadyPostActivity.class, entry);
        AppHarness.settle(300);
        assertEquals(asked, AppHarness.served("GET /v2/media/post")); // asked on Wi-Fi only
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.post_event).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network active. The next screen then asks the server, and with
        // no event running it hides post_event_text.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final ReadyPostActivity ready = open(ReadyPostActivity.class, entry);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ready.findViewById(R.id.post_event_text).getVisibility() == View.GONE;
            }
        });
        assertTrue(ready.findViewById(R.id.post_image).isShown() && ready.findViewById(R.id.post_shop_text).isShown());

        ready.findViewById(R.id.post_image).performClick();
        File text = new File(app.getFilesDir(), "note.txt");
        // A text file offered as the picture must be refused with a toast and must not reach the
        // crop screen.
        new FileOutputStream(text).write("menu".getBytes());
        gallery(ready, Uri.fromFile(text));
        assertEquals("食色君不识字只认图片的喔", ShadowToast.getTextOfLatestToast());

        ready.findViewById(R.id.post_image).performClick();
        // A 640×480 photo is not square, so ReadyPostActivity hands it to ResizePictureActivity
        // and finishes.
        Uri wide = MediaStoreProvider.uriFor(jpeg(dcim("Camera/wide.jpg"), 640, 480));
        gallery(ready, wide);
        Intent crop = started(ready, ResizePictureActivity.class);
        assertEquals(wide, crop.getParcelableExtra("IMAGE_PATH"));
        assertTrue(ready.isFinishing());

        ResizePictureActivity resize = open(ResizePictureActivity.class, crop);
        resize.findViewById(R.id.resize_ok).performClick();
        Intent edit = started(resize, EditActivity.class);
        assertEquals("img", edit.getStringExtra(EditActivity.MEDIA_TYPE));
        assertEquals(wide, edit.getParcelableExtra("origin"));
        Bitmap square = BitmapFactory.decodeFile(((Uri) edit.getParcelableExtra(EditActivity.IMAGE_PATH)).getPath());
        // The crop keeps the shorter side, so 640×480 becomes 480×480.
        assertEquals(Arrays.asList(480, 480), Arrays.asList(square.getWidth(), square.getHeight()));
    }

    @Test
    public void cameraShotGoesToCropAndAlbumPicksByAlbum() throws Exception {
        ReadyPostActivity ready = open(ReadyPostActivity.class, new Intent(app, ReadyPostActivity.class));
        ready.findViewById(R.id.post_shop).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
        Intent camera = shadowOf(ready).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture the camera would have saved at EXTRA_OUTPUT before returning
        // RESULT_OK without data.
        jpeg(new File(shot.getPath()), 480, 640);
        shadowOf(ready).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = started(ready, ResizePictureActivity.class);
        assertEquals(shot, crop.getParcelableExtra("IMAGE_PATH"));
        assertEquals("shop", crop.getStringExtra("mediaType"));

        jpeg(dcim("Camera/a.jpg"), 300, 300);
        File food = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Food/c.jpg"), 200, 200);
        AlbumActivity album = open(AlbumActivity.class, new Intent(app, AlbumActivity.class).putExtra("mode", Constants.ALBUM_PICTURE));
        GridView grid = (GridView) album.findViewById(R.id.album_grid);
        // The grid count minus the camera cell is the number of photos in all folders. It must
        // match the count in the 全部照片 row.
        int all = grid.getAdapter().getCount() - 1; // the first cell is the camera
        album.findViewById(R.id.select_album).performClick();
        ListView albums = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album_listview);
        assertEquals(Arrays.asList("全部照片", all + "张"), rowTexts(albums, 0));
        // Searches upward from the last row for the Food folder holding one photo, since other
        // folders may be listed as well.
        int foodRow = albums.getAdapter().getCount() - 1;
        while (!rowTexts(albums, foodRow).equals(Arrays.asList("Food", "1张"))) {
            foodRow--;
        }
        albums.performItemClick(null, foodRow, 0);
        // After Food is chosen, the grid holds the camera cell and the one photo: 2 cells.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Food", ((TextView) album.findViewById(R.id.select_album)).getText().toString());
        // Position 1 is the first photo after the camera cell. At 200×200 it is square.
        grid.performItemClick(null, 1, 0);
        Intent edit = started(album, EditActivity.class); // square: no crop
        assertEquals(Uri.fromFile(food), edit.getParcelableExtra(EditActivity.IMAGE_PATH));
    }

    @Test
    public void editorDrawsWatermarkFiltersAdjustsThenNextSavesForCompose() throws Exception {
        hotWatermarks();
        final EditActivity edit = editor(Uri.fromFile(jpeg(dcim("Camera/sq.jpg"), 600, 600)));
        assertTrue(allTexts(edit.findViewById(R.id.watermark_sticker_view)).contains("地点")); // hot set, first watermark

        edit.findViewById(R.id.edit_btn_filter).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View list = edit.findViewById(R.id.filter_list);
                return list != null && ((AdapterView<?>) list).getAdapter() != null;
            }
        });
        AdapterView<?> filters = (AdapterView<?>) edit.findViewById(R.id.filter_list);
        // The filter list offers 15 filters. Picking position 3 records that choice in the editor.
        assertEquals(15, filters.getAdapter().getCount());
        filters.performItemClick(null, 3, 0);
        assertEquals(3, edit.getFilterSelected()); // chosen; GPUImage needs OpenGL to render it

        edit.findViewById(R.id.edit_btn_effect).performClick();
        AppHarness.settle(100);
        ((SeekBar) edit.findViewById(R.id.effect_brightness)).setProgress(80);
        ((SeekBar) edit.findViewById(R.id.effect_temperature)).setProgress(20);
        ((SeekBar) edit.findViewById(R.id.effect_vignette)).setProgress(100);
        LayerDrawable shown = (LayerDrawable) ((ImageView) edit.findViewById(R.id.image_view)).getDrawable();
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) shown.getDrawable(0).getColorFilter()).getColorMatrix(matrix);
        // Brightness 80 becomes an offset of 80·255/100 − 127 = 204 − 127 = 77 in the colour
        // matrix entry at index 4, the red offset.
        assertEquals(80 * 255 / 100 - 127, matrix.getArray()[4], 0.01);
        // Index 0 scales red and index 12 scales blue. Temperature 20 leaves red scaled above
        // blue.
        assertTrue(matrix.getArray()[0] > matrix.getArray()[12]); // 20 is a warm, low-kelvin light
        // Layer 1 of the shown drawable is the vignette. Progress 100 gives it full alpha, 255.
        assertEquals(255, shown.getDrawable(1).getAlpha());
        // 暗角 darkens the photo's edges, not its middle.
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 100, 100);
        shown.draw(new Canvas(drawn));
        // Drawn at 100×100, the corner pixel's red must be at least 60 below the red of the centre
        // pixel.
        assertTrue(Color.red(drawn.getPixel(2, 2)) < Color.red(drawn.getPixel(50, 50)) - 60);

        // A sticker held, then pinched from 100 to 130 px while the fingers turn by 3° a move: it follows them.
        View sticker = (View) find(edit.findViewById(R.id.watermark_sticker_view), "地点").getParent();
        // A down and a move at one point start a one-finger drag before the second finger lands.
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 100, 0));
        // Pointer index 1 goes down, encoded in the action's pointer-index bits.
        sticker.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0));
        for (int i = 1; i <= 3; i++) {
            sticker.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, i));
        }
        // Three steps of 10 px and 3° each take the finger distance from 100 to 130 and the angle
        // to 9°. That gives scale 1.3 and rotation 9, rounded here to two decimals and whole
        // degrees.
        assertEquals(Arrays.asList(1.3f, 9f), Arrays.asList(Math.round(sticker.getScaleX() * 100) / 100f, Math.round(sticker.getRotation()) * 1f));
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));

        Intent compose = next(edit);
        assertEquals(MultiPostActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("w_1", compose.getStringExtra(EditActivity.WATERMARK_ID));
        // The editor saves its output as imageCache0.jpg. The 600 px square photo comes out at
        // 960×960.
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(".nomedia"), "imageCache0.jpg").getPath());
        assertEquals(Arrays.asList(960, 960), Arrays.asList(saved.getWidth(), saved.getHeight()));
    }

    @Test
    public void editorTurnedWhileItsPanelsLoadClosesTheirDialogs() throws Exception {
        hotWatermarks();
        editor(Uri.fromFile(jpeg(dcim("Camera/turn.jpg"), 300, 300)));
        // The editor's controller, kept so the screen can be recreated below.
        ActivityController<?> c = opened.get(opened.size() - 1);
        for (int tab = 0; tab < 2; tab++) {
            Dialog before = ShadowDialog.getLatestDialog();
            // Pass 0 reloads the watermark tab through the broadcast. Pass 1 opens the filter tab.
            // Each shows a loading dialog.
            if (tab == 0) {
                app.sendBroadcast(new Intent(WaterMark.NEW_ACTION)); // a set was installed: the watermark tab reloads
            } else {
                ((Activity) c.get()).findViewById(R.id.edit_btn_filter).performClick();
            }
            // Runs main-looper tasks one at a time until a new dialog appears, which is that
            // panel's loading dialog.
            while (ShadowDialog.getLatestDialog() == before) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Dialog loading = ShadowDialog.getLatestDialog();
            Thread.sleep(1000); // the load ends while the screen turns
            // Recreating destroys the activity while its loading dialog is up. The dialog must not
            // be left showing.
            c.recreate();
            assertFalse(loading.isShowing());
            AppHarness.settle(300);
        }
    }

    @Test
    public void placesNearThePhotoFilterNewPlaceAndDishReachEditorAndCompose() throws Exception {
        hotWatermarks();
        File pic = jpeg(dcim("Camera/hotpot.jpg"), 500, 500);
        ExifInterface exif = new ExifInterface(pic.getPath()); // 31.2304 N 121.4737 E, at 蜀香火锅
        // EXIF rationals give degrees, minutes and seconds. 31 + 13/60 + 49.44/3600 = 31.2304, and
        // 121 + 28/60 + 25.32/3600 = 121.4737.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,4944/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,2532/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        EditActivity edit = editor(Uri.fromFile(pic));
        find(edit.findViewById(R.id.watermark_sticker_view), "地点").performClick();
        Intent poiIntent = started(edit, PoiActivity.class);
        // The editor reads the photo's GPS tags and passes the position to PoiActivity as a
        // Location.
        assertEquals(31.2304, ((Location) poiIntent.getParcelableExtra(PoiActivity.EXTRA_LOCATION)).getLatitude(), 1e-4);

        final PoiActivity first = open(PoiActivity.class, poiIntent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until at least four places are listed before the rows are compared.
                return rows(first).size() >= 4;
            }
        });
        List<String> places = rows(first);
        assertEquals("蜀香火锅", places.get(0)); // nearest first
        // Turned, the screen shows the places it had at once and asks the server for none.
        int asked = AppHarness.served("POST /media/");
        // recreate returns the same controller. get gives the new PoiActivity built by the
        // recreate.
        final PoiActivity poi = (PoiActivity) opened.get(opened.size() - 1).recreate().get();
        assertEquals(places, rows(poi));
        AppHarness.settle(300);
        assertEquals(asked, AppHarness.served("POST /media/"));
        query(poi, "豆浆");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(poi).equals(Arrays.asList("豆浆", "永和豆浆")); // a new place as typed, then matches
            }
        });
        // 小王烧烤 is a new place, so pick taps the typed entry and confirms it in the dialog that
        // follows.
        choose(poi, "小王烧烤", "羊肉串");
        Intent picked = shadowOf(poi).getResultIntent();
        assertEquals("shop", picked.getStringExtra(EditActivity.POI_ID));
        assertNotNull(picked.getStringExtra(EditActivity.MEDIA_ID));

        // Delivers PoiActivity's result to the editor, whose 地点 sticker then shows the place name.
        shadowOf(edit).receiveResult(poiIntent, Activity.RESULT_OK, picked);
        assertTrue(allTexts(edit.findViewById(R.id.watermark_sticker_view)).contains("小王烧烤"));
        Intent compose = next(edit);
        assertEquals("羊肉串", compose.getStringExtra(EditActivity.DISH_NAME));
        // The 地点 label is saved in its set's colours: white text on a see-through black box over the photo.
        Bitmap saved = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(".nomedia"), "imageCache0.jpg").getPath());
        // Scans all 960×960 pixels for one near white and one near (120, 72, 24). That is the
        // photo's (200, 120, 40) darkened to 60 %.
        int[] pixels = new int[960 * 960];
        saved.getPixels(pixels, 0, 960, 0, 0, 960, 960);
        boolean white = false, box = false;
        for (int p : pixels) {
            white |= Color.red(p) > 230 && Color.green(p) > 230 && Color.blue(p) > 230;
            box |= Math.abs(Color.red(p) - 120) < 12 && Math.abs(Color.green(p) - 72) < 12 && Math.abs(Color.blue(p) - 24) < 12;
        }
        assertTrue(white && box);
        MultiPostActivity multi = open(MultiPostActivity.class, compose);
        // The compose screen's place row shows the place chosen in the editor.
        assertEquals("小王烧烤", row(multi, R.id.dish_position, R.id.title_count));
        multi.findViewById(R.id.dish_position).performClick();
        // Opened from the compose screen, the place picker also gets a location.
        assertNotNull(started(multi, PoiActivity.class).getParcelableExtra(PoiActivity.EXTRA_LOCATION));
    }

    @Test
    public void twoPhotosWithPlaceCityAndPrivacyArePublishedToHomeAndFollow() throws Exception {
        uploadSite();
        hotWatermarks();
        ActivityController<MainActivity> main = main();
        // compose opens the first photo through the editor. addPhoto adds the second. The grid
        // then has two photos and the plus tile, 3 cells.
        MultiPostActivity multi = compose(jpeg(dcim("Camera/p1.jpg"), 500, 500));
        addPhoto(multi, jpeg(dcim("Camera/p2.jpg"), 400, 400));
        assertEquals(3, ((GridView) multi.findViewById(R.id.gridImages)).getAdapter().getCount());

        multi.findViewById(R.id.dish_position).performClick();
        Intent poiIntent = started(multi, PoiActivity.class);
        PoiActivity poi = open(PoiActivity.class, poiIntent);
        choose(poi, "小王烧烤", "羊肉串");
        shadowOf(multi).receiveResult(poiIntent, Activity.RESULT_OK, shadowOf(poi).getResultIntent());

        multi.findViewById(R.id.dish_city).performClick();
        Intent cityIntent = started(multi, JumpActivity.class);
        AbsListView cities = waitList(open(JumpActivity.class, cityIntent));
        // Searches only the rows laid out as children, and clicks the one whose texts include 北京.
        for (int i = 0; i < cities.getChildCount(); i++) {
            if (allTexts(cities.getChildAt(i)).contains("北京")) {
                cities.getChildAt(i).findViewById(R.id.parent_layout).performClick();
            }
        }
        // The city page stores the choice in preferences. The compose row picks it up when the
        // page returns, even as cancelled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "北京".equals(SharePerferenceUtil.getCurrentCity(app));
            }
        });
        shadowOf(multi).receiveResult(cityIntent, Activity.RESULT_CANCELED, null);
        assertEquals("北京", row(multi, R.id.dish_city, R.id.title_count));

        ((ToggleButton) multi.findViewById(R.id.dish_privacy).findViewById(R.id.title_toggle)).setChecked(true);
        ((EditText) multi.findViewById(R.id.dish_comment)).setText("两张烧烤");
        // action_finish publishes and starts MainActivity. The store is then polled for the
        // non-draft post.
        shadowOf(multi).clickMenuItem(R.id.action_finish);
        started(multi, MainActivity.class);
        Store.Media m = waitMedia("两张烧烤");
        assertEquals(2, m.pics.size());
        for (Store.Pic p : m.pics) {
            // Each stored upload is 960 wide, the size the editor saved.
            assertEquals(960, server.store().uploads.get(p.key).w); // uploaded as the editor saved it
        }
        assertEquals(Arrays.asList("private", "北京", "小王烧烤", "羊肉串"), Arrays.asList(m.privacy, m.city, m.poiName, m.dish));
        assertTrue(server.store().poi(m.poi).dishes.contains("羊肉串")); // the new place joined the store

        View root = main.get().getWindow().getDecorView();
        waitText(root, "两张烧烤"); // home reloads after the post
        // A new intent with EXTRA_PAGE follow switches the running main screen to its follow tab.
        main.newIntent(new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PAGE, "follow"));
        AppHarness.settle(100);
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("follow").isVisible());
        waitText(root, "两张烧烤");
    }

    @Test
    public void failedUploadsKeepThePostAsADraft() throws Exception {
        uploadSite();
        hotWatermarks();
        // The upload site refuses the token: nothing is published, and the post waits as a draft.
        MultiPostActivity multi = compose(jpeg(dcim("Camera/f1.jpg"), 500, 500));
        addPhoto(multi, jpeg(dcim("Camera/f2.jpg"), 400, 400));
        ((EditText) multi.findViewById(R.id.dish_comment)).setText("没传上去");
        // Empties the tokens the upload site checks before finish is pressed.
        server.store().tokens.clear();
        shadowOf(multi).clickMenuItem(R.id.action_finish);
        // A draft is saved to SharedPreferences named draft plus a slot. The first failed post
        // takes slot 0 and the next takes slot 1.
        waitDraft(0, "没传上去");

        // A photo whose file is gone: kept as a draft too.
        MultiPostActivity.imageUris.clear();
        multi = compose(jpeg(dcim("Camera/f3.jpg"), 500, 500));
        ((EditText) multi.findViewById(R.id.dish_comment)).setText("文件没了");
        // Deletes the file behind the compose screen's only photo.
        assertTrue(new File(MultiPostActivity.imageUris.get(0).getPath()).delete());
        shadowOf(multi).clickMenuItem(R.id.action_finish);
        waitDraft(1, "文件没了");
        AppHarness.settle(500);
        // Neither failed post reached the publish endpoint.
        assertEquals(0, AppHarness.served("POST /v2/media/post/"));
    }

    private void waitDraft(final int slot, final String comment) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Reads mediaComment from the slot's preference file. Until the draft is written
                // it is null and the wait goes on.
                return comment.equals(app.getSharedPreferences("draft" + slot, 0).getString("mediaComment", null));
            }
        });
    }

    @Test
    public void composeNeedsAPhotoAndHoldsNine() throws Exception {
        // Removes the editor's saved picture, so the compose screen opens with no photo.
        new File(app.getExternalFilesDir(".nomedia"), "imageCache0.jpg").delete();
        MultiPostActivity multi = open(MultiPostActivity.class, new Intent(app, MultiPostActivity.class).putExtra("mediaComment", ""));
        // Finishing with no photo shows an alert and starts no screen.
        shadowOf(multi).clickMenuItem(R.id.action_finish);
        assertEquals("至少要有一张照片才能发", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(multi).getNextStartedActivity());

        GridView grid = (GridView) multi.findViewById(R.id.gridImages);
        for (int i = 0; i < 9; i++) {
            // Adds nine photos straight into the static list. The adapter is then told of the
            // change.
            MultiPostActivity.imageUris.add(Uri.parse(jpeg(dcim("Camera/n" + i + ".jpg"), 100, 100).getPath()));
        }
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        assertEquals(9, grid.getAdapter().getCount()); // full: no plus tile
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_cancel).performClick();
        // The cancel button on cell 0 removes that photo, leaving 8.
        assertEquals(8, MultiPostActivity.imageUris.size());
        // With 8 photos the plus tile returns, so the grid shows 9 cells again.
        assertEquals(9, grid.getAdapter().getCount());
    }

    @Test
    public void backSavesDraftThatTheNextPostReopens() throws Exception {
        hotWatermarks();
        MultiPostActivity multi = compose(jpeg(dcim("Camera/d1.jpg"), 500, 500));
        ((EditText) multi.findViewById(R.id.dish_comment)).setText("草稿里的汤包");
        // The back key is delivered through onKeyDown, which asks whether to save a draft.
        multi.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保存为草稿？", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "保存草稿成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        ReadyPostActivity ready = open(ReadyPostActivity.class, new Intent(app, ReadyPostActivity.class));
        ready.findViewById(R.id.post_image).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // With a draft saved, the next photo tap offers it first.
        assertEquals("还有未发布的草稿，是否继续发布？", shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DraftBoxActivity box = open(DraftBoxActivity.class, started(ready, DraftBoxActivity.class));
        ListView drafts = (ListView) box.findViewById(R.id.draft_list);
        assertEquals(1, drafts.getAdapter().getCount());
        // A draft row shows the comment and a summary with the photo count.
        assertEquals(Arrays.asList("草稿里的汤包", "晒图 · 1张照片"), rowTexts(drafts, 0));
        drafts.performItemClick(null, 0, 0);

        MultiPostActivity again = open(MultiPostActivity.class, started(box, MultiPostActivity.class));
        assertEquals("草稿里的汤包", ((EditText) again.findViewById(R.id.dish_comment)).getText().toString());
        // One photo and the plus tile.
        assertEquals(2, ((GridView) again.findViewById(R.id.gridImages)).getAdapter().getCount());
        // The reopened draft's photo file still exists.
        assertTrue(new File(MultiPostActivity.imageUris.get(0).getPath()).isFile());
    }

    @Test
    public void editFromMoreMenuLoadsChangesAndSaves() throws Exception {
        uploadSite();
        hotWatermarks();
        MultiPostActivity.imageUris.add(Uri.parse(jpeg(dcim("Camera/left.jpg"), 100, 100).getPath())); // a saved draft keeps its pictures
        main();
        JumpActivity page = open(JumpActivity.class, new Intent(app, JumpActivity.class)
                .putExtra("url", UriApi.getMediaDetailUri("m_4")).putExtra("title", "详情"));
        waitList(page);
        page.findViewById(R.id.action_bar_right_img).performClick();
        ListPopupWindow menu = shadowOf(app).getLatestListPopupWindow();
        Adapter items = menu.getListView().getAdapter();
        // Finds 编辑 by its label rather than by a fixed index.
        for (int i = 0; i < items.getCount(); i++) {
            if ("编辑".equals(items.getItem(i))) {
                menu.performItemClick(i);
            }
        }
        Intent editIntent = started(page, MultiPostActivity.class);
        assertEquals("m_4", editIntent.getStringExtra("mediaId"));

        MultiPostActivity multi = open(MultiPostActivity.class, editIntent);
        final EditText comment = (EditText) multi.findViewById(R.id.dish_comment);
        // The comment of m_4 arrives from the server asynchronously. Editing starts only after it
        // shows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "早餐的豆浆油条".equals(comment.getText().toString());
            }
        });
        addPhoto(multi, jpeg(dcim("Camera/e1.jpg"), 300, 300));
        comment.setText("豆浆油条配小笼");
        shadowOf(multi).clickMenuItem(R.id.action_finish);
        // Finishing an edit closes the compose screen at once, and the store is then polled.
        assertTrue(multi.isFinishing());
        Store.Media m = waitMedia("豆浆油条配小笼");
        assertEquals("m_4", m.id);
        assertEquals(2, m.pics.size());
        // The first picture keeps its key m_4_a. The added picture is a new upload.
        assertEquals("m_4_a", m.pics.get(0).key); // the photo it had stays
        assertNotNull(server.store().uploads.get(m.pics.get(1).key));
    }

    @Test
    public void singleImagePostWithTagsShowsProgressThenPostedPanel() throws Exception {
        uploadSite();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PAGE, "follow"));
        waitList(main);
        // mShareView is the follow tab's panel, where the single-image post reports its progress.
        View panel = (View) AppHarness.field(main.getSupportFragmentManager().findFragmentByTag("follow"), FollowFragment.class, "mShareView");
        // A tag's page posts with its tag, a plain name.
        JumpActivity tagged = open(JumpActivity.class, new Intent(app, JumpActivity.class).putExtra("url", "/v2/timeline/tag/?tag=" + Uri.encode("小笼包")));
        waitList(tagged);
        tagged.findViewById(R.id.post_btn).performClick();
        started(tagged, AlbumActivity.class);
        // Constants.POST is static. The tag page's post button sets its tags there, and clear
        // resets them for what follows.
        assertEquals(Arrays.asList("小笼包"), Arrays.asList(Constants.POST.tags));
        Constants.POST.clear();
        jpeg(new File(app.getExternalFilesDir(".nomedia"), "imageCache.jpg"), 640, 640); // the single-image editor's output
        PostActivity post = open(PostActivity.class, new Intent(app, PostActivity.class).putExtra("WATERMARK_ID", "w_2"));
        post.findViewById(R.id.dish_position).performClick();
        Intent poiIntent = started(post, PoiActivity.class);
        PoiActivity poi = open(PoiActivity.class, poiIntent);
        choose(poi, "南翔馒头店", "小笼包");
        String mediaId = shadowOf(poi).getResultIntent().getStringExtra(EditActivity.MEDIA_ID);
        shadowOf(post).receiveResult(poiIntent, Activity.RESULT_OK, shadowOf(poi).getResultIntent());
        // The place row reads as dish(在place).
        assertEquals("小笼包(在南翔馒头店)", row(post, R.id.dish_position, R.id.title_name));

        post.findViewById(R.id.dish_tags).performClick();
        Intent tagIntent = started(post, TagActivity.class);
        TagActivity tags = open(TagActivity.class, tagIntent);
        ListView hot = (ListView) tags.findViewById(R.id.tag_list); // config.hotTags
        // hotTags is a comma-separated string, and the hot list's positions follow its order.
        List<String> hotTags = Arrays.asList(server.store().d.hotTags.split(","));
        ((EditText) tags.findViewById(R.id.tag_edit)).setText("#早餐店 "); // typed: it starts with a hot tag
        for (String tag : new String[]{"早餐", "小笼包", "早餐"}) { // a second tap takes a tag out
            int at = hotTags.indexOf(tag);
            hot.performItemClick(hot.getAdapter().getView(at, null, hot), at, 0);
        }
        shadowOf(tags).clickMenuItem(R.id.action_finish);
        shadowOf(post).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        // 早餐 is added and later removed, and 小笼包 is added. The typed 早餐店 comes first, and each tag
        // is followed by a space.
        assertEquals("早餐店 小笼包 ", row(post, R.id.dish_tags, R.id.title_name));

        ((EditText) post.findViewById(R.id.dish_comment)).setText("单图小笼包");
        // Baselines for the follow and tag timelines, so that each reload after the post is seen.
        final int follows = AppHarness.served("/v2/timeline/follow/"), tags0 = AppHarness.served("/v2/timeline/tag/");
        shadowOf(post).clickMenuItem(R.id.action_finish);
        final View posted = panel.findViewById(R.id.share_posted);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted.getVisibility() == View.VISIBLE;
            }
        });
        // The progress bar has moved and the label still reads 发布中... while the posted view is
        // visible.
        assertTrue(((NumberProgressBar) panel.findViewById(R.id.share_post_progress)).getProgress() > 0);
        assertEquals("发布中...", ((TextView) panel.findViewById(R.id.share_image_text)).getText().toString());
        Store.Media m = server.store().media(mediaId);
        assertEquals(Arrays.asList("单图小笼包", "p_1", "小笼包", "false"), Arrays.asList(m.comment, m.poi, m.dish, String.valueOf(m.draft)));
        assertEquals(Arrays.asList("早餐店", "小笼包"), m.tags);
        assertTrue(server.store().uploads.containsKey(mediaId + "_a")); // the token of POST /media/ names the file

        // Both lists reload 2 s of the app's clock after the post's details come: the main thread is not held meanwhile.
        final long[] at = new long[3];
        waitFor(() -> {
            long now = SystemClock.uptimeMillis();
            // at[0] is when the post's detail was first served. at[1] and at[2] are when the
            // follow and tag timelines were first requested again. Each is set once, on the first
            // poll that sees its request, and then kept.
            at[0] = at[0] == 0 && AppHarness.served("/v3/listing/m/" + mediaId + "/") > 0 ? now : at[0];
            at[1] = at[1] == 0 && AppHarness.served("/v2/timeline/follow/") > follows ? now : at[1];
            at[2] = at[2] == 0 && AppHarness.served("/v2/timeline/tag/") > tags0 ? now : at[2];
            return at[1] > 0 && at[2] > 0;
        });
        // Each reload must come more than 1500 ms after the detail, within the 2 s delay.
        assertTrue(at[1] - at[0] > 1500 && at[2] - at[0] > 1500);

        // Edit mode, where the server gives nothing to edit (not my post): 完成 sends no tags rather than failing.
        PostActivity other = open(PostActivity.class, new Intent(app, PostActivity.class).putExtra("edit", true)
                .putExtra("getData", UriApi.getMediaEditDataUri("m_1")));
        shadowOf(other).clickMenuItem(R.id.action_finish);
    }

    // ---------------------------------------------------------------- helpers

    private void uploadSite() {
        assertTrue("another run holds 127.0.0.1:443, where the upload site is served: run again", server.uploadSiteUp());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume. The controller is kept so stop can destroy the
        // screen.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<MainActivity> main() throws Exception {
        waitList(open(MainActivity.class, new Intent(app, MainActivity.class)));
        // The controller that open has just added is the last one in opened.
        return (ActivityController<MainActivity>) opened.get(opened.size() - 1);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        AppHarness.waitFor(condition);
    }

    private static AbsListView waitList(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shownList(screen.getWindow().getDecorView()) != null;
            }
        });
        // Returns the list that the wait found, looked up again from the decor view.
        return AppHarness.shownList(screen.getWindow().getDecorView());
    }

    private static void waitText(final View root, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(root).contains(text);
            }
        });
    }

    private static Intent started(final Activity from, Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued. getNextStartedActivity then
                // takes it, and the target class is checked.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** As SyncWaterMarkJob installs it after a new config.watermarkDate. */
    private void hotWatermarks() throws Exception {
        // Downloads the hot set if it is missing. When it is already installed, the download is
        // skipped and the wait passes at once.
        if (!WaterMark.hasDownload(app, "hot")) {
            WaterMark.syncResources(app, "hot");
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return WaterMark.hasDownload(app, "hot");
            }
        });
    }

    private EditActivity editor(Uri square) throws Exception {
        // The square picture is both the path and the origin, as for a photo that needed no crop.
        return editor(new Intent(app, EditActivity.class).putExtra(EditActivity.IMAGE_PATH, square)
                .putExtra("origin", square).putExtra(EditActivity.MEDIA_TYPE, "img"));
    }

    private EditActivity editor(Intent intent) throws Exception {
        final ViewGroup stickers = (ViewGroup) open(EditActivity.class, intent).findViewById(R.id.watermark_sticker_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The editor is ready when the sticker layer is shown and holds at least one
                // sticker.
                return stickers.isShown() && stickers.getChildCount() > 0;
            }
        });
        // The sticker view's context is the editor activity that open built.
        return (EditActivity) stickers.getContext();
    }

    /** The compose screen the editor opens, or null when it answered one. */
    private static Intent next(final EditActivity edit) throws Exception {
        edit.findViewById(R.id.edit_btn_next).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // The intent the editor started, or null when it finished with a result instead, as it
        // does when opened by addPhoto.
        return shadowOf(edit).getNextStartedActivity();
    }

    private MultiPostActivity compose(File square) throws Exception {
        // The editor's next intent opens the compose screen directly.
        return open(MultiPostActivity.class, next(editor(Uri.fromFile(square))));
    }

    /** Through the plus tile, the gallery and the editor. */
    private void addPhoto(MultiPostActivity multi, File square) throws Exception {
        GridView grid = (GridView) multi.findViewById(R.id.gridImages);
        // The last grid cell is the plus tile. Its dish_image opens the picture dialog that
        // gallery answers.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.dish_image).performClick();
        gallery(multi, MediaStoreProvider.uriFor(square));
        Intent editIntent = started(multi, EditActivity.class);
        EditActivity edit = editor(editIntent);
        assertNull(next(edit));
        assertEquals("w_1", shadowOf(edit).getResultIntent().getStringExtra(EditActivity.WATERMARK_ID)); // the editor's choices come back
        shadowOf(multi).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    /** Two fingers, the first 100 + 10 px a step from the second at (100, 100), the line turned by 3° a step. */
    private static MotionEvent fingers(int action, int step) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[1].x = c[1].y = 100;
        // At step 0 the first finger is 100 px right of the second finger. At step 3 it is 130 px
        // away at 9°.
        c[0].x = 100 + (100 + 10 * step) * (float) Math.cos(Math.toRadians(3 * step));
        c[0].y = 100 + (100 + 10 * step) * (float) Math.sin(Math.toRadians(3 * step));
        // Pointer count 2, x and y precision 1, and every other field 0.
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** "选择美食照片", answered by the gallery. */
    private static void gallery(Activity screen, Uri picture) {
        // Item 1 of the dialog is the gallery. The started intent is a chooser that wraps the pick
        // intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Intent.ACTION_GET_CONTENT, "image/*"), Arrays.asList(pick.getAction(), pick.getType()));
        // The result is returned against the chooser intent, since that is the one the screen
        // started.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static void query(PoiActivity poi, String text) {
        ((SearchView) poi.findViewById(R.id.search_content)).setQuery(text, false);
    }

    /** The places or dishes listed, without section headers. */
    private static List<String> rows(PoiActivity poi) {
        List<String> names = new ArrayList<>();
        Adapter adapter = ((ListView) poi.findViewById(R.id.search_suggestions)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Null items are section headers and are skipped.
            if (adapter.getItem(i) != null) {
                names.add(name(adapter.getItem(i)));
            }
        }
        return names;
    }

    private static String name(Object row) {
        // Places are Poi.PoiData. Dishes and other rows are shown through String.valueOf.
        return row instanceof Poi.PoiData ? ((Poi.PoiData) row).getName() : String.valueOf(row);
    }

    private static void choose(PoiActivity poi, String place, String dish) throws Exception {
        pick(poi, LocationFragment.class, place);
        pick(poi, DishFragment.class, dish);
        // Picking the dish ends PoiActivity.
        assertTrue(poi.isFinishing());
    }

    /** Types the name and taps the listed row of that name, else the new one ("这是一家店"). */
    private static void pick(final PoiActivity poi, final Class<?> step, final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The fragment for this step must be current, and the placeholder 暂无附近信息 must be
                // gone.
                return step.isInstance(poi.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                        && !rows(poi).equals(Arrays.asList("暂无附近信息")); // the server's places came
            }
        });
        query(poi, name);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The name must appear below the top row, or be the only row, before anything is
                // clicked.
                return rows(poi).lastIndexOf(name) > 0 || rows(poi).equals(Arrays.asList(name));
            }
        });
        ListView list = (ListView) poi.findViewById(R.id.search_suggestions);
        // Searches upward for the last row with this name. A listed match is taken over the typed
        // entry at the top.
        int at = list.getAdapter().getCount() - 1;
        while (!name.equals(name(list.getAdapter().getItem(at)))) {
            at--;
        }
        Object row = list.getAdapter().getItem(at);
        list.performItemClick(null, at, 0);
        // A place with no id is new. The dialog that follows asks what it is, and item 0 is taken.
        if (row instanceof Poi.PoiData && ((Poi.PoiData) row).getId() == null) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 这是一家店
        }
    }

    private Store.Media waitMedia(final String comment) throws Exception {
        final Store.Media[] found = new Store.Media[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Iterates over a copy of the media list. The last non-draft post with this
                // comment is returned.
                for (Store.Media m : new ArrayList<>(server.store().d.media)) {
                    if (comment.equals(m.comment) && !m.draft) {
                        found[0] = m;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static String row(Activity screen, int row, int text) {
        return ((TextView) screen.findViewById(row).findViewById(text)).getText().toString();
    }

    private static List<String> rowTexts(ListView list, int position) {
        return allTexts(list.getAdapter().getView(position, null, list));
    }

    private static List<String> allTexts(View view) {
        List<String> out = new ArrayList<>();
        // Depth-first collection of the texts of all TextViews, skipping empty ones.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View find(View view, String text) {
        // Returns the first TextView with exactly this text in depth-first order, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static File dcim(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates missing folders such as Camera or Food.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every test photo is rgb(200, 120, 40), the colour that the watermark box check darkens
        // to (120, 72, 24).
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 90, written to the given file, which is then returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
