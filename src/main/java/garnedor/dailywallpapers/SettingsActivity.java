/*
 * Shows the app's settings screen and wires each preference to an action: a daily wallpaper alarm
 * through AlarmManager, a night-mode switch, storage-permission checks, a feedback mail, and XML
 * export and import of the default SharedPreferences. The activity only hosts
 * WallpaperSettingsFragment, whose onCreatePreferences inflates R.xml.preferences and then
 * attaches every listener. The switch and the time picker both end in setDailyWallpaperAlarm,
 * which reads the hour and minute keys the picker writes. Export and import go through the system
 * document picker: request codes 43 and 42 come back to onActivityResult, which hands the chosen
 * URI to exportSettings or importSettings.
 */
package garnedor.dailywallpapers;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in R.id.settings, so a recreated activity shows one
        // settings fragment instead of stacking a second one on top.
        fragmentTransaction.replace(R.id.settings, new WallpaperSettingsFragment());
        fragmentTransaction.commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow in the action bar; this method does not handle the press itself.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Static nested class, so the system can recreate it after a configuration change without an
     * enclosing activity instance.
     */
    public static class WallpaperSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // The same default SharedPreferences file is what the preference screen persists into
            // and what exportSettings and importSettings read and write.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext()));
            // This editor is kept by the time-picker lambda below and reused for every time the
            // user picks.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.apply();
            SwitchPreference dailyWallpaperSwitch = findPreference("daily_wallpaper_switch");
            if (dailyWallpaperSwitch != null) {
                // Returning true lets the preference store the new value; setDailyWallpaperAlarm
                // then schedules the alarm on true or cancels it on false.
                dailyWallpaperSwitch.setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
                    boolean isSet = (boolean) newValue;
                    ((SwitchPreference) preference).setChecked(isSet);
                    setDailyWallpaperAlarm(isSet);
                    return true;
                });
            }
            Preference importSettingsPref = Objects.requireNonNull(findPreference("import_settings"));
            importSettingsPref.setOnPreferenceClickListener(preference -> {
                // The storage permission is requested first; the listener object receives the
                // result, and the import picker is only reached through it.
                com.nabinbhandari.android.permissions.Permissions.check(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "Storage Permission is needed to import Settings", new SettingsImportPermissionListener(this));
                return true;
            });
            Preference exportSettingsPref = Objects.requireNonNull(findPreference("export_settings"));
            exportSettingsPref.setOnPreferenceClickListener(preference -> {
                // Same permission gate as import, with its own listener for the export path.
                com.nabinbhandari.android.permissions.Permissions.check(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "Storage Permission is needed to save Settings", new SettingsExportPermissionListener(this));
                return true;
            });
            Preference timePreference = Objects.requireNonNull(findPreference("wallpaper_time_preference"));
            timePreference.setOnPreferenceClickListener(preference -> {
                // The defaults 6 and 15 must stay equal to those in setDailyWallpaperAlarm, or the
                // picker would open at a different time from the one the alarm uses when nothing
                // is stored yet.
                int hour = sharedPref.getInt("dailyWallpaperHour", 6);
                int min = sharedPref.getInt("dailyWallpaperMin", 15);
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert,
                        (TimePicker timePicker, int selectedHour, int selectedMinute) -> {
                            editor.putInt("dailyWallpaperHour", selectedHour);
                            editor.putInt("dailyWallpaperMin", selectedMinute);
                            editor.apply();
                            setDailyWallpaperAlarm(true);
                        }, hour, min, false);
                mTimePicker.setTitle("Daily Wallpaper Time");
                mTimePicker.show();
                return true;
            });
            CheckBoxPreference lockWallpaperPref = findPreference("lock_wallpaper");
            // Before Android N the platform has no separate lock-screen wallpaper, so the option
            // is greyed out there.
            if (lockWallpaperPref != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                lockWallpaperPref.setEnabled(false);
            }
            CheckBoxPreference saveWallpaperPref = findPreference("daily_wallpaper_save");
            if (saveWallpaperPref != null) {
                // A box saved as checked is checked again on every opening, so a permission
                // revoked since then clears it.
                if (saveWallpaperPref.isChecked()) {
                    com.nabinbhandari.android.permissions.Permissions.check(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            "Storage Permission is needed to save Wallpaper", new com.nabinbhandari.android.permissions.PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    saveWallpaperPref.setChecked(true);
                                }

                                @Override
                                public void onDenied(Context context, ArrayList<String> arrayList) {
                                    // After the box is unchecked, the handler's base method still
                                    // runs so its usual denial handling happens.
                                    saveWallpaperPref.setChecked(false);
                                    super.onDenied(context, arrayList);
                                }

                                @Override
                                public boolean onBlocked(Context context, ArrayList<String> arrayList) {
                                    saveWallpaperPref.setChecked(false);
                                    return super.onBlocked(context, arrayList);
                                }
                            });
                }
                saveWallpaperPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning false keeps the framework from storing the new value itself;
                        // the box only changes when a permission callback calls setChecked, so a
                        // refused permission leaves it unchecked.
                        if ((boolean) newValue) {
                            com.nabinbhandari.android.permissions.Permissions.check(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    "Storage Permission is needed to save Wallpaper", new com.nabinbhandari.android.permissions.PermissionHandler() {
                                        @Override
                                        public void onGranted() {
                                            saveWallpaperPref.setChecked(true);
                                        }

                                        @Override
                                        public void onDenied(Context context, ArrayList<String> arrayList) {
                                            saveWallpaperPref.setChecked(false);
                                            super.onDenied(context, arrayList);
                                        }

                                        @Override
                                        public boolean onBlocked(Context context, ArrayList<String> arrayList) {
                                            saveWallpaperPref.setChecked(false);
                                            return super.onBlocked(context, arrayList);
                                        }
                                    });
                            return false;
                        }
                        // Unchecking needs no permission and is applied at once.
                        saveWallpaperPref.setChecked(false);
                        return false;
                    }
                });
            }
            SwitchPreference darkModeSwitch = findPreference("dark_mode");
            if (darkModeSwitch != null) {
                darkModeSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean isSet = (boolean) newValue;
                    ((SwitchPreference) preference).setChecked(isSet);
                    if (isSet) {
                        // setDefaultNightMode is only called when the mode really changes, because
                        // a change makes AppCompat apply the new mode to the running activities.
                        if (androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() != androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES) {
                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
                        }
                    } else {
                        if (androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() != androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO) {
                            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
                        }
                    }
                    return true;
                });
            }
            Preference mailToDevPreference = Objects.requireNonNull(findPreference("mail_to_dev"));
            mailToDevPreference.setOnPreferenceClickListener(preference -> {
                String ver = "1.1.1(6)";
                String sub = "DAILY WALLPAPERS APP:\n";
                // The settings file goes to app-private storage under files/xml; FileProvider can
                // only share it if this directory is among the provider's configured paths.
                File path = new File(Objects.requireNonNull(getActivity()).getFilesDir(), "xml");
                File file = new File(path, "settings.xml");
                if (!path.exists()) {
                    if (path.mkdirs())
                        Log.d("SettingsXML", "Dir created");
                }
                // Writes the current preferences into settings.xml through the same code as a user
                // export, so the success toast from writeXmlToUri also appears here.
                exportSettings(Uri.fromFile(file));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Daily Wallpapers App");
                // The body begins with the device maker, Android release, model and build ID plus
                // the app version string, so each report says where it came from.
                String text = sub + Build.MANUFACTURER + ": " + Build.VERSION.RELEASE + ": " + Build.MODEL + "." + Build.ID +
                        "\nApp Ver:" + ver + "\n Please do not delete anything above this.";
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The file is only attached if the export above really produced a readable file;
                // otherwise the mail goes without it.
                if (file.exists() && file.canRead()) {
                    // The authority string must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(getActivity(), "garnedor.dailywallpapers.provider", file);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                // resolveActivity returns null when no installed app handles the intent, and
                // startActivity would then throw, so a toast is shown instead.
                if (emailIntent.resolveActivity(Objects.requireNonNull(getContext()).getPackageManager()) != null)
                    startActivity(emailIntent);
                else
                    Toast.makeText(getActivity(), "Unknown Error Occurred!", Toast.LENGTH_SHORT).show();
                return true;
            });
            Preference openAppSettings = Objects.requireNonNull(findPreference("app_settings_device"));
            openAppSettings.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:garnedor.dailywallpapers")));
                return true;
            });
            Preference donatePref = Objects.requireNonNull(findPreference("donate"));
            donatePref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getContext(), DonateActivity.class));
                return true;
            });
            Preference appVersionPref = Objects.requireNonNull(findPreference("app_version"));
            appVersionPref.setSummary("1.1.1");
        }

        /**
         * Package-private, so it can be called from outside this class within the package; the
         * document's URI comes back in onActivityResult under request code 43.
         */
        final void launchExportPicker() {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            // The yyyyMMddHHmmss timestamp gives each export its own suggested file name, for
            // example DailyWallpapers followed by fourteen digits, from year through second.
            String date_time = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault()).format(new Date());
            String filename = "DailyWallpapers" + date_time;
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            startActivityForResult(intent, 43);
        }

        /**
         * The chosen file comes back in onActivityResult under request code 42; only documents
         * offered as text/xml are shown.
         */
        final void launchImportPicker() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            startActivityForResult(intent, 42);
        }

        /**
         * Builds the same PendingIntent for AlarmReceiverWallpaper in both branches, so cancel
         * matches the alarm that was set.
         */
        private void setDailyWallpaperAlarm(boolean isAlarm) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext()));
            Intent alarmIntent;
            AlarmManager manager = (AlarmManager) Objects.requireNonNull(getContext().getApplicationContext()).getSystemService(Context.ALARM_SERVICE);
            alarmIntent = new Intent(getContext().getApplicationContext(), AlarmReceiverWallpaper.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext().getApplicationContext(), 0, alarmIntent, 0);
            if (isAlarm) {
                // Starts from today and sets the stored time, one second past the minute. Example:
                // at 20:00 with 6:15 stored, today 06:15:01 is already past, so one day is added
                // and the first alarm is tomorrow 06:15:01.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, sharedPref.getInt("dailyWallpaperHour", 6));
                calendar.set(Calendar.MINUTE, sharedPref.getInt("dailyWallpaperMin", 15));
                calendar.set(Calendar.SECOND, 1);
                if (calendar.before(Calendar.getInstance())) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                if (manager != null) {
                    // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats
                    // it every 24 hours after the first trigger.
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On Marshmallow and later an exact alarm that may also fire in Doze is
                        // set for the same first trigger time.
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
                // Enables DeviceBootReceiver in the manifest at run time; DONT_KILL_APP keeps the
                // app's process running during the change.
                getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(getContext().
                        getApplicationContext(), DeviceBootReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Toast.makeText(getContext(), "Change Wallpaper Daily at: " + calendar.getTime(), Toast.LENGTH_SHORT).show();
            } else {
                PendingIntent checkIntent = PendingIntent.getBroadcast(getContext(), 0, alarmIntent, 0);
                if (checkIntent != null) {
                    if (manager != null) {
                        // Cancelling with the equal PendingIntent removes the scheduled alarm; the
                        // toast is only shown when an AlarmManager was obtained.
                        manager.cancel(pendingIntent);
                        Toast.makeText(getContext(), "Daily Wallpapers disabled", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Writes one setting element per stored preference under a root named
         * garnedor.dailywallpapers, the name importSettings checks for. Example: dark_mode set to
         * true becomes name dark_mode, type Boolean, value true.
         */
        private void exportSettings(Uri uri) {
            Context context = Objects.requireNonNull(getContext()).getApplicationContext();
            Document dom;
            String FILE_TYPE = "garnedor.dailywallpapers";
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                dom = docBuilder.newDocument();
                Element rootEle = dom.createElement(FILE_TYPE);
                dom.appendChild(rootEle);
                Element settingsEle = dom.createElement("settings");
                rootEle.appendChild(settingsEle);
                // getAll returns every key the app stored, not only those shown on this screen, so
                // the alarm time keys are exported too.
                Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(context).getAll();
                for (String key : preferences.keySet()) {
                    Element settingEle = dom.createElement("setting");
                    settingsEle.appendChild(settingEle);
                    Element nameEle = dom.createElement("name");
                    nameEle.setTextContent(key);
                    settingEle.appendChild(nameEle);
                    Element typeEle = dom.createElement("type");
                    // The simple class name is what restoreSetting switches on, so Boolean,
                    // Integer, Long and Float must keep these exact names.
                    typeEle.setTextContent(Objects.requireNonNull(preferences.get(key)).getClass().getSimpleName());
                    settingEle.appendChild(typeEle);
                    Element valueEle = dom.createElement("value");
                    valueEle.setTextContent(Objects.requireNonNull(preferences.get(key)).toString());
                    settingEle.appendChild(valueEle);
                }
                // Any failure while building or writing, including a TransformerException from
                // writeXmlToUri, is only printed to the log and gives no toast.
                writeXmlToUri(dom, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            // A cancelled picker returns a result other than RESULT_OK, so nothing is read or
            // written.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 43) {
                    // Result from export
                    if (resultData != null) {
                        exportSettings(resultData.getData());
                    }
                } else if (requestCode == 42) {
                    // Result from import
                    if (resultData != null) {
                        importSettings(resultData.getData());
                    }
                }
            }
        }

        /**
         * Opens the URI in write mode through the ContentResolver; try-with-resources closes the
         * stream and then the descriptor even if the transform fails.
         */
        final void writeXmlToUri(Document dom, Uri uri) throws TransformerException {
            Context applicationContext = Objects.requireNonNull(getContext()).getApplicationContext();
            try (ParcelFileDescriptor pfd = Objects.requireNonNull(getContext()).getContentResolver().
                    openFileDescriptor(uri, "w");
                 FileOutputStream fileOutputStream = new FileOutputStream(
                         pfd.getFileDescriptor())) {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // Property key of the Apache XSLT transformer that sets the indent width to 2
                // spaces; transformers that don't know it ignore it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                Source source = new DOMSource(dom);
                Result outputTarget = new StreamResult(fileOutputStream);
                // Serialises the DOM as indented UTF-8 XML into the file.
                transformer.transform(source, outputTarget);
                Toast.makeText(applicationContext,"Settings saved successfully!", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(applicationContext,"Error saving Settings. Try again later", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }

        private void importSettings(Uri uri) {
            Context applicationContext = Objects.requireNonNull(getContext()).getApplicationContext();
            try (InputStream inputStream = applicationContext.getContentResolver().openInputStream(uri)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entities in an imported file are not expanded, and external ones and DTDs are
                // read as empty
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                Document doc = db.parse(inputStream);
                // normalize merges adjacent text nodes, so getElementText finds each value as a
                // single first child.
                doc.getDocumentElement().normalize();
                // Only files exported by this app are accepted
                if (doc.getFirstChild().getNodeName().equals("garnedor.dailywallpapers")) {
                    // getElementsByTagName searches all depths, so every setting element is
                    // restored whatever its nesting.
                    NodeList settingList = doc.getElementsByTagName("setting");
                    for (int i = 0; i < settingList.getLength(); i++) {
                        Node settingNode = settingList.item(i);
                        if (settingNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element setting = (Element) settingNode;
                            // Each setting is written through its own editor and apply call, so
                            // settings before a failing one stay restored when a later one throws.
                            restoreSetting(getElementText("name", setting),
                                    getElementText("type", setting),
                                    getElementText("value", setting));
                        }
                    }
                    Toast.makeText(applicationContext,"Settings restored successfully! :-)", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(applicationContext,"Something went wrong! Try again later.", Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException fileNotFoundException) {
                Toast.makeText(applicationContext,"Something went wrong! Try again later.", Toast.LENGTH_LONG).show();
                fileNotFoundException.printStackTrace();
            } catch (Exception e) {
                Toast.makeText(applicationContext,"Something went wrong! Try again later.", Toast.LENGTH_LONG).show();
                Log.e("Error in parsing XML", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * The type text decides which typed put is used; Integer.parseInt and the other parsers
         * throw on bad text, and importSettings catches that.
         */
        private void restoreSetting(String name, String type, String value) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getContext())).
                    edit();
            switch (type) {
                case "Boolean":
                    editor.putBoolean(name, Boolean.parseBoolean(value));
                    break;
                case "Integer":
                    editor.putInt(name, Integer.parseInt(value));
                    break;
                case "Long":
                    editor.putLong(name, Long.parseLong(value));
                    break;
                case "Float":
                    editor.putFloat(name, Float.parseFloat(value));
                    break;
                case "String":
                    // all other cases
                default:
                    editor.putString(name, value);
                    break;
            }
            editor.apply();
        }

        /**
         * Returns the value of the first child node of the first element with the given tag, which
         * is its text after normalize. A missing tag makes item(0) null and throws
         * NullPointerException, which importSettings catches.
         */
        private static String getElementText(String tagName, Element element) {
            NodeList list = element.getElementsByTagName(tagName);
            Element subElement = (Element) list.item(0);
            NodeList subList = subElement.getChildNodes();
            return (subList.item(0)).getNodeValue();
        }
    }
}
