/*
 * Loads one project by its alias and stores it in the DataManager under that alias and cache
 * revision. ResultKeeper's project alias is set to null at the start and set to the alias only
 * after the update returns, so a failed or canceled run leaves it null.
 */
package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Project;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;
import com.soldevik.service.ResultKeeper;

public class DedicatedProjectCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_PROJECT_ALIAS = "com.soldevik.extra.PARAM_PROJECT_ALIAS";
    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private String projectAlias;
    /**
     * Cache revision passed to updateProject; it is -1 when the extra is missing.
     */
    private int revision;

    public DedicatedProjectCommand(Context context, Intent intent) {
        super(context, intent);
        this.projectAlias = intent.getStringExtra(EXTRA_PARAM_PROJECT_ALIAS);
        this.revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        // Cleared before the request so that an exception at any later step leaves no earlier
        // alias behind.
        ResultKeeper.getInstance().setProjectAlias(null);

        Project project = getProject();
        // Checked after the request and before the local write, so a canceled run does not store
        // the project.
        checkCanceled();
        SoldevikApplication.getInstance().getDataManager().updateProject(projectAlias, project, true,
                                                                       revision);

        ResultKeeper.getInstance().setProjectAlias(projectAlias);
    }

    private Project getProject() throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<Project>() {
            @Override
            protected Project invoke(SoldevikMobileEndPoint endPoint)
                throws CommunicationException, ErrorResponseException, CanceledTaskException,
                AuthenticationException {
                // Reads the projectAlias field taken from the Intent.
                return endPoint.getProject(projectAlias);
            }
        }.invokeNetworkRequest();
    }
}
