package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * Watches the reader's page WebViews for taps: a single tap toggles the screen chrome, a double
 * tap flips the host's fullscreen state. Both are reported to the ContentLoadListener.
 */
public class ContentWebLoader {

    public interface ContentLoadListener {
        void onChromeToggle(boolean visible);

        void onToggleFullscreen();
    }

    private final Context context;
    private final ContentLoadListener listener;
    private final GestureDetector gestureDetector;
    private boolean chromeVisible = false;

    public ContentWebLoader(Context context, WebView webView, ContentLoadListener listener) {
        this.context = context;
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                chromeVisible = !isChromeShowing();
                if (ContentWebLoader.this.listener != null) {
                    ContentWebLoader.this.listener.onChromeToggle(chromeVisible);
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (ContentWebLoader.this.context instanceof FullscreenFragmentActivity) {
                    FullscreenFragmentActivity activity = (FullscreenFragmentActivity) ContentWebLoader.this.context;
                    activity.setChromeVisible(activity.isFullscreen());
                }
                if (ContentWebLoader.this.listener != null) {
                    ContentWebLoader.this.listener.onToggleFullscreen();
                }
                return true;
            }
        });
        setWebView(webView);
    }

    /**
     * Binds the newest page's WebView; pages bound before keep reporting, so any page shown can
     * toggle the chrome.
     */
    public void setWebView(WebView webView) {
        if (webView != null) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
    }

    /** The chrome is the host activity's action bar; without one the last reported state counts. */
    private boolean isChromeShowing() {
        if (context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (actionBar != null) {
                return actionBar.isShowing();
            }
        }
        return chromeVisible;
    }
}
