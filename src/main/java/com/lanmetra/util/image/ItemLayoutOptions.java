package com.lanmetra.util.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

/** The app's image loader: Glide's RequestManager under the link names the app calls. */
public class ItemLayoutOptions {
    private final RequestManager requests;

    public ItemLayoutOptions(RequestManager requests) {
        this.requests = requests;
    }

    public Request load(String url) {
        return new Request(requests.load(url));
    }

    public Request b(String url) {
        return load(url);
    }

    public void clear(ImageView view) {
        requests.clear(view);
    }

    /** One image request: c() centre-crop, a(int) placeholder, a(Transformation) transform, b(..) transition, a(ImageView) into. */
    public static class Request {
        private RequestBuilder<Drawable> builder;
        private boolean centerCrop;
        private int placeholderResId;
        private Transformation<Bitmap> transformation;

        Request(RequestBuilder<Drawable> builder) {
            this.builder = builder;
        }

        public Request c() {
            centerCrop = true;
            return this;
        }

        public Request a(int placeholderResId) {
            this.placeholderResId = placeholderResId;
            return this;
        }

        public Request a(Transformation<Bitmap> transformation) {
            this.transformation = transformation;
            return this;
        }

        public Request b(com.b.a.c.d.c.b_2 transition) {
            builder = builder.transition(transition.options);
            return this;
        }

        /** Starts loading into the view; centre-crop runs before the transformation when both are asked. */
        public void a(ImageView view) {
            RequestOptions options = new RequestOptions();
            if (placeholderResId != 0) {
                options = options.placeholder(placeholderResId);
            }
            if (centerCrop && transformation != null) {
                options = options.transforms(new CenterCrop(), transformation);
            }
            else if (centerCrop) {
                options = options.centerCrop();
            }
            else if (transformation != null) {
                options = options.transform(transformation);
            }
            builder.apply(options).into(view);
        }
    }
}
