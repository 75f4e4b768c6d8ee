package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.handlers.common.BaseFragment;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * Shows the page of a `BrowserHandler` in the layout's WebView (R.id.webview). A subclass that
 * drives its page with scripts sets `configured` before `populate`: the page then gets
 * JavaScript, `jsManager` and the listener of `createJsListener()`. Callback URLs that
 * `resolveCallbackClass` knows are parsed (JSON in their "data" parameter) and handed to
 * `handleCallbackContent` instead of being loaded.
 */
public class BrowserFragment extends BaseFragment {
    private WebView webView;
    protected JsManagerCompat jsManager;
    /** Set by a subclass whose page is driven by scripts. */
    protected boolean configured = false;
    /** True once the options menu has been built. */
    protected boolean menuPrepared = false;

    public BrowserFragment() {
    }

    @SuppressLint("ValidFragment")
    public BrowserFragment(NavigationHandler handler) {
        super(handler);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (navigationHandler instanceof BrowserHandler) {
            populate();
        }
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void populate() {
        webView = (WebView) findView(R.id.webview);
        if (configured) {
            webView.getSettings().setJavaScriptEnabled(true);
            jsManager = new JsManagerCompat(webView);
            JsManagerCompat.JsMessageListener listener = createJsListener();
            if (listener != null) {
                jsManager.addListener(listener);
            }
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }
        });

        webView.loadUrl(((BrowserHandler) navigationHandler).getPageUrl());
        if (menuPrepared) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Parses a callback URL into the class `resolveCallbackClass` gives; false lets the WebView
     * load any other URL.
     */
    private boolean handleUrl(Uri url) {
        Class callbackClass = resolveCallbackClass(url);
        if (callbackClass == null) {
            return false;
        }
        try {
            String data = url.getQueryParameter("data");
            handleCallbackContent((BrowserHandler.CallbackContent) new Gson().fromJson(data, callbackClass));
        } catch (JsonParseException e) {
            Log.e("BrowserFragment", e.toString());
        }
        return true;
    }

    /** The class a callback URL is parsed into, or null when the URL is no callback. */
    protected Class resolveCallbackClass(Uri callbackUrl) {
        return null;
    }

    /** Applies a page's callback; true when there was content to apply. */
    protected boolean handleCallbackContent(BrowserHandler.CallbackContent callbackContent) {
        return callbackContent != null;
    }

    protected JsManagerCompat.JsMessageListener createJsListener() {
        return null;
    }

    /** Sets up the views around the page: toolbar and chrome. */
    public void initViews() {
        setupToolbar();
        setChromeVisible(true);
    }

    /** Shows the handler's title and the subtitle in the action bar. */
    protected void setupToolbar() {
        ActionBar actionBar = getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
        if (actionBar != null) {
            if (navigationHandler instanceof ContentHandler) {
                actionBar.setTitle(((ContentHandler) navigationHandler).title);
            }
            actionBar.setSubtitle(getSubtitle());
        }
    }

    /** Shows or hides the screen's chrome around the page; a plain page has none of its own. */
    public void setChromeVisible(boolean visible) {
    }

    protected String getSubtitle() {
        return null;
    }

    public boolean isPullToRefreshEnabled() {
        return true;
    }

    /** Called when the page's screen closes. */
    protected void onEditorClosed() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuPrepared = true;
    }

    @Override
    public void onDestroyView() {
        onEditorClosed();
        super.onDestroyView();
    }
}
