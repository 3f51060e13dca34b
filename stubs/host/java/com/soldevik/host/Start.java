package com.soldevik.host;

import android.view.View;

import com.soldevik.stub.StubBackend;
import com.soldevik.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;

/**
 * The README start (stubs/host: the device's part, not a test): brings up the stub backend,
 * launches MainActivity under Robolectric, lets it run, plays the user's steps given in -Dsteps
 * (separated by ";", see Screens), prints the screen's visible texts (the activity's, then those of
 * the dialogs and popups over it) and saves the screen as target/start.png. Its device plays
 * video (PlayingVideoView) and shows web pages (DeviceWebView).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp", shadows = {PlayingVideoView.class, DeviceWebView.class})
public class Start {

    @Test
    public void start() throws Exception {
        StubBackend backend = StubBackend.start(Integer.getInteger("stub.port", 8089));
        // View animations step as they are drawn, as on a device (Screens draws the frames).
        ShadowView.setUseRealViewAnimations(true);
        try {
            Host.boot();
            Screens screens = new Screens(Robolectric.buildActivity(MainActivity.class).setup());
            screens.update();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    screens.play(step.trim());
                }
            }
            if (screens.closed()) {
                return;
            }
            for (View window : screens.windows()) {
                for (String text : Host.texts(window)) {
                    System.out.println(text);
                }
            }
            Host.screenshot(screens.windows(), new File("target/start.png"));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            backend.stop();
        }
    }
}
