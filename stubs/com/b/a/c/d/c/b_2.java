// Stand-in for the obfuscated name under which the app calls Glide's DrawableTransitionOptions;
// a(int) hands on to Glide's own DrawableTransitionOptions.withCrossFade(int).
package com.b.a.c.d.c;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class b_2 {
    public final DrawableTransitionOptions options;

    private b_2(DrawableTransitionOptions options) {
        this.options = options;
    }

    /** A cross-fade of the given duration in milliseconds. */
    public static b_2 a(int duration) {
        return new b_2(DrawableTransitionOptions.withCrossFade(duration));
    }
}
