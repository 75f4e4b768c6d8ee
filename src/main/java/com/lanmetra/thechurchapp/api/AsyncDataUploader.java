package com.lanmetra.thechurchapp.api;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues changes to user data (note deletions and edits) and sends them to the backend's "upload"
 * endpoint as one JSON array. Items stay queued only while the backend cannot be reached.
 */
public class AsyncDataUploader {
    private static final AsyncDataUploader instance = new AsyncDataUploader();

    private final List<UploadItem> queue = new ArrayList<>();

    public static AsyncDataUploader getInstance() {
        return instance;
    }

    public synchronized void queueItem(UploadItem item) {
        queue.add(item);
    }

    /**
     * Whether an item with this operation and item id is still waiting to be sent.
     */
    public synchronized boolean isQueued(String operation, String itemId) {
        for (UploadItem item : queue) {
            if (operation.equals(item.operation) && itemId != null && itemId.equals(item.itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * POSTs the queued items to <backend>upload on a background thread; on any answer, accepted or
     * refused, they leave the queue, otherwise they stay for the next call.
     */
    public static void transmitQueuedItems() {
        final List<UploadItem> items;
        synchronized (instance) {
            if (instance.queue.isEmpty()) {
                return;
            }
            items = new ArrayList<>(instance.queue);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FeedManager.post("upload", new Gson().toJson(items), new byte[0]) != null) {
                    synchronized (instance) {
                        instance.queue.removeAll(items);
                    }
                }
            }
        }).start();
    }

    /**
     * One change: DELETE, or UPDATE with the new content as a JSON string in `data`.
     */
    public static class UploadItem {
        public String providerId;
        public String feedSource;
        public String operation;
        public String itemId;
        public int itemType;
        public String data;
    }
}
