/*
 * Response describing one winning submission: title, author details, winnings as a string, an int
 * basedOn and a submit date.
 */
package com.soldevik.model;

import java.util.Date;

public class WinningSubmission extends Response  {
    public String title;
    public String winnings;
    public String authorName;
    public String authorAlias;
    public String authorAvatarUrl;
    public String status;
    public String code;
    public String textContent;

    public int basedOn;

    public Date submitDate;

    public SubmissionAttribute[] submissionAttributes;

    /**
     * Inside this class the name resolves to this nested type rather than the top-level
     * SubmissionAttribute, so the submissionAttributes field holds these: control type, HTML,
     * thumbnail and value URLs instead of keys and limits.
     */
    public static class SubmissionAttribute extends Response {
        public String name;
        public String controlType;
        public String htmlValue;
        public String thumbUrl;
        public String valueUrl;
        public String value;
    }
}
