/*
 * Turns each app-level operation into a request for a command class. Every public method takes a
 * fresh id from createId, builds an Intent with createIntent from the command class, that id and
 * an optional payload object, then passes the id and Intent to runRequest. Logout is the one
 * exception: it goes through runRequestInSeries. Parameters travel either as Intent extras under
 * the full string keys written inline here, or as fields of a command-specific Data object.
 * Several commands serve more than one method, and the fields or flags that are set tell those
 * calls apart. The class declares no fields, so all shared state sits in BaseServiceHelper.
 */
package com.soldevik.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.quadetix.yacose.BaseServiceHelper;
import com.google.android.gms.drive.DriveId;
import com.soldevik.model.Event;
import com.soldevik.service.command.AutocompleteCommand;
import com.soldevik.service.command.CommunitySubmissionsCommand;
import com.soldevik.service.command.ConcatAndUploadVideoCommand;
import com.soldevik.service.command.CustomPagesCommand;
import com.soldevik.service.command.DedicatedProjectCommand;
import com.soldevik.service.command.DeleteRestoreSubmissionCommand;
import com.soldevik.service.command.DismissNotificationCommand;
import com.soldevik.service.command.DownloadAndAddAssetCommand;
import com.soldevik.service.command.DownloadAndUploadFileCommand;
import com.soldevik.service.command.DownloadAssetCommand;
import com.soldevik.service.command.GetProjectByPhaseCommand;
import com.soldevik.service.command.LiveStreamCommand;
import com.soldevik.service.command.LogEventCommand;
import com.soldevik.service.command.LoginCommand;
import com.soldevik.service.command.LogoutCommand;
import com.soldevik.service.command.MarkNotificationCommand;
import com.soldevik.service.command.MissingInfoCommand;
import com.soldevik.service.command.NotificationTypeCommand;
import com.soldevik.service.command.NotificationTypesAndSubscriptionsCommand;
import com.soldevik.service.command.NotificationsCommand;
import com.soldevik.service.command.PasswordRecoveryAnswerCommand;
import com.soldevik.service.command.PasswordRecoveryCommand;
import com.soldevik.service.command.PhaseSubmissionsCommand;
import com.soldevik.service.command.ProjectCommand;
import com.soldevik.service.command.ProjectDetailsCommand;
import com.soldevik.service.command.ProjectNdaCommand;
import com.soldevik.service.command.ProjectsCommand;
import com.soldevik.service.command.RegisterCommand;
import com.soldevik.service.command.RegisterGCMCommand;
import com.soldevik.service.command.SocialSignInCommand;
import com.soldevik.service.command.SubmissionCommand;
import com.soldevik.service.command.SubscribeCommand;
import com.soldevik.service.command.TranscodeVideoCommand;
import com.soldevik.service.command.UserCommand;
import com.soldevik.service.command.UserSubmissionsCommand;
import com.soldevik.service.command.data.CommonData;
import com.soldevik.service.command.data.LoginData;
import com.soldevik.service.command.data.ParcelableListContainer;
import com.soldevik.type.SocialNetwork;
import com.soldevik.type.SubmissionMode;

import java.util.Calendar;
import java.util.HashMap;

public class ServiceHelper extends BaseServiceHelper {

    /**
     * Both arguments go straight to the base class, and this class keeps no copy of them.
     */
    public ServiceHelper(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Carries only the cache revision, under the same extra key that several other methods here
     * also use. A command that reads that key will therefore find it regardless of which of those
     * methods built the Intent.
     */
    public int getProjects(int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(ProjectsCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * Delegates with updateSubmissionsCountAsWell set to false, so a caller that doesn't mention
     * submission counts never asks for them.
     */
    public int updateProject(String projectAlias, int cacheRevision) {
        return updateProject(projectAlias, false, cacheRevision);
    }

    /**
     * All three extras are always put, including the boolean when it is false. ProjectCommand
     * therefore always receives an explicit value rather than an absent key.
     */
    public int updateProject(String projectAlias, boolean updateSubmissionsCountAsWell, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(ProjectCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PROJECT_ALIAS", projectAlias);
        intent.putExtra("com.soldevik.extra.PARAM_UPDATE_SUBMISSIONS_COUNT_AS_WELL", updateSubmissionsCountAsWell);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * Unlike updateProject, no alias is sent, so the revision is the whole request.
     */
    public int updateProjectDetails(int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(ProjectDetailsCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * Uses the same alias and revision keys as updateProject but targets DedicatedProjectCommand.
     * The extras are identical in shape, and only the command class differs.
     */
    public int getDedicatedProject(String projectAlisas, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(DedicatedProjectCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PROJECT_ALIAS", projectAlisas);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }


    /**
     * Credentials go in a LoginData payload rather than as extras. socialSignin reuses LoginData
     * with its social fields filled instead, so here those fields stay as LoginData's own
     * initialisation leaves them.
     */
    public int login(String email, String password) {
        int requestId = createId();
        LoginData data = new LoginData();
        data.email = email;
        data.password = password;
        Intent intent = createIntent(LoginCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * The only method that calls runRequestInSeries instead of runRequest. What the series and the
     * true flag mean is decided in BaseServiceHelper, so keep that call if logout must keep that
     * behaviour.
     */
    public int logout() {
        int requestId = createId();
        Intent intent = createIntent(LogoutCommand.class, requestId, null);
        return runRequestInSeries(requestId, intent, true);
    }

    /**
     * The Calendar is stored by reference in the Data object, so a caller that changes it after
     * this call shares that object with the payload until createIntent handles it.
     */
    public int register(String firstName, String lastName, String email, String password,
        Calendar birthCalendar, String gender) {
        int requestId = createId();
        RegisterCommand.Data data = new RegisterCommand.Data();
        data.firstName = firstName;
        data.lastName = lastName;
        data.email = email;
        data.password = password;
        data.birthCalendar = birthCalendar;
        data.gender = gender;
        Intent intent = createIntent(RegisterCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * The Intent carries only its request id and no payload, so UserCommand receives no
     * user-specific input from here.
     */
    public int getUser() {
        int requestId = createId();
        Intent intent = createIntent(UserCommand.class, requestId, null);
        return runRequest(requestId, intent);
    }


    /**
     * calendarId is nullable. The extra is put only when it is non-null, so a command can tell "no
     * calendar" from any real id by the key's absence. For example, subscribe("a", true, null)
     * sends two extras, and subscribe("a", true, 5L) sends three.
     */
    public int subscribe(String projectAlias, boolean subscribed, Long calendarId) {
        int requestId = createId();
        Intent intent = createIntent(SubscribeCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PROJECT_ALIAS", projectAlias);
        intent.putExtra("com.soldevik.extra.PARAM_SUBSCRIBE", subscribed);
        if (calendarId != null) {
            intent.putExtra("com.soldevik.extra.PARAM_CALENDAR_ID", calendarId);
        }
        return runRequest(requestId, intent);
    }

    /**
     * Fills phaseCode and leaves submissionCode unset. updateSubmission does the reverse on the
     * same SubmissionCommand.Data, so which of the two codes is present is what separates a new
     * post from an edit.
     */
    public int postSubmission(String phaseCode, String title, String text, String videoUrl, String baseSubmissionCode, HashMap<String, String> attrMap) {
        int requestId = createId();
        SubmissionCommand.Data data = new SubmissionCommand.Data();
        data.phaseCode = phaseCode;
        data.title = title;
        data.text = text;
        data.videoUrl = videoUrl;
        data.baseSubmissionCode = baseSubmissionCode;
        data.attrMap = attrMap;
        Intent intent = createIntent(SubmissionCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Shares every other field with postSubmission. The attribute map is the caller's own HashMap
     * instance placed into the Data object.
     */
    public int updateSubmission(String submissionCode, String title, String text, String videoUrl, String baseSubmissionCode, HashMap<String, String> attrMap) {
        int requestId = createId();
        SubmissionCommand.Data data = new SubmissionCommand.Data();
        data.submissionCode = submissionCode;
        data.title = title;
        data.text = text;
        data.videoUrl = videoUrl;
        data.baseSubmissionCode = baseSubmissionCode;
        data.attrMap = attrMap;
        Intent intent = createIntent(SubmissionCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Page and size are fixed locals rather than parameters. Every call asks for page 0 with up to
     * 1000 entries, so a caller can't fetch further pages through this method.
     */
    public int getNotifications(int cacheRevision) {
        int requestId = createId();
        int page = 0;
        int pageSize = 1000;
        Intent intent = createIntent(NotificationsCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PAGE", page);
        intent.putExtra("com.soldevik.extra.PARAM_PAGESIZE", pageSize);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * The mute flag is always sent, so true and false both reach NotificationTypeCommand as
     * explicit values for the given type code.
     */
    public int updateNotificationType(String notificationTypeCode, boolean actionMute) {
        int requestId = createId();
        Intent intent = createIntent(NotificationTypeCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_NOTIFICATION_TYPE_CODE", notificationTypeCode);
        intent.putExtra("com.soldevik.extra.PARAM_ACTION_MUTE", actionMute);
        return runRequest(requestId, intent);
    }

    /**
     * The Intent carries only its request id; there are no extras and no payload.
     */
    public int getNotificationTypesAndSubscriptions() {
        int requestId = createId();
        Intent intent = createIntent(NotificationTypesAndSubscriptionsCommand.class, requestId, null);
        return runRequest(requestId, intent);
    }

    /**
     * Sends the phase code with the cache revision, using the same phase-code key as the
     * submission and asset methods further down.
     */
    public int getProjectByPhaseCode(String phaseCode, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(GetProjectByPhaseCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * The read flag is always put, so the command receives an explicit true or false along with
     * the notification code.
     */
    public int markNotification(String notificationCode, boolean actionMarkAsRead) {
        int requestId = createId();
        Intent intent = createIntent(MarkNotificationCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_NOTIFICATION_CODE", notificationCode);
        intent.putExtra("com.soldevik.extra.PARAM_ACTION_MARK_AS_READ", actionMarkAsRead);
        return runRequest(requestId, intent);
    }

    /**
     * Only the notification code is sent; there is no flag here, unlike markNotification.
     */
    public int dismissNotification(String notificationCode) {
        int requestId = createId();
        Intent intent = createIntent(DismissNotificationCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_NOTIFICATION_CODE", notificationCode);
        return runRequest(requestId, intent);
    }

    /**
     * No extras and no payload are added; the Intent holds only what createIntent puts in it.
     */
    public int registerGCM() {
        int requestId = createId();
        Intent intent = createIntent(RegisterGCMCommand.class, requestId, null);
        return runRequest(requestId, intent);
    }

    /**
     * Sets acceptNda to true. getNdaStatus below builds the same Data with the same alias and
     * leaves acceptNda unset, so that one field is all that separates accepting from querying.
     */
    public int acceptNda(String projectAlias) {
        int requestId = createId();
        ProjectNdaCommand.Data data = new ProjectNdaCommand.Data();
        data.projectAlias = projectAlias;
        data.acceptNda = true;
        Intent intent = createIntent(ProjectNdaCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Leaves acceptNda at ProjectNdaCommand.Data's initial value.
     */
    public int getNdaStatus(String projectAlias) {
        int requestId = createId();
        ProjectNdaCommand.Data data = new ProjectNdaCommand.Data();
        data.projectAlias = projectAlias;
        Intent intent = createIntent(ProjectNdaCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Uses PasswordRecoveryCommand.ClientData rather than a Data class. The resetByEmail boolean
     * travels with the email, and PasswordRecoveryCommand receives both together.
     */
    public int getSecretQuestionOrResetByEmail(String email, boolean resetByEmail) {
        int requestId = createId();
        PasswordRecoveryCommand.ClientData data = new PasswordRecoveryCommand.ClientData();
        data.email = email;
        data.resetByEmail = resetByEmail;
        Intent intent = createIntent(PasswordRecoveryCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Pairs the answer with the same email used in getSecretQuestionOrResetByEmail, in a separate
     * command's Data.
     */
    public int postSecretPasswordAnswer(String email, String answer) {
        int requestId = createId();
        PasswordRecoveryAnswerCommand.Data data = new PasswordRecoveryAnswerCommand.Data();
        data.email = email;
        data.answer = answer;
        Intent intent = createIntent(PasswordRecoveryAnswerCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Passes an empty ParcelableListContainer as the payload where most methods pass null. limit
     * is optional: the extra appears only when it is non-null. For example, autocomplete("ab",
     * null, 2) sends text and type only.
     */
    public int autocomplete(String text, Integer limit, int autocompleteType) {
        int requestId = createId();
        Intent intent = createIntent(AutocompleteCommand.class, requestId, new ParcelableListContainer<>());
        intent.putExtra("com.soldevik.extra.PARAM_TEXT", text);
        if (limit != null) {
            intent.putExtra("com.soldevik.extra.PARAM_LIMIT", limit);
        }
        intent.putExtra("com.soldevik.extra.PARAM_TYPE", autocompleteType);
        return runRequest(requestId, intent);
    }

    /**
     * Copies nine values into MissingInfoCommand.Data with no checks. Any null argument is carried
     * into the payload as null.
     */
    public int postMissingInfo(String email, Calendar birthCalendar,
        String address1, String address2, String address3, String city, String stateProvince,
        String country, String zipPostalCode) {
        int requestId = createId();
        MissingInfoCommand.Data data = new MissingInfoCommand.Data();
        data.email = email;
        data.birthCalendar = birthCalendar;
        data.address1 = address1;
        data.address2 = address2;
        data.address3 = address3;
        data.city = city;
        data.stateProvince = stateProvince;
        data.country = country;
        data.zipPostalCode = zipPostalCode;
        Intent intent = createIntent(MissingInfoCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Paging, the include value and the revision all ride in the Data object. Note that the cache
     * revision lands in a field named revision, not under the PARAM_CACHE_REVISION extra the other
     * methods use.
     */
    public int getUserSubmissions(String group, SubmissionMode mode, int page, int pageSize,
        int includeLeftField, int cacheRevision) {
        int requestId = createId();
        UserSubmissionsCommand.Data data = new UserSubmissionsCommand.Data();
        data.group = group;
        data.mode = mode;
        data.page = page;
        data.pageSize = pageSize;
        data.includeLeftField = includeLeftField;
        data.revision = cacheRevision;
        Intent intent = createIntent(UserSubmissionsCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Same two extras as getProjectByPhaseCode, sent to PhaseSubmissionsCommand instead.
     */
    public int getPhaseSubmissions(String phaseCode, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(PhaseSubmissionsCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * Adds page and size to the phase-and-revision pair. Unlike getNotifications, both come from
     * the caller, so page 2 of size 20 sends PARAM_PAGE=2 and PARAM_PAGESIZE=20.
     */
    public int getCommunitySubmissions(String phaseCode, int page, int pageSize, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(CommunitySubmissionsCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        intent.putExtra("com.soldevik.extra.PARAM_PAGE", page);
        intent.putExtra("com.soldevik.extra.PARAM_PAGESIZE", pageSize);
        return runRequest(requestId, intent);
    }

    /**
     * Shares DeleteRestoreSubmissionCommand with restoreSubmission. PARAM_DELETE true here and
     * false there is the only difference between the two Intents.
     */
    public int deleteSubmission(String submissionCode) {
        int requestId = createId();
        Intent intent = createIntent(DeleteRestoreSubmissionCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_SUBMISSION_CODE", submissionCode);
        intent.putExtra("com.soldevik.extra.PARAM_DELETE", true);
        return runRequest(requestId, intent);
    }

    /**
     * Same submission-code extra as deleteSubmission, with PARAM_DELETE set to false.
     */
    public int restoreSubmission(String submissionCode) {
        int requestId = createId();
        Intent intent = createIntent(DeleteRestoreSubmissionCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_SUBMISSION_CODE", submissionCode);
        intent.putExtra("com.soldevik.extra.PARAM_DELETE", false);
        return runRequest(requestId, intent);
    }

    /**
     * The Event itself is put as an extra. That compiles only because Event matches one of
     * Intent's putExtra overloads, such as a Parcelable or Serializable one.
     */
    public int logEvent(Event event) {
        int requestId = createId();
        Intent intent = createIntent(LogEventCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_EVENT", event);
        return runRequest(requestId, intent);
    }

    /**
     * Sends the phase code, the source URL and the cache revision together to
     * DownloadAndAddAssetCommand.
     */
    public int downloadAndAddAsset(String phaseCode, String url, int cacheRevision) {
        int requestId = createId();
        Intent intent = createIntent(DownloadAndAddAssetCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        intent.putExtra("com.soldevik.extra.PARAM_URL", url);
        intent.putExtra("com.soldevik.extra.PARAM_CACHE_REVISION", cacheRevision);
        return runRequest(requestId, intent);
    }

    /**
     * Only the phase code is sent, so the command works from that code alone.
     */
    public int concatAndUploadVideo(String phaseCode) {
        int requestId = createId();
        Intent intent = createIntent(ConcatAndUploadVideoCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        return runRequest(requestId, intent);
    }

    /**
     * segmentPosition is optional and put only when non-null, while width is always sent. For
     * example, transcodeVideo("p", null, 640) yields two extras, and transcodeVideo("p", 3, 640)
     * yields three.
     */
    public int transcodeVideo(String phaseCode, Integer segmentPosition, int width) {
        int requestId = createId();
        Intent intent = createIntent(TranscodeVideoCommand.class, requestId, null);
        intent.putExtra("com.soldevik.extra.PARAM_PHASE_CODE", phaseCode);
        if (segmentPosition != null) {
            intent.putExtra("com.soldevik.extra.PARAM_SEGMENT_POSITION", segmentPosition);
        }
        intent.putExtra("com.soldevik.extra.PARAM_WIDTH", width);
        return runRequest(requestId, intent);
    }

    /**
     * Like autocomplete, it supplies an empty ParcelableListContainer as the payload instead of
     * null.
     */
    public int getCustomPages() {
        int requestId = createId();
        Intent intent = createIntent(CustomPagesCommand.class, requestId, new ParcelableListContainer<>());
        return runRequest(requestId, intent);
    }

    /**
     * Reuses LoginData from login but fills the network, token and secret, leaving email and
     * password unset.
     */
    public int socialSignin(SocialNetwork socialNetwork, String accessToken, String secret) {
        int requestId = createId();
        LoginData data = new LoginData();
        data.socialNetwork = socialNetwork;
        data.accessToken = accessToken;
        data.secret = secret;
        Intent intent = createIntent(SocialSignInCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * This and the two overloads below share DownloadAndUploadFileCommand.Data, each filling one
     * source field: a local Uri here, a remote URL with filename next, then a DriveId.
     */
    public int uploadFile(Uri localFileUri) {
        int requestId = createId();
        DownloadAndUploadFileCommand.Data data = new DownloadAndUploadFileCommand.Data();
        data.localFileUri = localFileUri;
        Intent intent = createIntent(DownloadAndUploadFileCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Sets both the file URL and its filename; the other source fields are left unset.
     */
    public int uploadFile(String dropboxFileUrl, String dropboxFilename) {
        int requestId = createId();
        DownloadAndUploadFileCommand.Data data = new DownloadAndUploadFileCommand.Data();
        data.dropboxFileUrl = dropboxFileUrl;
        data.dropboxFilename = dropboxFilename;
        Intent intent = createIntent(DownloadAndUploadFileCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Only googleDriveId is filled, so the local Uri and URL fields stay unset in this payload.
     */
    public int uploadFile(DriveId googleDriveId) {
        int requestId = createId();
        DownloadAndUploadFileCommand.Data data = new DownloadAndUploadFileCommand.Data();
        data.googleDriveId = googleDriveId;
        Intent intent = createIntent(DownloadAndUploadFileCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * The URL travels in the generic CommonData.stringValue field rather than in a
     * command-specific Data class.
     */
    public int downloadAsset(String url) {
        int requestId = createId();
        CommonData commonData = new CommonData();
        commonData.stringValue = url;
        Intent intent = createIntent(DownloadAssetCommand.class, requestId, commonData);
        return runRequest(requestId, intent);
    }

    /**
     * Fills alias, title, description and participation code but no streamId. deleteLiveStream and
     * pingLiveStream fill streamId instead, so LiveStreamCommand sees which case it has by the
     * fields present.
     */
    public int getLiveStream(String projectAlias, String title, String description, String participationCode) {
        int requestId = createId();
        LiveStreamCommand.Data data = new LiveStreamCommand.Data();
        data.projectAlias = projectAlias;
        data.title = title;
        data.description = description;
        data.participationCode = participationCode;
        Intent intent = createIntent(LiveStreamCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Sets only streamId. It differs from pingLiveStream solely by leaving justPing at its initial
     * value.
     */
    public int deleteLiveStream(String streamId) {
        int requestId = createId();
        LiveStreamCommand.Data data = new LiveStreamCommand.Data();
        data.streamId = streamId;
        Intent intent = createIntent(LiveStreamCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }

    /**
     * Same streamId-only Data as deleteLiveStream, with justPing set to true to mark the request
     * as a ping.
     */
    public int pingLiveStream(String streamId) {
        int requestId = createId();
        LiveStreamCommand.Data data = new LiveStreamCommand.Data();
        data.streamId = streamId;
        data.justPing = true;
        Intent intent = createIntent(LiveStreamCommand.class, requestId, data);
        return runRequest(requestId, intent);
    }
}
