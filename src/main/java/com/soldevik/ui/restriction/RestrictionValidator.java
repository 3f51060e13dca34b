/*
 * Gates three project actions behind the restriction checks: opening the submit screen, showing
 * the agreement, and the final submit to the server. Each request stores the alias, tag and
 * target, loads the project, and runs its checks in order. The first failing check calls one
 * listener method and throws. A RestrictedException ends the request and clears the target. An
 * ActionRequestedException keeps the target, so that onRequestCompleted, called once the user has
 * done what was asked (log in, fill in missing info, accept the agreement), reruns the same
 * request. As a Parcelable it keeps only the target, alias and tag. The listener must therefore be
 * set again after restore.
 */
package com.soldevik.ui.restriction;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;

import java.util.Date;

public class RestrictionValidator<T extends Parcelable> implements Parcelable {

    static final String TAG = RestrictionValidator.class.getSimpleName();
    private final transient DataManager manager = SoldevikApplication.getInstance().getDataManager();

    /**
     * One exception marks a final refusal, the other a step the user can complete before retrying.
     */
    private static class RestrictedException extends Exception {}
    private static class ActionRequestedException extends Exception {}

    /**
     * The target records which request onRequestCompleted should rerun; NONE_TARGET means nothing
     * is waiting.
     */
    private static final int NONE_TARGET = 0;
    private static final int OPEN_SUBMIT_TARGET = 1;
    private static final int NDA_TARGET = 2;
    private static final int FINAL_SUBMIT_TO_SERVER_TARGET = 3;

    private int target = NONE_TARGET;
    /**
     * The caller's Parcelable is handed back through getTag and kept across reruns and parceling.
     */
    private T tag;
    private String projectAlias;

    private transient OnRestrictionValidatorListener onRestrictionValidatorListener;

    private transient Project project;

    public RestrictionValidator() {}

    /**
     * The listener is told before the throw, and the throw stops any later check from running.
     */
    private void checkLoggedIn() throws ActionRequestedException {
        if (!AuthManager.getInstance().isLoggedIn()) {
            onRestrictionValidatorListener.onLoginRequired();
            throw new ActionRequestedException();
        }
    }

    /**
     * Login is required before the birthday can be read from user data. A missing birthday asks
     * for more info, while being too young refuses outright.
     */
    private void checkAgeRestriction() throws RestrictedException, ActionRequestedException {
        int restrictionAge = project.getAgeRestriction();
        if (RestrictionHelper.isAgeRestrictionPresent(restrictionAge)) {
            checkLoggedIn();
            Date birthday = AuthManager.getInstance().getUserData().birthday;
            if (birthday == null) {
                onRestrictionValidatorListener.onMissingInfoRequired();
                throw new ActionRequestedException();
            }
            if (RestrictionHelper.isRestrictedByAge(birthday, restrictionAge)) {
                onRestrictionValidatorListener.onRestrictedByAge(restrictionAge);
                throw new RestrictedException();
            }
        }

    }

    /**
     * Any address must be set through isAddressSet before the country is compared; a missing
     * address asks for info instead of refusing.
     */
    private void checkGeoRestriction() throws RestrictedException, ActionRequestedException {
        String geoRestriction = project.getGeoRestriction();
        if (RestrictionHelper.isGeoRestrictionPresent(geoRestriction)) {
            checkLoggedIn();
            if (!RestrictionHelper.isAddressSet()) {
                onRestrictionValidatorListener.onMissingInfoRequired();
                throw new ActionRequestedException();
            }
            if (RestrictionHelper.isRestrictedByGeo(AuthManager.getInstance().getUserData().country, geoRestriction)) {
                onRestrictionValidatorListener.onRestrictedByLocation(geoRestriction);
                throw new RestrictedException();
            }
        }
    }

    /**
     * A non-empty agreement needs login and acceptance. An unaccepted one makes the request wait
     * for the user rather than refusing it.
     */
    private void checkNdaRestriction() throws RestrictedException, ActionRequestedException {
        if (!TextUtils.isEmpty(project.getNdaDocument())) {
            checkLoggedIn();
            if (!TextUtils.isEmpty(project.getNdaDocument()) && !project.getNdaAccepted()) {
                onRestrictionValidatorListener.onNdaRequired();
                throw new ActionRequestedException();
            }

        }
    }

    /**
     * Required for final submit whatever the project rules are: email, birthday and address. It
     * reads user data directly, so it relies on checkLoggedIn having passed before it.
     */
    private void checkMissingInfo() throws RestrictedException, ActionRequestedException {
        if (TextUtils.isEmpty(AuthManager.getInstance().getUserData().email)
                || AuthManager.getInstance().getUserData().birthday == null
                || !RestrictionHelper.isAddressSet()) {
            onRestrictionValidatorListener.onMissingInfoRequired();
            throw new ActionRequestedException();
        }
    }

    /**
     * Login is not checked up front; it is asked for only when a rule needs it. A project with no
     * age or region rule and no agreement is allowed without login.
     */
    public void openSubmitScreenRequested(String projectAlias, T tag) {
        this.projectAlias = projectAlias;
        this.tag = tag;
        target = OPEN_SUBMIT_TARGET;
        project = manager.findProject(projectAlias);
        try {
            checkAgeRestriction();
            checkGeoRestriction();
            checkNdaRestriction();
            onRestrictionValidatorListener.onOpenSubmitScreenAllowed();
            target = NONE_TARGET;
        } catch (RestrictedException ignore) {
            target = NONE_TARGET;
        } catch (ActionRequestedException ignore) {

        }
    }

    /**
     * Only login and age are checked before showing the agreement; region is not.
     */
    public void ndaRequested(String projectAlias, T tag) {
        this.projectAlias = projectAlias;
        this.tag = tag;
        target = NDA_TARGET;
        project = manager.findProject(projectAlias);
        try {
            checkLoggedIn();
            checkAgeRestriction();
            onRestrictionValidatorListener.onShowNdaAllowed();
            target = NONE_TARGET;
        } catch (RestrictedException ignore) {
            target = NONE_TARGET;
        } catch (ActionRequestedException ignore) {

        }
    }

    /**
     * Every check runs, with login first and the missing-info check last, so only a fully
     * qualified user reaches onFinalSubmitToServerAllowed.
     */
    public void finalSubmitToServerRequested(String projectAlias, T tag) {
        this.projectAlias = projectAlias;
        this.tag = tag;
        target = FINAL_SUBMIT_TO_SERVER_TARGET;
        project = manager.findProject(projectAlias);
        try {
            checkLoggedIn();
            checkAgeRestriction();
            checkGeoRestriction();
            checkNdaRestriction();
            checkMissingInfo();
            onRestrictionValidatorListener.onFinalSubmitToServerAllowed();
            target = NONE_TARGET;
        } catch (RestrictedException ignore) {
            target = NONE_TARGET;
        } catch (ActionRequestedException ignore) {

        }
    }

    /**
     * Reruns the remembered request with the stored alias and tag. After a request is allowed or
     * refused the target is NONE_TARGET, so this call then does nothing.
     */
    public void onRequestCompleted() {
        switch (target) {
            case NONE_TARGET:
                break;
            case OPEN_SUBMIT_TARGET:
                openSubmitScreenRequested(this.projectAlias, this.tag);
                break;
            case NDA_TARGET:
                ndaRequested(this.projectAlias, this.tag);
                break;
            case FINAL_SUBMIT_TO_SERVER_TARGET:
                finalSubmitToServerRequested(this.projectAlias, this.tag);
                break;
        }
    }

    public void setOnRestrictionValidatorListener(OnRestrictionValidatorListener onRestrictionValidatorListener) {
        this.onRestrictionValidatorListener = onRestrictionValidatorListener;
    }

    public String getProjectAlias() {
        return projectAlias;
    }

    public T getTag() {
        return tag;
    }

    /**
     * Each check calls at most one of these methods before the request stops.
     */
    public interface OnRestrictionValidatorListener {
        void onOpenSubmitScreenAllowed();
        void onRestrictedByLocation(String geoRestriction);
        void onRestrictedByAge(int ageRestriction);
        void onNdaRequired();
        void onMissingInfoRequired();
        void onShowNdaAllowed();
        void onFinalSubmitToServerAllowed();
        void onLoginRequired();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order (int, string, parcelable) must match the read order in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.target);
        dest.writeString(this.projectAlias);
        dest.writeParcelable(this.tag, flags);
    }

    public static final Parcelable.Creator<RestrictionValidator> CREATOR = new Parcelable.Creator<RestrictionValidator>() {
        @Override
        public RestrictionValidator createFromParcel(Parcel source) {
            return new RestrictionValidator(source);
        }

        @Override
        public RestrictionValidator[] newArray(int size) {
            return new RestrictionValidator[size];
        }
    };

    /**
     * Field initializers give the restored instance a fresh manager. The listener and project stay
     * null until setOnRestrictionValidatorListener and the next request set them.
     */
    private RestrictionValidator(Parcel in) {
        this();
        this.target = in.readInt();
        this.projectAlias = in.readString();
        // The application's class loader is used so the caller's Parcelable tag class can be found
        // when reading.
        this.tag = in.readParcelable(SoldevikApplication.getInstance().getClassLoader());
    }
}
