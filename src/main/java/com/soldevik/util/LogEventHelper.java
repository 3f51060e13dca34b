/*
 * Builds user-interaction analytics events and hands each one to a ServiceHelper. Every public log
 * method gets a pre-filled Event from createEvent (timestamp, page type, platform string and the
 * current user's alias), sets an event type and, where relevant, a data string such as a section,
 * project alias or record code, then passes it to serviceHelper.logEvent. All state is static, so
 * init must run once before any method that reaches serviceHelper. The welcome page is handled
 * differently: a counter of started and stopped activities lets only the start that raises it from
 * zero to one emit the welcome open event.
 */
package com.soldevik.util;

import android.content.Context;

import com.soldevik.AuthManager;
import com.soldevik.model.Event;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.service.ServiceHelper;

import java.util.Date;

public class LogEventHelper {

    //*****************************************************************
    // Constants
    //*****************************************************************

    public static final String FIRST_NAME_ELEMENT = "firstName";
    public static final String LAST_NAME_ELEMENT = "lastName";
    public static final String GENDER_ELEMENT = "gender";
    public static final String BIRTHDAY_ELEMENT = "birthday";
    public static final String EMAIL_ELEMENT = "email";
    public static final String PASSWORD_ELEMENT = "password";
    public static final String CONFIRM_PASSWORD_ELEMENT = "confirmPassword";


    //*****************************************************************
    // Properties
    //*****************************************************************

    private static Context context;
    /**
     * Receiver of every event; it stays null until init runs, so any log call that reaches
     * logEvent before then throws a NullPointerException.
     */
    private static ServiceHelper serviceHelper;


    //*****************************************************************
    // Initialization
    //*****************************************************************

    public static void init(Context context, ServiceHelper serviceHelper) {
        LogEventHelper.context = context;
        LogEventHelper.serviceHelper = serviceHelper;
    }


    //*****************************************************************
    // Logic
    //*****************************************************************

    public static void uploadLogs() {
        serviceHelper.logEvent(null);
    }

    /**
     * Fills the fields common to every event so each logger only adds its type and payload. The
     * time is taken here, so it reflects when the log method ran. The alias is read from the
     * AuthManager singleton on each call, so it is whatever alias AuthManager holds at that
     * moment.
     */
    private static Event createEvent(String pageType) {
        Event event = new Event();

        event.time = new Date();
        event.pageType = pageType;
        event.platform = AbstractEndPoint.getPlatformString();
        event.userAlias = AuthManager.getInstance().getAlias();

        return event;
    }

    /**
     * Reached only through logWelcomeStartActivity, so the welcome open event is gated by
     * activityCount.
     */
    private static void logWelcome() {
        Event event = createEvent("Welcome");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * Net count of started minus stopped activities. Example: start A gives 1 and logs; start B
     * gives 2, no log; stop A gives 1; stop B gives 0; a later start C gives 1 and logs again.
     * Starts and stops must pair: an extra stop drives the count below zero, and the next start
     * then does not reach 1.
     */
    private static int activityCount = 0;

    public static void logWelcomeStartActivity() {
        activityCount++;
        if (activityCount == 1)
            logWelcome();
    }

    /**
     * Only decrements; it never emits an event.
     */
    public static void logWelcomeStopActivity() {
        activityCount--;
    }

    /**
     * A list-page open event carries only its page type and no eventData.
     */
    public static void logProjectListOpen() {
        Event event = createEvent("ProjectsList");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * The section goes in eventData; expand, collapse and loadMore on ProjectsList all use it, so
     * the three events for one section share that value.
     */
    public static void logProjectListExpand(String section) {
        Event event = createEvent("ProjectsList");
        event.eventType = "expand";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    public static void logProjectListCollapse(String section) {
        Event event = createEvent("ProjectsList");
        event.eventType = "collapse";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    public static void logProjectListLoadMore(String section) {
        Event event = createEvent("ProjectsList");
        event.eventType = "loadMore";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    /**
     * No payload: a refresh applies to the whole list.
     */
    public static void logProjectListRefresh() {
        Event event = createEvent("ProjectsList");
        event.eventType = "refresh";

        serviceHelper.logEvent(event);
    }

    /**
     * The flag picks the event type, true giving swipeLeft and false giving swipeRight; the swiped
     * project's alias goes in eventData.
     */
    public static void logProjectListSwipe(boolean swipeToLeft, String projectAlias) {
        Event event = createEvent("ProjectsList");
        event.eventType = swipeToLeft ? "swipeLeft" : "swipeRight";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    public static void logProjectListShare(String projectAlias) {
        Event event = createEvent("ProjectsList");
        event.eventType = "share";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    /**
     * One method covers both toggles: true records favorite, false records unfavorite, with the
     * project alias identifying which project.
     */
    public static void logProjectListFavorite(boolean favorite, String projectAlias) {
        Event event = createEvent("ProjectsList");
        event.eventType = favorite ? "favorite" : "unfavorite";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    /**
     * Same event types as the ProjectsList loggers but under the ProjectDetails page type, so the
     * page field is what tells a swipe, share or favorite on the details screen from one in the
     * list.
     */
    public static void logProjectDetailsOpen(String projectAlias) {
        Event event = createEvent("ProjectDetails");
        event.eventType = "open";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    public static void logProjectDetailsSwipe(boolean swipeToLeft, String projectAlias) {
        Event event = createEvent("ProjectDetails");
        event.eventType = swipeToLeft ? "swipeLeft" : "swipeRight";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    public static void logProjectDetailsShare(String projectAlias) {
        Event event = createEvent("ProjectDetails");
        event.eventType = "share";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    public static void logProjectDetailsFavorite(boolean favorite, String projectAlias) {
        Event event = createEvent("ProjectDetails");
        event.eventType = favorite ? "favorite" : "unfavorite";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    /**
     * Each project sub-page has its own page type and a plain open event keyed by project alias.
     */
    public static void logProjectBrief(String projectAlias) {
        Event event = createEvent("ProjectBrief");
        event.eventType = "open";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    public static void logProjectAwards(String projectAlias) {
        Event event = createEvent("ProjectAwards");
        event.eventType = "open";
        event.eventData = projectAlias;

        serviceHelper.logEvent(event);
    }

    /**
     * The form is identified by a phase code, while the SubmissionEdit loggers use a submission
     * code; open, submit and cancel carry the same code so the steps of one form session can be
     * matched.
     */
    public static void logSubmissionFormOpen(String phaseCode) {
        Event event = createEvent("SubmissionForm");
        event.eventType = "open";
        event.eventData = phaseCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionFormSubmit(String phaseCode) {
        Event event = createEvent("SubmissionForm");
        event.eventType = "submit";
        event.eventData = phaseCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionFormCancel(String phaseCode) {
        Event event = createEvent("SubmissionForm");
        event.eventType = "cancel";
        event.eventData = phaseCode;

        serviceHelper.logEvent(event);
    }

    /**
     * Same open, submit and cancel types as SubmissionForm; only the page type and the kind of
     * code differ.
     */
    public static void logSubmissionEditOpen(String submissionCode) {
        Event event = createEvent("SubmissionEdit");
        event.eventType = "open";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionEditSubmit(String submissionCode) {
        Event event = createEvent("SubmissionEdit");
        event.eventType = "submit";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionEditCancel(String submissionCode) {
        Event event = createEvent("SubmissionEdit");
        event.eventType = "cancel";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }
    
    /**
     * The address form events carry no payload, only the page type and event type.
     */
    public static void logAddressFormOpen() {
        Event event = createEvent("AddressForm");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    public static void logAddressFormSubmit() {
        Event event = createEvent("AddressForm");
        event.eventType = "submit";

        serviceHelper.logEvent(event);
    }

    public static void logAddressFormCancel() {
        Event event = createEvent("AddressForm");
        event.eventType = "cancel";

        serviceHelper.logEvent(event);
    }

    public static void logHelpOpen() {
        Event event = createEvent("Help");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * Emits one event per call; any limit on how often scrolling is reported must come from the
     * caller.
     */
    public static void logHelpScroll() {
        Event event = createEvent("Help");
        event.eventType = "scroll";

        serviceHelper.logEvent(event);
    }

    public static void logSignup() {
        Event event = createEvent("SignUp");
        event.eventType = "signup";

        serviceHelper.logEvent(event);
    }

    /**
     * Unlike most loggers this also fills Event.element: the email goes in eventData and element
     * names the failing field, for example EMAIL_ELEMENT or PASSWORD_ELEMENT.
     */
    public static void logSignupError(String email, String element) {
        Event event = createEvent("SignUp");
        event.eventType = "signupError";
        event.eventData = email;
        event.element = element;

        serviceHelper.logEvent(event);
    }

    /**
     * Uses the generic cancel type, so the SignUp page type is what separates it from the other
     * cancel events.
     */
    public static void logSignupCancel() {
        Event event = createEvent("SignUp");
        event.eventType = "cancel";

        serviceHelper.logEvent(event);
    }

    public static void logSignin() {
        Event event = createEvent("SignIn");
        event.eventType = "signin";

        serviceHelper.logEvent(event);
    }

    /**
     * Same shape as logSignupError, under the SignIn page type with its own event type.
     */
    public static void logSigninError(String email, String element) {
        Event event = createEvent("SignIn");
        event.eventType = "signinError";
        event.eventData = email;
        event.element = element;

        serviceHelper.logEvent(event);
    }

    public static void logSigninCancel() {
        Event event = createEvent("SignIn");
        event.eventType = "cancel";

        serviceHelper.logEvent(event);
    }

    /**
     * The alias comes from AuthManager at call time, so whether this runs before or after the
     * session is cleared decides which alias is recorded.
     */
    public static void logSignout() {
        Event event = createEvent("SignOut");
        event.eventType = "signout";

        serviceHelper.logEvent(event);
    }

    /**
     * Each step of the password reset flow has its own page type, so an open event alone shows how
     * far a user got.
     */
    public static void logResetPasswordOpen() {
        Event event = createEvent("ResetPassword");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    public static void logResetPasswordEmailActionOpen() {
        Event event = createEvent("ResetPasswordEmailAction");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    public static void logResetPasswordSecretQuestionActionOpen() {
        Event event = createEvent("ResetPasswordSecretQuestionAction");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * Answer, fail and cancel share the ResetPasswordSecretQuestionAction page type and differ
     * only by event type.
     */
    public static void logResetPasswordSecretQuestionActionAnswer() {
        Event event = createEvent("ResetPasswordSecretQuestionAction");
        event.eventType = "answer";

        serviceHelper.logEvent(event);
    }

    public static void logResetPasswordSecretQuestionActionFail() {
        Event event = createEvent("ResetPasswordSecretQuestionAction");
        event.eventType = "fail";

        serviceHelper.logEvent(event);
    }

    public static void logResetPasswordSecretQuestionActionCancel() {
        Event event = createEvent("ResetPasswordSecretQuestionAction");
        event.eventType = "cancel";

        serviceHelper.logEvent(event);
    }

    public static void logResetPasswordConfirmOpen() {
        Event event = createEvent("ResetPasswordConfirm");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * Plain open event with no payload.
     */
    public static void logMySoldevikOpen() {
        Event event = createEvent("MySoldevik");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsOpen() {
        Event event = createEvent("Submissions");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    /**
     * Section-level events keyed by section name, mirroring the ProjectsList expand, collapse and
     * loadMore events under the Submissions page type.
     */
    public static void logSubmissionsExpand(String section) {
        Event event = createEvent("Submissions");
        event.eventType = "expand";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsCollapse(String section) {
        Event event = createEvent("Submissions");
        event.eventType = "collapse";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsLoadMore(String section) {
        Event event = createEvent("Submissions");
        event.eventType = "loadMore";
        event.eventData = section;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsRefresh() {
        Event event = createEvent("Submissions");
        event.eventType = "refresh";

        serviceHelper.logEvent(event);
    }

    /**
     * Distinct from expand and collapse above: these name a single submission by its code rather
     * than a list section.
     */
    public static void logSubmissionsExpandSubmission(String submissionCode) {
        Event event = createEvent("Submissions");
        event.eventType = "expandSubmission";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsCollapseSubmission(String submissionCode) {
        Event event = createEvent("Submissions");
        event.eventType = "collapseSubmission";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsEdit(String submissionCode) {
        Event event = createEvent("Submissions");
        event.eventType = "edit";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    /**
     * Delete and undelete carry the same submission code, so an undo can be paired with the delete
     * it reverses.
     */
    public static void logSubmissionsDelete(String submissionCode) {
        Event event = createEvent("Submissions");
        event.eventType = "delete";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logSubmissionsUndelete(String submissionCode) {
        Event event = createEvent("Submissions");
        event.eventType = "undelete";
        event.eventData = submissionCode;

        serviceHelper.logEvent(event);
    }

    public static void logNotificationsOpen() {
        Event event = createEvent("Notifications");
        event.eventType = "open";

        serviceHelper.logEvent(event);
    }

    public static void logNotificationsRefresh() {
        Event event = createEvent("Notifications");
        event.eventType = "refresh";

        serviceHelper.logEvent(event);
    }

    /**
     * View, dismiss and pushOpen are all keyed by notification code; pushOpen has its own type so
     * opening from a push is counted apart from viewing in the list.
     */
    public static void logNotificationsView(String notificationCode) {
        Event event = createEvent("Notifications");
        event.eventType = "view";
        event.eventData = notificationCode;

        serviceHelper.logEvent(event);
    }

    public static void logNotificationsDismiss(String notificationCode) {
        Event event = createEvent("Notifications");
        event.eventType = "dismiss";
        event.eventData = notificationCode;

        serviceHelper.logEvent(event);
    }

    public static void logNotificationsPushOpen(String notificationCode) {
        Event event = createEvent("Notifications");
        event.eventType = "pushOpen";
        event.eventData = notificationCode;

        serviceHelper.logEvent(event);
    }

    public static void logNotificationsScroll() {
        Event event = createEvent("Notifications");
        event.eventType = "scroll";

        serviceHelper.logEvent(event);
    }

    /**
     * Filed under the VideoPreviewSubmit page type; the data string is stored in eventData as
     * given, with no parsing.
     */
    public static void logTranscodingError(String data) {
        Event event = createEvent("VideoPreviewSubmit");
        event.eventType = "transcodingError";
        event.eventData = data;

        serviceHelper.logEvent(event);
    }

}
