/* Stand-in for the media engine's track format (obfuscated name "j"): f = the MIME type. */
package com.google.android.exoplayer2;

public class j_2 {
    public final String f;

    public j_2(String mimeType) {
        this.f = mimeType;
    }
}
