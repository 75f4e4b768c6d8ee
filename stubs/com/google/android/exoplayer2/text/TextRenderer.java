/* Stand-in for the media engine's text renderer; only its Output interface (cues) is used. */
package com.google.android.exoplayer2.text;

import java.util.List;

public class TextRenderer {
    public interface Output {
        void onCues(List<Cue> cues);
    }
}
