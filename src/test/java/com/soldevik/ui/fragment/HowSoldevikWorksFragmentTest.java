/*
 * Checks, under Robolectric, that the menu's support item puts HowSoldevikWorksFragment in the
 * content area, activates the support button and loads the help page from the app's assets into
 * the fragment's WebView, and that the asset itself carries the expected heading.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.MainActivityTest;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The how-it-works page: the menu's support item opens the bundled help. */
public class HowSoldevikWorksFragmentTest extends AppTestBase {

    @Test
    public void supportOpensTheBundledHelpPage() throws Exception {
        MainActivity activity = launch();
        MainActivityTest.menuItem(activity, R.id.buttonSupport);
        assertTrue(MainActivityTest.content(activity) instanceof HowSoldevikWorksFragment);
        assertTrue(activity.findViewById(R.id.buttonSupport).isActivated());
        WebView page = (WebView) MainActivityTest.content(activity).getView().findViewById(R.id.webViewHowSoldevikWorks);
        // The WebView shadow records the last URL passed to it, so this checks the address without
        // rendering the page.
        assertEquals("file:///android_asset/HowSoldevikWorks.html", shadowOf(page).getLastLoadedUrl());
        // The page is read as UTF-8 and its heading checked, so a missing or replaced asset fails
        // even when the URL matches.
        try (InputStream in = activity.getAssets().open("HowSoldevikWorks.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>How it works</h1>"));
        }
    }
}
