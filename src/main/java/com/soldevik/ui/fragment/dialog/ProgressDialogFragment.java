/*
 * Shows a progress dialog tied to one request id of the shared service helper and keeps it in step
 * with that request. A factory stores the request id, the texts, and either an indeterminate flag
 * or a progress style in the arguments. onCreate reads the id, and onCreateDialog builds the
 * dialog from the arguments. While resumed, the fragment listens for service results: a result for
 * its id either closes it or pushes progress numbers into the dialog. On resume it also closes
 * itself if the request is no longer pending. Cancelling runs a caller-supplied listener if one is
 * set, and otherwise cancels the request.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = ProgressDialogFragment.class.getSimpleName();

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String DIALOG_STYLE = "dialogStyle";
    private static final String INDETERMINATE = "indeterminate";
    private static final String CANCELABLE = "cancelable";
    private static final String REQUEST_ID = "requestId";

    private ServiceHelper serviceHelper;
    private int requestId;
    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Stores the indeterminate flag and no style, so onCreateDialog takes the indeterminate
     * branch.
     */
    public static ProgressDialogFragment newInstance(final int requestId, final String title, final String message, final boolean indeterminate, final boolean cancelable) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(REQUEST_ID, requestId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(INDETERMINATE, indeterminate);
        args.putBoolean(CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores a progress style and no indeterminate flag. onCreateDialog checks the flag key first,
     * so each instance applies only one of the two settings.
     */
    public static ProgressDialogFragment newInstance(final int requestId, final String title, final String message, final int dialogStyle, final boolean cancelable) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(REQUEST_ID, requestId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_STYLE, dialogStyle);
        args.putBoolean(CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        // Read once here; every result callback and the default cancel compare against this id.
        requestId = getArguments().getInt(REQUEST_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.addListener(onServiceResultListener);
        // Results that arrive while paused are missed, because onPause removes the listener. If
        // the request ended in the meantime, the dialog closes here instead of staying open
        // forever.
        if (!serviceHelper.isPending(requestId)) {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        serviceHelper.removeListener(onServiceResultListener);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString(TITLE));
        dialog.setMessage(getArguments().getString(MESSAGE));
        if (getArguments().containsKey(INDETERMINATE)) {
            dialog.setIndeterminate(getArguments().getBoolean(INDETERMINATE));
        } else if (getArguments().containsKey(DIALOG_STYLE)) {
            dialog.setProgressStyle(getArguments().getInt(DIALOG_STYLE));
        }
        // Cancelability is set on the fragment rather than the dialog, and a missing key reads as
        // false. The next line still blocks cancelling by touching outside the dialog.
        setCancelable(getArguments().getBoolean(CANCELABLE));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // A listener set through setOnCancelListener replaces the default behaviour, so the
        // request is only cancelled if that listener does it.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        } else {
            serviceHelper.cancelRequest(requestId);
        }
    }

    @Override
    public void show(final FragmentManager manager, final String tag) {
        // If the manager refuses the transaction with IllegalStateException, the same show call is
        // posted to the current thread's message queue and tried again. Each further failure posts
        // another retry.
        try {
            super.show(manager, tag);
        } catch (final IllegalStateException e) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogFragment.this.show(manager, tag);
                }
            });
        }
    }

    private BaseServiceHelper.OnServiceResultListener onServiceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(final Request request, final int resultCode, final Result result) {
            // Results for other request ids are ignored.
            if (request.requestId == requestId) {
                switch (resultCode) {
                    // Codes 0, -1 and -2 all close the dialog, code 1 carries progress, and any
                    // other code is ignored.
                    case 0:
                    case -1:
                    case -2:
                        dismiss();
                        break;
                    case 1:
                        final ProgressDialog dialog = (ProgressDialog) getDialog();
                        // The dialog may be absent, so the update is dropped rather than failing.
                        // Example: currentProgress 3 and totalProgress 10 show 3 of 10, and a null
                        // progressMessage keeps the current text.
                        if (dialog != null) {
                            dialog.setProgress(result.progress.currentProgress);
                            dialog.setMax(result.progress.totalProgress);
                            if (result.progress.progressMessage != null) {
                                dialog.setMessage(result.progress.progressMessage);
                            }
                        }
                        break;
                }
            }
        }
    };

    public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }
}
