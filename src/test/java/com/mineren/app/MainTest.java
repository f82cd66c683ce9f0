/*
 * Robolectric tests for Main: drawer sections that swap fragments into frame_content, drawer
 * links, back handling, the options menu, and the home feed, categories, countries and watchlist
 * lists, all fed by a local API server from Host.phone(). setUp builds Main and waits until
 * HomeFragment is in place, so every test starts on the home feed. Helpers open the drawer and
 * draw frames until it has slid open, wait for a list to reach a given item count, scroll a row
 * into view and return it, and take the next started activity while checking its class. The home
 * feed holds 4 rows from its first page and 6 once its second page arrives.
 */
package com.mineren.app;

import android.content.Intent;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mineren.app.activity.Downloads;
import com.mineren.app.activity.Main;
import com.mineren.app.activity.Movies;
import com.mineren.app.activity.Search;
import com.mineren.app.activity.Settings;
import com.mineren.app.activity.Splash;
import com.mineren.app.fragments.CategoriesFragment;
import com.mineren.app.fragments.CountriesFragment;
import com.mineren.app.fragments.HomeFragment;
import com.mineren.app.fragments.WatchlistFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

import static android.support.v4.view.GravityCompat.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Main main;
    private ApiServer server;

    @Before
    public void setUp() {
        server = Host.phone();
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Fails setup unless the home fragment appears within 5 seconds.
        assertTrue(Host.runUntil(() -> shown() instanceof HomeFragment, 5000));
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    /**
     * Runs a drawer item's action through the NavigationView's menu, as a tap on it would, without
     * needing the drawer to be open.
     */
    private void nav(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(START);
        assertTrue(Host.runUntil(() -> drawn(drawer), 3000));
        return drawer;
    }

    /** Whether the drawer is open, after drawing a frame (the drawer slides in its draws). */
    private boolean drawn(DrawerLayout drawer) {
        main.getWindow().getDecorView().draw(new Canvas());
        return drawer.isDrawerOpen(START);
    }

    private RecyclerView list(int id, int count) {
        // A one-element array lets the lambda keep the view it found, because a lambda cannot
        // assign to a local variable.
        RecyclerView[] rv = {null};
        // The lookup repeats on each check, because a fragment may replace the view, or its count
        // may change, while the test waits.
        assertTrue(Host.runUntil(() -> (rv[0] = main.findViewById(id)) != null
                && rv[0].getAdapter().getItemCount() == count, 15000));
        return rv[0];
    }

    private static View row(RecyclerView rv, int i) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for rows that are
        // not laid out.
        rv.scrollToPosition(i);
        assertTrue(Host.runUntil(() -> rv.findViewHolderForAdapterPosition(i) != null, 5000));
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The strip at pos of the home feed once its items are shown; its first card. */
    private static View strip(RecyclerView feed, int pos, String title, int items) {
        View row = row(feed, pos);
        assertEquals(title, text(row, R.id.section_title));
        RecyclerView inner = row.findViewById(R.id.section_recycler_view);
        // Waits until the inner strip has the expected item count and at least one laid-out child
        // before it takes the first card.
        assertTrue(Host.runUntil(() -> inner.getAdapter().getItemCount() == items && inner.getChildCount() > 0, 10000));
        return row(inner, 0);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertMovies(String title, String rq) {
        Intent intent = next(Movies.class);
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(rq, intent.getStringExtra("rq"));
    }

    @Test
    public void drawerSectionsReplaceTheContentAndScreensStart() {
        // Parallel arrays: each drawer item, the fragment it must show, and the action bar
        // subtitle it must set. Home leaves the subtitle null.
        int[] ids = {R.id.nav_watchlist, R.id.nav_categories, R.id.nav_countries, R.id.nav_home};
        Class<?>[] shows = {WatchlistFragment.class, CategoriesFragment.class, CountriesFragment.class, HomeFragment.class};
        String[] subtitles = {"Watchlist", "Categories", "Countries", null};
        for (int i = 0; i < ids.length; i++) {
            DrawerLayout drawer = openDrawer();
            nav(ids[i]);
            Class<?> show = shows[i];
            // The chosen section must be showing and the drawer closed before the subtitle is
            // read.
            assertTrue(Host.runUntil(() -> show.isInstance(shown()) && !drawn(drawer), 3000));
            CharSequence subtitle = main.getSupportActionBar().getSubtitle();
            assertEquals(subtitles[i], subtitle == null ? null : subtitle.toString());
        }
        // Downloads and Settings start their own activities instead of replacing the fragment.
        nav(R.id.nav_download);
        next(Downloads.class);
        nav(R.id.nav_set);
        next(Settings.class);
    }

    @Test
    public void drawerLinksOpenTheirPagesOrOfferTheMissingApp() {
        // Share wraps an ACTION_SEND in a chooser, and the shared text ends with the app's store
        // id.
        nav(R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.mineren.app"));
        // Parallel arrays: each link's item, its URL string resource, and the package its VIEW
        // intent is pinned to. Support and website have no package; the Facebook links target the
        // Facebook app and Telegram targets its own app.
        int[] ids = {R.id.nav_support, R.id.nav_web, R.id.nav_fbGroup, R.id.nav_fbPage, R.id.nav_teleg};
        int[] urls = {R.string.support_url, R.string.website_url, R.string.group_url, R.string.page_url, R.string.telegram_url};
        String[] apps = {null, null, "com.facebook.katana", "com.facebook.katana", "org.telegram.messenger"};
        for (int i = 0; i < ids.length; i++) {
            nav(ids[i]);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(main.getString(urls[i]), view.getDataString());
            assertEquals(apps[i], view.getPackage());
        }
        // No app on this phone opens them: the website stays shut, Telegram offers to install its app
        shadowOf(main.getApplication()).checkActivities(true);
        nav(R.id.nav_web);
        nav(R.id.nav_teleg);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.install_telegram_msg), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // Turns resolution checks off again before the install tap, so the market intent can be
        // started and recorded.
        shadowOf(main.getApplication()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 1000));
        assertEquals("market://details?id=org.telegram.messenger",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheDrawerThenWarnsThenLeaves() {
        DrawerLayout drawer = openDrawer();
        // The first back closes the drawer with no toast. The second shows the back_press toast
        // and keeps Main open. The third finishes Main.
        main.onBackPressed();
        assertTrue(Host.runUntil(() -> !drawn(drawer), 3000));
        assertNull(ShadowToast.getLatestToast());
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuExitAsksAndSearchOpensSearch() {
        // The exit item asks for confirmation in a dialog. Its negative button only dismisses the
        // dialog, and Main keeps running.
        shadowOf(main).clickMenuItem(R.id.exit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_press), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.runUntil(() -> !dialog.isShowing(), 1000));
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.search);
        next(Search.class);
    }

    @Test
    public void homeFeedShowsEachSectionKindOverBothPages() {
        // The first page gives four rows: a Featured strip, a Categories strip, a movie strip and
        // a news text. Each strip is checked through its first card.
        RecyclerView feed = list(R.id.recyclerView, 4);
        View featured = strip(feed, 0, "Featured", 4);
        assertEquals("HD", text(featured, R.id.badge));
        View category = strip(feed, 1, "Categories", 5);
        assertEquals("Drama", text(category, R.id.title));
        // The Categories strip hides its "more" link.
        assertEquals(View.GONE, row(feed, 1).findViewById(R.id.section_more).getVisibility());
        View movie = strip(feed, 2, "Comedy picks", 3);
        assertEquals("HD", text(movie, R.id.badge));
        // After layout, Featured cards must be more than twice as wide as the movie strip's cards.
        assertTrue(featured.getWidth() > 2 * movie.getWidth());
        assertEquals("New titles are added every week. Pull down to refresh the list.",
                text(row(feed, 3), R.id.section_news));
        // Showing row 3 makes the feed load its second page, which adds two rows. Row 4 is GONE
        // and row 5 is another strip.
        assertTrue(Host.runUntil(() -> feed.getAdapter().getItemCount() == 6, 10000));
        assertEquals(View.GONE, row(feed, 4).getVisibility());
        strip(feed, 5, "Made in Canada", 4);
    }

    @Test
    public void homeFeedAsksAgainForAPageThatFailed() {
        RecyclerView feed = list(R.id.recyclerView, 4);
        // The server is stopped before the scroll to the last row, so the second-page request
        // fails within the two seconds.
        server.stop();
        row(feed, 3);
        Host.runFor(2000);
        server = Host.phone();
        // With a new server running, a small scroll up and back must ask for the failed page again
        // and reach 6 rows.
        feed.scrollBy(0, -10);
        feed.scrollBy(0, 10);
        assertTrue(Host.runUntil(() -> feed.getAdapter().getItemCount() == 6, 10000));
    }

    @Test
    public void sectionMoreOpensMoviesWithItsTitleAndQuery() {
        RecyclerView feed = list(R.id.recyclerView, 4);
        strip(feed, 0, "Featured", 4);
        // A section's "more" link opens Movies with that section's title and query.
        row(feed, 0).findViewById(R.id.section_more).performClick();
        assertMovies("Featured", "?cat=1");
        strip(feed, 2, "Comedy picks", 3);
        row(feed, 2).findViewById(R.id.section_more).performClick();
        assertMovies("Comedy picks", "?cat=2");
    }

    @Test
    public void categoriesAndCountriesListTheirGroupsAndOpenTheirMovies() throws Exception {
        // A newer version on the server: each screen's load offers the update once
        server.data().getJSONObject("app").put("vc", 2);
        nav(R.id.nav_categories);
        // all of them on one page, the 5th too (4 a page for the movie lists)
        RecyclerView grid = list(R.id.recycler_view, 5);
        String[] categories = {"Drama", "Comedy", "Documentary", "Animation", "Thriller"};
        for (int i = 0; i < 5; i++) assertEquals(categories[i], text(row(grid, i), R.id.title));
        row(grid, 1).performClick();
        assertMovies("Comedy", "?cat=2");
        // Counts the dialogs shown so far. Opening Countries must add exactly one update offer,
        // and no second offer may appear within 1.5 seconds.
        int offers = ShadowDialog.getShownDialogs().size();
        nav(R.id.nav_countries);
        RecyclerView logos = list(R.id.recycler_view, 3);
        assertEquals(offers + 1, ShadowDialog.getShownDialogs().size());
        // runUntil returns false when the condition never holds within the time, which is the
        // outcome required here.
        assertFalse(Host.runUntil(() -> ShadowDialog.getShownDialogs().size() > offers + 1, 1500));
        String[] countries = {"Canada", "Japan", "Brazil"};
        for (int i = 0; i < 3; i++) assertEquals(countries[i], text(row(logos, i), R.id.title));
        row(logos, 2).performClick();
        // Country lists use "?cou=" followed by the country id, where category lists use "?cat=".
        assertMovies("Brazil", "?cou=3");
    }

    @Test
    public void listsLeftBeforeTheirRequestsFailLeaveQuietly() {
        // With the server down, Categories and Countries are each left 100 ms after opening,
        // before their requests can fail. The watchlist stays open and shows its error view, and
        // the last two seconds let the abandoned requests end while Main keeps running.
        server.stop();
        nav(R.id.nav_categories);
        Host.runFor(100);
        nav(R.id.nav_countries);
        Host.runFor(100);
        nav(R.id.nav_watchlist);
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.lyt_error).getVisibility() == View.VISIBLE, 5000));
        Host.runFor(2000);
    }

    @Test
    public void pullWithoutPermissionsStopsTheSpinner() throws Exception {
        nav(R.id.nav_categories);
        list(R.id.recycler_view, 5);
        // Permissions are denied only after the list has loaded. Firing the refresh listener
        // through mListener must then turn the spinner off rather than leave it running.
        shadowOf(main.getApplication()).denyPermissions(Splash.permissions);
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        pull.setRefreshing(true);
        var f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void watchlistShowsBothPages() {
        // The watchlist shows 5 items over two pages, and each long click toasts that item's title
        // in order. The first card hides its badge and the fifth card shows HD.
        nav(R.id.nav_watchlist);
        RecyclerView grid = list(R.id.recycler_view, 5);
        String[] titles = {"Paper Kites", "Midnight Orchard", "The Last Ferry", "Echoes of Summer", "The Quiet Harbor"};
        for (int i = 0; i < 5; i++) {
            row(grid, i).performLongClick();
            assertEquals(titles[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.badge).getVisibility());
        assertEquals("HD", text(row(grid, 4), R.id.badge));
    }
}
