package com.lanmetra.util.image;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

/** Hands out the image loader bound to a fragment's or a context's lifecycle. */
public class LayoutHelper {
    public static ItemLayoutOptions with(Fragment fragment) {
        return new ItemLayoutOptions(Glide.with(fragment));
    }

    public static ItemLayoutOptions with(Context context) {
        return new ItemLayoutOptions(Glide.with(context));
    }
}
