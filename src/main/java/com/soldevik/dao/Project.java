/*
 * Holds the column values of one project row and resolves its links to a current phase, to phases
 * and to project assets through the DaoSession attached by __setDaoSession. The scalar getters and
 * setters only read and write fields. The relation getters load lazily through sibling DAOs and
 * cache the result: the to-one cache is keyed by the foreign-key value it was loaded for, and the
 * to-many caches hold a list until it is reset. delete, update and refresh forward to the
 * ProjectDao taken from the same session. On an object that has no session attached, each of these
 * relation and persistence methods throws DaoException.
 */
package com.soldevik.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

public class Project {

    /**
     * Nullable wrapper type. Its value is the foreign key passed to the phase and asset queries.
     */
    private Long id;
    private String ndaDocument;
    private boolean ndaAccepted;
    private String projectType;
    private String description;
    private String objectives;
    private String details;
    private String requirements;
    private String subType;
    private boolean participationCodeUsed;
    private boolean upcoming;
    private boolean gig;
    /**
     * Both date fields are nullable references, unlike the primitive flags and counters, which
     * default to false and 0.
     */
    private java.util.Date endDateTime;
    private boolean leftField;
    private String slideUrl;
    private String squareSlideUrl;
    private String alias;
    private String synopsis;
    private String leftFieldText;
    private String geoRestriction;
    private String name;
    private java.util.Date startDate;
    private boolean subscribed;
    private int ageRestriction;
    private int prizePurse;
    private String customPrize;
    private boolean bumperRequired;
    private String hash;
    private int tagPosition;
    private String tagSection;
    private boolean tagUpdated;
    private int tag;
    private int tag2;
    /**
     * Foreign key read by getCurrentPhase. It is compared with currentPhase__resolvedKey to decide
     * whether the cached object still matches.
     */
    private Long currentPhaseId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ProjectDao myDao;

    /**
     * Cached target object, valid only while currentPhase__resolvedKey equals currentPhaseId.
     */
    private CurrentPhase currentPhase;
    /**
     * Foreign-key value that currentPhase was last loaded or set for; null means nothing has been
     * resolved yet.
     */
    private Long currentPhase__resolvedKey;

    /**
     * A null list means not yet loaded, or reset. Once loaded, the list is not updated when rows
     * change elsewhere.
     */
    private List<Phase> phases;
    private List<ProjectAsset> projectAssets;

    /**
     * Builds an empty, detached object; relation and persistence calls throw until a session is
     * attached.
     */
    public Project() {
    }

    public Project(Long id) {
        this.id = id;
    }

    /**
     * Argument order follows the field declarations exactly, so reordering fields or parameters
     * silently swaps values for every caller that passes them by position.
     */
    public Project(Long id, String ndaDocument, boolean ndaAccepted, String projectType, String description, 
            String objectives, String details, String requirements, String subType, boolean participationCodeUsed, 
            boolean upcoming, boolean gig, java.util.Date endDateTime, boolean leftField, String slideUrl, 
            String squareSlideUrl, String alias, String synopsis, String leftFieldText, String geoRestriction, 
            String name, java.util.Date startDate, boolean subscribed, int ageRestriction, int prizePurse, 
            String customPrize, boolean bumperRequired, String hash, int tagPosition, String tagSection, boolean tagUpdated, 
            int tag, int tag2, Long currentPhaseId) {
        this.id = id;
        this.ndaDocument = ndaDocument;
        this.ndaAccepted = ndaAccepted;
        this.projectType = projectType;
        this.description = description;
        this.objectives = objectives;
        this.details = details;
        this.requirements = requirements;
        this.subType = subType;
        this.participationCodeUsed = participationCodeUsed;
        this.upcoming = upcoming;
        this.gig = gig;
        this.endDateTime = endDateTime;
        this.leftField = leftField;
        this.slideUrl = slideUrl;
        this.squareSlideUrl = squareSlideUrl;
        this.alias = alias;
        this.synopsis = synopsis;
        this.leftFieldText = leftFieldText;
        this.geoRestriction = geoRestriction;
        this.name = name;
        this.startDate = startDate;
        this.subscribed = subscribed;
        this.ageRestriction = ageRestriction;
        this.prizePurse = prizePurse;
        this.customPrize = customPrize;
        this.bumperRequired = bumperRequired;
        this.hash = hash;
        this.tagPosition = tagPosition;
        this.tagSection = tagSection;
        this.tagUpdated = tagUpdated;
        this.tag = tag;
        this.tag2 = tag2;
        this.currentPhaseId = currentPhaseId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the object: myDao becomes null, and the relation getters and
        // persistence methods throw again.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getProjectDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNdaDocument() {
        return ndaDocument;
    }

    public void setNdaDocument(String ndaDocument) {
        this.ndaDocument = ndaDocument;
    }

    public boolean getNdaAccepted() {
        return ndaAccepted;
    }

    public void setNdaAccepted(boolean ndaAccepted) {
        this.ndaAccepted = ndaAccepted;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getObjectives() {
        return objectives;
    }

    public void setObjectives(String objectives) {
        this.objectives = objectives;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRequirements() {
        return requirements;
    }

    public void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean getParticipationCodeUsed() {
        return participationCodeUsed;
    }

    public void setParticipationCodeUsed(boolean participationCodeUsed) {
        this.participationCodeUsed = participationCodeUsed;
    }

    public boolean getUpcoming() {
        return upcoming;
    }

    public void setUpcoming(boolean upcoming) {
        this.upcoming = upcoming;
    }

    public boolean getGig() {
        return gig;
    }

    public void setGig(boolean gig) {
        this.gig = gig;
    }

    public java.util.Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(java.util.Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean getLeftField() {
        return leftField;
    }

    public void setLeftField(boolean leftField) {
        this.leftField = leftField;
    }

    public String getSlideUrl() {
        return slideUrl;
    }

    public void setSlideUrl(String slideUrl) {
        this.slideUrl = slideUrl;
    }

    public String getSquareSlideUrl() {
        return squareSlideUrl;
    }

    public void setSquareSlideUrl(String squareSlideUrl) {
        this.squareSlideUrl = squareSlideUrl;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public String getLeftFieldText() {
        return leftFieldText;
    }

    public void setLeftFieldText(String leftFieldText) {
        this.leftFieldText = leftFieldText;
    }

    public String getGeoRestriction() {
        return geoRestriction;
    }

    public void setGeoRestriction(String geoRestriction) {
        this.geoRestriction = geoRestriction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getAgeRestriction() {
        return ageRestriction;
    }

    public void setAgeRestriction(int ageRestriction) {
        this.ageRestriction = ageRestriction;
    }

    public int getPrizePurse() {
        return prizePurse;
    }

    public void setPrizePurse(int prizePurse) {
        this.prizePurse = prizePurse;
    }

    public String getCustomPrize() {
        return customPrize;
    }

    public void setCustomPrize(String customPrize) {
        this.customPrize = customPrize;
    }

    public boolean getBumperRequired() {
        return bumperRequired;
    }

    public void setBumperRequired(boolean bumperRequired) {
        this.bumperRequired = bumperRequired;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getTagPosition() {
        return tagPosition;
    }

    public void setTagPosition(int tagPosition) {
        this.tagPosition = tagPosition;
    }

    public String getTagSection() {
        return tagSection;
    }

    public void setTagSection(String tagSection) {
        this.tagSection = tagSection;
    }

    public boolean getTagUpdated() {
        return tagUpdated;
    }

    public void setTagUpdated(boolean tagUpdated) {
        this.tagUpdated = tagUpdated;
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

    /**
     * Changing the key directly leaves the cached object in place. Because the key no longer
     * matches, the next getCurrentPhase reloads it.
     */
    public Long getCurrentPhaseId() {
        return currentPhaseId;
    }

    /**
     * For example, after currentPhase has been resolved for key 5, setting 7 makes the next
     * getter's equals check fail and triggers load(7).
     */
    public void setCurrentPhaseId(Long currentPhaseId) {
        this.currentPhaseId = currentPhaseId;
    }

    /** To-one relationship, resolved on first access. */
    public CurrentPhase getCurrentPhase() {
        // The field is copied once so that the load and the recorded key use the same value even
        // if another thread changes currentPhaseId.
        Long __key = currentPhaseId;
        // A null resolved key never counts as a match, so while currentPhaseId is null every call
        // goes back through load.
        if (currentPhase__resolvedKey == null || !currentPhase__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CurrentPhaseDao targetDao = daoSession.getCurrentPhaseDao();
            // The load runs outside the lock, so two threads can both query the database.
            // Whichever assignment runs last is kept.
            CurrentPhase currentPhaseNew = targetDao.load(__key);
            // The object and its key are written together under the lock so that no reader pairs a
            // new object with an old key.
            synchronized (this) {
                currentPhase = currentPhaseNew;
            	currentPhase__resolvedKey = __key;
            }
        }
        return currentPhase;
    }

    /**
     * Keeps the object, the id and the resolved key consistent so that the next getCurrentPhase
     * returns this object without querying. Passing null clears currentPhaseId as well.
     */
    public void setCurrentPhase(CurrentPhase currentPhase) {
        synchronized (this) {
            this.currentPhase = currentPhase;
            currentPhaseId = currentPhase == null ? null : currentPhase.getId();
            currentPhase__resolvedKey = currentPhaseId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Phase> getPhases() {
        // Only null triggers a query. An empty list returned by the query is cached like any other
        // result.
        if (phases == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PhaseDao targetDao = daoSession.getPhaseDao();
            // The query is keyed by this project's id, so the id must be set for the result to
            // refer to this row.
            List<Phase> phasesNew = targetDao._queryProject_Phases(id);
            synchronized (this) {
                // Checked again under the lock because another thread may have stored a list while
                // this query ran. The first list stored is kept, and the later result is
                // discarded.
                if (phases == null) {
                    phases = phasesNew;
                }
            }
        }
        return phases;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPhases() {
        // Needed after phases are inserted or removed through their own DAO, because the cached
        // list does not track those changes.
        phases = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ProjectAsset> getProjectAssets() {
        // Lazy loading works as for phases: null means query, and any returned list, empty or not,
        // is cached.
        if (projectAssets == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ProjectAssetDao targetDao = daoSession.getProjectAssetDao();
            // Filtered by this project's id through the asset DAO's relation query.
            List<ProjectAsset> projectAssetsNew = targetDao._queryProject_ProjectAssets(id);
            synchronized (this) {
                // Rechecked under the lock so concurrent first calls end up sharing one stored
                // list.
                if (projectAssets == null) {
                    projectAssets = projectAssetsNew;
                }
            }
        }
        return projectAssets;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetProjectAssets() {
        // The next getProjectAssets call queries the database again.
        projectAssets = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is null until __setDaoSession is called with a non-null session, for example on an
        // object created with new.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Removes this project's row through the session's ProjectDao.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current field values to the row for this project.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites the fields of this object with the values currently stored in the database.
        myDao.refresh(this);
    }

}
