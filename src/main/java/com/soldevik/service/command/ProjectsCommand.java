package com.soldevik.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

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
import com.soldevik.type.ProjectGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the project list of every group and imports all of them at once under the given cache
 * revision. The sections are marked as loading while the requests run.
 */
public class ProjectsCommand extends NetworkCommand<Parcelable> {

    public static final String EXTRA_PARAM_CACHE_REVISION = "com.soldevik.extra.PARAM_CACHE_REVISION";

    private int revision;

    public ProjectsCommand(Context context, Intent intent) {
        super(context, intent);
        revision = intent.getIntExtra(EXTRA_PARAM_CACHE_REVISION, -1);
    }

    @Override
    protected void onRun() throws FailedTaskException, CanceledTaskException {
        DataManager manager = SoldevikApplication.getInstance().getDataManager();
        ProjectGroup[] groups = ProjectGroup.values();

        for (ProjectGroup group : groups) {
            manager.markLoadingProjectSection(group, getRequestId());
        }
        // Code 1 lets the list show the loading state of the sections.
        postRawResult(1, null);

        // importProjects clears the loading marks; on failure or cancel they are cleared below.
        boolean unmarkLoading = true;
        try {
            List<List<Project>> projects = new ArrayList<>(groups.length);
            for (ProjectGroup group : groups) {
                checkCanceled();
                List<Project> groupProjects = getProjects(group);
                for (Project project : groupProjects) {
                    project.tagSection = group.getTagSection();
                }
                projects.add(groupProjects);
            }

            // Nothing is written when the run was canceled during the last request.
            checkCanceled();
            manager.importProjects(projects, revision);
            // A fresh list makes every cached project detail stale, so the next ProjectCommand or
            // ProjectDetailsCommand rewrites it.
            manager.setProjectsNotUpdated();
            unmarkLoading = false;
        } finally {
            if (unmarkLoading) {
                for (ProjectGroup group : groups) {
                    manager.unmarkLoadingProjectSection(group);
                }
            }
        }
    }

    private List<Project> getProjects(final ProjectGroup group) throws FailedTaskException, CanceledTaskException {
        return new NetworkRequest<List<Project>>() {
            @Override
            protected List<Project> invoke(SoldevikMobileEndPoint endPoint) throws CommunicationException, ErrorResponseException, CanceledTaskException, AuthenticationException {
                return endPoint.getProjects(group);
            }
        }.invokeNetworkRequest();
    }
}
