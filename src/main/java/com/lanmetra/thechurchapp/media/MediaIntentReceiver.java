/*
 * Ignores any broadcast that is not a media-button action. For key-down events only, it maps four
 * key codes onto PlayerController calls.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the ACTION_MEDIA_BUTTON broadcasts of the notification buttons and hands each key to the
 * player.
 */
public class MediaIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A missing key event or a key-up is dropped, so a press together with its release acts
        // once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        PlayerController player = PlayerController.getInstance();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                player.previous();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.playPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                player.next();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
                break;
            // Every other key code, including the separate play and pause codes, does nothing.
            default:
                break;
        }
    }
}
