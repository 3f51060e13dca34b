/*
 * Static checks of a project's age, region and agreement rules against the signed-in user's data
 * from AuthManager, with toasts and messages that explain them. The package-private checks are
 * shared with RestrictionValidator. getRestrictionMessage combines the age and agreement checks
 * into one message, or returns null when nothing blocks.
 */
package com.soldevik.ui.restriction;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.dao.Project;
import com.soldevik.model.UserResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RestrictionHelper {

    private static final int MIN_ALLOWED_AGE = 13;
    private static final String US_AND_CANADA = "US_AND_CANADA";
    private static final String US_ONLY = "US_ONLY";
    private static final String INTERNATIONAL_ONLY = "INTERNATIONAL_ONLY";
    private static final String YEARS_OF_AGE_OR_OLDER = "years of age or older";

    public static final String UNITED_STATES = "United States";
    public static final String CANADA = "Canada";
    static final String TAG = RestrictionHelper.class.getSimpleName();

    /**
     * Only ages above 13 count as a restriction; a value of 13 or less means none.
     */
    static boolean isAgeRestrictionPresent(int restrictionAge) {
        return restrictionAge > MIN_ALLOWED_AGE;
    }

    public static boolean isRestrictedByMinAge(Date birthday) {
        return isRestrictedByAge(birthday, MIN_ALLOWED_AGE);
    }

    /**
     * Returns true when the user is too young or the birthday is unknown. The cutoff is the
     * current moment with its year moved back by restrictionAge. A birthday later than the cutoff
     * means the user is younger. For example, with 18, anyone born after this moment 18 years ago
     * is restricted, and someone born exactly at the cutoff is not.
     */
    static boolean isRestrictedByAge(Date birthday, int restrictionAge) {
        if (birthday == null) {
            return true;
        }

        long birthdayUnixTime = birthday.getTime();
        Calendar minimalAllowedAge =  Calendar.getInstance(Locale.getDefault());
        minimalAllowedAge.roll(Calendar.YEAR, - restrictionAge);
        return minimalAllowedAge.getTimeInMillis() < birthdayUnixTime;
    }

    /**
     * Only US_AND_CANADA and US_ONLY count as restrictions. Null, empty, INTERNATIONAL_ONLY and
     * any other value do not.
     */
    static boolean isGeoRestrictionPresent(String geoRestriction) {
        return US_AND_CANADA.equals(geoRestriction) || US_ONLY.equals(geoRestriction);
    }

    private static boolean isRestrictionUSOnly(String geoRestriction) {
        return US_ONLY.equals(geoRestriction);
    }

    /**
     * The country is compared exactly against the two constants. Examples: US_ONLY with "Canada"
     * gives true, and US_AND_CANADA with "Canada" gives false. An unknown restriction value falls
     * through to isGeoRestrictionPresent and so gives false.
     */
    static boolean isRestrictedByGeo(String country, String geoRestriction) {
        if (TextUtils.isEmpty(geoRestriction) ||
                INTERNATIONAL_ONLY.equals(geoRestriction) ||
                (US_ONLY.equals(geoRestriction) && UNITED_STATES.equals(country)) ||
                (US_AND_CANADA.equals(geoRestriction) && (UNITED_STATES.equals(country) || CANADA.equals(country)))) {
            return false;
        }
        return isGeoRestrictionPresent(geoRestriction);
    }

    /**
     * With no user data the result is false. Users in the United States also need a state or
     * province; everyone else needs only a country.
     */
    public static boolean isAddressSet() {
        UserResponse userData = AuthManager.getInstance().getUserData();
        if (userData == null) {
            return false;
        }
        else if (UNITED_STATES.equals(userData.country)) {
            return !TextUtils.isEmpty(userData.stateProvince);
        }
        else {
            return !TextUtils.isEmpty(userData.country);
        }
    }

    /**
     * ndaDocument must be non-null. An agreement whose text contains the age phrase is treated as
     * the plain agreement rather than a confidentiality one.
     */
    public static boolean isConfidentialityAgreement(String ndaDocument) {
        return !ndaDocument.contains(YEARS_OF_AGE_OR_OLDER);
    }

    /**
     * Order matters. Being too young returns at once. The login and birthday prompts are only
     * stored, so an unaccepted agreement that follows replaces them. For example, a logged-out
     * user on an 18+ project with an unaccepted agreement gets the agreement message.
     */
    public static String getRestrictionMessage(Context context, Project project) {
        String message = null;
        boolean isLoginIn = AuthManager.getInstance().isLoggedIn();
        Date birthday = null;
        if (isLoginIn) {
            // User data is assumed to be present whenever isLoggedIn is true.
            birthday = AuthManager.getInstance().getUserData().birthday;
        }
        int restrictionAge = project.getAgeRestriction();
        String ndaDocument = project.getNdaDocument();
        if (isAgeRestrictionPresent(restrictionAge)) {
            if (!isLoginIn) {
                message = context.getString(R.string.you_need_to_be_n___login, restrictionAge, "com.soldevik");
            }
            else if (birthday == null) {
                message = context.getString(R.string.you_need_to_be_n___birthday, restrictionAge, "com.soldevik");
            }
            else if (isRestrictedByAge(birthday, restrictionAge)) {
                message = context.getString(R.string.you_need_to_be_n_, restrictionAge);
                return message;
            }
        }

        if ((!TextUtils.isEmpty(ndaDocument)) && !project.getNdaAccepted()) {
            boolean isConfidentialityAgreement = RestrictionHelper.isConfidentialityAgreement(ndaDocument);
            message = context.getString(isConfidentialityAgreement ? R.string.accept_confidentiality_agreement : R.string.accept_agreement, "?alias=" + project.getAlias(), "com.soldevik");
        }

        return message;
    }

    public static void showRestrictedByGeo(Context context, String geoRestriction) {
        // Any value other than US_ONLY gets the United States and Canada text.
        String messageResource = context.getString(isRestrictionUSOnly(geoRestriction) ? R.string.the_project_us_only : R.string.the_project_us_canada_only);
        Toast.makeText(context, messageResource, Toast.LENGTH_LONG).show();
    }

    public static void showRestrictedByAge(Context context, int ageRestriction) {
        String messageResource = context.getString(R.string.you_need_to_be_n_, ageRestriction);
        Toast.makeText(context, messageResource, Toast.LENGTH_LONG).show();
    }

}
