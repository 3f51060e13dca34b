/*
 * Starts or reverses a project subscription for the signed-in user and can attach a device
 * calendar to it. subscribe routes users who are not logged in to LoginActivity. Otherwise it
 * either sends the request at once or first asks for calendar permissions through a
 * PermissionHelper. All paths end in doSubscribe, which sends the request through ServiceHelper
 * and records its id in DataManager. The chosen calendar account name is kept in AuthManager, so
 * later calls can reuse it, reset it or show the chooser again.
 */
package com.soldevik.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.soldevik.AuthManager;
import com.soldevik.DataManager;
import com.soldevik.R;
import com.soldevik.SoldevikApplication;
import com.soldevik.dao.Project;
import com.soldevik.service.ServiceHelper;
import com.soldevik.ui.activity.LoginActivity;

public class SubscribeHelper {
    /**
     * Receives the result of showChooseAccountDialog: the selected row's calendar id, or a cancel.
     */
    public interface OnAccountChosenListener {
        void onAccountChosen(long id);
        void onCancel();
    }

    /**
     * Returns the PermissionHelper only when the permission path runs; for the login redirect and
     * the isAnnouncingSoon path it returns null.
     */
    public static PermissionHelper subscribe(final Fragment fragment, final View view, final String projectAlias) {
        PermissionHelper permissionHelper = null;

        final boolean isLoggedIn = AuthManager.getInstance().isLoggedIn();
        if (!isLoggedIn) {
            fragment.startActivity(new Intent(fragment.getActivity(), LoginActivity.class));
        } else {
            final DataManager dataManager = SoldevikApplication.getInstance().getDataManager();
            final Project project = dataManager.findProject(projectAlias);

            // When isAnnouncingSoon returns true, the permission step is skipped and the request
            // carries no calendar id.
            if (SoldevikHelper.isAnnouncingSoon(fragment.getActivity(), isLoggedIn, project)) {
                doSubscribe(view, project, null);
            } else {
                final String[] permissions = new String[] {
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                };

                final PermissionHelper.OnPermissionHelperListener listener = new PermissionHelper.OnPermissionHelperListener() {
                    @Override
                    public boolean onRequestPermissionsAllowed() {
                        return true;
                    }

                    @Override
                    public void onPermissionGranted(String[] playPermissions) {
                        // getCalendarId must run before the account name is read, because it may
                        // reset a stale stored name to null, which then opens the chooser below.
                        final Long calendarId = getCalendarId(fragment.getActivity());

                        final String accountName = AuthManager.getInstance().getCalendarAccount();
                        // The dialog appears only when nothing is stored. A stored "" (the user
                        // chose not to add events) gives a null id and subscribes without a
                        // calendar, without asking again.
                        if (calendarId == null && accountName == null) {
                            showChooseAccountDialog(fragment.getActivity(), new OnAccountChosenListener() {
                                @Override
                                public void onAccountChosen(long id) {
                                    doSubscribe(view, project, id);
                                }

                                @Override
                                public void onCancel() {
                                    doSubscribe(view, project, null);
                                }
                            });
                        } else {
                            doSubscribe(view, project, calendarId);
                        }
                    }

                    @Override
                    public void onPermissionDenied(String[] playPermissions) {
                        // Denied permissions still subscribe, just without a calendar.
                        doSubscribe(view, project, null);
                    }
                };

                permissionHelper = new PermissionHelper();
                permissionHelper.setOnPermissionHelperListener(listener);
                // The value 11 is the request code passed to checkPermission for this calendar
                // request.
                permissionHelper.checkPermission(fragment, permissions, 11);
            }
        }

        return permissionHelper;
    }

    private static void doSubscribe(View view, Project project, Long calendarId) {
        final ServiceHelper serviceHelper = SoldevikApplication.getInstance().getServiceHelper();
        final DataManager dataManager = SoldevikApplication.getInstance().getDataManager();

        // Passes the negation of the current subscribed flag, so the same call subscribes an
        // unsubscribed project and unsubscribes a subscribed one.
        final int requestId = serviceHelper.subscribe(project.getAlias(), !project.getSubscribed(), calendarId);
        // Records the returned request id against the project.
        dataManager.markSubscribingProject(project, requestId);

        // The view is optional; when given, it is disabled once the request is sent.
        if (view != null) {
            view.setEnabled(false);
        }
    }

    /**
     * Looks up the _ID of the first calendar whose ACCOUNT_NAME equals the stored account. It
     * returns null when no name is stored, when the name is empty, or when no row matches.
     */
    private static Long getCalendarId(Context context) {
        Long id = null;

        // Find calendar id by account name
        final String accountName = AuthManager.getInstance().getCalendarAccount();
        if (!TextUtils.isEmpty(accountName)) {
            final Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String[] projection = {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME
            };

            Cursor cursor = context.getContentResolver().query(uri, projection,
                    CalendarContract.Calendars.ACCOUNT_NAME + " = ?",
                    new String[] { accountName }, null);

            // If the stored account no longer matches any calendar, the name is cleared to null,
            // so the caller falls back to the chooser.
            if (cursor.getCount() == 0) {
                // No account found, reset the calendar account name
                AuthManager.getInstance().setCalendarAccount(null);
                cursor.close();
            } else {
                cursor.moveToFirst();
                id = cursor.getLong(0);
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Builds a single-choice list from the calendars plus one final "don't add event" entry. It
     * stores the picked account name in AuthManager and reports the picked row's id to the
     * listener.
     */
    public static void showChooseAccountDialog(Context context, final OnAccountChosenListener listener) {
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME
        };

        // The selection compares two columns, so only calendars whose ACCOUNT_NAME equals their
        // OWNER_ACCOUNT are listed.
        Cursor cursor = context.getContentResolver().query(uri, projection,
                CalendarContract.Calendars.ACCOUNT_NAME + " = " + CalendarContract.Calendars.OWNER_ACCOUNT, null, null);
        // Both arrays have one more slot than there are rows, for the extra entry. That entry's id
        // stays at the array default of 0.
        final long ids[] = new long[cursor.getCount() + 1];
        final String names[] = new String[cursor.getCount() + 1];

        int idx = 0;
        int pos = -1;
        String accountName = AuthManager.getInstance().getCalendarAccount();
        if (cursor.moveToFirst()) {
            do {
                // Preselects the row matching the stored account. For example, with rows A and B
                // and stored "B", pos becomes 1. A pos of -1 shows no preselection.
                if (accountName != null && accountName.equals(cursor.getString(1))) {
                    pos = cursor.getPosition();
                }
                ids[idx] = cursor.getLong(0);
                names[idx++] = cursor.getString(1);
            } while (cursor.moveToNext());
        }
        cursor.close();

        names[idx++] = context.getString(R.string.calendar_don_t_add_event);

        // A stored "" means "don't add" was chosen before, so that last entry is preselected. With
        // two calendars, idx is 3 and pos becomes 2.
        if (pos == -1 && "".equals(accountName)) {
            pos = idx - 1;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_calendar_for_events)
                .setSingleChoiceItems(names, pos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long id = ids[which];
                        // Choosing the last entry stores "" rather than its label and reports id
                        // 0. Any other choice stores that row's account name.
                        String accName = which == names.length - 1 ? "" : names[which];
                        AuthManager.getInstance().setCalendarAccount(accName);

                        if (listener != null) {
                            listener.onAccountChosen(id);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling reaches the listener, which in subscribe still sends the
                        // request with no calendar id.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
    }
}
