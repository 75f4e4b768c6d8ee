/*
 * Album card for the player screen. It shows the current item's artwork, tints a background view
 * from the player's tint color, and shows a download-state badge. All of its data comes from the
 * MediaPlayerManager singleton. updateState reloads the artwork and badge only after Idle or on
 * entering Preparing. PlaylistLibrary callbacks, registered while the view is attached, refresh
 * only the badge. In the layout editor, it inflates a preview and skips binding and listeners.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.image.GlideApp;
import com.lanmetra.util.image.transform.RoundedCornersTransformation;

public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener {
    /**
     * The last player state seen. It starts as Idle, so the first updateState always loads.
     */
    private PlayerState playerState = PlayerState.Idle;

    private ViewDataBinding binding;

    public MediaAlbumView(Context context) {
        super(context);
        inflateLayout();
    }

    public MediaAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MediaAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout() {
        // The preview path returns before binding, so binding stays null in edit mode.
        if (isInEditMode()) {
            ViewUtil.inflatePreview(R.layout.media_album_view, this, getContext());
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, and the initial content is loaded right away.
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.media_album_view, this, true);

        updateState();
    }

    private void loadArtwork() {
        ImageView view = (ImageView) findViewById(R.id.artwork);
        if (view == null) return;

        int color = ColorUtils.parseColor(MediaPlayerManager.getInstance().getTintColor());

        // if no color is set (0), or the check against white fails, use the fallback color
        if (color == 0 || !ColorUtils.hasContrast(color, Color.WHITE)) {
            // Any color without contrast against white is replaced by this dark gray, so the tint
            // works behind white content.
            color = ColorUtils.parseColor("#141414");
        }

        ViewUtil.setTint(findViewById(R.id.background_view_tintable), color);

        // The view's size is unknown while it is being inflated, so the background waits for the
        // first pre-draw with a nonzero width. That pass applies it once and removes the listener;
        // while the width is 0, it keeps waiting. Returning true lets every frame draw.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getWidth() > 0) {
                    int width = getWidth();
                    int height = getHeight();
                    BackgroundHelper.apply(GlideApp.with(TheChurchApp.getInstance()), MediaAlbumView.this, width, height,
                            ColorUtils.withAlpha(Color.WHITE, 0.2f), 0.6f, false);

                    // Removing the listener from an observer that is no longer alive throws, hence
                    // the check.
                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }

                return true;
            }
        });

        String url = MediaPlayerManager.getInstance().getArtworkUrl();
        // Artwork gets 3 dp rounded corners converted to pixels and a 400 ms cross-fade; a changed
        // URL reloads into the same view.
        GlideApp.with(getContext()).load(url)
                .centerCrop()
                .transform(new RoundedCornersTransformation(getContext(), ViewUtil.dpToPx(3.0), 0))
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(view);
    }

    /**
     * With no current item, the state is UNKNOWN. Complete shows the downloaded badge, in-progress
     * or pending shows the downloading badge, and every other state leaves 0, which hides the
     * badge.
     */
    private void updateDownloadIndicator() {
        ImageView indicatorView = (ImageView) findViewById(R.id.download_indicator);
        if (indicatorView == null) return;

        PlaylistItem playlistItem = null;
        if (MediaPlayerManager.getInstance().getCurrentItemId() != null) {
            playlistItem = PlaylistLibrary.getItem(MediaPlayerManager.getInstance().getCurrentItemId());
        }

        PlaylistItem.DownloadState downloadState = playlistItem == null ? PlaylistItem.DownloadState.UNKNOWN : playlistItem.downloadState;
        int indicatorRes = 0;

        switch (downloadState) {
            case DOWNLOAD_COMPLETE:
                indicatorRes = R.drawable.indicator_overlay_trackdownloadstate_downloaded;
                break;
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
                indicatorRes = R.drawable.indicator_overlay_trackdownloadstate_downloading;
                break;
        }

        ViewUtil.setVisible(indicatorView, indicatorRes != 0);

        if (indicatorRes != 0) {
            indicatorView.setImageResource(indicatorRes);
        }
    }

    public void updateState() {
        PlayerState oldState = playerState;
        playerState = MediaPlayerManager.getInstance().getPlayerState();

        // Same gating as the activity's bar colors. For example, Playing to Paused keeps the
        // loaded artwork, while entering Preparing for a new track reloads it.
        if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            loadArtwork();
            updateDownloadIndicator();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        // Library listeners are held only between attach and detach, so a detached view gets no
        // badge updates.
        PlaylistLibrary.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) return;
        PlaylistLibrary.removeListener(this);
    }

    @Override
    public void onLibraryChanged() {
        updateDownloadIndicator();
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        // Only updates for the current item refresh the badge.
        if (item.matches(MediaPlayerManager.getInstance().getCurrentItemId())) {
            updateDownloadIndicator();
        }
    }
}
