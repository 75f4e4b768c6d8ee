/*
 * Robolectric tests of the reader screens against a local backend that serves JSON feeds from a
 * temporary folder. The reader feed lists seven posts, each with a browser handler that has its
 * own feed and content URL. The tests cover the grid, the post pager that ReaderPostActivity hosts
 * through ReaderFragment and ReaderPagerAdapter, and the drawer list of posts. They also check
 * read tracking, request headers, the error page, toggling the chrome by double tap, and the date
 * labels and tablet grouping of TableAdapter. Loads are asynchronous, so the tests wait on
 * conditions with TestLauncher.await instead of assuming order.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.DownloadStateHolder;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TypeAdapterFactories;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Each test gets a fresh folder, so the feeds written in setup serve only that test's backend.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private BackendServer backend;
    /**
     * The timestamp used as the date of posts 3 to 7.
     */
    private Date lastYear;

    /** Seven posts dated now, yesterday (date only) and last year; post 4 has no feed on the server. */
    @Before
    public void serveReaderFeed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        lastYear = c.getTime();
        // Three date forms. Index 0 is the current local date and time, index 1 is yesterday's
        // date only, and index 2 is epoch milliseconds written as a bare JSON number. Posts 1 and
        // 2 get quoted strings; the rest get the number.
        String[] dates = {
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)),
                String.valueOf(lastYear.getTime())};
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            // For i = 1 this appends {"name":"Post
            // 1","date":"…","handler":{"handlerName":"browser","feedUri":"p1","contentUrl":"media/p1.html"}}.
            // The leading comma from i = 2 onward keeps the array valid.
            rows.append(i > 1 ? "," : "").append("{\"name\":\"Post ").append(i).append("\",\"date\":")
                    .append(i <= 2 ? "\"" + dates[i - 1] + "\"" : dates[2])
                    .append(",\"handler\":{\"handlerName\":\"browser\",\"feedUri\":\"p").append(i)
                    .append("\",\"contentUrl\":\"media/p").append(i).append(".html\"}}");
            // Post 4's feed is never written, so the backend cannot serve p4.
            // postWhoseFeedFailsShowsTheErrorView relies on this as index 3.
            if (i != 4) {
                // Each post feed sets an X-Post header naming its own feed, which the pager must
                // send when it loads that post's page.
                write("p" + i, "{\"title\":\"Post " + i + "\",\"headers\":{\"X-Post\":\"p" + i + "\"}}");
            }
        }
        write("reader", "{\"title\":\"News\",\"tableRows\":[" + rows + "]}");
        // The backend starts only after every feed file has been written.
        backend = TestLauncher.startBackend(folder.getRoot());
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    private void write(String feed, String json) throws Exception {
        Files.write(new File(folder.getRoot(), feed + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String dateText(View row) {
        return ((TextView) row.findViewById(R.id.row_date)).getText().toString();
    }

    /**
     * Builds the handler through the same registry a feed uses, points it at the reader feed, and
     * blocks until its rows have arrived.
     */
    private static ReaderHandler loadReader() {
        ReaderHandler handler = (ReaderHandler) TypeAdapterFactories.create("reader");
        handler.feedUri = "reader";
        handler.loadData();
        TestLauncher.await("reader feed", handler::hasData);
        return handler;
    }

    /** Opens the post pager on a post, the way a tap in the reader grid does. */
    private ActivityController<ReaderPostActivity> openPost(ReaderHandler handler, int index) {
        // The index must be set before launch, since the pager opens on the handler's selected
        // post.
        handler.selectedIndex = index;
        FragmentHostActivity.launch(new ReaderFragment(handler), app, ReaderPostActivity.class);
        // launch only records the intent on the shadow application. The activity is then built
        // from that intent, and setup brings it to the resumed state.
        return Robolectric.buildActivity(ReaderPostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * Returns the pager child whose WebView last loaded url, or null. A ViewPager keeps only the
     * current page and its neighbours as children, so distant pages are not found.
     */
    private static WebView pageShowing(ViewPager pager, String url) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = (WebView) pager.getChildAt(i).findViewById(R.id.webview);
            if (url.equals(shadowOf(webView).getLastLoadedUrl())) {
                return webView;
            }
        }
        return null;
    }

    private static void doubleTap(View view) {
        // Two down/up pairs at the same point, 100 ms apart, make one double tap. The second down
        // comes 200 ms after the first.
        long start = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100 * i, actions[i], 10, 10, 0));
        }
        // the window applies the system bars' flags on its next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The post's content URL in absolute form, which is what the WebViews record as loaded.
     */
    private static String contentUrl(ReaderHandler handler, int index) {
        return ((BrowserContentHandler) handler.tableRows.get(index).getHandler()).getContentUrl().toExternalForm();
    }

    @Test
    public void readerGridTapOpensThePostPager() {
        // Opens the reader through normal navigation, so the grid is filled from the backend's
        // reader feed.
        NavigationHandler.navigate("reader", "reader", app);
        FragmentHostActivity activity = TestLauncher.openStarted();
        ListView list = TestLauncher.rows(activity);
        ReaderHandler handler = (ReaderHandler) ((TableFragment) activity.getFragment()).getNavigationHandler();

        ListAdapter grid = list.getAdapter();
        // Seven posts give seven adapter rows in this default configuration, one post per row.
        assertEquals(7, grid.getCount());

        // Clicking the cell in row 2 selects post index 2 and starts the post pager. It marks only
        // that post as read.
        assertTrue(grid.getView(2, null, list).findViewById(R.id.cell_frame_1).performClick());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderPostActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, handler.selectedIndex);
        assertTrue(handler.isItemRead(handler.tableRows.get(2)));
        assertFalse(handler.isItemRead(handler.tableRows.get(3)));
    }

    @Test
    public void pagerLoadsThePostAndTheDrawerListMovesIt() {
        ReaderHandler handler = loadReader();
        ActivityController<ReaderPostActivity> controller = openPost(handler, 2);
        ReaderPostActivity activity = controller.get();
        ReaderFragment fragment = (ReaderFragment) activity.getFragment();
        ViewPager pager = (ViewPager) fragment.findView(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());

        // The page loads after its post's feed arrives, so the test waits until some child shows
        // post 3's content.
        TestLauncher.await("post 3 in its page", () -> pageShowing(pager, contentUrl(handler, 2)) != null);
        // The header from post 3's feed must reach the WebView's request.
        assertEquals("p3", shadowOf(pageShowing(pager, contentUrl(handler, 2))).getLastAdditionalHttpHeaders().get("X-Post"));
        assertEquals("Post 3", activity.getSupportActionBar().getTitle().toString());
        // The test starts with the chrome visible, so the first double tap hides the action bar
        // and the second shows it again.
        activity.setChromeVisible(true);
        doubleTap(pageShowing(pager, contentUrl(handler, 2)));
        assertFalse(activity.getSupportActionBar().isShowing());
        doubleTap(pageShowing(pager, contentUrl(handler, 2)));
        assertTrue(activity.getSupportActionBar().isShowing());

        ListView drawer = fragment.getListView();
        // Tapping drawer row 4 moves the pager to post 5, and the post shown before stays marked
        // as read.
        drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.cell_frame_1).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertTrue(handler.isItemRead(handler.tableRows.get(2)));
        // The title follows the new page only once its feed has loaded, hence the wait.
        TestLauncher.await("post 5 title", () -> "Post 5".equals(String.valueOf(activity.getSupportActionBar().getTitle())));

        DrawerLayout drawerLayout = (DrawerLayout) fragment.getView();
        // With the drawer open, back must close the drawer rather than finish the activity.
        drawerLayout.openDrawer(Gravity.RIGHT, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // no frames are drawn here, so the closing slide is stepped as drawing would
        TestLauncher.await("drawer closed", () -> {
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerOpen(Gravity.RIGHT);
        });

        // After the activity is destroyed, a freshly loaded handler still reports post 3 as read.
        // So the read state outlives both the activity and the first handler.
        activity.finish();
        controller.pause().stop().destroy();
        assertTrue(loadReader().isItemRead(handler.tableRows.get(2)));
    }

    @Test
    public void postWhoseFeedFailsShowsTheErrorView() {
        ReaderHandler handler = loadReader();
        // Index 3 is post 4, whose feed the backend does not have.
        ViewPager pager = (ViewPager) ((ReaderFragment) openPost(handler, 3).get().getFragment()).findView(R.id.viewPager);
        BrowserContentHandler post = (BrowserContentHandler) handler.tableRows.get(3).getHandler();

        TestLauncher.await("post 4 failing", () -> post.dataState == DownloadStateHolder.DataState.DOWNLOAD_FAILED);
        View errorPage = null;
        // The error page is the child whose title shows the default error title. Its WebView must
        // never have loaded a URL.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(app.getString(R.string.error_default_title))) {
                errorPage = pager.getChildAt(i);
            }
        }
        assertNull(shadowOf((WebView) errorPage.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pageBuiltAgainWhileItsPostLoadsShowsThePostAndLinksNoAppOpensAreDropped() {
        ReaderHandler handler = loadReader();
        ReaderPostActivity activity = openPost(handler, 0).get();
        // A separate adapter and pager are used to tear down and rebuild page 5 (post 6) while
        // that post may still be loading.
        ReaderPagerAdapter adapter = new ReaderPagerAdapter(activity, handler);
        ViewPager pager = new ViewPager(activity);
        adapter.destroyItem(pager, 5, adapter.instantiateItem(pager, 5));
        // The rebuilt page must still end up showing the post once its load completes.
        WebView web = ((View) adapter.instantiateItem(pager, 5)).findViewById(R.id.webview);
        TestLauncher.await("post 6 in the new page", () -> contentUrl(handler, 5).equals(shadowOf(web).getLastLoadedUrl()));

        shadowOf(web).getWebViewClient().onPageFinished(web, contentUrl(handler, 5));
        // With checkActivities on, starting an intent that no activity resolves throws. So the
        // call below must return true, consuming the link, without trying to open an app that is
        // missing.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "example-app:open"));
    }

    /**
     * Builds bare rows that carry only a date, one per given time in milliseconds.
     */
    private static List<TableRow> rows(long... times) {
        List<TableRow> rows = new ArrayList<>();
        for (long time : times) {
            TableRow row = new TableRow();
            row.date = new Date(time);
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void onlyYesterdayAndTodayGetRelativeDates() {
        // Midnight today in the default time zone. Yesterday is the midnight one day earlier,
        // tomorrow one day later.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long yesterday = c.getTimeInMillis() - DateUtils.DAY_IN_MILLIS;
        long tomorrow = c.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
        // The times straddle each boundary: 1 ms before yesterday's midnight, yesterday's
        // midnight, 1 ms before tomorrow's midnight, and tomorrow's midnight. Only the middle two
        // get relative labels.
        TableAdapter<TableRow> adapter = new TableAdapter<>(app, null, null, GlideApp.with(app), 0,
                rows(yesterday - 1, yesterday, tomorrow - 1, tomorrow));
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

        assertEquals(DateUtils.formatDateTime(app, yesterday - 1, flags), dateText(adapter.getView(0, null, null)));
        assertEquals("Yesterday", dateText(adapter.getView(1, null, null)));
        assertEquals("Today", dateText(adapter.getView(2, null, null)));
        assertEquals(DateUtils.formatDateTime(app, tomorrow, flags), dateText(adapter.getView(3, null, null)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowsTakeGroupsOfThreeTwoAndOnePosts() {
        // An empty list yields no rows.
        assertEquals(0, new TableAdapter<>(app, null, null, GlideApp.with(app), 0, rows()).getCount());
        // Fourteen rows, all dated 0; the dates play no part here. Groups of 3, 2 and 1 repeat, so
        // rows hold posts 0–2, 3–4, 5, 6–8, 9–10, 11, 12–13. That is seven rows, and row 4 holds
        // posts 9 and 10.
        List<TableRow> items = rows(new long[14]);
        TableAdapter<TableRow> adapter = new TableAdapter<>(app, null, null, GlideApp.with(app), 0, items);
        assertEquals(7, adapter.getCount());

        View row = adapter.getView(4, null, null);
        assertEquals(items.get(9), row.findViewById(R.id.cell_frame_1).getTag());
        assertEquals(items.get(10), row.findViewById(R.id.cell_frame_2).getTag());
    }
}
