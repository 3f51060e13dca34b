/*
 * Dialog button listener that, whichever button is pressed, asks the given SubmitFragment to close
 * the submit screen through its parent fragment.
 */
package com.soldevik.ui.fragment;

import android.content.DialogInterface;

class CloseSubmitClickListener implements DialogInterface.OnClickListener {
    final SubmitFragment submitFragment;

    CloseSubmitClickListener(final SubmitFragment submitFragment) {
        this.submitFragment = submitFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        submitFragment.closeSubmit();
    }
}
