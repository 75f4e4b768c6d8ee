package com.lanmetra.thechurchapp.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.databinding.BaseObservable;
import android.os.IBinder;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.PlayerState;

/**
 * What the media screen shows of the player, as an observable that PlayerController updates. It
 * also runs MediaPlaybackService: starts and binds it, pushes the play/pause icon that follows
 * whether the player plays, and lets it go when the player stops or fails.
 */
public class MediaPlayerManager extends BaseObservable {
    private static MediaPlayerManager instance;

    /** True while an item is loaded. */
    public boolean nowPlayingVisible;

    private PlayerState playerState = PlayerState.Idle;
    private String currentItemId;
    private String tintColor;
    private String artworkUrl;
    private boolean serviceRunning;
    private MediaPlaybackService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof MediaPlaybackService.LocalBinder) {
                service = ((MediaPlaybackService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            serviceRunning = false;
        }
    };

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /** Copies the controller's state and tells the observers. */
    void update(PlayerController controller) {
        PlayerState oldState = playerState;
        PlaylistItem item = controller.getCurrentItem();
        ImageSet.ImageSpec artwork = controller.getArtwork();
        playerState = controller.getPlayerState();
        currentItemId = item != null ? item.getId() : null;
        tintColor = controller.getAccentColor();
        artworkUrl = artwork != null && artwork.url != null ? artwork.url.toString() : null;
        nowPlayingVisible = item != null;
        notifyChange();

        if (playerState == oldState) {
            return;
        }
        if (playerState == PlayerState.Preparing) {
            ensureService();
        } else if (playerState == PlayerState.Idle || playerState == PlayerState.Error) {
            releaseService(playerState == PlayerState.Idle);
        } else if (service != null) {
            service.setPlayPauseIcon(controller.isPlaying() ? R.drawable.button_notification_pause : R.drawable.button_notification_play);
        }
    }

    /** Unbinds the service; after a stop also removes its notification and stops it (on Error it stops itself). */
    private void releaseService(boolean stop) {
        if (!serviceRunning) {
            return;
        }
        Context context = TheChurchApp.getAppContext();
        if (stop && service != null) {
            service.stopPlayback();
        }
        serviceRunning = false;
        service = null;
        context.unbindService(connection);
        if (stop) {
            context.stopService(new Intent(context, MediaPlaybackService.class));
        }
    }

    /** Starts and binds MediaPlaybackService unless it runs already. */
    public void ensureService() {
        if (serviceRunning) {
            return;
        }
        Context context = TheChurchApp.getAppContext();
        Intent intent = new Intent(context, MediaPlaybackService.class);
        context.startService(intent);
        serviceRunning = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /** The now-playing colours apply when the item brings no tint of its own. */
    public boolean usesNowPlayingColors() {
        return tintColor == null;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getCurrentItemId() {
        return currentItemId;
    }

    public String getTintColor() {
        return tintColor;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }
}
