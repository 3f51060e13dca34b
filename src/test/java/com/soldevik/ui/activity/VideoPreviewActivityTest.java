/*
 * Follows a video link from a project's brief into VideoPreviewActivity and plays the clip through
 * the PlayingVideoView shadow registered by @Config. The brief's WebViewClient is called directly
 * to simulate the tap on the link. The recorded intent is then used to build the player. The
 * player's surface callbacks are fired by hand, and the main looper is advanced by fixed durations
 * so that playback moves forward in test time.
 */
package com.soldevik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.host.PlayingVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/** Watch a video by URL: a video link of a project's brief plays in VideoPreviewActivity. */
@Config(shadows = PlayingVideoView.class)
public class VideoPreviewActivityTest extends AppTestBase {

    @Test
    public void aVideoLinkOfTheBriefPlaysFullScreen() throws Exception {
        MainActivity main = launch();
        MainActivityTest.openFirstProject(main);
        MainActivityTest.content(main).getView().findViewById(R.id.buttonBrief).performClick();
        Host.settle();
        WebView brief = (WebView) main.findViewById(R.id.webViewBrief);
        String clip = backend.baseUrl() + "/media/ocean-reference.mp4";
        // The brief is loaded as HTML data with a base URL, and that HTML must contain an anchor
        // pointing at the clip on the backend.
        assertTrue(shadowOf(brief).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + clip + "\">"));
        // The user taps the link: the brief's client opens the player.
        assertTrue(shadowOf(brief).getWebViewClient().shouldOverrideUrlLoading(brief, clip));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        // Resolving the intent through the package manager checks that the manifest routes it to
        // VideoPreviewActivity.
        assertEquals(VideoPreviewActivity.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // The device plays it: the surface comes up, the player streams the clip from the stub to its end.
        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
        VideoPreviewActivity player = controller.get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        // bullView is VISIBLE before the surface exists and must turn INVISIBLE once the video
        // plays.
        assertEquals(View.VISIBLE, player.findViewById(R.id.bullView).getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(video)).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface by itself, so every registered
        // callback is told of one here to let the player start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 100 ms of main looper time is enough here for playback to begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.bullView).getVisibility());
        // The clip's duration must be 3000 ms, give or take 100 ms.
        assertEquals(3000, video.getDuration(), 100);
        // Idling for the full duration plays the clip to its end. Afterwards it is no longer
        // playing and the activity is not finishing, so reaching the end does not close the
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(video.getDuration()));
        assertFalse(video.isPlaying() || player.isFinishing());

        // The user leaves the player and comes back: the clip is loaded and plays again.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(video.isPlaying());
    }
}
