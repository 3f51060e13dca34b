package com.soldevik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.soldevik.AppTestBase;
import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.host.Host;
import com.soldevik.stub.State;
import com.soldevik.type.SocialNetwork;
import com.soldevik.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Rules of the account forms: what each form checks before it sends, and how it shows the server's refusals. */
public class AccountFormsTest extends AppTestBase {

    private static Activity open(boolean missingInfo) {
        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(RuntimeEnvironment.getApplication(), missingInfo)).setup().get();
        Host.settle();
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private static void pickDate(Activity activity, int year, int month, int day) {
        tap(activity, R.id.buttonBirth);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private State.User signInWithTwitter() {
        SoldevikApplication.getInstance().getServiceHelper().socialSignin(SocialNetwork.TWITTER, "tw", "s");
        Host.settle();
        return backend.user(AuthManager.getInstance().getAlias());
    }

    @Test
    public void missingInfoWithKnownAddressAsksOnlyTheRest() {
        State.User user = signInWithTwitter();
        user.country = "Canada";
        SoldevikApplication.getInstance().getServiceHelper().getUser();
        Host.settle();
        Activity a = open(true);
        assertFalse(a.findViewById(R.id.addressContainer).isShown());
        type(a, R.id.editTextEmail, "tw@example.com");
        pickDate(a, 1985, 1, 2);
        tap(a, R.id.buttonSave);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1985-02-02", user.birthday);
        assertEquals("Canada", user.country);
    }
}
