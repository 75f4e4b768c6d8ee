/*
 * requestFeed builds the backend address plus "feed/" and the source, runs the GET on a cached
 * thread pool, and posts the body, the status and the first value of each header to the listener
 * on the main looper, or posts the exception instead. post runs on the caller's own thread and
 * blocks until the reply. Both read the backend address on each call.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Handler;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches feeds from the backend (GET &lt;backend&gt;feed/&lt;feedSource&gt;) on a background thread and
 * answers on the main thread. A status outside 2xx is reported as an error. Also posts JSON to the
 * backend for the uploads and the account changes.
 */
public class FeedManager {
    /**
     * Created on first use inside the synchronized getInstance, so two threads cannot make two
     * managers.
     */
    private static FeedManager instance;

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized FeedManager getInstance() {
        if (instance == null) {
            instance = new FeedManager();
        }
        return instance;
    }

    public void requestFeed(final String feedSource, String handlerName, final FeedListener listener) {
        final String address = TheChurchApp.getBackendUrl() + "feed/" + feedSource;
        // Made on the calling thread but bound to the main looper, so the listener is always
        // called on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    final int status = connection.getResponseCode();
                    // A status such as 404 throws here and reaches the listener through the catch
                    // below as an error "HTTP 404 for" the address.
                    if (status < 200 || status > 299) {
                        connection.disconnect();
                        throw new IOException("HTTP " + status + " for " + address);
                    }
                    final Map<String, String> headers = new HashMap<>();
                    for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                        // HttpURLConnection lists the status line under a null key, which is
                        // skipped; a header with several values keeps only its first.
                        if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                            headers.put(entry.getKey(), entry.getValue().get(0));
                        }
                    }
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    FileUtil.copy(connection.getInputStream(), content);
                    // The body is decoded as UTF-8 whatever charset the reply declares.
                    final String body = content.toString("UTF-8");
                    connection.disconnect();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.FeedLoaded(body, status, headers);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.FeedLoadError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the JSON body to &lt;backend&gt;path; returns the reply body, or null when the request failed.
     */
    public static byte[] post(String path, String body) {
        // With null as the refusal value, a refused request and an unreachable backend both give
        // null.
        return post(path, body, null);
    }

    /** As `post`, but a status outside 2xx (a refusal, not a failure to reach the backend) returns `refused`. */
    static byte[] post(String path, String body, byte[] refused) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(TheChurchApp.getBackendUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Integer division groups statuses: 201 gives 2 and passes, 404 gives 4 and returns
            // refused.
            if (connection.getResponseCode() / 100 != 2) {
                return refused;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            FileUtil.copy(connection.getInputStream(), reply);
            return reply.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Disconnects on success, refusal and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
