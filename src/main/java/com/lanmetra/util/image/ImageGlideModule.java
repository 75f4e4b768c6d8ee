package com.lanmetra.util.image;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Has Glide's annotation processor generate the app's image request API: GlideApp, GlideRequests, GlideRequest. */
@GlideModule
public final class ImageGlideModule extends AppGlideModule {
}
