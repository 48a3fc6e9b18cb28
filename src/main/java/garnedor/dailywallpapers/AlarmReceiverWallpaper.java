/*
 * Sets a new daily wallpaper when its alarm fires and the daily_wallpaper_switch preference is on.
 * onReceive first re-arms the alarm for tomorrow, then fetchWallpaper checks for internet. When
 * online it runs DownloadImageTask, which reads the archive XML and passes the image URL and names
 * to the shared WallpaperHelper. That task's onPostExecute starts WaitForWallpaperTask, which
 * polls the helper until the image is present and then applies it. When offline, fetchWallpaper
 * arranges to be called again once a network appears, and each step reports through one
 * notification that the next step overwrites.
 */
package garnedor.dailywallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AlarmReceiverWallpaper extends BroadcastReceiver {
    /**
     * Copied from the lock_wallpaper preference in onReceive and read later by
     * WaitForWallpaperTask.onPostExecute to decide whether the lock screen is set too.
     */
    boolean lockWallpaper;
    /**
     * Shared by both tasks: DownloadImageTask writes the URL and names into it, and
     * WaitForWallpaperTask polls and applies it.
     */
    WallpaperHelper wallpaper;
    private final String tag = AlarmReceiverWallpaper.class.getSimpleName();

    /**
     * Returns the text of the first tagName element under element, read as the value of its first
     * child node; when no such tag exists item(0) is null and the chained call throws
     * NullPointerException.
     */
    private static String getXmlValue(String tagName, Element element) {
        return element.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
    }

    /**
     * Runs for the daily alarm and for the network broadcast registered in fetchWallpaper; nothing
     * happens unless daily_wallpaper_switch is true.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(context));
        SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
        boolean wallpaperSwitch = sharedPref.getBoolean("daily_wallpaper_switch", false);
        boolean wallpaperSave = sharedPref.getBoolean("daily_wallpaper_save", false);
        this.lockWallpaper = sharedPref.getBoolean("lock_wallpaper", false);
        if (wallpaperSwitch) {
            // Re-arms for tomorrow first; fetchWallpaper below only starts background work and
            // returns.
            scheduleWallpaperAlarm(context);
            // Must be assigned before fetchWallpaper, because the tasks it starts read this field.
            this.wallpaper = new WallpaperHelper(context);
            fetchWallpaper(context, wallpaperSave);
            // Stores now plus one day for DeviceBootReceiver: a run at 06:15 stores 06:15 the next
            // day, whatever hour and minute preferences scheduleWallpaperAlarm used.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, 1);
            sharedPreferencesEditor.putLong("nextWallpaperTime", cal.getTimeInMillis());
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * Waits in the background until the helper has both image and icon, reports each wait as a
     * notification, and on success applies the wallpaper in onPostExecute on the main thread.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class WaitForWallpaperTask extends AsyncTask<Void, String, Void> {
        Context context;
        boolean saveToStorage;

        WaitForWallpaperTask(Context context, boolean saveToStorage) {
            this.context = context;
            this.saveToStorage = saveToStorage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int attempt = 1;
            // If both icon and image are already present, no waiting happens and the count stays
            // 1.
            if (wallpaper.hasImage() && wallpaper.hasIcon()) {
                attempt = 1;
            } else {
                // Polls every 5 s until both icon and image are present, for at most six sleeps.
                // Example: three sleeps leave attempt at 4, which is the number reported.
                do {
                    try {
                        Thread.sleep(5000);
                        String toLog = "Waiting for image " + attempt + ": " + wallpaper.hasImage();
                        Log.d(tag, toLog);
                        publishProgress(toLog);
                        attempt++;
                    } catch (InterruptedException e) {
                        // An interrupted sleep skips the increment, so that round is not counted
                        // as an attempt.
                        e.printStackTrace();
                    }
                } while ((!wallpaper.hasIcon() || !wallpaper.hasImage()) && attempt <= 6);
            }
            // Without the image the download failed: say so, and cancel so that nothing is set
            if (!wallpaper.hasImage()) {
                publishProgress("Wallpaper could not be downloaded");
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, which
                // is how the set step is skipped.
                cancel(false);
                return null;
            }
            // Example: with both present on the first check, attempt is still 1 and the text reads
            // after 1 attempts.
            publishProgress(String.format("Wallpaper set successfully after %s attempts", attempt));
            return null;
        }

        // Runs on the main thread for each publishProgress and shows values[0] as notification id
        // 1, so every message replaces the one before.
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this.context, MainActivity.class);
            // Tapping brings up MainActivity, reusing an instance already on top instead of
            // stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
            // Channels are needed from Android O on; creating channel default again when it exists
            // changes nothing, so repeating it on each update is fine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("default", "Daily Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Daily Notification");
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, "default");
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
            mBuilder.setTicker("{Time to get some Microsoft Rewards}");
            mBuilder.setContentTitle("Daily Wallpaper");
            mBuilder.setContentText(values[0]);
            mBuilder.setContentInfo("INFO");
            mBuilder.setContentIntent(intent);
            if (mNotificationManager != null) {
                mNotificationManager.notify(1, mBuilder.build());
            }
        }

        // Called only when doInBackground did not cancel, that is when the image exists.
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(tag, "Trying to set Wallpaper");
            if (this.saveToStorage) {
                // Saving happens in the permission callback, once the storage permission is
                // granted; setting the wallpaper below does not wait for it.
                Permissions.check(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage Permission is needed to save Wallpaper", new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        wallpaper.saveToExternalStorage();
                    }
                });
            }
            // The lock screen is handled only on Android N and later, and there only when
            // lock_wallpaper is on; older versions get the home wallpaper alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wallpaper.setHomeWallpaper();
                if (lockWallpaper) {
                    wallpaper.setLockWallpaper();
                }
            } else {
                wallpaper.setHomeWallpaper();
            }
        }
    }

    /**
     * Downloads the archive feed in the background, fills the shared helper with the image URL and
     * names, then starts WaitForWallpaperTask.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class DownloadImageTask extends AsyncTask<String, String, Void> {
        Context context;
        // Image elements of the parsed feed; assigned only when parsing succeeds.
        NodeList images;
        boolean saveToStorage;

        DownloadImageTask(Context context, boolean saveToStorage) {
            this.context = context;
            this.saveToStorage = saveToStorage;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The base comes from the archive_url preference, with a default host when it is
                // unset.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(this.context).getString("archive_url", "https://www.bing.com") + "/HPImageArchive.aspx?format=xml&idx=0&n=1&mkt=en-US");
                // Any network or parse error lands in the catch below and ends the task before the
                // helper is touched.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(url.openStream()));
                // Merging adjacent text nodes lets getXmlValue read a whole value from the first
                // child.
                doc.getDocumentElement().normalize();
                this.images = doc.getElementsByTagName("image");
            } catch (Exception e) {
                Log.e(tag, "Error occurred while downloading XML: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
            // Each image element overwrites the helper, so with several the last wins; with none
            // the helper is left unchanged.
            for (int i = 0; i < this.images.getLength(); i++) {
                Node item = this.images.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) item;
                    // Full URL is base + urlBase + a fixed suffix: a urlBase U gives base followed
                    // by U_1920x1080.jpg.
                    String wallpaperUrl = PreferenceManager.getDefaultSharedPreferences(this.context).getString("archive_url", "https://www.bing.com") + getXmlValue("urlBase", element) + "_1920x1080.jpg";
                    String wallpaperName = String.valueOf(getXmlValue("copyright", element));
                    // Drop the copyright suffix, if there is one, from the description to get the
                    // file name
                    int credit = wallpaperName.contains(" (\u00a9") ? wallpaperName.indexOf(" (\u00a9") : wallpaperName.length();
                    // Example: Lake at dawn (© Someone) becomes Lake at dawn.jpg; text without the
                    // marker keeps its full length.
                    String desiredWallpaperName = wallpaperName.substring(0, credit) + ".jpg";
                    // The startdate text becomes the fallback name, with no extension added.
                    String desiredWallpaperFallbackName = "" + getXmlValue("startdate", element);
                    wallpaper.setFileName(desiredWallpaperName);
                    wallpaper.setFallbackName(desiredWallpaperFallbackName);
                    wallpaper.setImageUrl(wallpaperUrl);
                }
            }
            // Sent even when no image element was found.
            publishProgress("Download Started");
            return null;
        }

        // Same notification as in WaitForWallpaperTask, also id 1, so the first waiting message
        // replaces this download message.
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this.context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(this.context, 0, notificationIntent, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("default", "Daily Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Daily Notification");
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, "default");
            mBuilder.setAutoCancel(true);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
            mBuilder.setTicker("{Time to get some Microsoft Rewards}");
            mBuilder.setContentTitle("Daily Wallpaper");
            mBuilder.setContentText(values[0]);
            mBuilder.setContentInfo("INFO");
            mBuilder.setContentIntent(intent);
            if (mNotificationManager != null) {
                mNotificationManager.notify(1, mBuilder.build());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Waiting starts only after the URL and names are set on the helper; a failed XML
            // download sets none, so nothing waits.
            if (wallpaper.getFileName() != null) {
                new WaitForWallpaperTask(this.context, this.saveToStorage).execute();
            }
        }
    }

    /**
     * Starts the download at once when the probe finds internet; otherwise, on Android M and later
     * a network callback rebroadcasts to this receiver, and before M a one-shot connectivity
     * receiver retries.
     */
    private void fetchWallpaper(Context context, boolean saveToStorage) {
        if (isNetworkAvailable(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Online again: the network callback registered below has done its job
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiverWallpaper.class), 0));
            }
            new DownloadImageTask(context, saveToStorage).execute();
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same component, request code 0 and flags 0 as the alarm's PendingIntent, so it names
            // the same broadcast; when a matching network appears the system sends it and
            // onReceive runs again.
            PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiverWallpaper.class), 0);
            // Dropping an earlier registration first keeps repeated offline runs from stacking
            // callbacks.
            connMgr.unregisterNetworkCallback(intent);
            connMgr.registerNetworkCallback(new NetworkRequest.Builder().build(), intent);
            return;
        }
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The current state comes at once on registering; only a change is a retry.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // Unregisters itself so it fires once; if still offline, the nested fetchWallpaper
                // registers a new one.
                context.getApplicationContext().unregisterReceiver(this);
                fetchWallpaper(context, saveToStorage);
            }
        };
        // Uses the application context because a manifest receiver's own context may not register
        // receivers.
        context.getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Replaces any pending alarm with one for tomorrow at the stored hour and minute, and enables
     * DeviceBootReceiver so the schedule returns after a reboot.
     */
    private void scheduleWallpaperAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(appContext));
        AlarmManager alarmManager = (AlarmManager) Objects.requireNonNull(appContext).getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(appContext, AlarmReceiverWallpaper.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, myIntent, 0);
        if (alarmManager != null) {
            // The PendingIntent matches the earlier one, so cancelling removes the old alarm
            // before the new one is set.
            alarmManager.cancel(pendingIntent);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // With the defaults the time is 06:15:01; a run today at 06:15 lands at 06:15:01 tomorrow,
        // since a day is added even when the chosen time is still ahead today.
        calendar.set(Calendar.HOUR_OF_DAY, sharedPref.getInt("dailyWallpaperHour", 6));
        calendar.set(Calendar.MINUTE, sharedPref.getInt("dailyWallpaperMin", 15));
        calendar.set(Calendar.SECOND, 1);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (alarmManager != null) {
            // Both calls use the same PendingIntent, so on M and later the exact, idle-allowed
            // alarm replaces the inexact one just set.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        appContext.getPackageManager().setComponentEnabledSetting(new ComponentName(appContext, DeviceBootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    // Probes a public DNS server to confirm actual internet access
    private boolean isNetworkAvailable(Context context) {
        // onReceive runs on the main thread, where the socket probe below would otherwise throw
        // NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        boolean internetAccess = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            try {
                Socket socket = new Socket();
                // Target comes from the probe_host and probe_port preferences; the connect gives
                // up after 2000 ms.
                socket.connect(new InetSocketAddress(PreferenceManager.getDefaultSharedPreferences(context).getString("probe_host", "8.8.8.8"), PreferenceManager.getDefaultSharedPreferences(context).getInt("probe_port", 53)), 2000);
                socket.close();
                // True needs both a successful connect and an active network reporting connected;
                // a null manager or any IOException leaves false.
                if (networkInfo != null && networkInfo.isConnected()) {
                    internetAccess = true;
                }
            } catch (IOException e) {
            }
        }
        return internetAccess;
    }
}
