/*
 * Checks what MyApplication's start leaves behind and that a later start keeps the user's choices.
 * Robolectric creates the application named in the manifest and runs its onCreate before the test
 * body. The first half therefore sees one start: three switches stored false, app_instance at 1,
 * night mode off, and the launcher resolving to MainActivity. The second half stores dark_mode
 * true and calls onCreate again.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startWritesDefaultsAppliesDarkModeAndCountsStarts() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The defaults passed here are true, so each assertion fails unless the start actually
        // wrote false.
        assertFalse(prefs.getBoolean("daily_wallpaper_switch", true));
        assertFalse(prefs.getBoolean("daily_wallpaper_save", true));
        assertFalse(prefs.getBoolean("dark_mode", true));
        assertEquals(1, prefs.getLong("app_instance", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The next start keeps what the user chose.
        prefs.edit().putBoolean("dark_mode", true).commit();
        // A second onCreate on the same application acts as the next start. The stored true must
        // survive it, the counter must go from 1 to 2, and night mode must follow the stored
        // choice.
        app.onCreate();
        assertTrue(prefs.getBoolean("dark_mode", false));
        assertEquals(2, prefs.getLong("app_instance", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
