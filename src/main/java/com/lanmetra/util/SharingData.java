package com.lanmetra.util;

import android.content.Intent;

import com.google.gson.annotations.Expose;

/** What a row, post or note offers to share: text, a link and optionally the text as HTML. */
public class SharingData {
    @Expose
    public String text;
    @Expose
    public String url;
    public String html;

    public SharingData(String text, String url, String html) {
        this.text = text;
        this.url = url;
        this.html = html;
    }

    public boolean hasContent() {
        return StringUtil.hasText(text) || StringUtil.hasText(url);
    }

    /** An ACTION_SEND intent of type text/plain with the text followed by the link. */
    public Intent createIntent() {
        StringBuilder body = new StringBuilder();
        if (StringUtil.hasText(text)) {
            body.append(text);
        }
        if (StringUtil.hasText(url)) {
            body.append(body.length() > 0 ? "\n" : "").append(url);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        if (html != null) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        return intent;
    }
}
