/* Stand-in for the media engine's subtitle cue: a = its text. */
package com.google.android.exoplayer2.i;

public class b_2 {
    public final CharSequence a;

    public b_2(CharSequence text) {
        this.a = text;
    }
}
