package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtil;

import java.util.Iterator;

/**
 * The user's notes: a table whose rows open notes, plus `initItem`, the row that opens a new note.
 * Sign-in is not part of this app: the notes feed says whether the user of its `authProviderId` is
 * signed in ("signedIn"), and that state is kept in the "auth" preferences.
 */
public class NoteListHandler extends TableHandler {
    @Expose
    public TableRow initItem;
    @Expose
    public Boolean signedIn;

    @Override
    public Fragment createFragment() {
        return new NoteListFragment(this);
    }

    private static SharedPreferences authState() {
        return TheChurchApp.getAppContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        if (signedIn != null && !StringUtil.isEmpty(authProviderId)) {
            authState().edit().putBoolean(authProviderId, signedIn).apply();
        }
    }

    /** True without an auth provider, else when the provider's user is signed in. */
    public boolean isAuthorized() {
        return StringUtil.isEmpty(authProviderId) || authState().getBoolean(authProviderId, false);
    }

    /**
     * Drops the rows of notes whose DELETE is still waiting in the upload queue; true when any
     * row was removed.
     */
    public boolean removeQueuedDeletions() {
        boolean removed = false;
        for (Iterator<TableRow> rows = tableRows.iterator(); rows.hasNext(); ) {
            TableRow row = rows.next();
            if (row.getHandler() instanceof NoteHandler
                    && AsyncDataUploader.getInstance().isQueued("DELETE", ((NoteHandler) row.getHandler()).sapId)) {
                rows.remove();
                removed = true;
            }
        }
        return removed;
    }
}
