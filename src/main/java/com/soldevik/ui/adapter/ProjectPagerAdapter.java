/*
 * Turns each Project in a greenDAO LazyList into a ViewPager page and keeps those pages in step as
 * the list or the login state changes. instantiateItem inflates a classic or instant layout based
 * on the project type. It loads the slide either through GifLoaderTask or through Picasso, fills
 * the text fields via SoldevikHelper, and returns a ViewHolder as the page key. getItemPosition
 * matches each holder against the list by alias and refreshes the synopsis and countdown in place.
 * A change of login flag through setLoggedIn makes every existing page rebuild, and
 * saveState/restoreState carry the flag and birthday across a Bundle.
 */
package com.soldevik.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.dao.Project;
import com.soldevik.service.GifLoaderTask;
import com.soldevik.type.ProjectType;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SquareScaleTransformation;
import com.soldevik.util.SoldevikHelper;

import de.greenrobot.dao.query.LazyList;

import java.util.Date;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

/* This class has got much dependencies on the SoldevikHelper class */
public class ProjectPagerAdapter extends PagerAdapter {
	static final String TAG = "ProjectPagerAdapter";
	/**
	 * Bundle keys shared by saveState and restoreState.
	 */
	private static final String LOGGED_IN = "loggedIn";
	private static final String BIRTHDAY = "birthday";

	private Context context;
	/**
	 * May be null, which getCount treats as an empty pager; replaced through changeLazyList.
	 */
	private LazyList<Project> list;
	/**
	 * Login state used to build the current pages; each ViewHolder keeps its own copy for
	 * comparison in getItemPosition.
	 */
	private boolean loggedIn;
	private Date birthday;
	private LayoutInflater inflater;

	public ProjectPagerAdapter(Context context, LazyList<Project> list, boolean loggedIn) {
		this.context = context;
		this.list = list;
		this.loggedIn = loggedIn;
		// When logged in, AuthManager must already hold user data, because getUserData() is
		// dereferenced directly.
		birthday = loggedIn ? AuthManager.getInstance().getUserData().birthday : null;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Page keys are ViewHolders rather than views, so the pager matches a child view to its
		// key through holder.view.
		return ((ViewHolder) object).view == view;
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Project project = list.get(position);
		int res = R.layout.project_page_classic_item;
		// Enum.valueOf needs the stored type string to equal a ProjectType constant name exactly,
		// or it throws.
		if (ProjectType.SOLDEVIK_INSTANT == ProjectType.valueOf(project.getProjectType())) {
			res = R.layout.project_page_instant_item;
		}
		View view = inflater.inflate(res, container, false);

		// init image
		ImageView slideImageView = (ImageView) view.findViewById(R.id.imageViewSlide);
		GifImageView gifImageView = (GifImageView) view.findViewById(R.id.gifImageView);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Screen width in pixels, used as the target size for the square scaling of non-GIF
		// slides.
		int s = metrics.widthPixels;

		// load slide depending on its file type (gif or not)
		String imgUrl;
		// prefer the square slide, fall back to the regular slide
		if(project.getSquareSlideUrl() != null) {
			imgUrl = project.getSquareSlideUrl();
		} else {
			imgUrl = project.getSlideUrl();
		}
		// The check is case-insensitive and needs no dot, so both "x.GIF" and "xgif" take the GIF
		// branch.
		if (imgUrl.toLowerCase(Locale.US).endsWith("gif")) {
			// The tag records which URL the GIF view was handed, so a load starts only when the
			// URL differs from it.
			if (!imgUrl.equals(gifImageView.getTag())) {
				// Hides the GIF view and shows the loading placeholder in the slide view until
				// GifLoaderTask delivers the animation.
				gifImageView.setVisibility(View.INVISIBLE);
				gifImageView.setImageDrawable(null);
				slideImageView.setImageResource(R.drawable.placeholder_loading);
				gifImageView.setTag(imgUrl);
				// SERIAL_EXECUTOR runs GIF loads one at a time, in the order they were submitted.
				new GifLoaderTask(context, gifImageView, imgUrl).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, imgUrl);
			}
		} else {
			// Clearing the GIF view and its tag lets the static image show through, and stops a
			// later GIF check from matching an old URL.
			gifImageView.setVisibility(View.INVISIBLE);
			gifImageView.setImageDrawable(null);
			gifImageView.setTag(null);

			Picasso.with(context).load(imgUrl)
					.placeholder(R.drawable.placeholder_loading)
					.error(R.drawable.placeholder_error)
					.transform(new SquareScaleTransformation(s))
					.into(slideImageView);
		}

		// dim view above image if project is announcing soon (now)
		boolean announcingSoon = SoldevikHelper.isAnnouncingSoon(context, loggedIn, project);

		// init left days textview, prize textview and phase textview
		ViewHolder holder = new ViewHolder();
		// Repeats the layout test so the fill method only looks up views that the inflated layout
		// has; only the instant branch reads textViewPrize.
		if (ProjectType.SOLDEVIK_INSTANT == ProjectType.valueOf(project.getProjectType())) {
			fillInstantProjectItems(view, project, announcingSoon, holder);
		} else {
			fillClassicProjectItems(view, project, announcingSoon, holder);
		}

		View viewDim = view.findViewById(R.id.viewDim);
		// INVISIBLE rather than GONE keeps the overlay's layout space either way.
		viewDim.setVisibility(announcingSoon ? View.VISIBLE : View.INVISIBLE);

		// init synopsis with html markup
		TextView synopsisTextView = (TextView) view.findViewById(R.id.textViewSynopsis);
		FontHelper.setTypeface(context, synopsisTextView, Typeface.NORMAL);
		// Makes links in the HTML synopsis clickable.
		synopsisTextView.setMovementMethod(LinkMovementMethod.getInstance());
		setSynopsis(project, synopsisTextView);

		container.addView(view);

		// Position, alias and login flag are snapshots that getItemPosition later compares against
		// the current list and state.
		holder.synopsisTextView = synopsisTextView;
		holder.position = position;
		holder.view = view;
		holder.alias = project.getAlias();
		holder.loggedIn = loggedIn;

		return holder;
	}

	/**
	 * Fills in the project items for a classic project.
	 * 
	 * @param view
	 *            the view
	 * @param project
	 *            the classic project
	 * @param announcingSoon
	 *            is the winner announcing soon?
	 */
	private void fillClassicProjectItems(View view, Project project, boolean announcingSoon, ViewHolder holder) {
		// A null current phase is shown with the ended-phase label instead of a phase name.
		if (project.getCurrentPhase() != null) {
			TextView phaseTextView = (TextView) view.findViewById(R.id.textViewPhase);
			String phaseName = project.getCurrentPhase().getName();
			phaseTextView.setText(context.getString(R.string.phase_name, phaseName));
			FontHelper.setTypeface(context, phaseTextView, Typeface.NORMAL);
		} else {
			TextView phaseTextView = (TextView) view.findViewById(R.id.textViewPhase);
			phaseTextView.setText(context.getString(R.string.ended_phase_name));
			FontHelper.setTypeface(context, phaseTextView, Typeface.NORMAL);
		}

		TextView dateTextView = (TextView) view.findViewById(R.id.textViewDate);
		Date d = SoldevikHelper.phaseEndDateWithLoggedIn(project, loggedIn);
		// A missing phase end date leaves the date field empty.
		dateTextView.setText(d == null ? "" : SoldevikHelper.formatDateForList(d));
		FontHelper.setTypeface(context, dateTextView, Typeface.NORMAL);

		holder.leftTextView = (TextView) view.findViewById(R.id.textViewLeft);
		SoldevikHelper.updateLeftDaysField(context, loggedIn, holder.leftTextView, project, true);
		// getDimension returns pixels, hence COMPLEX_UNIT_PX below; the smaller size is used while
		// announcing soon.
		float size = context.getResources().getDimension(
				announcingSoon ? R.dimen.project_info_bar_text_size_small : R.dimen.project_info_bar_text_size);
		holder.leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		FontHelper.setTypeface(context, holder.leftTextView, Typeface.NORMAL);
	}

	/**
	 * Fills in the project items for an instant project.
	 * 
	 * @param view
	 *            the view
	 * @param project
	 *            the instant project
	 * @param announcingSoon
	 *            is the winner announcing soon?
	 */
	private void fillInstantProjectItems(View view, Project project, boolean announcingSoon, ViewHolder holder) {
		String name = project.getName();
		TextView phaseTextView = (TextView) view.findViewById(R.id.textViewPhase);
		// The project name is rendered as HTML markup.
		phaseTextView.setText(Html.fromHtml(name));
		FontHelper.setTypeface(context, phaseTextView, Typeface.NORMAL);

		TextView prizeTextView = (TextView) view.findViewById(R.id.textViewPrize);
		String prize = SoldevikHelper.concatCashAndSoftPrizes(
				project.getPrizePurse(), project.getCustomPrize());
		prizeTextView.setText(prize);
		FontHelper.setTypeface(context, prizeTextView, Typeface.NORMAL);

		// Kept in the holder so updateItem can refresh the countdown without rebuilding the page.
		holder.leftTextView = (TextView) view.findViewById(R.id.textViewLeft);
		SoldevikHelper.updateLeftDaysField(context, loggedIn, holder.leftTextView, project, true);
		FontHelper.setTypeface(context, holder.leftTextView, Typeface.NORMAL);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewHolder holder = (ViewHolder) object;
		// Only the view is detached; the holder is simply dropped by the pager.
		container.removeView(holder.view);
	}

	@Override
	public int getItemPosition(Object object) {
		ViewHolder holder = (ViewHolder) object;

		// A holder built under the other login state always gets POSITION_NONE, so its page is
		// rebuilt.
		if (holder.loggedIn == loggedIn) {
			// early out: maybe old position still correct
			if (list.size() > holder.position) {
				Project project = list.get(holder.position);
				if (holder.alias.equals(project.getAlias())) {
					updateItem(holder, project);
					return POSITION_UNCHANGED;
				}
			}
			// search for alias in list to update the position accordingly
			for (int i = 0; i < list.size(); i++) {
				Project project = list.get(i);
				if (holder.alias.equals(project.getAlias())) {
					updateItem(holder, project);
					return i;
				}
			}
			// alias not found: remove this item completely
			return POSITION_NONE;
		}

		return POSITION_NONE;
	}

	/**
	 * Page key returned from instantiateItem, holding the views that updateItem refreshes and the
	 * snapshot used by getItemPosition.
	 */
	private static class ViewHolder {
		private View view;
		private TextView leftTextView; // field for left days/hours/minutes/seconds till phase change
		private TextView synopsisTextView;
		private int position;
		private String alias;
		private boolean loggedIn;
	}

	/**
	 * Refreshes only the synopsis and countdown; image, phase, date and prize keep their values
	 * from instantiateItem.
	 */
	private void updateItem(ViewHolder holder, Project project) {
		setSynopsis(project, holder.synopsisTextView);
		SoldevikHelper.updateLeftDaysField(context, loggedIn, holder.leftTextView, project, true);
	}

	public void changeLazyList(LazyList<Project> lazyList) {
		// Identity check, so passing the current list again does nothing and does not close it.
		// The pager is not notified here.
		if (list != lazyList) {
			if (list != null && !list.isClosed()) {
				list.close();
			}

			list = lazyList;
		}
	}

	/**
	 * Returns whether the flag changed; notifyDataSetChanged then leads getItemPosition to return
	 * POSITION_NONE for every existing page.
	 */
	public boolean setLoggedIn(boolean loggedIn) {
		if (this.loggedIn != loggedIn) {
			this.loggedIn = loggedIn;
			this.birthday = loggedIn ? AuthManager.getInstance().getUserData().birthday : null;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Returns the project with index globalPos.
	 * 
	 * @param globalPos
	 *            the global position
	 * @return the project, or null if out of range
	 */
	public Project getItem(int globalPos) {
		// Returns null when the list is null or the index is at or past its end.
		if (list != null && list.size() > globalPos) {
			return list.get(globalPos);
		}
		return null;
	}

	public void restoreState(Bundle savedInstanceState) {
		// A missing key reads as false; birthday keeps its current value when absent.
		loggedIn = savedInstanceState.getBoolean(LOGGED_IN);
		if (savedInstanceState.containsKey(BIRTHDAY)) {
			birthday = new Date(savedInstanceState.getLong(BIRTHDAY));
		}
	}

	public void saveState(Bundle outState) {
		outState.putBoolean(LOGGED_IN, loggedIn);
		// Stored as epoch milliseconds only when present, so restoreState can detect absence
		// through containsKey.
		if (birthday != null) {
			outState.putLong(BIRTHDAY, birthday.getTime());
		}
	}

	/**
	 * Shared by instantiateItem and updateItem so both render the synopsis the same way.
	 */
	private void setSynopsis(Project project, TextView synopsisTextView) {
		CharSequence synopsis = SoldevikHelper.getSynopsis(project);
		synopsisTextView.setText(synopsis);
	}
}
