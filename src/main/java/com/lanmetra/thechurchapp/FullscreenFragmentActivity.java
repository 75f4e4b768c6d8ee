package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A host whose chrome (action bar and system bars) can be hidden for full-screen content.
 */
public class FullscreenFragmentActivity extends FragmentHostActivity {
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
    }

    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Sets the window up before the content view is made.
     */
    public void prepareWindow() {
        if (!hasActionBar()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setChromeVisible(boolean visible) {
        fullscreen = !visible;
        setActionBarVisible(visible);
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(visible ? flags & ~FULLSCREEN_FLAGS : flags | FULLSCREEN_FLAGS);
    }

    /**
     * Whether the side menu and its home button are offered.
     */
    public void setShowsNavigation(boolean showsNavigation) {
        appMenu.setLocked(!showsNavigation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showsNavigation);
        }
    }

    /**
     * Keeps the screen on while the media service runs.
     */
    public void setServiceRunning(boolean running) {
        if (running) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
