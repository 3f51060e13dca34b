/*
 * A fragment with no view that runs one asset download from start to finish. On first creation it
 * shows a DownloadOpenDialogFragment for the URL in its arguments. When that dialog asks for a
 * download, the fragment starts it through the service helper, keeps the request id and URL, and
 * shows a progress dialog. Results arrive through a service listener that is registered only while
 * the fragment is resumed. On success the downloaded file is opened, on failure a toast is shown,
 * and in both cases the fragment removes itself. The request id and URL are kept in saved state so
 * a recreated fragment can finish the same download.
 */
package com.soldevik.ui.fragment.viewless;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.DownloadAssetCommand;
import com.soldevik.service.command.data.CommonData;
import com.soldevik.ui.fragment.dialog.DownloadOpenDialogFragment;
import com.soldevik.ui.fragment.dialog.ProgressDialogFragment;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

public class AssetDownloaderFragment extends Fragment {

    private static final String URL = "url";
    private static final String PENDING_URL = "pendingUrl";
    private static final String DOWNLOAD_REQUEST_ID = "downloadRequestId";

    // 0 means no download request is running
    private int downloadRequestId = 0;
    /**
     * URL of the running download, or null when none is running; onResume uses it to find the
     * downloaded file.
     */
    private String pendingUrl;
    private ServiceHelper serviceHelper;

    /**
     * The URL goes into the arguments bundle rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    private static AssetDownloaderFragment newInstance(String url) {
        AssetDownloaderFragment fragment = new AssetDownloaderFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment is added without a container or tag because it only coordinates dialogs.
     * Instances are created only here, since newInstance is private.
     */
    public static void show(String url, FragmentManager fm) {
        fm.beginTransaction()
                .add(newInstance(url), null)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        // On recreation the request state comes back from the bundle and the dialog is not shown
        // again: the fragment manager restores the dialog itself, and onActivityCreated reconnects
        // it.
        if (savedInstanceState != null) {
            downloadRequestId = savedInstanceState.getInt(DOWNLOAD_REQUEST_ID);
            pendingUrl = savedInstanceState.getString(PENDING_URL);
        }
        else {
            DownloadOpenDialogFragment fragment = DownloadOpenDialogFragment.newInstance(getArguments().getString(URL));
            fragment.setOnDownloadListener(downloadListener);
            fragment.show(getFragmentManager(), DownloadOpenDialogFragment.TAG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is a field of this instance and is not saved with the dialog. A restored
        // dialog therefore has to be given the new instance's listener, or its download and cancel
        // callbacks would reach nothing.
        Fragment fragment = getFragmentManager().findFragmentByTag(DownloadOpenDialogFragment.TAG);
        if (fragment instanceof DownloadOpenDialogFragment) {
            ((DownloadOpenDialogFragment) fragment).setOnDownloadListener(downloadListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DOWNLOAD_REQUEST_ID, downloadRequestId);
        outState.putString(PENDING_URL, pendingUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHelper.addListener(serviceResultListener);
        // Results that arrive while paused are missed because the listener is removed in onPause.
        // If a request id is still held but the helper no longer reports it as pending, the
        // request ended unseen. The file on disk then decides the outcome: open it if it exists,
        // otherwise show the no-connection toast.
        if (downloadRequestId != 0 && !serviceHelper.isPending(downloadRequestId)) {
            downloadRequestId = 0;
            if (SoldevikHelper.getAssetFile(pendingUrl, false).exists()) {
                SoldevikHelper.openDownloadedFileForUrl(getActivity(), pendingUrl);
            }
            else {
                Utils.showCommonErrorToast(getActivity(), getString(R.string.no_connection));
            }
            pendingUrl = null;
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here is why onResume has to handle downloads that finished in the
        // background.
        serviceHelper.removeListener(serviceResultListener);
    }

    private BaseServiceHelper.OnServiceResultListener serviceResultListener = new BaseServiceHelper.OnServiceResultListener() {
        @Override
        public void onServiceResult(Request request, int resultCode, Result resultData) {
            // Results for other commands and for other download requests are ignored by comparing
            // the command class and the stored request id.
            if (request.forCommand(DownloadAssetCommand.class) && request.requestId == downloadRequestId) {
                // result codes: 1 progress, 0 success, -1 error
                if (resultCode != 1) {
                    downloadRequestId = 0;
                    pendingUrl = null;
                    dismiss();
                }
                if (resultCode == AbstractCommand.RESULT_SUCCESS) {
                    // On success, clientData carries the URL in stringValue, and that URL is used
                    // to locate and open the downloaded file.
                    CommonData data = ((CommonData) resultData.clientData);
                    SoldevikHelper.openDownloadedFileForUrl(getActivity(), data.stringValue);
                }
                else if (resultCode == AbstractCommand.RESULT_FAILURE) {
                    Utils.showCommonErrorToast(getActivity(), resultData.errorMessage);
                }
            }
        }
    };

    private DownloadOpenDialogFragment.OnDownloadListener downloadListener = new DownloadOpenDialogFragment.OnDownloadListener() {
        @Override
        public void onDownload(String url) {
            // The returned id is what both the result filter and onResume compare against. The URL
            // is kept so onResume can check for the file.
            downloadRequestId = serviceHelper.downloadAsset(url);
            pendingUrl = url;
            // The progress dialog gets the request id and a message built from the name extracted
            // from the URL.
            ProgressDialogFragment.newInstance(downloadRequestId,
                    null,
                    getString(R.string.downloading_,
                            SoldevikHelper.extractName(url)),
                    DialogFragment.STYLE_NO_TITLE,
                    true)
                    .show(getFragmentManager(), null);
        }

        @Override
        public void onSystemMenuOpened() {
            dismiss();
        }

        @Override
        public void onCancel() {
            dismiss();
        }
    };

    /**
     * Only this fragment is removed; the dialogs it showed are separate fragments in the same
     * manager.
     */
    private void dismiss() {
        getFragmentManager().beginTransaction()
                .remove(this)
                .commit();
    }
}
