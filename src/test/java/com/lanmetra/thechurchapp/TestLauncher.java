package com.lanmetra.thechurchapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.common.BaseListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in on a feed folder and the app's activities against it.
 */
public final class TestLauncher {
    /** The example feed folder the README start serves. */
    public static final File FEEDS = new File("stubs/feeds");

    public static BackendServer startBackend(File folder) throws IOException {
        BackendServer backend = BackendServer.start(0, folder);
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.getPort() + "/");
        return backend;
    }

    public static void stopBackend(BackendServer backend) {
        backend.stop();
        System.clearProperty("backend.url");
    }

    /** Runs the main looper (and its clock) until done, for at most about 5 s. */
    public static void await(String what, BooleanSupplier done) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 250; i++) {
            // a message to handle lets the queue's idle handlers run once it drains, as on a device
            main.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The launcher, as the system starts it. */
    public static FragmentHostActivity launch() {
        return Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
    }

    /** The activity that the last navigation started. */
    public static FragmentHostActivity openStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            fail("no screen was opened");
        }
        return Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
    }

    /** The list of the activity's screen, once it shows rows. */
    public static ListView rows(final FragmentHostActivity activity) {
        await("rows", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                ListView list = list(activity);
                return list != null && list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        return list(activity);
    }

    private static ListView list(FragmentHostActivity activity) {
        Fragment fragment = activity.getFragment();
        return fragment instanceof BaseListFragment ? ((BaseListFragment) fragment).getListView() : null;
    }
}
