/*
 * Robolectric tests that drive the app's screens (main tabs, pages opened through JumpActivity,
 * the chat screen, the picture viewer and several forms) against the AppHarness server, and check
 * request counts, stored data, shown texts, started intents, popups and toasts. Every screen is
 * built through build, which keeps its controller in a static list that the @After method tears
 * down, so no activity outlives its test. Lists load asynchronously, so helpers poll until a list
 * is shown. Request checks read a served count before an action and then wait for it to grow.
 * Tests that change data first call fresh to get a new store and a logged-in user.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.rentalio.umasou.app.activity.AccountActivity;
import com.rentalio.umasou.app.activity.EditTextActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.MultiPostActivity;
import com.rentalio.umasou.app.activity.PictureActivity;
import com.rentalio.umasou.app.activity.SessionActivity;
import com.rentalio.umasou.app.activity.SettingActivity;
import com.rentalio.umasou.app.activity.WaterMarkStoreActivity;
import com.rentalio.umasou.app.card.MatchaCards;
import com.rentalio.umasou.app.pojo.Action;
import com.rentalio.umasou.app.push.PageDispatcher;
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
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 discover, J4 me, J6 follow, J7 every card type and bar, J8 search, J14 the more menu, J15 forms, J16 picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class CardPagesTest {

    /**
     * The application of the current Robolectric run, set again before every test.
     */
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test so the harness server is set up for this application before any
        // screen is built.
        AppHarness.server(app);
    }

    @After
    public void close() {
        // Ends every activity the test built, including ones started from intents taken out of
        // other screens.
        closeAll();
    }

    // ---- helpers

    private static final List<ActivityController<?>> built = new ArrayList<>();

    /** Starts the screen as the app would; closeAll ends it (so no screen of one test lives on into the next). */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is fully shown; the
        // controller is kept so closeAll can take it back down.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        built.add(controller);
        return controller.get();
    }

    static void closeAll() {
        for (ActivityController<?> controller : built) {
            // Lifecycle calls go in the same order a real screen closes: pause, then stop, then
            // destroy.
            controller.pause().stop().destroy();
        }
        // The list is static and shared by all tests, so it must be emptied or the next test would
        // close these controllers a second time.
        built.clear();
    }

    static JumpActivity open(String url, String title, String search) throws Exception {
        // The search extra is added only when the caller passes one; pages opened with null get no
        // search extra at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class).putExtra("url", url).putExtra("title", title);
        if (search != null) {
            intent.putExtra("search", search);
        }
        JumpActivity activity = build(JumpActivity.class, intent);
        // The returned list is ignored; the call only blocks until the page has shown its list, so
        // callers can read rows right away.
        listOf(activity.getWindow().getDecorView());
        return activity;
    }

    static AbsListView listOf(final View root) throws Exception {
        // Polls until a list appears, then looks it up once more to return it; it fails through
        // waitFor if none ever shows.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHarness.shownList(root) != null;
            }
        });
        return AppHarness.shownList(root);
    }

    /** The visible texts of every row the list's adapter builds (as the list would when scrolled). */
    static List<String> rowTexts(AbsListView list) {
        List<String> out = new ArrayList<>();
        // Each row is built fresh with a null convertView, so rows that are scrolled off screen
        // are read too, not just the attached children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Id 0 switches collect to text mode, and the texts are appended to out in row order.
            collect(list.getAdapter().getView(i, null, list), out, 0);
        }
        return out;
    }

    /** The first visible view with the id in the rows (id 0: collects texts instead). */
    private static View collect(View v, List<String> out, int id) {
        // A view that is invisible or gone is skipped along with its whole subtree, in both modes,
        // so a hidden view with a matching id is never returned.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A matching id is returned before its text is looked at, so in id mode nothing is ever
        // added to out.
        if (id != 0 && v.getId() == id) {
            return v;
        }
        // Only non-empty texts count. EditText and Button are TextView subclasses, so their text
        // or typed value is collected too.
        if (id == 0 && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // Children are visited depth-first in child order. The ViewGroup check in the loop
        // condition makes leaf views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = collect(((ViewGroup) v).getChildAt(i), out, id);
            // The first match ends the whole search, so among several matching views the earliest
            // in layout order wins.
            if (found != null) {
                return found;
            }
        }
        // In text mode every call ends here; the result is what has been added to out.
        return null;
    }

    /**
     * Requires a nonzero id. With 0, collect would try to add texts to the null list it is given
     * here.
     */
    static View inRows(AbsListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row found is built on its own and is not attached to the list, so a click on it
            // runs only the row's own listener.
            View found = collect(list.getAdapter().getView(i, null, list), null, id);
            if (found != null) {
                return found;
            }
        }
        // Reaching here means no row holds a visible view with the id, and the test fails.
        throw new AssertionError("no row shows view " + id);
    }

    /** Taps the entry of the latest popup list with this label and returns the labels. */
    static List<String> pick(String label) {
        // Always reads the most recent popup list and asserts it is showing, so each call needs
        // that popup to still be open.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            // Labels come from String.valueOf on each adapter item, that is, from the item's
            // toString.
            labels.add(String.valueOf(popup.getListView().getAdapter().getItem(i)));
        }
        if (label != null) {
            // A label that is not in the list gives indexOf -1, and that index is passed to the
            // click as it stands.
            popup.performItemClick(labels.indexOf(label));
        }
        return labels;
    }

    static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity removes the intent from the queue, so consecutive calls check
        // consecutive launches. If nothing was started, getComponent fails on the null intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void waitServed(final String text, final int before) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // before is a count read by the caller ahead of the action; waiting for any higher
                // count means at least one new request matched.
                return AppHarness.served(text) > before;
            }
        });
    }

    static void toast(final String text) throws Exception {
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches the exact toast text, and succeeds if such a toast was shown at any
                // point, not only the latest one.
                return ShadowToast.showedToast(text);
            }
        });
    }

    private Fragment tab(MainActivity main, int tabId, String tag) throws Exception {
        // The tab is clicked, then the fragment gets 100 ms to attach before it is looked up by
        // tag and its list is awaited.
        main.findViewById(tabId).performClick();
        AppHarness.settle(100);
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        listOf(fragment.getView());
        return fragment;
    }

    // ---- jobs

    @Test
    public void discoverTitleOptionsReloadInPlaceOrOpenAPageAndTheChoiceIsKept() throws Exception {
        MainActivity main = build(MainActivity.class, null);
        // The count is read before the tab opens, so the later check proves the tab itself
        // requested the new listing.
        int newList = AppHarness.served("/v3/listing/?type=new");
        Fragment discover = tab(main, R.id.tab_discover, "discover");
        assertTrue(AppHarness.served("/v3/listing/?type=new") > newList);
        final TextView title = (TextView) discover.getView().findViewById(R.id.action_bar_title);
        assertEquals("最新", title.getText().toString());

        // Two more posts give 热门 a second page.
        Store store = AppHarness.server(app).store();
        for (int i = 0; i < 2; i++) {
            // A Gson round trip gives a separate copy of m_1. Only its id changes, and the m_page
            // prefix lets the copies be removed later.
            Store.Media copy = new Gson().fromJson(new Gson().toJson(store.media("m_1")), Store.Media.class);
            copy.id = "m_page" + i;
            store.d.media.add(copy);
        }
        int hot = AppHarness.served("/v3/listing/?type=hot");
        title.performClick();
        // pick both checks the whole menu in order and taps 热门.
        assertEquals(Arrays.asList("热门", "最新", "附近", "活动", "食单广场"), pick("热门"));
        waitServed("/v3/listing/?type=hot", hot);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.getText().toString().equals("热门");
            }
        });
        // The chosen listing's path and label are stored in preferences; the last part of this
        // test relies on them.
        assertEquals("/v3/listing/?type=hot", SharePerferenceUtil.getLastFind(app));
        assertEquals("热门", SharePerferenceUtil.getLastFindName(app));

        // After its second page has loaded, a pull reloads the chosen listing, not the one the tab started with.
        AbsListView list = AppHarness.shownList(discover.getView());
        // The list's private scroll listener is read by reflection. onScroll with first visible =
        // count - 1, one visible item and total = count reports the end of the list, and the idle
        // state change then asks for page 2.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) AppHarness.field(list, AbsListView.class, "mOnScrollListener");
        int page2 = AppHarness.served("/v3/listing/?type=hot&page=2");
        scroll.onScroll(list, list.getAdapter().getCount() - 1, 1, list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitServed("/v3/listing/?type=hot&page=2", page2);
        // The extra posts are dropped before the pull, so the reload gets the listing without
        // them.
        store.d.media.removeIf(m -> m.id.startsWith("m_page"));
        hot = AppHarness.served("/v3/listing/?type=hot");
        ((SwipeRefreshLayout.OnRefreshListener) AppHarness.field(AppHarness.find(discover.getView(), SwipeRefreshLayout.class),
                SwipeRefreshLayout.class, "mListener")).onRefresh();
        waitServed("/v3/listing/?type=hot", hot);
        // The title is read after a 300 ms settle, so a late title change after the reload would
        // be caught.
        AppHarness.settle(300);
        assertEquals("热门", title.getText().toString());

        title.performClick();
        // This entry opens a new page instead of reloading in place, and the stored listing stays
        // the hot one.
        pick("食单广场");
        assertEquals("/v2/slist/lst/", started(main, JumpActivity.class).getStringExtra("url"));
        assertEquals("/v3/listing/?type=hot", SharePerferenceUtil.getLastFind(app));

        // Next time the tab opens on the stored listing.
        hot = AppHarness.served("/v3/listing/?type=hot");
        // A second MainActivity is built while the first is still alive; its discover tab must
        // start from the stored listing.
        MainActivity again = build(MainActivity.class, null);
        Fragment next = tab(again, R.id.tab_discover, "discover");
        assertTrue(AppHarness.served("/v3/listing/?type=hot") > hot);
        assertEquals("热门", ((TextView) next.getView().findViewById(R.id.action_bar_title)).getText().toString());
    }

    @Test
    public void meTabShowsMyProfileAndItsFixedMenuOpensEachScreen() throws Exception {
        // Login happens before the activity is built, so the me tab loads the user's own profile.
        AppHarness.login(app, "u_1");
        MainActivity main = build(MainActivity.class, null);
        Fragment me = tab(main, R.id.tab_me, "me");
        List<String> shown = rowTexts(AppHarness.shownList(me.getView()));
        // The collected texts are the failure message, so a missing entry shows what was rendered
        // instead.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("一日三餐，认真对待", "我的食单", "我的订单")));

        me.getView().findViewById(R.id.action_bar_right_img).performClick();
        // The more menu offers exactly these four entries. Every later pick checks the latest
        // popup list again and taps one entry, and each tap must start the screen asserted next.
        assertEquals(Arrays.asList("水印库", "设置", "账号", "反馈"), pick("水印库"));
        started(main, WaterMarkStoreActivity.class);
        pick("设置");
        started(main, SettingActivity.class);
        pick("账号");
        started(main, AccountActivity.class);
        pick("反馈");
        // The feedback entry opens a chat screen whose uid extra must equal this fixed value.
        assertEquals("u_HT20fSg9XO", started(main, SessionActivity.class).getStringExtra("uid"));
    }

    @Test
    public void followPageFromPushShowsTheTimelineAndPages() throws Exception {
        // A fresh store and u_1's login come before the push is dispatched.
        fresh("u_1");
        PageDispatcher.dispatch(app, "follow", null);
        // The dispatcher starts its screen through the application, so the intent is taken from
        // the application's shadow and then built as a MainActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        MainActivity main = build(MainActivity.class, intent);
        View page = main.getSupportFragmentManager().findFragmentByTag("follow").getView();
        AbsListView list = listOf(page);
        assertTrue(AppHarness.texts(page).contains("最新动态"));
        // Row count before paging, used both for the end-of-list scroll and for the growth check.
        int first = list.getAdapter().getCount();
        assertTrue(rowTexts(list).toString(), rowTexts(list).contains("小食 转发了：收藏了，周末去"));

        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) AppHarness.field(list, AbsListView.class, "mOnScrollListener");
        int paged = AppHarness.served("/v2/timeline/follow/?page=2");
        // Same end-of-list signal as in the discover test, here using the count of the first page.
        scroll.onScroll(list, first - 1, 1, first);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitServed("/v2/timeline/follow/?page=2", paged);
        AppHarness.settle(300);
        // More rows than the first page means page 2 was appended.
        assertTrue(list.getAdapter().getCount() > first);
    }

    @Test
    public void everyCardTypeRendersWithBarsAndATapOpensTheDetail() throws Exception {
        // This page holds one of each card type, plus header and footer bars.
        JumpActivity activity = open("/v3/all/", "全部卡片", null);
        View root = activity.getWindow().getDecorView();
        AbsListView list = AppHarness.shownList(root);
        Set<String> kinds = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The regex strips the package and any nested-class suffix: "a.b.card.UserCard$Data"
            // becomes "UserCard".
            kinds.add(list.getAdapter().getItem(i).getClass().getName().replaceAll(".*\\.|\\$.*", ""));
        }
        // Set equality demands that every listed kind appears and no other does; order and repeats
        // are ignored.
        assertEquals(new HashSet<>(Arrays.asList("UserCard", "ImageCard", "ContentCard", "CommentCard", "LikeCard", "SeparatorCard",
                "TwoCard", "ProfileCard", "TitleCard", "PicCard", "SessionCard", "PicsCard", "TopicCard", "EventCard", "SListEditCard",
                "MediaActionCard", "MessageCard", "SmallSlideCard", "SlideCard", "InputCard", "TextCard", "ContactsCard", "OrderCard",
                "MapCard", "ContainerCard", "PTBCard")), kinds);
        List<String> shown = rowTexts(list);
        // Each text must equal one whole collected string, not just appear inside one.
        for (String field : Arrays.asList("老饕", "皮薄汁多的小笼包", "看着好好吃", "2 人喜欢", "分隔", "标题卡片", "一条私信", "火锅节",
                "1/5", "火锅重度爱好者", "蜀香火锅双人套餐 ¥168", "容器里的标题", "南翔馒头店", "图文按钮卡片", "移除")) {
            assertTrue(field + " in " + shown, shown.contains(field));
        }
        // The last rows: a one-tile TwoCard, a SlideCard without pictures, one whose picture has no detail (a tap opens nothing).
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHarness.settle(60);
        // Clicking the picture of the last attached row must start nothing; the null check below
        // proves it.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.item_pic).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // MatchaCards gives a repeated type the number it had, after a type that makes no card.
        MatchaCards parsed = new GsonBuilder().registerTypeAdapter(MatchaCards.class, new MatchaCards.CardsDeserializer(activity)).create()
                .fromJson("{data:[{type:'X'},{type:'TitleCard'},{type:'SeparatorCard'},{type:'TitleCard'}]}", MatchaCards.class);
        // Traced: X gives no card, so three cards remain, typed 1, 2, 1, with a type count of 3;
        // the second TitleCard reuses the first one's number.
        assertEquals(3, parsed.getTypeCount());
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(parsed.getData().get(0).getType(), parsed.getData().get(1).getType(),
                parsed.getData().get(2).getType()));
        // headerBar and footerBar
        assertTrue(AppHarness.texts(root.findViewById(R.id.top_layout)).contains("小笼包"));
        assertTrue(AppHarness.texts(root.findViewById(R.id.bottom_layout)).contains("页脚：南翔馒头店"));

        // The first row that shows card_image_picture is clicked, and it must open the m_1 detail
        // page.
        inRows(list, R.id.card_image_picture).performClick();
        Intent detail = started(activity, JumpActivity.class);
        assertEquals("/v3/listing/m/m_1/", detail.getStringExtra("url"));
        int served = AppHarness.served("/v3/listing/m/m_1/");
        // The detail intent is built as a real screen to prove it requests its own url.
        build(JumpActivity.class, detail);
        waitServed("/v3/listing/m/m_1/", served);
    }

    @Test
    public void switchBarBottomBarAndHeaderDataPages() throws Exception {
        JumpActivity event = open("/v2/event/evt_1/", "火锅节", null);
        View root = event.getWindow().getDecorView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Two pager pages, whose titles 最新 and 最热 show in the top bar.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(AppHarness.texts(root.findViewById(R.id.top_layout)).containsAll(Arrays.asList("最新", "最热")));
        // Only "above zero" is checked, so this proves the event page requested its new-sorted
        // list at least once.
        assertTrue(AppHarness.served("/v2/event/evt_1/lst/?sort=new") > 0);

        JumpActivity square = open("/v2/slist/lst/", "食单广场", null);
        View bar = square.findViewById(R.id.bottom_layout);
        assertTrue(AppHarness.texts(bar).contains("我的食单"));
        // The bottom bar's card layout opens the user's own lists page.
        bar.findViewById(R.id.bottom_card_layout).performClick();
        assertEquals("/v2/slist/me/lst/", started(square, JumpActivity.class).getStringExtra("url"));

        // The order page is opened after login.
        AppHarness.login(app, "u_1");
        JumpActivity order = open("/v2/order/o_1/", "订单详情", null);
        assertTrue(AppHarness.texts(order.findViewById(R.id.top_layout)).toString().contains("蜀香火锅双人套餐"));
    }

    @Test
    public void searchSendsTheQueryAndSaysWhenNothingMatches() throws Exception {
        // The search extra becomes the input's hint, as the next assertion shows.
        JumpActivity activity = open("/v3/search/", "搜索", "搜索");
        final AbsListView list = AppHarness.shownList(activity.getWindow().getDecorView());
        assertTrue(rowTexts(list).contains("#早餐"));
        EditText input = (EditText) activity.findViewById(R.id.search_input);
        assertEquals("搜索", input.getHint().toString());

        // The count for the encoded query is read before typing, so the wait below needs a new
        // request.
        int served = AppHarness.served("q=%E7%81%AB%E9%94%85");
        input.setText("火锅");
        // Only a key-down Enter is dispatched, so the input acts on the down event alone.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitServed("q=%E7%81%AB%E9%94%85", served);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTexts(list).contains("蜀香火锅");
            }
        });
        // The search results replace the starting rows instead of being added after them.
        assertFalse(rowTexts(list).contains("#早餐"));

        input.setText("没有这道菜");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A query with no matches leaves a toast instead of rows.
        toast("无搜索结果");
    }

    @Test
    public void recreatedPageKeepsOneFragmentAndLoadsOnce() throws Exception {
        open("/v3/search/", "搜索", "搜索");
        // Read after the first load, so it is the baseline for the recreated page.
        int served = AppHarness.served("/v3/search/");
        // open built this page last, so the last controller is its own.
        ActivityController<?> controller = built.get(built.size() - 1);
        controller.recreate(); // a rotation, say
        JumpActivity again = (JumpActivity) controller.get();
        listOf(again.getWindow().getDecorView());
        AppHarness.settle(500);
        // After recreation the fragment manager holds exactly one fragment, and it is the
        // activity's own.
        assertEquals(Arrays.asList((Fragment) again.getFragment()), again.getSupportFragmentManager().getFragments());
        // Exactly one more request: the recreated page loads once, not twice.
        assertEquals(served + 1, AppHarness.served("/v3/search/"));
        assertEquals("搜索", ((EditText) again.findViewById(R.id.search_input)).getHint().toString());
    }

    @Test
    public void avatarAndChatImageOpenThePictureViewer() throws Exception {
        AppHarness.login(app, "u_1");
        JumpActivity profile = open("/v2/user/u_2", "老饕", null);
        // The first row showing user_avatar is tapped, and it must open the picture viewer.
        inRows(AppHarness.shownList(profile.getWindow().getDecorView()), R.id.user_avatar).performClick();
        showsPicture(started(profile, PictureActivity.class), "/img/av_u_2");

        // A message from u_2 to u_1 carrying image m_3_a is stored, so the chat screen gets an
        // image row.
        AppHarness.server(app).store().send("u_2", "u_1", "看图", "m_3_a");
        Intent intent = new Intent(app, SessionActivity.class).putExtra("uid", "u_2").putExtra("title", "老饕");
        SessionActivity chat = build(SessionActivity.class, intent);
        AbsListView list = listOf(chat.getWindow().getDecorView());
        inRows(list, R.id.card_session_img).performClick();
        showsPicture(started(chat, PictureActivity.class), "/img/m_3_a");
    }

    private void showsPicture(Intent intent, String path) throws Exception {
        // The uri extra must end with the expected path; the full uri is the key for the memory
        // cache lookup below.
        final String uri = intent.getStringExtra("uri");
        assertTrue(uri, uri.endsWith(path));
        PictureActivity picture = build(PictureActivity.class, intent);
        final ImageView view = (ImageView) picture.findViewById(R.id.picture_image);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Until a BitmapDrawable is set (nothing yet, or another drawable), the wait goes
                // on.
                if (!(view.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // The viewer passes only when the bitmap it shows is one of those ImageLoader
                // cached for this exact uri.
                return MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).contains(shown);
            }
        });
    }

    /** The shown text fields, in screen order (what the user types into). */
    private static List<EditText> fields(View view, List<EditText> out) {
        // isShown needs the view and all its ancestors to be visible and attached; depth-first
        // order puts fields in layout order.
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private Store fresh(String user) {
        // A new harness server with its store, then a login; the store is returned so tests can
        // change data and check what was written.
        Store store = AppHarness.freshServer(app).store();
        AppHarness.login(app, user);
        return store;
    }

    @Test
    public void mediaMoreMenuSharesEditsOrdersAndDeletes() throws Exception {
        // u_2 is logged in here.
        Store store = fresh("u_2");
        final JumpActivity page = open("/v3/listing/m/m_1/", "详情", null);
        page.findViewById(R.id.action_bar_right_img).performClick();
        assertEquals(Arrays.asList("分享", "编辑", "删除", "下单"), pick("分享"));
        // After 分享 a popup window shows, and its content holds pop_shise.
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        assertTrue(share.isShowing() && share.getContentView().findViewById(R.id.pop_shise) != null);

        pick("下单");
        Intent order = started(page, JumpActivity.class);
        // 下单 opens a new-order page for this media.
        assertEquals("/v2/order/new/?mediaId=m_1", order.getStringExtra("url"));

        pick("编辑");
        Intent edit = started(page, MultiPostActivity.class);
        // 编辑 opens the post screen in edit mode for m_1, which then requests that media's edit
        // data.
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("m_1", edit.getStringExtra("mediaId"));
        int served = AppHarness.served("/v2/media/editData/?id=m_1");
        build(MultiPostActivity.class, edit);
        waitServed("/v2/media/editData/?id=m_1", served);

        pick("删除");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Deletion is confirmed through the negative button, which carries the 删除 label.
        assertEquals("删除", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        toast("删除成功");
        assertNull(store.media("m_1"));
        // After a successful delete the media is gone from the store and the detail page finishes.
        assertTrue(page.isFinishing());
    }

    @Test
    public void newListIsPostedFromTheMenuAndShownAndInviteOpensContacts() throws Exception {
        Store store = fresh("u_1");
        JumpActivity mine = open("/v2/slist/me/lst/", "我的食单", null);
        mine.findViewById(R.id.action_bar_right_img).performClick();
        // The menu on the user's own lists page has this single entry.
        assertEquals(Arrays.asList("新建食单"), pick("新建食单"));
        Intent form = started(mine, EditTextActivity.class);
        // The form gets its target api through a serialized Action extra.
        assertEquals("/v2/slist/create/", ((Action) form.getSerializableExtra("editAction")).getApi());

        EditTextActivity edit = build(EditTextActivity.class, form);
        AppHarness.settle(100);
        // The first ActionMenuItemView in the form's window is the 完成 button.
        View done = AppHarness.find(edit.getWindow().getDecorView(), ActionMenuItemView.class);
        assertEquals("完成", ((ActionMenuItemView) done).getText().toString());
        done.performClick();
        // The empty check answers right away, so the latest toast is read without waiting.
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit_comment)).setText("夜宵清单");
        done.performClick();
        toast("保存成功~");
        // The form's result code, which is later delivered back to the list page.
        assertEquals(1001, shadowOf(edit).getResultCode());
        assertEquals("夜宵清单", store.d.slists.get(store.d.slists.size() - 1).title);

        final AbsListView list = listOf(mine.getWindow().getDecorView());
        // The form's intent and code are fed back to the list page, which must then reload and
        // show the new list.
        shadowOf(mine).receiveResult(form, 1001, null);
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTexts(list).contains("夜宵清单");
            }
        });

        JumpActivity event = open("/v2/event/evt_1/", "火锅节", null);
        event.findViewById(R.id.action_bar_right_img).performClick();
        pick("邀请好友");
        assertEquals("/v2/user/msg/evt_1/", started(event, JumpActivity.class).getStringExtra("url"));
    }

    @Test
    public void actionBarSubmitPostsTheFieldsAndTheServerStoresThem() throws Exception {
        Store store = fresh("u_1");
        // The edit page shows the l_1 list's title and description as its only two visible fields.
        JumpActivity form = open("/v2/slist/l_1/edit/", "修改食单", null);
        List<EditText> inputs = fields(form.getWindow().getDecorView(), new ArrayList<EditText>());
        // The list's card holds its title and description, once, and they are what 保存 sends.
        assertEquals(2, inputs.size());
        assertEquals("上海早餐", inputs.get(0).getText().toString());
        inputs.get(0).setText("周末早餐");
        inputs.get(1).setText("慢慢吃 & 喝");
        // While the list is gone the server refuses: its message shows and the form stays open.
        Store.Slist list = store.slist("l_1");
        // The list is taken out of the store so the server refuses the save.
        store.d.slists.remove(list);
        form.findViewById(R.id.action_bar_right_text).performClick();
        toast("食单不存在");
        // The form stays open, and the held object's title is still the old one, so the refused
        // request wrote nothing.
        assertTrue(!form.isFinishing() && list.title.equals("上海早餐"));
        // The same object is put back, so the second save updates it in place.
        store.d.slists.add(list);
        form.findViewById(R.id.action_bar_right_text).performClick();
        toast("成功提交订单");
        assertEquals("周末早餐", store.slist("l_1").title);
        assertEquals("慢慢吃 & 喝", store.slist("l_1").desc);
        // The same result code as the new-list form, set after a successful save.
        assertEquals(1001, shadowOf(form).getResultCode());
    }

    @Test
    public void submitBarSendsTheSignUpForm() throws Exception {
        Store store = fresh("u_1");
        JumpActivity form = open("/v2/event/evt_1/signup/", "报名", null);
        View bar = form.findViewById(R.id.bottom_layout);
        assertTrue(AppHarness.texts(bar).contains("提交报名"));
        List<EditText> inputs = fields(form.getWindow().getDecorView(), new ArrayList<EditText>());
        // Fields are filled in layout order: name, phone, remark, matching the stored keys checked
        // below.
        inputs.get(0).setText("小食");
        inputs.get(1).setText("13800000000");
        inputs.get(2).setText("两位, 靠窗");
        bar.findViewById(R.id.bottom_card_layout).performClick();
        toast("创建成功");
        // The newest signup holds the event, the user and the three typed values.
        Map<String, String> sign = store.signups.get(store.signups.size() - 1);
        assertEquals(Arrays.asList("evt_1", "u_1", "小食", "13800000000", "两位, 靠窗"),
                Arrays.asList(sign.get("event"), sign.get("user"), sign.get("name"), sign.get("phone"), sign.get("remark")));
        // A successful signup finishes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void titleCardSelectPostsItsChoiceAndTheListReloads() throws Exception {
        Store store = fresh("u_1");
        JumpActivity page = open("/v2/slist/me/lst/?type=add&mediaId=m_3", "加入食单", null);
        int before = AppHarness.served("/v2/slist/me/lst/?type=add");
        // Clicking the title card's parent_layout posts the choice of adding m_3 to l_1.
        page.findViewById(R.id.parent_layout).performClick();
        toast("更新成功");
        assertTrue(store.slist("l_1").media.contains("m_3"));
        // After the update the list page reloads its listing.
        waitServed("/v2/slist/me/lst/?type=add", before);
    }

    @Test
    public void sendRowPostsACommentAndRefreshesButNotWhenEmpty() throws Exception {
        Store store = fresh("u_1");
        JumpActivity page = open("/v2/comment/m_1/lst/", "评论", null);
        final AbsListView list = listOf(page.getWindow().getDecorView());
        EditText input = (EditText) page.findViewById(R.id.session_input);
        // The comment input's hint comes from the page.
        assertEquals("说说你的评论", input.getHint().toString());
        int before = store.d.comments.size();
        // An empty send shows a toast straight away and adds no comment to the store.
        page.findViewById(R.id.session_btn).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(before, store.d.comments.size());

        input.setText("我也想吃");
        page.findViewById(R.id.session_btn).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTexts(list).contains("我也想吃");
            }
        });
        // The new comment is appended at the old size's index.
        assertEquals("我也想吃", store.d.comments.get(before).content);
    }
}
