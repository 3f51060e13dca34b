package com.soldevik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.soldevik.model.UserResponse;
import com.soldevik.util.Utils;

/**
 * Login state of the app user: alias and token, user data, push registration id and the calendar
 * account for project events. Everything is kept in the "auth" SharedPreferences, so it survives
 * restarts.
 */
public class AuthManager {

    private static final String PREFERENCES_NAME = "auth";
    private static final String ALIAS_KEY = "alias";
    private static final String TOKEN_KEY = "token";
    private static final String USER_DATA_KEY = "user_data";
    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final String REGISTRATION_ID_ENABLED_KEY = "registration_id_enabled";
    private static final String CALENDAR_ACCOUNT_KEY = "calendar_account";

    private static AuthManager instance;

    private final String versionName;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    private AuthManager() {
        Context context = SoldevikApplication.getInstance();
        String name;
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            name = "";
        }
        versionName = name;
    }

    /**
     * Looked up on every call, so a new application instance always gets its own preferences.
     */
    private SharedPreferences getPreferences() {
        return SoldevikApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getAlias()) && !TextUtils.isEmpty(getToken());
    }

    public String getAlias() {
        return getPreferences().getString(ALIAS_KEY, null);
    }

    public String getToken() {
        return getPreferences().getString(TOKEN_KEY, null);
    }

    public void saveAliasAndToken(String alias, String token) {
        getPreferences().edit().putString(ALIAS_KEY, alias).putString(TOKEN_KEY, token).commit();
    }

    public void resetAliasAndToken() {
        getPreferences().edit().remove(ALIAS_KEY).remove(TOKEN_KEY).commit();
    }

    /**
     * Returns a new copy on every call; null when no user data is stored.
     */
    public UserResponse getUserData() {
        String json = getPreferences().getString(USER_DATA_KEY, null);
        return json == null ? null : Utils.getGsonWithDateDeserializer().fromJson(json, UserResponse.class);
    }

    public void setUserData(UserResponse userData) {
        getPreferences().edit().putString(USER_DATA_KEY,
                userData == null ? null : Utils.getGsonWithDateDeserializer().toJson(userData)).commit();
    }

    public void resetUserData() {
        getPreferences().edit().remove(USER_DATA_KEY).commit();
    }

    public String getRegistrationId() {
        return getPreferences().getString(REGISTRATION_ID_KEY, null);
    }

    public void setRegistrationId(String registrationId) {
        getPreferences().edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
    }

    /**
     * True once the registration id has been sent to the server for the logged-in user.
     */
    public boolean isRegistrationIdEnabled() {
        return getPreferences().getBoolean(REGISTRATION_ID_ENABLED_KEY, false);
    }

    public void setRegistrationIdEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(REGISTRATION_ID_ENABLED_KEY, enabled).commit();
    }

    /**
     * null: never chosen; "": events are not added to any calendar.
     */
    public String getCalendarAccount() {
        return getPreferences().getString(CALENDAR_ACCOUNT_KEY, null);
    }

    public void setCalendarAccount(String accountName) {
        getPreferences().edit().putString(CALENDAR_ACCOUNT_KEY, accountName).commit();
    }
}
