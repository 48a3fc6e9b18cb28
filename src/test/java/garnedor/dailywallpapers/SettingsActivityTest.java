/*
 * Drives SettingsActivity's preference screen under Robolectric and checks what each preference
 * does. The daily switch and the time picker set an alarm, read back through the shadow alarm
 * manager. The dark-mode box flips AppCompat's night mode, and the save box depends on the storage
 * permission. Export and import round-trip the settings through a file handed to the document
 * picker. Mail, device settings, donate and Up start the expected screens. Every test builds a new
 * activity in setUp, clicks through the helper that idles the main looper, and asserts on
 * preferences, alarms, toasts and started intents.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nabinbhandari.android.permissions.PermissionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit builds a new instance for every test, so these are fetched again each time. The
     * preferences are the default file the fragment writes to, as the assertions on prefs show.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        // Granted before the activity is built; the save test denies it again itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setup() runs the activity through create, start and resume, so the fragment is attached
        // to the R.id.settings container by the time it is looked up here.
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private void click(String key) {
        fragment.findPreference(key).performClick();
        // A click can post work, dialogs and toasts to the main looper; idling runs them so the
        // assertions see the result.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the document picker that was opened with this file. */
    private Intent pick(File file) {
        // Takes the last activity started for a result, which is the document picker. It answers
        // that picker with RESULT_OK and the file's URI as data, as the system picker would. The
        // picker intent is returned so the caller can check whether it was a create or an open
        // request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private Calendar nextAlarm() {
        Calendar at = Calendar.getInstance();
        // Reads only the earliest scheduled alarm. It is only called while one is set, because
        // with none the peek gives null, which the switch-off test asserts directly.
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        return at;
    }

    @Test
    public void dailySwitchSchedulesAndCancelsTheAlarm() {
        // With no stored time, switching on must set the alarm for 06:15. Only hour and minute are
        // compared, since the alarm's day depends on when the test runs.
        click("daily_wallpaper_switch");
        assertTrue(prefs.getBoolean("daily_wallpaper_switch", false));
        assertEquals(6, nextAlarm().get(Calendar.HOUR_OF_DAY));
        assertEquals(15, nextAlarm().get(Calendar.MINUTE));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Change Wallpaper Daily at: "));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class)));

        // The second click turns the switch off, and then no alarm may remain.
        click("daily_wallpaper_switch");
        assertFalse(prefs.getBoolean("daily_wallpaper_switch", true));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("Daily Wallpapers disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timePickerStoresTheTimeAndReschedules() {
        click("wallpaper_time_preference");
        // The click opens a TimePickerDialog. Setting 8:30 and pressing OK must store both ints
        // and move the alarm to 08:30.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, prefs.getInt("dailyWallpaperHour", 0));
        assertEquals(30, prefs.getInt("dailyWallpaperMin", 0));
        assertEquals(8, nextAlarm().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, nextAlarm().get(Calendar.MINUTE));
    }

    @Test
    public void darkModeSwitchesNightMode() {
        click("dark_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        click("dark_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void saveDailyWallpaperIsCheckedOnlyWithTheStoragePermission() {
        // With the permission denied, the click starts PermissionsActivity instead of granting at
        // once. The test builds that activity from the started intent and answers request code 1,
        // the code it asks with, as denied.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("daily_wallpaper_save");
        Intent ask = shadowOf(app).getNextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        CheckBoxPreference save = fragment.findPreference("daily_wallpaper_save");
        assertFalse(save.isChecked());

        // Once the permission is granted, the handler's onGranted runs inside the click, so both
        // the box and the stored value turn true.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click("daily_wallpaper_save");
        assertTrue(save.isChecked());
        assertTrue(prefs.getBoolean("daily_wallpaper_save", false));
    }

    @Test
    public void exportThenImportRestoresTheSettings() throws Exception {
        // One int, one boolean and one long are exported, then overwritten with 5, false and 7,
        // and imported. Each must come back as 9, true and 42, so every type has to round-trip.
        prefs.edit().putInt("dailyWallpaperHour", 9).putBoolean("lock_wallpaper", true).putLong("nextWallpaperTime", 42L).commit();
        File file = new File(app.getCacheDir(), "settings-export.xml");
        click("export_settings");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(file).getAction());
        // The exported file must carry the app's own root element, which import insists on, as the
        // next test shows.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<garnedor.dailywallpapers>"));

        prefs.edit().putInt("dailyWallpaperHour", 5).putBoolean("lock_wallpaper", false).putLong("nextWallpaperTime", 7L).commit();
        click("import_settings");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file).getAction());
        assertEquals(9, prefs.getInt("dailyWallpaperHour", 0));
        assertTrue(prefs.getBoolean("lock_wallpaper", false));
        assertEquals(42L, prefs.getLong("nextWallpaperTime", 0));
        assertEquals("Settings restored successfully! :-)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRefusesAFileThisAppDidNotWrite() throws Exception {
        File file = new File(app.getCacheDir(), "foreign.xml");
        // Well-formed settings under a root other than the app's own: import must change nothing
        // and must show the error toast.
        Files.write(file.toPath(), ("<other><settings><setting><name>dark_mode</name><type>Boolean</type>"
                + "<value>true</value></setting></settings></other>").getBytes("UTF-8"));
        click("import_settings");
        pick(file);
        assertFalse(prefs.getBoolean("dark_mode", false));
        assertEquals("Something went wrong! Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailToDeveloperAttachesTheSettings() {
        // With no email app to resolve, the first click ends in the error toast.
        click("mail_to_dev");
        assertEquals("Unknown Error Occurred!", ShadowToast.getTextOfLatestToast());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // After an app is registered for ACTION_SEND of the email type, the click must start a
        // send whose stream is the settings file, shared through the app's content provider, and
        // that file must exist under files/xml.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("vnd.android.cursor.dir/email"), mail);
        click("mail_to_dev");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("content://garnedor.dailywallpapers.provider/xml/settings.xml",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(app.getFilesDir(), "xml/settings.xml").exists());
    }

    @Test
    public void opensDeviceSettingsAndDonateAndShowsTheVersion() {
        click("app_settings_device");
        // Device settings must open with this package's package: URI, and donate must start
        // DonateActivity.
        assertEquals("package:garnedor.dailywallpapers", shadowOf(activity).getNextStartedActivity().getDataString());
        click("donate");
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.1.1", fragment.findPreference("app_version").getSummary());
    }

    @Test
    public void upReturnsToTheMainScreen() {
        // Robolectric doesn't carry out navigateUpTo: the Up button is handled, towards MainActivity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // AppCompat takes the parent intent from the activity's declared parent, which must be
        // MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
