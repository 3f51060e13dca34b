package com.soldevik.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.soldevik.R;
import com.soldevik.dao.Project;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.stub.StubBackend;
import com.soldevik.ui.activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** What a user's finger and eyes do on the submission screens (test helpers). */
final class SubmissionScreens {

    private SubmissionScreens() {
    }

    static ExpandableListView list(Activity activity, int id) {
        return ((PullToRefreshExpandableListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Scrolls the project list, opening collapsed groups as a tap does, until alias's row shows. */
    static View projectRow(MainActivity activity, String alias) {
        ExpandableListView list = list(activity, R.id.listViewProjects);
        scan:
        while (true) {
            for (int c = 0; c < list.getChildCount(); c++) {
                int flat = list.getFirstVisiblePosition() + c;
                long p = list.getExpandableListPosition(flat);
                int group = ExpandableListView.getPackedPositionGroup(p);
                if (ExpandableListView.getPackedPositionType(p) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
                        && !list.isGroupExpanded(group)) {
                    list.performItemClick(list.getChildAt(c), flat, list.getItemIdAtPosition(flat));
                    Host.settle();
                    continue scan;
                } else if (ExpandableListView.getPackedPositionType(p) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    Object project = list.getExpandableListAdapter().getChild(group, ExpandableListView.getPackedPositionChild(p));
                    if (project != null && alias.equals(((Project) project).getAlias())) {
                        return list.getChildAt(c);
                    }
                }
            }
            scrollOn(list, "no project row " + alias);
        }
    }

    /** The list row's swipe-out Submit button: the project's submit form opens. */
    static View openSubmit(MainActivity activity, String alias) {
        projectRow(activity, alias).findViewById(R.id.buttonSubmit).performClick();
        Host.settle();
        return form(activity);
    }

    /** The project details screen's own Submit button: the form opens again. */
    static View reopen(MainActivity activity) {
        click(activity.findViewById(R.id.content_frame), R.id.buttonSubmit);
        return form(activity);
    }

    static void tap(ExpandableListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.settle();
    }

    /** The row titled title: one shown, else the first found scrolling down from the top. */
    static View row(ExpandableListView list, String title) {
        for (boolean fromTop = false; ; fromTop = true) {
            for (int c = 0; c < list.getChildCount(); c++) {
                TextView t = list.getChildAt(c).findViewById(R.id.textViewTitle);
                if (t != null && t.isShown() && title.equals(t.getText().toString())) {
                    return list.getChildAt(c);
                }
            }
            if (!fromTop) {
                list.setSelection(0);
                Host.settle();
            } else {
                scrollOn(list, "no row " + title);
            }
        }
    }

    /** Scrolls the last row shown to the top; fails with message once the list's end is shown. */
    private static void scrollOn(ExpandableListView list, String message) {
        if (list.getLastVisiblePosition() >= list.getCount() - 1) {
            throw new AssertionError(message);
        }
        list.setSelection(Math.max(list.getLastVisiblePosition(), list.getFirstVisiblePosition() + 1));
        Host.settle();
    }

    /** The open submit form of the project details screen, or null. */
    static View form(MainActivity activity) {
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Fragment submit = details.getChildFragmentManager().findFragmentById(R.id.submitContainer);
        return submit instanceof SubmitFragment ? submit.getView() : null;
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    static void typeAnswer(View form, String key, String text) {
        type(form.findViewWithTag(key), R.id.editTextAnswer, text);
    }

    static void choose(View form, String key, int position) {
        ((Spinner) form.findViewWithTag(key).findViewById(R.id.spinnerAnswer)).setSelection(position);
    }

    static String answer(View form, String key) {
        return ((TextView) form.findViewWithTag(key).findViewById(R.id.textViewAnswer)).getText().toString();
    }

    /** Ticks "I have read and agree" and taps the form's Submit (or Save). */
    static void send(View form) {
        ((CheckBox) form.findViewById(R.id.checkBoxAccept)).setChecked(true);
        form.findViewById(R.id.buttonSubmit).performClick();
        Host.settle();
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        Host.settle();
    }

    static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    /** Opens the sliding menu and taps one of its buttons. */
    static void menu(Activity activity, int id) {
        click(activity, R.id.buttonMenu);
        click(activity, id);
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.settle();
    }

    /** Answers the latest activity started for a result, as the other app does. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, resultCode, data);
        Host.settle();
        return request;
    }

    /** Adds n submissions by author to the stub backend's phase (a backlog for paging). */
    static void addSubmissions(StubBackend backend, String phaseCode, String author, boolean withVideo, int n) {
        State state = ReflectionHelpers.getField(backend, "state");
        List<State.Submission> submissions = state.submissions;
        synchronized (backend) {
            for (int i = 1; i <= n; i++) {
                State.Submission x = new State.Submission();
                x.code = phaseCode + "-B" + i;
                x.phaseCode = phaseCode;
                x.author = author;
                x.title = "Backlog " + i;
                x.videoUrl = withVideo ? "/media/backlog.mp4" : null;
                x.submitDate = System.currentTimeMillis() - 86_400_000L * (30 + i);
                submissions.add(x);
            }
        }
    }
}
