package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Queues changes to user data (note deletions and edits) and sends them to the backend's "upload"
 * endpoint as one JSON array. Items stay queued until the backend has accepted them.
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
     * POSTs the queued items to <backend>upload on a background thread; on a 2xx answer they leave
     * the queue, otherwise they stay for the next call.
     */
    public static void transmitQueuedItems() {
        final List<UploadItem> items;
        synchronized (instance) {
            if (instance.queue.isEmpty()) {
                return;
            }
            items = new ArrayList<>(instance.queue);
        }
        final String url = TheChurchApp.getBackendUrl() + "upload";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new Gson().toJson(items).getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    if (status / 100 == 2) {
                        synchronized (instance) {
                            instance.queue.removeAll(items);
                        }
                    }
                } catch (Exception e) {
                    Log.e("AsyncDataUploader", e.toString());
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
