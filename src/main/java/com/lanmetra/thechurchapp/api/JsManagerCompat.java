package com.lanmetra.thechurchapp.api;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs scripts in a WebView's page and hands each result to the listener registered for the
 * script's message type.
 */
public class JsManagerCompat {
    public interface JsMessageListener {
        void onMessage(String message, String messageType);

        String[] getTypes();
    }

    private final WebView webView;
    private final Map<String, JsMessageListener> listeners = new HashMap<>();

    public JsManagerCompat(WebView webView) {
        this.webView = webView;
    }

    public void addListener(JsMessageListener listener) {
        for (String type : listener.getTypes()) {
            listeners.put(type, listener);
        }
    }

    /**
     * Evaluates the script; with a type, its result goes to that type's listener. A script that
     * returns a string gives the string itself, not its JSON form.
     */
    public void evaluate(String script, final String type) {
        webView.evaluateJavascript(script, type == null ? null : new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JsMessageListener listener = listeners.get(type);
                if (listener != null) {
                    String message = value != null && value.startsWith("\"") ? new Gson().fromJson(value, String.class) : value;
                    listener.onMessage(message, type);
                }
            }
        });
    }
}
