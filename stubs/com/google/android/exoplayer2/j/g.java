/* Stand-in for the media engine's track group array: a = length, a(i) = group i. */
package com.google.android.exoplayer2.j;

import java.util.List;

public class g {
    public final int a;
    private final List<f> groups;

    public g(List<f> groups) {
        this.groups = groups;
        this.a = groups.size();
    }

    public f a(int index) {
        return groups.get(index);
    }
}
