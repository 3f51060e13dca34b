/*
 * Gives one session its own DAO for each of the twelve entity types, sharing the master's
 * database. The constructor copies each DAO config from the master's map, attaches an identity
 * scope of the requested type to the copy, builds the DAO on that copy with this session as owner,
 * and registers the DAO under its entity class. The configs are kept as fields so that clear can
 * reach every scope later. The getters always return the instances built in the constructor, so
 * every caller using the same session shares the same DAOs and caches.
 */
package com.soldevik.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session holding one DAO instance per entity, each with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept after construction only so that clear can reach each DAO's identity scope.
     */
    private final DaoConfig projectSectionDaoConfig;
    private final DaoConfig projectDaoConfig;
    private final DaoConfig currentPhaseDaoConfig;
    private final DaoConfig phaseDaoConfig;
    private final DaoConfig projectAssetDaoConfig;
    private final DaoConfig submissionDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig notificationTypeDaoConfig;
    private final DaoConfig cacheRevisionDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig videoDaoConfig;
    private final DaoConfig segmentDaoConfig;

    /**
     * Each DAO is created once per session and handed out unchanged by its getter.
     */
    private final ProjectSectionDao projectSectionDao;
    private final ProjectDao projectDao;
    private final CurrentPhaseDao currentPhaseDao;
    private final PhaseDao phaseDao;
    private final ProjectAssetDao projectAssetDao;
    private final SubmissionDao submissionDao;
    private final NotificationDao notificationDao;
    private final NotificationTypeDao notificationTypeDao;
    private final CacheRevisionDao cacheRevisionDao;
    private final EventDao eventDao;
    private final VideoDao videoDao;
    private final SegmentDao segmentDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // A DAO class missing from daoConfigMap makes get return null and fails here. Cloning
        // makes the identity scope set up next live on this session's copy, not on the config in
        // the master's map that every later session starts from.
        projectSectionDaoConfig = daoConfigMap.get(ProjectSectionDao.class).clone();
        // Every DAO receives the same scope type, so the caching behaviour is uniform across the
        // session.
        projectSectionDaoConfig.initIdentityScope(type);

        projectDaoConfig = daoConfigMap.get(ProjectDao.class).clone();
        projectDaoConfig.initIdentityScope(type);

        currentPhaseDaoConfig = daoConfigMap.get(CurrentPhaseDao.class).clone();
        currentPhaseDaoConfig.initIdentityScope(type);

        phaseDaoConfig = daoConfigMap.get(PhaseDao.class).clone();
        phaseDaoConfig.initIdentityScope(type);

        projectAssetDaoConfig = daoConfigMap.get(ProjectAssetDao.class).clone();
        projectAssetDaoConfig.initIdentityScope(type);

        submissionDaoConfig = daoConfigMap.get(SubmissionDao.class).clone();
        submissionDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        notificationTypeDaoConfig = daoConfigMap.get(NotificationTypeDao.class).clone();
        notificationTypeDaoConfig.initIdentityScope(type);

        cacheRevisionDaoConfig = daoConfigMap.get(CacheRevisionDao.class).clone();
        cacheRevisionDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        segmentDaoConfig = daoConfigMap.get(SegmentDao.class).clone();
        segmentDaoConfig.initIdentityScope(type);

        // DAOs are built only after all configs have been initialised. Each DAO receives this
        // session, which has the same type that Project.__setDaoSession takes and that its
        // relation getters use to reach sibling DAOs.
        projectSectionDao = new ProjectSectionDao(projectSectionDaoConfig, this);
        projectDao = new ProjectDao(projectDaoConfig, this);
        currentPhaseDao = new CurrentPhaseDao(currentPhaseDaoConfig, this);
        phaseDao = new PhaseDao(phaseDaoConfig, this);
        projectAssetDao = new ProjectAssetDao(projectAssetDaoConfig, this);
        submissionDao = new SubmissionDao(submissionDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        notificationTypeDao = new NotificationTypeDao(notificationTypeDaoConfig, this);
        cacheRevisionDao = new CacheRevisionDao(cacheRevisionDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        videoDao = new VideoDao(videoDaoConfig, this);
        segmentDao = new SegmentDao(segmentDaoConfig, this);

        // The key is the entity class rather than the DAO class, so AbstractDaoSession's generic
        // methods can find the right DAO from an entity object or class.
        registerDao(ProjectSection.class, projectSectionDao);
        registerDao(Project.class, projectDao);
        registerDao(CurrentPhase.class, currentPhaseDao);
        registerDao(Phase.class, phaseDao);
        registerDao(ProjectAsset.class, projectAssetDao);
        registerDao(Submission.class, submissionDao);
        registerDao(Notification.class, notificationDao);
        registerDao(NotificationType.class, notificationTypeDao);
        registerDao(CacheRevision.class, cacheRevisionDao);
        registerDao(Event.class, eventDao);
        registerDao(Video.class, videoDao);
        registerDao(Segment.class, segmentDao);
    }

    /**
     * Empties every cached entity in this session, so later loads read from the database and build
     * new objects. Objects already handed out keep their current field values.
     */
    public void clear() {
        projectSectionDaoConfig.getIdentityScope().clear();
        projectDaoConfig.getIdentityScope().clear();
        currentPhaseDaoConfig.getIdentityScope().clear();
        phaseDaoConfig.getIdentityScope().clear();
        projectAssetDaoConfig.getIdentityScope().clear();
        submissionDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
        notificationTypeDaoConfig.getIdentityScope().clear();
        cacheRevisionDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
        videoDaoConfig.getIdentityScope().clear();
        segmentDaoConfig.getIdentityScope().clear();
    }

    /**
     * These getters return the instances created in the constructor, so repeated calls give the
     * same DAO.
     */
    public ProjectSectionDao getProjectSectionDao() {
        return projectSectionDao;
    }

    public ProjectDao getProjectDao() {
        return projectDao;
    }

    public CurrentPhaseDao getCurrentPhaseDao() {
        return currentPhaseDao;
    }

    public PhaseDao getPhaseDao() {
        return phaseDao;
    }

    public ProjectAssetDao getProjectAssetDao() {
        return projectAssetDao;
    }

    public SubmissionDao getSubmissionDao() {
        return submissionDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationTypeDao getNotificationTypeDao() {
        return notificationTypeDao;
    }

    public CacheRevisionDao getCacheRevisionDao() {
        return cacheRevisionDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public VideoDao getVideoDao() {
        return videoDao;
    }

    public SegmentDao getSegmentDao() {
        return segmentDao;
    }

}
