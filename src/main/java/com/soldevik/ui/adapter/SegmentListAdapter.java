/*
 * Feeds a ListView with one row per video segment, showing its index, a thumbnail, its length and
 * a collapsible panel where the user picks the transition type and duration. getView binds a
 * recycled row through its ViewHolder and stores the segment and position as view tags. The row's
 * listeners are created once per inflated row, so the tags make them act on whatever segment the
 * row currently shows. checkTransitionConstraints corrects choices that the neighbouring lengths
 * no longer allow, and edits write straight into the Segment objects and are reported through
 * OnTransitionChangedListener. Row ids come from mIdMap rather than positions, so reordering
 * through swapElements keeps each segment's id and the expanded row.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.soldevik.R;
import com.soldevik.SoldevikContentProvider;
import com.soldevik.model.Segment;
import com.soldevik.type.TransitionType;
import com.soldevik.util.FontHelper;

import java.util.HashMap;
import java.util.List;

public class SegmentListAdapter extends BaseAdapter implements SwapAdapter<Segment> {

    /**
     * Maps each segment to the index it had when added; swapElements leaves it alone, so this
     * value is the segment's stable id after reordering, e.g. a segment added third keeps id 2
     * wherever it moves.
     */
    private HashMap<Segment, Integer> mIdMap = new HashMap<>();

    private static final int INVALID_ID = -1;

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; addElement and swapElements change it in place, and
     * transition edits mutate its Segment objects.
     */
    private List<Segment> segments;
    private OnTransitionChangedListener onTransitionChangedListener;

    /**
     * Stable id of the one row whose transition panel is open, or -1 when none; since there is a
     * single field, opening a row closes any other on the next bind.
     */
    private long openedItemId = -1;

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Seeds ids with the initial order, so segment i starts with id i.
     */
    public SegmentListAdapter(Context context, List<Segment> segments) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.segments = segments;
        for (int i = 0; i < segments.size(); ++i) {
            mIdMap.put(segments.get(i), i);
        }
    }

    @Override
    public void addElement(Segment element) {
        // The new segment's id is the old list size, which no existing id uses as long as segments
        // enter only here and through the constructor.
        this.segments.add(element);
        mIdMap.put(segments.get(segments.size() - 1), segments.size() - 1);
    }

    @Override
    public int getCount() {
        return segments.size();
    }

    @Override
    public Segment getItem(int position) {
        return segments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // mIdMap.size() matches the list size while every segment came through the constructor or
        // addElement; positions outside it get INVALID_ID.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Segment item = getItem(position);
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        // True holds because ids come from mIdMap, which swaps never change.
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row builds its holder and listeners; recycled rows reuse them,
        // so the listeners read the current segment from tags instead of capturing a position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sequence_item, parent, false);
            final ViewHolder h = new ViewHolder();
            h.mainContent = convertView.findViewById(R.id.mainContent);
            h.positionTextView = (TextView) convertView.findViewById(R.id.textViewPosition);
            FontHelper.setTypeface(context, h.positionTextView, Typeface.NORMAL);
            h.thumbnailImageView = (ImageView) convertView.findViewById(R.id.imageViewThumbnail);
            h.lengthTextView = (TextView) convertView.findViewById(R.id.textViewLength);
            FontHelper.setTypeface(context, h.lengthTextView, Typeface.NORMAL);
            h.expandTransitionButton = (Button) convertView.findViewById(R.id.buttonExpandTransition);
            FontHelper.setTypeface(context, h.expandTransitionButton, Typeface.NORMAL);
            h.expandableTransitionContent = convertView.findViewById(R.id.expandableContent);
            // empty listener consumes click events on the expanded content
            h.expandableTransitionContent.setOnClickListener(emptyClickListener);
            h.expandTransitionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel's current visibility, not openedItemId, decides whether this click
                    // opens or closes it.
                    boolean open = h.expandableTransitionContent.getVisibility() == View.VISIBLE;
                    int drawable;
                    h.expandableTransitionContent.setVisibility(open ? View.GONE : View.VISIBLE);
                    if (open) {
                        drawable = R.drawable.ic_white_arrow_down;
                    } else {
                        drawable = R.drawable.ic_white_arrow_up;
                    }
                    h.expandTransitionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

                    // When expanding, remember the item so it stays expanded
                    if (open) {
                        openedItemId = -1;
                    } else {
                        Segment item = (Segment) h.expandTransitionButton.getTag();
                        openedItemId = mIdMap.get(item);
                        // Rebinding lets every other row compare against the new openedItemId and
                        // collapse its panel.
                        notifyDataSetChanged();
                    }
                }
            });
            h.transitionTypeRadioGroup = (RadioGroup) convertView.findViewById(R.id.transitionTypeContainer);
            h.transitionTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The segment comes from the button's tag and the position from the duration
                    // group's tag, both set in getView.
                    Segment item = (Segment) h.expandTransitionButton.getTag();
                    int pos = (Integer) h.transitionDurationRadioGroup.getTag();
                    switch (checkedId) {
                        case R.id.buttonNone:
                            item.transitionType = TransitionType.NONE.transitionValue;
                            h.selectedTransitionImageView.setImageResource(R.drawable.ic_transition_none_normal);
                            break;
                        case R.id.buttonFade:
                            item.transitionType = TransitionType.FADE.transitionValue;
                            h.selectedTransitionImageView.setImageResource(R.drawable.ic_transition_fade_normal);
                            break;
                        case R.id.buttonDissolve:
                            item.transitionType = TransitionType.CROSSFADE.transitionValue;
                            h.selectedTransitionImageView.setImageResource(R.drawable.ic_transition_dissolve_normal);
                            break;
                    }
                    // If the new type forced a different duration, the duration group is
                    // re-checked, which fires its listener when the selected button actually
                    // changes.
                    if (checkTransitionConstraints(pos, h)) {
                        checkTransitionDurationRadioButton(item, h);
                    }
                    updateExpandTransitionButtonText(h.expandTransitionButton, item, pos);
                    notifyTransitionChanged();
                }
            });
            h.noneButton = (RadioButton) convertView.findViewById(R.id.buttonNone);
            h.fadeButton = (RadioButton) convertView.findViewById(R.id.buttonFade);
            h.dissolveButton = (RadioButton) convertView.findViewById(R.id.buttonDissolve);
            h.transitionDurationRadioGroup = (RadioGroup) convertView.findViewById(R.id.transitionDurationsContainer);
            h.transitionDurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Segment item = (Segment) h.expandTransitionButton.getTag();
                    int pos = (Integer) h.transitionDurationRadioGroup.getTag();
                    switch (checkedId) {
                        case R.id.buttonFast:
                            // Values are milliseconds; only 500, 1000 and 2000 are offered,
                            // matching checkTransitionDurationRadioButton and
                            // checkTransitionConstraints.
                            item.transitionDuration = 500;
                            break;
                        case R.id.buttonMedium:
                            item.transitionDuration = 1000;
                            break;
                        case R.id.buttonSlow:
                            item.transitionDuration = 2000;
                            break;
                    }
                    updateExpandTransitionButtonText(h.expandTransitionButton, item, pos);
                    notifyTransitionChanged();
                }
            });
            h.fastButton = (RadioButton) convertView.findViewById(R.id.buttonFast);
            FontHelper.setTypeface(context, h.fastButton, Typeface.NORMAL);
            h.mediumButton = (RadioButton) convertView.findViewById(R.id.buttonMedium);
            FontHelper.setTypeface(context, h.mediumButton, Typeface.NORMAL);
            h.slowButton = (RadioButton) convertView.findViewById(R.id.buttonSlow);
            FontHelper.setTypeface(context, h.slowButton, Typeface.NORMAL);
            h.selectedTransitionImageView = (ImageView) convertView.findViewById(R.id.imageViewSelectedTransition);
            convertView.setTag(h);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Numbering starts at 0, so the first row reads "0.".
        holder.positionTextView.setText(String.valueOf(position) + ".");

        Segment item = getItem(position);
        // The thumbnail frame is taken at half the total duration but no later than 1000, e.g.
        // 1200 gives 600 and 5000 gives 1000.
        long thumbnailTime = Math.min(1000, item.totalDuration / 2);
        if (!TextUtils.isEmpty(item.filename)) {
            Uri uri = SoldevikContentProvider.getThumbnailUri(item.filename, 300, thumbnailTime, item.rotate);
            Picasso.with(context).load(uri).placeholder(R.drawable.placeholder_loading).
                    error(R.drawable.placeholder_error).into(holder.thumbnailImageView);
            holder.mainContent.setVisibility(View.VISIBLE);
            // A focusable child keeps a ListView row from taking item clicks, so the button is
            // focusable only in rows without a file.
            holder.expandTransitionButton.setFocusable(false);
        } else {
            // Hide everything but the expand transition button
            holder.mainContent.setVisibility(View.GONE);
            holder.expandTransitionButton.setFocusable(true);
        }
        holder.expandTransitionButton.setTag(item);
        holder.expandTransitionButton.setText(TransitionType.findByValue(item.transitionType).
                transitionNameResId);

        // The trimmed span in milliseconds is shown in seconds, e.g. 2500 to 7000 gives 4.5.
        long duration = item.endTimeMillis - item.startTimeMillis;
        holder.lengthTextView.setText(context.getString(R.string.video_duration,
                duration / 1000.0f));

        // Corrections made while binding are reported so the listener sees the adjusted type or
        // duration.
        if (checkTransitionConstraints(position, holder)) {
            notifyTransitionChanged();
        }

        // Set before the check calls below because RadioGroup.check can fire the listeners, which
        // read this tag and the button's segment tag.
        holder.transitionDurationRadioGroup.setTag(position);

        // Labels use the same divider as updateExpandTransitionButtonText, so 500 reads 0.5 in a
        // middle row and 0.25 in an end row.
        float divider = getDivider(position);
        holder.fastButton.setText(context.getString(R.string.transition_duration, 500 / divider));
        holder.mediumButton.setText(context.getString(R.string.transition_duration, 1000 / divider));
        holder.slowButton.setText(context.getString(R.string.transition_duration, 2000 / divider));

        checkTransitionDurationRadioButton(item, holder);
        checkTransitionTypeRadioButton(item, holder);
        updateExpandTransitionButtonText(holder.expandTransitionButton, item, position);

        int drawable;
        // The comparison is by stable id, so the open panel follows its segment across swaps.
        if (openedItemId == getItemId(position)) {
            holder.expandableTransitionContent.setVisibility(View.VISIBLE);
            drawable = R.drawable.ic_white_arrow_up;
        } else {
            holder.expandableTransitionContent.setVisibility(View.GONE);
            drawable = R.drawable.ic_white_arrow_down;
        }
        holder.expandTransitionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        return convertView;
    }

    /**
     * Any duration other than the three offered clears the selection with check(-1); the listener
     * then matches no case but still refreshes the text.
     */
    private void checkTransitionDurationRadioButton(Segment segment, ViewHolder holder) {
        switch (segment.transitionDuration) {
            case 500:
                holder.transitionDurationRadioGroup.check(R.id.buttonFast);
                break;
            case 1000:
                holder.transitionDurationRadioGroup.check(R.id.buttonMedium);
                break;
            case 2000:
                holder.transitionDurationRadioGroup.check(R.id.buttonSlow);
                break;
            default:
                holder.transitionDurationRadioGroup.check(-1);
                break;
        }
    }

    /**
     * Aligns the radio selection with the stored type; when the selection changes, the group's
     * listener reapplies the icon and the constraints.
     */
    private void checkTransitionTypeRadioButton(Segment segment, ViewHolder holder) {
        TransitionType type = TransitionType.findByValue(segment.transitionType);
        switch (type) {
            case NONE:
                holder.transitionTypeRadioGroup.check(R.id.buttonNone);
                break;
            case FADE:
                holder.transitionTypeRadioGroup.check(R.id.buttonFade);
                break;
            case CROSSFADE:
                holder.transitionTypeRadioGroup.check(R.id.buttonDissolve);
                break;
        }

    }

    /**
     * Corrects the segment's transition to fit the available time, enables only the fitting
     * buttons and returns true when it changed the segment. The time is the shorter of this and
     * the next segment, the next alone for a segment without a file, or its own length for the
     * last row; crossfade halves it. Example: lengths 3000 and 1500 with CROSSFADE give 750, so
     * the duration becomes 500 and slow and medium are disabled.
     */
    private boolean checkTransitionConstraints(int position, ViewHolder holder) {
        boolean changed = false;
        Segment segment = segments.get(position);
        TransitionType segmentTransitionType = TransitionType.findByValue(segment.transitionType);

        boolean enabled = segmentTransitionType != TransitionType.NONE;
        if (enabled) {
            // With a real transition, a duration outside the three offered snaps to 1000.
            if (segment.transitionDuration != 500 &&
                    segment.transitionDuration != 1000 && segment.transitionDuration != 2000) {
                segment.transitionDuration = 1000;
                changed = true;
            }
        }
        int duration = segment.endTimeMillis - segment.startTimeMillis;
        if (position < segments.size() - 1) {
            int nextVideoDuration = segments.get(position + 1).endTimeMillis -
                    segments.get(position + 1).startTimeMillis;
            duration = Math.min(duration, nextVideoDuration);

            // Segments without a file use the next segment's duration
            if (TextUtils.isEmpty(segment.filename)) {
                duration = nextVideoDuration;
            }
        }
        // The unhalved time is kept so dissolve availability does not depend on whether crossfade
        // is already chosen.
        int minVideoDuration = duration;
        holder.fadeButton.setEnabled(true);
        holder.dissolveButton.setEnabled(true);
        holder.slowButton.setEnabled(enabled);
        holder.mediumButton.setEnabled(enabled);
        holder.fastButton.setEnabled(enabled);

        // For crossfade, the duration is shared between the current and the next segment
        if (segmentTransitionType == TransitionType.CROSSFADE) {
            duration /= 2;
        }
        // Under 500 no offered duration fits, so the type drops to NONE and fade and dissolve are
        // disabled.
        if (duration < 500) {
            if (segmentTransitionType != TransitionType.NONE) {
                segmentTransitionType = TransitionType.NONE;
                changed = true;
            }
            holder.fadeButton.setEnabled(false);
            holder.dissolveButton.setEnabled(false);
        } else if (duration < 1000) {
            // Set even when the type is NONE, since only the available time decides this.
            if (segment.transitionDuration != 500) {
                segment.transitionDuration = 500;
                changed = true;
            }
            holder.slowButton.setEnabled(false);
            holder.mediumButton.setEnabled(false);
        } else if (duration < 2000) {
            if (segment.transitionDuration == 2000) {
                segment.transitionDuration = 1000;
                changed = true;
            }
            holder.slowButton.setEnabled(false);
        }
        // Dissolve needs half of the unhalved time to reach 500, e.g. 900 leaves 450 and disables
        // it.
        if (minVideoDuration / 2 < 500) {
            holder.dissolveButton.setEnabled(false);
        }

        // The first and last rows cannot crossfade, so CROSSFADE falls back to FADE there.
        if (position == 0 || position == segments.size() - 1) {
            if (segmentTransitionType == TransitionType.CROSSFADE) {
                segmentTransitionType = TransitionType.FADE;
                changed = true;
            }
            holder.dissolveButton.setEnabled(false);
        }
        // The possibly corrected type is written back even when unchanged.
        segment.transitionType = segmentTransitionType.transitionValue;

        return changed;
    }

    /**
     * Shows only the type name for NONE, otherwise the name with the duration divided by
     * getDivider, e.g. FADE of 1000 reads 1.0 in a middle row and 0.5 in an end row.
     */
    private void updateExpandTransitionButtonText(Button button, Segment item, int position) {
        float divider = getDivider(position);
        TransitionType type = TransitionType.findByValue(item.transitionType);
        Context ctx = button.getContext();
        String string = ctx.getString(type.transitionNameResId);
        if (type != TransitionType.NONE) {
            string = ctx.getString(R.string.transition_description, string,
                    item.transitionDuration / divider);
        }
        button.setText(string);
    }

    private void notifyTransitionChanged() {
        // With no listener set, changes are only stored in the segments.
        if (onTransitionChangedListener != null) {
            onTransitionChangedListener.onTransitionChanged();
        }
    }

    public void setOnTransitionChangedListener(OnTransitionChangedListener onTransitionChangedListener) {
        this.onTransitionChangedListener = onTransitionChangedListener;
    }

    /**
     * Returns the divider used to turn a transition duration in milliseconds into the value shown
     * to the user: 2000 for the first and the last position, 1000 for every other position.
     */
    private float getDivider(int position) {
        boolean videoStartOrEnd = position == 0 || position == segments.size() - 1;
        return videoStartOrEnd ? 2000f : 1000f;
    }

    @Override
    public void swapStarted() {

    }

    @Override
    public void swapElements(int indexOne, int indexTwo) {
        // Only list slots move; mIdMap keeps each segment's id, which the stable ids and
        // openedItemId rely on.
        Segment temp = segments.get(indexOne);
        segments.set(indexOne, segments.get(indexTwo));
        segments.set(indexTwo, temp);
    }

    @Override
    public void swapFinished() {

    }

    /**
     * Called without arguments after a type or duration edit or a constraint correction, so the
     * receiver reads the segments itself.
     */
    public interface OnTransitionChangedListener {
        public void onTransitionChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated row; the expand button and duration group
     * tags carry the bound segment and position.
     */
    private static class ViewHolder {

        public View mainContent;

        public TextView positionTextView;

        public ImageView thumbnailImageView;

        public TextView lengthTextView;

        public Button expandTransitionButton;

        public View expandableTransitionContent;

        public RadioGroup transitionTypeRadioGroup;
        public RadioButton noneButton;
        public RadioButton fadeButton;
        public RadioButton dissolveButton;

        public RadioGroup transitionDurationRadioGroup;
        public RadioButton fastButton;
        public RadioButton mediumButton;
        public RadioButton slowButton;

        public ImageView selectedTransitionImageView;
    }
}
