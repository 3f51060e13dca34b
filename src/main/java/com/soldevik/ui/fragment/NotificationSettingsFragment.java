/*
 * Lets the user switch each mutable notification type on or off with one checkbox per type. On
 * first creation it asks the service for the types and subscriptions and builds the checkboxes
 * from the data manager once they arrive. Each tap sends an update request, reverts and disables
 * that box, and records request id to type code in updateRequestTypeMap until the result comes
 * back. Request ids, the map and the loaded flag are saved across recreation, and onResume
 * reconciles requests that finished while the listener was removed. The activity's indeterminate
 * progress spinner shows while the load or any update is outstanding.
 */
package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.google.gson.Gson;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.NotificationType;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.NotificationTypeCommand;
import com.soldevik.service.command.NotificationTypesAndSubscriptionsCommand;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.util.List;

public class NotificationSettingsFragment extends Fragment implements	CompoundButton.OnCheckedChangeListener,
																			BaseServiceHelper.OnServiceResultListener
{
	private static final String UPDATED = "updated";
	private static final String NOTIFICATIONS_REQ_ID = "notificationsReqId";
	private static final String UPDATE_REQUEST_TYPE_MAP = "updateRequestTypeMap";
	
	/**
	 * Maps each outstanding update request id to the type code of the checkbox it changes; entries
	 * leave when onServiceResult handles the result or onResume finds the request finished.
	 */
	private SparseArray<String> updateRequestTypeMap = new SparseArray<String>();
	/**
	 * Id of the types-and-subscriptions load, 0 when none is outstanding.
	 */
	private int notificationsReqId = 0;		
	/**
	 * Guards generateUI so checkboxes are added only once per view, although both
	 * onActivityCreated and onResume can call it.
	 */
	private boolean uiGenerated = false;
	
	private Gson gson = new Gson();
	
	private ViewGroup group;
	
	private DataManager manager;
	private List<NotificationType> notificationTypes;
	private ServiceHelper serviceHelper;
	
	/**
	 * True once the load succeeded; after recreation the UI is then rebuilt from the data manager
	 * without a new request.
	 */
	private boolean updated = false;
	
	public static NotificationSettingsFragment newInstance() {
		return new NotificationSettingsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			updated = savedInstanceState.getBoolean(UPDATED);
			notificationsReqId = savedInstanceState.getInt(NOTIFICATIONS_REQ_ID);
			// The map comes back from the JSON string that onSaveInstanceState wrote.
			updateRequestTypeMap = gson.fromJson(savedInstanceState.getString(UPDATE_REQUEST_TYPE_MAP), SparseArray.class);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_notification_settings, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		TextView tv = (TextView) view.findViewById(R.id.textViewNotifications);
		FontHelper.setTypeface(getActivity(), tv, FontHelper.NORMAL);
		
		group = (ViewGroup) view.findViewById(R.id.optionsContainer);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
		manager = SoldevikApplication.getInstance().getDataManager();
		
		// Three cases: data already loaded builds at once; a load still in flight waits for
		// onServiceResult or onResume; otherwise a new load starts.
		if (updated) {
			notificationTypes = manager.getNotificationTypes();						
			generateUI();
		} else if (notificationsReqId == 0) {
			notificationsReqId = serviceHelper.getNotificationTypesAndSubscriptions();
		
			updateSpinnerState();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		serviceHelper.addListener(this);
		
		// The load finished while paused; its result code is not known here, so the list is built
		// from whatever the data manager now holds.
		if (notificationsReqId != 0 && !serviceHelper.isPending(notificationsReqId)) {
			
			notificationsReqId = 0;
			updated = true;			
			notificationTypes = manager.getNotificationTypes();						
			generateUI();
		}

		// Still-pending updates keep their box disabled; finished ones are dropped from the map
		// and their box re-enabled and set from the stored muted flag.
		int i = 0;
		while (i < updateRequestTypeMap.size()) {
			int reqId = updateRequestTypeMap.keyAt(i);
			String code = updateRequestTypeMap.valueAt(i);
			
			CheckBox checkBox = (CheckBox) group.findViewWithTag(code);
			
			if (serviceHelper.isPending(reqId)) {
				checkBox.setEnabled(false);
				++i;
			} else {
				// Removing shifts the next entry to index i, so i is not advanced
				updateRequestTypeMap.removeAt(i);
				
				checkBox.setEnabled(true);
				
				for (int j = 0; j < notificationTypes.size(); ++j) {
					NotificationType t = notificationTypes.get(j);
					if (t.getCode().equals(code)) {
						// The listener is detached so that setting the box does not send a new
						// update request.
						checkBox.setOnCheckedChangeListener(null);
						checkBox.setChecked(!t.getMuted());
						checkBox.setOnCheckedChangeListener(this);
						break;
					}
				}
			}	
		}
		
		updateSpinnerState();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		serviceHelper.removeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String typeCode = (String) buttonView.getTag();
		
		// A cleared box means muted, so the request carries the opposite of isChecked.
		int reqId = serviceHelper.updateNotificationType(typeCode, !isChecked);
		updateRequestTypeMap.put(reqId, (String) buttonView.getTag());
		
		// Revert the check state until the server confirms the change
		buttonView.toggle();
		// Disabled so no second request for the same type can start while one is outstanding.
		buttonView.setEnabled(false);

		updateSpinnerState();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(UPDATED, updated);
		outState.putInt(NOTIFICATIONS_REQ_ID, notificationsReqId);
		outState.putString(UPDATE_REQUEST_TYPE_MAP, gson.toJson(updateRequestTypeMap));
	}
	
	@Override
	public void onServiceResult(Request request, int resultCode, Result result) {
		if (request.forCommand(NotificationTypeCommand.class)) {
			// The id is missing from the map if it was never recorded here; the type code is then
			// read from the request's intent extra.
			String typeCode = updateRequestTypeMap.get(request.requestId);
			updateRequestTypeMap.remove(request.requestId);
			
			if (typeCode == null) {
				typeCode = request.originalIntent.getStringExtra("com.soldevik.extra.PARAM_NOTIFICATION_TYPE_CODE");
			}
			
			CheckBox checkBox = (CheckBox) group.findViewWithTag(typeCode);
			checkBox.setEnabled(true);
			
			// On success the box is flipped to the state the user chose, with the listener
			// detached so no request follows; on failure it stays reverted.
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				checkBox.setOnCheckedChangeListener(null);
				checkBox.toggle();
				checkBox.setOnCheckedChangeListener(this);
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
			}
		} else if (request.forCommand(NotificationTypesAndSubscriptionsCommand.class)) {
			notificationsReqId = 0;
			
			// A failure leaves updated false and the id 0, so the next activity creation starts a
			// new load.
			updated = resultCode == AbstractCommand.RESULT_SUCCESS;
			notificationTypes = manager.getNotificationTypes();
			
			if (resultCode == AbstractCommand.RESULT_SUCCESS) {
				generateUI();
			} else if (resultCode == AbstractCommand.RESULT_FAILURE) {
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
			}
		}	

		// Runs after every result, including ones for other commands, so the spinner matches the
		// current outstanding requests.
		updateSpinnerState();
	}

	private void generateUI() {
		if (!uiGenerated) {
			// Density is multiplied before truncating: 1.5 gives 37 px and 2.0 gives 50 px.
			int margin = (int) (getResources().getDisplayMetrics().density * 25);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = margin;
			
			for (int i = 0; i < notificationTypes.size(); ++i) {
				NotificationType n = notificationTypes.get(i);
				// Only mutable types get a checkbox; the rest are not shown.
				if (n.getMutable()) {
					CheckBox checkBox = new CheckBox(getActivity());
					String text = SoldevikHelper.translateSettingsName(getActivity(), n.getName(), n.getDescription());
					// When no translated label is returned, the type's description is used.
					if (text == null) {
						text = n.getDescription();
					}
					checkBox.setText(text);
					// The type code as tag lets findViewWithTag locate the box for a request
					// result.
					checkBox.setTag(n.getCode());
					checkBox.setChecked(!n.getMuted());
					checkBox.setOnCheckedChangeListener(this);
					
					// Each box goes in before the container's last child, so that child stays at
					// the end and the boxes keep list order.
					group.addView(checkBox, group.getChildCount() - 1, lp);
					
					FontHelper.setTypeface(getActivity(), checkBox, FontHelper.NORMAL);
				}
			}
			
			uiGenerated = true;
		}
	}
	
	private void updateSpinnerState() {
		// The spinner shows while the load or any update request is outstanding.
		if (updateRequestTypeMap.size() == 0 && notificationsReqId == 0) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		} else {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
	}
}
