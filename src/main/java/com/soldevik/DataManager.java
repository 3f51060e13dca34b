/*
 * Keeps a local greenDAO cache of projects with their phases, current phase and assets, project
 * sections, four lists of submissions, notifications, notification types, analytics events, and
 * videos with their segments. A persisted revision number guards imports: a caller reads
 * getRevision before starting a request and passes that value back, and the write is dropped if
 * clearCache has bumped the revision in the meantime. Entity tag fields hold either EMPTY_TAG or
 * the id of a request still in flight, so lists can show loading rows, and import methods reset
 * those tags when their data arrives. Many writers are synchronized on this instance and wrap
 * their multi-step changes in daoSession.runInTx.
 */
package com.soldevik;

import com.soldevik.dao.CacheRevision;
import com.soldevik.dao.CacheRevisionDao;
import com.soldevik.dao.CurrentPhase;
import com.soldevik.dao.CurrentPhaseDao;
import com.soldevik.dao.DaoSession;
import com.soldevik.dao.EventDao;
import com.soldevik.dao.NotificationDao;
import com.soldevik.dao.NotificationTypeDao;
import com.soldevik.dao.Phase;
import com.soldevik.dao.PhaseDao;
import com.soldevik.dao.Project;
import com.soldevik.dao.ProjectAsset;
import com.soldevik.dao.ProjectDao;
import com.soldevik.dao.ProjectSection;
import com.soldevik.dao.ProjectSectionDao;
import com.soldevik.dao.Segment;
import com.soldevik.dao.SegmentDao;
import com.soldevik.dao.Submission;
import com.soldevik.dao.SubmissionDao;
import com.soldevik.dao.Video;
import com.soldevik.dao.VideoDao;
import com.soldevik.model.Event;
import com.soldevik.model.Notification;
import com.soldevik.model.NotificationSubscription;
import com.soldevik.model.NotificationType;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.type.ProjectGroup;
import com.soldevik.type.SubmissionMode;
import com.soldevik.util.Utils;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance wraps one DaoSession. The constructor is package-private, so instances come from
 * inside this package.
 */
public class DataManager {
    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * These are the values written to entity tag fields. Request ids passed to the mark methods
     * are written to the same fields, and EMPTY_TAG means nothing is pending.
     */
    @Deprecated
    public static final int DELETING_TAG = 2;
    public static final int EMPTY_TAG = 0;
    @Deprecated
    public static final int LOADING_TAG = 1;
    /**
     * Set by markLastSubmission on the newest real row of a submission list once the server
     * reports no further pages.
     */
    @Deprecated
    public static final int NO_MORE_TAG = 3;
    /**
     * Set by markLastSubmission on a placeholder row with an empty phase code, meaning the list
     * has no items at all. addFakeLoadingSubmission will not reuse such a placeholder as a loading
     * row.
     */
    @Deprecated
    public static final int NO_DATA_AT_ALL_TAG = 4;

    /**
     * The ordinal of each constant is stored in Submission.cacheType, so all four lists share one
     * table. Reordering or inserting constants would change the meaning of rows already stored.
     */
    enum SubmissionCacheType {
        USER,
        PHASE,
        COMMUNITY,
        DRAFT
    }

    private DaoSession daoSession;
    /**
     * A value of -1 means the revision has not been read from the database yet. The field is
     * volatile because getRevision reads it without holding the lock that incrementRevision writes
     * under.
     */
    private volatile int currentRevision = -1;

    DataManager(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Loads the revision lazily on first use and answers from memory afterwards. An empty
     * CacheRevision table gives 0, and the first clearCache then stores 1.
     */
    public int getRevision() {
        if (currentRevision == -1) {
            CacheRevisionDao revisionDao = daoSession.getCacheRevisionDao();
            if (revisionDao.count() == 0) {
                currentRevision = 0;
            } else {
                // Only the first row is read. incrementRevision creates a row only when the table
                // is empty, so this code itself never adds a second row.
                CacheRevision cacheRevision = revisionDao.loadAll().get(0);
                currentRevision = cacheRevision.getRevision();
            }
        }
        return currentRevision;
    }

    /**
     * Raises the revision in memory first, then persists it. If no row exists yet, one is inserted
     * and then updated with the new value. clearCache calls this inside its transaction.
     */
    private synchronized void incrementRevision() {
        // getRevision is called here rather than reading the field, so the stored value is loaded
        // first. Otherwise the unloaded -1 would become 0 and lose the persisted count.
        currentRevision = getRevision() + 1;
        CacheRevisionDao revisionDao = daoSession.getCacheRevisionDao();
        CacheRevision cacheRevision;
        if (revisionDao.count() == 0) {
            cacheRevision = new CacheRevision();
            revisionDao.insert(cacheRevision);
        } else {
            cacheRevision = revisionDao.loadAll().get(0);
        }
        cacheRevision.setRevision(currentRevision);
        revisionDao.update(cacheRevision);
    }

    ////////////////////////////// PROJECTS //////////////////////////////

    public Project findProject(String projectAlias) {
        // greenDAO unique() returns null when no project has this alias and throws DaoException
        // when several do.
        return daoSession.getProjectDao().queryBuilder().where(ProjectDao.Properties.Alias.eq(projectAlias)).unique();
    }

    public Project findProjectByPhaseCode(String phaseCode) {
        try {
            // uniqueOrThrow throws DaoException both when no phase matches and when several do.
            // Both cases end up as null here.
            Phase foundPhase = daoSession.getPhaseDao().queryBuilder().where(PhaseDao.Properties.Code.eq(phaseCode)).uniqueOrThrow();
            return foundPhase.getProject();
        } catch (DaoException e) {
            return null;
        }
    }

    /**
     * Clearing tagUpdated puts every project back into fetchNotUpdatedProjects and makes the next
     * updateProject call rewrite it, even when the hash is unchanged.
     */
    public synchronized void setProjectsNotUpdated() {
        List<Project> projects = daoSession.getProjectDao().loadAll();
        for (Project project : projects) {
            project.setTagUpdated(false);
        }
        daoSession.getProjectDao().updateInTx(projects);
    }

    public synchronized void setProjectNotUpdated(Project project) {
        project.setTagUpdated(false);
        project.update();
    }

    /**
     * The placeholder project is the single row whose tagSection is null. It is created with an
     * empty alias, name and type, so fetchNotUpdatedProjects, which skips empty names, does not
     * return it. unique() throws if more than one such row exists.
     */
    private Project getOrCreateTempProject() {
        Project tempProject = daoSession.getProjectDao().queryBuilder().where(ProjectDao.Properties.TagSection.isNull()).unique();
        if (tempProject != null) {
            return tempProject;
        } else {
            Project project = new Project();
            project.setAlias("");
            project.setName("");
            project.setProjectType("");
            daoSession.insert(project);
            return project;
        }
    }

    /**
     * Returns false only when the revision is stale. Otherwise it returns true whether or not
     * anything was rewritten. An IllegalStateException thrown inside runInTx propagates to the
     * caller, and the transaction does not commit.
     */
    public synchronized boolean updateProject(final String projectAlias, final com.soldevik.model.Project p, final boolean createTemp, int revision) {
        if (revision != getRevision()) {
            return false;
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Project project = findProject(projectAlias);

                // A project is skipped only when it exists, has already been refreshed since its
                // last reset, and its stored hash equals the incoming one. Any other case rewrites
                // the project together with all its children.
                if (project != null && project.getTagUpdated() && p.hash.equals(project.getHash())) {
                    // project is up to date
                } else {
                    // When the alias is unknown, createTemp decides between failing and reusing
                    // the single placeholder row. That row is then filled with the incoming data,
                    // including the alias.
                    if (project == null) {
                        if (!createTemp) {
                            throw new IllegalStateException("Project shouldn't be null");
                        }
                        project = getOrCreateTempProject();
                    }

                    // The stored list position and section are copied into the incoming model
                    // before it is copied into the entity. This keeps the project's place in its
                    // section, and a placeholder keeps its null section.
                    p.tagPosition = project.getTagPosition();
                    p.tagSection = project.getTagSection();

                    project = Utils.fillEntity(Project.class, project, p);
                    project.setTagUpdated(true);
                    project.update();

                    // Phases are replaced wholesale: each stored phase is deleted, and resetPhases
                    // drops the cached relation list so later getPhases calls reload it from the
                    // database.
                    List<Phase> phases = project.getPhases();
                    for (int i = 0; i < phases.size(); i++) {
                        phases.get(i).delete();
                    }
                    project.resetPhases();

                    for (int i = 0; i < p.phases.length; i++) {
                        Phase phase = Utils.fillEntity(Phase.class, null, p.phases[i]);
                        phase.setProject(project);
                        daoSession.insert(phase);
                    }

                    if (p.currentPhase != null) {
                        // fillEntity receives the existing current phase, or null when there is
                        // none. A result without an id is therefore new: it is inserted and linked
                        // through currentPhaseId. Otherwise the existing row is updated.
                        CurrentPhase currentPhase = Utils.fillEntity(CurrentPhase.class, project.getCurrentPhase(), p.currentPhase);
                        if (currentPhase.getId() == null) {
                            long currentPhaseId = daoSession.insert(currentPhase);
                            project.setCurrentPhaseId(currentPhaseId);
                        } else {
                            daoSession.update(currentPhase);
                        }
                    } else {
                        // When the server sends no current phase, the stored one is deleted and
                        // the link on the project is cleared.
                        if (project.getCurrentPhase() != null) {
                            daoSession.delete(project.getCurrentPhase());
                            project.setCurrentPhase(null);
                        }
                    }

                    // Assets follow the same delete, reset and reinsert pattern as phases.
                    List<ProjectAsset> oldAssets = project.getProjectAssets();
                    for (ProjectAsset a : oldAssets) {
                        a.delete();
                    }
                    project.resetProjectAssets();
                    for (com.soldevik.model.ProjectAsset a : p.projectAssetData) {
                        ProjectAsset projectAsset = Utils.fillEntity(ProjectAsset.class, null, a);
                        projectAsset.setProject(project);
                        daoSession.insert(projectAsset);
                    }

                    // A second update is needed because currentPhaseId and the currentPhase link
                    // may have changed after the first update above.
                    project.update();
                }
            }
        });
        return true;
    }

    /**
     * Returns the projects of one section in list order. A greenDAO LazyList keeps its cursor open
     * until it is closed or fully loaded.
     */
    public synchronized LazyList<Project> fetchProjectsByKey(String key) {
        return daoSession.getProjectDao().queryBuilder().
                where(ProjectDao.Properties.TagSection.eq(key)).
                orderAsc(ProjectDao.Properties.TagPosition).listLazy();
    }

    public synchronized LazyList<Project> fetchProjectsByKey(String key, int limit) {
        return daoSession.getProjectDao().queryBuilder().
                where(ProjectDao.Properties.TagSection.eq(key)).
                orderAsc(ProjectDao.Properties.TagPosition).limit(limit).listLazy();
    }

    public synchronized LazyList<Project> fetchProjectsByAlias(String projectAlias) {
        return daoSession.getProjectDao().queryBuilder().
                where(ProjectDao.Properties.Alias.eq(projectAlias)).listLazy();
    }

    /**
     * The empty-name condition leaves out placeholder projects. The list is unordered and capped
     * at limit rows.
     */
    public synchronized List<Project> fetchNotUpdatedProjects(int limit) {
        return daoSession.getProjectDao().queryBuilder().
                where(ProjectDao.Properties.TagUpdated.eq(false),
                        ProjectDao.Properties.Name.notEq("")).
                limit(limit).list();
    }

    /**
     * Removes the current phase, the phases and the assets before the project row itself. There is
     * no transaction here; its one caller, importProjects, runs it inside one.
     */
    private void deleteProject(Project project) {
        ProjectDao projectDao = daoSession.getProjectDao();
        CurrentPhaseDao currentPhaseDao = daoSession.getCurrentPhaseDao();

        if (project.getCurrentPhaseId() != null) {
            currentPhaseDao.deleteByKey(project.getCurrentPhaseId());
        }

        for (int j = 0; j < project.getPhases().size(); j++) {
            project.getPhases().get(j).delete();
        }

        for (ProjectAsset a : project.getProjectAssets()) {
            a.delete();
        }

        projectDao.delete(project);
    }


    /**
     * Reconciles the stored projects against the full server list. Positions are numbered across
     * all group lists in order, so [[a, b], [c]] gives a=0, b=1, c=2. If an alias appears twice,
     * the later entry replaces the earlier one in the map and keeps its own higher position.
     */
    public synchronized void importProjects(List<List<com.soldevik.model.Project>> projects, int revision) {
        if (revision != getRevision()) {
            return;
        }
        int count = 0;
        final HashMap<String, com.soldevik.model.Project> newProjectMap = new HashMap<>();
        for (List<com.soldevik.model.Project> list : projects) {
            for (com.soldevik.model.Project project : list) {
                project.tagPosition = count++;
                newProjectMap.put(project.alias, project);
            }
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<Project> dbProjects = daoSession.getProjectDao().loadAll();
                for (Project dbProject : dbProjects) {
                    // A stored project missing from the new map is deleted with its children.
                    com.soldevik.model.Project newProject = newProjectMap.get(dbProject.getAlias());
                    if (newProject == null) {
                        deleteProject(dbProject);
                    } else if (!newProject.hash.equals(dbProject.getHash())) {
                        dbProject = Utils.fillEntity(Project.class, dbProject, newProject);
                        dbProject.setTagUpdated(false);
                        dbProject.setTag(EMPTY_TAG);
                        dbProject.update();
                        newProjectMap.remove(newProject.alias);
                    } else {
                        // When the hash is unchanged, only the fields that vary per listing are
                        // copied: NDA state, subscription, position and section. The tag is also
                        // cleared.
                        dbProject.setNdaAccepted(newProject.ndaAccepted);
                        dbProject.setSubscribed(newProject.subscribed);
                        dbProject.setTagPosition(newProject.tagPosition);
                        dbProject.setTag(EMPTY_TAG);
                        dbProject.setTagSection(newProject.tagSection);
                        dbProject.update();
                        newProjectMap.remove(newProject.alias);
                    }
                }
                // Each matched alias has been removed from the map above, so what remains are
                // projects that have no row yet.
                importProjects(new ArrayList<com.soldevik.model.Project>(newProjectMap.values()));

                // Every section's project count is recomputed after the changes above, and its tag
                // is reset. This also ends any loading mark set by markLoadingProjectSection.
                // findProjectSection creates sections that do not exist yet.
                for (ProjectGroup projectGroup : ProjectGroup.values()) {
                    ProjectSection projectSection = findProjectSection(projectGroup.name());
                    long count = daoSession.getProjectDao().queryBuilder().
                            where(ProjectDao.Properties.TagSection.eq(projectGroup.getTagSection())).count();
                    projectSection.setProjectCount(count);
                    projectSection.setTag(EMPTY_TAG);
                    daoSession.update(projectSection);
                }
            }
        });
    }

    /**
     * Inserts new projects. When a project has a current phase, that row is inserted first so the
     * project can store the generated id. Only these two rows are written here; no phases or
     * assets.
     */
    private void importProjects(List<com.soldevik.model.Project> projects) {
        for (int i = 0; i < projects.size(); i++) {
            com.soldevik.model.Project p = projects.get(i);

            Long currentPhaseId = null;
            if (p.currentPhase != null) {
                CurrentPhase currentPhase = Utils.fillEntity(CurrentPhase.class, null, p.currentPhase);
                currentPhaseId = daoSession.insert(currentPhase);
            }
            Project project = Utils.fillEntity(Project.class, null, p);
            project.setCurrentPhaseId(currentPhaseId);
            daoSession.insert(project);
        }
    }

    ////////////////////////////// CACHE //////////////////////////////

    public synchronized void clearCache() {
        // The revision is bumped first, inside the same transaction, so any import called
        // afterwards with the old revision is rejected. The event and revision tables are not
        // cleared.
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                incrementRevision();
                daoSession.getProjectSectionDao().deleteAll();
                daoSession.getProjectDao().deleteAll();
                daoSession.getCurrentPhaseDao().deleteAll();
                daoSession.getPhaseDao().deleteAll();
                daoSession.getNotificationDao().deleteAll();
                daoSession.getSubmissionDao().deleteAll();
                daoSession.getNotificationTypeDao().deleteAll();
                daoSession.getProjectAssetDao().deleteAll();
                daoSession.getVideoDao().deleteAll();
                // Bumper segment files are deleted from disk while their rows still hold the
                // filenames. The rows are deleted only after that.
                List<Segment> segments = daoSession.getSegmentDao().loadAll();
                for (Segment segment : segments) {
                    if (segment.getBumper()) {
                        File file = new File(segment.getFilename());
                        file.delete();
                    }
                }
                daoSession.getSegmentDao().deleteAll();
                // daoSession.clear() empties greenDAO's identity scope, so entity objects cached
                // before the wipe are not handed out again.
                daoSession.clear();
            }
        });
    }

    ////////////////////////////// PROJECT SECTIONS //////////////////////////////

    public synchronized ProjectSection findProjectSection(String projectType) {
        // A get-or-create lookup, so callers never receive null. A section is created the first
        // time its name is asked for.
        ProjectSection projectSection = daoSession.getProjectSectionDao().queryBuilder().
                where(ProjectSectionDao.Properties.Name.eq(projectType)).unique();
        if (projectSection == null) {
            projectSection = new ProjectSection();
            projectSection.setName(projectType);
            daoSession.insert(projectSection);
        }
        return projectSection;
    }

    /**
     * Stores the request id in the section's tag while a request for that group runs.
     * unmarkLoadingProjectSection or the next importProjects sets it back to EMPTY_TAG. This
     * method is not synchronized, but the lookup it calls is.
     */
    public void markLoadingProjectSection(ProjectGroup projectGroup, int requestId) {
        ProjectSection projectSection = findProjectSection(projectGroup.name());
        projectSection.setTag(requestId);
        daoSession.update(projectSection);
    }

    public void unmarkLoadingProjectSection(ProjectGroup projectGroup) {
        ProjectSection projectSection = findProjectSection(projectGroup.name());
        projectSection.setTag(EMPTY_TAG);
        daoSession.update(projectSection);
    }

    /**
     * Does nothing when the alias is unknown.
     */
    public synchronized void updateProjectSubscription(String projectAlias, boolean subscribed) {
        Project project = findProject(projectAlias);
        if (project != null) {
            project.setSubscribed(subscribed);
            project.update();
        }
    }

    public synchronized void markSubscribingProject(String projectAlias, int requestId) {
        Project project = findProject(projectAlias);
        if (project != null) {
            markSubscribingProject(project, requestId);
        }
    }

    /**
     * The subscribe request id goes into tag2, which keeps it apart from the loading state in tag.
     */
    public synchronized void markSubscribingProject(Project project, int requestId) {
        project.setTag2(requestId);
        project.update();
    }

    ////////////////////////////// SUBMISSIONS //////////////////////////////

    public Submission findSubmission(String submissionCode) {
        // Looks only in the USER list. The same code may also appear in the PHASE or COMMUNITY
        // lists as separate rows.
        return daoSession.getSubmissionDao().queryBuilder().where(
                SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.USER.ordinal()),
                SubmissionDao.Properties.Code.eq(submissionCode)).unique();
    }

    public synchronized boolean importUserSubmissions(List<PhaseSubmission> phaseSubmissions, SubmissionMode mode, int page,
                                                      int submissionsOnPage, boolean moreItemsPresent, int requestId, int revision) {

        return importSubmissions(phaseSubmissions, mode, SubmissionCacheType.USER, page, submissionsOnPage,
                moreItemsPresent, requestId, revision);
    }

    public synchronized boolean importPhaseSubmissions(List<PhaseSubmission> phaseSubmissions, int requestId, int revision) {
        // Phase lists are written in one go, starting at index 0. Because moreItemsPresent is
        // false here, every phase import also marks the newest phase row as NO_MORE_TAG, or adds a
        // NO_DATA_AT_ALL_TAG placeholder when the list is empty.
        return importSubmissions(phaseSubmissions, SubmissionMode.ACTIVE, SubmissionCacheType.PHASE, 0, 0,
                false, requestId, revision);
    }

    public synchronized boolean importCommunitySubmissions(List<PhaseSubmission> phaseSubmissions, int page,
                                                           int submissionsOnPage, boolean moreItemsPresent, int requestId, int revision) {

        return importSubmissions(phaseSubmissions, SubmissionMode.ACTIVE, SubmissionCacheType.COMMUNITY,
                page, submissionsOnPage, moreItemsPresent, requestId, revision);
    }

    /**
     * Inside one transaction, the order is: clear the loading marks for requestId; delete stored
     * rows from this page onward and any rows carrying incoming codes; insert the page; and, on
     * the last page, tag the final row. Returns false for a stale revision; otherwise it returns
     * what deleteSubmissions reported.
     */
    private synchronized boolean importSubmissions(final List<PhaseSubmission> phaseSubmissions, final SubmissionMode active,
                                                   final SubmissionCacheType submissionCacheType, int page, int submissionsOnPage,
                                                   final boolean moreItemsPresent, final int requestId, final int revision) {
        if (revision != getRevision()) {
            return false;
        }

        final SubmissionDao submissionDao = daoSession.getSubmissionDao();
        // The index of the first item on this page. For example, page 2 with 20 items per page
        // gives 40, so the first 40 stored rows of this list and mode are kept and everything
        // after them is replaced.
        final int submissionIndex = page * submissionsOnPage;
        // The Runnable cannot assign to a captured local variable, so the result is passed out
        // through this mutable holder.
        final AtomicBoolean result = new AtomicBoolean(false);
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                // Placeholder rows tagged with this request are deleted and real rows are untagged
                // before the new page is written. This keeps a loading row from lingering next to
                // the fetched items.
                unmarkLoadingSubmission(requestId, revision);
                List<String> tmpCodes = new ArrayList<>(phaseSubmissions.size());
                int i;
                for (i = 0; i < phaseSubmissions.size(); i++) {
                    tmpCodes.add(phaseSubmissions.get(i).code);
                }
                boolean deleted = deleteSubmissions(active, submissionCacheType, submissionIndex, tmpCodes);
                result.set(deleted);

                for (i = 0; i < phaseSubmissions.size(); i++) {
                    PhaseSubmission phaseSubmission = phaseSubmissions.get(i);
                    Submission submission = Utils.fillEntity(Submission.class, null, phaseSubmission);
                    submission.setCacheType(submissionCacheType.ordinal());
                    submissionDao.insert(submission);
                }

                if (!moreItemsPresent) {
                    markLastSubmission(active, submissionCacheType);
                }
            }
        });
        return result.get();
    }

    /**
     * First pass: deletes rows of this cache type and active mode starting at submissionIndex, in
     * the order the query returns them. The huge limit is there because SQLite accepts OFFSET only
     * together with LIMIT. Second pass: deletes rows of the same cache type with any incoming
     * code, whatever their active flag, so a moved item is not stored twice.
     */
    private boolean deleteSubmissions(SubmissionMode active, SubmissionCacheType submissionCacheType, int submissionIndex, List<String> tmpCodes) {
        SubmissionDao submissionDao = daoSession.getSubmissionDao();
        List<Submission> submissions = submissionDao.queryBuilder().where(
                SubmissionDao.Properties.CacheType.eq(submissionCacheType.ordinal()),
                SubmissionDao.Properties.Active.eq(SubmissionMode.ACTIVE == active)).
                offset(submissionIndex).
                limit(Integer.MAX_VALUE).list();
        submissionDao.deleteInTx(submissions);
        submissions = submissionDao.queryBuilder().where(
                SubmissionDao.Properties.CacheType.eq(submissionCacheType.ordinal()),
                SubmissionDao.Properties.Code.in(tmpCodes)).list();
        submissionDao.deleteInTx(submissions);

        // Reports only the second pass: true when at least one incoming code was already stored in
        // this list.
        return submissions.size() > 0;
    }

    public synchronized boolean addFakeLoadingUserSubmission(SubmissionMode active, int requestId, int revision) {
        return addFakeLoadingSubmission(active, SubmissionCacheType.USER, requestId, revision);
    }

    /**
     * Shows a loading row only at the end of a list that has no real rows. If the newest row is
     * the empty-phase placeholder and not already marked NO_DATA_AT_ALL, it is tagged with
     * requestId and true is returned. If the newest row is a real submission, the method returns
     * false; in that case it has inserted nothing.
     */
    private synchronized boolean addFakeLoadingSubmission(SubmissionMode active, SubmissionCacheType submissionCacheType, int requestId, int revision) {
        if (revision != getRevision()) {
            return false;
        }
        Submission phaseSubmission = getLastSubmissionOrCreateFake(active, submissionCacheType);
        if ("".equals(phaseSubmission.getPhaseCode()) && phaseSubmission.getTag() != NO_DATA_AT_ALL_TAG) {
            markLoadingSubmission(phaseSubmission, requestId);
            return true;
        }
        return false;
    }

    private void markLastSubmission(SubmissionMode active, SubmissionCacheType submissionCacheType) {
        Submission lastSubmission = getLastSubmissionOrCreateFake(active, submissionCacheType);
        // An empty phase code marks the placeholder created by getLastSubmissionOrCreateFake. Such
        // a row is tagged NO_DATA_AT_ALL; a real row is tagged NO_MORE.
        int tag = "".equals(lastSubmission.getPhaseCode()) ? NO_DATA_AT_ALL_TAG : NO_MORE_TAG;
        lastSubmission.setTag(tag);
        daoSession.getSubmissionDao().update(lastSubmission);
    }

    /**
     * Picks the row with the highest id in this list and mode, which is the most recently inserted
     * one. If none exists, it inserts a placeholder with an empty phase code, so an empty list is
     * still represented by one row.
     */
    private Submission getLastSubmissionOrCreateFake(SubmissionMode active, SubmissionCacheType submissionCacheType) {
        SubmissionDao submissionDao = daoSession.getSubmissionDao();
        List<Submission> list = submissionDao.queryBuilder().where(
                SubmissionDao.Properties.CacheType.eq(submissionCacheType.ordinal()),
                SubmissionDao.Properties.Active.eq(SubmissionMode.ACTIVE == active)).
                orderDesc(SubmissionDao.Properties.Id).limit(1).list();
        Submission lastSubmission;
        if (list.size() > 0) {
            lastSubmission = list.get(0);
        } else {
            lastSubmission = new Submission(null);
            lastSubmission.setCacheType(submissionCacheType.ordinal());
            lastSubmission.setActive(SubmissionMode.ACTIVE == active);
            lastSubmission.setPhaseCode("");
            submissionDao.insert(lastSubmission);
        }
        return lastSubmission;
    }

    public void markLoadingUserSubmission(String submissionCode, int requestId) {
        markLoadingSubmission(submissionCode, requestId, SubmissionCacheType.USER);
    }

    public void markLoadingCommunitySubmission(String submissionCode, int requestId) {
        markLoadingSubmission(submissionCode, requestId, SubmissionCacheType.COMMUNITY);
    }

    private void markLoadingSubmission(String submissionCode, int requestId, SubmissionCacheType submissionCacheType) {
        // The query matches on code and cache type only, so it can hit either active mode.
        // unique() throws if more than one row matches.
        Submission submission = daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.Code.eq(submissionCode),
                        SubmissionDao.Properties.CacheType.eq(submissionCacheType.ordinal())).unique();
        if (submission != null) {
            markLoadingSubmission(submission, requestId);
        }
    }

    private void markLoadingSubmission(Submission submission, int requestId) {
        submission.setTag(requestId);
        daoSession.update(submission);
    }

    public synchronized void markRestoringDeletingSubmission(String submissionCode, int requestId) {
        Submission submission = daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.USER.ordinal()),
                        SubmissionDao.Properties.Code.eq(submissionCode)).unique();
        if (submission != null) {
            markRestoringDeletingSubmission(submission, requestId);
        }
    }

    /**
     * The restore or delete request id goes into tag2, which leaves the loading tag in tag
     * untouched.
     */
    public synchronized void markRestoringDeletingSubmission(Submission submission, int requestId) {
        SubmissionDao submissionDao = daoSession.getSubmissionDao();
        submission.setTag2(requestId);
        submissionDao.update(submission);
    }

    /**
     * A soft delete: only the flag on the USER row changes, and the row stays in the table.
     * Unknown codes are ignored.
     */
    public synchronized void markSubmissionDeleted(final String submissionCode, final boolean markAsDeleted) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                SubmissionDao submissionDao = daoSession.getSubmissionDao();
                Submission submission = submissionDao.queryBuilder().
                        where(SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.USER.ordinal()),
                                SubmissionDao.Properties.Code.eq(submissionCode)).unique();
                if (submission != null) {
                    submission.setDeleted(markAsDeleted);
                    submissionDao.update(submission);
                }
            }
        });
    }

    /**
     * Finds rows tagged with requestId in every cache type. Placeholders, which have an empty
     * phase code, are deleted outright; real rows get EMPTY_TAG back. A stale revision leaves all
     * tags as they are.
     */
    public synchronized void unmarkLoadingSubmission(int requestId, int revision) {
        if (revision != getRevision()) {
            return;
        }
        SubmissionDao submissionDao = daoSession.getSubmissionDao();
        List<Submission> phaseSubmissions = submissionDao.queryBuilder().where(SubmissionDao.Properties.Tag.eq(requestId)).list();
        for (Submission submission : phaseSubmissions) {
            if (submission != null) {
                if ("".equals(submission.getPhaseCode())) {
                    submissionDao.delete(submission);
                } else {
                    submission.setTag(EMPTY_TAG);
                    submissionDao.update(submission);
                }
            }
        }
    }

    /**
     * Returns every PHASE-list row for the phase, with no ordering or limit.
     */
    public synchronized List<Submission> getPhaseSubmissions(String phaseCode) {
        return daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.PHASE.ordinal()),
                        SubmissionDao.Properties.PhaseCode.eq(phaseCode)).list();
    }

    public synchronized LazyList<Submission> getUserSubmissions(SubmissionMode active, int limit) {
        return daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.USER.ordinal()),
                        SubmissionDao.Properties.Active.eq(SubmissionMode.ACTIVE == active)).
                limit(limit).listLazy();
    }

    public synchronized LazyList<Submission> getCommunitySubmissions(String phaseCode, int limit) {
        return daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.COMMUNITY.ordinal()),
                        SubmissionDao.Properties.PhaseCode.eq(phaseCode)).limit(limit).listLazy();
    }

    /**
     * The draft for a phase is the single DRAFT row with that phase code. unique() throws if two
     * exist; updateOrInsertSubmissionDraft reuses the existing row, so on its own it never creates
     * a second.
     */
    public Submission findSubmissionDraft(String phaseCode) {
        return daoSession.getSubmissionDao().queryBuilder().
                where(SubmissionDao.Properties.PhaseCode.eq(phaseCode),
                        SubmissionDao.Properties.CacheType.eq(SubmissionCacheType.DRAFT.ordinal())).unique();
    }

    public synchronized void deleteSubmissionDraft(final String phaseCode) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Submission submission = findSubmissionDraft(phaseCode);
                if (submission != null) {
                    daoSession.delete(submission);
                }
            }
        });
    }

    /**
     * Creates or overwrites the draft for a phase inside one transaction. New drafts start active,
     * while an existing draft keeps its active flag. A stale revision drops the save.
     */
    public synchronized void updateOrInsertSubmissionDraft(final String phaseCode, final String title, final String text,
                                                           final String videoUrl, final String baseSubmissionCode,
                                                           final String attributesString, int revision) {
        if (revision != getRevision()) {
            return;
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Submission submission = findSubmissionDraft(phaseCode);
                if (submission == null) {
                    submission = new Submission(null);
                    submission.setPhaseCode(phaseCode);
                    submission.setTitle(title);
                    submission.setText(text);
                    submission.setVideoUrl(videoUrl);
                    submission.setBaseSubmissionCode(baseSubmissionCode);
                    submission.setAttributesString(attributesString);
                    submission.setCacheType(SubmissionCacheType.DRAFT.ordinal());
                    submission.setActive(true);
                    daoSession.insert(submission);
                } else {
                    submission.setTitle(title);
                    submission.setText(text);
                    submission.setVideoUrl(videoUrl);
                    submission.setBaseSubmissionCode(baseSubmissionCode);
                    submission.setAttributesString(attributesString);
                    submission.setCacheType(SubmissionCacheType.DRAFT.ordinal());
                    daoSession.update(submission);
                }
            }
        });
    }

    /**
     * Copies the listed fields onto the USER-list row with the same code. Rows for that code in
     * other lists, and any unlisted fields, stay as they were. Unknown codes are ignored.
     */
    public synchronized void updateSubmission(final PhaseSubmission phaseSubmission) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Submission submission = findSubmission(phaseSubmission.code);
                if (submission != null) {
                    submission.setTitle(phaseSubmission.title);
                    submission.setText(phaseSubmission.text);
                    submission.setActive(phaseSubmission.active);
                    submission.setDeleted(phaseSubmission.deleted);
                    submission.setSubmitDate(phaseSubmission.submitDate);
                    submission.setPhaseSubmissionEndDate(phaseSubmission.phaseSubmissionEndDate);
                    submission.setPoints(phaseSubmission.points);
                    submission.setStatus(phaseSubmission.status);
                    submission.setSponsorLogoUrl(phaseSubmission.sponsorLogoUrl);
                    submission.setAttributesString(phaseSubmission.attributesString);
                    submission.setBaseSubmissionCode(phaseSubmission.baseSubmissionCode);
                    submission.setVideoUrl(phaseSubmission.videoUrl);
                    daoSession.update(submission);
                }
            }
        });
    }

    ////////////////////////////// NOTIFICATIONS //////////////////////////////

    public synchronized void importNotifications(final List<Notification> notifications, int revision) {
        // Replaces every notification inside one transaction. A null list simply clears them all.
        // Old rows are read before deleteAll so their tags can be carried over.
        if (revision != getRevision()) {
            return;
        }
        final NotificationDao notificationDao = daoSession.getNotificationDao();
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<com.soldevik.dao.Notification> oldNotifications = notificationDao.loadAll();
                notificationDao.deleteAll();
                for (int i = 0; notifications != null && i < notifications.size(); i++) {
                    Notification notification = notifications.get(i);
                    com.soldevik.dao.Notification notificationEntity = Utils.fillEntity(com.soldevik.dao.Notification.class, null, notification);
                    notificationDao.insert(notificationEntity);
                }

                // A pending tag is copied, by code, onto the new row with the same code. Codes no
                // longer sent by the server find no row and are dropped.
                for (com.soldevik.dao.Notification oldNotification : oldNotifications) {
                    if (oldNotification.getTag() != DataManager.EMPTY_TAG) {
                        setNotificationTag(oldNotification.getCode(), oldNotification.getTag());
                    }
                }
            }
        });
    }

    /**
     * Returns only notifications that have not expired. Fresh ones come first, then unread before
     * read, then newest createDate first, with code as the last tiebreak so the order is stable.
     */
    public List<com.soldevik.dao.Notification> getNotifications() {
        NotificationDao notificationDao = daoSession.getNotificationDao();
        Date curDate = new Date();
        return notificationDao.queryBuilder().where(NotificationDao.Properties.ExpireDate.gt(curDate)).
                orderDesc(NotificationDao.Properties.Fresh).orderAsc(NotificationDao.Properties.Read).
                orderDesc(NotificationDao.Properties.CreateDate).
                orderAsc(NotificationDao.Properties.Code).list();
    }

    ////////////////////////////// NOTIFICATION TYPES AND SUBSCRIPTIONS //////////////////////////////

    public synchronized void resetNotificationTypes() {
        daoSession.getNotificationTypeDao().deleteAll();
    }

    /**
     * Replaces all notification types in one transaction. Each type takes its muted flag from the
     * first subscription with the same type code; a type with no subscription keeps whatever
     * fillEntity set. The loop scans every subscription for each type.
     */
    public synchronized void importNotificationTypesAndSubs(final List<NotificationType> notificationTypes,
                                                            final List<NotificationSubscription> notificationSubscriptions) {
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                NotificationTypeDao notificationTypeDao = daoSession.getNotificationTypeDao();

                notificationTypeDao.deleteAll();
                List<com.soldevik.dao.NotificationType> nTypes = new ArrayList<>();
                for (int i = 0; i < notificationTypes.size(); i++) {
                    NotificationType notificationType = notificationTypes.get(i);
                    com.soldevik.dao.NotificationType notificationTypeEntity = Utils.fillEntity(com.soldevik.dao.NotificationType.class, null, notificationType);

                    for (int j = 0; j < notificationSubscriptions.size(); j++) {
                        if (notificationSubscriptions.get(j).notificationTypeCode.equals(notificationType.code)) {
                            notificationTypeEntity.setMuted(notificationSubscriptions.get(j).muted);
                            break;
                        }
                    }
                    nTypes.add(notificationTypeEntity);
                }
                notificationTypeDao.insertInTx(nTypes);
            }
        });
    }

    public List<com.soldevik.dao.NotificationType> getNotificationTypes() {
        return daoSession.getNotificationTypeDao().loadAll();
    }

    /**
     * Changes only the local row. Unknown codes are ignored.
     */
    public void muteNotificationType(String notificationTypeCode, boolean muted) {
        NotificationTypeDao notificationTypeDao = daoSession.getNotificationTypeDao();
        com.soldevik.dao.NotificationType notificationType = notificationTypeDao.queryBuilder().where(NotificationTypeDao.Properties.Code.eq(notificationTypeCode)).unique();
        if (notificationType != null) {
            notificationType.setMuted(muted);
            notificationTypeDao.update(notificationType);
        }
    }

    ////////////////////////////// NOTIFICATION INTEFACE //////////////////////////////

    public long getFreshNotificationsCount() {
        // Counts fresh notifications that have not expired, using the same filter as
        // getNotifications.
        NotificationDao notificationDao = daoSession.getNotificationDao();
        Date curDate = new Date();
        return notificationDao.queryBuilder().where(NotificationDao.Properties.Fresh.eq(true),
                NotificationDao.Properties.ExpireDate.gt(curDate)).count();
    }

    /**
     * With read true, only the named notification is marked read, and its createDate is set to
     * now, which moves it within getNotifications' order. With read false, the code is not used:
     * every fresh notification loses its fresh flag and gets the current date.
     */
    public synchronized void markNotification(String notificationCode, boolean read) {
        NotificationDao notificationDao = daoSession.getNotificationDao();
        Date readDate = new Date();
        if (read) {
            com.soldevik.dao.Notification notification = notificationDao.queryBuilder().where(NotificationDao.Properties.Code.eq(notificationCode)).unique();
            if (notification != null) {
                notification.setRead(true);
                notification.setCreateDate(readDate);
                notificationDao.update(notification);
            }
        } else {
            List<com.soldevik.dao.Notification> notifications = notificationDao.queryBuilder().where(NotificationDao.Properties.Fresh.eq(true)).list();
            for (int j = 0; j < notifications.size(); j++) {
                notifications.get(j).setFresh(false);
                notifications.get(j).setCreateDate(readDate);
            }
            notificationDao.updateInTx(notifications);
        }
    }

    public synchronized void deleteNotification(String notificationCode) {
        NotificationDao notificationDao = daoSession.getNotificationDao();
        com.soldevik.dao.Notification notification = notificationDao.queryBuilder().where(NotificationDao.Properties.Code.eq(notificationCode)).unique();
        if (notification != null) {
            notificationDao.delete(notification);
        }
    }

    /**
     * Stores a request id or tag value on one notification by code. importNotifications uses it to
     * carry pending tags over a full reload.
     */
    public void setNotificationTag(String notificationCode, int deletingTag) {
        NotificationDao notificationDao = daoSession.getNotificationDao();
        com.soldevik.dao.Notification notification = notificationDao.queryBuilder().where(NotificationDao.Properties.Code.eq(notificationCode)).unique();
        if (notification != null) {
            notification.setTag(deletingTag);
            notificationDao.update(notification);
        }
    }

    ////////////////////////////// OTHER //////////////////////////////
    public synchronized void setNdaAccepted(String alias, boolean accepted) {
        Project project = findProject(alias);
        if (project != null) {
            project.setNdaAccepted(accepted);
            project.update();
        }
    }

    /**
     * Stores the event as it is received, without setting its tag in this method.
     */
    public synchronized void addEvent(Event event) {
        com.soldevik.dao.Event ev = Utils.fillEntity(com.soldevik.dao.Event.class, null, event);
        daoSession.insert(ev);
    }

    /**
     * Counts events never picked up (tag 0) plus those picked up in a batch numbered above
     * lastSentTag.
     */
    public synchronized long getNotSentEventsCount(long lastSentTag) {
        EventDao eventDao = daoSession.getEventDao();
        return eventDao.queryBuilder().whereOr(EventDao.Properties.Tag.eq(0),
                EventDao.Properties.Tag.gt(lastSentTag)).count();
    }

    /**
     * Retags up to limit unsent events with newTag and returns them. For example, with lastSentTag
     * 5 and newTag 6, events tagged 0, 6 or 7 are picked and all become 6. newTag must exceed
     * lastSentTag, or the picked events would drop out of this query and fall into
     * removeOldEvents' range.
     */
    public synchronized List<com.soldevik.dao.Event> markAndGetNotSentEvents(long lastSentTag, long newTag, int limit) {
        EventDao eventDao = daoSession.getEventDao();
        List<com.soldevik.dao.Event> events = eventDao.queryBuilder().whereOr(EventDao.Properties.Tag.eq(0),
                EventDao.Properties.Tag.gt(lastSentTag)).limit(limit).list();
        for (com.soldevik.dao.Event event : events) {
            event.setTag(newTag);
        }
        eventDao.updateInTx(events);
        return events;
    }

    public synchronized void removeOldEvents(long lastSentTag) {
        // Deletes events in batches 1 through lastSentTag and keeps tag 0 and newer batches. The
        // bulk delete runs in SQL and leaves any cached entity objects in the session.
        daoSession.getEventDao().queryBuilder().where(EventDao.Properties.Tag.gt(0),
                EventDao.Properties.Tag.le(lastSentTag)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Keys the video by phase code and rebuilds its segment list in the given order inside one
     * transaction. Old segment rows are deleted here but their files are not. A stale revision
     * drops the import.
     */
    public synchronized void importVideo(final String phaseCode, final String title, final ArrayList<com.soldevik.model.Segment> segments, int revision) {
        if (revision != getRevision()) {
            return;
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                VideoDao videoDao = daoSession.getVideoDao();
                Video video = videoDao.queryBuilder().where(VideoDao.Properties.Code.eq(phaseCode)).unique();
                if (video != null) {
                    for (Segment segment : video.getSegments()) {
                        segment.delete();
                    }
                    // clear() empties the list object that other holders may still reference, and
                    // resetSegments() makes the next getSegments reload from the database.
                    video.getSegments().clear();
                    video.resetSegments();

                    video.setTitle(title);
                    video.update();
                } else {
                    video = new Video(null, phaseCode, title);
                    videoDao.insert(video);
                }

                for (com.soldevik.model.Segment segment : segments) {
                    Segment segmentEntity = Utils.fillEntity(Segment.class, null, segment);
                    segmentEntity.setVideo(video);
                    daoSession.insert(segmentEntity);
                }
            }
        });
    }

    public Video findVideo(String phaseCode) {
        return daoSession.getVideoDao().queryBuilder().where(VideoDao.Properties.Code.eq(phaseCode)).unique();
    }

    /**
     * Requires that a video for the phase already exists, because findVideo's result is used
     * without a null check. The new entity is also appended to the cached segment list, so
     * positions used by deleteSegment and updateSegment include it without a reload.
     */
    public synchronized void addSegment(final String phaseCode, final com.soldevik.model.Segment newSegment, int revision) {
        if (revision != getRevision()) {
            return;
        }

        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Video video = findVideo(phaseCode);
                List<Segment> segments = video.getSegments();
                Segment segmentEntity = Utils.fillEntity(Segment.class, null, newSegment);
                segmentEntity.setVideo(video);
                daoSession.insert(segmentEntity);
                segments.add(segmentEntity);
            }
        });
    }

    /**
     * position indexes the cached segment list, which must already hold that index. The row is
     * deleted before counting, so the count shows only other segments still using the same bumper
     * file. The file is removed only when none do.
     */
    public synchronized void deleteSegment(String phaseCode, int position) {
        Video video = findVideo(phaseCode);
        List<Segment> segments = video.getSegments();
        Segment segment = segments.remove(position);
        segment.delete();
        if (segment.getBumper() && countOfUsingFilename(segment.getFilename()) == 0) {
            File file = new File(segment.getFilename());
            file.delete();
        }
    }

    /**
     * Uses the same cached-list position as deleteSegment. It changes only mute and trim times and
     * persists them at once.
     */
    public void updateSegment(String phaseCode, int position, boolean mute, int startTimeMillis, int endTimeMillis) {
        Video video = findVideo(phaseCode);
        List<Segment> segments = video.getSegments();
        Segment segment = segments.get(position);
        segment.setMute(mute);
        segment.setStartTimeMillis(startTimeMillis);
        segment.setEndTimeMillis(endTimeMillis);
        segment.update();
    }

    /**
     * Segment and video rows are deleted in one transaction, while bumper filenames are gathered
     * into a set so each file is checked once. Files are deleted after the transaction, and only
     * when no remaining segment refers to them.
     */
    public synchronized void deleteVideo(final String phaseCode) {
        final HashSet<String> filenames = new HashSet<>();
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                Video video = findVideo(phaseCode);
                for (Segment segment : video.getSegments()) {
                    if (segment.getBumper()) {
                        filenames.add(segment.getFilename());
                    }
                    segment.delete();
                }
                video.delete();
            }
        });
        for (String filename : filenames) {
            if (countOfUsingFilename(filename) == 0) {
                File file = new File(filename);
                file.delete();
            }
        }
    }

    /**
     * Counts segments of any video whose filename equals this one, which lets shared bumper files
     * outlive a single segment or video.
     */
    private long countOfUsingFilename(String filename) {
        SegmentDao segmentDao = daoSession.getSegmentDao();
        return segmentDao.queryBuilder().where(SegmentDao.Properties.Filename.eq(filename)).count();
    }

}
