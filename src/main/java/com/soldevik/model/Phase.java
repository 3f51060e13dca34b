/*
 * Response describing one phase: identifiers, flags, submission and text-length limits, an Award,
 * and arrays of winning submissions and submission attributes.
 */
package com.soldevik.model;

public class Phase extends Response{
    public String code;

    public String name;
    public String projectAlias;
    public String phaseStage;
    public String displayName;
    public String submissionUploadComponent;
    public String basePhaseCode;
    public String phaseCategory;

    public boolean communityActive;
    public boolean canSubmit;
    public boolean wildcardsEnabled;

    public int submissionLimit;
    public int maxTextLength;

    public Award award;
    public WinningSubmission[] winningSubmissions;
    public SubmissionAttribute[] submissionAttributes;

    /**
     * Transient, so Java serialization and Gson's default settings skip it; code must set it.
     */
    public transient String json;
}
