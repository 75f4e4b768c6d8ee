/*
 * Shows the user's notes as a table with a create button, an empty state and multi-select through
 * long-press. A local "noteEvent" broadcast receiver keeps the list current: a delete event
 * removes the row with the matching `sapId`, and an update event reloads the data behind a sync
 * dialog. When the list is not visible, an event only marks the data NOT_LOADED and sets
 * `pendingReload`. `pendingReload` makes the next `loadIfNotPending` skip the superclass load
 * once, and `shouldLoadData` asks for a load whenever the data is NOT_LOADED and the handler is
 * authorized. The receiver is registered in `onCreate` and unregistered in `onDestroy`.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.DownloadStateHolder.DataState;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFeaturedFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.Utils;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideApp;

/**
 * Shows a table of notes -- along with the ability to create a new one.
 */

public class NoteListFragment extends TableFeaturedFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Created in `setRowAdapter`; click handling and selection go through it.
     */
    private NoteListAdapter adapter = null;
    private NoteListHandler noteListHandler = null;
    /**
     * Created on first use and reused, so one dialog is shown and dismissed.
     */
    private ProgressDialog syncDialog = null;
    /**
     * Set by update events or by events that arrive while hidden; cleared by the next
     * `loadIfNotPending` whether or not it loaded.
     */
    private boolean pendingReload = false;

    private BroadcastReceiver noteEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NoteEventBroadcaster.NoteEventType noteEventType = (NoteEventBroadcaster.NoteEventType) intent.getSerializableExtra("noteEventType");
            // NONE events, events without a note and events reaching a fragment that the system
            // re-created without its handler are ignored.
            if (noteEventType == NoteEventBroadcaster.NoteEventType.NONE) {
                return;
            }

            final NoteHandler note = intent.getParcelableExtra("noteEventNote");
            if (note != null && noteListHandler != null) {
                if (isVisible()) {
                    if (noteEventType == NoteEventBroadcaster.NoteEventType.DELETE) {
                        // find row index matching note SAP ID
                        int rowIndex = -1;
                        // Takes the first row whose `NoteHandler` has an equal `sapId`; rows with
                        // other handler types are skipped.
                        for (int i = 0; i < noteListHandler.tableRows.size(); i++) {
                            TableRow row = noteListHandler.tableRows.get(i);
                            if (row.getHandler() instanceof NoteHandler) {
                                NoteHandler listNote = (NoteHandler)row.getHandler();
                                if (Utils.areEqual(listNote.sapId, note.sapId)) {
                                    rowIndex = i;
                                    break;
                                }
                            }
                        }

                        // When no row matches, nothing is removed but the list is still
                        // repopulated.
                        if (rowIndex != -1) {
                            noteListHandler.tableRows.remove(rowIndex);
                        }
                        populate();
                    }
                    else if (noteEventType == NoteEventBroadcaster.NoteEventType.UPDATE) {
                        // Marks the data stale and shows the sync dialog before loading;
                        // `populate` dismisses the dialog when the data is shown.
                        noteListHandler.dataState = DataState.NOT_LOADED;
                        pendingReload = true;
                        showSyncDialog(true);
                        noteListHandler.loadData();
                    }
                }
                else {
                    // mark notes as needing to be reloaded when view is visible again
                    pendingReload = true;
                    noteListHandler.dataState = DataState.NOT_LOADED;
                }
            }
        }
    };

    public NoteListFragment() {
    }

    public NoteListFragment(NavigationHandler handler) {
        super(handler);
        noteListHandler = (NoteListHandler)handler;
    }

    /**
     * Showing reuses the single dialog, which has the syncing message and no title. Hiding
     * dismisses it only if it is showing.
     */
    private void showSyncDialog(boolean visible) {
        if (syncDialog == null) {
            syncDialog = new ProgressDialog(getActivity());
            syncDialog.setMessage(getString(R.string.notes_syncing));
            syncDialog.setTitle(null);
        }

        if (visible) {
            syncDialog.show();
        }
        else if (syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
    }

    public void showEmptyState() {
        // Calls the superclass `showList` rather than this class's override, which would hide the
        // empty view again.
        super.showList();

        View emptyStateView = findView(R.id.emptyStateView);
        ViewUtil.setVisible(emptyStateView, true);

        View listView = findView(android.R.id.list);
        ViewUtil.setVisible(listView, false);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.notes;
    }

    @Override
    public int getRowLayoutResId() {
        return R.layout.notes_row;
    }

    @Override
    public void populate() {
        // Any sync dialog is dismissed before the rows are shown.
        showSyncDialog(false);

        // An empty row list shows the empty state instead of the table; without a handler the
        // superclass populates.
        if (noteListHandler != null && noteListHandler.tableRows.size() <= 0) {
            showEmptyState();
        }
        else {
            super.populate();
        }
    }

    @Override
    public void showList() {
        super.showList();

        View emptyStateView = findView(R.id.emptyStateView);
        ViewUtil.setVisible(emptyStateView, false);

        View listView = findView(android.R.id.list);
        ViewUtil.setVisible(listView, true);
    }


    @Override
    public void loadIfNotPending() {
        // Skips the superclass load once after a reload has been flagged; the flag is cleared
        // either way.
        if (!pendingReload) {
            super.loadIfNotPending();
        }
        pendingReload = false;
    }

    @Override
    protected void setRowAdapter() {
        // Builds a new adapter over the handler's row list on each call; nothing happens while the
        // list is null.
        if (noteListHandler.tableRows != null) {
            adapter = new NoteListAdapter<>(getActivity(), GlideApp.with(this), this.getRowLayoutResId(), noteListHandler.tableRows);
            setAdapter(adapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in `onCreate`, not with the view, so events are still received while the list
        // is hidden; `onDestroy` unregisters it.
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(noteEventReceiver, new IntentFilter("noteEvent"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a handler the long-press, create-button and tint setup are skipped.
        if (noteListHandler == null) {
            return rootView;
        }

        if (listView != null) {
            listView.setOnItemLongClickListener(this);
        }

        FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.createNoteButton);
        if (noteListHandler.initItem != null) {
            fab.setContentDescription(noteListHandler.initItem.getName());
        }
        // The create button opens the handler's init item, or shows an error toast when there is
        // none.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteListHandler.initItem != null) {
                    NavigationHandler.navigate(noteListHandler.initItem, getActivity());
                }
                else {
                    Toast.makeText(NoteListFragment.this.getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
        int color = app.getTintColor();
        // The tint colour is used only when it is non-zero and contrasts with white, which keeps
        // the white icon readable.
        if (color != 0 && ColorUtils.hasContrast(color, Color.WHITE)) {
            // make fab color match app's color
            fab.setBackgroundTintList(ColorStateList.valueOf(color));
            fab.setColorFilter(Color.WHITE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(noteEventReceiver);
    }

    // allow list selection toggling when in select mode
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside selection mode a tap opens the row as usual.
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(view);
        }
        else {
            super.onItemClick(parent, view, position, id);
        }
    }

    // toggle selection of the long-pressed row
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggleSelection(view);
        // Returning true consumes the long-press, so a normal click does not follow it.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // drop rows whose deletion is still queued
        if (noteListHandler != null && noteListHandler.hasData()) {
            // The list is repopulated only when queued deletions actually removed rows.
            if (noteListHandler.removeQueuedDeletions()) {
                populate();
            }
        }
    }

    @Override
    protected boolean shouldLoadData() {
        // Also loads whenever the handler's data is NOT_LOADED and the handler is authorized,
        // which is the state note events leave behind.
        return super.shouldLoadData() || (noteListHandler != null && noteListHandler.dataState == DataState.NOT_LOADED && noteListHandler.isAuthorized());
    }
}
