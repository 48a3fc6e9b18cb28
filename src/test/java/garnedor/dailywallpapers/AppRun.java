/*
 * A JUnit rule plus helpers that prepare each test. Before each test it starts an ArchiveServer
 * and writes the server's URL and port, along with a loopback probe host, into the app's default
 * preferences. After the test it closes the server. Every server start first swaps AsyncTask's
 * executor and empties FileProvider's static cache, so nothing carries over between tests. launch
 * builds the activity the manifest names as launcher. waitFor and launchAndLoad keep idling the
 * main looper until background results appear in views.
 */
package garnedor.dailywallpapers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import archiveserver.ArchiveServer;

/**
 * Runs the app against the archive stand-in, the way a user starts it. As a rule, it starts the
 * stand-in before each test and stops it after.
 */
final class AppRun extends ExternalResource {
    /**
     * serve replaces this server, so after() always closes whichever server is current.
     */
    ArchiveServer server;

    @Override
    protected void before() throws Exception {
        server = startServer();
    }

    @Override
    protected void after() {
        server.close();
    }

    /** Restarts the stand-in on a catalogue of these lines. */
    void serve(String catalogue) throws Exception {
        // The old server closes first, and the new one rewrites the preferences with its own URL
        // and port.
        server.close();
        java.nio.file.Path file = Files.createTempFile("catalogue", ".tsv");
        // The catalogue text is written as UTF-8 bytes, exactly as given.
        Files.write(file, catalogue.getBytes("UTF-8"));
        server = startServer(file);
    }

    /** Starts the stand-in with its own catalogue and points the app's settings at it. */
    static ArchiveServer startServer() throws Exception {
        // A relative path, resolved against the directory the tests run in.
        return startServer(Paths.get("stubs/server/catalogue.tsv"));
    }

    static ArchiveServer startServer(java.nio.file.Path catalogue) throws Exception {
        // The reset runs before the new server starts and its settings are written.
        freshProcess();
        ArchiveServer server = new ArchiveServer(catalogue);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the settings are in place before the app reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("archive_url", server.url()).putString("probe_host", "127.0.0.1")
                .putInt("probe_port", server.port()).commit();
        return server;
    }

    /**
     * What a new process starts without: AsyncTask's serial executor and FileProvider's cache of
     * roots outlive a test, so a task still waiting for an earlier test's image would hold back
     * every later task, and the cached roots would point at an earlier test's files.
     */
    static void freshProcess() throws Exception {
        // A single worker keeps tasks serial, as AsyncTask's default does. Daemon threads let the
        // JVM exit even while a task is still blocked.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        // Reads a private static field by reflection. If the field is missing from the
        // FileProvider class on the classpath, getDeclaredField throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the launcher activity that the manifest names. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Returns the intent for the launcher activity. The cast below assumes that it names an
        // Activity subclass.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 60 seconds of wall-clock time. Each round idles the looper so posted results
        // reach the views, then sleeps 50 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Starts the app and waits until all eight cards have their picture (no spinner left) and the
     * two ads are in.
     */
    static Activity launchAndLoad() throws Exception {
        Activity activity = launch();
        LinearLayout cards = activity.findViewById(R.id.linear_layout);
        waitFor(() -> {
            int filled = 0;
            for (int i = 0; i < cards.getChildCount(); i++) {
                View card = cards.getChildAt(i);
                // A card counts as filled once it is a RelativeLayout that no longer holds a view
                // with id 12. Other children, such as ads, are skipped.
                if (card instanceof RelativeLayout && card.findViewById(12) == null) filled++;
            }
            // Ten children means the eight cards plus the two ads.
            return cards.getChildCount() == 10 && filled == 8;
        });
        return activity;
    }
}
