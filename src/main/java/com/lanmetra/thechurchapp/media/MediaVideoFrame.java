/*
 * Hosts the video surface, subtitle view and aspect-ratio frame for the shared player, and decides
 * when the player is connected to them. refreshState reads PlayerController flags to choose
 * ATTACHED or DETACHED, then passes setPlayer either the controller's player or null. setPlayer
 * passes the surface view and the inner listener to the old player's b methods, then to the new
 * player's a methods. The inner PlayerListener marks video as rendered on the controller, resizes
 * the content frame to the video's aspect ratio and forwards cues to the subtitle view.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.s_6G7TV3.BR;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * A frame to display the surface for the video.
 * It can be in two different states: attached and detached.
 *
 * In the attached state the player renders its video into this frame's surface.
 * In the detached state the player is disconnected from this frame.
 */
public class MediaVideoFrame extends FrameLayout {
    /**
     * NONE is the starting value. refreshState also sets it after a new attach while the player is
     * neither Paused nor Started, so the next refresh counts ATTACHED as a change again.
     */
    public enum AttachState {
        NONE,
        ATTACHED,
        DETACHED
    }

    private AttachState attachState = AttachState.NONE;
    private SurfaceView surfaceView;
    private SubtitleView subtitleView;
    private AspectRatioFrameLayout contentFrame;
    private SimpleExoPlayer player;
    private PlayerListener playerListener;
    private ViewDataBinding binding;

    public MediaVideoFrame(Context context) {
        super(context);
        initViews();
    }

    public MediaVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The layout editor gets a plain inflate with no binding, listener or view lookups, so
        // those fields stay null there.
        if (isInEditMode()) {
            ViewUtil.inflate(R.layout.media_video_frame, this, getContext());
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.binding = DataBindingUtil.inflate(inflater, R.layout.media_video_frame, this, true);
        this.binding.setVariable(BR.playerController, PlayerController.getInstance());
        ViewUtil.applyMarginPercent(this.binding, R.dimen.sdw_margin_percent_default);
        this.playerListener = new PlayerListener();

        this.contentFrame = findViewById(R.id.exo_content_frame);
        this.surfaceView = findViewById(R.id.surface_view);

        this.subtitleView = findViewById(R.id.exo_subtitles);
        if (this.subtitleView != null) {
            this.subtitleView.setUserDefaultStyle();
            this.subtitleView.setUserDefaultTextSize();
        }
    }

    private SimpleExoPlayer getPlayer() {
        return this.player;
    }

    /**
     * Example: with video mode on, not paused by the user, a current item and video showable, the
     * state becomes ATTACHED and the controller's player is set if it differs. Turning video mode
     * off makes the state DETACHED and sets the player to null. Caption visibility is refreshed on
     * every call.
     */
    public void refreshState() {
        ViewUtil.setVisible(this.subtitleView, PlayerController.getInstance().isClosedCaptionEnabled());

        //the container will be allowed to be attached to the surface view if it isn't explicitly paused and is showing video
        final AttachState newAttachState = (!PlayerController.getInstance().pausedByUser && PlayerController.getInstance().videoMode && PlayerController.getInstance().getCurrentItem() != null && PlayerController.getInstance().canShowVideo()) ? AttachState.ATTACHED : AttachState.DETACHED;
        final AttachState oldAttachState = this.attachState;
        this.attachState = newAttachState;
        if (this.attachState == AttachState.ATTACHED) {
            if (getPlayer() != PlayerController.getInstance().getPlayer()) {
                setPlayer(PlayerController.getInstance().getPlayer());
            }
        } else if (this.attachState == AttachState.DETACHED) {
            if (getPlayer() != null) { //only if it needs to be detached, but it's not already detached
                setPlayer(null);
            }
        }

        // If the user has not paused, an unchanged state ends the method here. A new ATTACHED
        // state while the player is neither Paused nor Started is stored as NONE, although the
        // player stays set.
        if (!PlayerController.getInstance().pausedByUser) {
            if (oldAttachState == this.attachState) {
                return;
            }

            PlayerState playerState = PlayerController.getInstance().getPlayerState();
            if (this.attachState == AttachState.ATTACHED && playerState != PlayerState.Paused && playerState != PlayerState.Started) {
                this.attachState = AttachState.NONE;
            }
        }
    }

    /**
     * Passing the same instance returns at once, so repeated refreshes with the controller's
     * player do nothing. Otherwise the old player gets the remove calls before the field changes and
     * the new player gets the set and add calls afterwards. Passing null runs only the first half.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeTextOutput(playerListener);
            this.player.removeVideoListener(playerListener);
            this.player.clearVideoSurfaceView(surfaceView);
        }

        this.player = player;

        if (this.player != null) {
            this.player.setVideoSurfaceView(surfaceView);
            this.player.addVideoListener(playerListener);
            this.player.addTextOutput(playerListener);
        }
    }

    private final class PlayerListener implements TextRenderer.Output, SimpleExoPlayer.VideoListener {
        @Override
        public void onRenderedFirstFrame() {
            // Nothing in this frame ever sets the rendered flag back to false.
            PlayerController.getInstance().setVideoRendered(true);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (contentFrame != null) {
                // Width is scaled by the pixel ratio before dividing, and a zero height falls back
                // to 1. Example: 1440 by 1080 with a ratio of 1.333 gives 1920 / 1080, about 1.78.
                float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                contentFrame.setAspectRatio(aspectRatio);
            }
        }

        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleView != null) {
                subtitleView.setCues(cues);
            }
        }
    }
}
