/*
 * Robolectric tests that fire the daily wallpaper alarm broadcast and check what follows: the
 * rescheduled alarm, the stored next time, the home and lock wallpapers, the copy saved to
 * external storage, and the status notification. Through AppRun, each test starts with preferences
 * that point at a local archive server and probe host. The tests then turn on the daily switch and
 * related keys. Results that arrive off the main thread are awaited by polling with
 * AppRun.waitFor, or by sleeping and then idling the main looper.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverWallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * This is where the receiver is expected to store the first catalogue image, inside the app's
     * files folder.
     */
    private final File image = new File(app.getFilesDir(), "images/Lighthouse on a rocky cape.jpg");
    /**
     * The rule restarts the archive server and resets per-process state around every test.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Sends the broadcast straight to the receiver, then drains the main looper so that onReceive
     * and anything it posts run before the assertions.
     */
    private void alarmFires() {
        app.sendBroadcast(new Intent(app, AlarmReceiverWallpaper.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsTodaysWallpaperOnHomeAndLockScreenSavesItAndReschedules() throws Exception {
        // Both the permission and a mounted state are needed for the external copy that is checked
        // at the end.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stored hour is 9, and the assertions below expect the next alarm at 9:15.
        prefs.edit().putBoolean("daily_wallpaper_switch", true).putBoolean("lock_wallpaper", true)
                .putBoolean("daily_wallpaper_save", true).putInt("dailyWallpaperHour", 9).commit();
        // Taken before the broadcast, so the time checks below have a lower bound.
        long before = System.currentTimeMillis();
        alarmFires();

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, next.get(Calendar.MINUTE));
        // The new trigger must lie more than a minute after the broadcast.
        assertTrue(next.getTimeInMillis() > before + 60_000);
        long nextWallpaperTime = prefs.getLong("nextWallpaperTime", 0);
        // nextWallpaperTime must be one day after the broadcast, give or take a minute. Fired at
        // t, the stored value lies near t + 86,400,000 ms.
        assertTrue(Math.abs(nextWallpaperTime - before - AlarmManager.INTERVAL_DAY) < 60_000);

        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        // Download and setting run off the main thread, so the test polls until the lock-screen
        // bitmap is present before checking anything else.
        AppRun.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) != null);
        assertTrue(image.exists());
        // The assertions expect the served image to be 1920 by 1080.
        assertEquals(1920, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(1080, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK).getHeight());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Daily Wallpapers/Lighthouse on a rocky cape.jpg").exists());
        // Notification id 1 carries the result text, and its count shows that the first attempt
        // succeeded.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Wallpaper set successfully after 1 attempts",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void doesNothingWhenTheDailySwitchIsOff() throws Exception {
        alarmFires();
        // The sleep gives any background work time to run before the looper is drained and the
        // absence checks are made.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(prefs.contains("nextWallpaperTime"));
        assertFalse(image.exists());
    }

    @Test
    public void waitsForTheNetworkWhenTheProbeFails() throws Exception {
        // Binds a free port and closes it at once, so the probe targets a port nothing is
        // listening on.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        prefs.edit().putBoolean("daily_wallpaper_switch", true).putInt("probe_port", closed).commit();
        alarmFires();
        // A failing probe registers one network callback as a PendingIntent and still leaves an
        // alarm scheduled.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().size());
        assertNotNull(alarms.getNextScheduledAlarm());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(image.exists());

        // Pointing the probe back at the live server and firing again removes the pending network
        // callback.
        prefs.edit().putInt("probe_port", run.server.port()).commit();
        alarmFires();
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbackPendingIntents().isEmpty());
    }

    @Test
    public void givesUpWhenTodaysImageNeverArrives() throws Exception {
        // Serves a catalogue of one line whose second field is empty, so today's image never
        // arrives.
        run.serve("Harbour at dawn\t\t#zz\n");
        prefs.edit().putBoolean("daily_wallpaper_switch", true).commit();
        alarmFires();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Polls until notification 1 reports the download failure. String.valueOf turns a null
        // text into "null" instead of throwing.
        AppRun.waitFor(() -> {
            Notification last = shadowOf(notifications).getNotification(1);
            return last != null && "Wallpaper could not be downloaded".equals(String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // A failed download leaves the home wallpaper unset.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
