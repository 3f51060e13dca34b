/*
 * Collects a title, a description and an optional participation code for a live broadcast. It then
 * checks camera and microphone permission and starts the live camera activity with a
 * LiveStreamSession and video settings. The start button validates the title before asking for
 * permission, and only a grant leads on to goLive. Both the permission request and
 * startActivityForResult go through the parent fragment when one exists, so the parent is expected
 * to pass results down to onRequestPermissionsResult and onActivityResult here. A pending
 * PermissionHelper is saved in the instance state and rebound in onCreate, so a grant that arrives
 * after recreation still reaches goLive.
 */
package com.soldevik.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.ui.activity.LiveCameraActivity;
import com.soldevik.ui.activity.LiveCameraCompatActivity;
import com.soldevik.ui.activity.MainActivity;
import com.soldevik.ui.broadcasting.LiveStreamSession;
import com.soldevik.util.FontHelper;
import com.soldevik.util.PermissionHelper;

/**
 * Broadcast form of a streaming project: title, description and, when the project uses them, a
 * participation code. Going live opens the live camera screen with a new session; debuggable
 * builds also pick the resolution, bitrate and codec.
 */
public class StreamingFragment extends Fragment {

    /**
     * Keys for the arguments Bundle and the saved-state Bundle.
     */
    private static final String PROJECT_ALIAS = "projectAlias";
    private static final String PERMISSION_HELPER = "permission_helper";
    /**
     * Codec name sent to the camera screen when the debug spinners are hidden.
     */
    private static final String DEFAULT_CODEC = "Default";

    private String projectAlias;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private EditText codeEditText;
    private View debugSpinners;
    private Spinner resolutionSpinner;
    private Spinner bitrateSpinner;
    private Spinner codecSpinner;
    /**
     * Non-null only while a permission request is pending; both listener outcomes set it back to
     * null.
     */
    private PermissionHelper permissionHelper;

    public static StreamingFragment newInstance(String projectAlias) {
        StreamingFragment fragment = new StreamingFragment();

        Bundle bundle = new Bundle();
        bundle.putString(PROJECT_ALIAS, projectAlias);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectAlias = getArguments().getString(PROJECT_ALIAS);
        if (savedInstanceState != null) {
            // A permission request that was in flight answers through the restored helper.
            permissionHelper = savedInstanceState.getParcelable(PERMISSION_HELPER);
            if (permissionHelper != null) {
                permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);

        titleEditText = (EditText) view.findViewById(R.id.editTextTitle);
        FontHelper.setTypeface(getActivity(), titleEditText, Typeface.NORMAL);
        // Looked up by tag rather than by id, unlike the other fields.
        descriptionEditText = (EditText) view.findViewWithTag("description");
        FontHelper.setTypeface(getActivity(), descriptionEditText, Typeface.NORMAL);

        TextView codeTextView = (TextView) view.findViewById(R.id.textViewCode);
        FontHelper.setTypeface(getActivity(), codeTextView, Typeface.NORMAL);
        codeEditText = (EditText) view.findViewById(R.id.editTextCode);
        FontHelper.setTypeface(getActivity(), codeEditText, Typeface.NORMAL);
        // The code is asked for only by projects that use participation codes.
        Project project = SoldevikApplication.getInstance().getDataManager().findProject(projectAlias);
        // A missing project also hides the field. goLive keys off this visibility, so a hidden
        // code field sends null.
        if (project == null || !project.getParticipationCodeUsed()) {
            codeTextView.setVisibility(View.GONE);
            codeEditText.setVisibility(View.GONE);
        }

        debugSpinners = view.findViewById(R.id.debugSpinners);
        // The app's debuggable flag decides spinner visibility, and goLive later reads that
        // visibility to choose between spinner values and defaults.
        boolean debuggable = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        debugSpinners.setVisibility(debuggable ? View.VISIBLE : View.GONE);
        resolutionSpinner = (Spinner) view.findViewById(R.id.spinnerResolution);
        bitrateSpinner = (Spinner) view.findViewById(R.id.spinnerBitrate);
        codecSpinner = (Spinner) view.findViewById(R.id.spinnerCodec);

        Button startButton = (Button) view.findViewById(R.id.buttonContinue);
        FontHelper.setTypeface(getActivity(), startButton, Typeface.NORMAL);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming before the emptiness check rejects a title made only of spaces. In that
                // case the error shows on the field and no permission is requested.
                if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
                    titleEditText.setError(getString(R.string.title_is_required));
                } else {
                    checkCameraPermission();
                }
            }
        });

        return view;
    }

    /**
     * Camera and microphone, asked through the parent fragment when nested (it passes the answer
     * on to its children).
     */
    private void checkCameraPermission() {
        // A top-level fragment asks for permission itself; a nested one asks through its parent.
        Fragment fragmentForRequest = getParentFragment();
        if (fragmentForRequest == null) {
            fragmentForRequest = this;
        }
        // Each tap creates a fresh helper, replacing any earlier one, and binds the shared
        // listener before checking.
        permissionHelper = new PermissionHelper();
        permissionHelper.setOnPermissionHelperListener(permissionHelperListener);
        permissionHelper.checkPermission(fragmentForRequest,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                MainActivity.CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * Declared final and shared, so a newly created helper and one restored in onCreate report to
     * the same callbacks.
     */
    private final PermissionHelper.OnPermissionHelperListener permissionHelperListener = new PermissionHelper.OnPermissionHelperListener() {
        @Override
        public boolean onRequestPermissionsAllowed() {
            return true;
        }

        @Override
        public void onPermissionGranted(String[] permissions) {
            // Cleared before goLive so that a finished request is not saved in
            // onSaveInstanceState.
            permissionHelper = null;
            goLive();
        }

        @Override
        public void onPermissionDenied(String[] permissions) {
            permissionHelper = null;
            Toast.makeText(getActivity(), R.string.camera_permission_not_granted, Toast.LENGTH_LONG).show();
        }
    };

    private void goLive() {
        // Title, description and code are trimmed like the title check. The code is sent only
        // while its field is visible, so any text left in a hidden field is never passed on.
        LiveStreamSession liveStreamSession = new LiveStreamSession(projectAlias,
                titleEditText.getText().toString().trim(),
                descriptionEditText.getText().toString().trim(),
                codeEditText.getVisibility() == View.VISIBLE ? codeEditText.getText().toString().trim() : null);

        // LiveCameraFragment's defaults apply unless the debug spinners are shown.
        int videoWidth = LiveCameraFragment.DESIRED_WIDTH;
        int videoHeight = LiveCameraFragment.DESIRED_HEIGHT;
        int desiredBitrate = LiveCameraFragment.DESIRED_BITRATE;
        String desiredCodec = DEFAULT_CODEC;
        // Example: "1280x720" splits into width 1280 and height 720. Bitrate "400" becomes 400 *
        // 1000 = 400000.
        if (debugSpinners.getVisibility() == View.VISIBLE) {
            // Items read "1280x720", "400" (kbit/s) and a codec name
            String[] resolution = resolutionSpinner.getSelectedItem().toString().split("x");
            videoWidth = Integer.parseInt(resolution[0]);
            videoHeight = Integer.parseInt(resolution[1]);
            desiredBitrate = Integer.parseInt(bitrateSpinner.getSelectedItem().toString()) * 1000;
            desiredCodec = codecSpinner.getSelectedItem().toString();
        }

        // fullUser orientation (API 18) is declared for LiveCameraActivity; older systems get the
        // compat declaration.
        Class<? extends LiveCameraActivity> activityClass =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        ? LiveCameraActivity.class : LiveCameraCompatActivity.class;
        // Goes through the overridden startActivityForResult below, so the parent fragment issues
        // the request when there is one.
        startActivityForResult(LiveCameraActivity.createIntent(getActivity(), activityClass,
                liveStreamSession, videoWidth, videoHeight, desiredBitrate, desiredCodec),
                MainActivity.BROADCASTING_CAMERA_REQUEST_CODE);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Results come back through the parent, which hands every result to its children.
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
        // Only a successful return from the camera screen that carries data is handled; other
        // request codes and results are ignored.
        if (requestCode == MainActivity.BROADCASTING_CAMERA_REQUEST_CODE
                && resultCode == Activity.RESULT_OK && data != null) {
            // The camera screen closes its stream as it finishes; a session handed back still
            // holding one has it closed here.
            LiveStreamSession liveStreamSession = data.getParcelableExtra(LiveCameraFragment.LIVE_STREAM_SESSION);
            if (liveStreamSession != null) {
                liveStreamSession.closeSession();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With no pending request the helper is null, and the result is dropped.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when nothing is pending. onCreate then reads null and skips rebinding.
        outState.putParcelable(PERMISSION_HELPER, permissionHelper);
    }
}
