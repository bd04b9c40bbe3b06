/*
 * Exercises the message centre and the chat screens against a stub ApiServer, logged in as u_1. It
 * covers the tab list and MessageActivity, the unread count arriving by EventBus and in responses,
 * and chats opened from a profile, a user card, a title row and the feedback menu. It also covers
 * loading older pages and sending text and pictures. Lists are read through the private adapter of
 * CardListFragment and the baseCard that each BaseMatchaCard wraps, so assertions see the card
 * models rather than rendered rows. Every wait polls through AppHarness.waitFor until the
 * asynchronous loads land.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MessageActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.api.FinalRequest;
import com.rentalio.umasou.app.card.BaseCard;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.card.MessageCard;
import com.rentalio.umasou.app.card.TitleCard;
import com.rentalio.umasou.app.card.UserCard;
import com.rentalio.umasou.app.event.UnreadEvent;
import com.rentalio.umasou.app.fragment.CardListFragment;
import com.rentalio.umasou.app.fragment.SessionFragment;
import com.rentalio.umasou.app.fragment.UrlSessionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import stub.ApiServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 message centre (tab and MessageActivity), J28 chats from each entry: load, older pages, send text and a picture. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Context app;
    /**
     * The server that start obtained. Tests that need the upload site replace it with the one
     * uploadSite returns.
     */
    private ApiServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        server = AppHarness.freshServer(app);
        // Every test runs as u_1, so the seeded chats and unread counts below are those of u_1.
        AppHarness.login(app, "u_1");
    }

    @Test
    public void messageTabListsMarksReadAndFollowsUnreadCount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getUreadCount is static. A total of 2 matches the two cards checked below, each
                // with an unread count of "1".
                return MainActivity.getUreadCount() == 2;
            }
        });
        main.findViewById(R.id.tab_message).performClick();
        // Runs the tab switch's fragment transaction now, so findFragmentByTag can find the tab.
        main.getSupportFragmentManager().executePendingTransactions();
        final Fragment tab = main.getSupportFragmentManager().findFragmentByTag("message");
        waitCards(tab, 2);
        // Card 0 is the official account's TitleCard and card 1 a UserCard. Each reports its
        // unread count as a string.
        assertEquals("食色君", ((TitleCard) models(tab).get(0)).getTitle());
        assertEquals("1", ((TitleCard) models(tab).get(0)).getCount());
        assertEquals("老饕", ((UserCard) models(tab).get(1)).getTitle());
        assertEquals("1", ((UserCard) models(tab).get(1)).getUnread());

        // "朕已阅": red while something is unread, black once the server has cleared the count.
        final TextView read = (TextView) tab.getView().findViewById(R.id.action_bar_right_text);
        assertEquals("朕已阅", read.getText().toString());
        assertEquals(app.getResources().getColor(R.color.shise_red), read.getCurrentTextColor());
        // The click asks the server to clear the count. The reply arrives asynchronously, so the
        // wait watches the text colour change to black.
        read.performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return read.getCurrentTextColor() == app.getResources().getColor(R.color.common_black);
            }
        });
        assertEquals(0, server.store().unread("u_1"));

        // The list reloads (a new adapter) only when the count flips between 0 and not 0.
        AppHarness.settle(500);
        final Object shown = adapter(tab);
        EventBus.getDefault().post(new UnreadEvent(5));
        AppHarness.settle(400);
        // == compares adapter objects, not their contents. The same object means the list was not
        // reloaded.
        assertTrue(shown == adapter(tab));
        EventBus.getDefault().post(new UnreadEvent(0));
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shown != adapter(tab);
            }
        });

        // A new message arrives; the next response of any page carries the count and the list reloads.
        server.store().send("u_3", "u_1", "明天见", null);
        // Switching tabs makes a request whose response carries the new count. The wait needs both
        // the count of 1 and a third card in the message tab.
        main.findViewById(R.id.tab_discover).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MainActivity.getUreadCount() == 1 && models(tab).size() == 3;
            }
        });
        // The newest conversation, with u_3, heads the list above the two older ones.
        assertEquals("甜甜", ((UserCard) models(tab).get(0)).getTitle());
        assertEquals("1", ((TextView) main.findViewById(R.id.tab_unread)).getText().toString());
    }

    @Test
    public void profileButtonOpensLast30OldestFirstAndPullLoadsOlder() throws Exception {
        // 35 messages that alternate direction. Odd i goes from u_2 to u_1 and even i from u_1 to
        // u_2, with contents m1 to m35.
        for (int i = 1; i <= 35; i++) {
            server.store().send(i % 2 == 0 ? "u_1" : "u_2", i % 2 == 0 ? "u_2" : "u_1", "m" + i, null);
        }
        final JumpActivity jump = Robolectric.buildActivity(JumpActivity.class,
                new Intent(app, JumpActivity.class).putExtra("url", "/v2/user/u_2/")).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHarness.shownList(jump.getWindow().getDecorView()) != null;
            }
        });
        ListView list = (ListView) AppHarness.shownList(jump.getWindow().getDecorView());
        // getView at getHeaderViewsCount() builds the first row below the headers, which holds the
        // profile's mail button.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.btn_mail).performClick();

        SessionActivity chat = open(jump, "/v2/session/u_2/msg/", "老饕");
        final Fragment f = chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(f instanceof UrlSessionFragment);
        // With the two seeded messages, the chat has 37. The first page holds the newest 30, m6 to
        // m35, oldest first, so m6 is at 0 and m35 at 29.
        waitCards(f, 30);
        assertEquals("m6", content(f, 0));
        assertEquals("m35", content(f, 29));
        assertTrue(AppHarness.texts(chat.getWindow().getDecorView()).contains("老饕"));

        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) AppHarness.field(
                f.getView().findViewById(R.id.swipe_container), SwipeRefreshLayout.class, "mListener");
        // The pull loads the remaining seven above: the two seeded messages, then m1 to m5. That
        // makes 37 cards, with m1 at index 2.
        pull.onRefresh();
        waitCards(f, 37);
        assertEquals("周末去吃火锅吗？", content(f, 0));
        assertEquals("m1", content(f, 2));
        // Baseline of requests to this chat's url. The second pull must add none.
        int loads = AppHarness.served("/v2/session/u_2/msg/");
        pull.onRefresh();
        // With nothing older left, the pull shows a toast and makes no request.
        assertEquals("没有更多消息咯", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(200);
        assertEquals(loads, AppHarness.served("/v2/session/u_2/msg/"));
    }

    @Test
    public void userCardChatSendsTextAndPicture() throws Exception {
        // Sending a picture needs the upload site, so the server from start is replaced.
        server = uploadSite(app);
        final MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final Fragment list = centre.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitCards(list, 2);
        // Row 1 is the UserCard. Clicking its user_relativeLayout starts the chat with that user.
        row(list, 1).findViewById(R.id.user_relativeLayout).performClick();
        SessionActivity chat = open(centre, "/v2/session/u_2/msg/", "老饕");
        final Fragment f = chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitCards(f, 2);
        assertEquals("好呀", content(f, 1));

        View send = f.getView().findViewById(R.id.session_btn);
        TextView input = (TextView) f.getView().findViewById(R.id.session_input);
        // With empty input the send shows a toast and adds no card. waitCards below needs exactly
        // 3 after the real send.
        send.performClick();
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("今晚七点");
        send.performClick();
        waitCards(f, 3);
        assertEquals("今晚七点", content(f, 2));
        // last() is the newest stored message. This shows the text reached the server addressed to
        // u_2.
        assertEquals("u_2", last().to);
        assertEquals("今晚七点", last().content);

        // A picture from the album (mode 205) is uploaded at once and goes with the next message.
        f.getView().findViewById(R.id.camera_session).performClick();
        Intent album = shadowOf(chat).getNextStartedActivity();
        assertEquals(205, album.getIntExtra("mode", 0));
        File pic = png(app, "chat.png");
        // Delivers the album's result with the picture's file uri under reSized. The fragment
        // starts uploading it at once, as the toast shows.
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("reSized", Uri.fromFile(pic)));
        assertEquals("正在上传", ShadowToast.getTextOfLatestToast());
        // info is the fragment's private send state. Its img field holds the upload key once the
        // upload has finished.
        final Object info = AppHarness.field(f, UrlSessionFragment.class, "info");
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppHarness.field(info, info.getClass(), "img") != null;
            }
        });
        String key = (String) AppHarness.field(info, info.getClass(), "img");
        // The stored upload has as many bytes as the file, so all of it was sent.
        assertEquals(pic.length(), server.store().uploads.get(key).bytes.length);
        input.setText("看图");
        send.performClick();
        waitCards(f, 4);
        assertEquals(key, last().img);
        assertEquals("看图", last().content);
        assertNotNull(((MessageCard) models(f).get(3)).getImg());
        // After the send with the picture, img in the send state is null again.
        assertEquals(null, AppHarness.field(info, info.getClass(), "img"));
    }

    @Test
    public void sendThatFailsGivesTheButtonAndTextBack() throws Exception {
        // Two ways into a chat: by url and by uid. waitCards expects 1 card when the fragment is a
        // SessionFragment and 2 otherwise.
        for (Intent chat : new Intent[] {new Intent(app, SessionActivity.class).putExtra("url", "/v2/session/u_2/msg/"),
                new Intent(app, SessionActivity.class).putExtra("uid", ApiServer.OFFICIAL)}) {
            final Fragment f = Robolectric.buildActivity(SessionActivity.class, chat).setup().get()
                    .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            waitCards(f, f instanceof SessionFragment ? 1 : 2);
            // This is set only after the chat has loaded, so the load succeeds and the send is
            // what fails.
            FinalRequest.setHost("http://127.0.0.1:9"); // nothing answers there
            final View send = f.getView().findViewById(R.id.session_btn);
            TextView input = (TextView) f.getView().findViewById(R.id.session_input);
            input.setText("在吗");
            send.performClick();
            // The wait ends when the button is enabled again. Its label, the typed text and the
            // input's enabled state must then all be as before the send.
            AppHarness.waitFor(send::isEnabled);
            assertEquals(Arrays.asList("发送", "在吗", true), Arrays.asList(((TextView) send).getText().toString(),
                    input.getText().toString(), input.isEnabled()));
            // Called at the end of each pass, after setHost pointed requests at the dead port, and
            // before the next chat is built.
            AppHarness.server(app);
        }
    }

    @Test
    public void messageTitleAndFeedbackOpenTheOfficialChat() throws Exception {
        // The message centre's title row of the official account opens its chat by url.
        final MessageActivity centre = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final Fragment list = centre.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitCards(list, 2);
        // Row 0 is the official account's TitleCard. Its parent_layout starts the chat that open
        // checks: by url, titled, and with no uid.
        row(list, 0).findViewById(R.id.parent_layout).performClick();
        SessionActivity byTitle = open(centre, "/v2/session/u_HT20fSg9XO/msg/", "食色君");
        final Fragment f = byTitle.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitCards(f, 1);
        assertEquals("欢迎来到食色！有问题随时找我。", content(f, 0));

        // 反馈 in the me tab's menu (as in the settings) passes "uid": SessionFragment, titled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        final Fragment me = main.getSupportFragmentManager().findFragmentByTag("me");
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return me.getView() != null && AppHarness.shownList(me.getView()) != null;
            }
        });
        me.getView().findViewById(R.id.action_bar_right_img).performClick();
        // The overflow menu is a ListPopupWindow. Item 3 is 反馈.
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("反馈", menu.getListView().getAdapter().getItem(3));
        menu.performItemClick(3);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals("u_HT20fSg9XO", feedback.getStringExtra("uid"));

        // Seven messages: the first page holds the newest five, the pull brings the older two; oldest first throughout.
        for (String q : new String[] {"怎么发图？", "怎么删帖？", "怎么改城市？"}) {
            server.store().send("u_1", ApiServer.OFFICIAL, q, null);
            server.store().send(ApiServer.OFFICIAL, "u_1", "收到", null);
        }
        SessionActivity chat = Robolectric.buildActivity(SessionActivity.class, feedback).setup().get();
        final Fragment s = chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView title = (TextView) s.getView().findViewById(R.id.action_bar_title);
        assertTrue(title.isShown());
        assertEquals("食色君", title.getText().toString());
        assertTrue(s instanceof SessionFragment);
        // The order is welcome, q1, 收到, q2, 收到, q3, 收到. The newest five therefore begin with the
        // 收到 that follows q1.
        waitCards(s, 5);
        assertEquals(Arrays.asList("收到", "怎么删帖？", "收到", "怎么改城市？", "收到"), contents(s));
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) AppHarness.field(
                s.getView().findViewById(R.id.swipe_container), SwipeRefreshLayout.class, "mListener");
        pull.onRefresh();
        // The pull returns the older two, the welcome and q1, so the list holds all seven with
        // those on top.
        waitCards(s, 7);
        assertEquals(Arrays.asList("欢迎来到食色！有问题随时找我。", "怎么发图？", "收到", "怎么删帖？"), contents(s).subList(0, 4));
        View send = s.getView().findViewById(R.id.session_btn);
        send.performClick();
        assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) s.getView().findViewById(R.id.session_input)).setText("好的");
        send.performClick();
        // Sent, then the newest page reloads: my message, then the official reply, at the bottom.
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return contents(s).contains("好的");
            }
        });
        // The store now holds nine: the seven, 好的, and the automatic reply. The reloaded newest
        // five begin with the reply to q2.
        assertEquals(Arrays.asList("收到", "怎么改城市？", "收到", "好的", "收到，食色君会尽快回复你~"), contents(s));
        // The reload starts paging again: a pull brings the four older messages back.
        pull.onRefresh();
        // All nine cards after the pull, so the welcome is first again.
        waitCards(s, 9);
        assertEquals("欢迎来到食色！有问题随时找我。", content(s, 0));
    }

    /**
     * Casts every card to MessageCard, so a fragment holding another card type makes this throw
     * ClassCastException.
     */
    private static List<String> contents(Fragment f) throws Exception {
        List<String> out = new ArrayList<>();
        for (BaseCard card : models(f)) {
            out.add(((MessageCard) card).getContent());
        }
        return out;
    }

    /** A fresh server that holds the upload site (port 443), waiting while another test run holds it. */
    static ApiServer uploadSite(Context app) throws Exception {
        // Up to 120 tries 500 ms apart, about a minute, each with a new server. The assertion
        // fails with its message if port 443 is still taken.
        ApiServer server = AppHarness.freshServer(app);
        for (int i = 0; i < 120 && !server.uploadSiteUp(); i++) {
            Thread.sleep(500);
            server = AppHarness.freshServer(app);
        }
        assertTrue("the upload site's port 443 is held by another run", server.uploadSiteUp());
        // Logs in after the loop, against the server that is returned.
        AppHarness.login(app, "u_1");
        return server;
    }

    static File png(Context app, String name) throws Exception {
        File pic = new File(app.getCacheDir(), name);
        // Writes a 60×60 PNG of BufferedImage type 1 (TYPE_INT_RGB) into the app's cache directory
        // under the given name.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 60, 1), "png", pic);
        return pic;
    }

    private static void waitCards(final Fragment f, final int n) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for exactly n cards, so a list that passes n and keeps growing makes the
                // wait fail. A fragment whose view does not exist yet counts as not ready.
                return f.getView() != null && models(f).size() == n;
            }
        });
    }

    /** Follows the chat the last screen started, checking its extras, and opens it. */
    private static SessionActivity open(Activity from, String url, String title) {
        // getNextStartedActivity takes the intent off the activity's queue, so each call consumes
        // one started screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        assertEquals(title, next.getStringExtra("title"));
        assertFalse(next.hasExtra("uid"));
        // Builds the chat from the very intent the app sent and runs it through setup.
        return Robolectric.buildActivity(SessionActivity.class, next).setup().get();
    }

    private Store.Msg last() {
        List<Store.Msg> all = server.store().d.messages;
        // The message at the end of the store's list. The tests read it right after a send.
        return all.get(all.size() - 1);
    }

    /** The card models the fragment's list holds, in list order. */
    static List<BaseCard> models(Fragment f) throws Exception {
        List<BaseCard> out = new ArrayList<>();
        CardArrayAdapter adapter = adapter(f);
        // A null adapter, before the fragment has loaded, gives an empty list rather than an
        // error.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each adapter item is a BaseMatchaCard. Its private baseCard field is the model that
            // the assertions read.
            out.add((BaseCard) AppHarness.field(adapter.getItem(i), BaseMatchaCard.class, "baseCard"));
        }
        return out;
    }

    static CardArrayAdapter adapter(Fragment f) throws Exception {
        // The field is looked up on CardListFragment, the class named here, whatever subclass f
        // is.
        return (CardArrayAdapter) AppHarness.field(f, CardListFragment.class, "adapter");
    }

    private static String content(Fragment f, int i) throws Exception {
        return ((MessageCard) models(f).get(i)).getContent();
    }

    private static View row(Fragment f, int i) throws Exception {
        CardArrayAdapter adapter = adapter(f);
        // Builds the row with no convertView inside card_list, so the caller can click the views
        // in it.
        return adapter.getView(i, null, (ListView) f.getView().findViewById(R.id.card_list));
    }
}
