/*
 * Full-size backdrop for the player screen: the current artwork, blurred and center-cropped, under
 * a color view filled from the player's tint. Both come from the MediaPlayerManager singleton and
 * are reloaded only after Idle or on entering Preparing, the same gating the album view and
 * activity use. In the layout editor, it inflates a preview and loads nothing.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideApp;
import com.lanmetra.util.image.transform.BlurTransformation;

public class MediaBackgroundView extends RelativeLayout {
    /**
     * Starts as Idle, so the first updateState during inflation always loads.
     */
    private PlayerState playerState = PlayerState.Idle;

    private ViewDataBinding binding;

    public MediaBackgroundView(Context context) {
        super(context);
        inflateLayout();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        if (isInEditMode()) {
            ViewUtil.inflatePreview(R.layout.media_background_view, this, getContext());
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.media_background_view, this, true);

        updateState();
    }

    private void loadBackgroundImage() {
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            final String url = MediaPlayerManager.getInstance().getArtworkUrl();
            // The placeholder shows until the blurred artwork arrives, with a 400 ms cross-fade; a
            // null URL leaves the load to Glide's handling of null models.
            GlideApp.with(getContext())
                    .load(url)
                    .centerCrop()
                    .placeholder(R.drawable.background_now_playing)
                    .transform(new BlurTransformation(getContext(), 20, 128))
                    .transition(DrawableTransitionOptions.withCrossFade(400))
                    .into(backgroundImage);
        }
    }

    private void updateColorView() {
        View colorView = findViewById(R.id.color_view);

        if (colorView != null) {
            String color = MediaPlayerManager.getInstance().getTintColor();

            // A null tint becomes fully transparent.
            int parsedColor = color != null ? ColorUtils.parseColor(color) : Color.TRANSPARENT;
            // Over artwork, the tint goes through withAlpha with 0.7 so the image shows through;
            // with no artwork URL, the parsed tint fills the view as is.
            colorView.setBackgroundColor(MediaPlayerManager.getInstance().getArtworkUrl() != null ? ColorUtils.withAlpha(parsedColor, 0.7f) : parsedColor);
        }
    }

    public void updateState() {
        PlayerState oldState = playerState;
        playerState = MediaPlayerManager.getInstance().getPlayerState();

        // For example, Paused to Playing changes nothing here, while Idle to Playing loads both
        // the image and the color.
        if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            loadBackgroundImage();
            updateColorView();
        }
    }
}
