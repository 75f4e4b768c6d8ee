/*
 * Keeps static references to the application and to the last resumed activity, kept current by
 * lifecycle callbacks, and loads the playlist library at start. The static getters give these to
 * code that has no Context, and getBackendUrl builds the base address that feed and post paths are
 * appended to.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_6G7TV3.R;

/**
 * The application: gives the app context, the activity in front and the backend address.
 */
public class TheChurchApp extends Application {
    private static TheChurchApp instance;
    /**
     * Cleared only when that same activity is destroyed, so it can be a paused or stopped one.
     */
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The check keeps a newer activity: A resumes, then B resumes, then A is
                // destroyed; current stays B.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
        // Runs after instance is set, so getAppContext already returns the application here.
        PlaylistLibrary.load();
    }

    public static TheChurchApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The backend's address, ending with "/": the system property backend.url if set, else the
     * backend_url setting.
     */
    public static String getBackendUrl() {
        String url = System.getProperty("backend.url");
        if (url == null) {
            url = instance.getString(R.string.backend_url);
        }
        // A trailing slash is added when missing, so a setting ending in "api" becomes "api/" and
        // "feed/root" joins after it.
        return url.endsWith("/") ? url : url + "/";
    }
}
