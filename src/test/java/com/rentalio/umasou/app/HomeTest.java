/*
 * Drives the main screen against a stub server. start builds MainActivity and waits until a list
 * shows. One test checks the home tab's city, its tab labels and the card kinds in the shown list.
 * The other covers pull-to-refresh, paging by scroll, the floating button's scroll to top, and
 * paging that ends after a refresh. Gestures are simulated by taking the registered listeners out
 * of private framework fields through AppHarness.field and calling them directly. Request counts
 * from AppHarness.served show how many page loads reached the server.
 */
package com.rentalio.umasou.app;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.rentalio.umasou.app.activity.MainActivity;
import com.rentalio.umasou.app.card.ImageCard;
import com.rentalio.umasou.app.card.MediaActionCard;
import com.rentalio.umasou.app.card.SeparatorCard;
import com.rentalio.umasou.app.card.UserCard;
import com.rentalio.umasou.app.widget.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1 start and home tab, J2 refresh, paging and the FAB. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Built again for each test in start. root is the decor view of its window, which AppHarness
     * searches for texts, lists and views.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        // This runs before the activity exists, so the activity's first requests go to the server
        // set up here.
        AppHarness.freshServer(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Loading is asynchronous. Both tests read the shown list, so setup ends only once one is
        // present.
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHarness.shownList(root) != null;
            }
        });
    }

    @Test
    public void homeShowsCityAndServerCards() {
        assertTrue(AppHarness.texts(root).contains("上海"));
        assertTrue(AppHarness.texts(root).containsAll(java.util.Arrays.asList("首页", "发现", "消息", "我")));
        // Collects the distinct runtime classes of the adapter's items and skips null items. The
        // checks below therefore ask that each card kind appears at least once, not how often or
        // where.
        Set<Class<?>> kinds = new HashSet<>();
        ListAdapter adapter = AppHarness.shownList(root).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item != null) {
                kinds.add(item.getClass());
            }
        }
        assertTrue(kinds.contains(UserCard.MatchaCard.class));
        assertTrue(kinds.contains(ImageCard.MatchaCard.class));
        assertTrue(kinds.contains(MediaActionCard.MatchaCard.class));
        assertTrue(kinds.contains(SeparatorCard.MatchaCard.class));
    }

    @Test
    public void refreshPagingAndBackToTop() throws Exception {
        final AbsListView list = AppHarness.shownList(root);
        final ListAdapter shown = list.getAdapter();
        SwipeRefreshLayout swipe = AppHarness.find(root, SwipeRefreshLayout.class);
        // mListener is the listener the screen registered on the SwipeRefreshLayout. Calling its
        // onRefresh stands in for a pull gesture.
        final SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) AppHarness.field(swipe, SwipeRefreshLayout.class, "mListener");
        pull.onRefresh();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reloaded page comes in a new adapter.
                return list.getAdapter() != shown && !list.getAdapter().isEmpty();
            }
        });

        // Scrolling stops at the end of the list: each page is appended until the last one.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) AppHarness.field(list, AbsListView.class, "mOnScrollListener");
        // pages counts the pages shown, starting with the one the refresh brought. pageRequests is
        // a baseline, so only the page requests made by this loop are counted.
        int pages = 1;
        int pageRequests = AppHarness.served("page=");
        while (pages < 5) { // the last page, which has no next link, ends it
            final int before = list.getAdapter().getCount();
            int last = before - 1;
            list.setSelection(last);
            // Reports the last row as visible (first visible = last, 1 visible, total = before)
            // and then an idle state. This is the pair of callbacks the list's paging listener
            // acts on.
            scroll.onScroll(list, last, 1, before);
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            AppHarness.settle(400);
            // If the count has not grown after the settle, no further page came, and the loop
            // stops.
            if (list.getAdapter().getCount() == before) {
                break;
            }
            assertTrue(list.getAdapter().getCount() > before);
            pages++;
        }
        // The seeded store gives exactly one more page. The first scroll adds rows and the second
        // adds none, so pages ends at 2 and one page request was served.
        assertEquals(2, pages);
        assertEquals(pages - 1, AppHarness.served("page=") - pageRequests);

        // Robolectric does not animate a smooth scroll, so the test reads where the list was sent.
        assertTrue(list.getFirstVisiblePosition() > 0);
        AppHarness.find(root, FloatingActionButton.class).performClick();
        // mTargetPos in the list's position scroller holds the position the smooth scroll was
        // aimed at. 0 means the button sent the list to the top.
        Object scroller = AppHarness.field(list, AbsListView.class, "mPositionScroller");
        assertEquals(0, AppHarness.field(scroller, scroller.getClass(), "mTargetPos"));

        // A refresh with no next link ends paging, though the page before it had one.
        List<Store.Media> media = AppHarness.server(activity).store().d.media;
        // A copy of the first two media, so they can be put back later after being removed from
        // the live list.
        List<Store.Media> two = new ArrayList<>(media.subList(0, 2));
        for (int i = 0; i < 2; i++) { // two pages, then one
            final ListAdapter before = list.getAdapter();
            pull.onRefresh();
            AppHarness.waitFor(() -> list.getAdapter() != before);
            // After the first refresh this drops two media from the store, so the second refresh
            // fits in one page. In the second pass they are already gone and removeAll changes
            // nothing.
            media.removeAll(two);
        }
        int asked = AppHarness.served("page=");
        // The same end-of-list callbacks as in the loop above, now on the one-page list the second
        // refresh loaded.
        scroll.onScroll(list, list.getAdapter().getCount() - 1, 1, list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHarness.settle(400);
        // Puts the two media back at the head of the store's list, where subList took them from.
        media.addAll(0, two);
        // An unchanged count shows that the scroll to the end made no page request.
        assertEquals(asked, AppHarness.served("page="));
    }
}
