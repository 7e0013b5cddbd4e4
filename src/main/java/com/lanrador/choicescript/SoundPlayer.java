/*
 * Opens an asset's file descriptor, prepares a MediaPlayer synchronously and starts it. The player
 * is kept so that the next play or stop releases it. Both methods are synchronized, so a play
 * racing a stop never leaves two players alive through this field.
 */
package com.lanrador.choicescript;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.IOException;

/**
 * Plays one sound from the app's assets at a time for the page, as "androidSound".
 */
class SoundPlayer {
    private final ChoiceScriptActivity choiceScriptActivity;
    /**
     * Null when nothing is playing; the tests read it directly.
     */
    MediaPlayer mediaPlayer;

    SoundPlayer(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    @JavascriptInterface
    public synchronized void play(String assetPath) {
        // A sound already playing is replaced.
        stop();
        try (AssetFileDescriptor fd = choiceScriptActivity.getAssets().openFd(assetPath)) {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
            // Assigned only after start succeeds, so a missing asset leaves the field null, as the
            // earlier stop left it.
            mediaPlayer = player;
        } catch (IOException e) {
            Log.e(choiceScriptActivity.LOG_TAG, "Couldn't play " + assetPath, e);
        }
    }

    @JavascriptInterface
    public synchronized void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
