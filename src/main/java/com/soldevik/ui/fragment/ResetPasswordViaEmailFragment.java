/*
 * Shows instructions after a password reset email has been requested and offers a button that
 * returns to the login screen. The open event is logged only on first creation, not when the
 * fragment is recreated from saved state. The button casts the host to LoginActivity and calls
 * openLogin, so the fragment has to be hosted by LoginActivity.
 */
package com.soldevik.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldevik.R;
import com.soldevik.ui.activity.LoginActivity;
import com.soldevik.util.FontHelper;
import com.soldevik.util.LogEventHelper;

public class ResetPasswordViaEmailFragment extends Fragment implements View.OnClickListener {

    public static ResetPasswordViaEmailFragment newInstance() {
        return new ResetPasswordViaEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LogEventHelper.logResetPasswordEmailActionOpen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password_via_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView instructionsTextView = (TextView) view.findViewById(R.id.textViewInstructions);
        FontHelper.setTypeface(getActivity(), instructionsTextView, FontHelper.NORMAL);

        Button goToLoginButton = (Button) view.findViewById(R.id.buttonGoToLogin);
        FontHelper.setTypeface(getActivity(), goToLoginButton, FontHelper.LIGHT);
        goToLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonGoToLogin:
                ((LoginActivity) getActivity()).openLogin();
                break;
        }
    }

}
