/*
 * Holds one phase's state as plain fields: text identifiers, boolean flags about completion and
 * submission, an int submission limit, and Date values for planned and actual milestones. It does
 * not extend Response, so it carries no error field.
 */
package com.soldevik.model;

import java.util.Date;

public class CurrentPhase {
    public String name;
    public String code;
    public String phaseCategory;
    public String phaseStage;

    public boolean phaseCompleted;
    public boolean submissionsVisible;
    public boolean submissionActive;
    public boolean canSubmit;

    public int submissionLimit;

    public Date startDateTime;
    public Date plannedStartDateTime;
    public Date endDateTime;
    public Date submissionOpens;
    public Date submissionDeadline;
    public Date winnersAnnouncedDateTime;
}
