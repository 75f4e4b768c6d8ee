/* Stand-in for the media engine's track group: f() = its format. */
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.j_2;

public class f {
    private final j_2 format;

    public f(j_2 format) {
        this.format = format;
    }

    public j_2 f() {
        return format;
    }
}
