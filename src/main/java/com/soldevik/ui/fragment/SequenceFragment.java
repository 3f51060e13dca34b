/*
 * Shows the current phase's video of one project as a reorderable list of segments, with a title
 * header and a footer of record, import and preview controls. On first creation it asks the
 * service helper to update the project. When that update ends, whether reported by the result
 * listener, found done in onResume or assumed done after restoring state,
 * handleProjectUpdateFinished looks up the current phase and checks its submission limit, then
 * either shows the limit dialog or loads the stored video into the list. Camera and gallery clips
 * and downloaded assets reach the list through addVideo, which appends through the adapter and can
 * persist the shared segments list through saveVideo. Pending request ids are kept in fields and
 * the saved-state Bundle, so results that arrive while paused are picked up again in onResume.
 */
package com.soldevik.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.Video;
import com.soldevik.model.Segment;
import com.soldevik.service.ResultKeeper;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DownloadAndAddAssetCommand;
import com.soldevik.service.command.ProjectCommand;
import com.soldevik.type.TransitionType;
import com.soldevik.ui.activity.CustomCameraActivity;
import com.soldevik.ui.adapter.DynamicListWrapperAdapter;
import com.soldevik.ui.adapter.SegmentListAdapter;
import com.soldevik.ui.fragment.dialog.ErrorDialogFragment;
import com.soldevik.ui.fragment.dialog.ImportMediaDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.ui.view.DynamicListView;
import com.soldevik.util.FontHelper;
import com.soldevik.util.PermissionHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;
import com.soldevik.video.VideoUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Expects to be nested: editing, preview and closing go through getParentFragment() without a null
 * check, while activity and permission requests fall back to this fragment when there is no
 * parent.
 */
public class SequenceFragment extends Fragment {

    static final String TAG = SequenceFragment.class.getSimpleName();

    /**
     * Argument key for the project alias, written by newInstance and read back in onCreate.
     */
    private static final String PROJECT_ALIAS = "project_alias";

    /**
     * Keys for the state that onSaveInstanceState writes and onCreate reads back after recreation.
     */
    private static final String PERMISSION_HELPER = "permission_helper";
    private static final String DOWNLOAD_ASSET_REQUEST_ID = "downloadAssetRequestId";
    private static final String UPDATE_PROJECT_REQUEST_ID = "updateProjectRequestId";
    private static final String IMPORTING_VIDEO_NAME = "importingVideoName";

    /**
     * Child fragment tags, used to find these dialogs again after recreation instead of showing
     * duplicates.
     */
    private static final String IMPORT_MEDIA_DIALOG_TAG = "import_media_dialog";
    private static final String LIMIT_IS_REACHED_DIALOG_TAG = "limit_is_reached_dialog";

    private DynamicListView listView;
    private DynamicListWrapperAdapter<Segment> adapter;
    private EditText titleEditText;
    private TextView positionTextView;
    private ProgressBar totalVideoDurationProgressBar;
    private Button previewSubmitButton;

    private View dimView;
    private View bullView;

    /**
     * fillListView clears and refills this same list rather than replacing it, and hands it to
     * each new SegmentListAdapter; the footer, the duration check and saveVideo all read it.
     */
    private ArrayList<Segment> segments = new ArrayList<Segment>();

    private String projectAlias;
    private PermissionHelper permissionHelper;
    /**
     * Null until handleProjectUpdateFinished finds a current phase; while null, fillListView
     * leaves the list empty and saveVideo does nothing.
     */
    private String phaseCode;
    private DataManager manager;
    /**
     * Revision read once from the data manager, then passed with every project update, download
     * and import.
     */
    private int cacheRevision;
    /**
     * Zero means no request is outstanding; otherwise the id returned by the service helper, used
     * to match results and poll isPending.
     */
    private int downloadAssetRequestId = 0;
    private int updateProjectRequestId = 0;
    private ServiceHelper serviceHelper;
    /**
     * Name shown in the download progress dialog; saved in state so it survives recreation.
     */
    private String importingVideoName;

    /**
     * Passes the alias through fragment arguments so it is still there when the system recreates
     * the fragment.
     */
    public static SequenceFragment newInstance(String projectAlias) {
        SequenceFragment fragment = new SequenceFragment();

        Bundle bundle = new Bundle();
        bundle.putString(PROJECT_ALIAS, projectAlias);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        projectAlias = getArguments().getString(PROJECT_ALIAS);

        manager = SoldevikApplication.getInstance().getDataManager();
        // Snapshot of the data revision for this fragment instance; later requests carry this
        // value, not a fresh one.
        cacheRevision = manager.getRevision();

        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        if (savedInstanceState == null) {
            // update project if fragment is starting initialization
            updateProjectRequestId = serviceHelper.updateProject(projectAlias, true, cacheRevision);
        } else {
            // restore data
            downloadAssetRequestId = savedInstanceState.getInt(DOWNLOAD_ASSET_REQUEST_ID);
            updateProjectRequestId = savedInstanceState.getInt(UPDATE_PROJECT_REQUEST_ID);
            importingVideoName = savedInstanceState.getString(IMPORTING_VIDEO_NAME);
            // A restored non-null helper means a permission check was still in progress, so
            // checkStoragePermission only reattaches its listener instead of asking again.
            permissionHelper = savedInstanceState.getParcelable(PERMISSION_HELPER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sequence,
                container,
                false);

        // handle list with the Sequence
        listView = (DynamicListView) view.findViewById(R.id.listViewSequence);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged (AbsListView view,int scrollState) {
                // The title field lives in the list header, so the keyboard is hidden as soon as
                // the user starts dragging the list.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    Utils.hideSoftKeyboard(getActivity());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        // set custom font
        TextView textView = (TextView) view.findViewById(R.id.textViewSequence);
        FontHelper.setTypeface(getActivity(), textView, FontHelper.LIGHT);

        // add header to the list
        View headerView = inflater.inflate(R.layout.sequence_list_header, listView, false);
        titleEditText = (EditText) headerView.findViewById(R.id.editTextTitle);
        FontHelper.setTypeface(getActivity(), titleEditText, FontHelper.LIGHT);
        // The header occupies the first adapter position, which is why item clicks subtract
        // getHeaderViewsCount.
        listView.addHeaderView(headerView);

        View footerView = inflater.inflate(R.layout.sequence_list_footer, listView, false);
        TextView recordTextView = (TextView) footerView.findViewById(R.id.textViewRecord);
        FontHelper.setTypeface(getActivity(), recordTextView, FontHelper.NORMAL);

        TextView lengthTextView = (TextView) footerView.findViewById(R.id.textViewLength);
        FontHelper.setTypeface(getActivity(), lengthTextView, FontHelper.NORMAL);
        lengthTextView.setText(getString(R.string.video_duration, 0.0d));

        // Shows the number of list entries, at least 1, set in updateHeaderAndFooterBar.
        positionTextView = (TextView) footerView.findViewById(R.id.textViewPosition);
        FontHelper.setTypeface(getActivity(), positionTextView, FontHelper.NORMAL);

        footerView.findViewById(R.id.recordContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureSegment();
            }
        });

        Button button = (Button) footerView.findViewById(R.id.buttonImportMedia);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImportMediaDialog();
            }
        });
        FontHelper.setTypeface(getActivity(), button, FontHelper.NORMAL);

        previewSubmitButton = (Button) footerView.findViewById(R.id.buttonPreviewSubmit);
        previewSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview is only allowed while the summed duration is at most 30000, the same
                // bound the progress bar uses; a total of 30001 shows the toast instead.
                if(VideoUtils.getTotalVideoDuration(segments) <= 30000){
                    previewSubmitVideo(phaseCode);
                } else {
                    Toast.makeText(getActivity(), R.string.please_ensure_that_, Toast.LENGTH_LONG).show();
                }
            }
        });
        FontHelper.setTypeface(getActivity(), previewSubmitButton, FontHelper.NORMAL);

        totalVideoDurationProgressBar = (ProgressBar) footerView.findViewById(R.id.progressBarTotalVideoDuration);

        listView.addFooterView(footerView);

        // The dim overlay covers the list while a project update runs; the empty handler swallows
        // taps so nothing underneath reacts.
        dimView = view.findViewById(R.id.dim);
        dimView.setOnClickListener(new View.OnClickListener() {
            // just consume clicks
            @Override
            public void onClick(View v) {
            }
        });
        bullView = view.findViewById(R.id.bullView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Drag-and-drop reordering in DynamicListView is forwarded to the wrapper adapter, which
        // swaps the entries and is told when the drag ends.
        listView.setOnSwapElementsListener(new DynamicListView.OnSwapElementsListener() {
            @Override
            public void onSwapStarted() {
                if (adapter == null) return;
            }

            @Override
            public void onSwapElements(int indexA, int indexB) {
                adapter.swapElements(indexA, indexB);
            }

            @Override
            public void onSwapFinished() {
                adapter.swapFinished();
            }
        });

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Converts the list position to a segment index; with one header, tapping position
                // 3 edits index 2, counting the leading transition entry.
                int index = position - listView.getHeaderViewsCount();
                editSegment(phaseCode, index);
            }
        });

        // Installs an adapter right away; on a fresh start phaseCode is still null, so the list
        // starts empty until the project update finishes.
        fillListView();

        if (savedInstanceState != null) {
            // if it is restoration from saved state and there is no pending update we should finish project update.
            if (updateProjectRequestId == 0) {
                // phaseCode is not saved in state, so after recreation with no pending update it
                // is recovered here; the null error means a missing submission count reports no
                // connection.
                handleProjectUpdateFinished(null);
            }
        }

        // Runs after the list is set up, because a denied permission closes this screen through
        // the parent.
        checkStoragePermission();
    }


    /**
     * Asks for camera, audio and storage access in one request, issued through the parent fragment
     * when there is one, and keeps the helper in a field so it can be saved and resumed.
     */
    private void checkStoragePermission() {
        Fragment fragmentForRequest = getParentFragment();
        if (fragmentForRequest == null) {
            fragmentForRequest = this;
        }

        final PermissionHelper.OnPermissionHelperListener permissionHelperListener = new PermissionHelper.OnPermissionHelperListener() {
            @Override
            public boolean onRequestPermissionsAllowed() {
                // Lets the helper go ahead and show the system request without any extra prompt.
                return true;
            }

            @Override
            public void onPermissionGranted(String[] permissions) {
                // Dropping the helper makes onSaveInstanceState store null, so a later
                // checkStoragePermission starts a fresh check.
                permissionHelper = null;
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                // The screen cannot record or import without these permissions, so it closes and
                // explains why.
                closeSequenceList();
                Toast.makeText(
                        getActivity(),
                        R.string.storage_permission_not_granted,
                        Toast.LENGTH_LONG).show();
            }
        };
        // The listener is a new anonymous object bound to this instance, so a helper restored from
        // state needs it attached again even though no new request is sent.
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper();
            permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
            final String permissions[] = new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            permissionHelper.checkPermission(fragmentForRequest, permissions, 12);
        } else {
            permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
        }
    }

    // region # fill list view (add segments to list view) #
    private void fillListView() {
        // Rebuilds the list from the stored video of the current phase, copying each stored
        // segment field by field into a model Segment; with no phase or no stored video the list
        // ends up empty but a fresh adapter is still installed.
        segments.clear();

        if (phaseCode != null) {
            Video video = manager.findVideo(phaseCode);
            if (video != null) {
                titleEditText.setText(video.getTitle());

                for (com.soldevik.dao.Segment s : video.getSegments()) {
                    Segment segment = new Segment();

                    segment.filename = s.getFilename();
                    segment.videoWidth = s.getVideoWidth();
                    segment.videoHeight = s.getVideoHeight();
                    segment.totalDuration = s.getTotalDuration();
                    segment.startTimeMillis = s.getStartTimeMillis();
                    segment.endTimeMillis = s.getEndTimeMillis();
                    segment.mute = s.getMute();
                    segment.bumper = s.getBumper();
                    segment.rotate = s.getRotate();
                    segment.transitionType = s.getTransitionType();
                    segment.transitionDuration = s.getTransitionDuration();

                    segments.add(segment);
                }
            }
        }

        // A new adapter is created on every fill and wrapped in DynamicListWrapperAdapter, which
        // provides the swap support the drag listener calls.
        SegmentListAdapter segmentListAdapter = new SegmentListAdapter(getActivity(), segments);
        segmentListAdapter.setOnTransitionChangedListener(new SegmentListAdapter.OnTransitionChangedListener() {
            @Override
            public void onTransitionChanged() {
                // Transition edits feed into the totals, so the footer bar is recomputed.
                updateHeaderAndFooterBar();
            }
        });
        adapter = new DynamicListWrapperAdapter<Segment>(segmentListAdapter);
        listView.setAdapter(adapter);

        // Refreshes the footer so the position label, duration bar and preview button match the
        // reloaded list.
        updateHeaderAndFooterBar();
    }
    // endregion #fill list view#


    // region # open nest fragments #
    private void editSegment(String videoCode, int index) {
        EditSegmentFragment fragment = EditSegmentFragment.newInstance(videoCode, index);
        // Uses the parent's fragment manager, so the editor replaces the parent's content frame
        // and Back returns to it.
        FragmentManager fragmentManager = getParentFragment().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null).commit();
    }

    private void previewSubmitVideo(String videoCode) {
        PreviewSubmitVideoFragment fragment = PreviewSubmitVideoFragment.newInstance(projectAlias, videoCode);
        FragmentManager fragmentManager = getParentFragment().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null).commit();
        // Runs after commit, which only schedules the transaction, so the target is set before the
        // new fragment starts; results go to the parent with request code 7.
        fragment.setTargetFragment(getParentFragment(), 7);
    }

    private void openImportMediaDialog() {
        ImportMediaDialogFragment dialogFragment = ImportMediaDialogFragment.newInstance(projectAlias, true);
        dialogFragment.show(getChildFragmentManager(), IMPORT_MEDIA_DIALOG_TAG);
        // show only schedules the dialog, so the listener is set afterward; onResume sets it again
        // after recreation.
        dialogFragment.setOnImportMediaListener(importMediaListener);
    }
    // endregion #open nest fragments#

    @Override
    public void onResume() {
        super.onResume();

        // A dialog restored by the system keeps its tag but not the listener, which belonged to
        // the old fragment instance, so it is reattached here.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(IMPORT_MEDIA_DIALOG_TAG);
        if (fragment instanceof  ImportMediaDialogFragment) {
            ((ImportMediaDialogFragment) fragment).setOnImportMediaListener(importMediaListener);
        }

        // The result listener is removed while paused, so a download that ended in that gap was
        // never seen; the list is reloaded from stored data instead.
        if (downloadAssetRequestId != 0) {
            if (!serviceHelper.isPending(downloadAssetRequestId)) {
                downloadAssetRequestId = 0;
                fillListView();
            }
        }
        // A still-pending update keeps the spinner on; one that finished while paused is handled
        // as finished with no error message.
        if (updateProjectRequestId != 0) {
            if (serviceHelper.isPending(updateProjectRequestId)) {
                setUpdatingSpinnerVisible(true);
            } else {
                setUpdatingSpinnerVisible(false);
                updateProjectRequestId = 0;
                handleProjectUpdateFinished(null);
            }
        }
        // Added last, after the pending ids have been checked, so results from now on arrive
        // through onServiceResultListener.
        serviceHelper.addListener(onServiceResultListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the title and segments on every pause, before results stop being delivered.
        saveVideo();
        serviceHelper.removeListener(onServiceResultListener);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // isRemoving is false during a configuration change, so the update request is cancelled
        // only when the fragment is really leaving; after a rotation the saved id reconnects to
        // it.
        if (isRemoving()) {
            onRemoving();
        }
    }

    public void onRemoving() {
        // A zero id is passed on as is when no update is pending.
        serviceHelper.cancelRequest(updateProjectRequestId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DOWNLOAD_ASSET_REQUEST_ID, downloadAssetRequestId);
        outState.putInt(UPDATE_PROJECT_REQUEST_ID, updateProjectRequestId);
        outState.putString(IMPORTING_VIDEO_NAME, importingVideoName);
        // Stores null once the permission check has finished or was never started.
        outState.putParcelable(PERMISSION_HELPER, permissionHelper);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result only while a check started by this fragment is in progress.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // region # capture, pick segment #
    private void captureSegment() {
        Intent intent = new Intent(getActivity(), CustomCameraActivity.class);
        // Request code 5 is handled in onActivityResult, which reads the recorded file path from
        // the "output_filename" extra.
        startActivityForResult(intent, 5);
    }

    private void pickSegment() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Opens the system picker over external videos; request code 6 turns the returned content
        // URI into a file path.
        startActivityForResult(intent, 6);
    }
    // endregion # capture, pick segment #

    // region # external media #
    private void pickDropbox() {
        // Asks for a direct link to the chosen file; request code 8 starts a download of that
        // link.
        new DbxChooser("YOUR_DROPBOX_APP_KEY").forResultType(DbxChooser.ResultType.DIRECT_LINK)
                .launch(this, 8);
    }

    /**
     * Created lazily by pickGoogleDrive and reused in onActivityResult to open the chosen file.
     */
    private GoogleApiClient mGoogleApiClient;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            // Once connected, the Drive file picker is started from the activity with request code
            // 10, not through this fragment's startActivityForResult override.
            IntentSender intentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder().build(mGoogleApiClient);
            try {
                getActivity().startIntentSenderForResult(
                        intentSender, 10, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {}
    };

    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Called whenever the API client fails to connect.
            if (!connectionResult.hasResolution()) {
                // show the localized error dialog
                GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), getActivity(), 0).show();
                return;
            }
            // The failure has a resolution. Resolve it.
            try {
                // Starts the resolution flow offered by Play services, such as account selection,
                // with request code 9.
                connectionResult.startResolutionForResult(getActivity(), 9);
            } catch (IntentSender.SendIntentException e) {}
        }
    };

    /**
     * Reports by toast whether opening the chosen Drive file's contents succeeded.
     */
    private ResultCallback<DriveApi.DriveContentsResult> driveContentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                Toast.makeText(getActivity(), "Error while opening the file contents", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(getActivity(), "File contents opened", Toast.LENGTH_LONG).show();
        }
    };

    private void pickGoogleDrive() {
        // One client is built per fragment instance and connected on every call; each successful
        // connection opens the file picker.
        if (mGoogleApiClient == null) {
            // create new google client
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks(connectionCallbacks)
            .addOnConnectionFailedListener(onConnectionFailedListener)
            .build();
        }
        mGoogleApiClient.connect();
    }

    // endregion external media

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When nested, the request is started by the parent fragment, so the result arrives at the
        // parent's onActivityResult.
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            super.startActivityForResult(intent, requestCode);
        } else {
            parentFragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 5 and 6 add a local clip right away, code 8 starts a download of a Dropbox link,
        // and code 10 opens a Drive file; other codes are ignored.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("output_filename");
                // Camera clips are added as normal segments, not bumpers, and saved at once.
                addVideo(path, false, true);
            }
        } else if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                String path = Utils.getAbsolutePath(getActivity(), data.getData());
                addVideo(path, false, true);
            }
        } else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {
                DbxChooser.Result result = new DbxChooser.Result(data);
                String url = result.getLink().toString();
                importingVideoName = result.getName();
                // Saves the current title and list before the download request is sent.
                saveVideo();
                downloadAssetRequestId = serviceHelper.downloadAndAddAsset(phaseCode, url, cacheRevision);
                showProgressDialog(downloadAssetRequestId);
            }

        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                Toast.makeText(getActivity(), "Selected file's ID: " + driveId, Toast.LENGTH_LONG).show();
                // Opens the chosen file read-only with the same client that ran the picker; the
                // outcome goes to driveContentsCallback.
                DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
                file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(driveContentsCallback);
            }
        }
    }

    private void updateHeaderAndFooterBar() {
        // An empty list shows "1."; after the first clip the list holds the leading transition
        // entry plus the clip, so it shows "2.".
        int position = Math.max(segments.size(), 1);
        positionTextView.setText(position + ".");

        // Within the limit, the total is drawn as secondary progress with primary at 0, so 12000
        // fills 12000 of 30000; above it, primary progress is filled to 30000 to mark the
        // overflow.
        totalVideoDurationProgressBar.setMax(30000);
        int totalDuration = VideoUtils.getTotalVideoDuration(segments);
        if (totalDuration <= 30000) {
            totalVideoDurationProgressBar.setSecondaryProgress(totalDuration);
            totalVideoDurationProgressBar.setProgress(0);
        } else {
            totalVideoDurationProgressBar.setProgress(30000);
        }

        // addVideo puts a transition entry first, so more than one entry means at least one clip
        // has been added.
        previewSubmitButton.setEnabled(segments.size() > 1);

    }

    /**
     * Parses the file into a Segment, appends it through the adapter, refreshes the footer and
     * optionally persists; returns false after showing a toast when the format or orientation is
     * not supported.
     */
    private boolean addVideo(String path, boolean bumper, boolean saveVideo) {
        try {
            Segment segment = VideoUtils.parseVideo(path, null, bumper);
            String s = "segment: " + segment.toString();

            // The first clip in an empty list is preceded by a transition entry of type NONE;
            // later clips are simply appended.
            if (segments.size() == 0) {
                Segment transitionSegment = new Segment();
                transitionSegment.transitionType = TransitionType.NONE.transitionValue;
                adapter.addElement(transitionSegment);
            }

            adapter.addElement(segment);
            adapter.notifyDataSetChanged();

            updateHeaderAndFooterBar();

            // Camera and gallery clips pass true; downloaded bumpers pass false.
            if (saveVideo) {
                saveVideo();
            }

            return true;

        } catch (VideoUtils.UnsupportedFormatException e) {
            Toast.makeText(getActivity(), R.string.error_unsupported_format, Toast.LENGTH_LONG).show();

        } catch (VideoUtils.UnsupportedVideoOrientationException e) {
            Toast.makeText(getActivity(), R.string.error_unsupported_video_orientation, Toast.LENGTH_LONG).show();

        }
        return false;

    }

    private void saveVideo() {
        // Does nothing until the phase is known; otherwise writes the trimmed title and the whole
        // list, transition entries included.
        if (phaseCode != null) {
            String title = titleEditText.getText().toString().trim();
            manager.importVideo(phaseCode, title, segments, cacheRevision);
        }
    }

    private void showSubmissionLimitIsReachedDialog() {
        FragmentManager fm = getChildFragmentManager();
        // Reuses a dialog already restored under this tag, so recreation does not stack a second
        // copy.
        ErrorDialogFragment errorDialogFragment = (ErrorDialogFragment) fm.findFragmentByTag(LIMIT_IS_REACHED_DIALOG_TAG);
        if (errorDialogFragment == null) {
            errorDialogFragment =
                    Utils.showCommonErrorDialog(fm,
                            getString(R.string.submissions_limit_is_reached),
                            getString(R.string.submission),
                            LIMIT_IS_REACHED_DIALOG_TAG);
        }
        if (errorDialogFragment != null) {
            // The listener is set in both cases, because a restored dialog lost the one from the
            // previous instance.
            errorDialogFragment.setOnErrorDialogListener(
                    new ErrorDialogFragment.OnErrorDialogListener() {
                        @Override
                        public void onErrorDialogClick(String tag) {
                            closeSequenceList();
                        }
                    }
            );
        }
    }

    private void closeSequenceList() {
        // The parent must be a ProjectDetailsFragment; any other parent makes this cast throw
        // ClassCastException.
        ProjectDetailsFragment projectDetailsFragment = (ProjectDetailsFragment) getParentFragment();
        projectDetailsFragment.closeSubmit();
    }

    /**
     * Called with the update's error message, or null, from the result listener, from onResume and
     * after restoring state.
     */
    private void handleProjectUpdateFinished(String error) {
        Integer submissionCount = ResultKeeper.getInstance().getPhaseSubmissionsCount();
        // With no submission count available, an error toast is shown and the count is taken as 0;
        // a null count with a null error shows the no-connection text.
        if (submissionCount == null) {
            if (TextUtils.isEmpty(error)) {
                error = getString(R.string.no_connection);
            }
            Utils.showCommonErrorToast(getActivity(), error);
            submissionCount = 0;
        }

        // Assumes the project is stored under this alias; a project without a current phase leaves
        // phaseCode and the list as they were.
        CurrentPhase currentPhase = manager.findProject(projectAlias).getCurrentPhase();
        if (currentPhase != null) {
            phaseCode = currentPhase.getCode();
            int limit = currentPhase.getSubmissionLimit();
            // With a limit of 3, three submissions show the limit dialog, which closes the screen
            // when clicked, while two submissions load the list.
            if (submissionCount >= limit) {
                showSubmissionLimitIsReachedDialog();
            } else {
                fillListView();
            }
        }
    }

    private void setUpdatingSpinnerVisible(boolean visible) {
        // INVISIBLE keeps both views in the layout, so hiding them does not shift other views.
        dimView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        bullView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProgressDialog(int requestCode) {
        // The dialog is tied to the download request id and shown without a tag.
        String message = getActivity().getString(R.string.downloading_, importingVideoName);
        ProgressDialogFragment.newInstance(requestCode,
                null,
                message,
                ProgressDialog.STYLE_HORIZONTAL,
                true)
            .show(getChildFragmentManager(), null);
    }

    private ImportMediaDialogFragment.OnImportMediaListener importMediaListener = new ImportMediaDialogFragment.OnImportMediaListener() {
        @Override
        public void onImportAsset(String url) {
            // Video URLs are downloaded in the same way as Dropbox links: the name is kept for the
            // progress dialog and the list is saved first; other URLs only show a toast.
            if (SoldevikHelper.isVideoUrl(url)) {
                importingVideoName = SoldevikHelper.extractName(url);
                saveVideo();
                downloadAssetRequestId = serviceHelper.downloadAndAddAsset(phaseCode, url, cacheRevision);
                showProgressDialog(downloadAssetRequestId);
            } else {
                Toast.makeText(getActivity(), "Not implemented yet", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onImportFromGallery() {
            pickSegment();
        }

        @Override
        public void onImportFromDropbox() {
            pickDropbox();
        }

        @Override
        public void onImportFromGoogleDrive() {
            pickGoogleDrive();
        }

        @Override
        public void onChangeGoogleDriveAccount() {
        }
    };

    private BaseServiceHelper.OnServiceResultListener onServiceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(Request request, int resultCode, Result result) {
            // A successful download is added as a bumper segment from the local file that
            // VideoUtils derives from the original URL, without saving again; a failure shows the
            // service's error and clears the pending id.
            if (request.forCommand(DownloadAndAddAssetCommand.class)) {
                if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                    downloadAssetRequestId = 0;
                    String url = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_URL");
                    File file = VideoUtils.getBumperVideoFile(getActivity(), url, false);
                    addVideo(file.getAbsolutePath(), true, false);
                    Toast.makeText(getActivity(), R.string.successfully, Toast.LENGTH_LONG).show();
                } else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                    Utils.showCommonErrorToast(getActivity(), result.errorMessage);
                    downloadAssetRequestId = 0;
                }
            } else if (request.forCommand(ProjectCommand.class)) {
                // Only the update this fragment started is handled; results for other
                // ProjectCommand requests are ignored.
                if (updateProjectRequestId == request.requestId) {
                    updateProjectRequestId = 0;
                    setUpdatingSpinnerVisible(false);
                    handleProjectUpdateFinished(result.errorMessage);
                }
            }
        }
    };
}
