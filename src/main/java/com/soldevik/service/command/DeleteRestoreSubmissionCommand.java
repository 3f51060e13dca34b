/*
 * Deletes or restores one submission on the server, depending on a boolean extra, and then records
 * the resulting deleted state in the DataManager. Whatever the outcome, the submission's
 * restoring/deleting mark is reset to 0 in a finally block. A request counts as successful when it
 * does not throw; the returned Response is not read.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Response;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

public class DeleteRestoreSubmissionCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_SUBMISSION_CODE = "com.soldevik.extra.PARAM_SUBMISSION_CODE";
    public static final String EXTRA_PARAM_DELETE = "com.soldevik.extra.PARAM_DELETE";

    private String submissionCode;
    /**
     * A missing extra gives false, so such an Intent restores instead of deleting.
     */
    private boolean delete;

    public DeleteRestoreSubmissionCommand(Context context, Intent intent) {
        super(context, intent);
        submissionCode = intent.getStringExtra(EXTRA_PARAM_SUBMISSION_CODE);
        delete = intent.getBooleanExtra(EXTRA_PARAM_DELETE, false);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        try {
            if (delete) {
                deleteSubmissions();
            } else {
                restoreSubmission();
            }
            // Reached only if the server call returned, so the local deleted flag changes only
            // after the server accepted the change.
            manager.markSubmissionDeleted(submissionCode, delete);
        } finally {
            // Runs on success, failure and cancel alike, so the in-progress mark never stays set
            // after the command ends.
            manager.markRestoringDeletingSubmission(submissionCode, 0);
        }
    }

    /**
     * Sends the restore request for submissionCode and returns the raw Response; it throws the
     * task exceptions on error.
     */
    private Response restoreSubmission() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                return endPoint.postRestoreSubmission(submissionCode);
            }
        }.invokeNetworkRequest();
    }

    private Response deleteSubmissions() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Response>() {
            @Override
            protected Response invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                return endPoint.deleteSubmission(submissionCode);
            }
        }.invokeNetworkRequest();
    }
}
