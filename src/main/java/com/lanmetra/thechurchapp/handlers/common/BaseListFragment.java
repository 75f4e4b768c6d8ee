/*
 * Drives a handler's list screen through loading: once the view exists, it either starts the
 * ContentHandler's feed load, with itself as the load listener, or populates at once. populate()
 * then runs from onLoadFinished on success, or directly when no load was started; a failed load
 * shows a toast instead. Subclasses supply the row layout, populate() and item clicks, and call
 * refreshListView() to redraw and jump to scrollFraction.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * Fragment of a handler's list screen, whose list is android.R.id.list. When the view is made,
 * the handler's feed is loaded if needed, then populate() runs.
 */
public class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener, ContentHandler.LoadListener {
    protected ContentHandler handler;
    protected ListView listView;
    /** Where in the list (0..1) to open, set before populate(). */
    protected float scrollFraction;

    public BaseListFragment() {
    }

    @SuppressLint("ValidFragment")
    public BaseListFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        // Only ContentHandlers have feeds; for any other handler this stays null, and
        // onViewCreated then neither loads nor populates.
        handler = navigationHandler instanceof ContentHandler ? (ContentHandler) navigationHandler : null;
    }

    public int getRowLayoutResId() {
        return 0;
    }

    protected int getColumnCount() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout must hold a ListView with id android.R.id.list; setAdapter, showList and the
        // other list calls use it without a null check.
        listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldLoadData()) {
            loadIfNotPending();
        } else if (handler != null) {
            populate();
        }
    }

    /**
     * True only for a ContentHandler with a feed source whose download has not completed, so a
     * failed earlier download is tried again.
     */
    protected boolean shouldLoadData() {
        return handler != null && !handler.hasData() && handler.getFeedSource() != null;
    }

    /**
     * Loads the handler's feed unless a load is already running; populate() follows it.
     */
    public void loadIfNotPending() {
        // Set before the state check so that a download already running still reports to this
        // fragment when it ends; handler must be non-null here.
        handler.loadListener = this;
        // While DOWNLOADING nothing more happens here and populate() waits for onLoadFinished;
        // loadData() returns false only without a feed source, and the screen is then populated
        // with what it has.
        if (handler.dataState != DownloadStateHolder.DataState.DOWNLOADING && !handler.loadData()) {
            populate();
        }
    }

    @Override
    public void onLoadFinished(ContentHandler loaded, boolean success) {
        // The callback can arrive after the view was destroyed, or for a handler this fragment no
        // longer shows.
        if (getView() == null || loaded != handler) {
            return;
        }
        if (success) {
            populate();
        } else {
            Toast.makeText(getActivity(), R.string.error_default_title, Toast.LENGTH_SHORT).show();
        }
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void prepareListView() {
        listView.setOnItemClickListener(this);
    }

    public void setHeaderTitle(String title) {
        setActionBarTitle(title);
    }

    /**
     * Redraws the rows and scrolls to scrollFraction of the list.
     */
    public void refreshListView() {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        // Fractions outside (0,1] leave the scroll position alone; e.g. 0.25 of a 40-row adapter
        // selects row 10.
        if (adapter != null && scrollFraction > 0 && scrollFraction <= 1) {
            listView.setSelection((int) (scrollFraction * adapter.getCount()));
        }
    }

    public void onContentLoaded() {
        showList();
    }

    public void showList() {
        listView.setVisibility(View.VISIBLE);
    }

    protected int toDataPosition(int position) {
        return position;
    }

    public void updateShareMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onCellTouch(View cellFrame, MotionEvent event) {
    }
}
