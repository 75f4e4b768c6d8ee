/*
 * Full-screen player activity that hosts a MediaFragment with no action bar, no options menu and
 * no navigation. It lays its content out behind the status and navigation bars. It makes sure the
 * player service is running on both create and resume. It listens to property changes on the
 * MediaPlayerManager singleton to recolor the system bars; the callback is added in onCreate and
 * removed in onDestroy.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.databinding.Observable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.PlayerState;

public class MediaActivity extends FullscreenFragmentActivity {
    private PlayerState playerState = PlayerState.Idle;

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    protected Fragment createStartFragment() {
        return new MediaFragment();
    }

    @Override
    public void prepareWindow() {
        super.prepareWindow();
        // Drops the window's own background, so only the content behind the bars is drawn.
        getWindow().setBackgroundDrawable(null);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowsNavigation(false);

        // lay out behind the system bars
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Bar colors set through setStatusBarColor and setNavigationBarColor only take effect
            // with this flag, which needs Lollipop or later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // make sure the player service is running
        boolean wasRunning = MediaPlayerManager.getInstance().isServiceRunning();
        MediaPlayerManager.getInstance().ensureService();

        // The running state is passed on only when ensureService left it unchanged; a service that
        // was just started is not reported here.
        if (wasRunning == MediaPlayerManager.getInstance().isServiceRunning()) {
            setServiceRunning(wasRunning);
        }

        MediaPlayerManager.getInstance().addOnPropertyChangedCallback(propertyChangedCallback);
        updateBarColors();
    }

    @Override
    public void onResume() {
        super.onResume();
        MediaPlayerManager.getInstance().ensureService();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerManager.getInstance().removeOnPropertyChangedCallback(propertyChangedCallback);
    }

    private Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            updateBarColors();
        }
    };

    /**
     * Recolors on the first call, because the field starts as Idle, after any Idle state, and on
     * entering Preparing. For example, Playing to Paused leaves the colors alone, while Idle to
     * Playing recolors.
     */
    private void updateBarColors() {
        PlayerState oldState = playerState;
        playerState = MediaPlayerManager.getInstance().getPlayerState();

        if (oldState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Both bars use the now-playing color only when it is visible and uses now-playing
                // colors; otherwise they are transparent.
                int colorResId = (MediaPlayerManager.getInstance().nowPlayingVisible && MediaPlayerManager.getInstance().usesNowPlayingColors()) ? R.color.now_playing_status_bar : R.color.transparent;
                int color = ContextCompat.getColor(TheChurchApp.getInstance(), colorResId);
                getWindow().setNavigationBarColor(color);
                getWindow().setStatusBarColor(color);
            }
        }
    }
}
