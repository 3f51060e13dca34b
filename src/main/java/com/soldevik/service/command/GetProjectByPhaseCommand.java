/*
 * Resolves a phase code to its project and stores that project in the data manager. onRun fetches
 * the phase, takes its project alias, fetches the project by that alias, updates the data manager
 * with the project and the cache revision, and only then records the alias in ResultKeeper. Each
 * fetch is a separate NetworkRequest, and they run in this order because the second needs the
 * first's result.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Phase;
import com.soldevik.model.Project;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;

public class GetProjectByPhaseCommand extends NetworkCommand<Parcelable> {

    /**
     * These are the same key strings DownloadAndAddAssetCommand uses, so an intent carrying a
     * phase code and revision reads the same in both.
     */
    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";
    private String phaseCode;
    private int revision;

    public GetProjectByPhaseCommand(Context context, Intent intent) {
        super(context, intent);
        phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
        // -1 when the intent has no revision extra.
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Cleared first so a failed or canceled run leaves null rather than an alias from an
        // earlier run.
        ResultKeeper.getInstance().setProjectAlias(null);

        Phase phase = getPhase();

        final String projectAlias = phase.projectAlias;
        // Checked between the two requests so that a cancellation after the phase fetch skips the
        // project fetch.
        checkCanceled();

        Project project = getProject(projectAlias);

        // The project is stored before the alias is published, so anyone reading the alias from
        // ResultKeeper finds the data manager already updated.
        SoldevikApplication.getInstance().getDataManager().updateProject(projectAlias, project, true, revision);

        ResultKeeper.getInstance().setProjectAlias(projectAlias);
    }

    private Phase getPhase() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Phase>() {
            @Override
            protected Phase invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getPhase(phaseCode);
            }
        }.invokeNetworkRequest();
    }

    private Project getProject(final String projectAlias) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Project>() {
            @Override
            protected Project invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getProject(projectAlias);
            }
        }.invokeNetworkRequest();
    }
}
