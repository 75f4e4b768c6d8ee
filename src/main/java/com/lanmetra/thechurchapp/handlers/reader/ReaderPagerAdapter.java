/*
 * Builds one page per row of the ReaderHandler. Each page inflates a layout with a WebView and a
 * spinner. If the row's content handler is not DOWNLOAD_COMPLETE, it requests the feed through
 * FeedManager first, and then loads the content URL with the handler's request headers. A
 * WebViewClient per page hides the spinner on the first finish, shows an error view on failure,
 * and sends later link taps to other apps. The listener hears onRowSelected when the selected
 * row's content is set up or its page becomes primary, and onPageLoaded when the selected row's
 * URL finishes.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.ErrorViews;
import com.lanmetra.thechurchapp.api.ContentWebLoader;
import com.lanmetra.thechurchapp.api.FeedListener;
import com.lanmetra.thechurchapp.api.FeedManager;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.DownloadStateHolder;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.RequestHeaders;
import com.lanmetra.util.ViewUtil;

import java.net.URL;
import java.util.Map;

public class ReaderPagerAdapter extends PagerAdapter {

    private Context context = null;
    private ReaderHandler handler = null;
    /**
     * Created on the first instantiateItem with the listener set at that moment. Each later page
     * calls setWebView, so it points at the most recently created WebView.
     */
    private ContentWebLoader contentLoader = null;
    private ReaderPageListener listener = null;

    public ReaderPagerAdapter(Context context, ReaderHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * A new client per page, so each WebView has its own pageLoaded flag.
     */
    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            // Only the first finish counts. Later finishes are ignored, and errors after it do not
            // add an error view.
            private boolean pageLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageLoaded) {
                    pageLoaded = true;
                    // The WebView's parent is the inflated page layout, which also holds the
                    // spinner.
                    ViewGroup container = (ViewGroup) view.getParent();
                    ProgressBar spinner = (ProgressBar) container.findViewById(R.id.reader_spinner_large);
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }
                    notifyIfSelectedLoaded(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!pageLoaded) {
                    showError((ViewGroup) view.getParent());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never follows a link itself: before the
                // first load finishes, link navigations are dropped; after it, they go to an
                // ACTION_VIEW activity, and a link that no app handles is dropped.
                if (pageLoaded) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("ReaderItemContentAdapter", "No app opens " + url);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Captures the requesting page's row and WebView, so a finished feed loads into that page even
     * if others were created since.
     */
    private FeedListener createFeedCallback(final TableRow row, final WebView webView) {
        return new FeedListener() {

            @Override
            public void FeedLoadError(Exception e) {
                // DOWNLOAD_FAILED lets a later instantiateItem request the feed again, because
                // only DOWNLOAD_COMPLETE skips the request.
                row.getHandler().dataState = DownloadStateHolder.DataState.DOWNLOAD_FAILED;
                showError((ViewGroup) webView.getParent());
                e.printStackTrace();
                Log.e("ReaderItemContentAdapter", "Feed Load Error: " + e.toString());
            }

            @Override
            public void FeedLoaded(String json, int statusCode, Map<String, String> headers) {
                try {
                    // A false parse result is treated like a load error, so the handler ends up
                    // DOWNLOAD_FAILED either way; FeedLoadError shows the error view.
                    boolean loadOkay = row.getHandler().parseJson(json);
                    if (loadOkay) {
                        row.getHandler().dataState = DownloadStateHolder.DataState.DOWNLOAD_COMPLETE;
                        loadContent(row, webView);
                    } else {
                        FeedLoadError(new Exception());
                    }
                } catch (Exception e) {
                    FeedLoadError(e);
                }
            }
        };
    }

    /**
     * Hides the spinner and adds a full-size error view as the last child, drawn over the page
     * content.
     */
    private void showError(ViewGroup container) {
        // Kill the progress bar.
        ProgressBar spinner = (ProgressBar) container.findViewById(R.id.reader_spinner_large);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        // Add the error view to the container
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View errorFrame = ViewUtil.inflate(R.layout.error, null, context);
        errorFrame.setLayoutParams(layout);
        ErrorViews.show(errorFrame, 0, R.string.error_default_title, R.string.error_default_text);
        container.addView(errorFrame);
    }

    /**
     * Fires onRowSelected only when the row is the current selection, so pages set up off-screen
     * stay silent.
     */
    private void notifySelected(TableRow row) {
        if (listener != null) {
            int index = handler.tableRows.indexOf(row);
            if (index == handler.selectedIndex) {
                listener.onRowSelected(row);
            }
        }
    }

    /**
     * Notifies only when the finished URL matches the selected row's content URL exactly as text.
     * A page finishing for another row does not count.
     */
    private void notifyIfSelectedLoaded(String url) {
        if (listener == null) {
            return;
        }
        // selectedIndex must be a valid index into tableRows, since get throws for -1 or any index
        // past the end.
        TableRow row = handler.tableRows.get(handler.selectedIndex);
        BrowserContentHandler contentHandler = (BrowserContentHandler) row.getHandler();
        if (!contentHandler.hasData()) {
            return;
        }
        URL contentUrl = contentHandler.getContentUrl();
        if (contentUrl == null) {
            return;
        }
        if (contentUrl.toExternalForm().equals(url)) {
            listener.onPageLoaded();
        }
    }

    /**
     * The URL is loaded only when the handler has data and a URL. notifySelected runs in either
     * case.
     */
    private void loadContent(TableRow row, WebView webView) {
        BrowserContentHandler contentHandler = (BrowserContentHandler) row.getHandler();
        if (contentHandler.hasData() && contentHandler.getContentUrl() != null) {
            Map<String, String> headers = RequestHeaders.toMap(contentHandler.getHttpURLConnectionOptions());
            webView.loadUrl(contentHandler.getContentUrl().toExternalForm(), headers);
        }
        notifySelected(row);
    }

    /**
     * Extends ContentLoadListener, so the same listener also goes to the ContentWebLoader.
     */
    public interface ReaderPageListener extends ContentWebLoader.ContentLoadListener {
        void onRowSelected(TableRow row);
        void onPageLoaded();
    }

    public void setListener(ReaderPageListener listener) {
        this.listener = listener;
    }

    /**
     * The object is the page ViewGroup returned by instantiateItem, so it is both the view to
     * remove and the place to find the WebView.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The removed page's WebView is not used again.
        ((WebView) ((ViewGroup) object).findViewById(R.id.webview)).destroy();
    }

    @Override
    public int getCount() {
        return handler.tableRows.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup itemView = (ViewGroup) ViewUtil.inflate(R.layout.reader_post_item_content, null, context);
        // Index 0 places the new page first in the container's child order.
        container.addView(itemView, 0);
        WebView webView = (WebView) itemView.findViewById(R.id.webview);
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (contentLoader != null) {
            contentLoader.setWebView(webView);
        } else {
            contentLoader = new ContentWebLoader(context, webView, listener);
        }
        TableRow row = handler.tableRows.get(position);
        BrowserContentHandler contentHandler = (BrowserContentHandler) row.getHandler();
        // A row without a handler gets an error page, and there is no state to update.
        if (contentHandler == null) {
            showError(itemView);
            return itemView;
        }
        URL contentUrl = contentHandler.getContentUrl();
        if (contentUrl == null) {
            // Marking the handler failed means a later instantiateItem retries, which reaches this
            // same check again.
            contentHandler.dataState = DownloadStateHolder.DataState.DOWNLOAD_FAILED;
            showError(itemView);
            return itemView;
        }
        // Any state other than DOWNLOAD_COMPLETE, including DOWNLOADING and DOWNLOAD_FAILED, starts
        // a feed request whose callback loads this page's WebView: a page built again for a row
        // whose request is still running would otherwise wait on a callback that loads the page
        // it replaced.
        boolean needsFeed = contentHandler.dataState != DownloadStateHolder.DataState.DOWNLOAD_COMPLETE;
        if (needsFeed) {
            // Set before the request so that a failure callback can overwrite it with
            // DOWNLOAD_FAILED.
            contentHandler.dataState = DownloadStateHolder.DataState.DOWNLOADING;
            FeedManager feedManager = FeedManager.getInstance();
            FeedListener callback = createFeedCallback(row, webView);
            feedManager.requestFeed(contentHandler.getFeedSource(), contentHandler.getHandlerName(), callback);
        } else {
            loadContent(row, webView);
        }
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        TableRow row = handler.tableRows.get(position);
        notifySelected(row);
    }
}
