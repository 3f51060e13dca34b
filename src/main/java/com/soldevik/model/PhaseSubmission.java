/*
 * Response describing one submission to a phase: text fields, deleted and active flags, an int
 * award, double points, submit and phase end dates, the author as a UserResponse, and its
 * attribute array.
 */
package com.soldevik.model;

import java.util.Date;

public class PhaseSubmission extends Response{
    public String code;

    public String phaseCode;
    public String phaseCategory;
    public String phaseName;
    public String projectAlias;
    public String text;
    public String title;
    public String thumbnail;
    public String baseSubmissionCode;
    public String contestType;
    public String videoUrl;
    public String status;
    public String sponsorLogoUrl;

    public boolean deleted;
    public boolean active;

    public int award;

    public double points;

    public Date phaseSubmissionEndDate;
    public Date submitDate;

    public UserResponse author;
    public SubmissionAttribute[] attributes;

    /**
     * These three transient fields are skipped by Java serialization and by Gson's defaults, so
     * they stay null unless code fills them.
     */
    public transient String fullName;
    public transient String avatarPath;
    public transient String attributesString;
}
