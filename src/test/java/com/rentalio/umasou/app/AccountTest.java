/*
 * Robolectric tests that drive the login, profile-editing and account screens against an
 * ApiServer, then check both the screens and that server's Store. Each test gets a new server in
 * start. resetSignIns restores the Weibo user id and WeChat auth code that tests change through
 * SinaWeibo.setUserId and WXAPIFactory.setAuthCode. The work runs asynchronously, so the tests
 * poll with AppHarness.waitFor and the helpers finished, waitText and waitForm instead of
 * asserting right after a click.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rentalio.umasou.app.activity.AccountActivity;
import com.rentalio.umasou.app.activity.EditProfileActivity;
import com.rentalio.umasou.app.activity.LoginActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.card.InputCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.DeviceID;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import cn.sharesdk.sina.weibo.SinaWeibo;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import stub.ApiServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29 login (Weibo, WeChat, the profile prompt), J30 edit profile and avatar, J31 account bindings and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Context app;
    private ApiServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.freshServer(app);
    }

    /** The sign-in stand-ins answer as their defaults again. */
    @After
    public void resetSignIns() {
        // Tests change these values to reach other outcomes. Restoring them after each test means
        // no test depends on the order the tests run in.
        SinaWeibo.setUserId("weibo_1001");
        WXAPIFactory.setAuthCode("wx_code_1001");
    }

    @Test
    public void unreadableAuthOpensLoginAndWeiboLoginReloadsMeTab() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the me tab starts LoginActivity here. The test waits for that start request,
        // then builds the login activity from the same intent.
        main.findViewById(R.id.tab_me).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.login_weibo).performClick();
        // The Weibo login is over once the login activity finishes. Only then are the request
        // count, the stored user, the login flag and the current name checked.
        finished(login);
        assertEquals(1, AppHarness.served("/sso/weibo/"));
        assertEquals("u_1", server.store().userOf(DeviceID.get(app)).id);
        assertTrue(Profile.isLogin(app));
        assertEquals("小食", Constants.CURRENT_MAN_NAME);
        // Unlike the unknown Weibo account in the next test, this login starts no further screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
        // LogChangeEvent reloads the me tab, now with the user's page.
        final Fragment me = main.getSupportFragmentManager().findFragmentByTag("me");
        // MainActivity stayed open during the login, so its "me" fragment is reloaded in place and
        // polled until the list with "我的食单" is shown.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shownList(me.getView()) != null && AppHarness.texts(me.getView()).contains("我的食单");
            }
        });
    }

    @Test
    public void wechatLoginThroughWXEntryAndNewUserSentToEditProfile() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_weixin).performClick();
        // The WeChat button starts WXEntryActivity directly. Building that activity from the
        // intent runs its onCreate, which hands the intent to the WeChat API.
        Intent answer = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        finished(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get());
        // The login activity finishes too, after the "log" broadcast sent by WXEntryActivity.
        finished(login);
        assertEquals(1, AppHarness.served("/v2/user/me/wxauth/"));
        assertEquals("u_1", server.store().userOf(DeviceID.get(app)).id);
        assertTrue(Profile.isLogin(app));

        // A Weibo account the server did not know: a new user without a city, asked for a profile.
        SinaWeibo.setUserId("weibo_8001");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_weibo).performClick();
        finished(login);
        Store.User user = server.store().userOf(DeviceID.get(app));
        assertEquals("weibo_8001", user.weibo);
        assertEquals("", user.city);
        // The new user's next screen, EditProfileActivity, is started from the login activity.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInsLeaveTheUserLoggedOut() throws Exception {
        // WeChat answers without a code: nothing goes to the server.
        WXAPIFactory.setAuthCode("");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_weixin).performClick();
        // The entry activity is already finishing when setup returns, so the refusal is checked
        // without waiting.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("取消登陆", ShadowToast.getTextOfLatestToast());
        // The server refuses a Weibo login without a user id (done 0): the login screen stays.
        SinaWeibo.setUserId("");
        login.findViewById(R.id.login_weibo).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.served("/sso/weibo/") == 1;
            }
        });
        // A short wait after the request is served lets the failure response be handled before the
        // screen is checked.
        AppHarness.settle(300);
        assertEquals(0, AppHarness.served("wxauth"));
        assertFalse(login.isFinishing());
        assertEquals("微博登录失败", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login_weibo).isEnabled()); // the user can try again
        assertFalse(Profile.isLogin(app));
        assertNull(server.store().userOf(DeviceID.get(app)));
    }

    @Test
    public void editProfileShowsFormChangesAvatarAndSubmits() throws Exception {
        // Swaps in the server from MessagesTest.uploadSite, which the avatar upload below needs.
        server = MessagesTest.uploadSite(app);
        final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        final Fragment f = edit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // With no old form to compare against, any loaded form counts.
        waitForm(f, null);
        assertEquals("编辑资料", edit.getSupportActionBar().getTitle().toString());
        assertTrue(edit.getSupportActionBar().isShowing());
        final android.support.v7.view.menu.ActionMenuItemView save = AppHarness.find(edit.getWindow().getDecorView(),
                android.support.v7.view.menu.ActionMenuItemView.class);
        assertEquals("保存", save.getText().toString());

        // A new avatar: upload token, upload site, then the profile; the form reloads with the new picture.
        f.getView().findViewById(R.id.profile_avatar_edit).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        File pic = MessagesTest.png(app, "avatar.png");
        // The current form's adapter is kept so waitForm can wait below for a different one, built
        // after the avatar change.
        Object form = MessagesTest.adapter(f);
        // Returns the image chooser's result with a file URI pointing to the generated PNG.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "头像更改成功~".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        final String key = server.store().user("u_1").avatar;
        // The key now stored as the user's avatar finds an upload with exactly the file's byte
        // count.
        assertEquals(pic.length(), server.store().uploads.get(key).bytes.length);
        waitForm(f, form);
        AppHarness.settle(500);
        // The reloaded form then fetches the new picture from the /img/ path with that key.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.served("/img/" + key) > 0;
            }
        });

        // Submit: a typed field changes, the untouched ones keep their values.
        CardArrayAdapter adapter = MessagesTest.adapter(f);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object card = adapter.getItem(i);
            // Only the hometown card gets typed text. The name is left alone, and its server value
            // "小食" must survive the save.
            if (card instanceof InputCard.MatchaCard && ((InputCard.MatchaCard) card).getField().equals("hometown")) {
                ((EditText) AppHarness.field(card, InputCard.MatchaCard.class, "editText")).setText("苏州");
            }
        }
        save.performClick();
        finished(edit);
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());
        assertEquals("苏州", server.store().user("u_1").hometown);
        assertEquals("小食", server.store().user("u_1").name);
    }

    @Test
    public void accountShowsBindingsBindsUnbindsAndLogsOut() throws Exception {
        // Logs in as u_3, who starts with WeChat bound and Weibo unbound, as the checks below
        // show.
        AppHarness.login(app, "u_3");
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        final TextView weibo = (TextView) account.findViewById(R.id.account_weibo_name);
        final Button weiboBtn = (Button) account.findViewById(R.id.account_weibo_btn);
        waitText(weibo, "未绑定");
        assertEquals("甜甜", ((TextView) account.findViewById(R.id.account_wechat_name)).getText().toString());
        assertEquals("解除绑定", ((Button) account.findViewById(R.id.account_wechat_btn)).getText().toString());

        // Set before tapping bind so that the bind uses this id. The name shown after binding is
        // the same "甜甜" as on the WeChat row.
        SinaWeibo.setUserId("weibo_3003");
        assertEquals("绑定", weiboBtn.getText().toString());
        weiboBtn.performClick();
        waitText(weibo, "甜甜");
        assertEquals("weibo_3003", server.store().user("u_3").weibo);
        assertEquals("解除绑定", weiboBtn.getText().toString());
        // The same button now unbinds, which clears the stored Weibo id.
        weiboBtn.performClick();
        waitText(weibo, "未绑定");
        assertNull(server.store().user("u_3").weibo);

        account.findViewById(R.id.account_logout).performClick();
        finished(account);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(Profile.isLogin(app));
        // After logout, the server also holds no user for this device.
        assertNull(server.store().userOf(DeviceID.get(app)));
    }

    /**
     * Polls until the activity has called finish.
     */
    private static void finished(final Activity activity) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void waitText(final TextView view, final String text) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }

    /** Waits for a loaded form (5 rows) other than the one given, with its text fields laid out. */
    private static void waitForm(final Fragment f, final Object old) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object adapter = MessagesTest.adapter(f);
                // The current adapter is compared with old by identity, so a rebuilt form counts
                // even when it holds the same five rows.
                return adapter != null && adapter != old && MessagesTest.models(f).size() == 5
                        && AppHarness.find(f.getView(), EditText.class) != null;
            }
        });
    }
}
