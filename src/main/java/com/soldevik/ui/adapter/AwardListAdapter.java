/*
 * Shows award phases as an expandable list, with one group per phase. A phase's children are its
 * winning submissions once it is awarded; otherwise the phase has a single child listing its prize
 * amounts. The details come from JSON stored on each dao Phase, parsed with Gson on first use and
 * kept in a cache, so counting, child lookup and binding share one parsed object.
 * SoldevikHelper.isAwardedPhase on the phase stage is the single test that picks the child count,
 * the child layout, the child view type and the group icon. leftField replaces the per-category
 * group icons with two fixed ones.
 */
package com.soldevik.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.soldevik.R;
import com.soldevik.dao.Phase;
import com.soldevik.model.WinningSubmission;
import com.soldevik.type.ProjectGroup;
import com.soldevik.util.FontHelper;
import com.soldevik.util.SoldevikHelper;
import com.soldevik.util.Utils;

import java.util.HashMap;
import java.util.List;

public class AwardListAdapter extends BaseExpandableListAdapter {

    private Gson gson = Utils.getGsonWithDateDeserializer();
    /**
     * Parsed model per dao phase, filled lazily by parsePhase and never cleared, so each phase's
     * JSON is parsed once for the adapter's lifetime.
     */
    private HashMap<Phase, com.soldevik.model.Phase> cache = new HashMap<Phase, com.soldevik.model.Phase>();
    private LayoutInflater inflater;
    private Context context;
    private List<Phase> phases;
    private int groupLayout;
    /**
     * Two child layouts: the future layout only needs textViewText, while the awarded layout also
     * carries the author, title, award and based-on views.
     */
    private int futureChildLayout;
    private int awardedChildLayout;
    /**
     * When true, group icons ignore the phase category and use the two leftfield drawables.
     */
    private boolean leftField;

    public AwardListAdapter(Context context,
                            List<Phase> phases,
                            int groupLayout,
                            int futureChildLayout,
                            int awardedChildLayout,
                            boolean leftField) {
        this.context = context;
        this.phases = phases;
        this.groupLayout = groupLayout;
        this.futureChildLayout = futureChildLayout;
        this.awardedChildLayout = awardedChildLayout;
        this.leftField = leftField;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return phases.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Phase phase = phases.get(groupPosition);
        // For an awarded phase there is one child per winning submission, so three winners give 3
        // children; any other phase gets exactly one child for its prize list.
        return SoldevikHelper.isAwardedPhase(phase.getPhaseStage()) ? parsePhase(phase).winningSubmissions.length : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return phases.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return parsePhase(phases.get(groupPosition)).winningSubmissions[childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return phases.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IMPORTANT: must be unique
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(groupLayout, parent, false);
        }
        Phase phase = (Phase) getGroup(groupPosition);
        boolean awarded = SoldevikHelper.isAwardedPhase(phase.getPhaseStage());
        TextView textView = (TextView) view.findViewById(R.id.textViewGroup);
        FontHelper.setTypeface(context, textView, Typeface.NORMAL);
        String name;
        if (awarded) {
            // Awarded headings use the plural of the phase name; the heading is the translated
            // stage label, a space, then the name.
            name = SoldevikHelper.convertNounToPlural(phase.getName());
        } else {
            name = phase.getName();
        }
        textView.setText(SoldevikHelper.translateAwardPhaseName(context, phase.getPhaseStage()) + " " + name);
        // This default icon stays when leftField is false and no ProjectGroup's group equals the
        // phase category.
        int resId = R.drawable.ic_award_phase;
        if (!leftField) {
            ProjectGroup[] groups = ProjectGroup.values();
            // The first ProjectGroup whose group matches wins, choosing its awarded or regular
            // icon.
            for (ProjectGroup group : groups) {
                if (group.getGroup().equals(phase.getPhaseCategory())) {
                    if (awarded) {
                        resId = group.getAwardedIconId();
                    } else {
                        resId = group.getIconId();
                    }
                    break;
                }
            }
        } else {
            if (awarded) {
                resId = R.drawable.ic_award_leftfield;
            } else {
                resId = R.drawable.ic_project_list_leftfield;
            }
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Phase phase = (Phase) getGroup(groupPosition);
        boolean awarded = SoldevikHelper.isAwardedPhase(phase.getPhaseStage());
        View view = convertView;
        if (view == null) {
            // getChildType keeps awarded and future children in separate recycling pools, so a
            // recycled convertView always comes from the same layout and its holder has the fields
            // this branch uses.
            view = inflater.inflate(awarded ? awardedChildLayout : futureChildLayout, parent, false);
            // setup ViewHolder
            ViewHolder h = new ViewHolder();
            if (awarded) {
                h.authorImageView = (ImageView) view.findViewById(R.id.imageViewAuthor);
                h.authorTextView = (TextView) view.findViewById(R.id.textViewAuthor);
                FontHelper.setTypeface(context, h.authorTextView, Typeface.NORMAL);
                h.titleTextView = (TextView) view.findViewById(R.id.textViewTitle);
                FontHelper.setTypeface(context, h.titleTextView, Typeface.ITALIC);
                h.awardTextView = (TextView) view.findViewById(R.id.textViewAward);
                FontHelper.setTypeface(context, h.awardTextView, Typeface.NORMAL);
                h.basedOnTextView = (TextView) view.findViewById(R.id.textViewBasedOn);
                FontHelper.setTypeface(context, h.basedOnTextView, Typeface.NORMAL);
            }
            // Both layouts contain textViewText, which holds the submission text for awarded rows
            // and the prize list otherwise.
            h.textTextView = (TextView) view.findViewById(R.id.textViewText);
            FontHelper.setTypeface(context, h.textTextView, Typeface.NORMAL);
            view.setTag(h);
        }
        ViewHolder h = (ViewHolder) view.getTag();
        com.soldevik.model.Phase p = parsePhase(phase);
        if (awarded) {
            WinningSubmission ws = p.winningSubmissions[childPosition];
            // For an empty or null avatar URL, any Picasso load still pending for this recycled
            // ImageView is cancelled so an older image cannot land here, and the no-avatar banner
            // is shown instead.
            if (TextUtils.isEmpty(ws.authorAvatarUrl)) {
                Picasso.with(context).cancelRequest(h.authorImageView);
                h.authorImageView.setImageResource(R.drawable.banner_no_avatar);
            } else {
                Picasso.with(context).load(ws.authorAvatarUrl).placeholder(R.drawable.placeholder_loading).error(R.drawable.placeholder_error).into(h.authorImageView);
            }
            h.authorTextView.setText(Html.fromHtml(ws.authorName));
            h.titleTextView.setText(Html.fromHtml(ws.title));
            h.awardTextView.setText(Html.fromHtml(SoldevikHelper.convertAwardsString(ws.winnings)));
            String basedOnLabel;
            // A count of exactly 1 uses the singular string; any other count, for example 4, is
            // formatted into the plural string.
            if (ws.basedOn == 1) {
                basedOnLabel = context.getString(R.string.one_pitch);
            } else {
                basedOnLabel = context.getString(R.string.n_pitches, ws.basedOn);
            }
            h.basedOnTextView.setText(basedOnLabel);
            // A null textContent becomes an empty string before HTML parsing.
            String text = ws.textContent == null ? "" : ws.textContent;
            h.textTextView.setText(Html.fromHtml(text));
        } else {
            StringBuilder builder = new StringBuilder();
            // Numbers prize amounts from 1, one per line: the amounts {500, 250} give "1. $500\n2.
            // $250\n".
            for (int i = 0; i < p.award.prizeAmounts.length; i++) {
                builder.append(i + 1).append(". $").append(p.award.prizeAmounts[i]).append('\n');
            }
            h.textTextView.setText(builder.toString());
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Returns 1 for an awarded phase and 0 otherwise; both values stay below
        // getChildTypeCount's 2.
        return SoldevikHelper.isAwardedPhase(((Phase) getGroup(groupPosition)).getPhaseStage()) ? 1 : 0;
    }

    private static class ViewHolder {
        public ImageView authorImageView;
        public TextView authorTextView;
        public TextView titleTextView;
        public TextView awardTextView;
        public TextView basedOnTextView;
        public TextView textTextView;
    }

    /**
     * Looks the dao phase up in the cache and parses its JSON only on a miss, storing the result
     * under that phase.
     */
    private com.soldevik.model.Phase parsePhase(Phase phase) {
        com.soldevik.model.Phase p = cache.get(phase);
        if (p == null) {
            p = gson.fromJson(phase.getJson(), com.soldevik.model.Phase.class);
            cache.put(phase, p);
        }
        return p;
    }

}
