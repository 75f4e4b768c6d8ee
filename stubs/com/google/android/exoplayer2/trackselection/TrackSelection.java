/* Stand-in for the media engine's track selection: getSelectedFormat() = its format. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public class TrackSelection {
    private final Format format;

    public TrackSelection(Format format) {
        this.format = format;
    }

    public Format getSelectedFormat() {
        return format;
    }
}
