package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.List;

/**
 * Fetches the user's own submissions in a phase and imports them under the given cache revision.
 */
public class PhaseSubmissionsCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private String phaseCode;
    private int revision;

    public PhaseSubmissionsCommand(Context context, Intent intent) {
        super(context, intent);
        phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        List<PhaseSubmission> phaseSubmissions = getPhaseSubmissions();
        // The cache is read back by phase code, and the import replaces the active rows, so every
        // row gets the requested code and counts as active.
        for (PhaseSubmission phaseSubmission : phaseSubmissions) {
            phaseSubmission.phaseCode = phaseCode;
            phaseSubmission.active = true;
        }
        // A canceled run writes nothing.
        checkCanceled();
        SoldevikApplication.getInstance().getDataManager().importPhaseSubmissions(phaseSubmissions, getRequestId(), revision);
    }

    private List<PhaseSubmission> getPhaseSubmissions() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<PhaseSubmission>>() {
            @Override
            protected List<PhaseSubmission> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getPhaseSubmissions(phaseCode);
            }
        }.invokeNetworkRequest();
    }
}
