/*
 * Entity for one PROJECT_ASSET row. ProjectAssetDao fills its fields and, when it attaches the
 * entity, gives it a DaoSession so delete can act on the row. Unlike Phase it keeps no
 * resolved-key record for its project link; setProject just stores the object and copies its id
 * into projectId.
 */
package com.soldevik.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PROJECT_ASSET.
 */
public class ProjectAsset {

    private Long id;
    private String description;
    private String url;
    private String type;
    private boolean forMobile;
    private Long projectId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ProjectAssetDao myDao;

    private Project project;

    public ProjectAsset() {
    }

    public ProjectAsset(Long id) {
        this.id = id;
    }

    public ProjectAsset(Long id, String description, String url, String type, boolean forMobile, Long projectId) {
        this.id = id;
        this.description = description;
        this.url = url;
        this.type = type;
        this.forMobile = forMobile;
        this.projectId = projectId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session clears myDao too, after which delete throws DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getProjectAssetDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getForMobile() {
        return forMobile;
    }

    public void setForMobile(boolean forMobile) {
        this.forMobile = forMobile;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public void setProject(Project project) {
        synchronized (this) {
            this.project = project;
            // projectId is copied from the given project, so a null project, or one not yet
            // inserted, leaves it null; both fields change together under this object's lock.
            projectId = project == null ? null : project.getId();
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession, so an unattached ProjectAsset cannot delete
        // itself.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
