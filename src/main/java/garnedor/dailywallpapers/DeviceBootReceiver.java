/*
 * Restores the wallpaper alarm after the device boots, when daily_wallpaper_switch is on, as a
 * daily repeating alarm to AlarmReceiverWallpaper starting at the nextWallpaperTime that receiver
 * saved.
 */
package garnedor.dailywallpapers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context));
            if (sharedPref.getBoolean("daily_wallpaper_switch", false)) {
                Intent startServiceIntent = new Intent(context, AlarmReceiverWallpaper.class);
                // Same component, request code and flags as AlarmReceiverWallpaper's
                // PendingIntent, so its next scheduleWallpaperAlarm cancels and replaces this
                // repeating alarm.
                PendingIntent recurringEvery24Hours = PendingIntent.getBroadcast(context, 0, startServiceIntent, 0);
                AlarmManager alarmManagerWallpaper = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Calendar updateTime = new GregorianCalendar();
                updateTime.setTimeInMillis(sharedPref.getLong("nextWallpaperTime", System.currentTimeMillis()));
                // A past time is pushed one minute: two hours past is still past, so the alarm
                // fires at once. With nothing stored, the default read above is already behind
                // this check and usually gets the minute too.
                if (updateTime.getTimeInMillis() < System.currentTimeMillis()) {
                    updateTime.add(Calendar.MINUTE, 1);
                }
                if (alarmManagerWallpaper != null) {
                    alarmManagerWallpaper.setRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, recurringEvery24Hours);
                }
            }
        }
    }
}
