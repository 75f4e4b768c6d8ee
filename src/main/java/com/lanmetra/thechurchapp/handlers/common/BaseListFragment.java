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
 * Fragment of a handler's list screen. The list is android.R.id.list or the first ListView of
 * the layout. When the view is made, the handler's feed is loaded if needed, then populate() runs.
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
        View list = view.findViewById(android.R.id.list);
        listView = list instanceof ListView ? (ListView) list : findListView(view);
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
        return view;
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    protected boolean shouldLoadData() {
        return handler != null && !handler.hasData() && handler.getFeedSource() != null;
    }

    /**
     * Loads the handler's feed unless a load is already running; populate() follows it.
     */
    public void loadIfNotPending() {
        handler.loadListener = this;
        if (handler.dataState != DownloadStateHolder.DataState.DOWNLOADING && !handler.loadData()) {
            populate();
        }
    }

    @Override
    public void onLoadFinished(ContentHandler loaded, boolean success) {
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
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void prepareListView() {
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
    }

    public void setHeaderTitle(String title) {
        setActionBarTitle(title);
    }

    /**
     * Redraws the rows and scrolls to scrollFraction of the list.
     */
    public void refreshListView() {
        ListAdapter adapter = listView != null ? listView.getAdapter() : null;
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        if (adapter != null && scrollFraction > 0 && scrollFraction <= 1) {
            listView.setSelection((int) (scrollFraction * adapter.getCount()));
        }
    }

    public void onContentLoaded() {
        showList();
    }

    public void showList() {
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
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
