/*
 * Fetches a project by alias and writes it over the cached copy. When the count flag is set, it
 * also fetches the submissions of the project's current phase and publishes their number through
 * ResultKeeper. Order matters: the count is cleared first, then the project and submissions are
 * fetched, the cache is written, and the count is set last. For example, with the flag set and a
 * current phase holding 3 submissions, ResultKeeper goes from null to 3 only after updateProject.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.model.Project;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;

import java.util.List;

/**
 * Refreshes one cached project by alias. On request it also counts the user's submissions in the
 * current phase and publishes the count through ResultKeeper.
 */
public class ProjectCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PROJECT_ALIAS = "com.soldevik.extra.PARAM_PROJECT_ALIAS";
    /**
     * Off by default, so a plain refresh leaves ResultKeeper alone.
     */
    public static final String EXTRA_PARAM_UPDATE_SUBMISSIONS_COUNT_AS_WELL = "com.soldevik.extra.PARAM_UPDATE_SUBMISSIONS_COUNT_AS_WELL";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private String projectAlias;
    private boolean updateSubmissionsCountAsWell;
    private int revision;

    public ProjectCommand(Context context, Intent intent) {
        super(context, intent);
        projectAlias = intent.getStringExtra(EXTRA_PARAM_PROJECT_ALIAS);
        updateSubmissionsCountAsWell = intent.getBooleanExtra(EXTRA_PARAM_UPDATE_SUBMISSIONS_COUNT_AS_WELL, false);
        // -1 when the extra is missing; passed on unchanged to updateProject.
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Cleared first, so a failed or canceled run leaves no count; readers take null as failure.
        if (updateSubmissionsCountAsWell) {
            ResultKeeper.getInstance().setPhaseSubmissionsCount(null);
        }

        Project project = getProject();

        // Stays null when no count was asked for; it is then never published.
        Integer phaseSubmissionsCount = null;
        if (updateSubmissionsCountAsWell) {
            // Without a current phase there is nothing to count.
            phaseSubmissionsCount = 0;
            if (project.currentPhase != null) {
                // Stops before the second request when the run was canceled during the first.
                checkCanceled();
                List<PhaseSubmission> phaseSubmissions = getPhaseSubmissions(project.currentPhase.code);
                // A null reply counts as no submissions, so three returned rows give 3 and a null
                // list gives 0.
                phaseSubmissionsCount = phaseSubmissions == null ? 0 : phaseSubmissions.size();
            }
        }

        // Nothing is written when the run was canceled during a request.
        checkCanceled();
        // The project must already be cached; only dedicated fetches create the temp project.
        SoldevikApplication.getInstance().getDataManager().updateProject(projectAlias, project, false, revision);

        // Published only after the cache write, so a failure in either request leaves the null set
        // at the start.
        if (updateSubmissionsCountAsWell) {
            ResultKeeper.getInstance().setPhaseSubmissionsCount(phaseSubmissionsCount);
        }
    }

    private Project getProject() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Project>() {
            @Override
            protected Project invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getProject(projectAlias);
            }
        }.invokeNetworkRequest();
    }

    /**
     * phaseCode is final so the anonymous request can use it.
     */
    private List<PhaseSubmission> getPhaseSubmissions(final String phaseCode) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<PhaseSubmission>>() {
            @Override
            protected List<PhaseSubmission> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getPhaseSubmissions(phaseCode);
            }
        }.invokeNetworkRequest();
    }
}
