/*
 * Inflates the media layout and keeps its four views. While the fragment is started it listens to
 * MediaPlayerManager, and each change reruns refresh(). onStart registers the listener and also
 * refreshes at once, because changes made while the fragment was stopped were never heard.
 * refresh() chooses between the video frame and the album art from PlayerController's flag, then
 * asks each view to update itself.
 */
package com.lanmetra.thechurchapp.media;

import android.databinding.Observable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.s_6G7TV3.R;
import com.lanmetra.util.ViewUtil;

/**
 * The media screen that MediaActivity hosts: background, album art or video, and the top controls,
 * each refreshed on every property change of MediaPlayerManager.
 */
public class MediaFragment extends Fragment {
    private MediaBackgroundView backgroundView;
    private MediaAlbumView albumView;
    private MediaVideoFrame videoFrame;
    private MediaTopControls topControls;

    /**
     * One final instance, so onStop removes the very callback that onStart added.
     */
    private final Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_fragment, container, false);
        backgroundView = view.findViewById(R.id.media_background);
        albumView = view.findViewById(R.id.media_album);
        videoFrame = view.findViewById(R.id.media_video);
        topControls = view.findViewById(R.id.media_top_controls);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MediaPlayerManager.getInstance().addOnPropertyChangedCallback(propertyChangedCallback);
        // Catches up on any state that changed while the fragment was not registered.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaPlayerManager.getInstance().removeOnPropertyChangedCallback(propertyChangedCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // let the player go of this screen's surface
        videoFrame.setPlayer(null);
    }

    private void refresh() {
        // Read from PlayerController directly, since MediaPlayerManager keeps no copy of the video
        // flag.
        boolean video = PlayerController.getInstance().videoMode;
        // Exactly one of the video frame and the album view is visible at a time.
        ViewUtil.setVisible(videoFrame, video);
        ViewUtil.setVisible(albumView, !video);
        backgroundView.updateState();
        albumView.updateState();
        topControls.updatePlayerState();
        videoFrame.refreshState();
    }
}
