package com.lanmetra.thechurchapp.handlers.notes;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One note, edited in the editor page (assets/note_editor.html). Edits and deletions are queued in
 * `AsyncDataUploader` for the note's feed and announced with a note event.
 */
public class NoteHandler extends BrowserHandler implements Parcelable {
    static final String EDITOR_PAGE = "file:///android_asset/note_editor.html";

    @Expose
    public String sapId;
    @Expose
    public String currentTitle;
    @Expose
    public String currentMarkdown;
    @Expose
    public Date createdDate;
    @Expose
    public Date updatedDate;
    /** "create" for the row that opens a new note. */
    @Expose
    public String command;

    @Override
    public Fragment createFragment() {
        return new NoteEditorFragment(this);
    }

    /** The editor page, with the title and markdown to edit as JSON in the fragment. */
    @Override
    public String getPageUrl() {
        String[] content = new String[] {currentTitle, currentMarkdown};
        return EDITOR_PAGE + "#" + Uri.encode(new Gson().toJson(content));
    }

    /** Delete and share are for saved notes, not for a note being created. */
    public boolean actionsEnabled() {
        return sapId != null && !"create".equals(command);
    }

    public void deleteItem() {
        send("DELETE", null);
    }

    /**
     * Takes the editor's {"title","markdown"} JSON; when either differs from the current note it
     * becomes the note's content and is uploaded. A new note gets its id here; a new note left
     * empty is not uploaded.
     */
    public void uploadEditedData(String json) {
        Map<?, ?> data;
        try {
            data = new Gson().fromJson(json, Map.class);
        } catch (JsonParseException e) {
            return;
        }
        if (data == null) {
            return;
        }
        String title = (String) data.get("title");
        String markdown = (String) data.get("markdown");
        if (sapId == null && StringUtil.isEmpty(title) && StringUtil.isEmpty(markdown)) {
            return;
        }
        if (Utils.areEqual(title, currentTitle) && Utils.areEqual(markdown, currentMarkdown)) {
            return;
        }
        currentTitle = title;
        currentMarkdown = markdown;
        updatedDate = new Date();
        if (sapId == null) {
            sapId = UUID.randomUUID().toString();
        }
        send("UPDATE", json);
    }

    private void send(String operation, String data) {
        AsyncDataUploader.UploadItem item = new AsyncDataUploader.UploadItem();
        item.providerId = authProviderId;
        item.feedSource = getFeedSource();
        item.operation = operation;
        item.itemId = sapId;
        item.itemType = 3;
        item.data = data;
        AsyncDataUploader.getInstance().queueItem(item);
        AsyncDataUploader.transmitQueuedItems();
        new NoteEventBroadcaster(this, item).broadcast();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sapId);
        out.writeString(currentTitle);
        out.writeString(currentMarkdown);
        out.writeLong(createdDate != null ? createdDate.getTime() : Long.MIN_VALUE);
        out.writeLong(updatedDate != null ? updatedDate.getTime() : Long.MIN_VALUE);
        out.writeString(command);
        out.writeString(feedSource);
        out.writeString(authProviderId);
    }

    public static final Creator<NoteHandler> CREATOR = new Creator<NoteHandler>() {
        @Override
        public NoteHandler createFromParcel(Parcel in) {
            NoteHandler note = new NoteHandler();
            note.sapId = in.readString();
            note.currentTitle = in.readString();
            note.currentMarkdown = in.readString();
            long created = in.readLong();
            long updated = in.readLong();
            note.createdDate = created != Long.MIN_VALUE ? new Date(created) : null;
            note.updatedDate = updated != Long.MIN_VALUE ? new Date(updated) : null;
            note.command = in.readString();
            note.feedSource = in.readString();
            note.authProviderId = in.readString();
            return note;
        }

        @Override
        public NoteHandler[] newArray(int size) {
            return new NoteHandler[size];
        }
    };

    /**
     * What the editor page reports in a note://callback URL: whether rich formatting and input are
     * active, and the formatting state at the cursor.
     */
    public static class CallbackContent extends BrowserHandler.CallbackContent {
        public boolean richFormattingEnabled;
        public boolean inputActive;
        public List<CallbackItem> callbackItems;
    }

    public static class CallbackItem {
        public Setting setting;
    }

    public static class Setting {
        public enum FeatureType {
            NONE, EMPHASIS, STRONG, ORDERED_LIST, UNORDERED_LIST
        }

        public FeatureType featureType;
        public String value;
    }
}
