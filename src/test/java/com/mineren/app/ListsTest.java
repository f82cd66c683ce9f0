/*
 * Robolectric tests for the paged list screens (Movies and Search) and for opening Details from a
 * card, run against a local API server from Host.phone(). Static helpers build a Movies screen for
 * a request string and read the recycler's item count, view visibility, text and banner view
 * holders; PageTest's helpers are reused for the details page. Several tests put an AtomicInteger
 * subclass under the server's "per_page" key. Its intValue counts each read, or throws on chosen
 * reads, so a test can count list requests or make a later page fail while the page size stays 4.
 */
package com.mineren.app;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mineren.app.activity.Details;
import com.mineren.app.activity.Movies;
import com.mineren.app.activity.Search;
import com.mineren.app.adapter.ItemAdapter;
import com.mineren.app.section.BannerViewHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private ApiServer server;

    @Before
    public void setUp() {
        server = Host.phone();
    }

    /**
     * Movies takes a "title" extra and an "rq" extra. rq selects the list, for example "?cat=1"
     * for category 1.
     */
    static Movies movies(String rq) {
        var i = new Intent().putExtra("title", "T").putExtra("rq", rq);
        return Robolectric.buildActivity(Movies.class, i).setup().get();
    }

    static int count(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the position has no laid-out holder, so callers wait until the card
     * exists.
     */
    static BannerViewHolder card(Activity a, int pos) {
        return (BannerViewHolder) ((RecyclerView) a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void moviesPageToTheLastPageAndRefreshFromPageOne() throws Exception {
        var asks = new AtomicInteger();
        // the stand-in reads per_page once a list request
        server.data().put("per_page", new AtomicInteger(4) {
            public int intValue() {
                asks.incrementAndGet();
                return get();
            }
        });
        Movies m = movies("?cat=1");
        // With 4 items a page, the 5 items of category 1 arrive over two requests. The extra
        // second of waiting then checks that no third page is asked for, so asks stays at 2.
        assertTrue(Host.runUntil(() -> count(m) == 5, 10000));
        Host.runFor(1000);
        assertEquals(2, asks.get());
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection lets
        // the test fire a refresh without a swipe gesture.
        var f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(m.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // A refresh empties the list at once, then loads pages 1 and 2 again, which brings the
        // reads to 4.
        assertEquals(0, count(m));
        assertTrue(Host.runUntil(() -> count(m) == 5, 10000));
        Host.runFor(1000);
        assertEquals(4, asks.get());
    }

    @Test
    public void moviesErrorShowsItsTextAndTapRetries() {
        server.stop();
        var cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        var net = cm.getActiveNetworkInfo();
        // With no active network and the server down, the error view shows the no_conn text. With
        // the network restored but the server still down, a tap gives the an_error text. Only
        // after a new server starts does a tap load the 5 items.
        shadowOf(cm).setActiveNetworkInfo(null);
        Movies m = movies("?cat=1");
        assertTrue(Host.runUntil(() -> shown(m, R.id.lyt_error), 10000));
        assertEquals(m.getString(R.string.no_conn), text(m, R.id.error_msg));
        shadowOf(cm).setActiveNetworkInfo(net);
        m.findViewById(R.id.lyt_error).performClick();
        assertTrue(Host.runUntil(() -> text(m, R.id.error_msg).equals(m.getString(R.string.an_error)), 10000));
        server = Host.phone();
        m.findViewById(R.id.lyt_error).performClick();
        assertTrue(Host.runUntil(() -> count(m) == 5, 10000));
        assertTrue(shown(m, R.id.recycler_view));
    }

    // page 2 finds the server failing; once it answers again, the next scroll asks for page 2
    private void laterPageFailsThenLoads(Class<? extends Activity> screen, int all) throws Exception {
        var asks = new AtomicInteger();
        var down = new AtomicBoolean(true);
        server.data().put("per_page", new AtomicInteger(4) {
            public int intValue() {
                // The first read passes and every later read throws while down is set, so page 1
                // loads and page 2 fails.
                if (asks.incrementAndGet() > 1 && down.get()) throw new IllegalStateException("down");
                return get();
            }
        });
        var i = new Intent().putExtra("title", "T").putExtra("rq", "?cat=1");
        Activity a = Robolectric.buildActivity(screen, i).setup().get();
        SwipeRefreshLayout spinner = a.findViewById(R.id.swipe_refresh_layout);
        // Waits until page 2 has been tried and the spinner has stopped, so the failure is handled
        // before the server answers again.
        assertTrue(Host.runUntil(() -> asks.get() > 1 && !spinner.isRefreshing(), 10000));
        down.set(false);
        // Calls the adapter's private load-more listener directly, in place of scrolling to the
        // end of the list.
        var f = ItemAdapter.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((ItemAdapter.OnLoadMoreListener) f.get(((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter())).onLoadMore();
        assertTrue(Host.runUntil(() -> count(a) == all, 10000));
    }

    @Test
    public void failedLaterPageIsAskedForAgain() throws Exception {
        // The same check runs for both screens: Movies reaches 5 items, and Search reaches 12 from
        // the same server data.
        laterPageFailsThenLoads(Movies.class, 5);
        laterPageFailsThenLoads(Search.class, 12);
    }

    @Test
    public void emptyUnknownAndMalformedListsShowTheirViews() throws Exception {
        // Category 9 is added with no items, so its screen shows the no-item view. Category 99 is
        // not on the server, so its screen shows the error view.
        server.data().getJSONArray("categories").put(new JSONObject().put("id", 9));
        Movies empty = movies("?cat=9");
        assertTrue(Host.runUntil(() -> shown(empty, R.id.lyt_no_item), 10000));
        Movies unknown = movies("?cat=99");
        assertTrue(Host.runUntil(() -> shown(unknown, R.id.lyt_error), 10000));
        // one item of page 1 comes without its small poster: the whole page is dropped
        server.data().getJSONArray("items").getJSONObject(2).put("poster", new JSONObject().put("l", "x"));
        Movies bad = movies("?cat=1");
        assertTrue(Host.runUntil(() -> shown(bad, R.id.lyt_error), 10000));
        // After the dropped page, the list holds no items at all.
        assertEquals(0, count(bad));
    }

    @Test
    public void searchShowsOnlyMatchingTitles() {
        Search s = Robolectric.buildActivity(Search.class).setup().get();
        // Search shows all 12 items before any query.
        assertTrue(Host.runUntil(() -> count(s) == 12, 15000));
        var menu = ((Toolbar) s.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("of", true);
        assertTrue(Host.runUntil(() -> count(s) == 3 && card(s, 2) != null, 10000));
        var titles = new TreeSet<String>();
        for (int i = 0; i < count(s); i++) {
            card(s, i).card.performLongClick();
            titles.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[A Year of Rain, Echoes of Summer, Garden of Clocks]", titles.toString());
    }

    @Test
    public void tappedCardOpensDetailsWithItsPage() {
        Movies m = movies("?cat=1");
        assertTrue(Host.runUntil(() -> count(m) == 5, 10000));
        // The intent started by the tap is passed to a new Details activity. Details must show the
        // title and HD badge, load page(1) in its web view, and set the static
        // Details.downloadName to the title.
        card(m, 0).card.performClick();
        Details d = Robolectric.buildActivity(Details.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("The Quiet Harbor", text(d, R.id.details_title));
        assertEquals("HD", text(d, R.id.details_badge));
        assertEquals(PageTest.page(1), shadowOf(PageTest.web(d)).getLastLoadedUrl());
        assertEquals("The Quiet Harbor", Details.downloadName);
    }
}
