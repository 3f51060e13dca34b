/*
 * Presents a title-less sheet of import choices anchored to the bottom of the screen. It has fixed
 * buttons for gallery, Dropbox, Google Drive and changing the Drive account, plus one generated
 * button for each mobile video asset of the project named in the arguments. Every button shares
 * one click listener, which routes by view id to the matching OnImportMediaListener callback and
 * then dismisses. Any id it does not know is treated as a generated asset button whose tag holds
 * the asset URL. The listener lives only in a field and is null until setOnImportMediaListener is
 * called.
 */
package com.soldevik.ui.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.ProjectAsset;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;

import java.util.List;

public class ImportMediaDialogFragment extends DialogFragment {
	
	public static final String TAG = ImportMediaDialogFragment.class.getSimpleName();
	
	private static final String PROJECT_ALIAS = "projectAlias";
	private static final String HIDE_DROPBOX_AND_DRIVE = "hideDropboxAndDrive";
	
	private OnImportMediaListener onImportMediaListener;
	
	/**
	 * Both values travel in the arguments so they survive recreation. hideDropboxAndDrive hides
	 * the Dropbox button and the whole parent view of the Google Drive button.
	 */
	public static ImportMediaDialogFragment newInstance(String projectAlias, boolean hideDropboxAndDrive){
		ImportMediaDialogFragment fragment = new ImportMediaDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(PROJECT_ALIAS, projectAlias);
		args.putBoolean(HIDE_DROPBOX_AND_DRIVE, hideDropboxAndDrive);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Keeps every fixed button visible.
	 */
	public static ImportMediaDialogFragment newInstance(String projectAlias){
		return newInstance(projectAlias, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.DialogImportMedia);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_import_media, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		boolean hideDropboxAndDrive = getArguments().getBoolean(HIDE_DROPBOX_AND_DRIVE);
		
		Button buttonGallery = (Button) view.findViewById(R.id.buttonGallery);
		FontHelper.setTypeface(getActivity(), buttonGallery, FontHelper.NORMAL);
		buttonGallery.setOnClickListener(clickListener);
		
		Button buttonDropbox = (Button) view.findViewById(R.id.buttonDropbox);
		FontHelper.setTypeface(getActivity(), buttonDropbox, FontHelper.NORMAL);
		buttonDropbox.setOnClickListener(clickListener);
		if(hideDropboxAndDrive) buttonDropbox.setVisibility(View.GONE);
		
		Button buttonGoogleDrive = (Button) view.findViewById(R.id.buttonGoogleDrive);
		FontHelper.setTypeface(getActivity(), buttonGoogleDrive, FontHelper.NORMAL);
		buttonGoogleDrive.setOnClickListener(clickListener);
		// Hiding the parent rather than the button also hides anything else that shares that
		// container in the layout.
		if(hideDropboxAndDrive) ((View)buttonGoogleDrive.getParent()).setVisibility(View.GONE);
		
		Button buttonGoogleDriveAccount = (Button) view.findViewById(R.id.buttonGoogleDriveAccount);
		FontHelper.setTypeface(getActivity(), buttonGoogleDriveAccount, FontHelper.NORMAL);
		buttonGoogleDriveAccount.setOnClickListener(clickListener);
		
		ViewGroup buttonsContainer = (ViewGroup) view.findViewById(R.id.buttonsContainer);
		
		String projectAlias = getArguments().getString(PROJECT_ALIAS);
		boolean anyAssetAdded = false;
		// Assets are looked up only for a non-empty alias. The result of findProject is used
		// without a null check, so such an alias is expected to name a project the data manager
		// knows.
		if(!TextUtils.isEmpty(projectAlias)){
			List<ProjectAsset> assets = SoldevikApplication.getInstance().getDataManager()
					.findProject(projectAlias).getProjectAssets();
			float padding = getResources().getDimension(R.dimen.padding_default);
			
			for(ProjectAsset asset : assets){
				// Assets with an empty URL are skipped. Of the rest, only those that isVideoUrl
				// accepts and that are flagged for mobile get a button; the others fall to the
				// else branch and get no button.
				if(!TextUtils.isEmpty(asset.getUrl())){
					if(SoldevikHelper.isVideoUrl(asset.getUrl()) && asset.getForMobile()){
						
						int labelId = R.string.add_bumper_asset;
						
						// The label uses the asset's description and falls back to a name
						// extracted from the URL; the result fills the placeholder in
						// add_bumper_asset.
						String assetName = asset.getDescription(); 
						if(TextUtils.isEmpty(assetName)){
							assetName = SoldevikHelper.extractName(asset.getUrl());
						}
						
						anyAssetAdded = true;
						
						Button button = new Button(getActivity());
						FontHelper.setTypeface(getActivity(), button, FontHelper.NORMAL);
						button.setText(getString(labelId, assetName));
						button.setBackgroundResource(R.drawable.btn_blue);
						button.setMaxLines(2);
						button.setTextColor(Color.WHITE);
						button.setEllipsize(TextUtils.TruncateAt.END);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						// The padding dimension is truncated to whole pixels for the margin; for
						// example, 10.5 becomes 10.
						layoutParams.topMargin = (int) padding;
						buttonsContainer.addView(button, layoutParams);
						button.setOnClickListener(clickListener);
						// The tag carries the URL for onImportAsset. Generated buttons have no id
						// of their own, so no case in the shared listener matches them and they
						// land in its default branch.
						button.setTag(asset.getUrl());
					} else{
						String error = "not supported asset: " + asset.getUrl();
					}
				}
			}
		}
		
		TextView textViewOtherMedia = (TextView) view.findViewById(R.id.textViewOtherMedia);
		FontHelper.setTypeface(getActivity(), textViewOtherMedia, FontHelper.LIGHT);
		TextView textViewClientAssets = (TextView) view.findViewById(R.id.textViewClientAssets);
		// With no asset buttons, the client-assets heading is hidden and the other-media heading
		// loses its top margin and shows select_a_file instead. The cast assumes its layout params
		// are LinearLayout ones.
		if(anyAssetAdded){
			FontHelper.setTypeface(getActivity(), textViewClientAssets, FontHelper.LIGHT);
		} else{
			textViewClientAssets.setVisibility(View.GONE);
			((LinearLayout.LayoutParams)textViewOtherMedia.getLayoutParams()).topMargin = 0;
			textViewOtherMedia.setText(R.string.select_a_file);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DialogFragment builds the base dialog with the style set in onCreate; only its window
		// gravity is changed, so it sits at the bottom of the screen.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		return dialog;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.buttonGallery:
				if(onImportMediaListener != null){
					onImportMediaListener.onImportFromGallery();
				}
				dismiss();
				break;
				
			case R.id.buttonGoogleDrive:
				if(onImportMediaListener != null){
					onImportMediaListener.onImportFromGoogleDrive();
				}
				dismiss();
				break;
				
			case R.id.buttonGoogleDriveAccount:
				if(onImportMediaListener != null){
					onImportMediaListener.onChangeGoogleDriveAccount();
				}
				dismiss();
				break;
				
			case R.id.buttonDropbox:
				if(onImportMediaListener != null){
					onImportMediaListener.onImportFromDropbox();
				}
				dismiss();
				break;

			// Reached by the generated asset buttons. The tag is read only when a listener exists,
			// and the dialog closes either way.
			default:
				if(onImportMediaListener != null){
					String assetUrl = (String) v.getTag();
					onImportMediaListener.onImportAsset(assetUrl);
				}
				dismiss();
				break;
			}
			
		}
	};
	
	public void setOnImportMediaListener(OnImportMediaListener onImportMediaListener) {
		this.onImportMediaListener = onImportMediaListener;
	}
	
	public static interface OnImportMediaListener {
		public void onImportFromGallery();
		public void onImportFromGoogleDrive();
		public void onImportAsset(String assetUrl);
		public void onImportFromDropbox();
		public void onChangeGoogleDriveAccount();
	}
	
}
