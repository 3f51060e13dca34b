/*
 * Plays one video in a VideoView with a MediaController; the URL comes from the intent extra set
 * by createIntent. Playback is started in onResume and torn down in onPause, and the prepared flag
 * links those two steps with the prepared listener and the saved state. A loading view is hidden
 * once the player is ready. When playback ends, the activity either closes or shows the controls,
 * and it closes only after an error has been reported.
 */
package com.soldevik.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.soldevik.R;

/**
 * Video in a VideoView to preview a submission.
 */
public class VideoPreviewActivity extends Activity {

    private static final String VIDEO_URL = "video_url";

    private static final String PREPARED = "prepared";

    private VideoView video;
    /**
     * True once the player has reported ready. It is cleared when playback is released; while it
     * is true, onResume does not set a path or start playback and only hides the loading view.
     */
    private boolean prepared = false;
    /**
     * Set only by the error listener; onCompletion reads it to decide between finishing the
     * activity and just showing the controls.
     */
    private boolean closeOnCompletion;

    public static Intent createIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra(VIDEO_URL, videoUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState, so onResume can tell whether it needs to
        // load the video again.
        if (savedInstanceState != null) {
            prepared = savedInstanceState.getBoolean(PREPARED);
        }
        setContentView(R.layout.activity_video_preview);
        video = (VideoView) findViewById(R.id.videoView);
        final MediaController mediaController = new MediaController(this);
        // The controller drives the VideoView's play, pause and seek.
        mediaController.setMediaPlayer(video);
        video.setMediaController(mediaController);
        video.requestFocus();
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                findViewById(R.id.bullView).setVisibility(View.INVISIBLE);
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (closeOnCompletion) {
                    finish();
                } else {
                    mediaController.show();
                }
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                closeOnCompletion = true;
                // Returning false lets VideoView handle the error itself and then call the
                // completion listener, which now finishes the activity because closeOnCompletion
                // has just been set.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!prepared) {
            // Re-reads the URL on every resume while not prepared, because onPause releases the
            // player.
            String videoUrl = getIntent().getStringExtra(VIDEO_URL);
            if (videoUrl == null) {
                // fallback URL if the caller passed none
                videoUrl = "http://video.example";
            }
            video.setVideoPath(videoUrl);
            video.start();
        } else {
            findViewById(R.id.bullView).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping releases the player, so prepared is cleared; the next onResume then sets the
        // path again and restarts playback.
        video.stopPlayback();
        prepared = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PREPARED, prepared);
    }

}
