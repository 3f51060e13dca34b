/*
 * Builds a pager over the winning submissions of one phase and lets the user step through them and
 * pick one. The phase comes from the cached project's stored JSON. onViewCreated wires the
 * adapter, the pager and three buttons. The first layout and every page change then run
 * updateButtons, which enables previous, next and select only where the current position allows.
 * Select sends the chosen code through the target fragment's onActivityResult and pops the back
 * stack, so the caller must set a target fragment and request code before showing this fragment.
 * The project alias, base phase code and wildcard flag travel in the arguments written by
 * newInstance.
 */
package com.soldevik.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.model.Phase;
import com.soldevik.model.WinningSubmission;
import com.soldevik.ui.adapter.WinningSubmissionsPagerAdapter;
import com.soldevik.ui.fragment.viewless.AssetDownloaderFragment;
import com.soldevik.util.FontHelper;
import com.soldevik.util.Utils;

/**
 * Pages through the winners of the base phase (and the wildcard, when allowed) of the cached
 * project. Select hands the shown submission's code to the target fragment as the
 * "submissionCode" extra and pops this fragment off the back stack.
 */
public class SelectWinningSubmissionFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys, written only by newInstance and read back in onViewCreated and findBasePhase.
     */
    private static final String PROJECT_ALIAS = "projectAlias";
    private static final String BASE_PHASE_CODE = "basePhaseCode";
    private static final String WILDCARDS_ENABLED = "wildcardsEnabled";

    private ViewPager viewPager;
    private WinningSubmissionsPagerAdapter adapter;
    private View previousButton;
    private View nextButton;
    private View selectButton;

    /**
     * Values go into the arguments Bundle rather than fields, so they are still there when the
     * system recreates the fragment.
     */
    public static SelectWinningSubmissionFragment newInstance(String projectAlias, String basePhaseCode,
                                                              boolean wildcardsEnabled) {
        SelectWinningSubmissionFragment fragment = new SelectWinningSubmissionFragment();
        Bundle args = new Bundle();
        args.putString(PROJECT_ALIAS, projectAlias);
        args.putString(BASE_PHASE_CODE, basePhaseCode);
        args.putBoolean(WILDCARDS_ENABLED, wildcardsEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_winning_submission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findBasePhase can return null, so both later uses of basePhase fall back: an empty array
        // for the winners and "" for the display name.
        Phase basePhase = findBasePhase();
        // A phase without winners still offers the wildcard, if allowed.
        WinningSubmission[] winningSubmissions = basePhase != null && basePhase.winningSubmissions != null
                ? basePhase.winningSubmissions : new WinningSubmission[0];
        adapter = new WinningSubmissionsPagerAdapter(getActivity(), winningSubmissions,
                getArguments().getBoolean(WILDCARDS_ENABLED), basePhase != null ? basePhase.displayName : "");
        // The downloader is shown through the child fragment manager, so it belongs to this
        // fragment rather than to the activity.
        adapter.setOnAssetListener(new WinningSubmissionsPagerAdapter.OnAssetListener() {
            @Override
            public void onAssetClick(String url) {
                AssetDownloaderFragment.show(url, getChildFragmentManager());
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.viewPagerStories);
        viewPager.setAdapter(adapter);
        // onPageSelected fires both for swipes and for setCurrentItem from the arrow buttons, so
        // both paths refresh the button states.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        previousButton = view.findViewById(R.id.buttonPreviousSubmission);
        previousButton.setOnClickListener(this);
        nextButton = view.findViewById(R.id.buttonNextSubmission);
        nextButton.setOnClickListener(this);
        selectButton = view.findViewById(R.id.buttonSelectWinningSubmission);
        selectButton.setOnClickListener(this);
        FontHelper.setTypeface(getActivity(), (Button) selectButton, FontHelper.LIGHT);

        // No page-selected event arrives for the first page, so the initial button states are set
        // here.
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPreviousSubmission:
                // The previous button is disabled at position 0, and ViewPager clamps out-of-range
                // items, so this never moves below the first page.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
            case R.id.buttonNextSubmission:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            case R.id.buttonSelectWinningSubmission:
                Intent data = new Intent();
                // Only reachable when the adapter has at least one item, because updateButtons
                // disables select when getCount() is 0.
                data.putExtra("submissionCode", adapter.getItem(viewPager.getCurrentItem()).code);
                // Requires a target fragment set by the caller; the result arrives there as
                // RESULT_OK with the submission code extra.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Example: with 3 items, position 0 disables previous and position 2 disables next. With 0
     * items, position 0 gives 0 > 0 false and 0 < -1 false, so all three buttons are off.
     */
    private void updateButtons() {
        int position = viewPager.getCurrentItem();
        previousButton.setEnabled(position > 0);
        nextButton.setEnabled(position < adapter.getCount() - 1);
        selectButton.setEnabled(adapter.getCount() > 0);
    }

    /**
     * Parses the stored JSON of the base phase of the cached project; null when it has none.
     */
    private Phase findBasePhase() {
        // Walks the project's stored phases and parses only the first one whose code matches. The
        // date-aware Gson is needed because the phase JSON is turned into the model Phase. It
        // returns null when no code matches.
        String basePhaseCode = getArguments().getString(BASE_PHASE_CODE);
        Project project = SoldevikApplication.getInstance().getDataManager()
                .findProject(getArguments().getString(PROJECT_ALIAS));
        for (com.soldevik.dao.Phase phase : project.getPhases()) {
            if (basePhaseCode.equals(phase.getCode())) {
                return Utils.getGsonWithDateDeserializer().fromJson(phase.getJson(), Phase.class);
            }
        }
        return null;
    }
}
