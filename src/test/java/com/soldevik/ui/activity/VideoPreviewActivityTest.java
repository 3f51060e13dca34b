package com.soldevik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.net.HttpURLConnection;
import java.net.URL;

/** Watch a video by URL: a video link of a project's brief plays in VideoPreviewActivity. */
public class VideoPreviewActivityTest extends AppTestBase {

    @Test
    public void aVideoLinkOfTheBriefPlaysFullScreen() throws Exception {
        MainActivity main = launch();
        MainActivityTest.openFirstProject(main);
        MainActivityTest.content(main).getView().findViewById(R.id.buttonBrief).performClick();
        Host.settle();
        WebView brief = (WebView) main.findViewById(R.id.webViewBrief);
        String clip = backend.baseUrl() + "/media/ocean-reference.mp4";
        assertTrue(shadowOf(brief).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + clip + "\">"));
        // The user taps the link: the brief's client opens the player.
        assertTrue(shadowOf(brief).getWebViewClient().shouldOverrideUrlLoading(brief, clip));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VideoPreviewActivity.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        VideoPreviewActivity player = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(clip, shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        HttpURLConnection stream = (HttpURLConnection) new URL(clip).openConnection();
        assertEquals("video/mp4", stream.getContentType());
        stream.disconnect();
        // The device's player reports the stream ready: the loading view goes.
        assertEquals(View.VISIBLE, player.findViewById(R.id.bullView).getVisibility());
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.bullView).getVisibility());
    }
}
