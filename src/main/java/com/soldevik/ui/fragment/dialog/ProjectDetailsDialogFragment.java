/*
 * Shows a menu of actions for one project, looked up by alias, anchored at the bottom of the
 * screen, and reports the chosen action to an optional listener. onViewCreated finds the project
 * through the data manager and hides the buttons that the project type or current phase does not
 * allow. It wires every button to one click listener, which notifies the listener and then
 * dismisses. The subscribe button's enabled state and favorite label come from
 * updateSubscribeButton. That method runs on each resume and whenever the service helper reports a
 * result for a subscribe command. The result listener is registered only between onResume and
 * onPause.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.SubscribeCommand;
import com.soldevik.type.ProjectType;
import com.soldevik.util.FontHelper;

public class ProjectDetailsDialogFragment extends DialogFragment {
    public static final String TAG = ProjectDetailsDialogFragment.class.getSimpleName();

    private static final String PROJECT_ALIAS = "projectAlias";

    /**
     * Set in onViewCreated, which runs before onResume, so updateSubscribeButton can rely on this
     * field and on subscribeButton.
     */
    private Project project;
    private Button subscribeButton;

    private ServiceHelper serviceHelper;
    private DataManager manager;

    public static ProjectDetailsDialogFragment newInstance(final String projectAlias) {
        final ProjectDetailsDialogFragment fragment = new ProjectDetailsDialogFragment();
        final Bundle args = new Bundle();
        args.putString(PROJECT_ALIAS, projectAlias);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogImportMedia);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_project_details, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        manager = SoldevikApplication.getInstance().getDataManager();

        final String projectAlias = getArguments().getString(PROJECT_ALIAS);
        // findProject must return a project for this alias; a null result fails on the next line.
        project = manager.findProject(projectAlias);
        // valueOf throws IllegalArgumentException if the stored type string matches no ProjectType
        // constant.
        final ProjectType projectType = ProjectType.valueOf(project.getProjectType());
        final CurrentPhase currentPhase = project.getCurrentPhase();
        // A project without a current phase counts as not showing submissions.
        final boolean submissionsVisible = currentPhase != null && currentPhase.getSubmissionsVisible();

        final Button buttonAwards = (Button) view.findViewById(R.id.buttonAwards);
        FontHelper.setTypeface(getActivity(), buttonAwards, FontHelper.NORMAL);
        buttonAwards.setOnClickListener(clickListener);

        final Button buttonMySubmissions = (Button) view.findViewById(R.id.buttonMySubmissions);
        FontHelper.setTypeface(getActivity(), buttonMySubmissions, FontHelper.NORMAL);
        buttonMySubmissions.setOnClickListener(clickListener);
        // My submissions shows only for SOLDEVIK_INSTANT projects.
        if (projectType != ProjectType.SOLDEVIK_INSTANT) {
            buttonMySubmissions.setVisibility(View.GONE);
        }

        final Button buttonGallery = (Button) view.findViewById(R.id.buttonGallery);
        FontHelper.setTypeface(getActivity(), buttonGallery, FontHelper.NORMAL);
        buttonGallery.setOnClickListener(clickListener);
        // The gallery needs both an instant project and visible submissions. For example, an
        // instant project whose phase hides submissions still loses this button.
        if (projectType != ProjectType.SOLDEVIK_INSTANT || !submissionsVisible) {
            buttonGallery.setVisibility(View.GONE);
        }

        final Button buttonSubscribe = (Button) view.findViewById(R.id.buttonSubscribe);
        FontHelper.setTypeface(getActivity(), buttonSubscribe, FontHelper.NORMAL);
        buttonSubscribe.setOnClickListener(clickListener);
        // Kept in a field so updateSubscribeButton can change it after setup.
        subscribeButton = buttonSubscribe;

        final Button buttonShare = (Button) view.findViewById(R.id.buttonShare);
        FontHelper.setTypeface(getActivity(), buttonShare, FontHelper.NORMAL);
        buttonShare.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each case notifies the listener only if one was set, and dismisses either way.
            switch (view.getId()) {
                case R.id.buttonAwards:
                    if (onProjectDetailsDialogListener != null) {
                        onProjectDetailsDialogListener.onAwardsSelected();
                    }
                    dismiss();
                    break;
                case R.id.buttonMySubmissions:
                    if (onProjectDetailsDialogListener != null) {
                        onProjectDetailsDialogListener.onMySubmissionSelected();
                    }
                    dismiss();
                    break;
                case R.id.buttonGallery:
                    if (onProjectDetailsDialogListener != null) {
                        onProjectDetailsDialogListener.onCommunitySubmissionsSelected();
                    }
                    dismiss();
                    break;
                case R.id.buttonSubscribe:
                    if (onProjectDetailsDialogListener != null) {
                        onProjectDetailsDialogListener.onSubscribe();
                    }
                    dismiss();
                    break;
                case R.id.buttonShare:
                    if (onProjectDetailsDialogListener != null) {
                        onProjectDetailsDialogListener.onShare();
                    }
                    dismiss();
                    break;
            }
        }
    };

    private BaseServiceHelper.OnServiceResultListener onServiceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(final Request request, final int resultCode, final Result result) {
            // Any subscribe command result triggers a refresh, not only one for this project. The
            // button state is read again from the project each time.
            if (request.forCommand(SubscribeCommand.class)) {
                updateSubscribeButton();
            }
        }
    };

    private void updateSubscribeButton() {
        // Starts enabled, so a project with no pending subscribe request stays clickable.
        subscribeButton.setEnabled(true);
        // Tags below 1000 skip the pending check; from 1000 up, the tag is passed to the service
        // helper as a request id. Example: tag 1005 still pending disables the button. Once it is
        // no longer pending, the button is enabled and the tag is reset to 0, so later calls skip
        // this branch.
        if (project.getTag2() >= 1000) {
            if (serviceHelper.isPending(project.getTag2())) {
                subscribeButton.setEnabled(false);
            } else {
                subscribeButton.setEnabled(true);
                // clear subscribe operation tag once the command is no longer pending
                manager.markSubscribingProject(project, 0);
            }
        }
        // The label reads unfavorite only when the project is subscribed and a user is logged in;
        // a logged-out user always sees favorite.
        final boolean isFavorite = project.getSubscribed() && AuthManager.getInstance().isLoggedIn();
        subscribeButton.setText(isFavorite ? R.string.unfavorite : R.string.favorite);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering and then refreshing at once covers subscribe results that arrived while
        // paused, since onPause removes the listener.
        serviceHelper.addListener(onServiceResultListener);
        updateSubscribeButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.removeListener(onServiceResultListener);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Places the dialog window at the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }

    /**
     * Optional; when null, a button tap only dismisses the dialog.
     */
    private OnProjectDetailsDialogListener onProjectDetailsDialogListener;

    public void setOnProjectDetailsDialogListener(final OnProjectDetailsDialogListener onProjectDetailsDialogListener) {
        this.onProjectDetailsDialogListener = onProjectDetailsDialogListener;
    }

    public static interface OnProjectDetailsDialogListener {
        public void onSubscribe();

        public void onShare();

        public void onAwardsSelected();

        public void onCommunitySubmissionsSelected();

        public void onMySubmissionSelected();
    }
}
