/*
 * Robolectric tests for the app's web pages: the share-link screen, the Browsable page's
 * navigation buttons, link routing and fullscreen video, and the download choices on a Details
 * page. Pages are the server URLs built by page() from the api_base string. The WebView shadow
 * lets tests push history entries, call the chrome and view clients directly, and count back,
 * forward and reload calls. ListsTest reuses the static helpers.
 */
package com.mineren.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mineren.app.activity.Browsable;
import com.mineren.app.activity.Details;
import com.mineren.app.activity.Main;
import com.mineren.app.activity.Player;
import com.mineren.app.activity.Share;
import com.mineren.app.activity.Splash;
import com.mineren.app.models.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    /**
     * For example, page(3) is the api_base string followed by "3?id=3".
     */
    static String page(int id) {
        return RuntimeEnvironment.getApplication().getString(R.string.api_base) + "3?id=" + id;
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.mywebview);
    }

    static Activity browsable() {
        return Robolectric.buildActivity(Browsable.class, new Intent().putExtra("url", page(3))).setup().get();
    }

    static Intent shared(int id) {
        var i = new Intent(Intent.ACTION_VIEW, Uri.parse("mineren://item/" + id));
        Share s = Robolectric.buildActivity(Share.class, i).setup().get();
        assertTrue(Host.runUntil(() -> shadowOf(s).peekNextStartedActivity() != null, 10000));
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void itemLinkOpensDetailsAndUnknownIdGoesToMain() {
        Intent next = shared(3);
        assertEquals(Details.class.getName(), next.getComponent().getClassName());
        // For id 3, Details receives the MediaItem titled Paper Kites as the serializable
        // "extra_obj" extra. Id 99 falls back to Main with the an_error toast.
        assertEquals("Paper Kites", ((MediaItem) next.getSerializableExtra("extra_obj")).getTitle());
        next = shared(99);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.an_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageClosesShare() {
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Splash.permissions);
        // Only the first of Splash's permissions is granted. The result passed below marks it
        // granted (0) and the other two denied (-1), which must close Share with the
        // permission_required toast.
        shadowOf(app).grantPermissions(Splash.permissions[0]);
        var i = new Intent(Intent.ACTION_VIEW, Uri.parse("mineren://item/3"));
        Share s = Robolectric.buildActivity(Share.class, i).setup().get();
        s.onRequestPermissionsResult(200, Splash.permissions, new int[]{0, -1, -1});
        assertTrue(s.isFinishing());
        assertEquals(app.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndForwardFollowTheHistory() {
        Activity a = browsable();
        var w = shadowOf(web(a));
        ImageButton back = a.findViewById(R.id.btn_back), fwd = a.findViewById(R.id.btn_forward);
        // With no history yet, back starts disabled and dimmed to 0.4 alpha.
        assertFalse(back.isEnabled());
        assertEquals(0.4f, back.getAlpha(), 0);
        // Two history entries followed by a progress of 100 make the buttons update: back becomes
        // enabled and forward stays disabled.
        w.pushEntryToHistory(page(3));
        w.pushEntryToHistory(page(1));
        w.getWebChromeClient().onProgressChanged(web(a), 100);
        assertTrue(back.isEnabled());
        assertFalse(fwd.isEnabled());
        back.performClick();
        assertEquals(1, w.getGoBackInvocations());
        // After one goBack, the next progress update disables back and brings forward to full
        // alpha.
        w.getWebChromeClient().onProgressChanged(web(a), 100);
        assertFalse(back.isEnabled());
        assertEquals(1f, fwd.getAlpha(), 0);
        fwd.performClick();
        assertEquals(1, w.getGoForwardInvocations());
    }

    @Test
    public void recreatedPageKeepsItsPlace() {
        var c = Robolectric.buildActivity(Browsable.class, new Intent().putExtra("url", page(3))).setup();
        // After recreation, the web view must load the last history entry, page(1), rather than
        // the intent's page(3).
        shadowOf(web(c.get())).pushEntryToHistory(page(1));
        c.recreate();
        assertEquals(page(1), shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test
    public void refreshTurnsIntoStopWhileLoading() {
        Activity a = browsable();
        var w = shadowOf(web(a));
        ImageButton refresh = a.findViewById(R.id.btn_refresh);
        w.getWebViewClient().onPageStarted(web(a), page(3), null);
        // While a page loads, the refresh button shows ic_close and a tap does not reload. After
        // onPageFinished it shows ic_refresh_white, and a tap reloads once.
        assertEquals(R.drawable.ic_close, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        refresh.performClick();
        assertEquals(0, w.getReloadInvocations());
        w.getWebViewClient().onPageFinished(web(a), page(3));
        assertEquals(R.drawable.ic_refresh_white, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        refresh.performClick();
        assertEquals(1, w.getReloadInvocations());
    }

    @Test
    public void outsideLinkGoesToAnotherApp() {
        Activity a = browsable();
        var client = shadowOf(web(a)).getWebViewClient();
        // A page(1) link stays in the web view and starts nothing. A tg: link is sent out as a
        // VIEW intent and reported as handled.
        assertFalse(client.shouldOverrideUrlLoading(web(a), page(1)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web(a), "tg://resolve?domain=x"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("tg://resolve?domain=x", out.getDataString());
    }

    @Test
    public void fullscreenVideoTakesTheWindowAndGivesItBack() {
        Activity a = browsable();
        var chrome = shadowOf(web(a)).getWebChromeClient();
        ViewGroup box = a.findViewById(R.id.browsable_lyt_video);
        View rest = a.findViewById(R.id.browsable_lyt_non_video), video = new View(a);
        boolean[] hidden = {false};
        // Showing the custom view puts it in the video box, hides the rest of the layout and sets
        // FLAG_FULLSCREEN. Hiding it must undo all three and call the passed callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, box.getChildAt(0));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, rest.getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertEquals(0, box.getChildCount());
        assertEquals(View.VISIBLE, rest.getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
    }

    // offers the page's link to a file as a web view does
    static String offer(WebView web, String ext) throws Exception {
        // Reads page(3)'s HTML and takes the first href ending in "." plus ext. A HEAD request
        // then supplies the Content-Disposition, type and length passed to the download listener.
        var html = new String(new URL(page(3)).openStream().readAllBytes());
        var m = Pattern.compile("href=\"([^\"]+\\." + ext + ")\"").matcher(html);
        assertTrue(m.find());
        var c = (HttpURLConnection) new URL(m.group(1)).openConnection();
        c.setRequestMethod("HEAD");
        shadowOf(web).getDownloadListener().onDownloadStart(m.group(1), "UA",
                c.getHeaderField("Content-Disposition"), c.getContentType(), c.getContentLengthLong());
        return m.group(1);
    }

    /**
     * Fails unless the latest dialog carries this title, then returns its list of choices.
     */
    static ListView choice(String title) {
        var d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        return d.getListView();
    }

    @Test
    public void pageFilesPlayOrDownloadUnderTheItemsTitle() throws Exception {
        var item = new MediaItem();
        item.setId(3);
        item.setTitle("Paper Kites");
        Details d = Robolectric.buildActivity(Details.class, new Intent().putExtra("extra_obj", item)).setup().get();

        String url = offer(web(d), "mp4");
        // For an mp4 link the dialog title is the item's title plus the extension. Choice 0 starts
        // Player with the file's URL.
        ListView list = choice("Paper Kites.mp4");
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        assertEquals(url, play.getStringExtra("url"));

        url = offer(web(d), "mp3");
        list = choice("Paper Kites.mp3");
        // For an mp3 link, choice 1 starts the Download service with action "download", the URL
        // and the file title.
        list.performItemClick(null, 1, 1);
        Intent get = shadowOf(d).getNextStartedService();
        assertEquals("com.mineren.app.service.Download", get.getComponent().getClassName());
        assertEquals("download", get.getAction());
        assertEquals(url, get.getStringExtra("url"));
        assertEquals("Paper Kites.mp3", get.getStringExtra("title"));

        // For a pdf link no new dialog appears, and the download service is started directly with
        // the URL and title.
        var last = ShadowDialog.getLatestDialog();
        url = offer(web(d), "pdf");
        assertSame(last, ShadowDialog.getLatestDialog());
        get = shadowOf(d).getNextStartedService();
        assertEquals(url, get.getStringExtra("url"));
        assertEquals("Paper Kites.pdf", get.getStringExtra("title"));

        // A title containing "%" is kept unchanged in the file name.
        item.setTitle("Kites 100%");
        d = Robolectric.buildActivity(Details.class, new Intent().putExtra("extra_obj", item)).setup().get();
        offer(web(d), "pdf");
        assertEquals("Kites 100%.pdf", shadowOf(d).getNextStartedService().getStringExtra("title"));
    }
}
