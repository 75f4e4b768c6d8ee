/*
 * Keeps a media notification in step with the shared PlayerController and moves the service into
 * and out of the foreground. It registers itself as a player listener in onStartCommand. When the
 * player reports Prepared, it copies the current item's text into title, subtitle and subText,
 * builds the notification and publishes it through setForegroundState. On Error it removes the
 * notification and stops itself. Bound clients reach the instance through LocalBinder and push new
 * play/pause icons or album art; each push rebuilds the notification and republishes it unless a
 * cast session is active. Every notification button sends an ACTION_MEDIA_BUTTON broadcast with a
 * key event to MediaIntentReceiver instead of calling the player directly.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.LogUtil;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ResourceDimens;
import com.lanmetra.util.cast.CastHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Small service to display the media playback notification.
 */
public class MediaPlaybackService extends Service implements PlayerController.Listener {
    /**
     * onBind returns this same object every time, so every bound client gets one LocalBinder and
     * through it this one service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Filled from the first three entries of the current item's text array in loadCurrentItem. Any
     * entry the array lacks stays null, which leaves that notification field empty.
     */
    private String title, subtitle, subText;
    /**
     * Set only by setAlbumArt and never cleared when a new item loads. While it is null, the
     * media-style path sets no large icon and the custom layouts fall back to the app icon.
     */
    private Bitmap albumArt;
    /**
     * Created lazily by buildNotification. On Lollipop and later it is discarded and recreated on
     * every updateNotification. setForegroundState treats null as nothing to show.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Reset to the pause icon whenever an item is loaded in the foreground. After that, only
     * setPlayPauseIcon changes it.
     */
    private int playPauseIconRes;
    private Timer timer = new Timer();
    /**
     * Gate for setForegroundState(true). It is set when loadCurrentItem builds the notification
     * and cleared whenever the notification is cancelled. Because of this, icon or art updates
     * that arrive after a stop do not bring the notification back until a new item is loaded.
     */
    private boolean notificationActive = false;

    /**
     * Writes a key-down event for the given key code into the intent and wraps it in a broadcast
     * PendingIntent. The same Intent object is reused for every button, so the request code (1 to
     * 4) is what keeps the PendingIntents apart. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing PendingIntent with the same request code, so a second call with code 2 refreshes
     * the play/pause one instead of adding another.
     */
    private PendingIntent createMediaButtonPendingIntent(Intent intent, int keyCode, int requestCode) {
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Bind the track item to remote views.
    private void bindTrackInfo(RemoteViews remoteView) {
        // A null view is skipped without error.
        if (remoteView == null)
            return;

        // Set track title
        remoteView.setTextViewText(R.id.track_title, title);

        // Set track subtitle
        remoteView.setTextViewText(R.id.track_subtitle, subtitle);

        // Set album art
        if (albumArt != null)
            remoteView.setImageViewBitmap(R.id.track_album_art, albumArt);
        else
            remoteView.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
    }

    /**
     * Binds the media-key broadcast for keyCode to the view resId. The PendingIntent keeps the
     * intent as it was when created, so the next button can overwrite the shared intent's key
     * extra without changing this one.
     */
    private void setButtonClick(RemoteViews remoteView, Intent intent, int resId, int keyCode, int requestCode) {
        remoteView.setOnClickPendingIntent(resId, createMediaButtonPendingIntent(intent, keyCode, requestCode));
    }

    /**
     * Creates remote notification views.
     *
     * @return RemoteViews associated with the notification.
     */
    private RemoteViews buildRemoteViews(int layoutId) {
        // Build constructor
        RemoteViews remoteViews = new RemoteViews(ResourceDimens.getPackageName(), layoutId);

        // Set button actions
        ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
        // One explicit intent aimed at MediaIntentReceiver is shared by all four buttons. Only the
        // key-event extra and the request code differ between them.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(componentName);

        // 88 =  Previous // 85 = Play/Pause // 87 = Next // 86 =  Stop
        setButtonClick(remoteViews, intent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        setButtonClick(remoteViews, intent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        setButtonClick(remoteViews, intent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        // Close uses request code 4 with the STOP key, the same pair updateNotification uses for
        // the delete intent. Swiping the notification away and tapping close therefore send the
        // same broadcast.
        setButtonClick(remoteViews, intent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);

        return remoteViews;
    }

    /**
     * Called once from onCreate. The timer starts at once with a fixed 5000 ms period, and
     * cancelTimer stops it.
     */
    private void startProgressTimer() {
        this.timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0, 5000);
    }

    /**
     * Refreshes the notification from PlayerController's current item. With true, it copies the
     * item's text, resets the icon to pause, marks the notification active, rebuilds it and
     * publishes it. With false, the casting case from onPlayerStateChanged, it skips the rebuild
     * and only removes the notification and leaves the foreground. When there is no current item
     * it only cancels the timer and leaves the foreground state as it was.
     */
    private void loadCurrentItem(boolean startForeground) {
        PlaylistItem playlistItem = PlayerController.getInstance().getCurrentItem();
        if (playlistItem == null) {
            cancelTimer();
            return;
        }

        if (startForeground) {
            List<String> textArray = playlistItem.getTextArray();
            notificationActive = true;

            // Example: a two-entry array gives title = entry 0, subtitle = entry 1 and subText =
            // null. A null or empty array leaves all three null.
            title = textArray != null && textArray.size() > 0 ? textArray.get(0) : null;
            subtitle = textArray != null && textArray.size() > 1 ? textArray.get(1) : null;
            subText = textArray != null && textArray.size() > 2 ? textArray.get(2) : null;

            playPauseIconRes = R.drawable.button_notification_pause;

            // buildNotification creates the builder only if none exists. updateNotification then
            // fills in the text, actions and colour.
            buildNotification();
            updateNotification();
        }
        setForegroundState(startForeground);
    }

    private void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Creates the builder once. It initialises ResourceDimens and, on Oreo and later, makes sure
     * the low-importance "sapMediaPlayer" channel exists. The builder must use that same channel
     * ID or the notification is not shown on those versions. It also sets the tap action to open
     * the loaded playlist's screen. If a builder already exists it returns at once, which is why
     * updateNotification sets the field to null first to force a new one.
     */
    private void buildNotification() {
        // Return if the builder has already been created
        if (notificationBuilder != null)
            return;

        ResourceDimens.init();
        NotificationManager notificationManager = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Setup channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("sapMediaPlayer") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("sapMediaPlayer", "Media Player", NotificationManager.IMPORTANCE_LOW));
        }

        Intent intent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this);

        // Build constructor
        notificationBuilder = new NotificationCompat.Builder(TheChurchApp.getAppContext(), "sapMediaPlayer")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setSmallIcon(ResourceDimens.getNotificationIconResId())
                .setShowWhen(false)
                .setOngoing(true);

        // The compact view shows actions 0, 1 and 2. These are previous, play/pause and next, in
        // the order updateNotification adds them, so changing that order changes what the
        // collapsed notification shows.
        if (isMediaStyleSupported()) {
            notificationBuilder.setStyle(
                    new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2));
        }
    }

    private boolean isMediaStyleSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Fills the builder from the current fields but does not post it; setForegroundState does
     * that. On Lollipop and later it starts from a new builder, because addAction appends and
     * would otherwise repeat the buttons on each call. It then uses the system media style with
     * three actions. Before Lollipop it builds custom small and big RemoteViews layouts instead.
     */
    private void updateNotification() {
        if (isMediaStyleSupported()) {
            notificationBuilder = null;
            buildNotification();
        }

        // Return if notification is null
        if (notificationBuilder == null)
            return;

        // Build ticker
        notificationBuilder.setTicker(title);

        // Get playlist size
        final int playlistSize = PlayerController.getInstance().getItems().size();

        // With a single item, the buttons get 15-second rewind and fast-forward icons. Only the
        // icons change; the key codes sent are still PREVIOUS and NEXT.
        final boolean containsPlaylist = playlistSize > 1;

        // Setup previous/next icons to be used for control images
        final int previousIconRes;
        final int nextIconRes;
        if (containsPlaylist) {
            previousIconRes = R.drawable.button_notification_previous;
            nextIconRes = R.drawable.button_notification_next;
        } else {
            previousIconRes = R.drawable.button_notification_rewind_15;
            nextIconRes = R.drawable.button_notification_fastforward_15;
        }

        if (isMediaStyleSupported()) {
            // The notification is ongoing only while playing. A paused notification can be swiped
            // away, which fires the STOP delete intent below.
            notificationBuilder.setOngoing(PlayerController.getInstance().isPlaying());
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(subtitle);
            notificationBuilder.setSubText(subText);
            notificationBuilder.setLargeIcon(albumArt);

            ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(componentName);

            notificationBuilder.setDeleteIntent(createMediaButtonPendingIntent(intent, KeyEvent.KEYCODE_MEDIA_STOP, 4));

            notificationBuilder.addAction(
                    previousIconRes, null,
                    createMediaButtonPendingIntent(intent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1));
            notificationBuilder.addAction(
                    playPauseIconRes, null,
                    createMediaButtonPendingIntent(intent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2));
            notificationBuilder.addAction(
                    nextIconRes, null,
                    createMediaButtonPendingIntent(intent, KeyEvent.KEYCODE_MEDIA_NEXT, 3));

            // The accent colour is applied and the notification colorized only when a colour is
            // present, parses to a non-zero value and contrasts with white. Otherwise the default
            // colours stay.
            String accentColor = PlayerController.getInstance().getAccentColor();
            int color = accentColor != null ? ColorUtils.parseColor(accentColor) : 0;
            if (color != 0 && ColorUtils.hasContrast(color, Color.WHITE)) {
                notificationBuilder.setColor(color);
                notificationBuilder.setColorized(true);
            }
        } else {
            // Before Lollipop, both layouts get the same icons and track info. Each button's click
            // action is already set inside buildRemoteViews.
            RemoteViews notificationView = buildRemoteViews(R.layout.notification_audio);
            notificationView.setImageViewResource(R.id.notification_play, playPauseIconRes);
            notificationView.setImageViewResource(R.id.notification_prev, previousIconRes);
            notificationView.setImageViewResource(R.id.notification_next, nextIconRes);

            bindTrackInfo(notificationView);

            notificationBuilder.setCustomContentView(notificationView);

            // Create the big view
            RemoteViews expandedView = buildRemoteViews(R.layout.notification_audio_big);
            expandedView.setImageViewResource(R.id.notification_play, playPauseIconRes);
            expandedView.setImageViewResource(R.id.notification_prev, previousIconRes);
            expandedView.setImageViewResource(R.id.notification_next, nextIconRes);

            bindTrackInfo(expandedView);

            notificationBuilder.setCustomBigContentView(expandedView);
        }
    }

    @Override
    public void onBufferedChanged(int bufferedPosition) {
    }

    /**
     * Caches the NotificationManager used by setForegroundState. Until this runs,
     * setForegroundState(true) does nothing and setForegroundState(false) skips the cancel.
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startProgressTimer();
    }

    @Override
    // If the destroyed event is triggered, kill the service and remove the notification
    public void onDestroy() {
        LogUtil.log(MediaPlaybackService.class.getSimpleName(), "onDestroy");
        // Destroying the service always ends the shared player as well. After that it stops
        // listening, removes the notification and cancels the timer.
        PlayerController.shutdown();
        PlayerController.removeListener(this);
        setForegroundState(false);
        cancelTimer();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, PlayerController playerController) {
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        // Prepared republishes the current item. While casting it passes false, so the
        // notification is removed and the service leaves the foreground. Error removes the
        // notification and stops the service.
        if (playerState == PlayerState.Prepared)
            loadCurrentItem(!CastHelper.isCasting());
        else if (playerState == PlayerState.Error) {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public void onPositionChanged(PlaylistItem playlistItem, int position, int duration) {
    }

    @Override
    public void onScan(PlayerController playerController) {
    }

    @Override
    public void onSeekComplete(PlayerController playerController) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        LogUtil.log(MediaPlaybackService.class.getSimpleName(), "onStart");
        // The system sends a null intent when it restarts a sticky service after killing it. There
        // is nothing to restore then, so the service stops itself at once.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }

        // The listener must be registered before playback reaches Prepared, because that callback
        // is what reloads the notification for later items.
        PlayerController.addListener(this);

        // Publishes right away for whatever item is current, without the casting check the
        // Prepared path applies.
        loadCurrentItem(true);
        return START_STICKY;
    }

    /**
     * Removes the notification and leaves the foreground, but stops neither the player nor the
     * service. onPlayerStateChanged follows it with stopSelf for that reason.
     */
    public void stopPlayback() {
        LogUtil.log(MediaPlaybackService.class.getSimpleName(), "onStop");
        setForegroundState(false);
        cancelTimer();
    }

    /**
     * Rebuilds with the new icon and republishes. While casting it removes the notification
     * instead. After a stop nothing reappears, because notificationActive is false.
     */
    public void setPlayPauseIcon(int resID) {
        playPauseIconRes = resID;
        updateNotification();
        setForegroundState(!CastHelper.isCasting());
    }

    /**
     * Same flow as setPlayPauseIcon. The bitmap is also kept for later rebuilds, so it stays until
     * it is replaced, even when the item changes.
     */
    public void setAlbumArt(Bitmap bitmap) {
        albumArt = bitmap;
        updateNotification();
        setForegroundState(!CastHelper.isCasting());
    }

    /**
     * Publishing path for the notification. With true, it needs a builder, a NotificationManager
     * and an active notification, and posts under the R.string.audio_service_started id. The
     * service stays in the foreground only while playing. When paused, stopForeground(false) keeps
     * the notification but lets it be dismissed and lets the system stop the service. With false,
     * it leaves the foreground, cancels that id and marks the notification inactive.
     */
    public void setForegroundState(boolean isForeground) {
        // If the service is trying to enter the foreground state and the notification is not already visible
        if (isForeground) {
            if (notificationBuilder == null)
                return;

            if (notificationManager == null)
                return;

            // Return if not active
            if (!notificationActive)
                return;

            // Build notification
            Notification notification = notificationBuilder.build();

            // Show the changes to the music player notification if it is already showing
            notificationManager.notify(R.string.audio_service_started, notification);

            // notify runs first so the shown notification is updated even when paused and
            // startForeground is skipped. Both calls use the same id, so they refer to one
            // notification.
            if (PlayerController.getInstance().isPlaying()) {
                // Start service in the foreground
                startForeground(R.string.audio_service_started, notification);
            } else {
                // Stop service from running in foreground but maintain notification
                stopForeground(false);
            }
        }
        // Leave the foreground and remove the notification
        else {
            // Stop service from running in foreground but maintain notification state
            stopForeground(false);

            if (notificationManager != null)
                // Cancel notification
                notificationManager.cancel(R.string.audio_service_started);

            notificationActive = false;
        }
    }

    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance through this binder.
     */
    public class LocalBinder extends Binder {
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }
}
