/*
 * Defines the two submission list modes, each with a request value string, a display name id and
 * an empty-list banner id. UserSubmissionsCommand parcels a mode by its ordinal, so the order of
 * the constants matters.
 */
package com.soldevik.type;

import com.soldevik.R;

public enum SubmissionMode {
    ACTIVE("active", R.string.active_submissions, R.drawable.banner_no_active_submissions),
    PAST("past", R.string.past_submissions, R.drawable.banner_no_past_submissions);

    private final String value;
    private final int displayNameId;
    private final int noDataBannerResId;

    private SubmissionMode(String value, int displayNameId, int noDataBannerResId) {
        this.value = value;
        this.displayNameId = displayNameId;
        this.noDataBannerResId = noDataBannerResId;
    }

    public String getValue() {
        return value;
    }
    
    public int getDisplayNameId() {
        return displayNameId;
    }
    
    public int getNoDataBannerResId() {
        return noDataBannerResId;
    }
}
