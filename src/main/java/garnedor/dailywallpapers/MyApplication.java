/*
 * Runs once per process, before any activity starts: fills unset preferences from
 * R.xml.preferences, applies the stored dark-mode flag and increments the launch counter that
 * MainActivity reports.
 */
package garnedor.dailywallpapers;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class MyApplication extends Application {

    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // false leaves values that are already stored untouched.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AppUtils.setNightMode(prefs.getBoolean("dark_mode", false));

        // The first launch stores 1, because a missing key reads as 0.
        long app_instance = prefs.getLong("app_instance", 0) + 1;
        prefs.edit().putLong("app_instance", app_instance).apply();
    }
}
