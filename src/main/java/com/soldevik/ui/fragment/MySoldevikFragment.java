/*
 * Shows the signed-in user's profile (avatar, name, location, website, career and year-to-date
 * earnings), always read from AuthManager's cached user data. When the activity is created it
 * fills the views from that cache at once, asks the service helper to fetch the user and shows the
 * activity's indeterminate progress spinner. The request id lives in userRequestId and in the
 * saved state, so a result that arrived while the fragment was paused and not listening is caught
 * in onResume. Both that path and onServiceResult clear the id, hide the spinner and redraw from
 * the cache.
 */
package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadetix.yacose.BaseServiceHelper;
import com.quadetix.yacose.handler.AbstractCommand;
import com.quadetix.yacose.request.Request;
import com.quadetix.yacose.result.Result;
import com.squareup.picasso.Picasso;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.model.UserResponse;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.UserCommand;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

public class MySoldevikFragment extends Fragment implements BaseServiceHelper.OnServiceResultListener {

	static final String TAG = MySoldevikFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which userRequestId survives recreation of the fragment.
	 */
	private static final String USER_REQUEST_ID = "userRequestId";
	
	private ImageView avatarImageView;
	private TextView firstLastNameTextView;
	private TextView addressTextView;
	private TextView websiteTextView;
	private TextView totalEarnedTextView;
	private TextView yearEarnedTextView;
	
	private ServiceHelper serviceHelper;
	
	/**
	 * Id of the outstanding user request, 0 when none is outstanding; the 0 check in onResume
	 * depends on this.
	 */
	private int userRequestId = 0;
	
	public static MySoldevikFragment newInstance() {
		return new MySoldevikFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state means recreation, for example after rotation, so the open event is logged
		// only on a first creation.
		if (savedInstanceState != null) {
			userRequestId = savedInstanceState.getInt(USER_REQUEST_ID, 0);
		} else {
			LogEventHelper.logMySoldevikOpen();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_my_soldevik, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		avatarImageView = (ImageView) view.findViewById(R.id.imageViewAvatar);
		
		firstLastNameTextView = (TextView) view.findViewById(R.id.textViewFirstLastName);
		FontHelper.setTypeface(getActivity(), firstLastNameTextView, FontHelper.NORMAL);
	
		addressTextView = (TextView) view.findViewById(R.id.textViewAddress);
		FontHelper.setTypeface(getActivity(), addressTextView, FontHelper.NORMAL);
		
		websiteTextView = (TextView) view.findViewById(R.id.textViewWebsite);
		FontHelper.setTypeface(getActivity(), websiteTextView, FontHelper.NORMAL);
		
		totalEarnedTextView = (TextView) view.findViewById(R.id.textViewTotalEarned);
		FontHelper.setTypeface(getActivity(), totalEarnedTextView, FontHelper.NORMAL);
		
		yearEarnedTextView = (TextView) view.findViewById(R.id.textViewYearEarned);
		FontHelper.setTypeface(getActivity(), yearEarnedTextView, FontHelper.NORMAL);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// serviceHelper is set here because onResume, which runs after this, needs it to register
		// the listener.
		serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
		
		// Cached data is shown right away so the screen is filled while the request runs.
		showData();
		
		// A new request is issued on every activity creation, so an id restored in onCreate is
		// replaced here.
		userRequestId = serviceHelper.getUser();
		
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	
		// The listener is registered only between onResume and onPause, so results delivered while
		// paused never reach onServiceResult.
		serviceHelper.addListener(this);
		
		// A nonzero id that the helper no longer reports as pending means the result came in while
		// the listener was removed, so the cache is redrawn here instead.
		if (userRequestId != 0  && !serviceHelper.isPending(userRequestId)) {
			userRequestId = 0;
			showData();
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

		serviceHelper.removeListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(USER_REQUEST_ID, userRequestId);
	}
	
	@Override
	public void onServiceResult(Request request, int resultCode, Result result) {
		// Every result from the shared service helper reaches this listener; only user fetches are
		// handled.
		if (request.forCommand(UserCommand.class)) {
			userRequestId = 0;
			
			getActivity().setProgressBarIndeterminateVisibility(false);
			
			if(resultCode == AbstractCommand.RESULT_SUCCESS){
				showData();
			} else if (resultCode == AbstractCommand.RESULT_FAILURE){
				// After a failure the cached data is still drawn, following the error toast; any
				// other result code only clears the id and the spinner.
				Utils.showCommonErrorToast(getActivity(), result.errorMessage);
				showData();
			}	
		}
	}
	
	private void showData() {
		UserResponse user = AuthManager.getInstance().getUserData();
		fillView(user);
	}
	
	private void fillView(UserResponse user) {
		// TextUtils.isEmpty is true for null as well as "", so either case shows the no-avatar
		// banner instead of a Picasso load.
		if (TextUtils.isEmpty(user.avatarPath)) {
			avatarImageView.setImageResource(R.drawable.banner_no_avatar);
		} else {
			Picasso.with(getActivity())
				.load(user.avatarPath)
				.placeholder(R.drawable.placeholder_loading)
				.error(R.drawable.placeholder_error)
				.into(avatarImageView);
		}
		
		firstLastNameTextView.setText(user.firstName +" " + user.lastName);
		
		// Non-empty parts are joined with ", ": city "Oslo", empty state and country "Norway" give
		// "Oslo, Norway"; if all three are empty the text is "".
		String address = "";
		for (String addressItem : new String [] {user.city, user.stateProvince, user.country}) {
			if (!TextUtils.isEmpty(addressItem)) {
				address += (!TextUtils.isEmpty(address) ? ", " : "") + addressItem;
			}
		}
		
		addressTextView.setText(address);
		
		// fillView runs more than once, so the else branch must make the view visible again after
		// an earlier call hid it.
		if (TextUtils.isEmpty(user.userWebsite)) {
			websiteTextView.setVisibility(View.GONE);
		} else {
			websiteTextView.setVisibility(View.VISIBLE);
			websiteTextView.setText(user.userWebsite);
			websiteTextView.setAutoLinkMask(Linkify.WEB_URLS);
		}

		totalEarnedTextView.setText(SoldevikHelper.formatCurrency(user.careerWinnings));
		yearEarnedTextView.setText(SoldevikHelper.formatCurrency(user.ytdWinnings));
	}
}
