/*
 * Singleton that stores small app-wide values in the default SharedPreferences: a submission error
 * message, a phase submission count, a project alias, a file name and two long values. Every
 * setter writes with commit, so the value is on disk when the call returns. Setters that take a
 * nullable value remove the key on null, so the getters report absence as null; the long getters
 * return 0 when nothing was stored.
 */
package com.soldevik.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.soldevik.SoldevikApplication;

public final class ResultKeeper {

	private static final String SUBMISSION_ERROR_MESSAGE_KEY = "submission_error_message";
	private static final String PHASE_SUBMISSIONS_COUNT_KEY = "phase_submissions_count";
	private static final String PROJECT_ALIAS = "project_alias";
	private static final String FILENAME = "filename";
	private static final String GOOGLE_PLAY_SERVICES_LAST_CHECK_DATE = "google_play_services_last_check_date";
	private static final String EVENTS_SYNC_TIME = "events_sync_time";
	/**
	 * Resolved during class initialisation, so SoldevikApplication.getInstance() must already return
	 * the application when ResultKeeper is first used.
	 */
	private static final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SoldevikApplication.getInstance()
			.getApplicationContext());

	private static final ResultKeeper instance = new ResultKeeper();


	public static ResultKeeper getInstance() {
		return instance;
	}

	private ResultKeeper() {
	}

	public void saveSubmissionErrorMessage(String errorMessage) {
		Editor editor = preferences.edit();
		editor.putString(ResultKeeper.SUBMISSION_ERROR_MESSAGE_KEY, errorMessage);
		editor.commit();
	}

	/**
	 * The key is removed rather than set to null, so the getter falls back to its null default.
	 */
	public void resetSubmissionErrorMessage() {
		Editor editor = preferences.edit();
		editor.remove(ResultKeeper.SUBMISSION_ERROR_MESSAGE_KEY);
		editor.commit();
	}

	/**
	 * Returns null when no message has been saved or after a reset.
	 */
	public String getSubmissionErrorMessage(Context context) {
		return preferences.getString(ResultKeeper.SUBMISSION_ERROR_MESSAGE_KEY, null);
	}

	public void setPhaseSubmissionsCount(Integer phaseSubmissionsCount) {
		Editor editor = preferences.edit();
		if (phaseSubmissionsCount == null) {
			editor.remove(ResultKeeper.PHASE_SUBMISSIONS_COUNT_KEY);
		} else {
			editor.putInt(ResultKeeper.PHASE_SUBMISSIONS_COUNT_KEY, phaseSubmissionsCount);
		}
		editor.commit();
	}

	/**
	 * The contains check tells a stored 0 apart from no value; the 0 default is never returned for
	 * a missing key.
	 */
	public Integer getPhaseSubmissionsCount() {
		return preferences.contains(ResultKeeper.PHASE_SUBMISSIONS_COUNT_KEY) ?
				preferences.getInt(ResultKeeper.PHASE_SUBMISSIONS_COUNT_KEY, 0) : null;
	}

	public void setProjectAlias(String projectAlias) {
		Editor editor = preferences.edit();
		if (projectAlias == null) {
			editor.remove(PROJECT_ALIAS);
		} else {
			editor.putString(PROJECT_ALIAS, projectAlias);
		}
		editor.commit();
	}

	/**
	 * Same presence check: a stored empty string returns "", and a missing key returns null.
	 */
	public String getProjectAlias() {
		return preferences.contains(PROJECT_ALIAS) ? preferences.getString(PROJECT_ALIAS, "") : null;
	}

	public void setFilename(String fileName) {
		Editor editor = preferences.edit();
		if (fileName == null) {
			editor.remove(FILENAME);
		} else {
			editor.putString(FILENAME, fileName);
		}
		editor.commit();
	}

	/**
	 * No presence check is needed here, because getString's default already gives null when the
	 * key is absent.
	 */
	public String getFilename() {
		return preferences.getString(FILENAME, null);
	}

	public void setGooglePlayServicesLastCheckDate(long checkDate) {
		Editor editor = preferences.edit();
		editor.putLong(ResultKeeper.GOOGLE_PLAY_SERVICES_LAST_CHECK_DATE, checkDate);
		editor.commit();
	}

	/**
	 * 0 means no date has been saved yet.
	 */
	public long getGooglePlayServicesLastCheckDate() {
		return preferences.getLong(ResultKeeper.GOOGLE_PLAY_SERVICES_LAST_CHECK_DATE, 0);
	}

	public void setEventsSyncTime(long lastTimeCheckedProjectEvents){
		Editor editor = preferences.edit();
		editor.putLong(ResultKeeper.EVENTS_SYNC_TIME, lastTimeCheckedProjectEvents);
		editor.commit();
	}

	/**
	 * 0 means no sync time has been saved yet.
	 */
	public long getEventsSyncTime(){
		return preferences.getLong(EVENTS_SYNC_TIME, 0);
	}

}
