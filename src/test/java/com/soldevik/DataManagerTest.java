/*
 * Drives DataManager against a database opened for each test through SoldevikSQLiteOpenHelper and
 * a greenDAO session. It imports server model objects and reads back DAO entities, as the commands
 * and screens do. Every import and update is given the cache revision read from the manager. The
 * last test shows that after clearCache raises the revision, calls that carry the old revision
 * store nothing, and those that return a boolean return false. Builder helpers make minimal model
 * objects. List helpers turn query results into lists of codes, closing the lazy lists they open.
 */
package com.soldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldevik.dao.DaoMaster;
import com.soldevik.dao.DaoSession;
import com.soldevik.dao.Phase;
import com.soldevik.dao.Submission;
import com.soldevik.model.CurrentPhase;
import com.soldevik.model.Notification;
import com.soldevik.model.PhaseSubmission;
import com.soldevik.model.Project;
import com.soldevik.model.ProjectAsset;
import com.soldevik.type.ProjectGroup;
import com.soldevik.type.SubmissionMode;

import de.greenrobot.dao.query.LazyList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** DataManager over the app's own database, driven as the commands and screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private SoldevikSQLiteOpenHelper helper;
    private DaoSession session;
    private DataManager manager;

    @Before
    public void openDatabase() {
        helper = new SoldevikSQLiteOpenHelper(RuntimeEnvironment.getApplication(), "soldevik.db", null);
        session = new DaoMaster(helper.getWritableDatabase()).newSession();
        // One manager over one session. The last test builds a second manager on the same session
        // to show the revision is read from the database.
        manager = new DataManager(session);
    }

    @After
    public void closeDatabase() {
        helper.close();
    }

    @Test
    public void projectsImportedPerGroupComeBackPerGroupInOrderWithTheirDetails() {
        // Every write in this test passes this revision. It stays current because nothing here
        // clears the cache.
        int rev = manager.getRevision();
        // Four group lists, the third of them empty. Each project carries its own tag section,
        // which aliases() reads back by, in the order imported.
        manager.importProjects(Arrays.asList(
                Arrays.asList(project("a", ProjectGroup.IDEA, "h1"), project("b", ProjectGroup.IDEA, "h1")),
                Arrays.asList(project("c", ProjectGroup.PITCH, "h1")),
                Collections.<Project>emptyList(),
                Arrays.asList(project("d", ProjectGroup.INSTANT, "h1"))), rev);
        assertEquals(Arrays.asList("a", "b"), aliases(ProjectGroup.IDEA));
        assertEquals(Arrays.asList("c"), aliases(ProjectGroup.PITCH));
        assertEquals(Arrays.asList("d"), aliases(ProjectGroup.INSTANT));
        // The IDEA section row keeps a project count, here 2 for a and b.
        assertEquals(Long.valueOf(2), manager.findProjectSection(ProjectGroup.IDEA.name()).getProjectCount());

        // The next refresh reorders a group, changes one project and drops another.
        manager.importProjects(Arrays.asList(
                Arrays.asList(project("b", ProjectGroup.IDEA, "h1"), project("a", ProjectGroup.IDEA, "h2")),
                Collections.<Project>emptyList(), Collections.<Project>emptyList(),
                Arrays.asList(project("d", ProjectGroup.INSTANT, "h1"))), rev);
        // The second import lists b before a, and the stored order follows it. Project a also
        // changed its hash from h1 to h2.
        assertEquals(Arrays.asList("b", "a"), aliases(ProjectGroup.IDEA));
        // With no PITCH projects left, the section count falls to 0 and project c is removed, not
        // only left out of the section.
        assertEquals(Collections.emptyList(), aliases(ProjectGroup.PITCH));
        assertEquals(Long.valueOf(0), manager.findProjectSection(ProjectGroup.PITCH.name()).getProjectCount());
        assertNull(manager.findProject("c"));

        // Project details: phases, current phase and assets; a later update replaces the phases.
        Project details = project("a", ProjectGroup.IDEA, "h3");
        // Two phases, so the project can be found through either phase code. The lookup below uses
        // p2.
        details.phases = new com.soldevik.model.Phase[] {phase("p1"), phase("p2")};
        details.currentPhase = new CurrentPhase();
        details.currentPhase.name = "Pitch";
        details.projectAssetData = new ProjectAsset[] {new ProjectAsset()};
        details.projectAssetData[0].url = "http://127.0.0.1/brief.pdf";
        // True here because rev is still the current revision.
        assertTrue(manager.updateProject("a", details, false, rev));
        com.soldevik.dao.Project stored = manager.findProjectByPhaseCode("p2");
        assertEquals("a", stored.getAlias());
        // The stored tag section is the one the IDEA group gave the project in project().
        assertEquals(ProjectGroup.IDEA.getTagSection(), stored.getTagSection());
        assertEquals(Arrays.asList("p1", "p2"), phaseCodes(stored.getPhases()));
        assertEquals("Pitch", stored.getCurrentPhase().getName());
        List<com.soldevik.dao.ProjectAsset> assets = stored.getProjectAssets();
        assertEquals("http://127.0.0.1/brief.pdf", assets.get(0).getUrl());

        // An update with hash h4 and only phase p3 replaces the phase list. So p1 no longer leads
        // to any project, and a keeps its place after b.
        details.hash = "h4";
        details.phases = new com.soldevik.model.Phase[] {phase("p3")};
        assertTrue(manager.updateProject("a", details, false, rev));
        assertNull(manager.findProjectByPhaseCode("p1"));
        assertEquals(Arrays.asList("p3"), phaseCodes(manager.findProject("a").getPhases()));
        assertEquals(Arrays.asList("b", "a"), aliases(ProjectGroup.IDEA));
    }

    @Test
    public void submissionsOfAPhaseAndTheUsersActiveAndPastOnesWithDeleteAndRestore() {
        int rev = manager.getRevision();
        // Both submissions belong to phase phA and come back in import order.
        manager.importPhaseSubmissions(Arrays.asList(submission("s1", "phA", true), submission("s2", "phA", true)), 11, rev);
        assertEquals(Arrays.asList("s1", "s2"), codes(manager.getPhaseSubmissions("phA")));
        // A phase with no submissions yet leaves the user's own lists alone.
        manager.importPhaseSubmissions(new ArrayList<PhaseSubmission>(), 12, rev);
        // An empty import leaves phB without submissions and adds nothing to the user's active
        // list.
        assertEquals(0, manager.getPhaseSubmissions("phB").size());
        assertEquals(0, userSubmissions(SubmissionMode.ACTIVE).size());

        // My submissions: a loading row, then two pages of active ones; past ones apart.
        assertTrue(manager.addFakeLoadingUserSubmission(SubmissionMode.ACTIVE, 21, rev));
        // The placeholder row is the only active entry until a page is imported.
        assertEquals(Arrays.asList(""), submissionPhaseCodes(userSubmissions(SubmissionMode.ACTIVE)));
        // Page 0 is imported with true and page 1 with false. After both, the active list holds
        // u1, u2 and u3 only, so the placeholder is gone, and the last row carries NO_MORE_TAG.
        manager.importUserSubmissions(Arrays.asList(submission("u1", "phA", true), submission("u2", "phA", true)),
                SubmissionMode.ACTIVE, 0, 2, true, 21, rev);
        manager.importUserSubmissions(Arrays.asList(submission("u3", "phC", true)), SubmissionMode.ACTIVE, 1, 2, false, 22, rev);
        // u0 is inactive and imported under PAST, so it appears only in the PAST list.
        manager.importUserSubmissions(Arrays.asList(submission("u0", "phD", false)), SubmissionMode.PAST, 0, 10, false, 23, rev);
        List<Submission> active = userSubmissions(SubmissionMode.ACTIVE);
        assertEquals(Arrays.asList("u1", "u2", "u3"), codes(active));
        assertEquals(DataManager.NO_MORE_TAG, active.get(2).getTag());
        assertEquals(Arrays.asList("u0"), codes(userSubmissions(SubmissionMode.PAST)));

        // The value passed here is read back as tag2, and passing 0 clears it again.
        manager.markRestoringDeletingSubmission("u2", 31);
        assertEquals(31, manager.findSubmission("u2").getTag2());
        // Deleting only flags the row. u2 stays stored, and after the restore the active list
        // still counts three.
        manager.markSubmissionDeleted("u2", true);
        manager.markRestoringDeletingSubmission("u2", 0);
        assertTrue(manager.findSubmission("u2").getDeleted());
        assertEquals(0, manager.findSubmission("u2").getTag2());
        manager.markSubmissionDeleted("u2", false);
        assertFalse(manager.findSubmission("u2").getDeleted());
        assertEquals(3, userSubmissions(SubmissionMode.ACTIVE).size());
    }

    @Test
    public void notificationsComeBackUnexpiredFreshFirstWithTheFreshCount() {
        // Created relative to now: n1 three hours ago, n5 two hours, n2 one hour, n3 half an hour,
        // n4 ten minutes. n4 expired a minute ago, and the others expire in a day.
        long now = System.currentTimeMillis();
        List<Notification> list = Arrays.asList(
                notification("n1", true, false, now - 3 * 3600_000L, now + 86400_000L),
                notification("n2", false, false, now - 3600_000L, now + 86400_000L),
                notification("n3", false, true, now - 1800_000L, now + 86400_000L),
                notification("n4", true, false, now - 600_000L, now - 60_000L),
                notification("n5", true, false, now - 2 * 3600_000L, now + 86400_000L));
        manager.importNotifications(list, manager.getRevision());
        // n4 is left out as expired. The fresh n5 and n1 lead, the newer n5 first, then n2 and the
        // read n3. The fresh count is 2, because expired n4 is not counted.
        assertEquals(Arrays.asList("n5", "n1", "n2", "n3"), notificationCodes());
        assertEquals(2, manager.getFreshNotificationsCount());

        // A dismiss in flight keeps its mark across a refresh; clearing "fresh" drops the count.
        manager.setNotificationTag("n2", 41);
        manager.importNotifications(list, manager.getRevision());
        // After the re-import of the same list, n2 is still third (index 2) and keeps tag 41.
        assertEquals(41, manager.getNotifications().get(2).getTag());
        // Once marked, n5 falls behind n1 and the fresh count goes from 2 to 0.
        manager.markNotification("n5", false);
        assertEquals(0, manager.getFreshNotificationsCount());
        assertEquals(Arrays.asList("n1", "n5", "n2", "n3"), notificationCodes());
        manager.markNotification("n2", true);
        // n2 keeps its place after n5. Deleting n1 removes it from the list.
        manager.deleteNotification("n1");
        assertEquals(Arrays.asList("n5", "n2", "n3"), notificationCodes());
    }

    @Test
    public void aStaleCacheRevisionIsRefused() {
        int rev = manager.getRevision();
        manager.importNotifications(Arrays.asList(notification("n1", true, false, 0, System.currentTimeMillis() + 86400_000L)), rev);
        manager.clearCache();
        // clearCache raises the revision by one and empties the stored notifications, so rev is
        // now stale.
        assertEquals(rev + 1, manager.getRevision());
        assertEquals(0, manager.getNotifications().size());

        // Each write below carries the stale rev and stores nothing. The boolean-returning ones
        // report false.
        manager.importNotifications(Arrays.asList(notification("n2", true, false, 0, System.currentTimeMillis() + 86400_000L)), rev);
        assertEquals(0, manager.getNotifications().size());
        assertFalse(manager.importUserSubmissions(Arrays.asList(submission("u1", "phA", true)),
                SubmissionMode.ACTIVE, 0, 10, false, 1, rev));
        assertEquals(0, userSubmissions(SubmissionMode.ACTIVE).size());
        assertFalse(manager.updateProject("a", project("a", ProjectGroup.IDEA, "h1"), true, rev));
        assertNull(manager.findProject("a"));
        // The new revision is kept in the database.
        assertEquals(rev + 1, new DataManager(session).getRevision());
    }

    /**
     * Minimal project with empty phase and asset arrays. Its type and tag section come from the
     * group.
     */
    private static Project project(String alias, ProjectGroup group, String hash) {
        Project p = new Project();
        p.alias = alias;
        p.name = "Project " + alias;
        p.projectType = group.getProjectType().name();
        p.hash = hash;
        p.tagSection = group.getTagSection();
        p.phases = new com.soldevik.model.Phase[0];
        p.projectAssetData = new ProjectAsset[0];
        return p;
    }

    private static com.soldevik.model.Phase phase(String code) {
        com.soldevik.model.Phase phase = new com.soldevik.model.Phase();
        phase.code = code;
        return phase;
    }

    private static PhaseSubmission submission(String code, String phaseCode, boolean active) {
        PhaseSubmission s = new PhaseSubmission();
        s.code = code;
        s.phaseCode = phaseCode;
        s.active = active;
        return s;
    }

    /**
     * Dates are built from epoch milliseconds so the test can place them around the current time.
     */
    private static Notification notification(String code, boolean fresh, boolean read, long created, long expires) {
        Notification n = new Notification();
        n.code = code;
        n.fresh = fresh;
        n.read = read;
        n.createDate = new Date(created);
        n.expireDate = new Date(expires);
        return n;
    }

    /**
     * Reads the projects stored under one tag section, in stored order. It closes the lazy list
     * afterwards because greenDAO's LazyList keeps a cursor open.
     */
    private List<String> aliases(ProjectGroup group) {
        LazyList<com.soldevik.dao.Project> projects = manager.fetchProjectsByKey(group.getTagSection());
        List<String> aliases = new ArrayList<>();
        for (com.soldevik.dao.Project p : projects) {
            aliases.add(p.getAlias());
        }
        projects.close();
        return aliases;
    }

    /**
     * Copies at most 100 user submissions of one mode out of the lazy list before closing it, so
     * the returned list stays usable.
     */
    private List<Submission> userSubmissions(SubmissionMode mode) {
        LazyList<Submission> lazy = manager.getUserSubmissions(mode, 100);
        List<Submission> list = new ArrayList<>(lazy);
        lazy.close();
        return list;
    }

    private static List<String> codes(List<Submission> submissions) {
        List<String> codes = new ArrayList<>();
        for (Submission s : submissions) {
            codes.add(s.getCode());
        }
        return codes;
    }

    private static List<String> submissionPhaseCodes(List<Submission> submissions) {
        List<String> codes = new ArrayList<>();
        for (Submission s : submissions) {
            codes.add(s.getPhaseCode());
        }
        return codes;
    }

    private static List<String> phaseCodes(List<Phase> phases) {
        List<String> codes = new ArrayList<>();
        for (Phase p : phases) {
            codes.add(p.getCode());
        }
        return codes;
    }

    /**
     * Codes in the order getNotifications returns them, which the ordering asserts compare
     * against.
     */
    private List<String> notificationCodes() {
        List<String> codes = new ArrayList<>();
        for (com.soldevik.dao.Notification n : manager.getNotifications()) {
            codes.add(n.getCode());
        }
        return codes;
    }
}
