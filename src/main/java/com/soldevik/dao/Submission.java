/*
 * Holds one row of the SUBMISSION table as plain fields. There is no validation and no shared
 * state. SubmissionDao builds instances from cursor rows, either with the 26-argument constructor
 * or by calling the setters on an existing object. It reads the getters back when binding insert
 * and update statements. The id is a nullable Long, so a new object can be inserted without a key
 * and have the row id written back afterwards. The primitive fields can never be null, and they
 * map to columns declared NOT NULL.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table SUBMISSION.
 */
public class Submission {

    /**
     * Null until the row exists; SubmissionDao.updateKeyAfterInsert sets it to the SQLite row id
     * after an insert, so later updates and deletes of this object find the same row.
     */
    private Long id;
    private String sponsorLogoUrl;
    /**
     * Persisted as milliseconds since the epoch in an INTEGER column; a null date becomes SQL
     * NULL, not zero.
     */
    private java.util.Date submitDate;
    private java.util.Date phaseSubmissionEndDate;
    private String phaseCode;
    private String phaseName;
    private String phaseCategory;
    private String thumbnail;
    private String videoUrl;
    private String title;
    private String text;
    /**
     * Stored in a REAL NOT NULL column; an object made with the no-argument constructor writes 0.0
     * here, since a primitive has no null.
     */
    private double points;
    private int award;
    private String status;
    private String projectAlias;
    private String code;
    private String attributesString;
    /**
     * Written as 1 or 0 and read back as true for any non-zero value in the column.
     */
    private boolean active;
    private boolean deleted;
    private String avatarPath;
    private String fullName;
    private int cacheType;
    private int tag;
    private int tag2;
    private String baseSubmissionCode;
    private String contestType;

    public Submission() {
    }

    /**
     * Every other field keeps its Java default (null, 0, 0.0 or false), so inserting such an
     * object stores zeros and false in the NOT NULL columns.
     */
    public Submission(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches column indexes 0 to 25 used by SubmissionDao.readEntity; swapping
     * two parameters of the same type, such as tag and tag2 or title and text, would still compile
     * but would silently store each value in the other field.
     */
    public Submission(Long id, String sponsorLogoUrl, java.util.Date submitDate, java.util.Date phaseSubmissionEndDate, String phaseCode, String phaseName, String phaseCategory, String thumbnail, String videoUrl, String title, String text, double points, int award, String status, String projectAlias, String code, String attributesString, boolean active, boolean deleted, String avatarPath, String fullName, int cacheType, int tag, int tag2, String baseSubmissionCode, String contestType) {
        this.id = id;
        this.sponsorLogoUrl = sponsorLogoUrl;
        this.submitDate = submitDate;
        this.phaseSubmissionEndDate = phaseSubmissionEndDate;
        this.phaseCode = phaseCode;
        this.phaseName = phaseName;
        this.phaseCategory = phaseCategory;
        this.thumbnail = thumbnail;
        this.videoUrl = videoUrl;
        this.title = title;
        this.text = text;
        this.points = points;
        this.award = award;
        this.status = status;
        this.projectAlias = projectAlias;
        this.code = code;
        this.attributesString = attributesString;
        this.active = active;
        this.deleted = deleted;
        this.avatarPath = avatarPath;
        this.fullName = fullName;
        this.cacheType = cacheType;
        this.tag = tag;
        this.tag2 = tag2;
        this.baseSubmissionCode = baseSubmissionCode;
        this.contestType = contestType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSponsorLogoUrl() {
        return sponsorLogoUrl;
    }

    public void setSponsorLogoUrl(String sponsorLogoUrl) {
        this.sponsorLogoUrl = sponsorLogoUrl;
    }

    /**
     * Returns the stored Date object itself, so changing it through the caller also changes this
     * entity's value before the next save.
     */
    public java.util.Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(java.util.Date submitDate) {
        this.submitDate = submitDate;
    }

    public java.util.Date getPhaseSubmissionEndDate() {
        return phaseSubmissionEndDate;
    }

    public void setPhaseSubmissionEndDate(java.util.Date phaseSubmissionEndDate) {
        this.phaseSubmissionEndDate = phaseSubmissionEndDate;
    }

    public String getPhaseCode() {
        return phaseCode;
    }

    public void setPhaseCode(String phaseCode) {
        this.phaseCode = phaseCode;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public void setPhaseName(String phaseName) {
        this.phaseName = phaseName;
    }

    public String getPhaseCategory() {
        return phaseCategory;
    }

    public void setPhaseCategory(String phaseCategory) {
        this.phaseCategory = phaseCategory;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public int getAward() {
        return award;
    }

    public void setAward(int award) {
        this.award = award;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProjectAlias() {
        return projectAlias;
    }

    public void setProjectAlias(String projectAlias) {
        this.projectAlias = projectAlias;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAttributesString() {
        return attributesString;
    }

    public void setAttributesString(String attributesString) {
        this.attributesString = attributesString;
    }

    /**
     * Uses the get prefix rather than is; SubmissionDao.bindValues calls getActive and getDeleted
     * by these names.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag2() {
        return tag2;
    }

    public void setTag2(int tag2) {
        this.tag2 = tag2;
    }

    public String getBaseSubmissionCode() {
        return baseSubmissionCode;
    }

    public void setBaseSubmissionCode(String baseSubmissionCode) {
        this.baseSubmissionCode = baseSubmissionCode;
    }

    public String getContestType() {
        return contestType;
    }

    public void setContestType(String contestType) {
        this.contestType = contestType;
    }

}
