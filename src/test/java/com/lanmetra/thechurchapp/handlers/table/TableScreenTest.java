/*
 * Tests the table screen that the launcher opens from the FEEDS backend. They cover how each row's
 * style is chosen, and navigation from a row tap and from the featured-page pager. Setup starts
 * the backend, launches the first screen and keeps its list; each test reads that list's adapter
 * or taps into it.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.RowStyle;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideApp;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TableScreenTest {
    private BackendServer backend;
    private FragmentHostActivity activity;
    /**
     * Its adapter is a HeaderViewListAdapter wrapping the row adapter, which the style test
     * depends on when it casts.
     */
    private ListView list;

    @Before
    public void launch() throws Exception {
        backend = TestLauncher.startBackend(TestLauncher.FEEDS);
        activity = TestLauncher.launch();
        list = TestLauncher.rows(activity);
    }

    @After
    public void stopBackend() {
        TestLauncher.stopBackend(backend);
    }

    /**
     * Reads the title of the content handler behind a screen's fragment.
     */
    private static String title(FragmentHostActivity screen) {
        return ((ContentHandler) ((BaseFragment) screen.getFragment()).getNavigationHandler()).title;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowsTakeTheStyleOfTheirImagePositionDateOrNone() {
        // The row adapter is taken out of the header wrapper so that position 0 is the first feed
        // row, not a header.
        TableRowAdapter<TableRow> adapter = (TableRowAdapter<TableRow>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The first four feed rows must take these styles in order. The row's name is used as the
        // message when an assertion fails.
        RowStyle[] expected = {RowStyle.IMAGE, RowStyle.POSITION, RowStyle.DATE, RowStyle.NONE};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(adapter.getItem(i).getName(), expected[i], adapter.bindRowStyle(i, row, adapter.getItem(i)));
        }
        TextView name = adapter.getView(0, null, list).findViewById(R.id.row_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Sermons", name.getText().toString());
        View dated = adapter.getView(2, null, list);
        // The dated row shows a three-letter upper-case month and the day of the month.
        assertEquals("JUN", ((TextView) dated.findViewById(R.id.row_month)).getText().toString());
        assertEquals("12", ((TextView) dated.findViewById(R.id.row_dayOfMonth)).getText().toString());

        // a row layout without a thumbnail view still binds a row with an image
        TableRowAdapter<TableRow> noThumbnail = new TableRowAdapter<>(activity, GlideApp.with(activity), R.layout.app_menu_row,
                Collections.singletonList(adapter.getItem(0)));
        // bindRowStyle must still pick the image style when the layout lacks a thumbnail view.
        assertEquals(RowStyle.IMAGE, noThumbnail.bindRowStyle(0, noThumbnail.getView(0, null, list), adapter.getItem(0)));
    }

    @Test
    public void tappingARowOrAFeaturedPageOpensItsScreen() {
        // ListView positions include header views, so the second feed row is at the header count
        // plus 1.
        int position = list.getHeaderViewsCount() + 1;
        View row = list.getAdapter().getView(position, null, list);
        // The row is clicked twice in a row, and the screen taken next must still be the reading
        // plan with its own rows.
        list.performItemClick(row, position, 0);
        list.performItemClick(row, position, 0);
        FragmentHostActivity plan = TestLauncher.openStarted();
        assertEquals("Reading plan", title(plan));
        assertEquals("Genesis 1", ((TableRow) TestLauncher.rows(plan).getAdapter().getItem(0)).getName());

        ViewPager pager = activity.findViewById(R.id.featured_pager);
        // The featured pager must use an InfinitePagerAdapter and show its page indicator.
        assertTrue(pager.getAdapter() instanceof InfinitePagerAdapter);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        // Each of five forward steps must leave exactly four page views attached, so paging on
        // neither adds nor loses children.
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            assertEquals(4, pager.getChildCount());
        }
        View page = pager.getChildAt(0);
        String name = ((TextView) page.findViewById(R.id.title)).getText().toString();
        // Clicking a page must open a screen titled with that page's title.
        page.performClick();
        assertEquals(name, title(TestLauncher.openStarted()));
    }
}
