/*
 * Enumerates the project list categories. Each constant carries a group string, its ProjectType,
 * and resource ids for the display name, list icon, awarded icon and empty-list banner. A tag
 * string is derived once per constant in the constructor from the type and the group.
 */
package com.soldevik.type;

import com.soldevik.R;

public enum ProjectGroup {
    IDEA("idea", ProjectType.REGULAR,
            R.string.project_list_ideas, R.drawable.ic_project_list_idea, R.drawable.ic_award_idea,
            R.drawable.banner_no_idea_projects),
    PITCH("pitch", ProjectType.REGULAR, R.string.project_list_pitches,
            R.drawable.ic_project_list_pitch, R.drawable.ic_award_pitch, R.drawable.banner_no_pitch_projects),
    VIDEO("video", ProjectType.REGULAR,
            R.string.project_list_videos, R.drawable.ic_project_list_video, R.drawable.ic_award_video,
            R.drawable.banner_no_video_projects),
    /**
     * The group string "all" differs from the pattern of the other constants, and this constant
     * reuses the video award icon.
     */
    INSTANT("all", ProjectType.SOLDEVIK_INSTANT,
            R.string.project_list_reeltime, R.drawable.ic_project_list_instant,
            R.drawable.ic_award_video, R.drawable.banner_no_reeltime_projects);

    private final String group;
    private final ProjectType projectType;
    private final int displayNameId;
    private final int iconId;
    private final int awardedIconId;
    private final int noDataBannerResId;
    private final String tagSection;

    /**
     * The tagSection is computed here after projectType and group are assigned, so it depends on
     * both fields already being set.
     */
    private ProjectGroup(String group, ProjectType type, int displayNameId, int iconId,
            int awardedIconId, int noDataBannerResId) {
        this.group = group;
        this.projectType = type;
        this.displayNameId = displayNameId;
        this.iconId = iconId;
        this.awardedIconId = awardedIconId;
        this.noDataBannerResId = noDataBannerResId;
        // This uses the enum constant's name, not paramName. The results are "REGULAR - idea" for
        // IDEA and "SOLDEVIK_INSTANT - all" for INSTANT.
        this.tagSection = this.projectType + " - " + this.group;
    }

    public String getGroup() {
        return this.group;
    }

    public ProjectType getProjectType() {
        return this.projectType;
    }

    public int getDisplayNameId() {
        return this.displayNameId;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getAwardedIconId() {
        return this.awardedIconId;
    }

    public int getNoDataBannerResId() {
        return this.noDataBannerResId;
    }

    /**
     * Returns the string precomputed in the constructor, not a new one built on each call.
     */
    public String getTagSection() {
        return this.tagSection;
    }
}
