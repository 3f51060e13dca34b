package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadetix.yacose.exception.CanceledTaskException;
import com.quadetix.yacose.exception.FailedTaskException;
import com.soldevik.DataManager;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.Project;
import com.soldevik.network.core.exception.AuthenticationException;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.endpoint.SoldevikMobileEndPoint;
import com.soldevik.service.NetworkCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches full details of the cached projects that are not up to date, a batch at a time, and
 * stores them under the given cache revision.
 */
public class ProjectDetailsCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    /**
     * Projects asked for in one request.
     */
    private static final int BATCH_SIZE = 10;

    private int revision;

    public ProjectDetailsCommand(Context context, Intent intent) {
        super(context, intent);
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        List<com.soldevik.dao.Project> notUpdated;
        // Batch after batch until all are updated; a batch the server knows nothing of, or a newer
        // cache revision, ends the run.
        while (!(notUpdated = manager.fetchNotUpdatedProjects(BATCH_SIZE)).isEmpty()) {
            List<String> aliases = new ArrayList<>(notUpdated.size());
            for (com.soldevik.dao.Project project : notUpdated) {
                aliases.add(project.getAlias());
            }
            List<Project> projects = getProjectDetails(TextUtils.join(",", aliases));

            // Nothing is written when the run was canceled during the request.
            checkCanceled();
            if (projects.isEmpty()) {
                return;
            }
            for (Project project : projects) {
                if (!manager.updateProject(project.alias, project, false, revision)) {
                    return;
                }
            }
        }
    }

    private List<Project> getProjectDetails(final String commaSeparatedAliases) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<Project>>() {
            @Override
            protected List<Project> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getProjectdetails(commaSeparatedAliases);
            }
        }.invokeNetworkRequest();
    }
}
