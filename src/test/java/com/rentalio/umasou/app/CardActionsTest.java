/*
 * Drives card actions of the app's list screens against the replacement server. Each test starts a
 * fresh seeded server, logs in u_1, and opens real activities through Robolectric controllers. It
 * taps the views a user would, then waits until both the shown rows and the server's store reflect
 * the change. Every controller is kept in built so close can end the screens afterwards. Helpers
 * map list rows back to card models through BaseMatchaCard's private baseCard field, and find
 * rows, popups and labels in the shown tree.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rentalio.umasou.app.activity.EditTextActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.LoginActivity;
import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.activity.RepostActivity;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.card.BaseCard;
import com.rentalio.umasou.app.card.BaseMatchaCard;
import com.rentalio.umasou.app.card.CommentCard;
import com.rentalio.umasou.app.card.ImageCard;
import com.rentalio.umasou.app.card.LikeCard;
import com.rentalio.umasou.app.card.MediaActionCard;
import com.rentalio.umasou.app.card.OrderCard;
import com.rentalio.umasou.app.card.PicCard;
import com.rentalio.umasou.app.card.ProfileCard;
import com.rentalio.umasou.app.card.SeparatorCard;
import com.rentalio.umasou.app.card.TitleCard;
import com.rentalio.umasou.app.card.UserCard;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.config.Profile;
import com.rentalio.umasou.app.widget.HorizontalListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 like/favor, J10 comments, J11 follow, J12 repost, J13 share popups, J17 order buttons. */
@RunWith(RobolectricTestRunner.class)
public class CardActionsTest {

    private Context app;
    /**
     * Every controller opened by open, in order, so close can end them all.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    /**
     * A fresh server per test means each test starts from seed data whatever earlier tests
     * changed; the device is bound to u_1 before any screen opens.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        AppHarness.freshServer(app);
        AppHarness.login(app, "u_1");
    }

    /**
     * The seed has one like on m_5. The count goes 1, then 2 with u_1 first among the avatars,
     * then back to 1 with u_2 first, and the heart's drawable resource follows each step.
     */
    @Test
    public void likeUnlikeAndFavorOnMediaPage() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        AppHarness.waitFor(() -> AppHarness.shownList(main.getWindow().getDecorView()) != null);
        // Opens the media page as a user does, by tapping m_5's picture in the main list, and
        // builds the started intent as the page.
        row(main, ImageCard.MatchaCard.class, "m_5").findViewById(R.id.card_image_picture).performClick();
        JumpActivity a = page(shadowOf(main).getNextStartedActivity());

        View action = row(a, MediaActionCard.MatchaCard.class, null);
        View like = row(a, LikeCard.MatchaCard.class, null);
        ImageView heart = action.findViewById(R.id.like_image);
        HorizontalListView avatars = like.findViewById(R.id.card_like_avatar_list);
        assertEquals("1 人喜欢", text(like, R.id.card_like_title));
        assertEquals(R.drawable.btn_detail_like_normal, shadowOf(heart.getDrawable()).getCreatedFromResId());

        action.findViewById(R.id.card_mediaaction_like).performClick();
        // The title change is awaited because the like answer comes back on another thread; store
        // and icon are checked only after it.
        AppHarness.waitFor(() -> "2 人喜欢".equals(text(like, R.id.card_like_title)));
        assertTrue(store().liked("u_1", "m_5"));
        assertEquals(R.drawable.btn_detail_like_selected, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(2, avatars.getAdapter().getCount());
        assertEquals("u_1", ((LikeCard.Like) avatars.getAdapter().getItem(0)).getId());

        action.findViewById(R.id.card_mediaaction_like).performClick();
        AppHarness.waitFor(() -> "1 人喜欢".equals(text(like, R.id.card_like_title)));
        assertFalse(store().liked("u_1", "m_5"));
        assertEquals(R.drawable.btn_detail_like_normal, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals("u_2", ((LikeCard.Like) avatars.getAdapter().getItem(0)).getId());
        assertEquals(1, avatars.getAdapter().getCount());

        // Favor, then unfavor, from the media's share popup.
        action.findViewById(R.id.collect_share_text).performClick();
        // popup returns the latest popup window, so the share text must be tapped before each
        // read; the collect label reflects the favour state when the popup opens.
        View pop = popup().getContentView();
        assertEquals("收藏", text(pop, R.id.pop_collect_tv));
        pop.findViewById(R.id.pop_collect).performClick();
        AppHarness.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store().favored("u_1", "m_5"));
        action.findViewById(R.id.collect_share_text).performClick();
        pop = popup().getContentView();
        assertEquals("已收藏", text(pop, R.id.pop_collect_tv));
        pop.findViewById(R.id.pop_collect).performClick();
        AppHarness.waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store().favored("u_1", "m_5"));
    }

    @Test
    public void longPressSavesATallPictureAndOpensNothing() throws Exception {
        // The first picture's height is raised in the store before the page loads, so the card is
        // built from the tall size.
        store().media("m_1").pics.get(0).h = 3200;
        JumpActivity a = page(jump("/v3/all/", "全部卡片"));
        View image = row(a, ImageCard.MatchaCard.class, "m_1").findViewById(R.id.card_image_picture);
        // A press at time 0, a second of looper time, then a release at 1000 ms outlasts the
        // framework's long-press timeout, so the long-press path runs instead of a click.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHarness.settle(60);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The negative button of the dialog raised by the long press is the one that leads to the
        // save toast checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast("保存成功"));
        // The saved picture must be the only file in the public DCIM Camera folder, and not empty.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void writeCommentRefreshesPageAndEmptyTextIsRefused() throws Exception {
        JumpActivity a = page(detail("m_5"));
        row(a, CommentCard.MatchaCard.class, null).findViewById(R.id.card_comment_input).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        EditTextActivity edit = open(EditTextActivity.class, request);
        AppHarness.settle(100);
        // Taken before the empty attempt, so that attempt can be shown to send no request.
        int posts = AppHarness.served("/v2/comment/m_5/add");

        clickText(edit, "发表");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // Gives a wrongly sent request time to reach the server before the counts are compared.
        AppHarness.settle(200);
        assertEquals(posts, AppHarness.served("/v2/comment/m_5/add"));

        ((EditText) edit.findViewById(R.id.edit_comment)).setText("看起来不错");
        clickText(edit, "发表");
        AppHarness.waitFor(edit::isFinishing);
        assertEquals("发表成功咯~", ShadowToast.getTextOfLatestToast());
        assertEquals("看起来不错", last(store().d.comments).content);

        // The edit screen was built on its own controller, so its result reaches the page only
        // when handed over here; the page then reloads and shows the comment.
        shadowOf(a).receiveResult(request, shadowOf(edit).getResultCode(), null);
        AppHarness.waitFor(() -> comment(a, "看起来不错") != null);
    }

    @Test
    public void replyReportAndDeleteThroughCommentMenu() throws Exception {
        JumpActivity a = page(detail("m_1"));
        // Tapping the text of c_2, another user's comment, opens the comment menu; its one action
        // id reads as report here and as delete on c_1.
        View menu = commentMenu(a, "c_2");
        assertEquals("举报", text(menu, R.id.action_comment_jubao));
        menu.findViewById(R.id.action_comment_reply).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        EditTextActivity edit = open(EditTextActivity.class, request);
        AppHarness.settle(100);
        EditText field = edit.findViewById(R.id.edit_comment);
        // The reply prefix is already filled in, so the reply text is appended rather than set.
        assertEquals("回复 @甜甜：", field.getText().toString());
        field.append("好的");
        clickText(edit, "发表");
        AppHarness.waitFor(edit::isFinishing);
        Store.Comment reply = last(store().d.comments);
        assertEquals("c_2", reply.replyTo);
        assertEquals("回复 @甜甜：好的", reply.content);
        shadowOf(a).receiveResult(request, 1001, null);
        AppHarness.waitFor(() -> comment(a, "回复 @甜甜：好的") != null);

        // Report someone else's comment: hidden for me, kept for others.
        commentMenu(a, "c_2").findViewById(R.id.action_comment_jubao).performClick();
        // Reporting hides c_2 on this page while the store keeps it, recording the report as user
        // and comment joined by a colon.
        AppHarness.waitFor(() -> comment(a, "下次一起去") == null);
        assertEquals("已删除~", ShadowToast.getTextOfLatestToast());
        assertTrue(store().reports.contains("u_1:c_2"));
        assertNotNull(store().comment("c_2"));

        // Delete my own comment.
        View mine = commentMenu(a, "c_1");
        // On the user's own comment the same item reads as delete and removes the comment from the
        // store itself.
        assertEquals("删除", text(mine, R.id.action_comment_jubao));
        mine.findViewById(R.id.action_comment_jubao).performClick();
        AppHarness.waitFor(() -> comment(a, "看着好好吃") == null);
        assertEquals(null, store().comment("c_1"));
    }

    @Test
    public void followAndUnfollowFromUserAndProfileCards() throws Exception {
        JumpActivity a = page(detail("m_5"));
        View follow = row(a, UserCard.MatchaCard.class, "u_3").findViewById(R.id.card_user_follow);
        assertTrue(AppHarness.texts(follow).contains("+ 关注"));
        follow.performClick();
        AppHarness.waitFor(() -> AppHarness.texts(follow).contains("已关注"));
        assertTrue(store().follows("u_1", "u_3"));

        // The follow timeline now holds u_3's posts.
        Intent timeline = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PAGE, "follow");
        // The main screen's follow page then lists m_5, showing the follow reached the
        // server-built timeline.
        MainActivity main = open(MainActivity.class, timeline);
        AppHarness.waitFor(() -> AppHarness.shownList(main.getWindow().getDecorView()) != null);
        assertTrue(ids(main).contains("m_5"));
        main.finish();

        // Unfollow from u_3's profile page.
        JumpActivity profile = page(jump(UriApi.getUserProfileUri("u_3"), "甜甜"));
        // On u_3's profile the button starts as followed, so the first tap unfollows and the
        // second follows again; each wait checks label and store.
        View button = row(profile, ProfileCard.MatchaCard.class, null).findViewById(R.id.btn_follow);
        assertTrue(AppHarness.texts(button).contains("已关注"));
        button.performClick();
        AppHarness.waitFor(() -> AppHarness.texts(button).contains("+ 关注"));
        assertFalse(store().follows("u_1", "u_3"));
        button.performClick();
        AppHarness.waitFor(() -> store().follows("u_1", "u_3") && AppHarness.texts(button).contains("已关注"));

        // A picture card's select toggle favours its media, and a second tap undoes it.
        JumpActivity listing = page(jump("/v3/listing/?type=new", "最新"));
        // row and the stream below both take the first picture card on the newest listing, so the
        // id read here belongs to the tapped row.
        View select = row(listing, PicCard.MatchaCard.class, null).findViewById(R.id.card_pic_action);
        String pic = models(listing).stream().filter(c -> c instanceof PicCard).findFirst().get().getId();
        assertTrue(AppHarness.texts(select).contains("收藏"));
        select.performClick();
        AppHarness.waitFor(() -> store().favored("u_1", pic) && AppHarness.texts(select).contains("已收藏"));
        select.performClick();
        AppHarness.waitFor(() -> !store().favored("u_1", pic) && AppHarness.texts(select).contains("收藏"));
    }

    @Test
    public void repostWithCommentAndOneTapRepost() throws Exception {
        JumpActivity a = page(detail("m_5"));
        row(a, MediaActionCard.MatchaCard.class, null).findViewById(R.id.collect_share_text).performClick();
        popup().getContentView().findViewById(R.id.pop_shise).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(RepostActivity.class.getName(), intent.getComponent().getClassName());
        RepostActivity repost = open(RepostActivity.class, intent);
        AppHarness.settle(100);
        ((EditText) repost.findViewById(R.id.edit_repost_comment)).setText("一起去吃");
        clickText(repost, "完成");
        AppHarness.waitFor(repost::isFinishing);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        // The new repost is the last in the store, carrying the media id and the typed text.
        Store.Repost r = last(store().d.reposts);
        assertEquals("m_5", r.media);
        assertEquals("一起去吃", r.content);

        // One tap: the page's more menu → 分享 → 食色转发.
        a.findViewById(R.id.action_bar_right_img).performClick();
        // The share item is found by title, so its position in the more menu doesn't matter.
        ListPopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        more.performItemClick(titles(more).indexOf("分享"));
        // Read before the one-tap repost, so the wait looks for exactly one new entry.
        int before = store().d.reposts.size();
        popup().getContentView().findViewById(R.id.pop_shise).performClick();
        AppHarness.waitFor(() -> store().d.reposts.size() == before + 1);
        assertEquals("m_5", last(store().d.reposts).media);

        // Both reposts show in my follow timeline.
        Intent timeline = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PAGE, "follow");
        MainActivity main = open(MainActivity.class, timeline);
        AppHarness.waitFor(() -> AppHarness.shownList(main.getWindow().getDecorView()) != null);
        List<String> lines = new ArrayList<>();
        // Reposts appear as titled separator cards; the one with text has it after the colon, the
        // one-tap repost has none.
        for (BaseCard card : models(main)) {
            if (card instanceof SeparatorCard && ((SeparatorCard) card).getTitle() != null) {
                lines.add(((SeparatorCard) card).getTitle());
            }
        }
        assertTrue(lines.toString(), lines.contains("小食 转发了：一起去吃"));
        assertTrue(lines.toString(), lines.contains("小食 转发了"));
    }

    @Test
    public void sharePopupReachesPlatformsCopiesLinkAndAddsToList() throws Exception {
        JumpActivity a = page(detail("m_5"));
        View share = row(a, MediaActionCard.MatchaCard.class, null).findViewById(R.id.collect_share_text);
        Store.Media m = store().media("m_5");
        // The link every share must carry is m_5's web page on the same base URL the app was
        // given.
        String url = AppHarness.server(app).baseUrl() + "/web/m/m_5/";
        int[] buttons = {R.id.pop_chat, R.id.pop_we, R.id.pop_sina};
        String[] names = {"Wechat", "WechatMoments", "SinaWeibo"};
        String[] toasts = {"成功分享给微信好友", "成功分享到微信朋友圈", "微博分享成功"};
        for (int i = 0; i < buttons.length; i++) {
            // Read per pass, so each pass checks that exactly one share went out.
            int count = ShareSDK.getShareCount();
            share.performClick();
            popup().getContentView().findViewById(buttons[i]).performClick();
            String toast = toasts[i];
            AppHarness.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(count + 1, ShareSDK.getShareCount());
            assertEquals(names[i], ShareSDK.getLastSharePlatform());
            Platform.ShareParams p = ShareSDK.getLastShareParams();
            assertTrue(p.getTitle().startsWith("食色 | "));
            assertTrue(p.getImageUrl().endsWith("/img/" + m.pics.get(0).key));
            // The two WeChat choices carry the link as the URL. For the third the link is the
            // text's last word: a text ending in " <url>" yields everything after the last space.
            assertEquals(url, i < 2 ? p.getUrl() : p.getText().substring(p.getText().lastIndexOf(' ') + 1));
        }

        share.performClick();
        popup().getContentView().findViewById(R.id.pop_link).performClick();
        // Copy link puts the same URL on the clipboard at once, with nothing to wait for.
        assertEquals(url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // 私信: the contact list opens with the share on its address.
        share.performClick();
        popup().getContentView().findViewById(R.id.pop_mail).performClick();
        JumpActivity contacts = page(shadowOf(a).getNextStartedActivity());
        assertTrue(AppHarness.texts(contacts.getWindow().getDecorView()).contains("老饕"));

        // Add to 食单: my lists, then the chosen one gets the media.
        share.performClick();
        // The picker shows one list title and not the other; tapping the row's parent layout adds
        // m_5 to l_1 in the store.
        popup().getContentView().findViewById(R.id.pop_addlist).performClick();
        JumpActivity lists = page(shadowOf(a).getNextStartedActivity());
        View list = row(lists, TitleCard.MatchaCard.class, null);
        assertTrue(AppHarness.texts(list).contains("上海早餐"));
        assertFalse(AppHarness.texts(lists.getWindow().getDecorView()).contains("火锅地图"));
        list.findViewById(R.id.parent_layout).performClick();
        AppHarness.waitFor(() -> ShadowToast.showedToast("更新成功"));
        assertTrue(store().slist("l_1").media.contains("m_5"));
    }

    @Test
    public void orderButtonsConfirmReviewAndPay() throws Exception {
        JumpActivity a = page(jump("/v2/order/lst/", "我的订单"));
        // o_2's large button asks for confirmation; accepting moves the order to confirmed and the
        // same button becomes the review button.
        row(a, OrderCard.MatchaCard.class, "o_2").findViewById(R.id.large_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is looked up afresh on each poll, so the check reads whatever row now shows o_2.
        AppHarness.waitFor(() -> "评价".equals(text(row(a, OrderCard.MatchaCard.class, "o_2"), R.id.large_button)));
        assertEquals("confirmed", store().order("o_2").state);

        row(a, OrderCard.MatchaCard.class, "o_2").findViewById(R.id.large_button).performClick();
        // A second tap opens a dialog whose view is the review text field.
        android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("很好吃");
        input.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> "已完成".equals(text(row(a, OrderCard.MatchaCard.class, "o_2"), R.id.single_button)));
        assertEquals("很好吃", store().order("o_2").review);

        // Kept so the wait can tell by identity when a new WeChat request is made.
        Object before = WXAPIFactory.getLastRequest();
        row(a, OrderCard.MatchaCard.class, "o_1").findViewById(R.id.large_button).performClick();
        AppHarness.waitFor(() -> WXAPIFactory.getLastRequest() != before);
        // Paying o_1 sends a pay request whose prepay id names the order and whose app id is the
        // app's WeChat id.
        assertEquals("wx_prepay_o_1", ((PayReq) WXAPIFactory.getLastRequest()).prepayId);
        assertEquals(Constants.WeiXin.APP_ID, ((PayReq) WXAPIFactory.getLastRequest()).appId);
        assertEquals("paid", store().order("o_1").state);
    }

    @Test
    public void refusalsReachTheUser() throws Exception {
        // A logged-out like goes to sign-in and changes nothing.
        JumpActivity a = page(detail("m_5"));
        // Logs out both locally and on the server, by clearing device bindings, while the page
        // stays open.
        Profile.toggleLoginStatus(app, false);
        store().bindings.clear();
        row(a, MediaActionCard.MatchaCard.class, null).findViewById(R.id.card_mediaaction_like).performClick();
        // Each poll takes the next started intent, so earlier intents are consumed until the
        // sign-in screen appears.
        AppHarness.waitFor(() -> {
            Intent next = shadowOf(a).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        // The count stays at the seed's single like.
        assertEquals(1, store().likes("m_5").size());
        // A guest's comment prompt comes without a user: it shows, without my avatar.
        View prompt = row(page(detail("m_5")), CommentCard.MatchaCard.class, null);
        assertEquals(View.GONE, prompt.findViewById(R.id.card_comment_my_avatar).getVisibility());

        // A repost of media that is gone shows the server's message.
        AppHarness.login(app, "u_1");
        // After logging back in, reposting a media id the store lacks ends the screen with the
        // server's message as toast.
        RepostActivity repost = open(RepostActivity.class,
                new Intent(app, RepostActivity.class).putExtra("repostId", "m_404"));
        AppHarness.settle(100);
        clickText(repost, "完成");
        AppHarness.waitFor(repost::isFinishing);
        assertEquals("内容不存在", ShadowToast.getTextOfLatestToast());

        // Confirming an order the server no longer has shows the server's message.
        JumpActivity orders = page(jump("/v2/order/lst/", "我的订单"));
        // The order is removed from the store while the page still shows it, so the confirm
        // reaches a server without it.
        Store.Order gone = store().order("o_2");
        store().d.orders.remove(gone);
        row(orders, OrderCard.MatchaCard.class, "o_2").findViewById(R.id.large_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The removed object keeps its state, so the failed confirm changed nothing.
        assertEquals("paid", gone.state);
    }

    /** Ends every screen opened here, so their lists stop listening for refresh events. */
    @After
    public void close() {
        // Pause, stop and destroy, in that order, walk each screen through a normal shutdown.
        for (ActivityController<?> controller : built) {
            controller.pause().stop().destroy();
        }
    }

    // ---------------------------------------------------------------- helpers

    private Store store() {
        // Goes through server(), which returns the test's running server and its store.
        return AppHarness.server(app).store();
    }

    private Intent jump(String url, String title) {
        return new Intent(app, JumpActivity.class).putExtra("url", url).putExtra("title", title);
    }

    /** The media page as ImageCard opens it. */
    private Intent detail(String mediaId) {
        return jump(UriApi.getMediaDetailUri(mediaId), "查看详情");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        built.add(controller);
        return controller.get();
    }

    /**
     * Waits for a shown list with at least one row, so row and models work at once.
     */
    private JumpActivity page(Intent intent) throws Exception {
        JumpActivity a = open(JumpActivity.class, intent);
        AppHarness.waitFor(() -> AppHarness.shownList(a.getWindow().getDecorView()) != null);
        return a;
    }

    /**
     * Reads the private baseCard field declared on BaseMatchaCard, linking a row's adapter item to
     * its card model.
     */
    private static BaseCard model(Object card) throws Exception {
        return (BaseCard) AppHarness.field(card, BaseMatchaCard.class, "baseCard");
    }

    /**
     * Items that are not BaseMatchaCard are skipped; with no shown list the result is empty.
     */
    private static List<BaseCard> models(Activity a) throws Exception {
        List<BaseCard> out = new ArrayList<>();
        AbsListView list = AppHarness.shownList(a.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BaseMatchaCard) {
                out.add(model(list.getAdapter().getItem(i)));
            }
        }
        return out;
    }

    private static List<String> ids(Activity a) throws Exception {
        List<String> out = new ArrayList<>();
        for (BaseCard card : models(a)) {
            out.add(card.getId());
        }
        return out;
    }

    /**
     * Null when no comment shows exactly that text, which lets waits test for removal.
     */
    private static CommentCard comment(Activity a, String content) throws Exception {
        for (BaseCard card : models(a)) {
            if (card instanceof CommentCard && content.equals(((CommentCard) card).getContent())) {
                return (CommentCard) card;
            }
        }
        return null;
    }

    /** The row showing the first card of the type (with the id, if given), scrolled on screen. */
    private static View row(Activity a, Class<?> type, String id) throws Exception {
        // The page must already show a list; otherwise list is null and this throws.
        AbsListView list = AppHarness.shownList(a.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (type.isInstance(item) && (id == null || id.equals(model(item).getId()))) {
                // A row outside the visible range has no child, so the list scrolls and settles to
                // lay it out. The child index is relative to the first visible position: item 12
                // with first visible 10 is child 2.
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    AppHarness.settle(60);
                }
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + id);
    }

    private static View commentMenu(Activity a, String commentId) throws Exception {
        row(a, CommentCard.MatchaCard.class, commentId).findViewById(R.id.card_comment_content).performClick();
        return popup().getContentView();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Titles are the adapter items' string forms, in menu order.
     */
    private static List<String> titles(ListPopupWindow menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            out.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the shown view with this text (an action-bar item, say). */
    private static void clickText(Activity a, String label) throws Exception {
        // A short settle lets fresh screens and the action bar lay out first; a missing label
        // fails with the label as message.
        AppHarness.settle(40);
        View v = findText(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
    }

    /**
     * Matches the whole text, on shown views only, first in depth-first order.
     */
    private static View findText(View v, String label) {
        if (v instanceof TextView && v.isShown() && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
