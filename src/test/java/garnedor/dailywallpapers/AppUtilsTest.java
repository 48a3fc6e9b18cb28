/*
 * Robolectric tests of the what's-new dialog shown when the launcher activity starts. They cover
 * the page it loads, what each button does to the "whats_new6" flag, and the WebView settings in
 * dark mode. After each launch the dialog is found with ShadowAlertDialog.getLatestAlertDialog.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void whatsNewShowsThePageUntilOkAndRateAppOpensTheStore() throws Exception {
        // Fresh preferences leave the flag unset, so launching is expected to show the dialog.
        Activity activity = AppRun.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.change_log_wv);
        assertEquals("file:///android_asset/whats_new.html", shadowOf(page).getLastLoadedUrl());
        // Reads the real asset to confirm that the page has list items, not just that a URL was
        // loaded.
        try (InputStream html = app.getAssets().open("whats_new.html")) {
            assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("<li>"));
        }

        // The negative button is RATE APP, which should start the store intent and leave the flag
        // set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=garnedor.dailywallpapers", rate.getDataString());
        // The flag is still true, so the next launch shows the dialog again.
        assertTrue(prefs.getBoolean("whats_new6", true));

        AppRun.launch();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog instance proves that the second launch showed the dialog afresh.
        assertNotSame(dialog, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("whats_new6", true));
        assertFalse(again.isShowing());

        AppRun.launch();
        // No new dialog appears: the latest is still the one that OK dismissed.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void whatsNewInDarkModeLetsTheDarkDialogShowThrough() throws Exception {
        prefs.edit().putBoolean("dark_mode", true).commit();
        AppRun.launch();
        WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.change_log_wv);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Zero is Color.TRANSPARENT.
        assertEquals(0x00000000, shadowOf(page).getBackgroundColor());
    }
}
