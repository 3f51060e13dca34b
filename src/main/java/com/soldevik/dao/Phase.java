/*
 * Entity for one PHASE row that, besides its column fields, can reach its Project and delete
 * itself once PhaseDao attaches a DaoSession through __setDaoSession. The project link is held
 * three ways: projectId is the stored foreign key, project caches the loaded Project, and
 * project__resolvedKey records which id that cache belongs to. getProject reloads whenever the
 * stored and resolved ids differ, and setProject updates all three together under the object's
 * lock.
 */
package com.soldevik.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PHASE.
 */
public class Phase {

    private Long id;
    private String code;
    private String name;
    private String projectAlias;
    private String phaseStage;
    private String displayName;
    private String submissionUploadComponent;
    private String basePhaseCode;
    private String phaseCategory;
    private boolean communityActive;
    private boolean canSubmit;
    private boolean wildcardsEnabled;
    private int submissionLimit;
    private int maxTextLength;
    private String json;
    /**
     * Foreign key written to PROJECT_ID; changing it with setProjectId leaves the cached project
     * in place, but getProject sees the mismatch on its next call and reloads.
     */
    private Long projectId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PhaseDao myDao;

    private Project project;
    /**
     * Id for which project was last loaded or set; null means nothing has been resolved yet.
     */
    private Long project__resolvedKey;

    public Phase() {
    }

    public Phase(Long id) {
        this.id = id;
    }

    public Phase(Long id, String code, String name, String projectAlias, String phaseStage, String displayName, String submissionUploadComponent, String basePhaseCode, String phaseCategory, boolean communityActive, boolean canSubmit, boolean wildcardsEnabled, int submissionLimit, int maxTextLength, String json, Long projectId) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.projectAlias = projectAlias;
        this.phaseStage = phaseStage;
        this.displayName = displayName;
        this.submissionUploadComponent = submissionUploadComponent;
        this.basePhaseCode = basePhaseCode;
        this.phaseCategory = phaseCategory;
        this.communityActive = communityActive;
        this.canSubmit = canSubmit;
        this.wildcardsEnabled = wildcardsEnabled;
        this.submissionLimit = submissionLimit;
        this.maxTextLength = maxTextLength;
        this.json = json;
        this.projectId = projectId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // A null session also clears myDao, leaving the entity detached so delete and any needed
        // project load throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPhaseDao() : null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectAlias() {
        return projectAlias;
    }

    public void setProjectAlias(String projectAlias) {
        this.projectAlias = projectAlias;
    }

    public String getPhaseStage() {
        return phaseStage;
    }

    public void setPhaseStage(String phaseStage) {
        this.phaseStage = phaseStage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSubmissionUploadComponent() {
        return submissionUploadComponent;
    }

    public void setSubmissionUploadComponent(String submissionUploadComponent) {
        this.submissionUploadComponent = submissionUploadComponent;
    }

    public String getBasePhaseCode() {
        return basePhaseCode;
    }

    public void setBasePhaseCode(String basePhaseCode) {
        this.basePhaseCode = basePhaseCode;
    }

    public String getPhaseCategory() {
        return phaseCategory;
    }

    public void setPhaseCategory(String phaseCategory) {
        this.phaseCategory = phaseCategory;
    }

    public boolean getCommunityActive() {
        return communityActive;
    }

    public void setCommunityActive(boolean communityActive) {
        this.communityActive = communityActive;
    }

    public boolean getCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    public boolean getWildcardsEnabled() {
        return wildcardsEnabled;
    }

    public void setWildcardsEnabled(boolean wildcardsEnabled) {
        this.wildcardsEnabled = wildcardsEnabled;
    }

    public int getSubmissionLimit() {
        return submissionLimit;
    }

    public void setSubmissionLimit(int submissionLimit) {
        this.submissionLimit = submissionLimit;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public void setMaxTextLength(int maxTextLength) {
        this.maxTextLength = maxTextLength;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /** To-one relationship, resolved on first access. */
    public Project getProject() {
        // Example: with projectId 7 and project__resolvedKey 7 the cached project is returned with
        // no query; after setProjectId(9) the keys differ and Project 9 is loaded. With a null
        // projectId the resolved key stays null, so the lookup runs on every call.
        Long __key = this.projectId;
        if (project__resolvedKey == null || !project__resolvedKey.equals(__key)) {
            // Checked only when a load is needed, so a detached entity can still return a project
            // resolved earlier.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProjectDao targetDao = daoSession.getProjectDao();
            // The load runs outside the lock; only the assignment of cache and key is
            // synchronized, so it cannot interleave with setProject writing the same two fields.
            Project projectNew = targetDao.load(__key);
            synchronized (this) {
                project = projectNew;
            	project__resolvedKey = __key;
            }
        }
        return project;
    }

    public void setProject(Project project) {
        synchronized (this) {
            this.project = project;
            // Taking the id from the given project keeps the foreign key in step with the cached
            // object; null, or a Project with no id yet, leaves projectId null.
            projectId = project == null ? null : project.getId();
            // Marking this key resolved stops the next getProject from reloading and replacing the
            // object just set.
            project__resolvedKey = projectId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity built with a constructor and
        // never attached throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

}
