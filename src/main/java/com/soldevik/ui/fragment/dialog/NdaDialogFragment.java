/*
 * Shows a project's agreement text and lets the user accept it, talking to a background service
 * through ServiceHelper with two tracked requests. A status query starts when the dialog first
 * appears, and an accept request starts from the OK button. Each request id is nonzero only while
 * that request is outstanding; both ids, plus any known acceptance state, are saved across
 * recreation. Results arrive through onServiceResult while the fragment is resumed, and onResume
 * handles requests that finished while paused by rereading the stored project. Either path that
 * finds the agreement accepted calls OnNdaDialogListener and dismisses.
 */
package com.soldevik.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.ProjectNdaCommand;
import com.soldevik.ui.restriction.RestrictionHelper;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;

public class NdaDialogFragment extends DialogFragment implements View.OnClickListener, BaseServiceHelper.OnServiceResultListener {
	
	public static final String TAG = "NdaDialogFragment";
	
	private static final String PROJECT_ALIAS = "projectAlias";
	private static final String ACCEPT_NDA_REQUEST_ID = "acceptNdaRequestId";
	private static final String NDA_ACCEPTED = "ndaAccepted";
	private static final String GET_NDA_STATUS_REQUEST_ID = "getNdaStatusRequestId";

	private DataManager manager;
	private ServiceHelper serviceHelper;
	
	private BullView bullView;
	private View dimView;
	private Button okButton;
	
	private String projectAlias;

	private boolean openSubmit;
	
	private OnNdaDialogListener onNdaDialogListener;
	
	/**
	 * Stays null until a status query succeeds, then holds the server's answer. Only a non-null
	 * value is saved, so after recreation null shows up as a missing key.
	 */
	private Boolean ndaAccepted = null;
	
	/**
	 * Zero means no request in flight. Both requests use ProjectNdaCommand, so these ids are what
	 * tell their results apart.
	 */
	private int acceptNdaRequestId = 0;
	private int getNdaStatusRequestId = 0;
	
	public static NdaDialogFragment getInstance(String projectAlias){
		NdaDialogFragment dialog = new NdaDialogFragment();
		Bundle args = new Bundle();
		args.putString(PROJECT_ALIAS, projectAlias);
		dialog.setArguments(args);
		return dialog;
	}
	
	// life cycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These values are restored here so onActivityCreated can skip a new status query when one
		// is already tracked or the answer is already known.
		if(savedInstanceState != null){
			acceptNdaRequestId = savedInstanceState.getInt(ACCEPT_NDA_REQUEST_ID);
			getNdaStatusRequestId = savedInstanceState.getInt(GET_NDA_STATUS_REQUEST_ID);
			if(savedInstanceState.containsKey(NDA_ACCEPTED)){
				ndaAccepted = savedInstanceState.getBoolean(NDA_ACCEPTED);
			}
		}
		
		projectAlias = getArguments().getString(PROJECT_ALIAS);
		manager = SoldevikApplication.getInstance().getDataManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_nda, container, false);
				
		return view;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The agreement is rendered as HTML, and RestrictionHelper reads the same text to choose
		// the dialog title.
		String nda = manager.findProject(projectAlias).getNdaDocument();
		
		TextView textView = (TextView) view.findViewById(R.id.textViewText);
		FontHelper.setTypeface(getActivity(), textView, FontHelper.NORMAL);
		
		TextView nadTextView = (TextView) view.findViewById(R.id.textViewNda);
		nadTextView.setText(Html.fromHtml(nda));
		FontHelper.setTypeface(getActivity(), nadTextView, FontHelper.NORMAL);
		
		okButton = (Button) view.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), okButton, FontHelper.NORMAL);
		
		Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		FontHelper.setTypeface(getActivity(), cancelButton, FontHelper.NORMAL);
		
		bullView = (BullView) view.findViewById(R.id.bullView);
		dimView = view.findViewById(R.id.dim);
		
		boolean isConfidentialityAgreement = RestrictionHelper.isConfidentialityAgreement(nda);
		getDialog().setTitle(isConfidentialityAgreement ? R.string.confidentiality_agreement : R.string.agreement);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SoldevikApplication app = SoldevikApplication.getInstance();
		serviceHelper = app.getServiceHelper();
		
		// The status is queried only on a fresh start: a restored id means a query is already
		// tracked, and a restored answer means one already finished. setPending relies on the
		// views found in onViewCreated.
		if(getNdaStatusRequestId == 0 && ndaAccepted == null){
			getNdaStatusRequestId = serviceHelper.getNdaStatus(projectAlias);
			setPending(true);
		}
		
	};
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ACCEPT_NDA_REQUEST_ID, acceptNdaRequestId);
		outState.putInt(GET_NDA_STATUS_REQUEST_ID, getNdaStatusRequestId);
		if(ndaAccepted != null){
			outState.putBoolean(NDA_ACCEPTED, ndaAccepted);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The listener is registered only between onResume and onPause. Results delivered while
		// paused are not received here and are picked up by the checks below.
		serviceHelper.addListener(this);
		
		// An accept id that is no longer pending belongs to a request that finished while paused,
		// so the stored project's flag decides the outcome. If the flag shows the agreement not
		// accepted, the dialog stays open with OK enabled.
		if(acceptNdaRequestId != 0){
			if(!serviceHelper.isPending(acceptNdaRequestId)){
				
				acceptNdaRequestId = 0;
				setPending(false);
				
				boolean accepted = manager.findProject(projectAlias).getNdaAccepted();
				if(accepted){
					if(onNdaDialogListener != null){
						onNdaDialogListener.onNdaAccepted(projectAlias, false);
					}
					dismiss();
				}
				
			} else{
				setPending(true);
			}
		}
		
		// The status query gets the same check, but here an unaccepted result starts a new query
		// and the dialog keeps waiting.
		if(getNdaStatusRequestId != 0){
			if(!serviceHelper.isPending(getNdaStatusRequestId)){
				
				getNdaStatusRequestId = 0;
				setPending(false);
				
				boolean accepted = manager.findProject(projectAlias).getNdaAccepted();
				if(accepted){
					Toast.makeText(getActivity(), R.string.nda_acceptance_state_restored, Toast.LENGTH_LONG).show();
					if(onNdaDialogListener != null){
						onNdaDialogListener.onNdaAccepted(projectAlias, true);
					}
					dismiss();
				} else {
					getNdaStatusRequestId = serviceHelper.getNdaStatus(projectAlias);
					setPending(true);
				}
				
			} else{
				setPending(true);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		serviceHelper.removeListener(this);
	}
	
	// UI
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
			case R.id.buttonCancel:
				
				serviceHelper.cancelRequest(acceptNdaRequestId);
				serviceHelper.cancelRequest(getNdaStatusRequestId);
					
				dismiss();
				break;
				
			case R.id.buttonOk:
				
				// Pending mode disables OK, so a second tap cannot start another accept while one
				// is out. The returned id is what onServiceResult and onResume match against.
				setPending(true);
				acceptNdaRequestId = serviceHelper.acceptNda(projectAlias);
				
			default:
				break;
		}
		
	}

	@Override
	public void onServiceResult(Request request, int resultCode, Result result) {
		// Matches on both command class and id, so results of other requests are ignored. The
		// listener's boolean is false for a fresh acceptance and true when an earlier acceptance
		// was found on the server.
		if(request.forCommand(ProjectNdaCommand.class) && request.requestId == acceptNdaRequestId){
			acceptNdaRequestId = 0;
			setPending(false);
			if(resultCode == AbstractCommand.RESULT_SUCCESS){
				if(onNdaDialogListener != null){
					onNdaDialogListener.onNdaAccepted(projectAlias, false);
				}
				dismiss();
			} else if(resultCode == AbstractCommand.RESULT_FAILURE){
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
			}
		} else if(request.forCommand(ProjectNdaCommand.class) && request.requestId == getNdaStatusRequestId){
			getNdaStatusRequestId = 0;
			setPending(false);
			if(resultCode == AbstractCommand.RESULT_SUCCESS){
				ProjectNdaCommand.Data data = (ProjectNdaCommand.Data) result.clientData;
				ndaAccepted  = data.ndaAccepted;
				
				// When the server reports the agreement not accepted, the dialog stays, now with
				// OK enabled.
				if(ndaAccepted){
					Toast.makeText(getActivity(), R.string.nda_acceptance_state_restored, Toast.LENGTH_LONG).show();
					if(onNdaDialogListener != null){
						onNdaDialogListener.onNdaAccepted(projectAlias, true);
					}
					dismiss();
				}
				
			} else if(resultCode == AbstractCommand.RESULT_FAILURE){
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
				dismiss();
			}
		}
	}

	public void setOnNdaDialogListener(OnNdaDialogListener onNdaDialogListener) {
		this.onNdaDialogListener = onNdaDialogListener;
	}
	
	// ui
	
	private void setPending(boolean pending){
		// Disables OK and shows the BullView and the dim overlay while a request runs. It reads
		// views set in onViewCreated, so it works only once the view exists.
		getView().findViewById(R.id.buttonOk).setEnabled(!pending);
		bullView.setVisibility(pending ? View.VISIBLE : View.INVISIBLE);
		dimView.setVisibility(pending ? View.VISIBLE : View.INVISIBLE);
	}

	public static interface OnNdaDialogListener {
		public void onNdaAccepted(String projectAlias, boolean result);
	}
	
}
