/*
 * Robolectric tests that drive the settings screen, the API base editor, QR scanning, the in-app
 * web page, push messages, and the config and credit data carried by server answers, all against
 * the shared ApiServer stub. Each test gets the application and the harness server in start.
 * Screens are reached either by building them directly or by clicking through MainActivity's me
 * tab menu, and the intents the app starts are read from the shadow application's started-activity
 * queue. Network effects are checked by polling AppHarness.served counts and the stub's store
 * through AppHarness.waitFor, because requests finish off the main thread. reset clears
 * Constants.CURRENT_MAN after every test so the extra settings row one test turns on never shows
 * up in another.
 */
package com.rentalio.umasou.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentalio.umasou.app.activity.ApiBaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MessageActivity;
import com.rentalio.umasou.app.activity.QrcodeReadActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.activity.SettingActivity;
import com.rentalio.umasou.app.activity.TagActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.network.NetworkManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32 settings and API BASE, J33 QR scan, J34 web page, J35 push, J36 config/credit side effects of answers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used as the context for preferences, login, device id and the
     * request queue.
     */
    private Context app;
    /**
     * The stub server for this application; tests read its store to see what requests changed and
     * mutate it to shape answers.
     */
    private ApiServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Fetched for every test; the superman test calls AppHarness.server again after stopping
        // its second server so later tests use this one.
        server = AppHarness.server(app);
    }

    @After
    public void reset() {
        // Only supermanSetsApiBaseWhichTheAppThenUses sets this; clearing it keeps the extra row
        // at position 6 out of the settings list in other tests.
        Constants.CURRENT_MAN = "";
    }

    /**
     * Pops the next started intent, or null when none is queued; each call consumes one, so checks
     * must read intents in the order the app started them.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Polls until some activity start is queued, using peek so the intent stays in place for
     * next() to consume.
     */
    private static void waitStarted() throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
    }

    /**
     * Waits until AppHarness.served reports at least count requests for text; callers pass a count
     * taken before the action plus the number expected, e.g. notified + 1.
     */
    private static void waitServed(final String text, final int count) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.served(text) >= count;
            }
        });
    }

    /**
     * Builds MainActivity and, for any tag other than "home", switches to the me tab, then waits
     * until the fragment with that tag has a view holding a shown list, which marks its first page
     * as loaded.
     */
    private static MainActivity main(final String tag) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!"home".equals(tag)) {
            main.findViewById(R.id.tab_me).performClick();
        }
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null && AppHarness.shownList(f.getView()) != null;
            }
        });
        return main;
    }

    /**
     * Reaches SettingActivity the way a user does: me tab, action bar menu, entry 1. The
     * assertEquals pins that position, so a reordered menu fails here instead of opening some
     * other screen. The started intent is replayed so the activity gets the same extras.
     */
    private SettingActivity settings() throws Exception {
        MainActivity main = main("me");
        main.getSupportFragmentManager().findFragmentByTag("me").getView().findViewById(R.id.action_bar_right_img).performClick();
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("设置", menu.getListView().getAdapter().getItem(1));
        menu.performItemClick(1);
        return Robolectric.buildActivity(SettingActivity.class, next()).setup().get();
    }

    /**
     * Clicks position pos with a freshly built row view, drains the main looper so posted toasts
     * and starts run, then returns the started intent or null; rows 1 and 2 start nothing, so
     * their callers ignore it.
     */
    private static Intent row(SettingActivity s, int pos) {
        ListView list = (ListView) s.findViewById(R.id.setting_list);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    /**
     * A logged-in normal user sees six rows: 0 watermark store, 1 clear cache, 2 update check, 3
     * market rating, 4 chat with a fixed uid, 5 FAQ web page. The version label is "V" followed by
     * the package versionName.
     */
    @Test
    public void settingRowsCacheUpdateRateAndVersion() throws Exception {
        AppHarness.login(app, "u_1");
        SettingActivity s = settings();
        assertEquals(6, ((ListView) s.findViewById(R.id.setting_list)).getAdapter().getCount());
        assertEquals("V" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) s.findViewById(R.id.version)).getText().toString());

        assertEquals(WaterMarkStoreActivity.class.getName(), row(s, 0).getComponent().getClassName());
        Intent rate = row(s, 3);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.rentalio.umasou.app", rate.getDataString());
        Intent chat = row(s, 4);
        assertEquals(SessionActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u_HT20fSg9XO", chat.getStringExtra("uid"));
        Intent faq = row(s, 5);
        assertEquals(WebActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("http://app.example/p/qanda", faq.getStringExtra("url"));
        assertEquals("常见问题", faq.getStringExtra("title"));

        // Clear cache: the cache dir's files, the image loader's disk and memory caches.
        File junk = new File(app.getCacheDir(), "junk.tmp");
        assertTrue(junk.createNewFile());
        // The same URL is seeded in both image caches; the memory key only has to exist, because
        // the check below is that the key set ends empty.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageLoader.getInstance().getDiskCache().save("http://img.example/a.jpg", bitmap);
        ImageLoader.getInstance().getMemoryCache().put("http://img.example/a.jpg_4x4", bitmap);
        assertTrue(ImageLoader.getInstance().getDiskCache().get("http://img.example/a.jpg").exists());
        row(s, 1);
        assertFalse(junk.exists());
        File cached = ImageLoader.getInstance().getDiskCache().get("http://img.example/a.jpg");
        // After clearing, the disk cache may give null or a file that no longer exists; either one
        // passes.
        assertTrue(cached == null || !cached.exists());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        assertEquals("清除成功~", ShadowToast.getTextOfLatestToast());

        // The update check ends in a toast rather than an intent, so only the toast text is
        // checked.
        row(s, 2);
        assertEquals("已经是最新版啦", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Turning push off stores push=false and drops the registration id. Turning it on stores true,
     * registers again under a new id, and posts that id to /notify/, where the stub keeps it under
     * this device's uuid.
     */
    @Test
    public void pushSwitchUnregistersAndRegistersWithTheServer() throws Exception {
        // The stub keys push tokens by DeviceID, so the same id is used to look them up.
        final String uuid = DeviceID.get(app);
        // At start (push on by default) MainApplication registered; the receiver posted the id to /notify/.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MiPushClient.getRegId(app) != null && MiPushClient.getRegId(app).equals(server.store().pushTokens.get(uuid));
            }
        });
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toggle is looked up under the push_switcher row because title_toggle is shared by
        // every switch row; the HD row uses it too.
        ToggleButton push = (ToggleButton) s.findViewById(R.id.push_switcher).findViewById(R.id.title_toggle);
        SharedPreferences prefs = app.getSharedPreferences(Constants.PREF_NAME, 0);
        assertTrue(push.isChecked());
        String first = MiPushClient.getRegId(app);

        push.performClick();
        // The read defaults to true, so only a stored false passes.
        assertFalse(prefs.getBoolean("push", true));
        assertNull(MiPushClient.getRegId(app));
        assertEquals("推送通知已关闭", ShadowToast.getTextOfLatestToast());

        // Counted before push is turned back on, so the wait below asks for exactly one new
        // /notify/ request.
        int notified = AppHarness.served("/notify/");
        push.performClick();
        // The read defaults to false, so only a stored true passes.
        assertTrue(prefs.getBoolean("push", false));
        assertEquals("推送通知已打开", ShadowToast.getTextOfLatestToast());
        waitServed("/notify/", notified + 1);
        final String regId = MiPushClient.getRegId(app);
        // A new id shows that registration ran again instead of reusing the first id.
        assertFalse(regId.equals(first));
        // The server logs a request before it handles it: wait for the stored token.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return regId.equals(server.store().pushTokens.get(uuid));
            }
        });
    }

    @Test
    public void supermanSetsApiBaseWhichTheAppThenUses() throws Exception {
        // With CURRENT_MAN set to this uid the settings list gains row 6, which opens
        // ApiBaseActivity.
        Constants.CURRENT_MAN = "u_HT20eQkkKB";
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent intent = row(s, 6);
        assertEquals(ApiBaseActivity.class.getName(), intent.getComponent().getClassName());
        ApiBaseActivity base = Robolectric.buildActivity(ApiBaseActivity.class, intent).setup().get();
        EditText edit = (EditText) base.findViewById(R.id.api_base_edit);
        // The editor starts out filled with the base currently in use, which is the harness
        // server's.
        assertEquals(server.baseUrl(), edit.getText().toString());

        // Not an http(s) address: refused, nothing changes.
        edit.setText("ftp://127.0.0.1:1");
        base.findViewById(R.id.api_base_save).performClick();
        assertEquals("请输入以 http:// 或 https:// 开头的地址", ShadowToast.getTextOfLatestToast());
        // A refused address leaves FinalRequest.getHost unchanged, and the activity stays open so
        // the user can correct it.
        assertEquals(server.baseUrl(), FinalRequest.getHost());
        assertFalse(base.isFinishing());

        // A second stub server, so that a saved base can be seen to move traffic; the finally
        // block stops it.
        ApiServer other = ApiServer.start(0);
        try {
            // The trailing slash is deliberate: both the used host and the stored apiBase are
            // expected without it, e.g. base + "/" is saved as base.
            edit.setText(other.baseUrl() + "/");
            base.findViewById(R.id.api_base_save).performClick();
            assertTrue(base.isFinishing());
            assertEquals(other.baseUrl(), FinalRequest.getHost());
            assertEquals(other.baseUrl(), app.getSharedPreferences(Constants.PREF_NAME, 0).getString("apiBase", null));
            // The harness server's /v3/home/ count stays the same while the other server's log
            // shows the request, which proves MainActivity used the saved base.
            int before = AppHarness.served("/v3/home/");
            main("home");
            assertTrue(other.log().toString().contains("/v3/home/"));
            assertEquals(before, AppHarness.served("/v3/home/"));
        } finally {
            // Lets in-flight requests finish before the other server stops, then fetches the
            // harness server again so later tests talk to it.
            AppHarness.settle(300);
            other.stop();
            AppHarness.server(app);
        }
    }

    /**
     * The my-code menu item opens a web page at /qrcode/<device id>/. Scanning that code posts it
     * to /v2/qrcode/ and opens the page named in the answer, here u_2's user page with its title.
     */
    @Test
    public void qrMyCodeAndScanJumpToTheNamedPage() throws Exception {
        AppHarness.login(app, "u_2");
        ActivityController<QrcodeReadActivity> controller = Robolectric.buildActivity(QrcodeReadActivity.class).setup();
        QrcodeReadActivity qr = controller.get();
        shadowOf(qr).clickMenuItem(R.id.action_mycode);
        Intent mine = next();
        assertEquals(WebActivity.class.getName(), mine.getComponent().getClassName());
        String code = "http://app.example/qrcode/" + DeviceID.get(app) + "/";
        assertEquals(code, mine.getStringExtra("url"));

        // The camera is a device: the reader's callback gets the decoded text (this device's code).
        int asked = AppHarness.served("/v2/qrcode/");
        // Only the first read of a visit is handled: two reads must add exactly one /v2/qrcode/
        // request and one started page.
        qr.onQRCodeRead(code, null);
        qr.onQRCodeRead("u_3", null);   // later frames of the same visit are ignored
        waitStarted();
        Intent jump = next();
        assertEquals(JumpActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("/v2/user/u_2", jump.getStringExtra("url"));
        assertEquals("老饕", jump.getStringExtra("title"));
        assertEquals(asked + 1, AppHarness.served("/v2/qrcode/"));

        // Back on the screen, one more scan; a code that names nothing shows its whole text.
        controller.pause().resume();
        qr.onQRCodeRead("hello world&x=1", null);
        waitServed("/v2/qrcode/", asked + 2);
        // The toast follows the asynchronous answer, so it is polled for rather than read once.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "扫描结果：hello world&x=1".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A code that names nothing starts no activity.
        assertNull(next());
    }

    /**
     * Without a title extra the action bar shows a fallback label; with one it shows that title.
     * Links load in place, the title received from the page replaces the extra when sharing, and
     * back steps through WebView history before the activity finishes.
     */
    @Test
    public void webPageTitleShareAndBack() throws Exception {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", "http://app.example/p/qanda");
        WebActivity untitled = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("返回", untitled.getSupportActionBar().getTitle());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(intent).putExtra("title", "常见问题")).setup().get();
        assertEquals("常见问题", web.getSupportActionBar().getTitle());
        WebView view = (WebView) web.findViewById(R.id.web_view);
        assertEquals("http://app.example/p/qanda", shadowOf(view).getLastLoadedUrl());

        // A link in the page, then the page's own title.
        shadowOf(view).pushEntryToHistory("http://app.example/p/qanda");
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://app.example/p/about"));
        shadowOf(view).pushEntryToHistory("http://app.example/p/about");
        assertEquals("http://app.example/p/about", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "关于我们");

        shadowOf(web).clickMenuItem(R.id.action_webview_share);
        shadowOf(Looper.getMainLooper()).idle();
        // The share popup is its own window and is taken as the last added root view, so any
        // window opened after the menu would break this lookup.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        View popup = WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]);
        assertTrue(popup.findViewById(R.id.pop_chat).isShown());
        popup.findViewById(R.id.pop_chat).performClick();
        // The shared URL and title come from the page's current state, the second link and its
        // received title, not from the intent extras.
        Platform.ShareParams shared = ShareSDK.getLastShareParams();
        assertEquals("Wechat", ShareSDK.getLastSharePlatform());
        assertEquals("http://app.example/p/about", shared.get("url"));
        assertEquals("关于我们", shared.getTitle());

        // Back goes back in the page, then leaves it.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("http://app.example/p/qanda", view.getUrl());
        assertFalse(web.isFinishing());
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }

    @Test
    public void pushMessagesOpenTheirScreens() throws Exception {
        // Each row holds the page name p, the data JSON, the expected activity class and the
        // expected url extra (null when none).
        String[][] cases = {
                {"home", "{}", MainActivity.class.getName(), null},
                {"detail", "{\"mediaID\":\"m_1\"}", JumpActivity.class.getName(), UriApi.getMediaDetailUri("m_1")},
                {"slist", "{\"slistID\":\"l_1\"}", JumpActivity.class.getName(), UriApi.getSlistUri("l_1")},
                {"activity", "{\"url\":\"/v2/event/evt_1\",\"title\":\"\"}", JumpActivity.class.getName(), "/v2/event/evt_1"},
                {"profile", "{\"uid\":\"u_2\"}", JumpActivity.class.getName(), UriApi.getUserProfileUri("u_2")},
                {"follow", "{}", MainActivity.class.getName(), null},
                {"watermark", "{}", WaterMarkStoreActivity.class.getName(), null},
                {"notification", "{}", MessageActivity.class.getName(), null},
                {"setting", "{}", SettingActivity.class.getName(), null}};
        Intent detail = null;
        for (String[] c : cases) {
            // Each case is wrapped as {"p": page, "data": data}; e.g. the detail row sends
            // {"p":"detail","data":{"mediaID":"m_1"}} and expects JumpActivity with the media
            // detail URI.
            MiPushClient.deliverMessage(app, "{\"p\":\"" + c[0] + "\",\"data\":" + c[1] + "}");
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = next();
            // The page name is the assertion message, so a failure names its case. Each start must
            // carry FLAG_ACTIVITY_NEW_TASK because it comes from outside an activity.
            assertEquals(c[0], c[2], intent.getComponent().getClassName());
            assertEquals(c[0], c[3], intent.getStringExtra("url"));
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            if (c[0].equals("activity")) {
                // The activity case sends an empty title, and a default title is expected in its
                // place.
                assertEquals("活动", intent.getStringExtra("title"));
            } else if (c[0].equals("follow")) {
                // follow opens MainActivity on a given page through EXTRA_PAGE rather than a url.
                assertEquals("follow", intent.getStringExtra(MainActivity.EXTRA_PAGE));
            } else if (c[0].equals("detail")) {
                detail = intent;
            }
        }
        // Not a page message: no JSON, no data, an unknown page.
        for (String bad : new String[] {"hi", "{\"p\":\"detail\"}", "{\"p\":\"nowhere\",\"data\":{}}"}) {
            MiPushClient.deliverMessage(app, bad);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(next());
        }

        // The detail intent saved above is replayed to check that the jump target loads, waiting
        // for texts drawn from the stub's media.
        final JumpActivity page = Robolectric.buildActivity(JumpActivity.class, detail).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(page.getWindow().getDecorView()).containsAll(Arrays.asList("详情", "老饕", "南翔馒头店"));
            }
        });
    }

    @Test
    public void configSetsHotTagsCityAndUnread() throws Exception {
        // A fresh stub keeps the changed hot tags and city from leaking; the finally block makes
        // another fresh one for later tests.
        AppHarness.freshServer(app);
        try {
            AppHarness.server(app).store().d.hotTags = "烧烤,面条";
            AppHarness.server(app).store().user("u_1").city = "杭州";
            AppHarness.login(app, "u_1");
            MainActivity main = main("home");
            assertTrue(AppHarness.texts(main.getWindow().getDecorView()).contains("杭州"));
            TextView unread = (TextView) main.findViewById(R.id.tab_unread);
            assertEquals(View.VISIBLE, unread.getVisibility());
            // The badge must show the stub's unread count for u_1 exactly.
            assertEquals(String.valueOf(AppHarness.server(app).store().unread("u_1")), unread.getText().toString());

            TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
            ListView list = (ListView) tags.findViewById(R.id.tag_list);
            // The comma-separated hot tags string becomes two list items, kept in order.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("烧烤", list.getAdapter().getItem(0));
            View first = list.getAdapter().getView(0, null, list);
            list.performItemClick(first, 0, 0);
            // Clicking a tag inserts it into the edit field with a leading #.
            assertTrue(((TextView) tags.findViewById(R.id.tag_edit)).getText().toString().contains("#烧烤"));
        } finally {
            AppHarness.freshServer(app);
        }
    }

    @Test
    public void muteStopsRequestsToItsPrefixForItsTimeAndCreditToasts() throws Exception {
        AppHarness.login(app, "u_1");
        final SharedPreferences prefs = app.getSharedPreferences(Constants.PREF_NAME, 0);
        // The stub's answers will tell the app to hold back requests under /v2/comment/ for a
        // short time; the app stores this as mutetime and muteprefix.
        server.store().mute("u_1", "/v2/comment/", 5);
        try {
            send(FinalRequest.with(app).setParams(null).get(UriApi.getHomeUri(), null, null));   // any answer carries the config
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // mutetime is an absolute millisecond time and lies in the future while the
                    // mute holds.
                    return prefs.getLong("mutetime", 0) > System.currentTimeMillis();
                }
            });
            assertEquals("/v2/comment/", prefs.getString("muteprefix", null));
            int comments = server.store().d.comments.size();
            int sent = AppHarness.served("/v2/comment/m_1/add");
            int home = AppHarness.served("/v3/home/");
            send(ActionApi.postContent(app, UriApi.getAddCommentUri("m_1"), null, "好吃", null));
            // The home request sent after the comment acts as a marker: once it is served, 200 ms
            // more gives a queued comment time to show up, so an unchanged count means the comment
            // was dropped, not still pending.
            send(FinalRequest.with(app).setParams(null).get(UriApi.getHomeUri(), null, null));
            waitServed("/v3/home/", home + 1);
            AppHarness.settle(200);
            assertEquals(sent, AppHarness.served("/v2/comment/m_1/add"));
            assertEquals(comments, server.store().d.comments.size());

            // Once its time has passed, the same request goes out; the server's answer carries credit.
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return prefs.getLong("mutetime", 0) < System.currentTimeMillis();
                }
            });
            send(ActionApi.postContent(app, UriApi.getAddCommentUri("m_1"), null, "好吃", null));
            waitServed("/v2/comment/m_1/add", sent + 1);
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // showedToast checks every toast shown, not only the latest, so a later toast
                    // cannot hide the credit one.
                    return ShadowToast.showedToast("积分 +2\n发表评论");
                }
            });
            assertEquals(comments + 1, server.store().d.comments.size());
        } finally {
            // Mutes live in the shared stub store, so they are cleared even when the test fails.
            server.store().mutes.clear();
        }
    }

    /**
     * Requests go through the app's own queue so they get the same mute and config handling as the
     * app's requests.
     */
    private void send(CustomRequest request) {
        NetworkManager.getInstance(app).getRequestQueue().add(request);
    }
}
