/*
 * Walks the account jobs (registration, login, sign-in through Facebook and Twitter, password
 * recovery, the missing-info form, profile, logout, calendar account, push registration and
 * expired sessions) by tapping the real screens. The stub backend's records are checked directly
 * after each step. Most tests call start() to build MainActivity, then use tapMenu and
 * startedLogin to move to LoginActivity the way the system would: the intent MainActivity started
 * is replayed while MainActivity is paused and stopped. Each click goes through tap or tapMenu,
 * which call Host.settle so its effects are in place before the assertions. Some tests change the
 * stub's user records in place, which the screens then read.
 */
package com.soldevik.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quadetix.yacose.handler.AbstractCommand;
import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.host.Host;
import com.soldevik.service.ServiceHelper;
import com.soldevik.service.command.AutocompleteCommand;
import com.soldevik.stub.State;
import com.soldevik.type.SocialNetwork;
import com.soldevik.ui.fragment.ProjectListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The account jobs, from MainActivity and its menu through the login screens, against the stub backend. */
public class AccountTest extends AppTestBase {

    /**
     * Set by start(). tapMenu, openLogin and startedLogin all read it, so a test must call start()
     * before using any of them.
     */
    private ActivityController<MainActivity> main;

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
    }

    private void tapMenu(int id) {
        // Searches from the window's decor view, so any view in MainActivity's window, menu
        // buttons included, can be reached by id.
        main.get().getWindow().getDecorView().findViewById(id).performClick();
        Host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    private ActivityController<LoginActivity> openLogin() {
        tapMenu(R.id.buttonLogin);
        return startedLogin();
    }

    /** The LoginActivity that MainActivity started, in front of it. */
    private ActivityController<LoginActivity> startedLogin() {
        // The started intent is read before MainActivity is paused and stopped. The state is saved
        // on the way down, as when another activity covers it. The login screen is built only
        // after that.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().saveInstanceState(new Bundle()).stop();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        Host.settle();
        return login;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        // Every click is followed by Host.settle, so its results are in place before the caller
        // asserts on them.
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** Follows the first link of a text view as the system would: the VIEW intent reaches the singleTop LoginActivity. */
    private static void followLink(ActivityController<LoginActivity> login, int id) {
        TextView view = login.get().findViewById(id);
        Spanned text = (Spanned) view.getText();
        // Clicks the first ClickableSpan in the text; a text view without a link makes the index
        // throw.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        // The started VIEW intent goes back into the same controller through newIntent, so the
        // link changes the open screen instead of starting a new one.
        login.newIntent(shadowOf(login.get()).getNextStartedActivity());
        Host.settle();
    }

    private static void pickDate(Activity activity, int year, int month, int day) {
        tap(activity, R.id.buttonBirth);
        // The month is zero-based, as in Calendar. The positive button applies the date to the
        // form.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void registerAnEmailAccount() {
        start();
        ActivityController<LoginActivity> login = openLogin();
        followLink(login, R.id.textViewRegister);
        Activity a = login.get();
        type(a, R.id.editTextFirstName, "Ann");
        type(a, R.id.editTextLastName, "Lee");
        type(a, R.id.editTextEmail, "jane@example.com");
        type(a, R.id.editTextPassword, "annpass");
        type(a, R.id.editTextConfirmPassword, "annpass");
        // Registration stays disabled until the terms box is ticked, even with every field filled.
        assertFalse(a.findViewById(R.id.buttonRegister).isEnabled());
        tap(a, R.id.checkBoxAccept);
        Calendar young = Calendar.getInstance();
        // A birth date exactly 12 years ago is refused on the screen, so the user count must not
        // change.
        pickDate(a, young.get(Calendar.YEAR) - 12, young.get(Calendar.MONTH), young.get(Calendar.DAY_OF_MONTH));
        int users = backend.users().size();
        tap(a, R.id.buttonRegister);
        assertTrue(a.findViewById(R.id.textViewBirthError).isShown());
        assertEquals(users, backend.users().size());

        // Calendar.MARCH is 2; the stored date shows the month as 03, so it is sent one-based.
        pickDate(a, 1995, Calendar.MARCH, 8);
        tap(a, R.id.buttonRegister);
        assertEquals("already registered", error(a, R.id.editTextEmail));
        assertEquals(users, backend.users().size());

        type(a, R.id.editTextEmail, "ann@example.com");
        tap(a, R.id.buttonRegister);
        assertEquals("You have been registered successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        State.User ann = backend.user("ann@example.com");
        assertEquals("1995-03-08", ann.birthday);
        // No gender was picked, so the new record holds "Not specified".
        assertEquals("Not specified", ann.gender);
        // After registering, the new user's alias is the one logged in.
        assertEquals(ann.alias, AuthManager.getInstance().getAlias());
    }

    @Test
    public void logInWithEmailAndPassword() {
        start();
        ActivityController<LoginActivity> login = openLogin();
        type(login.get(), R.id.editTextEmail, "jane@example.com");
        type(login.get(), R.id.editTextPassword, "wrong");
        tap(login.get(), R.id.buttonLogin);
        assertEquals("Invalid email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The error dialog is dismissed before retrying, so the next login works on the plain
        // login screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(login.get(), R.id.editTextPassword, "janepass");
        tap(login.get(), R.id.buttonLogin);
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        login.pause().stop().destroy();
        // MainActivity comes back only after LoginActivity is torn down, as when returning from
        // it.
        main.restart().resume();
        Host.settle();
        assertEquals("jane-doe", AuthManager.getInstance().getAlias());
        // The token kept in AuthManager must be one that the server issued for jane-doe.
        assertTrue(backend.user("jane-doe").tokens.contains(AuthManager.getInstance().getToken()));
        assertEquals("Log out", text(main.get(), R.id.buttonLogin));
    }

    /** Taps a sign-in button, lets the terms page load, accepts it and answers the provider's screen. */
    private void signInWith(int button, Intent answer) {
        start();
        ActivityController<LoginActivity> login = openLogin();
        tap(login.get(), button);
        Dialog terms = ShadowDialog.getLatestDialog();
        WebView page = terms.findViewById(R.id.webViewTermsAndConditions);
        // The terms can't be accepted until the page has finished loading; calling onPageFinished
        // stands in for that load.
        assertFalse(terms.findViewById(R.id.buttonOk).isEnabled());
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        terms.findViewById(R.id.buttonOk).performClick();
        Host.settle();
        // The answer is fed back as the OK result of whatever activity the sign-in started.
        shadowOf(login.get()).receiveResult(shadowOf(login.get()).getNextStartedActivity(), Activity.RESULT_OK, answer);
        Host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void signInWithFacebook() {
        // The "access_token" extra ends up in the stub record as "facebook:" plus the token.
        signInWith(R.id.buttonFacebookLogin, new Intent().putExtra("access_token", "fb-token-1"));
        State.User user = backend.user(AuthManager.getInstance().getAlias());
        assertEquals("facebook:fb-token-1", user.social);
        assertTrue(user.tokens.contains(AuthManager.getInstance().getToken()));
    }

    @Test
    public void signInWithTwitter() {
        // Twitter answers with a token and a secret; the record keeps only the token, under
        // "twitter:", and the full name "Twitter User".
        signInWith(R.id.buttonTwitterLogin, new Intent().putExtra("tk", "tw-token-1").putExtra("ts", "tw-secret"));
        State.User user = backend.user(AuthManager.getInstance().getAlias());
        assertEquals("twitter:tw-token-1", user.social);
        assertEquals("Twitter User", user.fullName());
    }

    /** Follows "forgot password" for Jane, choosing her secret question, up to the question screen. */
    private static void askSecretQuestion(ActivityController<LoginActivity> login) {
        Activity a = login.get();
        followLink(login, R.id.textViewForgotPassword);
        type(a, R.id.editTextEmail, "jane@example.com");
        // ForgotPasswordFragment hides this choice (reset by e-mail is preselected): the test checks it directly.
        ((RadioButton) a.findViewById(R.id.radioButtonAnswerSecretQuestion)).setChecked(true);
        tap(a, R.id.buttonContinue);
    }

    @Test
    public void recoverPasswordBySecretQuestionOrEmail() {
        start();
        ActivityController<LoginActivity> login = openLogin();
        Activity a = login.get();
        followLink(login, R.id.textViewForgotPassword);
        type(a, R.id.editTextEmail, "jane@example.com");
        tap(a, R.id.buttonContinue);
        assertEquals(1, backend.user("jane-doe").passwordResetsByEmail);
        assertTrue(a.findViewById(R.id.textViewInstructions).isShown());
        tap(a, R.id.buttonGoToLogin);

        askSecretQuestion(login);
        assertEquals("Question: What was the name of your first pet?",
                ((TextView) a.findViewById(R.id.textViewQuestion)).getText().toString());
        String oldHash = backend.user("jane-doe").passwordHash;
        type(a, R.id.editTextAnswer, "Tom");
        tap(a, R.id.buttonContinue);
        assertEquals("The answer is not correct", ShadowToast.getTextOfLatestToast());
        type(a, R.id.editTextAnswer, "Rex");
        tap(a, R.id.buttonContinue);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().matches("Congratulations! Your new password is: \\w+"));
        assertNotEquals(oldHash, backend.user("jane-doe").passwordHash);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("Logged in with new password", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("jane-doe", AuthManager.getInstance().getAlias());
    }

    @Test
    public void aNewPasswordThatComesWhileTheAppIsAwayIsShownOnReturn() {
        start();
        ActivityController<LoginActivity> login = openLogin();
        Activity a = login.get();
        askSecretQuestion(login);
        type(a, R.id.editTextAnswer, "Rex");
        a.findViewById(R.id.buttonContinue).performClick();
        login.pause().saveInstanceState(new Bundle()).stop();
        Host.settle();
        login.restart().resume();
        Host.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().matches("Congratulations! Your new password is: \\w+"));
    }

    /** A Twitter user as the sign-in request leaves it: no e-mail, birth date or address. */
    private State.User twitterUser() {
        // Signs in without any screen. The returned record is the stub's live one, so later saves
        // can be seen through the same object.
        SoldevikApplication.getInstance().getServiceHelper().socialSignin(SocialNetwork.TWITTER, "tw", "s");
        Host.settle();
        return backend.user(AuthManager.getInstance().getAlias());
    }

    private static View find(View root, int id, Object tag) {
        // Depth-first search for the first view whose id and tag both match. It calls tag.equals,
        // so the tag may not be null. It returns null when nothing matches. Project rows share
        // R.id.buttonSubmit and are told apart only by the tag.
        if (root.getId() == id && tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void completeMissingInfo() {
        State.User user = twitterUser();
        start();
        // future-foods asks for age 21: with no birth date known, its submit button asks for the missing info.
        find(main.get().getWindow().getDecorView(), R.id.buttonSubmit, "future-foods").performClick();
        Host.settle();
        Activity a = startedLogin().get();
        type(a, R.id.editTextEmail, "tw@example.com");
        pickDate(a, 1980, Calendar.JULY, 4);
        AutoCompleteTextView country = a.findViewById(R.id.editTextCountry);
        // No country matches "Atlantis", so the adapter stays empty and saving gives "Unknown
        // country".
        country.setText("Atlantis");
        Host.settle();
        assertEquals(0, country.getAdapter().getCount());
        tap(a, R.id.buttonSave);
        assertEquals("Unknown country", error(a, R.id.editTextCountry));
        // The refused save stores nothing, not even the valid e-mail.
        assertNull(user.email);

        AutoCompleteTextView state = a.findViewById(R.id.editTextStateProvince);
        state.setText("Cal");
        Host.settle();
        state.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ListPopupWindow) ReflectionHelpers.getField(state, "mPopup")).performItemClick(0);
        Host.settle();
        assertEquals("California", state.getText().toString());
        // Picking "California" also fills in its country.
        assertEquals("United States", country.getText().toString());
        tap(a, R.id.buttonSave);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("tw@example.com", user.email);
        assertEquals("1980-07-04", user.birthday);
        assertEquals("California", user.stateProvince);
        // AuthManager's copy of the user data is updated as well as the server's record.
        assertEquals("United States", AuthManager.getInstance().getUserData().country);
    }

    @Test
    public void anAutocompleteWithoutALimitAsksForTheServersDefault() {
        List<Integer> results = new ArrayList<>();
        ServiceHelper helper = SoldevikApplication.getInstance().getServiceHelper();
        // The listener records each result code, so a single success means one request, answered
        // without error.
        helper.addListener((request, code, result) -> results.add(code));
        // The limit is null here.
        helper.autocomplete("Uni", null, AutocompleteCommand.COUNTRY_TYPE);
        Host.settle();
        assertEquals(Arrays.asList(AbstractCommand.RESULT_SUCCESS), results);
    }

    @Test
    public void showOwnProfile() {
        logIn("jane@example.com", "janepass");
        start();
        State.User jane = backend.user("jane-doe");
        // The stub record is changed after login but before the profile opens, so these values can
        // only show if the profile is fetched on opening.
        jane.city = "San Diego";
        jane.userWebsite = "https://jane.example";
        tapMenu(R.id.buttonMySoldevik);
        Activity a = main.get();
        assertEquals("Jane Doe", text(a, R.id.textViewFirstLastName));
        // The address joins city, state and country with ", ".
        assertEquals("San Diego, California, United States", text(a, R.id.textViewAddress));
        assertEquals("https://jane.example", text(a, R.id.textViewWebsite));
        assertEquals("$250", text(a, R.id.textViewTotalEarned));
    }

    @Test
    public void logOutFromMenu() {
        logIn("jane@example.com", "janepass");
        start();
        // The profile is opened first, so the check below shows that logging out replaces it with
        // the project list.
        tapMenu(R.id.buttonMySoldevik);
        tapMenu(R.id.buttonLogin);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProjectListFragment);
        assertEquals("Log in", text(main.get(), R.id.buttonLogin));
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertNull(AuthManager.getInstance().getUserData());
    }

    @Test
    public void chooseCalendarAccount() {
        start();
        tapMenu(R.id.buttonChooseAccount);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choice lists the device's calendar accounts, then a final item for adding no events.
        assertArrayEquals(new Object[] {"ann@calendar.local", "work@calendar.local", "Don't add events"},
                shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("work@calendar.local", AuthManager.getInstance().getCalendarAccount());
        tapMenu(R.id.buttonChooseAccount);
        // Reopening the dialog marks the chosen account, at index 1.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void pushRegistrationFollowsLogin() {
        logIn("jane@example.com", "janepass");
        start();
        String device = AuthManager.getInstance().getRegistrationId();
        // Logging in registers the device on the server as enabled.
        assertEquals(Boolean.TRUE, backend.user("jane-doe").devices.get(device));
        assertTrue(AuthManager.getInstance().isRegistrationIdEnabled());
        tapMenu(R.id.buttonLogin);
        // Logging out keeps the device in the record but marks it disabled.
        assertEquals(Boolean.FALSE, backend.user("jane-doe").devices.get(device));
    }

    // Rules and branches the jobs rest on.

    @Test
    public void sessionEndedByTheServerLogsOut() {
        logIn("jane@example.com", "janepass");
        start();
        // Clearing the server's tokens ends the session from the server side; the next request
        // that needs it gets the expired-session dialog.
        backend.user("jane-doe").tokens.clear();
        tapMenu(R.id.buttonMySoldevik);
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your session has expired. You have been logged out.", shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertEquals("Log in", text(main.get(), R.id.buttonLogin));
    }

    @Test
    public void profileAsksForLoginFirst() {
        start();
        tapMenu(R.id.buttonMySoldevik);
        // Peeking leaves the intent in the queue, so startedLogin below can still take it.
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> login = startedLogin();
        type(login.get(), R.id.editTextEmail, "max@example.com");
        type(login.get(), R.id.editTextPassword, "maxpass");
        tap(login.get(), R.id.buttonLogin);
        login.pause().stop().destroy();
        main.restart();
        // The login result is handed back by hand, between restart and resume, as the system
        // delivers it before MainActivity resumes.
        shadowOf(main.get()).receiveResult(intent, shadowOf(login.get()).getResultCode(), null);
        main.resume();
        Host.settle();
        assertEquals("Max Roe", text(main.get(), R.id.textViewFirstLastName));
        assertEquals("Toronto, Ontario, Canada", text(main.get(), R.id.textViewAddress));
    }

    /** LoginActivity as the screens that need it start it (missing info: as the restriction checks do). */
    private static ActivityController<LoginActivity> open(boolean missingInfo) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), missingInfo)).setup();
        Host.settle();
        return login;
    }

    @Test
    public void missingInfoWithKnownAddressAsksOnlyTheRest() {
        State.User user = twitterUser();
        user.country = "Canada";
        // Fetches the user again so the app sees the country set on the stub. With the address
        // known, the form hides the address fields.
        SoldevikApplication.getInstance().getServiceHelper().getUser();
        Host.settle();
        Activity a = open(true).get();
        assertFalse(a.findViewById(R.id.addressContainer).isShown());
        type(a, R.id.editTextEmail, "tw@example.com");
        // Month 1 is February, so the stored date reads 1985-02-02.
        pickDate(a, 1985, 1, 2);
        tap(a, R.id.buttonSave);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1985-02-02", user.birthday);
        assertEquals("Canada", user.country);
    }

    @Test
    public void missingInfoShowsTheServerRefusalsOnTheirFields() {
        State.User user = twitterUser();
        Activity a = open(true).get();
        pickDate(a, 1985, 1, 2);
        type(a, R.id.editTextEmail, "tw@example.com");
        type(a, R.id.editTextCountry, "United States");
        tap(a, R.id.buttonSave);
        // The state is missing: the server's "Required" shows on the state field.
        assertEquals("Required", error(a, R.id.editTextStateProvince));
        type(a, R.id.editTextStateProvince, "Calif");
        tap(a, R.id.buttonSave);
        assertEquals("Unknown state", error(a, R.id.editTextStateProvince));
        type(a, R.id.editTextStateProvince, "California");
        type(a, R.id.editTextEmail, "jane@example.com");
        tap(a, R.id.buttonSave);
        // Each refusal lands on the field it concerns. Until a save succeeds, none of the entered
        // values reach the record, and the form stays open.
        assertEquals("already registered", error(a, R.id.editTextEmail));
        assertNull(user.email);
        assertNull(user.country);
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginAndRegisterCheckEveryFieldBeforeSending() {
        ActivityController<LoginActivity> login = open(false);
        Activity a = login.get();
        type(a, R.id.editTextEmail, "jane@example");
        tap(a, R.id.buttonLogin);
        // Both errors appear after one tap, so the checks don't stop at the first bad field, and
        // no token is issued.
        assertEquals("Email is incorrect", error(a, R.id.editTextEmail));
        assertEquals("Please enter your password", error(a, R.id.editTextPassword));
        assertTrue(backend.user("jane-doe").tokens.isEmpty());

        // Registration is reached through its link on the same screen. Its e-mail error is worded
        // differently from the login's.
        followLink(login, R.id.textViewRegister);
        int users = backend.users().size();
        type(a, R.id.editTextLastName, "Lee");
        type(a, R.id.editTextEmail, "ann@example");
        type(a, R.id.editTextPassword, "annpass");
        type(a, R.id.editTextConfirmPassword, "annpas");
        pickDate(a, 1990, 0, 1);
        tap(a, R.id.checkBoxAccept);
        tap(a, R.id.buttonRegister);
        assertEquals("Required", error(a, R.id.editTextFirstName));
        assertEquals("Email is not valid", error(a, R.id.editTextEmail));
        assertEquals("Does not match", error(a, R.id.editTextConfirmPassword));
        // With local errors on first name, e-mail and password confirmation, no user is added.
        assertEquals(users, backend.users().size());
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field shows no error.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
