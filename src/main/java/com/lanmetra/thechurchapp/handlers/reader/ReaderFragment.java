/*
 * Runs a reader screen that pairs a ViewPager of content pages with a right-side drawer list of
 * the same rows, and keeps the two in step through readerHandler.selectedIndex. Page swipes,
 * drawer cell clicks and list cell binding all go through onItemClick and updateCellState, which
 * restyle a cell by its selected and read state. Leaving an item marks it read. A weakly held
 * Handler posts delayed messages that hide the activity chrome and the drawer menu button 3000 ms
 * after the last interaction, and the share listener stops that. readerHandler is set only by the
 * constructor that takes a handler, and populate, setRowAdapter and every listener read it.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.image.GlideApp;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.lang.ref.WeakReference;

public class ReaderFragment extends TableFragment implements
        ReaderPagerAdapter.ReaderPageListener,
        ReaderTableAdapter.ItemClickListener {

    /**
     * Holds the fragment through a WeakReference, so queued hide messages do not keep the fragment
     * reachable. A message that arrives after the fragment is collected is dropped.
     */
    private static class DrawerMessageHandler extends Handler {
        private final WeakReference<ReaderFragment> ownerRef;
        DrawerMessageHandler(ReaderFragment owner) { ownerRef = new WeakReference<>(owner); }
        @Override
        public void handleMessage(Message msg) {
            ReaderFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            // Only the two codes below are acted on, and any other message is ignored.
            switch (msg.what) {
                case CHROME_HIDE:
                    owner.setChromeVisible(false);
                    break;
                case MENU_BUTTON_HIDE:
                    owner.setMenuButtonVisible(false);
                    break;
            }
        }
    }

    /**
     * Message codes for the two hide steps. scheduleHide always posts both with the same delay.
     */
    private static final int CHROME_HIDE = 1;
    private static final int MENU_BUTTON_HIDE = 2;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment, so hide messages run on that thread.
     */
    private Handler hideHandler = new DrawerMessageHandler(this);
    /**
     * Set only by the share listener. While it is true, onPageLoaded leaves the chrome and menu
     * button as they are.
     */
    private boolean shareActive = false;
    private DrawerLayout drawerLayout = null;
    /**
     * Kept current by the drawer listener and read again in populate, so a rebuilt view reopens a
     * drawer that was open.
     */
    private boolean drawerOpen = false;
    private ReaderTableAdapter tableAdapter = null;
    /**
     * The same object as the navigation handler given to super, cast to ReaderHandler. It holds
     * the rows, the selected index and the read state.
     */
    private ReaderHandler readerHandler = null;
    /**
     * Compared by reference in onRowSelected, so the share menu is rebuilt only when a different
     * sharing object arrives.
     */
    private SharingData shareData = null;

    public ReaderFragment() {}

    /**
     * A fragment that the system re-creates goes through the no-argument constructor, which leaves
     * readerHandler null.
     */
    @SuppressLint("ValidFragment")
    public ReaderFragment(NavigationHandler handler) {
        super(handler);
        readerHandler = (ReaderHandler) handler;
    }

    /**
     * Cancels pending hides so the chrome stays up while the share UI is in use, and flags sharing
     * so later page loads do not hide it.
     */
    private TCAShareActionProvider.ShareListener createShareListener() {
        return new TCAShareActionProvider.ShareListener() {
            @Override
            public void onShare() {
                shareActive = true;
                cancelHide();
            }
        };
    }

    /**
     * Order matters here: the previous index must be marked read and unselected before
     * selectedIndex is overwritten. Then the new row is marked read, its cell is restyled as
     * selected and the list scrolls to it. resetAutoHide then shows the menu button and restarts
     * the timer.
     */
    private ViewPager.SimpleOnPageChangeListener createPageChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int prevPosition = readerHandler.selectedIndex;
                markItemRead(prevPosition);
                TableRow row = readerHandler.tableRows.get(position);
                readerHandler.selectedIndex = position;
                readerHandler.setItemRead(row);
                // getCellFrame returns null for an off-screen row. updateCellState then skips the
                // restyle, but onItemClick still scrolls the list, because this position is now
                // the selection.
                onItemClick(readerHandler.selectedIndex, getCellFrame(position), row);
                resetAutoHide();
            }
        };
    }

    /**
     * Returns false under any other host activity, so onToggleFullscreen then shows the chrome.
     */
    private boolean isFullscreen() {
        if (getActivity() instanceof FullscreenFragmentActivity) {
            return ((FullscreenFragmentActivity) getActivity()).isFullscreen();
        } else {
            return false;
        }
    }

    /**
     * A row that has been read and is not selected has its name, date and alt views dimmed to
     * alpha 0.5. A selected row or an unread row uses 1. For example, a read row that becomes
     * selected goes back to full alpha. The container alpha is always reset to 1.
     */
    private void updateCellState(View cell, TableRow row, boolean selected) {
        if (cell == null) {
            return;
        }
        boolean hasBeenRead = !selected && readerHandler.isItemRead(row);
        int[] viewIds = new int[] { R.id.row_name, R.id.row_date, R.id.row_alt };
        for (int viewId : viewIds) {
            View view = cell.findViewById(viewId);
            ViewUtil.setAlpha(view, hasBeenRead ? 0.5f : 1f);
        }
        cell.setSelected(selected);
        ViewUtil.setAlpha(cell.findViewById(R.id.cell_container), 1f);
    }

    private void setMenuButtonVisible(boolean visible) {
        View menuButton = findView(R.id.drawer_menu_button);
        ViewUtil.setVisible(menuButton, visible, getActivity());
    }

    /**
     * A negative position, meaning nothing was selected, is skipped. Otherwise the row is marked
     * read and its visible cell is restyled as unselected.
     */
    private void markItemRead(int position) {
        if (position < 0) {
            return;
        }
        TableRow row = readerHandler.tableRows.get(position);
        readerHandler.setItemRead(row);
        View cell = getCellFrame(position);
        updateCellState(cell, row, false);
    }

    /**
     * Maps an adapter position to a child index by subtracting the first visible position. For
     * example, with first visible 5, position 7 is child 2. It returns null when the row is
     * outside the visible range or the list is missing.
     */
    private View getCellFrame(int position) {
        ListView listView = getListView();
        if (listView != null
                && listView.getFirstVisiblePosition() <= position
                && position <= listView.getLastVisiblePosition()) {
            View cell = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (cell != null) {
                return cell.findViewById(R.id.cell_frame_1);
            }
        }
        return null;
    }

    /**
     * Cancelling first leaves at most one pending pair, so each interaction pushes both hides a
     * full 3000 ms later.
     */
    public void scheduleHide() {
        cancelHide();
        if (hideHandler != null) {
            // Hide the chrome and the menu button after a delay
            Message msg = hideHandler.obtainMessage(CHROME_HIDE);
            hideHandler.sendMessageDelayed(msg, 3000L);
            msg = hideHandler.obtainMessage(MENU_BUTTON_HIDE);
            hideHandler.sendMessageDelayed(msg, 3000L);
        }
    }

    public void cancelHide() {
        hideHandler.removeMessages(CHROME_HIDE);
        hideHandler.removeMessages(MENU_BUTTON_HIDE);
    }

    /**
     * Hides the chrome at once but shows the menu button, so only the button waits for the timer.
     */
    public void resetAutoHide() {
        setChromeVisible(false);
        setMenuButtonVisible(true);
        scheduleHide();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.table_drawer;
    }

    @Override
    public void onItemClick(int position, View v, TableRow tableRow) {
        // bindCell in the table adapter calls this for every bound cell, so recycled cells get the
        // right style. Binding the selected cell therefore also scrolls the list toward it.
        boolean selected = position == readerHandler.selectedIndex;
        updateCellState(v, tableRow, selected);
        if (selected && getListView() != null) {
            getListView().smoothScrollToPosition(position);
        }
    }

    @Override
    public void onCellTouch(View cellFrame, MotionEvent event) {}

    /**
     * The pager adapter calls this once the selected row's content is in place. A row without a
     * handler changes nothing, and a handler without title text sets an empty action bar title.
     */
    @Override
    public void onRowSelected(TableRow row) {
        if (row.getHandler() == null) {
            return;
        }
        BrowserContentHandler contentHandler = (BrowserContentHandler) row.getHandler();
        String title = (StringUtil.hasText(contentHandler.title) ? contentHandler.title : "");
        setActionBarTitle(title);
        if (shareData != contentHandler.sharingData) {
            shareData = contentHandler.sharingData;
            updateShareMenu();
        }
    }

    /**
     * Applies the requested chrome state, then restarts the timer so a shown chrome hides again.
     */
    @Override
    public void onChromeToggle(boolean visible) {
        setChromeVisible(visible);
        scheduleHide();
    }

    /**
     * Does nothing when the host is not a FullscreenFragmentActivity.
     */
    public void setChromeVisible(boolean visible) {
        if (getActivity() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity) getActivity()).setChromeVisible(visible);
        }
    }

    @Override
    public void populate() {
        // Set before super.populate so the list opens near the selection: index 3 of 12 rows
        // gives 0.25. With no rows the float division gives NaN or Infinity, not an exception.
        scrollFraction = 1f * readerHandler.selectedIndex / readerHandler.tableRows.size();
        super.populate();

        ReaderPagerAdapter pagerAdapter = new ReaderPagerAdapter(getActivity(), readerHandler);
        pagerAdapter.setListener(this);
        ViewPager pager = (ViewPager) findView(R.id.viewPager);
        // setCurrentItem runs before the page change listener is added, so the initial jump to the
        // selection does not fire onPageSelected or mark rows read.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(readerHandler.selectedIndex, false);
        pager.addOnPageChangeListener(createPageChangeListener());
        View menuButton = findView(R.id.drawer_menu_button);
        if (menuButton != null) {
            // Menu button clicks go to onClick, which tells them apart from cell clicks through
            // isClickAllowed.
            menuButton.setOnClickListener(this);
        }

        if (rootView instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) rootView;
            // Locked closed, swipes cannot open the drawer, but openDrawer and closeDrawers still
            // can. So only the menu button opens it, and only back presses and cell clicks close
            // it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            // The shadow is placed on the right edge to match the drawer's Gravity.RIGHT.
            drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerOpen = false;
                    AppMenu.setOpen(getActivity(), false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerOpen = true;
                    AppMenu.setOpen(getActivity(), true);
                }
            });
            drawerLayout.setFocusableInTouchMode(false);
            // Reopens the drawer after a view rebuild if the listener last saw it open.
            if (drawerOpen) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else {
            drawerLayout = null;
        }

        // In landscape the chrome starts hidden. Portrait leaves it as the activity had it.
        boolean isLandscape = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            setChromeVisible(false);
        }
    }

    /**
     * No adapter is set when there are no rows. The fragment is both the cell click listener,
     * which goes to onClick, and the item listener, which goes to onItemClick.
     */
    @Override
    protected void setRowAdapter() {
        if (readerHandler.tableRows != null) {
            tableAdapter = new ReaderTableAdapter<>(getActivity(), getListView(), this, GlideApp.with(this), getColumnCount(), readerHandler.tableRows);
            tableAdapter.setItemClickListener(this);
            setAdapter(tableAdapter);
        }
    }

    @Override
    public void onUserInteraction() {
        setMenuButtonVisible(true);
        scheduleHide();
    }

    /**
     * Consumes the back press only to close an open right drawer. Returning false lets the caller
     * handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cell clicks carry their TableRow in the view tag. A click on the already selected row only
     * closes the drawer.
     */
    @Override
    public void onClick(View view) {
        if (isClickAllowed(view)) {
            TableRow row = (TableRow) view.getTag();
            int clickedIndex = readerHandler.tableRows.indexOf(row);
            if (clickedIndex != readerHandler.selectedIndex) {
                int prevSelectedIndex = readerHandler.selectedIndex;
                markItemRead(prevSelectedIndex);
                readerHandler.selectedIndex = clickedIndex;
                readerHandler.setItemRead(row);
                onItemClick(readerHandler.selectedIndex, view, row);
                if (tableAdapter != null) {
                    ViewPager viewPager = (ViewPager) findView(R.id.viewPager);
                    if (viewPager != null) {
                        // A neighbouring page animates, for example from 2 to 3. A longer jump,
                        // for example from 2 to 6, switches without animation.
                        if (Math.abs(readerHandler.selectedIndex - prevSelectedIndex) > 1) {
                            viewPager.setCurrentItem(clickedIndex, false);
                        } else {
                            viewPager.setCurrentItem(clickedIndex);
                        }
                    }
                    lastClickTime -= 1500L;
                }
            }
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
        } else if (view.getId() == R.id.drawer_menu_button) {
            if (drawerLayout != null) {
                cancelHide();
                setChromeVisible(false);
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share provider is built from whatever shareData onRowSelected last stored, which may
        // be null before any row is selected.
        TCAShareActionProvider.setup(getActivity(), menu, shareData, createShareListener());
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.table_drawer_background;
    }

    /**
     * Hides both the chrome and the menu button once the selected page's content URL finishes
     * loading, unless sharing has been used.
     */
    @Override
    public void onPageLoaded() {
        if (shareActive) {
            return;
        }
        setChromeVisible(false);
        setMenuButtonVisible(false);
    }

    /**
     * Flips visibility against the activity's current fullscreen state, then schedules a hide so
     * shown chrome goes away again after 3000 ms.
     */
    @Override
    public void onToggleFullscreen() {
        boolean visible = !isFullscreen();
        setChromeVisible(visible);
        setMenuButtonVisible(visible);
        scheduleHide();
    }
}
