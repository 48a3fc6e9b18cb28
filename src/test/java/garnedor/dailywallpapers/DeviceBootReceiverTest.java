/*
 * Robolectric tests of DeviceBootReceiver, called directly with broadcast intents. With the daily
 * switch on, it restores a daily repeating alarm from the stored nextWallpaperTime. It schedules
 * nothing when the switch is off or when the action is not boot completed.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceBootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private void boot() {
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void restoresTheDailyAlarmFromNextWallpaperTime() {
        // One hour ahead, so the receiver should use the stored time unchanged.
        long next = System.currentTimeMillis() + 3_600_000;
        prefs.edit().putBoolean("daily_wallpaper_switch", true).putLong("nextWallpaperTime", next).commit();
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(next, alarm.getTriggerAtMs());
        // The alarm repeats daily, and its PendingIntent targets AlarmReceiverWallpaper.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiverWallpaper.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPastTimeMovesOneMinuteOn() {
        // The time is ten seconds in the past, so the expected trigger is past + 60,000, about
        // fifty seconds from now.
        long past = System.currentTimeMillis() - 10_000;
        prefs.edit().putBoolean("daily_wallpaper_switch", true).putLong("nextWallpaperTime", past).commit();
        boot();
        assertEquals(past + 60_000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void setsNoAlarmWhenTheSwitchIsOffOrForOtherBroadcasts() {
        // The first boot runs with the switch unset. Then the switch is turned on but a
        // time-changed broadcast is sent instead. Neither should schedule an alarm.
        boot();
        prefs.edit().putBoolean("daily_wallpaper_switch", true).commit();
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertNull(alarms.getNextScheduledAlarm());
    }
}
