package com.ixtalio.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's stored state, kept in the app's default SharedPreferences, the same store that
 * PrefsActivity's switch writes.
 */
public class Settings {

    /**
     * The key of PrefsActivity's "save photos to gallery" switch.
     */
    public static final String KEY_SAVE_PHOTOS_TO_GALLERY = "savePhotosToGallery";

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_ID_TO_CHECK = "userIdToCheck";
    private static final String KEY_DAY_NUMBER = "dayNumber";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PROFILE_PICTURE_NUMBER = "profilePictureNumber";

    /**
     * Stored as the user id to check to mean the own profile.
     */
    private static final String OWN_PROFILE = "-1";

    private final SharedPreferences mPrefs;

    private Settings(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * A view over the preferences of the given context's application; the store itself is shared.
     */
    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    /**
     * "" before the first log-in, never null.
     */
    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * The own user id while "-1" or nothing is stored.
     */
    public String getUserIdToCheck() {
        String userId = mPrefs.getString(KEY_USER_ID_TO_CHECK, OWN_PROFILE);
        return OWN_PROFILE.equals(userId) ? getUserId() : userId;
    }

    public void setUserIdToCheck(String userId) {
        mPrefs.edit().putString(KEY_USER_ID_TO_CHECK, userId).apply();
    }

    public void setDayNumber(int dayNumber) {
        mPrefs.edit().putInt(KEY_DAY_NUMBER, dayNumber).apply();
    }

    public void setUsername(String username) {
        mPrefs.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getEmail() {
        return mPrefs.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        mPrefs.edit().putString(KEY_EMAIL, email).apply();
    }

    public String getPassword() {
        return mPrefs.getString(KEY_PASSWORD, "");
    }

    public void setPassword(String password) {
        mPrefs.edit().putString(KEY_PASSWORD, password).apply();
    }

    public void setProfilePictureNumber(String pictureNumber) {
        mPrefs.edit().putString(KEY_PROFILE_PICTURE_NUMBER, pictureNumber).apply();
    }

    public boolean getSavePhotosToGallery() {
        return mPrefs.getBoolean(KEY_SAVE_PHOTOS_TO_GALLERY, false);
    }
}
