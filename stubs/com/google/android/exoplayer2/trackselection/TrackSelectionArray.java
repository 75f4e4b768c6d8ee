/* Stand-in for the media engine's track selection array: length, get(i) = selection i. */
package com.google.android.exoplayer2.trackselection;

import java.util.List;

public class TrackSelectionArray {
    public final int length;
    private final List<TrackSelection> selections;

    public TrackSelectionArray(List<TrackSelection> selections) {
        this.selections = selections;
        this.length = selections.size();
    }

    public TrackSelection get(int index) {
        return selections.get(index);
    }
}
