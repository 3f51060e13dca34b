package com.soldevik.ui.restriction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcelable;

import com.soldevik.AppTestBase;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Age, place and agreement rules before a submit, per user, on the projects the list cached. */
public class RestrictionRulesTest extends AppTestBase {

    private final List<String> calls = new ArrayList<>();

    private RestrictionValidator<Parcelable> validator() {
        RestrictionValidator<Parcelable> validator = new RestrictionValidator<>();
        validator.setOnRestrictionValidatorListener(new RestrictionValidator.OnRestrictionValidatorListener() {
            public void onOpenSubmitScreenAllowed() { calls.add("open"); }
            public void onRestrictedByLocation(String geo) { calls.add("place " + geo); }
            public void onRestrictedByAge(int age) { calls.add("age " + age); }
            public void onNdaRequired() { calls.add("nda"); }
            public void onMissingInfoRequired() { calls.add("missing info"); }
            public void onShowNdaAllowed() { calls.add("show nda"); }
            public void onFinalSubmitToServerAllowed() { calls.add("send"); }
            public void onLoginRequired() { calls.add("login"); }
        });
        return validator;
    }

    @Test
    public void submitChecksAskOrRefuseInTurn() {
        launch();
        RestrictionValidator<Parcelable> validator = validator();
        // Guest: the 21+ project needs a login first; one without rules opens at once.
        validator.openSubmitScreenRequested("future-foods", null);
        validator.openSubmitScreenRequested("ocean-cleanup", null);
        // Max lives in Canada: refused where only the US may take part, let in for US and Canada.
        logIn("max@example.com", "maxpass");
        validator.openSubmitScreenRequested("future-foods", null);
        validator.openSubmitScreenRequested("city-bikes", null);
        // Jane passes age and place, then the agreement; once it is accepted the submit goes on.
        logIn("jane@example.com", "janepass");
        validator.openSubmitScreenRequested("future-foods", null);
        SoldevikApplication.getInstance().getDataManager().setNdaAccepted("future-foods", true);
        validator.onRequestCompleted();
        assertEquals(Arrays.asList("login", "open", "place US_ONLY", "open", "nda", "open"), calls);

        // Too young, or no birthday known: refused, or asked for it (also before the final send).
        calls.clear();
        backend.user("max-roe").birthday = (Calendar.getInstance().get(Calendar.YEAR) - 15) + "-01-01";
        logIn("max@example.com", "maxpass");
        validator.openSubmitScreenRequested("future-foods", null);
        validator.ndaRequested("future-foods", null);
        backend.user("jane-doe").birthday = null;
        logIn("jane@example.com", "janepass");
        validator.openSubmitScreenRequested("future-foods", null);
        validator.finalSubmitToServerRequested("ocean-cleanup", null);
        assertEquals(Arrays.asList("age 21", "age 21", "missing info", "missing info"), calls);
    }

    @Test
    public void messagesInPlaceOfBriefAndAwards() {
        Context context = RuntimeEnvironment.getApplication();
        Project project = new Project();
        project.setAlias("kids-art");
        project.setAgeRestriction(40);
        assertEquals("You need to be 40 or older. Please <a href=\"com.soldevik.main://login.com\">log in</a>.",
                RestrictionHelper.getRestrictionMessage(context, project));
        project.setNdaDocument("I am 40 years of age or older.");
        String agreement = "Please accept the <a href=\"com.soldevik.main://nda.com?alias=kids-art\">agreement</a> to continue.";
        assertEquals(agreement, RestrictionHelper.getRestrictionMessage(context, project));
        logIn("jane@example.com", "janepass");
        // Jane is younger than 40: refused, whatever the agreement.
        assertEquals("You need to be 40 or older to take part in this project.",
                RestrictionHelper.getRestrictionMessage(context, project));
        project.setAgeRestriction(21);
        assertEquals(agreement, RestrictionHelper.getRestrictionMessage(context, project));
        project.setNdaAccepted(true);
        assertNull(RestrictionHelper.getRestrictionMessage(context, project));
        project.setNdaDocument("Keep it secret.");
        project.setNdaAccepted(false);
        assertTrue(RestrictionHelper.getRestrictionMessage(context, project).contains(">confidentiality agreement</a>"));

        // The age is reached on the birthday; the place rules by country name.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -21);
        born.add(Calendar.MINUTE, -1);
        assertFalse(RestrictionHelper.isRestrictedByAge(born.getTime(), 21));
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(RestrictionHelper.isRestrictedByAge(born.getTime(), 21));
        assertTrue(RestrictionHelper.isRestrictedByGeo("Canada", "US_ONLY"));
        assertFalse(RestrictionHelper.isRestrictedByGeo("Canada", "US_AND_CANADA"));
        assertTrue(RestrictionHelper.isRestrictedByGeo("Mexico", "US_AND_CANADA"));
        assertFalse(RestrictionHelper.isRestrictedByGeo(null, "INTERNATIONAL_ONLY"));
    }
}
