/*
 * Adapts submissions into an expandable list in which each group is one SubmissionMode from the
 * constructor array. Each group's rows come from a LazyList handed in through setChildren, and the
 * adapter closes a list when it is replaced. getChildView binds the sponsor logo, title, dates,
 * award, action buttons and an attribute section parsed from JSON. In a group's last row it also
 * shows a load-more button, a BullView progress indicator or a no-data banner, chosen by the
 * submission's tag. Taps go to the registered OnSubmissionAdapterListener. One expanded row is
 * tracked in openedItemId, and the first row of the first group opens by itself until some row has
 * been opened.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Submission;
import com.soldevik.model.SubmissionAttribute;
import com.soldevik.service.ServiceHelper;
import com.soldevik.type.SubmissionMode;
import com.soldevik.ui.activity.VideoPreviewActivity;
import com.soldevik.ui.view.BullView;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import de.greenrobot.dao.query.LazyList;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Shows submission list
 * 
 */

public class SubmissionListAdapter extends BaseExpandableListAdapter {

	static final String TAG = "SubmissionListAdapter";

	/**
	 * Callbacks raised from row buttons and links. Every call is guarded by a null check, so with
	 * no listener set these taps do nothing, except that the load-more row still switches to its
	 * progress indicator.
	 */
	public interface OnSubmissionAdapterListener {

		/**
		 * deleted is the submission's current deleted flag, so the receiver can tell a delete from
		 * a restore; both the delete and restore buttons raise this.
		 */
		void onDeleteRestoreSubmission(String code, String projectAlias, boolean deleted);

		/**
		 * supportedByMobileApp is read from the edit button's activated state, which binding sets
		 * from the contest type and phase category.
		 */
		void onEditSubmission(String code, String projectAlias, boolean supportedByMobileApp);

		/**
		 * Raised by a last row's load-more button with that row's submission code and its group
		 * and child positions.
		 */
		void onRequestMoreItems(String phaseCode, int groupPosition, int childPosition);

		/**
		 * Raised when a URL value in the attribute section is tapped, unless it came from the
		 * video URL row.
		 */
		void onTapAsset(String url);

	}

	/**
	 * Sentinel stored in openedItemId when no row is expanded.
	 */
	private static final long NO_OPENED_ITEM_ID = -1;
	private final int deletedFontColor;
	private final int blueHighlightedColor;

	private LayoutInflater inflater;
	private SubmissionMode[] submissionMode;
	/**
	 * Maps a group position to that group's submissions. setChildren closes any list it replaces,
	 * so lists passed in are owned by the adapter from then on.
	 */
	private SparseArray<LazyList<Submission>> children = new SparseArray<LazyList<Submission>>();
	private Context context;
	private Gson gson = new Gson();
	private DataManager manager;
	private OnSubmissionAdapterListener listener;
	private ServiceHelper serviceHelper;
	/**
	 * Latches to true once a bind sees an opened row, which stops the first row from
	 * auto-expanding again.
	 */
	private boolean someItemHasBeenExpanded = false;
	/**
	 * Holds the getParticularChildId value of the expanded row, so expansion follows the
	 * submission code rather than the row position.
	 */
	private long openedItemId = NO_OPENED_ITEM_ID;
	private OnClickListener nullClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// do nothing - it's needed to block clicks over bullView
		}

	};

	/**
	 * The data manager comes from the application singleton, so the application instance must
	 * exist before this runs. Both colours are resolved once here and reused by every bind.
	 */
	public SubmissionListAdapter(Context context, SubmissionMode[] modes, ServiceHelper serviceHelper) {
		this.context = context;
		submissionMode = modes;
		this.serviceHelper = serviceHelper;
		inflater = LayoutInflater.from(context);
		manager = SoldevikApplication.getInstance().getDataManager();
		deletedFontColor = context.getResources().getColor(R.color.deleted_font_color);
		blueHighlightedColor = context.getResources().getColor(R.color.blue_highlighted);
	}

	/**
	 * Passing the instance already held does nothing, so a list still on screen is not closed.
	 * Passing null closes the old list and leaves the group empty, because getChildrenCount counts
	 * a missing list as zero rows.
	 */
	public void setChildren(int groupPosition, LazyList<Submission> lazyList) {
		LazyList<Submission> oldList = children.get(groupPosition);
		if (oldList != lazyList) {
			if (oldList != null) {
				oldList.close();
			}
			children.put(groupPosition, lazyList);
		}
	}

	public void setOnSubmissionAdapterListener(OnSubmissionAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public int getGroupCount() {
		return submissionMode.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		LazyList<Submission> lazyList = children.get(groupPosition);
		// A group that has had no list set reports zero rows.
		return lazyList == null ? 0 : lazyList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return submissionMode[groupPosition];
	}

	@Override
	public Submission getChild(int groupPosition, int childPosition) {
		// Assumes the group has a list; callers only reach positions that getChildrenCount has
		// counted.
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getParticularChildId(children.get(groupPosition).get(childPosition));
	}

	/**
	 * Offsets the code's hash by Integer.MAX_VALUE. For example, a hash of 5 gives 2147483652, and
	 * a null code gives 2147483647.
	 */
	private long getParticularChildId(Submission submission) {
		String code = submission.getCode();
		return (long) Integer.MAX_VALUE + (code == null ? 0 : code.hashCode());
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.submission_group, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textViewGroup);
		FontHelper.setTypeface(context, tv, FontHelper.NORMAL);
		tv.setText(context.getString(submissionMode[groupPosition].getDisplayNameId()));

		return convertView;
	}

	/**
	 * Shift binds tighter than |, so the masked group id is moved into bits 32 and up before being
	 * ORed. Example: group 1 and child id 0x80000004 give 0x7000000180000004.
	 */
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0x7000000000000000L | (groupId & 0x7FFFFFFF) << 32 | childId;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The layout depends on isLastChild, matching getChildType, so the list only hands back
		// recycled views of the same layout.
		if (convertView == null) {
			convertView = inflater.inflate(isLastChild ? R.layout.submission_pending_item : R.layout.submission_item, parent, false);

			// The holder caches the row's views so later binds of a recycled view skip
			// findViewById.
			ViewHolder h = new ViewHolder();
			convertView.setTag(h);
			h.sponsorImageImageView = (ImageView) convertView.findViewById(R.id.imageViewSponsorImage);

			h.titleTextView = (TextView) convertView.findViewById(R.id.textViewTitle);
			FontHelper.setTypeface(context, h.titleTextView, FontHelper.ITALIC);

			h.submitDateTextView = (TextView) convertView.findViewById(R.id.textViewSubmitDate);
			FontHelper.setTypeface(context, h.submitDateTextView, FontHelper.NORMAL);

			h.phaseEndDateTextView = (TextView) convertView.findViewById(R.id.textViewPhaseEndDate);
			FontHelper.setTypeface(context, h.phaseEndDateTextView, FontHelper.NORMAL);

			h.awardTextView = (TextView) convertView.findViewById(R.id.textViewAward);
			FontHelper.setTypeface(context, h.awardTextView, FontHelper.NORMAL);

			h.submissionContent = convertView.findViewById(R.id.submissionContent);
			h.buttonsContainer = (ViewGroup) convertView.findViewById(R.id.buttonsContainer);
			h.editDeleteContainer = convertView.findViewById(R.id.editDeleteContainer);
			h.attributesContainer = (ViewGroup) convertView.findViewById(R.id.attributesContainer);

			// One listener is shared by the three action buttons of this row view, and each bind
			// refreshes the submission it acts on.
			CommonListener commonListener = new CommonListener();

			h.restoreButton = (Button) convertView.findViewById(R.id.buttonRestore);
			h.restoreButton.setOnClickListener(commonListener);
			FontHelper.setTypeface(context, h.restoreButton, FontHelper.LIGHT);

			h.deleteButton = (Button) convertView.findViewById(R.id.buttonDelete);
			h.deleteButton.setOnClickListener(commonListener);
			// Binding finds this row's listener through the delete button's tag.
			h.deleteButton.setTag(commonListener);
			FontHelper.setTypeface(context, h.deleteButton, FontHelper.LIGHT);

			h.editButton = (Button) convertView.findViewById(R.id.buttonEdit);
			h.editButton.setOnClickListener(commonListener);
			FontHelper.setTypeface(context, h.editButton, FontHelper.LIGHT);

			h.expandableContent = convertView.findViewById(R.id.expandableContent);
			h.viewDim = convertView.findViewById(R.id.viewDim);
			h.arrowImageView = (ImageView) convertView.findViewById(R.id.imageViewArrow);

			// Only the pending layout has these views, so in other rows these holder fields stay
			// null.
			if (isLastChild) {
				h.loadMoreButton = (Button) convertView.findViewById(R.id.buttonLoadMore);
				FontHelper.setTypeface(context, h.loadMoreButton, FontHelper.LIGHT);

				h.bullView = (BullView) convertView.findViewById(R.id.bullView);
				((View) h.bullView.getParent()).setOnClickListener(nullClickListener);

				h.noDataImageView = (ImageView) convertView.findViewById(R.id.imageViewNoData);
			}

			((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		// Recycled views keep their previous submission's visibilities and colours, so the steps
		// below reset them before binding.
		ViewHolder h = (ViewHolder) convertView.getTag();
		final Submission submission = children.get(groupPosition).get(childPosition);
		final long itemId = getParticularChildId(submission);

		final String code = submission.getCode();
		convertView.setTag(R.id.key_code, code);

		h.submissionContent.setVisibility(View.VISIBLE);
		h.submissionContent.setBackgroundColor(Color.TRANSPARENT);
		h.viewDim.setVisibility(View.INVISIBLE);

		// A submission with no phase code hides its content and expandable part; only the footer,
		// if this is the last row, is shown.
		if (!TextUtils.isEmpty(submission.getPhaseCode())) {

			// bind data
			if (TextUtils.isEmpty(submission.getSponsorLogoUrl())) {
				// Cancelling stops a load started for an earlier submission from later filling
				// this recycled image view.
				Picasso.with(context).cancelRequest(h.sponsorImageImageView);
				h.sponsorImageImageView.setImageDrawable(null);
			} else {
				Picasso.with(context).load(submission.getSponsorLogoUrl()).placeholder(R.drawable.placeholder_loading)
						.error(R.drawable.placeholder_error).into(h.sponsorImageImageView);
			}
			h.titleTextView.setText(submission.getTitle());
			if (submission.getDeleted()) {
				h.viewDim.setVisibility(View.VISIBLE);
				h.submissionContent.setBackgroundColor(context.getResources().getColor(R.color.menu_color));
				h.titleTextView.setTextColor(deletedFontColor);
				h.submitDateTextView.setTextColor(deletedFontColor);
				h.phaseEndDateTextView.setTextColor(deletedFontColor);
			} else {
				h.titleTextView.setTextColor(blueHighlightedColor);
				h.submitDateTextView.setTextColor(Color.WHITE);
				h.phaseEndDateTextView.setTextColor(deletedFontColor);
			}
			h.submitDateTextView.setText(submission.getPhaseName() + " " + SoldevikHelper.formatDate(submission.getSubmitDate()));

			// Active submissions show their closing date, and inactive ones show the award
			// instead.
			if (submission.getActive()) {
				String str = context.getString(R.string.open_till_, SoldevikHelper.formatDate(submission.getPhaseSubmissionEndDate()));
				h.phaseEndDateTextView.setVisibility(View.VISIBLE);
				h.awardTextView.setVisibility(View.GONE);
				h.phaseEndDateTextView.setText(str);
			} else {
				h.phaseEndDateTextView.setVisibility(View.GONE);
				h.awardTextView.setVisibility(View.VISIBLE);
				h.awardTextView.setText(SoldevikHelper.formatCurrency(submission.getAward()));
			}

			// A tag2 of 1000 or more marks a delete or restore in flight. If the service helper no
			// longer reports it pending, say for 1003, the mark is reset to 0 and the buttons are
			// enabled in this same bind.
			boolean pending = submission.getTag2() >= 1000;
			if (pending) {
				if (!serviceHelper.isPending(submission.getTag2())) {
					manager.markRestoringDeletingSubmission(submission, 0);
					pending = false;
				}
			}

			if (openedItemId == itemId) {
				h.expandableContent.setVisibility(View.VISIBLE);
				h.arrowImageView.setImageResource(R.drawable.ic_arrow_up);
			} else {
				h.expandableContent.setVisibility(View.GONE);
				h.arrowImageView.setImageResource(R.drawable.ic_arrow_down);
			}

			// There are three button states: active and not deleted shows edit and delete, active
			// and deleted shows restore, and inactive shows no buttons.
			if (submission.getActive() && !submission.getDeleted()) { // active submissions
				h.buttonsContainer.setVisibility(View.VISIBLE);
				h.editDeleteContainer.setVisibility(View.VISIBLE);
				h.restoreButton.setVisibility(View.GONE);
				h.deleteButton.setEnabled(!pending);
				h.editButton.setEnabled(!pending);

				boolean supportedByMobileApp = SoldevikHelper.isSupportedByMobileApp(submission.getContestType(), submission.getPhaseCategory());
				// The activated flag carries the mobile-support result to CommonListener when edit
				// is tapped.
				h.editButton.setActivated(supportedByMobileApp);
				h.buttonsContainer.requestLayout();

			} else if (submission.getActive() && submission.getDeleted()) {
				h.buttonsContainer.setVisibility(View.VISIBLE);
				h.editDeleteContainer.setVisibility(View.GONE);
				h.restoreButton.setVisibility(View.VISIBLE);
				h.restoreButton.setEnabled(!pending);
				h.buttonsContainer.requestLayout();

			} else { // inactive submissions
				h.buttonsContainer.setVisibility(View.GONE);
			}

			// The attribute section is filled even when the row is collapsed, so expanding needs
			// no rebind.
			fillExpandableSection(h.attributesContainer, submission, submission.getDeleted());
			((CommonListener) h.deleteButton.getTag()).set(submission.getCode(), submission.getProjectAlias(), submission.getActive(),
					submission.getDeleted());

			if (openedItemId != NO_OPENED_ITEM_ID) {
				someItemHasBeenExpanded = true;
			}
			// Auto-expands the first row of the first group only while no row has been opened.
			// Storing its id makes the next bind set the latch, so it happens once.
			if (childPosition == 0 && groupPosition == 0 && !someItemHasBeenExpanded) {
				h.expandableContent.setVisibility(View.VISIBLE);
				h.arrowImageView.setImageResource(R.drawable.ic_arrow_up);
				openedItemId = getChildId(groupPosition, childPosition);
				h.expandableContent.requestLayout();
			}

		} else {

			h.submissionContent.setVisibility(View.GONE);
			h.expandableContent.setVisibility(View.GONE);
		}

		// The footer is set from getTag(). A value of 0 shows the button, 1000 or more shows
		// progress, 3 shows neither, and 4 shows the mode's no-data banner. Any other value leaves
		// the button and bar as they were.
		if (isLastChild) {
			h.noDataImageView.setVisibility(View.GONE);
			final Button button = h.loadMoreButton;
			final BullView bar = h.bullView;

			int tag = submission.getTag();
			if (tag == 0) { // normal

				button.setVisibility(View.VISIBLE);
				bar.setVisibility(View.INVISIBLE);

			} else if (tag >= 1000) { // query is pending
				button.setVisibility(View.INVISIBLE);
				bar.setVisibility(View.VISIBLE);

			} else if (tag == 3) { // extended mode (don't show "Load more")
				button.setVisibility(View.GONE);
				bar.setVisibility(View.GONE);

			} else if (tag == 4) { // no data
				button.setVisibility(View.GONE);
				bar.setVisibility(View.GONE);
				h.noDataImageView.setVisibility(View.VISIBLE);
				int res = submissionMode[groupPosition].getNoDataBannerResId();
				h.noDataImageView.setImageResource(res);
			}

			// The listener is recreated on each bind so it captures this bind's submission and
			// positions. A tap shows progress at once, before the listener reacts.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bar.setVisibility(View.VISIBLE);
					button.setVisibility(View.INVISIBLE);
					if (listener != null) {
						listener.onRequestMoreItems(submission.getCode(), groupPosition, childPosition);
					}
				}
			});
		}

		return convertView;
	}

	private void fillExpandableSection(ViewGroup attributesContainer, Submission submission, boolean isDeleted) {
		// The container is emptied first, so addRow inflates a fresh view for each row. Rows are
		// added in this order: text, video URL, then the JSON attributes.
		attributesContainer.removeAllViews();
		int index = 0;

		if (!TextUtils.isEmpty(submission.getText())) {
			addRow(index++, submission.getPhaseName(), submission.getText(), attributesContainer, isDeleted, false);
		}

		String videoUrl = submission.getVideoUrl();
		if (!TextUtils.isEmpty(videoUrl)) {
			addRow(index++, context.getString(R.string.submissions_video_title), videoUrl, attributesContainer, isDeleted, true);
		}

		String str = submission.getAttributesString();
		if (!TextUtils.isEmpty(str)) {
			// The anonymous TypeToken subclass keeps the generic List type so Gson builds
			// SubmissionAttribute elements.
			Type type = new TypeToken<List<SubmissionAttribute>>() {
			}.getType();
			List<SubmissionAttribute> list = gson.fromJson(str, type);
			for (SubmissionAttribute sa : list) {
				addRow(index++, sa.name, sa.value, attributesContainer, isDeleted, false);
			}
		}

		for (; index < attributesContainer.getChildCount(); index++) {
			attributesContainer.getChildAt(index).setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the child at index if one exists, and otherwise inflates and appends one. A URL value
	 * is replaced by link text built from the title; tapping it opens the video preview for the
	 * video row and notifies the listener for other rows.
	 */
	private void addRow(int index, String title, final String text, ViewGroup container, boolean isDeleted, final boolean isVideoUrl) {
		TextView titleTV, valueTV;

		View view = null;
		if (container.getChildCount() > index) {
			view = container.getChildAt(index);
		}
		if (view == null) {
			view = inflater.inflate(R.layout.submission_item_attribute, container, false);
			titleTV = (TextView) view.findViewById(R.id.textViewTitle);
			FontHelper.setTypeface(context, titleTV, FontHelper.NORMAL);

			valueTV = (TextView) view.findViewById(R.id.textViewValue);
			FontHelper.setTypeface(context, valueTV, FontHelper.NORMAL);
			// LinkMovementMethod lets clickable spans in the value text receive taps.
			valueTV.setMovementMethod(LinkMovementMethod.getInstance());

			container.addView(view);

		} else {

			titleTV = (TextView) view.findViewById(R.id.textViewTitle);
			valueTV = (TextView) view.findViewById(R.id.textViewValue);
		}

		titleTV.setText(title + ":");
		titleTV.setTextColor(isDeleted ? deletedFontColor : blueHighlightedColor);

		if (SoldevikHelper.isUrl(text)) {
			CharSequence clickableText = Utils.getClickableText(context.getString(R.string.submissions_view_, title), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isVideoUrl) {
						context.startActivity(VideoPreviewActivity.createIntent(context, text));
					} else {
						if (listener != null) {
							listener.onTapAsset(text);
						}
					}
				}
			});
			valueTV.setText(clickableText);

		} else {
			valueTV.setText(text);
		}

		valueTV.setTextColor(isDeleted ? deletedFontColor : Color.WHITE);

		view.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows past position 0 are always selectable. The first row is selectable only if it has a
		// non-empty code, which keeps a placeholder first row from being selected.
		return childPosition != 0 || !TextUtils.isEmpty(getChild(groupPosition, childPosition).getCode());
	}

	@Override
	public int getChildTypeCount() {
		// The two types match the two row layouts, the normal one and the last-row one.
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// return 1 if it's the last item, otherwise - 0
		return (getChildrenCount(groupPosition) - 1 == childPosition) ? 1 : 0;
	}

	/**
	 * Each row view owns one of these, and set rebinds it on every bind, so taps act on the
	 * submission shown at that moment.
	 */
	private class CommonListener implements OnClickListener {

		public String code;
		public String projectAlias;
		public boolean deleted;

		public CommonListener() {
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonDelete:
			case R.id.buttonRestore:
				if (listener != null) {
					listener.onDeleteRestoreSubmission(code, projectAlias, deleted);
				}
				break;

			case R.id.buttonEdit:
				if (listener != null) {
					listener.onEditSubmission(code, projectAlias, v.isActivated());
				}
				break;

			}
		}

		/**
		 * Called on each bind before any tap can reach onClick.
		 */
		public void set(String code, String projectAlias, boolean active, boolean deleted) {
			this.code = code;
			this.projectAlias = projectAlias;
			this.deleted = deleted;
		}
	}

	/**
	 * Stored as the row view's tag and recovered on every bind.
	 */
	private static class ViewHolder {

		public ImageView sponsorImageImageView;
		public TextView titleTextView;
		public TextView submitDateTextView;
		public TextView phaseEndDateTextView;
		public TextView awardTextView;
		public View submissionContent;
		public ViewGroup buttonsContainer;
		public View editDeleteContainer;
		public Button restoreButton, deleteButton, editButton;
		public ViewGroup attributesContainer;
		public View expandableContent;
		public View viewDim;
		public ImageView arrowImageView;

		// only for last item (end of list)
		public Button loadMoreButton;
		public BullView bullView;
		public ImageView noDataImageView;
	}

	/**
	 * Replaces the expanded row and rebinds the visible rows, so the previously expanded one
	 * collapses.
	 */
	public void onOpenItem(long id) {
		openedItemId = id;
		notifyDataSetChanged();
	}

	/**
	 * Clears the state only if id is the expanded row, so closing an older row does not collapse a
	 * newer one. It does not notify the list, so visible rows keep their look until they are
	 * rebound.
	 */
	public void onCloseItem(long id) {
		if (openedItemId == id) {
			openedItemId = NO_OPENED_ITEM_ID;
		}
	}

}
