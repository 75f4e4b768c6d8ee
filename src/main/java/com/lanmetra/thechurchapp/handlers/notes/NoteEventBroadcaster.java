package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * Tells other screens that a note was deleted or updated: a local "noteEvent" broadcast with the
 * event type ("noteEventType") and the note ("noteEventNote").
 */
public class NoteEventBroadcaster {
    public enum NoteEventType {
        NONE, DELETE, UPDATE
    }

    private final NoteHandler note;
    private final NoteEventType type;

    /**
     * The event type follows the upload item's operation.
     */
    public NoteEventBroadcaster(NoteHandler note, AsyncDataUploader.UploadItem uploadItem) {
        this.note = note;
        String operation = uploadItem.operation;
        this.type = "DELETE".equals(operation) ? NoteEventType.DELETE : "UPDATE".equals(operation) ? NoteEventType.UPDATE : NoteEventType.NONE;
    }

    public void broadcast() {
        Intent intent = new Intent("noteEvent");
        intent.putExtra("noteEventType", type);
        intent.putExtra("noteEventNote", note);
        LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
    }
}
