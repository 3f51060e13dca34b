package com.soldevik.ui.restriction;

import static org.junit.Assert.assertEquals;

import android.os.Parcelable;

import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.UserResponse;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The checks made before a submission is sent (final submit), against projects loaded from the stub backend. */
public class RestrictionValidatorTest extends AppTestBase {

    private final List<String> calls = new ArrayList<>();
    private final RestrictionValidator<Parcelable> validator = new RestrictionValidator<>();

    @Before
    public void listen() {
        validator.setOnRestrictionValidatorListener(new RestrictionValidator.OnRestrictionValidatorListener() {
            public void onOpenSubmitScreenAllowed() {
                calls.add("open");
            }

            public void onRestrictedByLocation(String geoRestriction) {
                calls.add("geo " + geoRestriction);
            }

            public void onRestrictedByAge(int ageRestriction) {
                calls.add("age " + ageRestriction);
            }

            public void onNdaRequired() {
                calls.add("nda");
            }

            public void onMissingInfoRequired() {
                calls.add("missing info");
            }

            public void onShowNdaAllowed() {
                calls.add("show nda");
            }

            public void onFinalSubmitToServerAllowed() {
                calls.add("send");
            }

            public void onLoginRequired() {
                calls.add("login");
            }
        });
    }

    private void edit(java.util.function.Consumer<UserResponse> change) {
        UserResponse user = AuthManager.getInstance().getUserData();
        change.accept(user);
        AuthManager.getInstance().setUserData(user);
    }

    private static Date yearsAgo(int years) {
        return new Date(java.sql.Date.valueOf(LocalDate.now().minusYears(years)).getTime());
    }

    @Test
    public void loginThenMissingInfoAreAskedForAndTheSubmitResumesOnceEachIsDone() {
        launch();
        validator.finalSubmitToServerRequested("ocean-cleanup", null);
        backend.user("jane@example.com").stateProvince = null;
        logIn("jane@example.com", "janepass");
        validator.onRequestCompleted();
        edit(u -> u.stateProvince = "California");
        validator.onRequestCompleted();
        validator.onRequestCompleted();
        assertEquals("[login, missing info, send]", calls.toString());
    }

    @Test
    public void ageLocationAndAgreementOfTheProjectStopTheSubmitBeforeItIsSent() {
        backend.user("jane@example.com").birthday = LocalDate.now().minusYears(21).plusDays(1).toString();
        launch();
        logIn("jane@example.com", "janepass");
        validator.finalSubmitToServerRequested("future-foods", null);
        validator.onRequestCompleted();
        edit(u -> u.birthday = null);
        validator.finalSubmitToServerRequested("future-foods", null);
        edit(u -> {
            u.birthday = yearsAgo(21);
            u.country = "Canada";
        });
        validator.finalSubmitToServerRequested("future-foods", null);
        validator.finalSubmitToServerRequested("city-bikes", null);
        edit(u -> u.country = "Mexico");
        validator.finalSubmitToServerRequested("city-bikes", null);
        edit(u -> u.country = "United States");
        validator.finalSubmitToServerRequested("future-foods", null);
        SoldevikApplication.getInstance().getDataManager().setNdaAccepted("future-foods", true);
        validator.onRequestCompleted();
        assertEquals("[age 21, missing info, geo US_ONLY, send, geo US_AND_CANADA, nda, send]", calls.toString());
    }
}
