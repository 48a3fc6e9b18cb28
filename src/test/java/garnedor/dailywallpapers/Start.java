/*
 * Runs as a JUnit test only to show the app working against the local archive server. The
 * try-with-resources block keeps the server up while the activity loads and closes it afterwards,
 * even when loading throws. Once AppRun.launchAndLoad returns, it lists the card container's
 * children: the two texts of each RelativeLayout card and the class name of anything else. It then
 * draws the whole window into a PNG.
 */
package garnedor.dailywallpapers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import archiveserver.ArchiveServer;

/**
 * The start: `mvn -q test -Dtest=Start`. Runs the archive stand-in on this machine, starts the app
 * as Android does (MyApplication, then the launcher activity from the manifest), waits until every
 * card's picture is filled and the ads are in, prints the screen and saves a screenshot under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (ArchiveServer server = AppRun.startServer()) {
            Activity activity = AppRun.launchAndLoad();
            LinearLayout cards = activity.findViewById(R.id.linear_layout);
            System.out.println("Daily Wallpapers: " + cards.getChildCount() + " views from " + server.url());
            for (int i = 0; i < cards.getChildCount(); i++) {
                View child = cards.getChildAt(i);
                if (child instanceof RelativeLayout) {
                    // A card with no view of id 13 or 14 gives null here and throws
                    // NullPointerException.
                    System.out.println("  card: " + ((TextView) child.findViewById(13)).getText()
                            + " | " + ((TextView) child.findViewById(14)).getText());
                } else {
                    System.out.println("  " + child.getClass().getSimpleName());
                }
            }
            View screen = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor
            // view's laid-out size, and createBitmap throws if either size is zero.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The target folder must already exist, or FileOutputStream throws. Quality 100 has no
            // effect on PNG, which is lossless.
            try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screenshot.png");
        }
    }
}
