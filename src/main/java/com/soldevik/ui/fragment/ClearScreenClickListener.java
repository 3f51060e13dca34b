/*
 * Dialog button listener that, whichever button is pressed, clears the form held by the given
 * SubmitFragment and scrolls it back to the top.
 */
package com.soldevik.ui.fragment;

import android.content.DialogInterface;

class ClearScreenClickListener implements DialogInterface.OnClickListener {
    final SubmitFragment submitFragment;

    ClearScreenClickListener(SubmitFragment submitFragment) {
        this.submitFragment = submitFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        submitFragment.clearScreenAndScrollToTop();
    }
}
