/*
 * Plays the platform's start and stop video-recording sounds through one MediaActionSound, which
 * is created with both sounds loaded in the constructor on API 16 and later so that later play
 * calls need not load them. Each play and release call does nothing on older devices or after
 * release has cleared the player, so release should come last.
 */
package com.soldevik.ui.camera;

import android.media.MediaActionSound;
import android.os.Build;

public class ActionSoundPlayer {

    /**
     * Stays null below API 16 and after release; each method checks it before use.
     */
    private MediaActionSound mediaActionSound = null;

    public ActionSoundPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaActionSound = new MediaActionSound();
            mediaActionSound.load(MediaActionSound.START_VIDEO_RECORDING);
            mediaActionSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }

    public void playStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && mediaActionSound != null) {
            mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);
        }
    }

    public void playStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && mediaActionSound != null) {
            mediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
        }
    }

    public void release() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && mediaActionSound != null) {
            mediaActionSound.release();
            mediaActionSound = null;
        }
    }

}
