/*
 * Robolectric tests of the main screen fed by the local archive server. They cover the card list
 * built from the catalogue, the cached copy used offline, and the sad-face screen. They also cover
 * each card's actions: tapping the picture, the Set Wallpaper chooser, and Download with its
 * snackbar and permission paths, as well as the toolbar menu. The assertions pin a card's parts to
 * numeric ids: 13 title, 14 credit, 11 picture, 15 and 16 the two buttons. Background loading is
 * awaited with the AppRun helpers.
 */
package garnedor.dailywallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.nabinbhandari.android.permissions.PermissionsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected titles in catalogue order, which the default catalogue must list in this order.
     */
    private static final String[] TITLES = {"Lighthouse on a rocky cape", "Autumn forest in the valley",
            "Desert dunes at sunset", "Glacier lake under the peaks", "Old town rooftops in the rain",
            "Lavender fields in bloom", "Northern lights over a fjord", "Coral reef in clear water"};

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppRun run = new AppRun();

    /**
     * A card's view id equals its index among the cards, so ads never match.
     */
    private static View card(Activity activity, int position) {
        return ((LinearLayout) activity.findViewById(R.id.linear_layout)).findViewById(position);
    }

    @Test
    public void showsOneCardPerArchiveImageWithTwoAdsAndCachesTheXml() throws Exception {
        Activity activity = AppRun.launchAndLoad();
        LinearLayout cards = activity.findViewById(R.id.linear_layout);
        assertNull(activity.findViewById(R.id.progress_bar));
        int card = 0;
        for (int i = 0; i < cards.getChildCount(); i++) {
            View child = cards.getChildAt(i);
            // Ads are children 2 and 8, so children 0 to 1, 3 to 7 and 9 are the eight cards.
            if (i == 2 || i == 8) {
                assertTrue(child instanceof AdView);
                continue;
            }
            assertEquals(TITLES[card], ((TextView) child.findViewById(13)).getText().toString());
            assertTrue(((TextView) child.findViewById(14)).getText().toString().startsWith("\u00a9 "));
            assertNotNull(child.findViewById(11).getBackground());
            assertEquals("Set Wallpaper", ((TextView) child.findViewById(15)).getText().toString());
            assertEquals("Download", ((TextView) child.findViewById(16)).getText().toString());
            card++;
        }
        assertEquals(8, card);
        assertEquals("\u00a9 Ana Souza", ((TextView) cards.getChildAt(0).findViewById(14)).getText().toString());
        // The fetched archive is cached at files/xml/newXmlFile.xml, with each credit in
        // parentheses after its title.
        String cached = new String(Files.readAllBytes(new File(app.getFilesDir(), "xml/newXmlFile.xml").toPath()), "UTF-8");
        assertTrue(cached.contains("Coral reef in clear water (\u00a9 Tane Wiremu)"));
    }

    @Test
    public void cardsForATitleWithoutCreditOrImageAndOfOneCharacter() throws Exception {
        // Two entries: the first has an empty credit, and the second has a one-character title.
        run.serve("Harbour at dawn\t\t#zz\nX\tSomeone\t#336699\n");
        Activity activity = AppRun.launch();
        // Waits until the second card exists and no longer holds its id-12 view.
        AppRun.waitFor(() -> card(activity, 1) != null && card(activity, 1).findViewById(12) == null);
        assertEquals("Harbour at dawn", ((TextView) card(activity, 0).findViewById(13)).getText().toString());
        assertEquals("", ((TextView) card(activity, 0).findViewById(14)).getText().toString());
        String title = ((TextView) card(activity, 1).findViewById(13)).getText().toString();
        // The one-character title is replaced by a generated name that ends in digits.
        assertTrue(title, title.matches("Bing Wallpaper\\d+"));
    }

    @Test
    public void anUnreachableArchiveShowsTheSadFace() throws Exception {
        // Closing the server before launch makes the archive fetch fail.
        run.server.close();
        LinearLayout layout = AppRun.launch().findViewById(R.id.linear_layout);
        AppRun.waitFor(() -> layout.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void offlineShowsTheCachedArchiveOrTheSadFace() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the app treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity offline = AppRun.launch();
        LinearLayout layout = offline.findViewById(R.id.linear_layout);
        // With no cache yet, the offline screen has exactly two children: the sad face and the
        // no-internet text.
        AppRun.waitFor(() -> layout.getChildCount() == 2 && layout.getChildAt(0) instanceof ImageView);
        assertEquals(R.drawable.sad_face, shadowOf(((ImageView) layout.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.no_internet), ((TextView) layout.getChildAt(1)).getText().toString());

        // One online load writes the cache. Then the server and the network both go away, so the
        // second load can only fill from the cache.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        AppRun.launchAndLoad();
        run.server.close();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity cached = AppRun.launchAndLoad();
        assertEquals(TITLES[7], ((TextView) card(cached, 7).findViewById(13)).getText().toString());
    }

    /**
     * Native graphics mode decodes real pixels, so the centre colour can be read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingAPictureSetsItAsHomeWallpaper() throws Exception {
        Activity activity = AppRun.launchAndLoad();
        // Taps the second card's picture. The wallpaper is checked straight after, without
        // waiting.
        card(activity, 1).findViewById(11).performClick();
        Bitmap home = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(1920, home.getWidth());
        assertEquals(1080, home.getHeight());
        // Checks the centre pixel, allowing up to 7 per channel for decode rounding.
        assertColor(0xC8553D, home.getPixel(960, 540));
    }

    @Test
    public void setWallpaperOffersTheImageToOtherApps() throws Exception {
        Activity activity = AppRun.launchAndLoad();
        card(activity, 0).findViewById(15).performClick();
        // The chooser starts after background work, so the test polls for it.
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The URI comes from the app's FileProvider, with spaces escaped as %20.
        assertEquals("content://garnedor.dailywallpapers.provider/images/Lighthouse%20on%20a%20rocky%20cape.jpg",
                attach.getData().toString());
    }

    @Test
    public void downloadSavesToTheDailyWallpapersFolderOrOffersARetry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = AppRun.launchAndLoad();
        File saved = new File(Environment.getExternalStorageDirectory(), "Daily Wallpapers/Desert dunes at sunset.jpg");

        // Unmounted storage makes the first download fail and show the error snackbar with its
        // action.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        card(activity, 2).findViewById(16).performClick();
        View retry = waitForSnackbar(activity, "Error downloading Wallpaper!");
        assertFalse(saved.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After storage is mounted again, the snackbar's action retries the download.
        retry.performClick();
        View view = waitForSnackbar(activity, "Wallpaper downloaded successfully");
        assertTrue(saved.exists());
        // The success snackbar's action opens the saved file with ACTION_VIEW.
        view.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://garnedor.dailywallpapers.provider/daily_wallpapers/Desert%20dunes%20at%20sunset.jpg",
                open.getData().toString());
    }

    @Test
    public void downloadWithThePermissionDeniedSavesNothing() throws Exception {
        Activity activity = AppRun.launchAndLoad();
        card(activity, 3).findViewById(16).performClick();
        // No permission is granted, so the click starts the permission library's activity. The
        // test builds that activity by hand to answer the request.
        Intent ask = shadowOf(app).getNextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Sleeping and then idling gives any background save time to happen before the absence
        // check.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Daily Wallpapers/Glacier lake under the peaks.jpg").exists());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void menuOpensSettingsAndDonate() throws Exception {
        Activity activity = AppRun.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ShadowLooper.idleMainLooper();
        toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.donate, 0);
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertColor(int rgb, int pixel) {
        // Compares each channel separately and passes when each differs by less than 8.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - (rgb >> 16 & 0xff)) < 8
                && Math.abs(Color.green(pixel) - (rgb >> 8 & 0xff)) < 8 && Math.abs(Color.blue(pixel) - (rgb & 0xff)) < 8);
    }

    /** Waits for the snackbar with this message and returns its action button. */
    private static View waitForSnackbar(Activity activity, String message) throws InterruptedException {
        View[] action = new View[1];
        // The one-element array lets the lambda hand back the view it found.
        AppRun.waitFor(() -> (action[0] = snackbarAction(activity.getWindow().getDecorView(), message)) != null);
        return action[0];
    }

    /**
     * Depth-first search for a TextView with exactly this message. The TextView's parent holds the
     * snackbar's action button.
     */
    private static View snackbarAction(View view, String message) {
        if (view instanceof TextView && message.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).findViewById(com.google.android.material.R.id.snackbar_action);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = snackbarAction(((ViewGroup) view).getChildAt(i), message);
                if (found != null) return found;
            }
        }
        return null;
    }
}
