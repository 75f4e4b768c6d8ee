package com.lanmetra.thechurchapp.media;

import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.util.PlayerState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player of the app (a singleton): holds the loaded playlist and its play order, drives the
 * media engine through Idle -> Preparing -> Prepared -> Started <-> Paused (or Error) and tells its
 * listeners and MediaPlayerManager of every change.
 */
public class PlayerController {
    public enum RepeatMode {
        REPEAT_NONE,
        REPEAT_ALL,
        REPEAT_ONE
    }

    public interface Listener {
        void onBufferedChanged(int bufferedPosition);

        void onLocalAudioItemDeleted(PlaylistItem playlistItem, PlayerController playerController);

        void onPlayerStateChanged(PlayerState playerState);

        void onPositionChanged(PlaylistItem playlistItem, int position, int duration);

        void onScan(PlayerController playerController);

        void onSeekComplete(PlayerController playerController);
    }

    /** With a single item, next and previous skip forward or back by this much. */
    static final int SKIP_MS = 15000;

    private static PlayerController instance;
    private static final List<Listener> listeners = new ArrayList<>();

    public boolean videoMode;
    public boolean pausedByUser;
    /** Playing downloaded items with no playlist behind them: no share, no download. */
    public boolean offlineMode;

    private final SimpleExoPlayer player = new SimpleExoPlayer();
    private PlayerState playerState = PlayerState.Idle;
    private PlaylistHandler currentPlaylist;
    private List<PlaylistItem> items = new ArrayList<>();
    /** Indices into items in play order (shuffled or not), and the place in it. */
    private final List<Integer> order = new ArrayList<>();
    private int position = -1;
    private boolean playWhenReady;
    private boolean closedCaptionEnabled;
    private boolean shuffleEnabled;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

    public static synchronized PlayerController getInstance() {
        if (instance == null) {
            instance = new PlayerController();
        }
        return instance;
    }

    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Stops the player and drops it; the next getInstance() starts a new, empty one. */
    public static synchronized void shutdown() {
        if (instance == null) {
            return;
        }
        PlayerController old = instance;
        instance = null;
        old.stop();
    }

    /**
     * Loads the items of a playlist from the first one; the same items loaded again keep their place
     * and playback.
     */
    public void loadPlaylist(PlaylistHandler playlist) {
        currentPlaylist = playlist;
        List<PlaylistItem> playlistItems = playlist.items != null ? playlist.items : new ArrayList<PlaylistItem>();
        if (getCurrentItem() != null && PlaylistUtil.comparePlaylist(items, playlistItems)) {
            return;
        }

        player.stop();
        items = new ArrayList<>(playlistItems);
        videoMode = false;
        buildOrder(0);
        // play() prepares the new current item from here
        playerState = PlayerState.Idle;
    }

    /** Play order: the item at index first when shuffled, else the list order. */
    private void buildOrder(int index) {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleEnabled && !order.isEmpty()) {
            order.remove(Integer.valueOf(index));
            Collections.shuffle(order);
            order.add(0, index);
        }
        position = order.isEmpty() ? -1 : order.indexOf(index);
    }

    public void play() {
        pausedByUser = false;
        playWhenReady = true;
        if (playerState == PlayerState.Prepared || playerState == PlayerState.Paused) {
            player.setPlayWhenReady(true);
            setState(PlayerState.Started);
        } else if (playerState == PlayerState.Idle || playerState == PlayerState.Error) {
            prepareCurrent(0);
        }
    }

    public void pause() {
        pausedByUser = true;
        playWhenReady = false;
        if (playerState == PlayerState.Started) {
            player.setPlayWhenReady(false);
            setState(PlayerState.Paused);
        } else {
            changed();
        }
    }

    public void playPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void stop() {
        playWhenReady = false;
        player.stop();
        setState(PlayerState.Idle);
    }

    /** Next in play order, wrapping around unless repeat is off; a single item skips 15 seconds. */
    public void next() {
        if (items.size() == 1) {
            seekBy(SKIP_MS);
        } else if (position >= 0 && position < order.size() - 1) {
            moveTo(position + 1);
        } else if (position >= 0 && repeatMode != RepeatMode.REPEAT_NONE) {
            moveTo(0);
        }
    }

    /** Previous in play order, wrapping around unless repeat is off; a single item rewinds 15 seconds. */
    public void previous() {
        if (items.size() == 1) {
            seekBy(-SKIP_MS);
        } else if (position > 0) {
            moveTo(position - 1);
        } else if (position == 0 && repeatMode != RepeatMode.REPEAT_NONE) {
            moveTo(order.size() - 1);
        }
    }

    private void moveTo(int newPosition) {
        position = newPosition;
        videoMode = videoMode && canShowVideo();
        prepareCurrent(0);
    }

    private void seekBy(long ms) {
        player.seekTo(Math.max(0, player.getCurrentPosition() + ms));
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSeekComplete(this);
        }
    }

    /** Prepares the current item's audio (the downloaded file if there is one) or, in video mode, its video. */
    private void prepareCurrent(long startMs) {
        PlaylistItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        MediaItem audio = item.getAudioMediaItem();
        MediaItem video = item.getVideoMediaItem();
        MediaItem media = videoMode && video != null ? video : audio != null ? audio : video;
        String url = media != null && media.url != null ? media.url.toString() : null;
        if (media == audio && item.isDownloadComplete() && item.downloadedFilePath != null) {
            url = Uri.fromFile(new File(item.downloadedFilePath)).toString();
        }
        List<String> textTracks = new ArrayList<>();
        if (item.media != null) {
            for (MediaItem other : item.media) {
                if (other != audio && other != video && other.url != null) {
                    textTracks.add(other.url.toString());
                }
            }
        }

        setState(PlayerState.Preparing);
        player.prepare(url, textTracks, startMs, new SimpleExoPlayer.Listener() {
            @Override
            public void onPrepared() {
                setState(PlayerState.Prepared);
                if (playWhenReady) {
                    player.setPlayWhenReady(true);
                    setState(PlayerState.Started);
                }
            }

            @Override
            public void onError(IOException error) {
                setState(PlayerState.Error);
            }
        });
    }

    private void setState(PlayerState state) {
        playerState = state;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(state);
        }
        changed();
    }

    private void changed() {
        MediaPlayerManager.getInstance().update(this);
    }

    public void cycleRepeatMode() {
        repeatMode = RepeatMode.values()[(repeatMode.ordinal() + 1) % RepeatMode.values().length];
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /** Shuffling keeps the current item and puts the others in random order after it. */
    public void setShuffleEnabled(boolean enabled) {
        shuffleEnabled = enabled;
        if (position >= 0) {
            buildOrder(order.get(position));
        }
    }

    public boolean isClosedCaptionEnabled() {
        return closedCaptionEnabled;
    }

    public void setClosedCaptionEnabled(boolean enabled) {
        closedCaptionEnabled = enabled;
        changed();
    }

    /** Switches between the item's audio and video media, going on from the same place. */
    public void toggleAudioVideo() {
        videoMode = !videoMode;
        prepareCurrent(player.getCurrentPosition());
    }

    public boolean canShowVideo() {
        PlaylistItem item = getCurrentItem();
        return item != null && item.getVideoMediaItem() != null && item.getVideoMediaItem().url != null;
    }

    /** The video frame reports its first rendered frame; nothing in the player depends on it. */
    public void setVideoRendered(boolean rendered) {
    }

    public boolean isPlaying() {
        return playWhenReady && (playerState == PlayerState.Preparing || playerState == PlayerState.Prepared
                || playerState == PlayerState.Started);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public PlaylistHandler getCurrentPlaylist() {
        return currentPlaylist;
    }

    public List<PlaylistItem> getItems() {
        return items;
    }

    public int getItemCount() {
        return items.size();
    }

    public PlaylistItem getCurrentItem() {
        return position >= 0 && position < order.size() ? items.get(order.get(position)) : null;
    }

    public boolean isShareable() {
        return !offlineMode && currentPlaylist != null && currentPlaylist.getShareIntent() != null;
    }

    public boolean isDownloadable() {
        PlaylistItem item = getCurrentItem();
        return !offlineMode && item != null && item.getAudioMediaItem() != null && item.getAudioMediaItem().downloadable;
    }

    /** The artwork of the current item: the first image set among its media. */
    ImageSet.ImageSpec getArtwork() {
        PlaylistItem item = getCurrentItem();
        if (item == null || item.media == null) {
            return null;
        }
        for (MediaItem media : item.media) {
            if (media.images != null) {
                return media.images.getOptimalImageSpec(512, 512, null);
            }
        }
        return null;
    }

    /** The current item's colour: that of its artwork. */
    public String getAccentColor() {
        ImageSet.ImageSpec artwork = getArtwork();
        return artwork != null ? artwork.color : null;
    }
}
