/*
 * Builds note list rows on top of `InboxAdapter` and adds multi-select with a contextual action
 * mode. The `selected` flag array is indexed by item position. Toggling a row changes its
 * background and starts, refreshes or ends the support action mode. The action mode's delete item
 * calls `deleteSelected`, which queues a DELETE upload for each selected row, removes the row,
 * broadcasts a note event, sends the queue and reports the count in a toast.
 * `notifyDataSetChanged` creates a new selection array whenever the item count changes.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideRequests;

import java.util.List;

/**
 * An adapter that builds the note list rows for NoteListFragment
 */

public class NoteListAdapter<T> extends InboxAdapter<T> {
    public NoteListAdapter(Context context, GlideRequests imageRequests, int resource, List<T> objects) {
        super(context, imageRequests, resource, objects);

        // Sized to the initial list; `notifyDataSetChanged` resizes it whenever the count changes.
        selected = new boolean[objects.size()];
    }

    /**
     * Looks up the row's position; a row not in the list (index -1) counts as unselected. Resource
     * 0 removes the highlight background.
     */
    private void updateSelectionState(View view, TableRow row) {
        View container = view.findViewById(R.id.row_container);
        int index = getPosition((T)row);
        boolean isSelected = index >= 0 ? selected[index] : false;
        if (container != null) {
            container.setBackgroundResource(isSelected ? R.color.note_list_item_background_selected : 0);
        }
    }

    @Override
    protected void bindView(int position, View view, T item) {
        super.bindView(position, view, item);

        if (!(item instanceof TableRow)) {
            return;
        }

        TableRow row = (TableRow) item;
        updateSelectionState(view, row);

        TextView nameView = (TextView)view.findViewById(R.id.row_name);
        if (nameView != null) {
            ViewUtil.applyStyle(nameView, R.style.NoteListRowTitle);
            nameView.setSingleLine();
        }

        TextView altView = (TextView)view.findViewById(R.id.row_alt);
        if (altView != null) {
            ViewUtil.applyStyle(altView, R.style.NoteListRowAlt);

            // Rows with both a title and a date get 2 preview lines; a row missing either gets 3.
            int maxLines = StringUtil.hasText(row.getName()) && row.getDate() != null ? 2 : 3;
            altView.setSingleLine(false);
            altView.setMaxLines(maxLines);
        }

        View dateView = view.findViewById(R.id.row_date);
        ViewUtil.applyStyle(dateView, R.style.NoteListRowDate);
    }

    public void toggleSelection(View view) {
        if (view == null) {
            return;
        }

        // The view's tag must hold its `TableRow`; untagged views are ignored.
        if (view.getTag() == null) {
            return;
        }

        TableRow row = (TableRow)view.getTag();

        int index = getPosition((T)row);
        // Positions outside the flag array are ignored, so a stale view cannot write past its end.
        if (index >= 0 && index < selected.length) {
            selected[index] = !selected[index];
            updateSelectionState(view, row);

            if (getSelectedCount() > 0) {
                // The first selection starts the action mode when the context is a
                // `FragmentHostActivity`; later toggles invalidate it so `onPrepareActionMode`
                // updates the count in the title.
                if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                    final ActionModeCallback callback = new ActionModeCallback(this);
                    actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(callback);
                }
                else if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
            else {
                // Clearing the last selection leaves selection mode.
                resetSelectionMode();
            }
        }
    }

    public void deleteSelected() {
        // Stops each `remove` from refreshing the list; the single `notifyDataSetChanged` after
        // the loop does it, and also resizes `selected` and resets selection mode.
        setNotifyOnChange(false);

        // note: loop goes from last index to first index because we are removing from collection while looping
        // and removing from the end first keeps array indexes independent of previously removed items
        int deleteCount = 0;
        for (int i = getCount() - 1; i >= 0; i--) {
            if (selected[i]) {
                TableRow tableRow = (TableRow)getItem(i);
                AsyncDataUploader.UploadItem uploadItem = new AsyncDataUploader.UploadItem();
                uploadItem.providerId = tableRow.getHandler().authProviderId;
                uploadItem.feedSource = tableRow.getHandler().getFeedSource();
                uploadItem.operation = "DELETE";
                // Notes are identified by their `sapId`; any other row uses its feed source as the
                // item id.
                uploadItem.itemId = tableRow.getHandler() instanceof NoteHandler ? ((NoteHandler) tableRow.getHandler()).sapId : uploadItem.feedSource;
                uploadItem.itemType = 3;
                AsyncDataUploader.getInstance().queueItem(uploadItem);
                remove((T)tableRow);

                // broadcast delete event to any other views that may be updated; a row that is no
                // note is sent without one, which receivers ignore
                final NoteEventBroadcaster broadcaster = new NoteEventBroadcaster(tableRow.getHandler() instanceof NoteHandler ? (NoteHandler)tableRow.getHandler() : null, uploadItem);
                broadcaster.broadcast();
                deleteCount++;
            }
        }

        // Sends the whole queue once, after all deletions have been queued.
        AsyncDataUploader.transmitQueuedItems(); // push item deletions to server

        notifyDataSetChanged();

        final Resources resources = getContext().getResources();
        String toastMessage = null;
        // One deletion uses the single-note message; more fill the count into the multiple message
        // (3 gives that mask with 3). Zero shows no toast.
        if (deleteCount == 1) {
            toastMessage = resources.getString(R.string.notes_delete_one);
        }
        else if (deleteCount > 1) {
            final String toastMessageMask = resources.getString(R.string.notes_delete_multiple);
            toastMessage = String.format(toastMessageMask, deleteCount);
        }

        if (toastMessage != null) {
            Toast toast = Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected int getThumbnailWidth() {
        // The thumbnail is square: width and height both come from the width dimension.
        return getDimensionPx(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailHeight() {
        return getDimensionPx(R.dimen.notes_row_thumbnail_width);
    }

    @Override
    public void notifyDataSetChanged() {
        // keep the selection states in sync with the list size
        if (selected.length != getCount()) {
            // The new array is all false. For example, deleting 2 of 5 rows gives count 3 against
            // length 5, so a 3-element array is made and selection mode is reset. Changes that
            // keep the count keep the existing flags.
            selected = new boolean[getCount()];
            resetSelectionMode();
        }

        super.notifyDataSetChanged();
    }

    /**
     * Shows the selected count in the title, for example "2 Selected", and sends the delete item
     * to `deleteSelected`. Closing the mode clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private NoteListAdapter adapter;

        public ActionModeCallback(NoteListAdapter adapter) {
            this.adapter = adapter;
        }

        private void updateTitle(ActionMode mode) {
            int count = adapter.getSelectedCount();
            String title = String.format("%d Selected", count);
            mode.setTitle(title);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menuitem_delete) {
                adapter.deleteSelected();
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.note_list_editmode, menu);
            updateTitle(mode);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Closing the action mode by any route clears the selection.
            adapter.resetSelectionMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called after `invalidate`, so the title follows the current selection count.
            updateTitle(mode);
            return true;
        }
    }
}
