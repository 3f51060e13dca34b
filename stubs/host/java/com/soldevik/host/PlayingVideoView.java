package com.soldevik.host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's VideoView (stubs/): Robolectric's own shadow of it only pretends to play; with this
 * one in a test's shadows the platform's VideoView runs, playing through the media player.
 */
@Implements(VideoView.class)
public class PlayingVideoView extends ShadowSurfaceView {
}
