/*
 * Shows the form for a new submission in a project's current phase, or for editing an existing
 * submission when a submission code is passed in, and sends it through the shared service helper.
 * On first creation it asks for a project refresh. Once that result arrives, live in
 * onServiceResult or read from ResultKeeper in onResume, the cached project and phase are loaded
 * and the title, idea or video field and the phase's question rows are built. Request ids for
 * submit, refresh, delete and upload live in fields and in the saved state, so results that land
 * while paused or recreated are still handled. Submitting runs local checks first, then hands over
 * to a RestrictionValidator whose listener posts or updates the submission, and unsent
 * new-submission input is kept as a per-phase draft on pause.
 */
package com.soldevik.ui.fragment;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.drive.DriveId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Project;
import com.soldevik.dao.Submission;
import com.soldevik.model.Phase;
import com.soldevik.model.SubmissionAttribute;
import com.soldevik.model.WinningSubmission;
import com.soldevik.service.ResultKeeper;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DeleteRestoreSubmissionCommand;
import com.soldevik.service.command.DownloadAndUploadFileCommand;
import com.soldevik.service.command.ProjectCommand;
import com.soldevik.service.command.SubmissionCommand;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.VideoPreviewActivity;
import com.soldevik.ui.drive.GoogleDriveConnect;
import com.soldevik.ui.fragment.dialog.ContestRulesDialogFragment;
import com.soldevik.ui.fragment.dialog.ErrorDialogFragment;
import com.soldevik.ui.fragment.dialog.ImportMediaDialogFragment;
import com.soldevik.ui.fragment.dialog.NdaDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.fragment.viewless.AssetDownloaderFragment;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.restriction.RestrictionValidator;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.PermissionHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the submit and delete buttons and as a service result listener.
 * It is registered with the service helper only between onResume and onPause, so onResume
 * re-checks each stored request id for results that finished in between.
 */
public class SubmitFragment extends Fragment implements View.OnClickListener, BaseServiceHelper.OnServiceResultListener {

    static final String TAG = "SubmitFragment";

    /**
     * Argument keys: PROJECT_ALIAS is always set, and SUBMISSION_CODE only by the editing factory,
     * whose presence is exactly what isOpenedFromSubmissions tests.
     */
    private static final String PROJECT_ALIAS = "project_alias";
    private static final String SUBMISSION_CODE = "submission_code";
    /**
     * Saved-state keys for the values that onSaveInstanceState writes and onCreate reads back when
     * the fragment is recreated.
     */
    private static final String SUBMIT_REQUEST_ID = "submitRequestId";
    private static final String UPDATE_PROJECT_REQUEST_ID = "update_project_request_id";
    private static final String DELETE_REQUEST_ID = "deleteRequestId";
    private static final String DOWNLOAD_UPLOAD_REQUEST_ID = "downloadUploadRequestId";
    private static final String VIDEO_URL = "videoUrl";
    private static final String TARGET_ATTRIBUTE_KEY = "targetAttributeKey";
    private static final String ATTRIBUTE_VALUES_MAP = "attributeValuesMap";
    private static final String BASE_SUBMISSION_CODE = "baseSubmissionCode";
    private static final String RESTRICTION_VALIDATOR = "restriction_validator";
    /**
     * Child fragment tags of the two error dialogs, used to find a dialog that already exists,
     * both after recreation and before showing it again, so its close listener can be reattached
     * instead of stacking a second dialog.
     */
    private static final String CONNECTION_ERROR_DIALOG_TAG = "connection_error_dialog";
    private static final String LIMIT_IS_REACHED_DIALOG_TAG = "limit_is_reached_dialog";
    private static final String SHOW_BASE_SUBMISSION_BUTTON = "showBaseSubmissionButton";
    private static final String PERMISSION_HELPER = "permissionHelper";

    private ServiceHelper serviceHelper;
    private DataManager manager;
    /**
     * Ids of outstanding service requests; 0 means none is pending, and every result check in
     * onResume and onServiceResult depends on that.
     */
    private int submitRequestId = 0;
    private int updateProjectRequestId = 0;
    private int deleteRequestId = 0;
    private int downloadUploadRequestId = 0;
    /**
     * Video URL read from saved state; populateAttributes prefers it over the stored submission's
     * URL, so a freshly uploaded video survives recreation.
     */
    private String restoredVideoUrl = null;
    /**
     * Attribute key to answer text. It is filled from a stored draft or submission and refreshed
     * from the views by collectAttributeValues before the state is saved, a draft is stored or the
     * submission is sent.
     */
    private HashMap<String, String> attributeValuesMap = new HashMap<String, String>();
    private String projectAlias;
    private String submissionCode;
    /**
     * Key of the upload row whose upload button was pressed last; handleSuccessfulUpload writes
     * the uploaded URL into the view tagged with this key.
     */
    private String targetAttributeKey;
    /**
     * Chosen base submission: null means nothing chosen, and the empty string is the wildcard
     * choice that getTitleOfBaseSubmission gives its own title.
     */
    private String baseSubmissionCode = null;
    /**
     * Code of the project's current phase, set by tryLoadCachedProject; while it is null, onPause
     * stores no draft and onRemoving logs no cancel.
     */
    private String phaseCode;
    /**
     * Saved so that onViewCreated can show the base submission row at once after recreation,
     * before the phase is loaded again.
     */
    private boolean showBaseSubmissionButton = false;

    private EditText titleEditText;
    private EditText ideaEditText;
    private Button baseSubmissionButton;
    private TextView baseSubmissionTextView;
    private TextView greetingsTextView;
    private TextView titleTextView;
    private TextView ideaTextView;
    private TextView videoUrlTextView;
    private LayoutInflater layoutInflater;
    private ViewGroup attributeContainer;
    private Button submitButton;
    private ScrollView scrollView;
    private View bullView;
    private View dimView;
    private View fieldsCoverView;
    private ImageButton backButton;

    /**
     * First taken from the cached current phase in tryLoadCachedProject, then overwritten from the
     * parsed Phase model in loadSubmissionAndFillContent.
     */
    private int submissionLimit;
    /**
     * The submission being edited or the phase's draft, whichever loadSubmissionAndFillContent
     * found; null when neither exists.
     */
    private Submission submission;
    /**
     * Phase models parsed from the project's stored phase JSON; basePhase is only set when the
     * current phase names a base phase.
     */
    private Phase basePhase;
    private Phase currentPhase;
    /**
     * Set after a successful submit so that the following onPause stores no draft and onRemoving
     * logs no cancel event.
     */
    private boolean submitted = false;
    /**
     * Bound to the thread that creates the fragment; used only to post the NDA dialog.
     */
    private Handler handler = new Handler();
    private RestrictionValidator restrictionValidator;
    private PermissionHelper permissionHelper;

    private Project project;

    /**
     * Opens the form for a new submission in the project's current phase.
     */
    public static SubmitFragment newInstance(String projectAlias) {
        SubmitFragment f = new SubmitFragment();
        Bundle args = new Bundle();
        args.putString(PROJECT_ALIAS, projectAlias);
        f.setArguments(args);
        return f;
    }

    /**
     * Opens the form for editing the given submission; the non-null code switches the screen to
     * save and delete mode.
     */
    public static SubmitFragment newInstance(String submissionCode, String projectAlias) {
        SubmitFragment f = new SubmitFragment();
        Bundle args = new Bundle();
        args.putString(SUBMISSION_CODE, submissionCode);
        args.putString(PROJECT_ALIAS, projectAlias);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        projectAlias = getArguments().getString(PROJECT_ALIAS);
        submissionCode = getArguments().getString(SUBMISSION_CODE);

        SoldevikApplication myApp = SoldevikApplication.getInstance();
        this.serviceHelper = myApp.getServiceHelper();
        this.manager = myApp.getDataManager();

        // Revision of the local cache, sent with the refresh request so the service can compare
        // against it.
        final int cacheRevision = manager.getRevision();
        // On recreation the request ids and user input are restored and no new refresh is started;
        // the views are rebuilt from these values in onViewCreated and onResume.
        if (savedInstanceState != null) {
            submitRequestId = savedInstanceState
                    .getInt(SUBMIT_REQUEST_ID);

            updateProjectRequestId = savedInstanceState
                    .getInt(UPDATE_PROJECT_REQUEST_ID);

            deleteRequestId = savedInstanceState
                    .getInt(DELETE_REQUEST_ID);

            downloadUploadRequestId = savedInstanceState
                    .getInt(DOWNLOAD_UPLOAD_REQUEST_ID);

            restoredVideoUrl = savedInstanceState
                    .getString(VIDEO_URL);

            targetAttributeKey = savedInstanceState
                    .getString(TARGET_ATTRIBUTE_KEY);

            // The HashMap written with putSerializable in onSaveInstanceState is read back here as
            // the same type.
            attributeValuesMap = (HashMap<String, String>) savedInstanceState
                    .getSerializable(ATTRIBUTE_VALUES_MAP);

            baseSubmissionCode = savedInstanceState
                    .getString(BASE_SUBMISSION_CODE);

            showBaseSubmissionButton = savedInstanceState.getBoolean(SHOW_BASE_SUBMISSION_BUTTON);
            restrictionValidator = savedInstanceState.getParcelable(RESTRICTION_VALIDATOR);
            permissionHelper = savedInstanceState.getParcelable(PERMISSION_HELPER);
        } else {
            // First start: request a fresh project. While this id is non-zero, onViewCreated skips
            // loading, and the form is filled when the result arrives.
            updateProjectRequestId = serviceHelper.updateProject(projectAlias, true, cacheRevision);
            restrictionValidator = new RestrictionValidator();
        }
        // The validator's listener is set on both paths, since the fresh validator has none and
        // the one from saved state must call this instance's listener.
        restrictionValidator.setOnRestrictionValidatorListener(onRestrictionValidatorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_submit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // --- load views and initiate controls ---
        project = manager.findProject(projectAlias);
        // Kept for inflating the question rows later in populateAttributes.
        layoutInflater = LayoutInflater.from(getActivity());
        scrollView = (ScrollView) view.findViewById(R.id.scrollViewSubmit);
        submitButton = (Button) view.findViewById(R.id.buttonSubmit);
        FontHelper.setTypeface(getActivity(), submitButton, FontHelper.LIGHT);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until the accept checkbox is ticked; the checkbox listener below
        // keeps the button's enabled state equal to the box.
        submitButton.setEnabled(false);
        // In edit mode the submit button reads Save and the delete button is shown and wired to
        // onClick.
        if (isOpenedFromSubmissions()) {
            submitButton.setText(R.string.save);
            View deleteButton = view.findViewById(R.id.buttonDelete);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        }
        CheckBox acceptCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAccept);
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                submitButton.setEnabled(isChecked);
            }
        });
        FontHelper.setTypeface(getActivity(), acceptCheckBox, FontHelper.NORMAL);

        baseSubmissionButton = (Button) view.findViewById(R.id.buttonBaseSubmission);
        FontHelper.setTypeface(getActivity(), baseSubmissionButton, FontHelper.NORMAL);
        // Replaces this form with the winning-submission picker for the base phase and adds it to
        // the back stack; request code 4 makes onActivityResult pass the picked code to
        // addBaseSubmission.
        baseSubmissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentManager fragmentManager = getFragmentManager();
                final Fragment fragment = SelectWinningSubmissionFragment.newInstance(projectAlias,
                        currentPhase.basePhaseCode, currentPhase.wildcardsEnabled);

                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.submitContainer, fragment);
                fragmentTransaction.addToBackStack(null).commit();
                // commit only schedules the transaction, so the target is set before the picker
                // actually starts.
                fragment.setTargetFragment(SubmitFragment.this, 4);
            }
        });

        baseSubmissionTextView = (TextView) view.findViewById(R.id.textViewBaseSubmission);
        FontHelper.setTypeface(getActivity(), baseSubmissionTextView, FontHelper.NORMAL);
        ((ImageButton) view.findViewById(R.id.buttonRemoveBaseSubmission)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBaseSubmission();
            }
        });

        // After recreation the base submission row is shown at once, and layout transitions are
        // removed from its container so it appears without animation.
        if (showBaseSubmissionButton) {
            ((View) baseSubmissionButton.getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) baseSubmissionButton.getParent().getParent()).setLayoutTransition(null);
        }

        titleEditText = (EditText) view.findViewById(R.id.editTextTitle);
        FontHelper.setTypeface(getActivity(), titleEditText, FontHelper.NORMAL);

        ideaEditText = (EditText) view.findViewById(R.id.editTextIdea);
        FontHelper.setTypeface(getActivity(), ideaEditText, FontHelper.NORMAL);

        titleTextView = (TextView) view.findViewById(R.id.textViewTitle);
        // addRedStar prefixes a red asterisk, the mark used on every required field label.
        titleTextView.setText(addRedStar(getString(R.string.title)));
        FontHelper.setTypeface(getActivity(), titleTextView, FontHelper.LIGHT);

        TextView contestRulesClickableText = (TextView) view.findViewById(R.id.textViewContestRules);
        contestRulesClickableText.setMovementMethod(LinkMovementMethod.getInstance());
        View.OnClickListener rulesClickableTextListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContestRulesDialogFragment.newInstance().show(getChildFragmentManager(), null);
            }
        };
        // Rules text with a clickable span that opens the contest rules dialog; the
        // LinkMovementMethod set above is what makes the span react to taps.
        CharSequence contestRulesClickableTextValue = Utils.getContestRulesClickableText(getActivity(), rulesClickableTextListener);
        contestRulesClickableText.setText(contestRulesClickableTextValue);
        FontHelper.setTypeface(getActivity(), contestRulesClickableText, FontHelper.NORMAL);

        attributeContainer = (ViewGroup) view.findViewById(R.id.attributesContainer);

        // Provisional greeting from the cached phase with a fixed count of 5;
        // updateGreetingsMessage replaces it once the phase's submission count is known.
        final CurrentPhase currentPhase = project.getCurrentPhase();
        String phaseName = "";
        boolean ideaPhase = false;
        if (currentPhase != null) {
            phaseName = currentPhase.getName();
            ideaPhase = SoldevikHelper.isIdeaPhase(currentPhase.getPhaseCategory());
        }
        final int greetingsResId = ideaPhase ? R.string.you_can_submit_up_to__try_a_combination : R.string.you_can_submit_up_to__short;

        greetingsTextView = (TextView) view.findViewById(R.id.textViewGreetings);
        greetingsTextView.setText(getString(greetingsResId, 5, SoldevikHelper.convertNounToPlural(phaseName)));
        FontHelper.setTypeface(getActivity(), greetingsTextView, FontHelper.NORMAL);

        TextView submitTextView = (TextView) view.findViewById(R.id.textViewSubmit);
        FontHelper.setTypeface(getActivity(), submitTextView, FontHelper.LIGHT);

        // The dim overlay and bullView form the loading indicator toggled by
        // setUpdatingSpinnerVisible; the empty listener makes the overlay take the taps so the
        // form underneath cannot be used meanwhile.
        dimView = view.findViewById(R.id.dim);
        dimView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // not clickable
            }
        });

        bullView = view.findViewById(R.id.bullView);

        // Cover over the fields that is shown while a base submission is required but not chosen;
        // its empty listener swallows taps aimed at the fields beneath.
        fieldsCoverView = view.findViewById(R.id.viewFieldsCover);
        fieldsCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // No refresh is pending, either because it finished before recreation or none was started,
        // so the form is built from the cache now without copying stored values over those already
        // restored in attributeValuesMap.
        if (updateProjectRequestId == 0) { // if there is no pending request
            if (tryLoadCachedProject()) {
                loadSubmissionAndFillContent(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In edit mode the action bar's back button shows a close icon; onDestroy sets the back
        // icon again.
        if (isOpenedFromSubmissions()) {
            backButton = ((ImageButton) getActivity().getActionBar()
                    .getCustomView().findViewById(R.id.buttonBack));
            backButton.setImageResource(R.drawable.ic_close);
        }

        // Dialogs recreated by the child fragment manager are looked up by tag and given this
        // instance's listener fields again.
        final Fragment ndaDialogFragment = getChildFragmentManager().findFragmentByTag("NdaDialogFragment");
        if (ndaDialogFragment instanceof NdaDialogFragment) {
            ((NdaDialogFragment) ndaDialogFragment).setOnNdaDialogListener(onNdaDialogListener);
        }

        final Fragment importMediaDialogFragment = getChildFragmentManager().findFragmentByTag(ImportMediaDialogFragment.TAG);
        if (importMediaDialogFragment instanceof ImportMediaDialogFragment) {
            ((ImportMediaDialogFragment) importMediaDialogFragment).setOnImportMediaListener(importMediaListener);
        }

        final Fragment submissionLimitIsReachedDialogFragment = getChildFragmentManager().findFragmentByTag(LIMIT_IS_REACHED_DIALOG_TAG);
        if (submissionLimitIsReachedDialogFragment instanceof ErrorDialogFragment) {
            ((ErrorDialogFragment) submissionLimitIsReachedDialogFragment).setOnErrorDialogListener(closeSubmitOnErrorListener);
        }

        final Fragment connectionErrorDialogFragment = getChildFragmentManager().findFragmentByTag(CONNECTION_ERROR_DIALOG_TAG);
        if (connectionErrorDialogFragment instanceof ErrorDialogFragment) {
            ((ErrorDialogFragment) connectionErrorDialogFragment).setOnErrorDialogListener(closeSubmitOnErrorListener);
        }

        // Runs on every activity creation; a helper restored from saved state only gets its
        // listener back.
        checkStoragePermission();
    }

    /**
     * Asks for write access to external storage. The request is made from the parent fragment when
     * there is one, otherwise from this fragment, and the outcome reaches the helper through
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        Fragment targetFragment;
        targetFragment = getParentFragment();
        if (targetFragment == null) {
            targetFragment = this;
        }

        PermissionHelper.OnPermissionHelperListener permissionHelperListener = new PermissionHelper.OnPermissionHelperListener() {
            @Override
            public boolean onRequestPermissionsAllowed() {
                return true;
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
                // Dropping the helper after a grant stops result forwarding, leaves nothing to
                // save in the state, and lets the next call check again.
                permissionHelper = null;
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                // Without storage access the screen is closed and a toast explains why.
                closeSubmit();
                Toast.makeText(getActivity(), R.string.storage_permission_not_granted, Toast.LENGTH_LONG).show();
            }
        };

        // A helper restored from saved state already made its request, so only its listener is
        // replaced to point at this instance.
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper();
            permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
            permissionHelper.checkPermission(
                    targetFragment,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    12);
        } else {
            permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results that finish while paused never reach onServiceResult; the blocks below read them
        // from the service helper and ResultKeeper instead.
        serviceHelper.addListener(this);

        // Submit finished while paused: an error message in ResultKeeper means failure and is
        // shown as a toast, none means success; the id is cleared either way.
        if (submitRequestId != 0) {
            if (!serviceHelper.isPending(submitRequestId)) {
                final String errorMessage = ResultKeeper.getInstance().getSubmissionErrorMessage(getActivity());
                if (errorMessage == null) {
                    handleSuccessfulSubmission();
                } else {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                submitRequestId = 0;
            }
        }

        // Refresh finished while paused: a null submissions count in ResultKeeper is taken as
        // failure. A refresh still pending keeps the loading overlay visible.
        if (updateProjectRequestId != 0) {
            if (!serviceHelper.isPending(updateProjectRequestId)) {
                updateProjectRequestId = 0;
                setUpdatingSpinnerVisible(false);
                final Integer phaseSubmissionsCount = ResultKeeper
                        .getInstance().getPhaseSubmissionsCount();
                if (phaseSubmissionsCount == null) {
                    handleFailProjectUpdate(getString(R.string.no_connection));
                } else {
                    handleSuccessfulProjectUpdate();
                }
            } else {
                setUpdatingSpinnerVisible(true);
            }
        }

        if (deleteRequestId != 0) {
            if (!serviceHelper.isPending(deleteRequestId)) {
                deleteRequestId = 0;

                // Delete outcome is read from the stored submission's deleted flag rather than
                // from a result; if the flag is not set nothing is shown.
                if (submission.getDeleted()) {
                    handleSuccessfulDelete();
                }
            }
        }

        if (downloadUploadRequestId != 0) {
            if (!serviceHelper.isPending(downloadUploadRequestId)) {
                downloadUploadRequestId = 0;
                // Upload outcome: the file name in ResultKeeper on success, or a connection-error
                // toast when it is null.
                final String uploadedFileUrl = ResultKeeper.getInstance().getFilename();
                if (uploadedFileUrl != null) {
                    handleSuccessfulUpload(uploadedFileUrl);
                } else {
                    Utils.showCommonErrorToast(getActivity(), getString(R.string.no_connection));
                }
            }
        }
    } // onResume

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.removeListener(this);
        // Only unsent new submissions are kept as drafts, and only once the phase is known; edits
        // of existing submissions are never drafted.
        if (!submitted && !isOpenedFromSubmissions() && phaseCode != null) {
            final String title = titleEditText.getText().toString().trim();
            final String ideaText = ideaEditText != null ? ideaEditText.getText()
                    .toString().trim() : null;
            final String videoUrl = videoUrlTextView != null ? getUrlValue(videoUrlTextView) : null;
            // Refresh the map from the views without marking empty required fields.
            collectAttributeValues(false);
            // The map becomes a list of key and value pairs stored as JSON, the same shape
            // loadSubmissionAndFillContent parses back.
            final List<SubmissionAttribute> attributeList = new ArrayList<SubmissionAttribute>(
                    attributeValuesMap.size());
            for (Map.Entry<String, String> entry : attributeValuesMap.entrySet()) {
                final SubmissionAttribute submissionAttribute = new SubmissionAttribute();
                submissionAttribute.key = entry.getKey();
                submissionAttribute.value = entry.getValue();
                attributeList.add(submissionAttribute);
            }

            final Gson gson = Utils.getGsonWithDateDeserializer();
            // Drafts are stored per phase code, with the current cache revision;
            // findSubmissionDraft(phaseCode) reads the draft back on the next load.
            manager.updateOrInsertSubmissionDraft(phaseCode, title,
                    ideaText, videoUrl, baseSubmissionCode,
                    gson.toJson(attributeList), manager.getRevision());
        }
    } // onPause

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SUBMIT_REQUEST_ID, submitRequestId);

        outState.putInt(UPDATE_PROJECT_REQUEST_ID, updateProjectRequestId);

        outState.putInt(DELETE_REQUEST_ID, deleteRequestId);

        outState.putInt(DOWNLOAD_UPLOAD_REQUEST_ID, downloadUploadRequestId);

        // The video field exists only in video phases, so elsewhere the key is absent and
        // restoredVideoUrl stays null after recreation.
        if (videoUrlTextView != null) {
            outState.putString(VIDEO_URL, getUrlValue(videoUrlTextView));
        }

        outState.putString(TARGET_ATTRIBUTE_KEY, targetAttributeKey);

        // Collected first so the saved map holds what is on screen right now.
        collectAttributeValues(false);
        outState.putSerializable(ATTRIBUTE_VALUES_MAP, attributeValuesMap);

        // Written with putSerializable and read in onCreate with getString, which works because
        // the stored object is a String.
        outState.putSerializable(BASE_SUBMISSION_CODE, baseSubmissionCode);

        outState.putParcelable(RESTRICTION_VALIDATOR, restrictionValidator);
        outState.putParcelable(PERMISSION_HELPER, permissionHelper);

        outState.putBoolean(SHOW_BASE_SUBMISSION_BUTTON, showBaseSubmissionButton);
    } // onSaveInstanceState

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only while a helper exists; after a grant it is null and later
        // results are ignored here.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backButton != null) {
            backButton.setImageResource(R.drawable.ic_back);
        }

        // isRemoving tells real removal apart from recreation, so the refresh is cancelled and a
        // cancel is logged only when the screen is actually left.
        if (isRemoving()) {
            onRemoving();
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // A nested fragment launches through its parent fragment; a top-level one uses the normal
        // fragment path.
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            super.startActivityForResult(intent, requestCode);
        } else {
            parentFragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes from the login screens started by the restriction listener; success lets
        // the validator continue from where it stopped.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                restrictionValidator.onRequestCompleted();
            }
        } else if (requestCode == 6) {
            // Code 6 comes from pickFile: the picked content URI is uploaded and a progress dialog
            // follows the request.
            if ((resultCode == Activity.RESULT_OK) && (data.getData() != null)) {
                downloadUploadRequestId = serviceHelper.uploadFile(data.getData());
                showDownloadUploadProgressDialog(downloadUploadRequestId);
            }
        } else if (requestCode == 8) {
            // Code 8 comes from pickDropbox: the direct link and the file name are handed to the
            // upload.
            if (resultCode == Activity.RESULT_OK) {
                final DbxChooser.Result result = new DbxChooser.Result(data);
                final String url = result.getLink().toString();
                final String name = result.getName();
                downloadUploadRequestId = serviceHelper.uploadFile(url, name);
                showDownloadUploadProgressDialog(downloadUploadRequestId);
            }
        } else if (requestCode == 9) {
            // Code 9: on success the drive picker is opened again without changing the account.
            if (resultCode == Activity.RESULT_OK) {
                new GoogleDriveConnect(getActivity()).pickGoogleDrive(false);
            }
        } else if (requestCode == 10) {
            // Code 10: the drive id from the response extra is uploaded.
            if (resultCode == Activity.RESULT_OK) {
                final DriveId driveId = data.getParcelableExtra("response_drive_id");
                downloadUploadRequestId = serviceHelper.uploadFile(driveId);
                showDownloadUploadProgressDialog(downloadUploadRequestId);
            }
        } else if (requestCode == 4) {
            // Code 4 is the target request code given to the base submission picker; the picked
            // code arrives in the submissionCode extra.
            if (resultCode == Activity.RESULT_OK) {
                addBaseSubmission(data.getStringExtra("submissionCode"));
            }
        }
    } // onActivityResult

    /**
     * Called from onDestroy during real removal. It cancels the refresh, and logs an edit or form
     * cancel event unless the form was sent or no phase was ever loaded.
     */
    public void onRemoving() {
        serviceHelper.cancelRequest(updateProjectRequestId);
        if (!submitted && phaseCode != null) {
            if (isOpenedFromSubmissions()) {
                LogEventHelper.logSubmissionEditCancel(submissionCode);
            } else {
                LogEventHelper.logSubmissionFormCancel(phaseCode);
            }
        }
    }

    /**
     * Needs a successful tryLoadCachedProject, since it reads currentPhase and phaseCode. It finds
     * the edited submission or the phase draft, optionally copies its values into the views and
     * the map, then builds the greeting, the question rows and the base submission row.
     */
    private void loadSubmissionAndFillContent(boolean restoreAttributeValues) {
        if (isOpenedFromSubmissions()) {
            submission = manager.findSubmission(submissionCode);
        } else {
            submission = manager.findSubmissionDraft(phaseCode);
        }

        // restoreAttributeValues is false when the map came from saved state, so the stored copy
        // must not override what the user had entered.
        if ((submission != null) && restoreAttributeValues) {
            // Attributes are stored as a JSON list of key and value pairs; the TypeToken keeps the
            // generic list type for Gson.
            final Type listType = new TypeToken<List<SubmissionAttribute>>() {}
                    .getType();
            final Gson gson = Utils.getGsonWithDateDeserializer();
            final List<SubmissionAttribute> submissionAttributes = gson.fromJson(
                    submission.getAttributesString(), listType);
            for (SubmissionAttribute attribute : submissionAttributes) {
                attributeValuesMap.put(attribute.key, attribute.value);
            }

            titleEditText.setText((submission.getTitle()));
            ideaEditText.setText(submission.getText());
            baseSubmissionCode = submission.getBaseSubmissionCode();
            // An edited submission in a phase with a base phase but no stored base code gets the
            // empty wildcard code, so checkBaseSubmission passes without a new choice.
            if (isOpenedFromSubmissions() && baseSubmissionCode == null && currentPhase.basePhaseCode != null) {
                baseSubmissionCode = "";
            }
        }

        // A missing count is treated as 0, so the greeting shows the whole limit; for example, a
        // limit of 5 gives the "up to 5" text.
        Integer phaseSubmissionsCount = ResultKeeper.getInstance().getPhaseSubmissionsCount();
        if (phaseSubmissionsCount == null) phaseSubmissionsCount = 0;
        updateGreetingsMessage(phaseSubmissionsCount, currentPhase);

        // Replaces the limit from the cached phase with the parsed phase's value.
        submissionLimit = currentPhase.submissionLimit;
        populateAttributes(getView(), currentPhase);
        // Phases that build on an earlier phase show the base submission row and fill it from
        // baseSubmissionCode.
        if (currentPhase.basePhaseCode != null) {
            basePhase = findPhase(project, currentPhase.basePhaseCode);
            ((View) baseSubmissionButton.getParent()).setVisibility(View.VISIBLE);
            showBaseSubmissionButton = true;
            updateBaseSubmissionButtonTextAndRelatedFields();
        }
    } // loadSubmissionAndFillContent

    /**
     * Builds the idea field or the video upload row, then one question row per phase attribute,
     * each filled from attributeValuesMap.
     */
    private void populateAttributes(View view, Phase currentPhase) {
        // The watcher registers itself on the title; with no counter view it only clears the error
        // as the user types.
        new MyTextWatcher(getActivity(), titleEditText, true, null, 0);

        // Text phases cap the idea length with an InputFilter and show a counter of the characters
        // left; for example, a maxTextLength of 500 with 120 characters typed shows 380 remaining.
        if (!isVideoSubmission()) {
            final TextView remainingTextView = ((TextView) view.findViewById(R.id.textViewRemaining));
            remainingTextView.setText(getString(R.string.n_characters_remaining,
                    currentPhase.maxTextLength - ideaEditText.getText().length()));
            FontHelper.setTypeface(getActivity(), remainingTextView, FontHelper.NORMAL);

            ideaEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(currentPhase.maxTextLength)});
            new MyTextWatcher(getActivity(), ideaEditText, true, remainingTextView, currentPhase.maxTextLength);

            ideaTextView = (TextView) view.findViewById(R.id.textViewIdea);
            ideaTextView.setText(addRedStar(currentPhase.name));
            FontHelper.setTypeface(getActivity(), ideaTextView, FontHelper.LIGHT);

            final TextView upToTextView = ((TextView) view.findViewById(R.id.textViewUpTo));
            upToTextView.setText(getString(R.string.up_to_n_characters, currentPhase.maxTextLength));
            FontHelper.setTypeface(getActivity(), upToTextView, FontHelper.ITALIC);
        } else {
            // Video phases drop the idea field, and later code tests for null or for
            // isVideoSubmission; the idea container is replaced by an upload row for the video.
            ideaEditText = null;
            final ViewGroup container = (ViewGroup) view.findViewById(R.id.ideaContainer);
            container.removeAllViews();
            final SubmissionAttribute submissionAttribute = new SubmissionAttribute();
            submissionAttribute.required = true;
            submissionAttribute.name = currentPhase.name;
            // Fixed key tagged on the video row, so an upload started from it finds the row again
            // through targetAttributeKey.
            submissionAttribute.key = "custom video key";
            String value = null;
            // Value order: the URL from saved state, then the stored submission's URL, otherwise
            // empty.
            if (restoredVideoUrl != null) {
                value = restoredVideoUrl;
            } else if (submission != null) {
                value = submission.getVideoUrl();
            } else {
                value = "";
            }
            View videoQuestionView = generateVideoQuestion(container, submissionAttribute, value);
            videoUrlTextView = (TextView) videoQuestionView.findViewById(R.id.textViewAnswer);
            // Only a URL value becomes a link, and here tapping it opens the video preview rather
            // than the asset downloader used by setUrlValue's default.
            if (!TextUtils.isEmpty(value) && SoldevikHelper.isUrl(value)) {
                final String videoUrl = value;
                setUrlValue(videoUrlTextView, videoUrl, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = VideoPreviewActivity.createIntent(getActivity(), videoUrl);
                        startActivity(intent);
                    }
                });
            }
        }

        // Rows are built in the phase's attribute order; an unrecognised type gets no row.
        final SubmissionAttribute[] submissionAttributes = currentPhase.submissionAttributes;
        if (submissionAttributes != null) {
            for (int i = 0; i < submissionAttributes.length; ++i) {
                final SubmissionAttribute attribute = submissionAttributes[i];
                String value = attributeValuesMap.get(attribute.key);
                if ("COMBO".equals(attribute.type)) {
                    generateComboQuestion(attribute, value);
                } else if ("TEXT".equals(attribute.type)) {
                    generateTextQuestion(attribute, value);
                } else if ("IMAGE".equals(attribute.type)) {
                    generateImageQuestion(attributeContainer, attribute, value);
                } else if ("VIDEO".equals(attribute.type)) {
                    generateVideoQuestion(attributeContainer, attribute, value);
                } else if ("FILE".equals(attribute.type)) {
                    generateFileQuestion(attributeContainer, attribute, value);
                }
            }
        }
    }

    private void setUrlValue(TextView textView, String url) {
        // The default link action downloads the asset through AssetDownloaderFragment.
        setUrlValue(textView, url, new OnFileClickListener(url));
    }

    /**
     * The full URL is kept in the url_value_tag while the text shows only the file name. An empty
     * URL clears both, so getUrlValue then falls back to the empty text.
     */
    private void setUrlValue(TextView textView, String url, @NonNull View.OnClickListener onClickListener) {
        if (TextUtils.isEmpty(url)) {
            textView.setText(null);
            textView.setTag(R.id.url_value_tag, null);
        } else {
            final String assetName = SoldevikHelper.extractName(url);
            final String filename = SoldevikHelper.extractFilenameWithoutTime(assetName);
            textView.setText(Utils.getClickableText(filename, onClickListener));
            textView.setTag(R.id.url_value_tag, url);
        }
    }

    /**
     * Returns the tagged URL when one is set, otherwise the visible text, which covers values
     * shown as plain text because they were not URLs.
     */
    public String getUrlValue(TextView textView) {
        final Object tag = textView.getTag(R.id.url_value_tag);
        return tag != null ? (String) tag : textView.getText().toString();
    }

    /**
     * Opens the Dropbox chooser for a direct link; the pick returns as request code 8.
     */
    private void pickDropbox() {
        new DbxChooser("YOUR_DROPBOX_APP_KEY")
                .forResultType(DbxChooser.ResultType.DIRECT_LINK)
                .launch(this, 8);
    }

    /**
     * Before KitKat a GET_CONTENT chooser is used; from KitKat on, OPEN_DOCUMENT limited to
     * openable content. Either way the result returns as request code 6.
     */
    private void pickFile() {
        Intent intent = new Intent();
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent = Intent.createChooser(intent, "Select file");
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        startActivityForResult(intent, 6);
    }

    /**
     * Adds a text row to attributeContainer. The EditText carries the required flag and the row
     * carries the attribute key, both read back by collectAttributeValues.
     */
    private View generateTextQuestion(SubmissionAttribute submissionAttribute, String value) {
        final View view = layoutInflater.inflate(R.layout.submit_text_template, attributeContainer, false);
        attributeContainer.addView(view);

        TextView textView = (TextView) view.findViewById(R.id.textViewQuestion);
        textView.setText(submissionAttribute.required ? addRedStar(submissionAttribute.name) : submissionAttribute.name);
        FontHelper.setTypeface(getActivity(), textView, FontHelper.LIGHT);

        TextView remainingTextView = ((TextView) view.findViewById(R.id.textViewRemaining));
        // The counter starts at the full limit; the setText below fires the watcher, which
        // corrects it for a restored value.
        remainingTextView.setText(getString(R.string.n_characters_remaining, submissionAttribute.lengthLimit));
        FontHelper.setTypeface(getActivity(), remainingTextView, FontHelper.NORMAL);

        final EditText editTextAnswer = (EditText) view.findViewById(R.id.editTextAnswer);
        FontHelper.setTypeface(getActivity(), editTextAnswer, FontHelper.NORMAL);
        editTextAnswer.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(submissionAttribute.lengthLimit)});
        new MyTextWatcher(getActivity(), editTextAnswer, true, remainingTextView, submissionAttribute.lengthLimit);
        editTextAnswer.setTag(R.id.required_tag, submissionAttribute.required);
        // Set after the watcher is attached, so the counter reflects the restored text at once.
        editTextAnswer.setText(value);

        view.setTag(submissionAttribute.key);
        return view;
    }

    /**
     * Clears the field's error on every change and, when a counter view is given, shows the limit
     * minus the current length; for example, a limit of 100 with 99 characters gives the singular
     * one-character text.
     */
    private static final class MyTextWatcher implements TextWatcher {

        private Context context;
        private EditText editText;
        private TextView remainingTextView;
        private int limit;

        public MyTextWatcher(Context context, EditText editText, boolean addTextChangedListener, TextView remainingTextView, int limit) {
            this.context = context;
            this.editText = editText;
            this.remainingTextView = remainingTextView;
            this.limit = limit;
            // Always true at the call sites here, so each watcher attaches itself and needs no
            // other reference.
            if (addTextChangedListener) {
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            editText.setError(null);
            final int remaining = limit - s.length();
            if (remainingTextView != null)
                remainingTextView
                        .setText(context.getString(remaining == 1 ?
                                        R.string.one_character_remaining :
                                        R.string.n_characters_remaining,
                                remaining));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // to do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // to do nothing
        }
    }

    /**
     * Adds a spinner row whose first entry is a choose-one placeholder, which shifts every control
     * value down by one position.
     */
    private View generateComboQuestion(SubmissionAttribute submissionAttribute, String value) {
        final View view = layoutInflater.inflate(R.layout.submit_combo_template, attributeContainer, false);
        attributeContainer.addView(view);

        TextView textView = (TextView) view.findViewById(R.id.textViewQuestion);
        textView.setText(submissionAttribute.required ? addRedStar(getString(R.string.choose_, submissionAttribute.name)) : getString(R.string.choose_, submissionAttribute.name));
        FontHelper.setTypeface(getActivity(), textView, FontHelper.LIGHT);

        // The app font is applied only when a row is newly created; recycled rows keep the font
        // they already have.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                final View result = super.getView(position, convertView, parent);
                if (convertView == null)
                    FontHelper.setTypeface(getContext(), (TextView) result, FontHelper.NORMAL);
                return result;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Drop-down rows are built with getView, so they come out like the closed
                // spinner's row.
                final View result = super.getView(position, convertView, parent);
                if (convertView == null)
                    FontHelper.setTypeface(getContext(), (TextView) result, FontHelper.NORMAL);
                return result;
            }
        };

        adapter.add(getString(R.string._choose_one_));
        adapter.addAll(submissionAttribute.controlValues);

        final TextView textViewError = (TextView) view.findViewById(R.id.textViewError);
        FontHelper.setTypeface(getActivity(), textViewError, FontHelper.NORMAL);

        final Spinner spinnerAnswer = (Spinner) view.findViewById(R.id.spinnerAnswer);
        spinnerAnswer.setOnItemSelectedListener(new MyItemSelectedListener(textViewError));
        spinnerAnswer.setAdapter(adapter);
        spinnerAnswer.setTag(R.id.required_tag, submissionAttribute.required);

        // A restored value selects position i + 1 because of the placeholder; for example, a value
        // equal to controlValues[0] selects position 1. A value not in the list leaves the
        // placeholder selected.
        if (!TextUtils.isEmpty(value)) {
            for (int i = 0; i < submissionAttribute.controlValues.length; ++i) {
                if (submissionAttribute.controlValues[i].equals(value)) {
                    spinnerAnswer.setSelection(i + 1);
                    break;
                }
            }
        }

        view.setTag(submissionAttribute.key);
        return view;
    }

    /**
     * Hides the row's required error as soon as any item is selected, the placeholder included.
     */
    private static final class MyItemSelectedListener implements
            AdapterView.OnItemSelectedListener {

        private TextView textView;

        public MyItemSelectedListener(TextView textViewError) {
            textView = textViewError;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            textView.setVisibility(View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // to do nothing
        }

    }

    /**
     * Opens the asset downloader for its URL in this fragment's child fragment manager.
     */
    private final class OnFileClickListener implements View.OnClickListener {

        private String url;

        public OnFileClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(final View v) {
            AssetDownloaderFragment.show(url, getChildFragmentManager());
        }
    }

    /**
     * Builds the upload row used by image, video and file questions: a link to the current file, a
     * remove button, and an upload button that opens the import dialog. The row is tagged with the
     * attribute key.
     */
    private View generateImageQuestion(ViewGroup container, final SubmissionAttribute submissionAttribute, final String value) {
        final View view = layoutInflater.inflate(R.layout.submit_image_template, container, false);
        container.addView(view);

        TextView textView = (TextView) view.findViewById(R.id.textViewQuestion);
        FontHelper.setTypeface(getActivity(), textView, FontHelper.LIGHT);
        textView.setText(submissionAttribute.required ? addRedStar(submissionAttribute.name) : submissionAttribute.name);

        final TextView answerTextView = (TextView) view.findViewById(R.id.textViewAnswer);
        FontHelper.setTypeface(getActivity(), answerTextView, FontHelper.NORMAL);
        answerTextView.setTag(R.id.required_tag, submissionAttribute.required);
        answerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView errorTextView = (TextView) view.findViewById(R.id.textViewError);
        FontHelper.setTypeface(getActivity(), errorTextView, FontHelper.NORMAL);

        TextView remainingTextView = ((TextView) view.findViewById(R.id.textViewRemaining));
        remainingTextView.setText(getString(R.string.submit_image_attribute_file_types));
        FontHelper.setTypeface(getActivity(), remainingTextView, FontHelper.ITALIC);

        Button uploadbutton = (Button) view.findViewById(R.id.buttonUpload);
        uploadbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records which row asked, because the upload result later arrives without any
                // attribute key.
                targetAttributeKey = submissionAttribute.key;
                openImportMediaDialog();
            }
        });

        ((ImageButton) view.findViewById(R.id.buttonRemove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) view).setLayoutTransition(new LayoutTransition());
                // Removing clears the stored URL and hides the answer line; the LayoutTransition
                // set just before animates the change.
                setUrlValue(answerTextView, "");
                ((View) answerTextView.getParent()).setVisibility(View.GONE);
            }
        });

        FontHelper.setTypeface(getActivity(), uploadbutton, FontHelper.NORMAL);

        // URL values become links that keep the URL; other non-empty text is shown as is, and
        // getUrlValue then returns that text.
        if (!TextUtils.isEmpty(value)) {
            if (SoldevikHelper.isUrl(value)) {
                setUrlValue(answerTextView, value);
            } else {
                answerTextView.setText(value);
            }
            ((View) answerTextView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) answerTextView.getParent()).setVisibility(View.GONE);
        }

        view.setTag(submissionAttribute.key);
        return view;
    }

    private View generateVideoQuestion(ViewGroup container, SubmissionAttribute submissionAttribute, String value) {
        // Same row as an image question; only the hint text is swapped.
        final View view = generateImageQuestion(container, submissionAttribute, value);
        ((TextView) view.findViewById(R.id.textViewRemaining)).setText(getString(R.string.submit_video_attribute_file_types));
        return view;
    }

    private View generateFileQuestion(ViewGroup container, SubmissionAttribute submissionAttribute, String value) {
        // Same row as an image question; only the hint text is swapped.
        final View view = generateImageQuestion(container, submissionAttribute, value);
        ((TextView) view.findViewById(R.id.textViewRemaining)).setText(getString(R.string.submit_file_attribute_file_types));
        return view;
    }

    private void openImportMediaDialog() {
        // The listener is set after show; it is a field of this fragment and onActivityCreated
        // sets it again if the dialog is recreated.
        ImportMediaDialogFragment importMediaDialogFragment = ImportMediaDialogFragment.newInstance(null);
        importMediaDialogFragment.show(getChildFragmentManager(), ImportMediaDialogFragment.TAG);
        importMediaDialogFragment.setOnImportMediaListener(importMediaListener);
    }

    private void updateGreetingsMessage(Integer phaseSubmissionsCount,
                                        Phase currentPhase) {
        if ((phaseSubmissionsCount == null) || (currentPhase == null)) {
            return;
        }

        // Remaining = limit minus sent: a limit of 5 with 3 sent leaves 2 and the plural up-to
        // text, 1 gives the singular text and 0 its own text. Below zero the message stays null
        // and setText clears the greeting.
        final int remaining = currentPhase.submissionLimit - phaseSubmissionsCount.intValue();
        final boolean ideaPhase = SoldevikHelper.isIdeaPhase(currentPhase.phaseCategory);
        String greetingsMessage = null;
        if (remaining > 1) {
            final int resId = ideaPhase ? R.string.you_can_submit_up_to__try_a_combination :
                    R.string.you_can_submit_up_to__short;
            greetingsMessage = getString(resId,
                    remaining, SoldevikHelper.convertNounToPlural(currentPhase.name));
        } else if (remaining == 1) {
            final int resId = ideaPhase ? R.string.you_can_submit_1__try_a_combination :
                    R.string.you_can_submit_1__short;
            greetingsMessage = getString(resId, currentPhase.name);
        } else if (remaining == 0) {
            greetingsMessage = getString(R.string.you_can_submit_0,
                    SoldevikHelper.convertNounToPlural(currentPhase.name));
        }
        greetingsTextView.setText(greetingsMessage);
    } // updateGreetingsMessage

    /**
     * Stores the picked code and redraws the row; the empty wildcard code counts as a choice.
     */
    private void addBaseSubmission(final String baseSubmissionCode) {
        this.baseSubmissionCode = baseSubmissionCode;
        updateBaseSubmissionButtonTextAndRelatedFields();
    }

    /**
     * Back to no choice, which shows the fields cover again.
     */
    private void removeBaseSubmission() {
        this.baseSubmissionCode = null;
        updateBaseSubmissionButtonTextAndRelatedFields();
    }

    /**
     * Needs basePhase to be set. With no choice, the button invites a selection, the chosen-row is
     * hidden and the cover blocks the fields; with a choice, the row shows the base phase name and
     * title and the cover is removed.
     */
    private void updateBaseSubmissionButtonTextAndRelatedFields() {
        if (baseSubmissionButton != null) {
            if (baseSubmissionCode == null) {
                baseSubmissionButton.setText(SoldevikHelper.prepareSelectEntityString(getActivity(), false, basePhase.displayName));
                ((View) baseSubmissionTextView.getParent()).setVisibility(View.GONE);
                fieldsCoverView.setVisibility(View.VISIBLE);
            } else {
                baseSubmissionButton.setText(SoldevikHelper.prepareSelectEntityString(getActivity(), true, basePhase.displayName));

                // Html.fromHtml strips the title's markup and string concatenation keeps only the
                // plain text.
                String text = basePhase.displayName + ": " + Html.fromHtml(getTitleOfBaseSubmission(baseSubmissionCode));
                baseSubmissionTextView.setText(text);
                ((View) baseSubmissionTextView.getParent()).setVisibility(View.VISIBLE);
                fieldsCoverView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads each question row into attributeValuesMap by which answer view it holds: an EditText,
     * a link TextView or a Spinner. It returns a row whose required answer is empty, or null.
     */
    private View collectAttributeValues(boolean highlightEmptyRequiredFields) {
        View view = null;
        if (attributeContainer != null) {
            // Rows are scanned from bottom to top, so the row returned last is the topmost empty
            // one, which is where submitToServer scrolls.
            for (int i = attributeContainer.getChildCount() - 1; i >= 0; --i) {
                final View child = attributeContainer.getChildAt(i);
                final String attributeKey = (String) child.getTag();
                View editTextAnswer = child.findViewById(R.id.editTextAnswer);
                if (editTextAnswer != null) {
                    final EditText editText = (EditText) editTextAnswer;
                    final String value = editText.getText().toString().trim();
                    // The tag holds the attribute's required flag, set when the row was built.
                    final boolean required = (Boolean) editText.getTag(R.id.required_tag);
                    if (TextUtils.isEmpty(value) && required) {
                        view = child;
                        if (highlightEmptyRequiredFields) {
                            editText.setError(getString(R.string.is_required));
                        }
                    }
                    attributeValuesMap.put(attributeKey, value);
                } else {
                    editTextAnswer = child.findViewById(R.id.textViewAnswer);
                    if (editTextAnswer != null) {
                        final TextView textView = (TextView) editTextAnswer;
                        // Link rows store the full URL from the tag, not the file name shown on
                        // screen.
                        final String value = getUrlValue(textView);
                        final boolean required = (Boolean) textView.getTag(R.id.required_tag);
                        if (TextUtils.isEmpty(value) && required) {
                            view = child;
                            if (highlightEmptyRequiredFields) {
                                child.findViewById(R.id.textViewError)
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                        attributeValuesMap.put(attributeKey, value);
                    } else {
                        editTextAnswer = child.findViewById(R.id.spinnerAnswer);
                        if (editTextAnswer != null) {
                            final Spinner spinnerAnswer = (Spinner) editTextAnswer;
                            final boolean required = (Boolean) spinnerAnswer.getTag(R.id.required_tag);
                            // The placeholder at position 0 counts as an empty answer.
                            if ((spinnerAnswer.getSelectedItemPosition() == 0) && required) {
                                view = child;
                                if (highlightEmptyRequiredFields) {
                                    child.findViewById(R.id.textViewError)
                                            .setVisibility(View.VISIBLE);
                                }
                            }
                            // With position 0 the placeholder counts as empty and "" is stored.
                            final String value = spinnerAnswer.getSelectedItemPosition() == 0 ? ""
                                    : (String) spinnerAnswer.getSelectedItem();
                            attributeValuesMap.put(attributeKey, value);
                        }
                    }
                }
            }
        }

        return view;
    } // collectAttributeValues

    private boolean checkBaseSubmission() {
        // Passes when the phase has no base phase or any choice was made, the empty wildcard
        // included.
        return (currentPhase.basePhaseCode == null) || (baseSubmissionCode != null);
    }

    /**
     * Marks an empty title with an inline error.
     */
    private boolean checkTitle() {
        boolean isValid = true;
        final String title = titleEditText.getText().toString();
        if (TextUtils.isEmpty(title)) {
            isValid = false;
            titleEditText.setError(getString(R.string.title_is_required));
        }
        return isValid;
    }

    /**
     * Only used for text phases, where ideaEditText is non-null.
     */
    private boolean checkIdea() {
        boolean isValid = true;
        final String ideaText = ideaEditText.getText().toString();
        if (TextUtils.isEmpty(ideaText)) {
            ideaEditText.setError(getString(R.string.is_required));
            isValid = false;
        }
        return isValid;
    }

    private boolean checkVideoUrl() {
        boolean isValid = true;
        // Reads the visible text, the file name, so any shown value counts as present; the error
        // line used is the one inside ideaContainer.
        final String videoUrl = videoUrlTextView.getText().toString();
        final boolean required = (Boolean) videoUrlTextView.getTag(R.id.required_tag);
        if (TextUtils.isEmpty(videoUrl) && required) {
            isValid = false;
            final View ideaContainer = getView().findViewById(R.id.ideaContainer);
            ideaContainer.findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        // Only the submit and delete buttons use this fragment as their click listener.
        switch (v.getId()) {
            case R.id.buttonSubmit:
                submitToServer();
                break;
            case R.id.buttonDelete:
                deleteSubmission();
                break;
        }
    } // onClick

    protected void attachNdaDialogFragment() {
        // Posting defers the dialog until the current call chain, which starts in the restriction
        // validator, has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                NdaDialogFragment ndaDialogFragment = NdaDialogFragment.getInstance(projectAlias);
                ndaDialogFragment.setOnNdaDialogListener(onNdaDialogListener);
                ndaDialogFragment.show(getChildFragmentManager(), "NdaDialogFragment");
            }
        });
    }

    private void submitToServer() {
        Utils.hideSoftKeyboard(getActivity());

        // Every check runs so every error is shown. Each later failure overrides the scroll
        // target, so the priority is: base submission, then title, then the idea or video field,
        // then the topmost empty attribute.
        View viewRequestedFocus = collectAttributeValues(true);
        if (isVideoSubmission()) {
            if (!checkVideoUrl()) {
                viewRequestedFocus = videoUrlTextView;
            }
        } else {
            if (!checkIdea()) {
                viewRequestedFocus = ideaTextView;
            }
        }
        if (!checkTitle()) {
            viewRequestedFocus = titleTextView;
        }
        if (!checkBaseSubmission()) {
            viewRequestedFocus = baseSubmissionButton;
        }

        // On any failure the form scrolls to the chosen view.
        if (viewRequestedFocus != null) {
            scrollView.smoothScrollTo(0, getTopInScrollView(viewRequestedFocus));
        } else {
            // Local checks passed; the validator now decides through its listener whether a login,
            // missing-info or NDA step comes first, or the submission is sent.
            restrictionValidator.finalSubmitToServerRequested(projectAlias, null); // do the last job on the restriction validator
        }
    } // submitToServer

    /**
     * Adds up each view's top until the scroll view's direct child is reached, then raises the
     * result by the attribute margin; for example, a row at 40 inside a container at 600 gives 640
     * minus the margin. The view must sit inside scrollView.
     */
    private int getTopInScrollView(View view) {
        int top = 0;
        while (view.getParent() != scrollView) {
            top += view.getTop();
            view = (View) view.getParent();
        }
        return top - getResources().getDimensionPixelOffset(R.dimen.submission_attribute_margin);
    }

    /**
     * Routes each import source to its picker; uploads start when the picks come back through
     * onActivityResult.
     */
    private final ImportMediaDialogFragment.OnImportMediaListener importMediaListener = new ImportMediaDialogFragment.OnImportMediaListener() {
        @Override
        public void onImportAsset(String assetUrl) {
        }

        @Override
        public void onImportFromGallery() {
            pickFile();
        }

        @Override
        public void onImportFromDropbox() {
            pickDropbox();
        }

        @Override
        public void onImportFromGoogleDrive() {
            new GoogleDriveConnect(getActivity()).pickGoogleDrive(false);
        }

        @Override
        public void onChangeGoogleDriveAccount() {
            // The account change passes true; the plain drive import passes false.
            new GoogleDriveConnect(getActivity()).pickGoogleDrive(true);
        }
    };

    /**
     * Callbacks from the restriction validator. The login and missing-info steps return as request
     * code 3 and the NDA step through onNdaDialogListener; each success calls
     * restrictionValidator.onRequestCompleted.
     */
    private final RestrictionValidator.OnRestrictionValidatorListener onRestrictionValidatorListener = new RestrictionValidator.OnRestrictionValidatorListener() {
        @Override
        public void onOpenSubmitScreenAllowed() {

        }

        @Override
        public void onFinalSubmitToServerAllowed() {
            // Uses attributeValuesMap as last collected by submitToServer.
            final String title = titleEditText.getText().toString().trim();
            final String ideaText = ideaEditText != null ? ideaEditText.getText().toString().trim() : null;
            final String videoUrl = videoUrlTextView != null ? getUrlValue(videoUrlTextView) : null;

            // Edit mode updates the existing submission; otherwise a new submission is posted to
            // the current phase.
            if (isOpenedFromSubmissions()) {
                submitRequestId = serviceHelper.updateSubmission(submissionCode,
                        title,
                        ideaText,
                        videoUrl,
                        baseSubmissionCode,
                        attributeValuesMap);
            } else {
                submitRequestId = serviceHelper.postSubmission(phaseCode,
                        title,
                        ideaText,
                        videoUrl,
                        baseSubmissionCode,
                        attributeValuesMap);
            }
            // The progress dialog is bound to the submit request id.
            showProgressDialog(submitRequestId);
        }

        @Override
        public void onShowNdaAllowed() {

        }

        @Override
        public void onLoginRequired() {
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 3);
        }

        @Override
        public void onNdaRequired() {
            attachNdaDialogFragment();
        }

        @Override
        public void onMissingInfoRequired() {
            // The login screen opened for missing details; it uses the same request code 3 as a
            // plain login.
            final Intent intent = LoginActivity.createIntent(getActivity(), true);
            startActivityForResult(intent, 3);
        }

        @Override
        public void onRestrictedByAge(int minAge) {
            // Age and location restrictions show their message and close the screen.
            RestrictionHelper.showRestrictedByAge(getActivity(), minAge);
            closeSubmit();
        }

        @Override
        public void onRestrictedByLocation(String redAlert) {
            RestrictionHelper.showRestrictedByGeo(getActivity(), redAlert);
            closeSubmit();
        }
    };

    /**
     * Marks the local submission with the request id and shows a progress dialog; if the result
     * lands while paused, onResume checks the submission's deleted flag instead.
     */
    private void deleteSubmission() {
        deleteRequestId = serviceHelper.deleteSubmission(submissionCode);
        manager.markRestoringDeletingSubmission(submissionCode, deleteRequestId);
        showProgressDialog(deleteRequestId);
    }

    @Override
    public void onServiceResult(Request request, int resultCode, Result result) {
        // Results are matched on command class and stored request id, so foreign or stale results
        // are skipped, and the id is cleared before handling. Results other than success or
        // failure leave the id cleared and show nothing.
        if (request.forCommand(SubmissionCommand.class)
                && (submitRequestId == request.requestId)) {
            submitRequestId = 0;
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                handleSuccessfulSubmission();
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
        } else if (request.forCommand(ProjectCommand.class)
                && (updateProjectRequestId == request.requestId)) {
            updateProjectRequestId = 0;
            setUpdatingSpinnerVisible(false);
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                handleSuccessfulProjectUpdate();
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                handleFailProjectUpdate(result.errorMessage);
            }
        } else if (request.forCommand(DeleteRestoreSubmissionCommand.class)
                && (deleteRequestId == request.requestId)) {
            deleteRequestId = 0;

            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                handleSuccessfulDelete();
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
        } else if (request.forCommand(DownloadAndUploadFileCommand.class)) {
            if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                downloadUploadRequestId = 0;
                final DownloadAndUploadFileCommand.Data data = (DownloadAndUploadFileCommand.Data) result.clientData;
                handleSuccessfulUpload(data.uploadedFileUrl);
            } else if (AbstractCommand.RESULT_FAILURE == resultCode) {
                downloadUploadRequestId = 0;
                Utils.showCommonErrorToast(getActivity(), result.errorMessage);
            }
        }

    }

    /**
     * Parses the matching phase's stored JSON into the Phase model; returns null when no phase has
     * that code.
     */
    private static Phase findPhase(Project project, String phaseCode) {
        final Gson gson = Utils.getGsonWithDateDeserializer();
        List<com.soldevik.dao.Phase> phases = project.getPhases();
        Phase result = null;
        for (int i = 0; i < phases.size(); ++i) {
            final com.soldevik.dao.Phase phase = phases.get(i);
            if (phaseCode.equals(phase.getCode())) {
                result = gson.fromJson(phase.getJson(), Phase.class);
                break;
            }
        }

        return result;
    }

    /**
     * The empty code is the wildcard and gets its own title; a code missing from the base phase's
     * winners gives an empty title.
     */
    private String getTitleOfBaseSubmission(String baseSubmissionCode) {
        if ("".equals(baseSubmissionCode)) {
            return getString(R.string.select_submission_wildcard_title);
        }

        for (WinningSubmission winningSubmission : basePhase.winningSubmissions) {
            if (baseSubmissionCode.equals(winningSubmission.code)) {
                return winningSubmission.title;
            }
        }
        return "";
    }

    private void handleFailProjectUpdate(final String errorMessage) {
        // tryLoadCachedProject runs first in both modes. New submissions fall back to the cache
        // with an error toast; edit mode, or a cache without the phase, ends in a dialog whose
        // button closes the screen.
        if (tryLoadCachedProject() && !isOpenedFromSubmissions()) {
            Utils.showCommonErrorToast(getActivity(), errorMessage);
            loadSubmissionAndFillContent(true);
        } else {
            showConnectionErrorDialog(getString(R.string.submit_error_project_not_available));
        }
        logSubmitScreenOpen();
    }

    private void handleSuccessfulProjectUpdate() {
        // The fresh data is now in the cache, so the phase state is loaded from it.
        tryLoadCachedProject();

        Integer phaseSubmissionsCount = ResultKeeper
                .getInstance().getPhaseSubmissionsCount();
        // New submissions only: the count is compared with the limit from the cached phase; for
        // example, a limit of 5 with 5 sent shows the limit dialog, whose button closes the
        // screen. The form is still built underneath it.
        if (!isOpenedFromSubmissions() && phaseSubmissionsCount >= submissionLimit) {
            showSubmissionLimitIsReachedDialog();
        }

        loadSubmissionAndFillContent(true);

        logSubmitScreenOpen();
    }

    private void logSubmitScreenOpen() {
        if (isOpenedFromSubmissions()) {
            LogEventHelper.logSubmissionEditOpen(submissionCode);
        } else {
            LogEventHelper.logSubmissionFormOpen(phaseCode);
        }
    }

    /**
     * Reloads the cached project and its current phase. Returns true only if there is a current
     * phase and its JSON is found among the project's phases, which loadSubmissionAndFillContent
     * needs.
     */
    private boolean tryLoadCachedProject() {
        boolean result = false;
        project = manager.findProject(projectAlias);
        CurrentPhase curPhase = project.getCurrentPhase();

        if (curPhase != null) {
            phaseCode = curPhase.getCode();
            submissionLimit = curPhase.getSubmissionLimit();
            currentPhase = findPhase(project, phaseCode);
            if (currentPhase != null) {
                result = true;
            }
        }

        return result;
    }

    private void handleSuccessfulDelete() {
        closeSubmit();
        Toast.makeText(getActivity(), R.string.successfully, Toast.LENGTH_LONG).show();
    }

    private void handleSuccessfulUpload(final String uploadedFileUrl) {
        // The row tagged with targetAttributeKey gets the uploaded URL and loses its error. Its
        // answer line is revealed with an animated layout change, then the text is scrolled back
        // to its start.
        final View view = getView().findViewWithTag(targetAttributeKey);
        TextView textViewAnswer = (TextView) view.findViewById(R.id.textViewAnswer);
        setUrlValue(textViewAnswer, uploadedFileUrl);
        view.findViewById(R.id.textViewError).setVisibility(View.GONE);
        ((ViewGroup) textViewAnswer.getParent().getParent()).setLayoutTransition(new LayoutTransition());
        ((View) textViewAnswer.getParent()).setVisibility(View.VISIBLE);
        textViewAnswer.bringPointIntoView(0);
    }

    private void handleSuccessfulSubmission() {
        // Set before closing so that the pause and removal that follow store no draft and log no
        // cancel.
        submitted = true;
        closeSubmit();
        Toast.makeText(getActivity(), R.string.successfully, Toast.LENGTH_LONG).show();
        if (isOpenedFromSubmissions()) {
            LogEventHelper.logSubmissionEditSubmit(submissionCode);
        } else {
            LogEventHelper.logSubmissionFormSubmit(phaseCode);
        }
    }

    /**
     * Resets the form for another entry: it empties the title, the idea or video field, the base
     * choice and every question row, unticks the accept box (which disables submit) and scrolls to
     * the top.
     */
    final void clearScreenAndScrollToTop() {
        submitted = false;
        titleEditText.setText("");
        if (isVideoSubmission()) {
            setUrlValue(videoUrlTextView, "");
        } else {
            ideaEditText.setText("");
        }
        baseSubmissionCode = null;
        for (int i = 0; i < attributeContainer.getChildCount(); ++i) {
            final View child = attributeContainer.getChildAt(i);
            final View viewSpinnerAnswer = child.findViewById(R.id.spinnerAnswer);
            // Position 0 is the placeholder, which counts as no answer.
            if (viewSpinnerAnswer != null) {
                ((Spinner) viewSpinnerAnswer).setSelection(0);
            } else {
                View view = child.findViewById(R.id.editTextAnswer);
                if (view != null) {
                    ((EditText) view).setText("");
                } else {
                    view = child.findViewById(R.id.textViewAnswer);
                    if (view != null) {
                        setUrlValue((TextView) view, "");
                    }
                }
            }
        }
        ((CheckBox) getView().findViewById(R.id.checkBoxAccept)).setChecked(false);
        titleEditText.requestFocus();
        scrollView.smoothScrollTo(0, 0);
    }

    private static CharSequence addRedStar(String string) {
        SpannableString ss = new SpannableString(new StringBuilder("*").append(string).toString());
        // The span covers only the first character, the asterisk.
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    private final NdaDialogFragment.OnNdaDialogListener onNdaDialogListener = new NdaDialogFragment.OnNdaDialogListener() {
        @Override
        public void onNdaAccepted(final String projectAlias, final boolean sign) {
            // Accepting the NDA resumes the restriction validator, whatever the sign flag is.
            restrictionValidator.onRequestCompleted();
        }
    };

    private final ErrorDialogFragment.OnErrorDialogListener closeSubmitOnErrorListener = new ErrorDialogFragment.OnErrorDialogListener() {
        @Override
        public void onErrorDialogClick(String tag) {
            closeSubmit();
        }
    };

    private void showSubmissionLimitIsReachedDialog() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // A dialog already under the tag is reused, so repeated refreshes do not stack dialogs;
        // the listener is set in either case.
        ErrorDialogFragment fragment = (ErrorDialogFragment) fragmentManager
                .findFragmentByTag(LIMIT_IS_REACHED_DIALOG_TAG);
        if (fragment == null) {
            fragment = Utils.showCommonErrorDialog(
                    fragmentManager,
                    getString(R.string.submissions_limit_is_reached),
                    getString(R.string.submission), LIMIT_IS_REACHED_DIALOG_TAG);
        }
        if (fragment != null) {
            fragment.setOnErrorDialogListener(closeSubmitOnErrorListener);
        }
    }

    private void showConnectionErrorDialog(String message) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Same reuse by tag as the limit dialog, so only one connection dialog exists at a time.
        ErrorDialogFragment fragment = (ErrorDialogFragment) fragmentManager
                .findFragmentByTag(CONNECTION_ERROR_DIALOG_TAG);
        if (fragment == null) {
            fragment = Utils.showCommonErrorDialog(fragmentManager, message,
                    getString(R.string.submission),
                    CONNECTION_ERROR_DIALOG_TAG);
        }
        if (fragment != null) {
            fragment.setOnErrorDialogListener(closeSubmitOnErrorListener);
        }
    }

    /**
     * Requires the parent fragment to be a ProjectDetailsFragment, which closes this screen.
     */
    final void closeSubmit() {
        ((ProjectDetailsFragment) getParentFragment()).closeSubmit();
    }

    private void showProgressDialog(final int requestId) {
        // Progress dialog bound to the given request id, shown in the child fragment manager.
        ProgressDialogFragment.newInstance(requestId, null,
                getString(R.string.please_wait_), true, true)
                .show(getChildFragmentManager(), null);
    }

    private void showDownloadUploadProgressDialog(final int requestId) {
        // Upload progress dialog bound to the upload request id.
        ProgressDialogFragment.newInstance(requestId, null,
                getString(R.string.uploading_),
                1, true)
                .show(getChildFragmentManager(), null);
    }

    private void setUpdatingSpinnerVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the layout does not change when the indicator hides.
        dimView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        bullView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isOpenedFromSubmissions() {
        // Edit mode depends only on whether a submission code argument was given.
        return submissionCode != null;
    }

    private boolean isVideoSubmission() {
        // Reads the cached project's current phase on every call; a missing phase counts as not a
        // video phase.
        CurrentPhase cp = project.getCurrentPhase();
        return (cp != null) && "video".equals(cp.getPhaseCategory());
    }

} // SubmitFragment
