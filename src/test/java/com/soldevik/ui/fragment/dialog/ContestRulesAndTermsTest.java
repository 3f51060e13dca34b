/*
 * Drives the sliding menu's two footer links through the MainActivityTest helpers and checks what
 * each one opens. The rules link must show a ContestRulesDialogFragment whose WebView holds a
 * bundled HTML asset, and the test reads that asset back to prove the file exists. The terms link
 * must show a TermsAndConditionsDialogFragment that loads its page from the test backend.
 */
package com.soldevik.ui.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.activity.MainActivityTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Contest rules and Terms and Conditions, opened by the links at the foot of the sliding menu. */
public class ContestRulesAndTermsTest extends AppTestBase {

    @Test
    public void menuLinksOpenTheBundledRulesAndTheTermsPage() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.start();
        MainActivity activity = controller.get();
        // The menu is read from MainActivity's private field named menu by reflection, so renaming
        // that field breaks this test at run time, not at compile time.
        SlidingMenu menu = ReflectionHelpers.getField(activity, "menu");

        MainActivityTest.menuLink(controller, R.id.textViewContestRules);
        assertTrue(MainActivityTest.content(activity) instanceof ContestRulesDialogFragment);
        // One assertion covers both conditions, so a failure here does not say whether the menu
        // stayed open or the project list button stayed activated.
        assertFalse(menu.isMenuShowing() || activity.findViewById(R.id.buttonProjectList).isActivated());
        WebView rules = (WebView) MainActivityTest.content(activity).getView().findViewById(R.id.webViewHowSoldevikWorks);
        String url = shadowOf(rules).getLastLoadedUrl();
        assertEquals("file:///android_asset/ContestRules/Soldevik'sOfficialRules.htm", url);
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Official Rules"));
        }

        MainActivityTest.menuLink(controller, R.id.textViewTerms);
        View terms = MainActivityTest.content(activity).getView();
        assertTrue(MainActivityTest.content(activity) instanceof TermsAndConditionsDialogFragment);
        assertFalse(menu.isMenuShowing());
        WebView page = (WebView) terms.findViewById(R.id.webViewTermsAndConditions);
        // Unlike the rules, the terms come from the backend that AppTestBase sets up, so the
        // expected URL is built from its base URL.
        assertEquals(backend.baseUrl() + "/media/terms-and-conditions.html", shadowOf(page).getLastLoadedUrl());
        // Read-only from the menu: no accept row; the spinner shows until the page has loaded.
        assertFalse(terms.findViewById(R.id.buttonOk).isShown());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.bullView).getVisibility());
        // Robolectric's WebView loads nothing, so the test calls the registered client's
        // onPageFinished itself to end the load.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.bullView).getVisibility());
    }
}
