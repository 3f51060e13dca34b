/*
 * Holds one SEGMENT row: a file name, a transition type, timing fields, bumper and mute flags,
 * rotation, video size and the id of the Video it belongs to. SegmentDao fills it, and when that
 * DAO attaches it, the DAO calls __setDaoSession. From then on delete and update pass the entity
 * to SegmentDao; before that they throw DaoException. setVideo keeps the cached video and the
 * videoId foreign key in step.
 */
package com.soldevik.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SEGMENT.
 */
public class Segment {

    private Long id;
    private String filename;
    private String transitionType;
    private int startTimeMillis;
    private int endTimeMillis;
    private int totalDuration;
    private int transitionDuration;
    private boolean bumper;
    private boolean mute;
    private int rotate;
    private int videoWidth;
    private int videoHeight;
    /**
     * Foreign key to the owning Video row; nullable, and the only part of the relation persisted,
     * in VIDEO_ID.
     */
    private Long videoId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SegmentDao myDao;

    /**
     * Video object cached by setVideo; it is not a column, only videoId is stored.
     */
    private Video video;

    public Segment() {
    }

    public Segment(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the SEGMENT column order, which SegmentDao.readEntity relies on when
     * it passes cursor values positionally.
     */
    public Segment(Long id, String filename, String transitionType, int startTimeMillis, int endTimeMillis, int totalDuration, int transitionDuration, boolean bumper, boolean mute, int rotate, int videoWidth, int videoHeight, Long videoId) {
        this.id = id;
        this.filename = filename;
        this.transitionType = transitionType;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.totalDuration = totalDuration;
        this.transitionDuration = transitionDuration;
        this.bumper = bumper;
        this.mute = mute;
        this.rotate = rotate;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoId = videoId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete and update throw until a session is
        // set again.
        myDao = daoSession != null ? daoSession.getSegmentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(String transitionType) {
        this.transitionType = transitionType;
    }

    public int getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(int startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public int getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(int endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    public boolean getBumper() {
        return bumper;
    }

    public void setBumper(boolean bumper) {
        this.bumper = bumper;
    }

    public boolean getMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public Long getVideoId() {
        return videoId;
    }

    public void setVideoId(Long videoId) {
        this.videoId = videoId;
    }

    public void setVideo(Video video) {
        synchronized (this) {
            this.video = video;
            // Both fields change under the entity's lock, so code synchronizing on this object
            // never sees them out of step. Passing null clears the foreign key, and a Video
            // without an id also sets videoId to null.
            videoId = video == null ? null : video.getId();
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao stays null until __setDaoSession has been called with a session, e.g. for a
        // Segment created with new and never inserted.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Same guard as delete; once attached, update writes this object's fields back to the row
        // with its id.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
