/* Stand-in for the media engine's text renderer; only its output interface a_2 (cues) is used. */
package com.google.android.exoplayer2.i;

import java.util.List;

public class k {
    public interface a_2 {
        void a(List<b_2> cues);
    }
}
