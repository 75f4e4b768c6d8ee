/*
 * Stand-in for the media engine's player (the engine is not rebuilt). It has no
 * decoder: prepare asks the backend for the media URL (an HTTP HEAD, or a file check for a local file)
 * on a background thread and reports ready when the media is there, an error when it is not. It keeps
 * the surface and the listeners it is given, keeps a play clock for the position, and reports the
 * text tracks (e.g. a text/vtt caption) of the media it was given.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    /** Video listener: first frame rendered, video size changed. */
    public interface VideoListener {
        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Preparation result for the owner of the player. */
    public interface Listener {
        void onPrepared();

        void onError(IOException error);
    }

    private final List<VideoListener> videoListeners = new ArrayList<>();
    private final List<TextRenderer.Output> textOutputs = new ArrayList<>();
    private SurfaceView surfaceView;
    private TrackSelectionArray tracks;
    private int generation;
    private boolean playing;
    private long positionMs, startedAt;

    /** Prepares the media at url (with its side text tracks) from positionMs; answers on the main thread. */
    public void prepare(final String url, final List<String> textTrackUrls, long positionMs, final Listener listener) {
        final int current = ++generation;
        this.tracks = null;
        this.playing = false;
        this.positionMs = positionMs;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    check(url);
                } catch (IOException e) {
                    error = e;
                }
                final IOException result = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != generation) {
                            return;
                        }
                        if (result != null) {
                            listener.onError(result);
                            return;
                        }
                        List<TrackSelection> selections = new ArrayList<>();
                        selections.add(new TrackSelection(new Format(mimeType(url))));
                        for (String textUrl : textTrackUrls) {
                            selections.add(new TrackSelection(new Format(mimeType(textUrl))));
                        }
                        tracks = new TrackSelectionArray(selections);
                        listener.onPrepared();
                    }
                });
            }
        }).start();
    }

    private static void check(String url) throws IOException {
        if (url == null) {
            throw new IOException("no media");
        }
        if (url.startsWith("file:")) {
            if (!new File(URI.create(url)).isFile()) {
                throw new IOException("missing " + url);
            }
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String mimeType(String url) {
        String name = url.toLowerCase();
        if (name.endsWith(".vtt")) {
            return "text/vtt";
        }
        if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return null;
    }

    /** Track selections of the prepared media; null until prepared. */
    public TrackSelectionArray getCurrentTrackSelections() {
        return tracks;
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playing) {
            return;
        }
        positionMs = getCurrentPosition();
        startedAt = System.currentTimeMillis();
        playing = play;
    }

    public long getCurrentPosition() {
        return playing ? positionMs + System.currentTimeMillis() - startedAt : positionMs;
    }

    public void seekTo(long ms) {
        positionMs = ms;
        startedAt = System.currentTimeMillis();
    }

    /** Stops playback and drops the prepared media. */
    public void stop() {
        generation++;
        playing = false;
        tracks = null;
    }

    public void setVideoSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    public void clearVideoSurfaceView(SurfaceView view) {
        if (surfaceView == view) {
            surfaceView = null;
        }
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void addTextOutput(TextRenderer.Output output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextRenderer.Output output) {
        textOutputs.remove(output);
    }
}
