/*
 * Stores two sets of store sign-in data, one for the user-id downloader and one for the e-mail
 * one, each split into persisted values and in-memory values. Persisted values go through one
 * private SharedPreferences file written with apply(), and in-memory values are static fields, so
 * every instance from getAccountInfoUtil sees the same ones. The halves are independent: saving
 * never fills the cache, and clearing the cache never touches the preferences.
 */
package com.obmelio.ru.musicplayer.downloader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the store accounts. Saved values live in the app's private preferences and outlast the
 * process; cached values live in memory only, shared by every instance, until cleared.
 * Getters answer "" for a value never set.
 */
public class AccountInfoUtility {

    /**
     * All keys of both downloaders share this one preferences file, so the remove methods below
     * must name their own keys.
     */
    private static final String PREFERENCES_NAME = "AccountInfo";

    // Downloader v2 (store sign-in by user id)
    private static final String KEY_USER_ID = "UserId";
    private static final String KEY_PASSWORD = "Password";

    // Obmelio Music downloader (sign-in by e-mail address)
    private static final String KEY_OMD_EMAIL_ADDRESS = "OMDEmailAddress";
    private static final String KEY_OMD_PASSWORD = "OMDPassword";
    private static final String KEY_OMD_COUNTRY = "OMDCountry";

    /**
     * Static, so these outlive any single instance and are lost only when the process ends or a
     * clear method runs.
     */
    private static String mCachedUserId = "";
    private static String mCachedPassword = "";
    private static String mCachedOMDAccessToken = "";
    private static String mCachedOMDSecretToken = "";
    private static String mCachedOMDCountry = "";

    private final SharedPreferences mPreferences;

    /**
     * Taking the application context means the instance holds no reference to an activity passed
     * in.
     */
    private AccountInfoUtility(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new instance on each call, which is cheap because the cached values are static and
     * the preferences object comes from the context.
     */
    public static AccountInfoUtility getAccountInfoUtil(Context context) {
        return new AccountInfoUtility(context);
    }

    //---------------------------------------------------------------------------------------------
    // v2: saved

    public void putUserId(String userId) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees the new value.
        mPreferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public void putPassword(String password) {
        mPreferences.edit().putString(KEY_PASSWORD, password).apply();
    }

    public String getSavedUserId() {
        return mPreferences.getString(KEY_USER_ID, "");
    }

    public String getSavedPassword() {
        return mPreferences.getString(KEY_PASSWORD, "");
    }

    /**
     * Removes only the user-id downloader's keys; the e-mail downloader's saved values stay.
     */
    public void removePreferences() {
        mPreferences.edit().remove(KEY_USER_ID).remove(KEY_PASSWORD).apply();
    }

    //---------------------------------------------------------------------------------------------
    // v2: cached

    public void doCacheUserId(String userId) {
        // Nothing here writes to the preferences; a null argument makes the matching getter return
        // null instead of "".
        mCachedUserId = userId;
    }

    public void doCachePassword(String password) {
        mCachedPassword = password;
    }

    public String getCachedUserId() {
        return mCachedUserId;
    }

    public String getCachedPassword() {
        return mCachedPassword;
    }

    /**
     * Resets only the user-id downloader's cache; the OMD tokens and country stay.
     */
    public void clearCachedAccountInfo() {
        mCachedUserId = "";
        mCachedPassword = "";
    }

    //---------------------------------------------------------------------------------------------
    // Obmelio Music: saved

    public void putOMDEmailAddress(String emailAddress) {
        mPreferences.edit().putString(KEY_OMD_EMAIL_ADDRESS, emailAddress).apply();
    }

    public void putOMDPassword(String password) {
        mPreferences.edit().putString(KEY_OMD_PASSWORD, password).apply();
    }

    /**
     * The saved country and the cached country are separate values; this one does not change what
     * getCachedOMDCountry returns.
     */
    public void putOMDCountry(String country) {
        mPreferences.edit().putString(KEY_OMD_COUNTRY, country).apply();
    }

    public String getSavedOMDEmailAddress() {
        return mPreferences.getString(KEY_OMD_EMAIL_ADDRESS, "");
    }

    public String getSavedOMDPassword() {
        return mPreferences.getString(KEY_OMD_PASSWORD, "");
    }

    public String getSavedOMDCountry() {
        return mPreferences.getString(KEY_OMD_COUNTRY, "");
    }

    /**
     * Removes only the three OMD keys; the user id and password saved for the other downloader
     * stay.
     */
    public void removeOMDPreferences() {
        mPreferences.edit().remove(KEY_OMD_EMAIL_ADDRESS).remove(KEY_OMD_PASSWORD).remove(KEY_OMD_COUNTRY).apply();
    }

    //---------------------------------------------------------------------------------------------
    // Obmelio Music: cached (OAuth tokens of the signed-in user and the shop id)

    public void doCacheOMDAccessToken(String accessToken) {
        // Tokens exist only in memory; none of them is ever written to the preferences.
        mCachedOMDAccessToken = accessToken;
    }

    public void doCacheOMDSecretToken(String secretToken) {
        mCachedOMDSecretToken = secretToken;
    }

    public void doCacheOMDCountry(String country) {
        mCachedOMDCountry = country;
    }

    public String getCachedOMDAccessToken() {
        return mCachedOMDAccessToken;
    }

    public String getCachedOMDSecretToken() {
        return mCachedOMDSecretToken;
    }

    public String getCachedOMDCountry() {
        return mCachedOMDCountry;
    }

    /**
     * Resets all three OMD cached values together; the saved OMD values are left as they are.
     */
    public void clearCachedOMDAccountInfo() {
        mCachedOMDAccessToken = "";
        mCachedOMDSecretToken = "";
        mCachedOMDCountry = "";
    }
}
