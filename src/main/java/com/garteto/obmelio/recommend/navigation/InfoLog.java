/*
 * IntentService that writes a snapshot of app state to the debug log on its worker thread each
 * time it handles an intent. The snapshot covers the category check states, several values from
 * the named preferences file, the selected country, and the notification setting from the default
 * preferences. onHandleIntent loads the sharedPreferences field first because sharedPreferencesLog
 * and selectCountryLog read it. The intent's contents are not read.
 */
package com.garteto.obmelio.recommend.navigation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;
import com.garteto.obmelio.recommend.eonkyo.Category;

import java.util.List;
import java.util.Map;

/**
 * InfoLog IntentService.
 */
public class InfoLog extends IntentService {

    /**
     * Null until onHandleIntent assigns it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * InfoLog.
     */
    public InfoLog() {
        // The name is used for the service's worker thread.
        super("InfoLog");
    }

    /**
     * addRankingLog.
     */
    private void addRankingLog() {
        Category category = new Category(getApplicationContext());
        // Each list entry is one group, a map of its categories keyed by Integer.
        List<Map<Integer, Category>> viewData = category.get_mAllData(false);

        for (int i = 0; i < viewData.size(); i++) {
            Map<Integer, Category> groupData = viewData.get(i);

            // Looks up keys 0 through size minus 1 in order, so children are logged by their
            // integer key.
            for (int j = 0; j < groupData.size(); j++) {
                Category categoryData = groupData.get(j);

                boolean isCheck = categoryData.get_mIsCheck();
                String vGroupName = categoryData.get_vGroupName();
                String mChild = categoryData.get_mChild();
                String mAnalyticsString = categoryData.get_mAnalyticsString();

                // The group-level check state is logged once per group, just before its first
                // child.
                if (j == 0) {
                    LOG.d("■KeyName=" + categoryData.get_mGroupCheckKey()
                            + " Check=" + categoryData.get_mIsGroupCheck());
                }

                LOG.d("■KeyName=" + vGroupName + "_" + mChild
                        + " Check=" + isCheck + " SendAnalytics=" + mAnalyticsString);
            }
        }
    }

    /**
     * selectCountryLog.
     */
    private void selectCountryLog() {
        // Logs "null" when the country key has never been written.
        String country = sharedPreferences.getString(
                getString(R.string.send_country), null);
        LOG.d("■selectCountry=" + country);
    }

    private void settingsLog() {
        // Reads the default preferences, not the named file, and treats an unset value as true.
        Boolean isNotification = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.notification), true);
        LOG.d("■Notification=" + isNotification);
    }

    /**
     * sharedPreferencesLog.
     */
    private void sharedPreferencesLog() {
        String location = sharedPreferences.getString(
                getString(R.string.location), null);
        String modelType = sharedPreferences.getString(
                getString(R.string.model_type), null);
        // An unset reload key is logged as false, while unset strings are logged as "null".
        Boolean reload = sharedPreferences.getBoolean(
                getString(R.string.reload), false);
        String sendCountry = sharedPreferences.getString(
                getString(R.string.send_country), null);
        String versionId = sharedPreferences.getString(
                getString(R.string.version_id), null);

        LOG.d("■location=" + location
                + " model_type=" + modelType
                + " reload=" + reload
                + " send_country=" + sendCountry
                + " version_id=" + versionId);
    }

    /**
     * onHandleIntent.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Loaded before the log calls, which then run in a fixed order: ranking, stored values,
        // country, settings.
        sharedPreferences = getSharedPreferences(
                getString(R.string.filename), Context.MODE_PRIVATE);

        addRankingLog();
        sharedPreferencesLog();
        selectCountryLog();
        settingsLog();
    }
}
