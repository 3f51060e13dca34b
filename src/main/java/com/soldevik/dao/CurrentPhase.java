/*
 * Holds one CURRENT_PHASE row in memory as sixteen fields with plain getters and setters;
 * CurrentPhaseDao fills it from cursors and reads it back when binding statements.
 */
package com.soldevik.dao;

/** 
 * Entity mapped to table CURRENT_PHASE.
 */
public class CurrentPhase {

    /**
     * Boxed so it can stay null until the first insert, when the DAO writes the SQLite row id back
     * through setId.
     */
    private Long id;
    /**
     * The primitive flags and the int limit cannot be null, which is why their columns are NOT
     * NULL; a new CurrentPhase() holds false and 0 until they are set.
     */
    private boolean canSubmit;
    private String phaseCategory;
    /**
     * Date fields are nullable and are stored as epoch milliseconds, with null kept as SQL NULL.
     */
    private java.util.Date submissionDeadline;
    private boolean phaseCompleted;
    private java.util.Date startDateTime;
    private boolean submissionActive;
    private String phaseStage;
    private java.util.Date submissionOpens;
    private java.util.Date winnersAnnouncedDateTime;
    private java.util.Date plannedStartDateTime;
    private java.util.Date endDateTime;
    private boolean submissionsVisible;
    private String name;
    private String code;
    private int submissionLimit;

    /**
     * Leaves every field at its Java default: null id, strings and dates, false flags and a zero
     * limit.
     */
    public CurrentPhase() {
    }

    /**
     * Only the key is set, and all other fields keep their defaults, as with the no-argument
     * constructor.
     */
    public CurrentPhase(Long id) {
        this.id = id;
    }

    /**
     * Parameter order follows column order, and CurrentPhaseDao.readEntity relies on this when it
     * passes cursor values by position; swapping two parameters of the same type, such as two
     * Dates, would still compile but would silently mix the fields.
     */
    public CurrentPhase(Long id, boolean canSubmit, String phaseCategory, java.util.Date submissionDeadline, boolean phaseCompleted, java.util.Date startDateTime, boolean submissionActive, String phaseStage, java.util.Date submissionOpens, java.util.Date winnersAnnouncedDateTime, java.util.Date plannedStartDateTime, java.util.Date endDateTime, boolean submissionsVisible, String name, String code, int submissionLimit) {
        this.id = id;
        this.canSubmit = canSubmit;
        this.phaseCategory = phaseCategory;
        // Dates are kept by reference, so a caller that later changes the passed Date object also
        // changes this entity.
        this.submissionDeadline = submissionDeadline;
        this.phaseCompleted = phaseCompleted;
        this.startDateTime = startDateTime;
        this.submissionActive = submissionActive;
        this.phaseStage = phaseStage;
        this.submissionOpens = submissionOpens;
        this.winnersAnnouncedDateTime = winnersAnnouncedDateTime;
        this.plannedStartDateTime = plannedStartDateTime;
        this.endDateTime = endDateTime;
        this.submissionsVisible = submissionsVisible;
        this.name = name;
        this.code = code;
        this.submissionLimit = submissionLimit;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Boolean getters use the get prefix, and the DAO calls these exact names when binding.
     */
    public boolean getCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    public String getPhaseCategory() {
        return phaseCategory;
    }

    public void setPhaseCategory(String phaseCategory) {
        this.phaseCategory = phaseCategory;
    }

    public java.util.Date getSubmissionDeadline() {
        return submissionDeadline;
    }

    /**
     * Stores the given Date object itself, not a copy.
     */
    public void setSubmissionDeadline(java.util.Date submissionDeadline) {
        this.submissionDeadline = submissionDeadline;
    }

    public boolean getPhaseCompleted() {
        return phaseCompleted;
    }

    public void setPhaseCompleted(boolean phaseCompleted) {
        this.phaseCompleted = phaseCompleted;
    }

    public java.util.Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(java.util.Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public boolean getSubmissionActive() {
        return submissionActive;
    }

    public void setSubmissionActive(boolean submissionActive) {
        this.submissionActive = submissionActive;
    }

    public String getPhaseStage() {
        return phaseStage;
    }

    public void setPhaseStage(String phaseStage) {
        this.phaseStage = phaseStage;
    }

    public java.util.Date getSubmissionOpens() {
        return submissionOpens;
    }

    public void setSubmissionOpens(java.util.Date submissionOpens) {
        this.submissionOpens = submissionOpens;
    }

    public java.util.Date getWinnersAnnouncedDateTime() {
        return winnersAnnouncedDateTime;
    }

    public void setWinnersAnnouncedDateTime(java.util.Date winnersAnnouncedDateTime) {
        this.winnersAnnouncedDateTime = winnersAnnouncedDateTime;
    }

    public java.util.Date getPlannedStartDateTime() {
        return plannedStartDateTime;
    }

    public void setPlannedStartDateTime(java.util.Date plannedStartDateTime) {
        this.plannedStartDateTime = plannedStartDateTime;
    }

    public java.util.Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(java.util.Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean getSubmissionsVisible() {
        return submissionsVisible;
    }

    public void setSubmissionsVisible(boolean submissionsVisible) {
        this.submissionsVisible = submissionsVisible;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Zero is what the field holds when it was never set, so a stored 0 cannot be told apart from
     * an unset limit.
     */
    public int getSubmissionLimit() {
        return submissionLimit;
    }

    public void setSubmissionLimit(int submissionLimit) {
        this.submissionLimit = submissionLimit;
    }

}
