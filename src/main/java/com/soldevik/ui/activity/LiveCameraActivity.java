/*
 * Starts a full-screen live camera screen. createIntent packs the stream session and the encoding
 * size, bitrate and codec into extras, and onCreate unpacks them into a new LiveCameraFragment
 * placed in the content view. Back presses go to that fragment first.
 */
package com.soldevik.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.soldevik.ui.broadcasting.LiveStreamSession;
import com.soldevik.ui.fragment.LiveCameraFragment;

/**
 * Full-screen host of LiveCameraFragment. The fragment sets the result (the session) as this
 * activity finishes.
 */
public class LiveCameraActivity extends FragmentActivity {

    /**
     * Extra keys used only by this activity; the session uses the fragment's own key.
     */
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BITRATE = "bitrate";
    private static final String CODEC = "codec";

    /**
     * activityClass lets a subclass of this activity be started with the same extras.
     */
    public static Intent createIntent(Context context, Class<? extends LiveCameraActivity> activityClass,
                                      LiveStreamSession liveStreamSession, int videoWidth, int videoHeight,
                                      int desiredBitrate, String desiredCodec) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(LiveCameraFragment.LIVE_STREAM_SESSION, liveStreamSession);
        intent.putExtra(WIDTH, videoWidth);
        intent.putExtra(HEIGHT, videoHeight);
        intent.putExtra(BITRATE, desiredBitrate);
        intent.putExtra(CODEC, desiredCodec);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            LiveStreamSession liveStreamSession = intent.getParcelableExtra(LiveCameraFragment.LIVE_STREAM_SESSION);
            // Missing extras fall back to the fragment's DESIRED_* defaults, while a missing codec
            // stays null.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LiveCameraFragment.newInstance(liveStreamSession,
                            intent.getIntExtra(WIDTH, LiveCameraFragment.DESIRED_WIDTH),
                            intent.getIntExtra(HEIGHT, LiveCameraFragment.DESIRED_HEIGHT),
                            intent.getIntExtra(BITRATE, LiveCameraFragment.DESIRED_BITRATE),
                            intent.getStringExtra(CODEC)))
                    .commit();
        }
    }

    /**
     * The fragment may consume back (a warning while live, a cancel while starting); otherwise
     * back finishes.
     */
    @Override
    public void onBackPressed() {
        // Looked up by container id, because the fragment was added to android.R.id.content
        // without a tag.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(fragment instanceof MainActivity.OnBackListener)
                || !((MainActivity.OnBackListener) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
