/*
 * Loads one page of community submissions for a phase and imports it into the DataManager. Before
 * the import, the author's avatar path and full name are copied onto each submission, which is
 * also tagged with the phase code and marked active. A class-wide lock lets only one instance at a
 * time run the fetch and import. If the run throws or is canceled before the import returns, the
 * loading mark for this request id and revision is cleared in the finally block.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.List;

public class CommunitySubmissionsCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PHASE_CODE = "com.soldevik.extra.PARAM_PHASE_CODE";
    public static final String EXTRA_PARAM_PAGE = "com.soldevik.extra.PARAM_PAGE";
    public static final String EXTRA_PARAM_PAGESIZE = "com.soldevik.extra.PARAM_PAGESIZE";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private String phaseCode;
    private int page;
    private int pageSize;
    /**
     * Cache revision that is passed to both importCommunitySubmissions and
     * unmarkLoadingSubmission; it is -1 when the extra is missing.
     */
    private int revision;

    public CommunitySubmissionsCommand(Context context, Intent intent) {
        super(context, intent);

        phaseCode = intent.getStringExtra(EXTRA_PARAM_PHASE_CODE);
        // A missing page or page size becomes -1 and is still sent to the endpoint unchanged.
        page = intent.getIntExtra(EXTRA_PARAM_PAGE, -1);
        pageSize = intent.getIntExtra(EXTRA_PARAM_PAGESIZE, -1);
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // The lock is on the class object, so runs of separate instances are serialized with each
        // other.
        synchronized (CommunitySubmissionsCommand.class) {
            DataManager manager = SoldevikApplication.getInstance().getDataManager();
            // Starts true so that any exception, including a cancel, thrown before the import
            // finishes leads to the unmark in finally.
            boolean markUnloading = true;
            try {
                List<PhaseSubmission> phaseSubmissions = getAllSubmissions(phaseCode);
                for (PhaseSubmission phaseSubmission : phaseSubmissions) {
                    phaseSubmission.phaseCode = phaseCode;
                    // Each submission's author must be non-null, or a NullPointerException ends
                    // the run through the unmark path.
                    phaseSubmission.avatarPath = phaseSubmission.author.avatarPath;
                    phaseSubmission.fullName = phaseSubmission.author.fullName;
                    phaseSubmission.active = true;
                }
                // A full page means more pages may follow
                boolean hasMorePages = phaseSubmissions.size() == pageSize;
                // For example, pageSize 20 with 20 rows gives hasMorePages true, and 13 rows gives
                // false; with pageSize -1 it is never true. The cancel check comes first so that a
                // canceled run imports nothing.
                checkCanceled();
                manager.importCommunitySubmissions(phaseSubmissions, page, pageSize, hasMorePages,
                                                   getRequestId(), revision);
                // Cleared only after the import returns, so the finally block leaves a successful
                // import's state alone.
                markUnloading = false;
            } finally {
                if (markUnloading) {
                    manager.unmarkLoadingSubmission(getRequestId(), revision);
                }
            }
        }
    }

    private List<PhaseSubmission> getAllSubmissions(final String phaseCode) throws FailedTaskException,
        CanceledTaskException {
        return new NetworkRequest<List<PhaseSubmission>>() {
            @Override
            protected List<PhaseSubmission> invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                // page and pageSize are read from the outer fields; only phaseCode is passed in as
                // a parameter.
                return endPoint.getAllSubmissions(phaseCode, page, pageSize);
            }
        }.invokeNetworkRequest();
    }
}
