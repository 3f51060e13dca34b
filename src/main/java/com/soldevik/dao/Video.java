package com.soldevik.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table VIDEO.
 */
public class Video {

    private Long id;
    private String code;
    private String title;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient VideoDao myDao;

    private List<Segment> segments;

    public Video() {
    }

    public Video(Long id) {
        this.id = id;
    }

    public Video(Long id, String code, String title) {
        this.id = id;
        this.code = code;
        this.title = title;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getVideoDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Segment> getSegments() {
        if (segments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SegmentDao targetDao = daoSession.getSegmentDao();
            List<Segment> segmentsNew = targetDao._queryVideo_Segments(id);
            synchronized (this) {
                if (segments == null) {
                    segments = segmentsNew;
                }
            }
        }
        return segments;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSegments() {
        segments = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}
