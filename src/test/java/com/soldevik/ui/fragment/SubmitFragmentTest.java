/*
 * Robolectric tests of SubmitFragment, the form shown in the project details screen's submit
 * container. The form is opened from a project row or reopened from the details screen. It is
 * filled through SubmissionScreens and sent, and then the stub backend's submissions and uploads
 * are checked. newest picks the last submission of a phase whose code starts with "S-", so seeded
 * entries such as OC-S1 or CB-P1 never match and a null result means nothing was sent. Uploads
 * come back from the gallery, Dropbox and Drive as started-activity results, and one of them is
 * delivered across an activity recreation.
 */
package com.soldevik.ui.fragment;

import static com.soldevik.ui.fragment.SubmissionScreens.answer;
import static com.soldevik.ui.fragment.SubmissionScreens.choose;
import static com.soldevik.ui.fragment.SubmissionScreens.click;
import static com.soldevik.ui.fragment.SubmissionScreens.clickInDialog;
import static com.soldevik.ui.fragment.SubmissionScreens.form;
import static com.soldevik.ui.fragment.SubmissionScreens.openSubmit;
import static com.soldevik.ui.fragment.SubmissionScreens.reopen;
import static com.soldevik.ui.fragment.SubmissionScreens.send;
import static com.soldevik.ui.fragment.SubmissionScreens.type;
import static com.soldevik.ui.fragment.SubmissionScreens.typeAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.drive.DriveId;
import com.soldevik.AppTestBase;
import com.soldevik.R;
import com.soldevik.host.Documents;
import com.soldevik.host.Host;
import com.soldevik.service.ResultKeeper;
import com.soldevik.stub.State;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Submit an entry, attach files, build on a winner, edit an own submission. */
public class SubmitFragmentTest extends AppTestBase {

    /**
     * Scans in backend order and keeps overwriting, so the last match wins. Null means no
     * submission with an "S-" code exists for the phase.
     */
    private State.Submission newest(String phaseCode) {
        State.Submission last = null;
        for (State.Submission x : backend.submissions()) {
            if (x.phaseCode.equals(phaseCode) && x.code.startsWith("S-")) {
                last = x;
            }
        }
        return last;
    }

    @Test
    public void ideaIsSentOnlyWithATitleAndAfterLoginAndItsDraftSurvivesLeavingTheForm() {
        MainActivity activity = launch();
        View form = openSubmit(activity, "ocean-cleanup");
        send(form);
        // The form is open without a login. The first send with an empty title only marks the
        // title field.
        assertEquals("Title is required", ((EditText) form.findViewById(R.id.editTextTitle)).getError().toString());

        type(form, R.id.editTextTitle, "Sea drones");
        type(form, R.id.editTextIdea, "Drones that skim plastic off the waves.");
        typeAnswer(form, "tagline", "Clean seas");
        // Spinner position 3 is the item shown as "Everyone", as the check after reopening
        // confirms.
        choose(form, "audience", 3);
        // The Actions button closes the form (form returns null). The reopened form must still
        // hold the typed title, the free answer and the chosen item.
        click(activity, R.id.buttonActions);
        assertNull(form(activity));
        form = reopen(activity);
        assertEquals("Sea drones", ((EditText) form.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("Clean seas", ((EditText) form.findViewWithTag("tagline").findViewById(R.id.editTextAnswer)).getText().toString());
        assertEquals("Everyone", ((Spinner) form.findViewWithTag("audience").findViewById(R.id.spinnerAnswer)).getSelectedItem());

        send(form);
        // With no login, sending stores nothing and starts LoginActivity for a result instead.
        assertNull(newest("OC-IDEA"));
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logIn("jane@example.com", "janepass");
        // Delivers RESULT_OK for the pending login request. Only after that is the draft sent, a
        // "Success" toast shown and the form closed.
        SubmissionScreens.answer(activity, Activity.RESULT_OK, null);

        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertNull(form(activity));
        State.Submission sent = newest("OC-IDEA");
        assertEquals("jane-doe", sent.author);
        assertEquals("Sea drones", sent.title);
        assertEquals("Drones that skim plastic off the waves.", sent.text);
        assertEquals("{tagline=Clean seas, audience=Everyone}", sent.attributes.toString());
        form = reopen(activity);
        // A sent entry clears the draft. The greeting now counts one remaining Idea for this
        // phase.
        assertEquals("", ((EditText) form.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("You can submit 1 more Idea. Try a combination!",
                ((TextView) form.findViewById(R.id.textViewGreetings)).getText().toString());
    }

    @Test
    public void videoEntryKeepsAndSendsTheUploadedVideoUrlAndTheLimitThenClosesTheForm() {
        MainActivity activity = launch();
        logIn("max@example.com", "maxpass");
        View form = openSubmit(activity, "night-market");
        // This user can send one more video to the phase. After the send below, reopening shows
        // the limit dialog instead of a form.
        assertEquals("You can submit 1 more Video.", ((TextView) form.findViewById(R.id.textViewGreetings)).getText().toString());
        click(form, R.id.buttonBaseSubmission);
        // No Next is pressed, so the first winner is chosen. The sent entry later names NM-W1 as
        // its base.
        click(activity, R.id.buttonSelectWinningSubmission);
        form = form(activity);
        click(form.findViewById(R.id.ideaContainer), R.id.buttonUpload);
        clickInDialog(R.id.buttonDropbox);
        // The Dropbox pick comes back as a result intent carrying "link" and "name". The form
        // shows the name, and the backend stores a copy.
        SubmissionScreens.answer(activity, Activity.RESULT_OK, new Intent()
                .putExtra("link", backend.baseUrl() + "/media/market.mp4").putExtra("name", "market.mp4"));
        type(form, R.id.editTextTitle, "Lanterns at dusk");
        click(activity, R.id.buttonActions);
        form = reopen(activity);
        // The uploaded video's name survives closing and reopening the form before anything is
        // sent.
        assertEquals("market.mp4", answer(form.findViewById(R.id.ideaContainer), "custom video key"));
        send(form);

        State.Submission sent = newest("NM-VIDEO");
        State.Upload video = backend.uploads().get(0);
        assertTrue(video.key.endsWith("-market.mp4"));
        // The sent video URL is not the Dropbox link but the backend's /s3/ path of the stored
        // copy, whose key ends with the file name.
        assertEquals(backend.baseUrl() + "/s3/" + video.key, sent.videoUrl);
        assertEquals("NM-W1", sent.baseSubmissionCode);

        reopen(activity);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have reached the submission limit for this phase.", shadowOf(limit).getMessage().toString());
        // Confirming the limit dialog closes the form again.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertNull(form(activity));
    }

    @Test
    public void filesFromTheDeviceDropboxAndDriveAreUploadedToS3MadePublicAndShownInTheirRows() throws Exception {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        View form = openSubmit(activity, "city-bikes");
        click(form, R.id.buttonBaseSubmission);
        click(activity, R.id.buttonSelectWinningSubmission);
        form = form(activity);

        File poster = new File(activity.getCacheDir(), "poster.png");
        Files.write(poster.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The gallery pick answers an ACTION_OPEN_DOCUMENT request with the URI that Documents.add
        // returns for the cached file.
        click(form.findViewWithTag("poster"), R.id.buttonUpload);
        clickInDialog(R.id.buttonGallery);
        Intent pick = SubmissionScreens.answer(activity, Activity.RESULT_OK, new Intent().setData(Documents.add(poster)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        click(form.findViewWithTag("script"), R.id.buttonUpload);
        clickInDialog(R.id.buttonDropbox);
        // Unlike SubmissionScreens.answer, no Host.settle follows this result, so the recreation
        // below starts with the upload pending.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("link", backend.baseUrl() + "/media/rules.pdf").putExtra("name", "rules.pdf"));
        // The device turns while the file uploads: the screen is made again and shows the finished upload.
        Bundle state = new Bundle();
        // The old activity goes through pause, stop, state saving and destroy. A new one is built
        // from the saved bundle, and controller is replaced so later lifecycle calls reach it.
        // activity and form must be fetched again because the old views belong to the destroyed
        // activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        Host.settle();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        Host.settle();
        activity = controller.get();
        form = form(activity);

        // The file written under the files directory's drive folder has the name that the DriveId
        // decoded below carries.
        File drive = new File(activity.getFilesDir(), "drive");
        drive.mkdirs();
        Files.write(new File(drive, "teaser.mp4").toPath(), "teaser clip".getBytes(StandardCharsets.US_ASCII));
        click(form.findViewWithTag("teaser"), R.id.buttonUpload);
        clickInDialog(R.id.buttonGoogleDrive);
        // The Drive pick starts through an IntentSender with request code 10, so its result is
        // delivered with callOnActivityResult and that same code.
        assertEquals(10, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", DriveId.decodeFromString("DriveId:teaser.mp4")));
        Host.settle();

        assertEquals("poster.png", answer(form, "poster"));
        assertEquals("rules.pdf", answer(form, "script"));
        assertEquals("teaser.mp4", answer(form, "teaser"));
        List<State.Upload> uploads = backend.uploads();
        assertEquals(3, uploads.size());
        // Expected bytes in upload order: the cached poster, rules.pdf as stored in the stub's
        // media folder, and the teaser text.
        byte[][] bytes = {Files.readAllBytes(poster.toPath()), Files.readAllBytes(new File("stubs/backend/media/rules.pdf").toPath()),
                "teaser clip".getBytes(StandardCharsets.US_ASCII)};
        String[] types = {"image/png", "application/pdf", "video/mp4"};
        for (int i = 0; i < 3; i++) {
            State.Upload upload = uploads.get(i);
            assertTrue(upload.isPublic);
            assertEquals("jane-doe", upload.uploader);
            assertEquals(types[i], upload.contentType);
            // ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes and a
            // failure prints readable content.
            assertEquals(new String(bytes[i], StandardCharsets.ISO_8859_1),
                    new String(backend.uploadBytes(upload.key), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void pitchIsBuiltOnTheChosenWinnerOfTheBasePhase() {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        View form = openSubmit(activity, "city-bikes");
        // The fields cover stays visible until a base submission of the base phase is chosen.
        assertEquals(View.VISIBLE, form.findViewById(R.id.viewFieldsCover).getVisibility());
        click(form, R.id.buttonBaseSubmission);
        assertEquals("[Bike lanes in the sky, Bike ideas by Max Roe, Elevated bike lanes above the traffic.]",
                Host.texts(activity.findViewById(R.id.viewPagerStories)).subList(0, 3).toString());
        // Next moves the story pager to the second winner. The form then names it and the sent
        // pitch carries CB-W2.
        click(activity, R.id.buttonNextSubmission);
        click(activity, R.id.buttonSelectWinningSubmission);
        form = form(activity);
        assertEquals("Bike ideas: Pedal-powered lights", ((TextView) form.findViewById(R.id.textViewBaseSubmission)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.viewFieldsCover).getVisibility());

        type(form, R.id.editTextTitle, "Glowing streets");
        type(form, R.id.editTextIdea, "A night ride lit by the riders themselves.");
        typeAnswer(form, "logline", "Pedal to light");
        // Spinner position 2 is sent as "Feature", as the attribute map below shows.
        choose(form, "format", 2);
        send(form);
        State.Submission sent = newest("CB-PITCH");
        assertEquals("CB-W2", sent.baseSubmissionCode);
        assertEquals("{logline=Pedal to light, format=Feature}", sent.attributes.toString());
    }

    @Test
    public void ownSubmissionIsEditedAndSavedFromMySubmissionsThenDeleted() {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        SubmissionScreens.menu(activity, R.id.buttonSubmissions);
        ExpandableListView list = SubmissionScreens.list(activity, R.id.listViewMySubmissions);
        View row = SubmissionScreens.row(list, "Sky lanes pitch");
        // Edit on an own row opens the form in Save mode, filled with the stored title, base and
        // attributes.
        click(row, R.id.buttonEdit);
        View form = form(activity);
        assertEquals("Save", ((TextView) form.findViewById(R.id.buttonSubmit)).getText().toString());
        assertEquals("Sky lanes pitch", ((EditText) form.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("Bike ideas: Bike lanes in the sky", ((TextView) form.findViewById(R.id.textViewBaseSubmission)).getText().toString());
        // The poster answer shows a file name, while the backend keeps the URL. After saving, the
        // untouched poster attribute is still that URL.
        assertEquals("poster-skylanes.png", answer(form, "poster"));

        type(form, R.id.editTextTitle, "Sky lanes, the series");
        typeAnswer(form, "logline", "Above the jam, six times.");
        send(form);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        State.Submission edited = backend.submissions().stream().filter(x -> x.code.equals("CB-P1")).findFirst().get();
        assertEquals("Sky lanes, the series", edited.title);
        assertEquals("CB-W1", edited.baseSubmissionCode);
        assertEquals("Above the jam, six times.", edited.attributes.get("logline"));
        assertEquals(backend.baseUrl() + "/media/poster-skylanes.png", edited.attributes.get("poster"));

        // The list is looked up again after the save, as the view held earlier may no longer be
        // the one shown.
        list = SubmissionScreens.list(activity, R.id.listViewMySubmissions);
        click(SubmissionScreens.row(list, "Sky lanes, the series"), R.id.buttonEdit);
        // Delete in the edit form marks the entry deleted rather than removing it. Its row stays
        // in the list, dimmed.
        click(form(activity), R.id.buttonDelete);
        assertTrue(edited.deleted);
        list = SubmissionScreens.list(activity, R.id.listViewMySubmissions);
        assertEquals(View.VISIBLE, SubmissionScreens.row(list, "Sky lanes, the series").findViewById(R.id.viewDim).getVisibility());
    }

    @Test
    public void emptyRequiredFieldsAndAMissingBaseAreMarkedAndNothingIsSent() {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        View form = openSubmit(activity, "city-bikes");
        send(form);
        // The title has its own message, while other required text fields share "Is required". The
        // format spinner shows an error text, and the optional poster keeps its error hidden.
        assertEquals("Title is required", ((EditText) form.findViewById(R.id.editTextTitle)).getError().toString());
        assertEquals("Is required", ((EditText) form.findViewById(R.id.editTextIdea)).getError().toString());
        assertEquals("Is required", ((EditText) form.findViewWithTag("logline").findViewById(R.id.editTextAnswer)).getError().toString());
        assertEquals(View.VISIBLE, form.findViewWithTag("format").findViewById(R.id.textViewError).getVisibility());
        assertEquals(View.GONE, form.findViewWithTag("poster").findViewById(R.id.textViewError).getVisibility());

        type(form, R.id.editTextTitle, "Glowing streets");
        type(form, R.id.editTextIdea, "A night ride.");
        typeAnswer(form, "logline", "Pedal to light");
        choose(form, "format", 1);
        // All fields are now filled, but with no base chosen this send still stores nothing.
        send(form);
        click(form, R.id.buttonBaseSubmission);
        click(activity, R.id.buttonSelectWinningSubmission);
        // The base is chosen and then removed, so the send that follows again has no base and the
        // fields cover returns.
        click(form(activity), R.id.buttonRemoveBaseSubmission);
        send(form(activity));
        assertNull(newest("CB-PITCH"));
        assertEquals(View.VISIBLE, form(activity).findViewById(R.id.viewFieldsCover).getVisibility());
    }

    @Test
    public void submissionRefusedByTheServerLeavesTheFormOpenWithItsReason() {
        MainActivity activity = launch();
        logIn("jane@example.com", "janepass");
        View form = openSubmit(activity, "ocean-cleanup");
        type(form, R.id.editTextTitle, "Late idea");
        type(form, R.id.editTextIdea, "Too late.");
        typeAnswer(form, "tagline", "Late");
        // The deadline is moved into the past only after the form is open, so the form loads
        // normally and the refusal comes from the backend on send.
        backend.phase("OC-IDEA").deadlineAt = System.currentTimeMillis() - 1;
        send(form);
        assertEquals("Submissions to this phase are closed", ShadowToast.getTextOfLatestToast());
        // The refusal text is shown as a toast and kept by ResultKeeper. Nothing is stored, and
        // the form stays open with its typed title.
        assertEquals("Submissions to this phase are closed", ResultKeeper.getInstance().getSubmissionErrorMessage(activity));
        assertNull(newest("OC-IDEA"));
        assertEquals("Late idea", ((EditText) form(activity).findViewById(R.id.editTextTitle)).getText().toString());
    }
}
