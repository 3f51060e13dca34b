/*
 * Builds projects whose current phase closes and announces its winners a given number of
 * milliseconds from now, then checks SoldevikHelper's texts and submit button state against them.
 * left() renders the countdown into a fresh TextView and returns its text, so both the string and
 * its color spans can be checked. Each offset carries a little slack past the edge of its band.
 * That way the milliseconds spent between building a project and formatting it cannot push the
 * text into the next band.
 */
package com.soldevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The time and phase rules the project list and pager show and submit by. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTimeRulesTest {

    /**
     * Millisecond units for a second, a minute, an hour and a day.
     */
    private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

    private final Context context = RuntimeEnvironment.getApplication();

    /** A project whose current phase ends after deadlineIn ms and is announced after announcedIn ms. */
    private static Project project(String type, String category, long deadlineIn, long announcedIn, boolean canSubmit) {
        long now = System.currentTimeMillis();
        CurrentPhase phase = new CurrentPhase();
        phase.setId(1L);
        phase.setPhaseCategory(category);
        // A deadline at or before now marks the phase as not taking submissions. canSubmit is set
        // separately, so a phase can be open yet closed to this user.
        phase.setSubmissionActive(deadlineIn > 0);
        phase.setCanSubmit(canSubmit);
        phase.setSubmissionDeadline(new Date(now + deadlineIn));
        phase.setWinnersAnnouncedDateTime(new Date(now + announcedIn));
        Project project = new Project();
        project.setProjectType(type);
        project.setCurrentPhase(phase);
        return project;
    }

    private CharSequence left(Project project, boolean loggedIn) {
        TextView view = new TextView(context);
        SoldevikHelper.updateLeftDaysField(context, loggedIn, view, project, true);
        return view.getText();
    }

    @Test
    public void countdownBandsAndAnnouncingSoon() {
        // Each pair is a time to the deadline and the index of its text. 3D+H shows as 3 days,
        // D+13H (37 hours) as less than 2 days, and D+6H+M (30 hours and a minute) in hours.
        long[][] bands = {{3 * D + H, 0}, {D + 13 * H, 1}, {D + 6 * H + M, 2}, {H + M, 3}, {30 * M + 30 * S, 4}, {30 * S, 5}};
        String[] texts = {"3 days left", "Less than 2 days left", "30 hours left", "1 hour left", "30 minutes left",
                "A few minutes left"};
        for (long[] band : bands) {
            // With the winners ten days away, none of these open projects counts as announcing
            // soon.
            Project open = project("REGULAR", "idea", band[0], 10 * D, true);
            assertEquals(texts[(int) band[1]], left(open, true).toString());
            assertFalse(SoldevikHelper.isAnnouncingSoon(context, true, open));
        }
        // Instant projects count down to the second under a day, in red for the last 15 minutes.
        assertEquals("05:00:10 left", left(project("SOLDEVIK_INSTANT", "video", 5 * H + 10 * S + 500, D, true), true).toString());
        // The extra 500 ms keeps the shown time from dropping to 00:09:59 before the text is made.
        CharSequence last = left(project("SOLDEVIK_INSTANT", "video", 10 * M + 500, D, true), true);
        assertEquals("00:10:00 left", last.toString());
        // 0xffff0000 is opaque red in ARGB.
        assertEquals(0xffff0000, ((Spanned) last).getSpans(0, last.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // Submission closed: the announcement is counted down and the project is "announcing soon".
        Project judging = project("REGULAR", "idea", -H, 2 * D + H, false);
        // The deadline passed an hour ago and the winners are due in 2D+H, where the extra hour
        // keeps the count at 2 days.
        assertEquals("Announcing winners: 2 days left", left(judging, true).toString());
        assertTrue(SoldevikHelper.isAnnouncingSoon(context, true, judging));
        Project announcedLate = project("REGULAR", "idea", -2 * H, -H, false);
        // Once the announcement time has passed, no number is shown.
        assertEquals("Announcing winners soon", left(announcedLate, true).toString());
        // Open, but not for this user: a guest sees the announcement, a member the deadline.
        Project closedForUser = project("REGULAR", "idea", 3 * D + H, 5 * D + H, false);
        // Both the deadline and the announcement carry an extra hour, so each shows as whole days:
        // 5 for the guest, 3 for the member.
        assertEquals("Announcing winners: 5 days left", left(closedForUser, false).toString());
        assertEquals("3 days left", left(closedForUser, true).toString());
    }

    @Test
    public void submitButtonFollowsPhaseAndWhatTheAppSupports() {
        View button = new View(context);
        // A GIG video phase open to the user returns true and leaves the button both enabled and
        // activated.
        assertTrue(SoldevikHelper.updateSubmitButton(button, false, project("GIG", "VIDEO", D, 2 * D, true)));
        assertTrue(button.isEnabled() && button.isActivated());
        // Enabled but not for this app: left field pitches and instant ideas.
        assertFalse(SoldevikHelper.updateSubmitButton(button, false, project("TLF", "pitch", D, 2 * D, true)));
        // Enabled but not activated marks a phase that the app cannot submit to.
        assertTrue(button.isEnabled());
        assertFalse(button.isActivated());
        assertFalse(SoldevikHelper.isSupportedByMobileApp("SOLDEVIK_INSTANT", "idea"));
        assertFalse(SoldevikHelper.isSupportedByMobileApp("SOLDEVIK_X", "video"));
        // Closed for the user, or winners about to be announced: disabled.
        assertFalse(SoldevikHelper.updateSubmitButton(button, false, project("REGULAR", "idea", D, 2 * D, false)));
        assertFalse(button.isEnabled());
        // The button is re-enabled first so that the disabled state below comes from this call
        // alone. Since the phase allows submitting, it is the true second argument that disables
        // it.
        button.setEnabled(true);
        assertFalse(SoldevikHelper.updateSubmitButton(button, true, project("REGULAR", "idea", D, 2 * D, true)));
        assertFalse(button.isEnabled());
    }

    @Test
    public void awardTextsAndAssetNames() {
        // Numbers get a dollar sign and a thousands separator, other pieces are trimmed and kept,
        // and all are joined by plus signs.
        assertEquals("$1,500 + $750 + T-shirt", SoldevikHelper.convertAwardsString("1500, 750,T-shirt "));
        // Unlike convertAwardsString, the cash here gets no thousands separator, and zero cash
        // leaves only the soft prize.
        assertEquals("$2250 + Trip", SoldevikHelper.concatCashAndSoftPrizes(2250, "Trip"));
        assertEquals("Trip", SoldevikHelper.concatCashAndSoftPrizes(0, "Trip"));
        assertEquals("Pitches", SoldevikHelper.convertNounToPlural("Pitch"));
        // A y after a consonant becomes ies, while a word ending in ch takes es.
        assertEquals("Stories", SoldevikHelper.convertNounToPlural("Story"));
        // The extension check ignores case.
        assertTrue(SoldevikHelper.isVideoUrl("http://127.0.0.1:8089/media/clip.MP4"));
        // A trailing dot with nothing after it gives null rather than an empty string.
        assertNull(SoldevikHelper.extractExtension("http://host/file."));
    }
}
