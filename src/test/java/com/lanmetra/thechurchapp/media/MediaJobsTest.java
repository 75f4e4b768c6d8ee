/*
 * Robolectric tests that play a three-item playlist feed and check the media screen, its options
 * menu and the playback notification as the player moves through the items. setUp writes the feed
 * and media files to a new temporary folder, starts the backend on it, and creates and starts the
 * playback service with its binder registered for the app. Each test then calls open, which
 * navigates to the playlist, waits for the first item to play and builds the media screen from the
 * intent that navigation started. Asynchronous player, image and download work is awaited through
 * waitFor, which idles the main looper between checks. tearDown releases the screen, service,
 * backend and Glide in turn.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.TestLauncher;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The three media jobs, from a playlist feed on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Single quotes keep the JSON readable here and are turned into double quotes before the file
     * is written. s1 has audio with one coloured image, plus video and captions, and is
     * downloadable. s2 has audio only. s3 points at media/missing.mp3, which setUp never writes,
     * so playing s3 ends in the Error state.
     */
    private static final String FEED = "{'handlerName':'playlist','title':'Sermons','sharingData':{'text':'Sermons'},'items':["
            + "{'id':'s1','title':'Grace','artist':'Ann','media':["
            + "{'format':'AUDIO','url':'media/s1.mp3','downloadable':true,'images':{'items':[{'url':'media/s1.png','width':8,'color':'#2E6B8F'}]}},"
            + "{'format':'VIDEO','url':'media/s1.mp4'},{'format':'CAPTION','url':'media/s1.vtt'}]},"
            + "{'id':'s2','title':'Light','artist':'Ben','media':[{'format':'AUDIO','url':'media/s2.mp3'}]},"
            + "{'id':'s3','title':'Rest','media':[{'format':'AUDIO','url':'media/missing.mp3'}]}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private ServiceController<MediaPlaybackService> service;
    private ActivityController<MediaActivity> screen;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per test means feed and download files never carry over
        // between tests.
        File folder = Files.createTempDirectory("feeds").toFile();
        new File(folder, "media").mkdirs();
        Files.write(new File(folder, "playlist.json").toPath(), FEED.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Every media URL in FEED gets a file except s3's, so only that item fails to load.
        for (String name : new String[]{"s1.mp3", "s1.mp4", "s1.vtt", "s2.mp3"}) {
            Files.write(new File(folder, "media/" + name).toPath(), new byte[]{1, 2, 3});
        }
        // The artwork is copied from the stubs folder by a path relative to the working directory,
        // so the tests must run from the module root.
        Files.copy(new File("stubs/feeds/media/sermon1.png").toPath(), new File(folder, "media/s1.png").toPath());
        backend = TestLauncher.startBackend(folder);

        // the system starts and binds the service; Robolectric needs it made by hand
        service = Robolectric.buildService(MediaPlaybackService.class, new Intent(app, MediaPlaybackService.class)).create();
        // Registering the binder under the service's component name routes the app's bindService
        // calls to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), service.get().onBind(null));
        // Flags 0 and start id 1 put the service in the started state as well as the bound one.
        service.startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // screen is set only once open has built the activity, so a test that fails before then
        // skips this lifecycle teardown.
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
        TestLauncher.stopBackend(backend);
        // Clearing Glide's singleton keeps the next test's application from reusing this test's
        // image loader.
        Glide.tearDown();
    }

    /**
     * Polls for up to 500 rounds, each idling the main looper so posted callbacks run and then
     * sleeping 10 ms, which is about 5 seconds plus idle time.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a condition first met in the last
        // round still passes; on timeout the message shows the player state at that moment.
        assertTrue("state " + PlayerController.getInstance().getPlayerState(), condition.call());
    }

    private static void waitForState(final PlayerState state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PlayerController.getInstance().getPlayerState() == state;
            }
        });
    }

    /**
     * Checking the item id as well keeps a Started state still left over from the previous item
     * from ending the wait early.
     */
    private static void waitForStarted(final String itemId) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PlayerController.getInstance().getPlayerState() == PlayerState.Started
                        && itemId.equals(MediaPlayerManager.getInstance().getCurrentItemId());
            }
        });
    }

    /** Opens the playlist as its row does and shows the media screen that it starts. */
    private MediaActivity open() throws Exception {
        // Navigating starts playback before any screen is shown. Robolectric only records started
        // activities, so the media screen is built afterwards from the recorded intent, once s1 is
        // playing.
        NavigationHandler.navigate("playlist", "playlist", app);
        waitForStarted("s1");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        return screen.get();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id R.string.audio_service_started; null means it
        // has been removed.
        return shadowOf(manager).getNotification(R.string.audio_service_started);
    }

    /** The broadcast of a notification button (Robolectric's PendingIntents share the one Intent the service reuses). */
    private void press(int keyCode) {
        // The key event goes straight to MediaIntentReceiver, the same route a notification
        // button's broadcast takes.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private View menuEntry(MediaActivity activity, int id) {
        // Each call opens the options popup again, so the entry reflects the current item; null
        // means the menu has no such entry for that item.
        activity.findViewById(R.id.media_action_menu_button).performClick();
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void mediaScreenShowsTheFirstItem() throws Exception {
        final MediaActivity activity = open();

        int tint = ((ColorDrawable) activity.findViewById(R.id.color_view).getBackground()).getColor();
        // The expected tint is the first image's colour #2E6B8F at 0.7 alpha.
        assertEquals(ColorUtils.withAlpha(ColorUtils.parseColor("#2E6B8F"), 0.7f), tint);
        // Glide loads the artwork asynchronously, so the test polls until the image view has a
        // drawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.artwork)).getDrawable() != null;
            }
        });

        activity.findViewById(R.id.media_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerOptionsActOnTheItem() throws Exception {
        final MediaActivity activity = open();

        // The switch reloads s1 for video, so the test waits until the player is Started again
        // with "Grace" as the title before it checks the video view.
        menuEntry(activity, R.id.menuitem_audiovideoswitch).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PlayerController.getInstance().getPlayerState() == PlayerState.Started
                        && "Grace".equals(((TextView) activity.findViewById(R.id.title)).getText().toString());
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_video).getVisibility());

        menuEntry(activity, R.id.menuitem_repeat).performClick();
        // One press moves the repeat mode from its default to REPEAT_ALL.
        assertEquals(PlayerController.RepeatMode.REPEAT_ALL, PlayerController.getInstance().getRepeatMode());
        menuEntry(activity, R.id.menuitem_closedcaption).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_subtitles).getVisibility());

        menuEntry(activity, R.id.menuitem_share).performClick();
        // Sharing goes through a chooser intent rather than a direct target.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        menuEntry(activity, R.id.menuitem_download).performClick();
        // The download runs in the background. The test waits for both the indicator and the
        // library's completed flag, and the menu entry then shows the downloaded label.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.download_indicator).getVisibility() == View.VISIBLE
                        && PlaylistLibrary.getItem("s1").isDownloadComplete();
            }
        });
        TextView download = (TextView) menuEntry(activity, R.id.menuitem_download);
        assertEquals(app.getString(R.string.nowplaying_button_downloaded), download.getText().toString());

        // the second item has no video, no captions and is not downloadable
        PlayerController.getInstance().next();
        waitForStarted("s2");
        assertNull(menuEntry(activity, R.id.menuitem_audiovideoswitch));
        assertNull(menuEntry(activity, R.id.menuitem_closedcaption));
        assertNull(menuEntry(activity, R.id.menuitem_download));
        // Shuffle remains in the menu for an item that has no optional media.
        assertNotNull(menuEntry(activity, R.id.menuitem_shuffle));
    }

    @Test
    public void notificationFollowsThePlayer() throws Exception {
        open();
        Notification shown = notification();
        assertEquals("Grace", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TEXT));
        // The three actions have play/pause at index 1, and it shows the pause icon while the item
        // plays in the foreground service.
        assertEquals(3, shown.actions.length);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertEquals(R.drawable.button_notification_pause, shown.actions[1].getIcon().getResId());

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForState(PlayerState.Paused);
        // Pausing keeps the notification but drops its ongoing flag and takes the service out of
        // the foreground.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Moving on while paused only prepares s2, so the state is Prepared and the button shows
        // the play icon.
        waitForState(PlayerState.Prepared);
        assertEquals("Light", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.button_notification_play, notification().actions[1].getIcon().getResId());

        // the third item is missing on the backend
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // When s3 fails, the notification is removed and the service stops itself.
        waitForState(PlayerState.Error);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopRemovesTheNotification() throws Exception {
        open();
        // Stop returns the player to Idle, removes the notification and leaves the manager
        // reporting no running service.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        waitForState(PlayerState.Idle);
        assertNull(notification());
        assertFalse(MediaPlayerManager.getInstance().isServiceRunning());
    }
}
