/*
 * While logged in, checks the server's custom pages: they appear as menu buttons in server order,
 * with their icons. Clicking FAQ shows a CustomPageFragment whose web view loads the page URL.
 * Fetching that URL outside the app confirms that the stub server serves the page signed in as the
 * user.
 */
package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Host;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.MainActivityTest;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The server's custom pages: menu buttons once logged in, each opening its page signed in as the user. */
public class CustomPageFragmentTest extends AppTestBase {

    @Test
    public void customPagesAppearInTheMenuAndOpenSignedIn() throws Exception {
        logIn("jane@example.com", "janepass");
        MainActivity activity = launch();
        Host.settleShowingImages();
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.customButtonsContainer);
        // Exactly two custom buttons are expected, in the order FAQ, then Leaderboard.
        assertEquals(2, buttons.getChildCount());
        Button faq = (Button) buttons.getChildAt(0);
        assertEquals("FAQ", faq.getText().toString());
        assertEquals("Leaderboard", ((Button) buttons.getChildAt(1)).getText().toString());
        // Both icons of FAQ arrived; Leaderboard has none.
        assertNotNull(faq.getCompoundDrawables()[0]);
        // Index 0 of getCompoundDrawables is the left drawable, which holds the page icon when one
        // arrived.
        assertNull(((Button) buttons.getChildAt(1)).getCompoundDrawables()[0]);

        MainActivityTest.menuItem(activity, faq.getId());
        assertTrue(MainActivityTest.content(activity) instanceof CustomPageFragment);
        // The clicked custom button is marked active, as the built-in menu items are.
        assertTrue(faq.isActivated());
        WebView page = (WebView) MainActivityTest.content(activity).getView().findViewById(R.id.webViewHowSoldevikWorks);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must point at the FAQ page with section=top as its last parameter; whatever sits
        // between them is what signs the request in.
        assertTrue(url, url.startsWith(backend.baseUrl() + "/pages/faq?") && url.endsWith("&section=top"));
        // Fetching the URL directly checks that the server accepts the query alone as the user's
        // session and keeps the section parameter.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Signed in as Jane Doe") && html.contains("section=top}"));
        }
    }
}
