/*
 * Shows a scrolling list of daily wallpapers read from an image archive feed. onCreate starts
 * XmlLoadTask, which fetches the archive XML, or a cached copy when offline, rewrites the cache
 * and fills the shared wallpapers list. Its onPostExecute builds one card per entry and starts
 * ImageLoadTask, which waits for each entry's images, swaps the card's spinner for the icon and
 * finally inserts two ad views. Card buttons start SetWallpaperTask or, after a storage-permission
 * check, lead to the download flow, both working on the wallpaper at the card's position. Cards
 * are found again later by using their list position as their view id.
 */
package garnedor.dailywallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for the Log calls in this class that don't pass their own tag.
     */
    final String tag = MainActivity.class.getSimpleName();

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Fixed ids for views inside each card; the header, description and two buttons use
     * progressBarId+1 to +4 (13 to 16). With the 8 entries the feed requests, card ids 0 to 7 stay
     * below these inner ids, so findViewById(position) on the list finds the card itself.
     */
    int imageViewId = 11, progressBarId = 12;

    /**
     * Filled on the XmlLoadTask worker thread and read only from code created in its onPostExecute
     * (ImageLoadTask and the card click handlers), so it is complete before any read; indices
     * match card ids.
     */
    ArrayList<WallpaperHelper> wallpapers = new ArrayList<>();

    /**
     * Inserts a medium-rectangle ad into the card list at child index pos, shifting every later
     * child down by one.
     */
    private void addAdView(int pos) {
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener());

        LinearLayout mainLayout = findViewById(R.id.linear_layout);
        mainLayout.addView(mAdView, pos);
    }

    /**
     * Loads the archive feed off the UI thread and turns each image element into a
     * WallpaperHelper; the Boolean result says whether the list was filled.
     */
    @SuppressLint("StaticFieldLeak")
    private class XmlLoadTask extends AsyncTask<String, Void, Boolean> {

        NodeList images;
        Context context;

        XmlLoadTask(Context context) {
            this.context = context;
        }


        @Override
        protected Boolean doInBackground(String... arg) {
            try {
                // Asks for 8 entries (n=8) from the archive base URL stored in preferences, with
                // the public Bing site as the default.
                URL url = new URL(prefs.getString("archive_url", "https://www.bing.com") + "/HPImageArchive.aspx?format=xml&idx=-1&n=8");
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                Document doc;

                // The cache lives at <files dir>/xml/newXmlFile.xml and is rewritten after every
                // successful parse, whether it came from the network or from the cache itself.
                File dir = new File(getFilesDir(), "xml");
                Log.d(tag, "path: " + dir.getAbsolutePath());
                File f = new File(dir, "newXmlFile.xml");
                Log.d(tag, "path: " + f.getAbsolutePath());

                if (!dir.exists()) {
                    if (dir.mkdirs()) Log.d(tag, "Dir created");
                }

                // Offline: fall back to the copy saved on the last successful load
                if (!AppUtils.isOnline(context)) {
                    if (!f.exists()) {
                        runOnUiThread(MainActivity.this::showNoInternet);
                        return false;
                    }
                    // Reads the cache with a single read into a buffer sized by available(); only
                    // the chars actually read, as counted in result, go into the string.
                    FileInputStream fileInputStream = new FileInputStream(f);
                    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                    String s;
                    char[] inputBuffer = new char[fileInputStream.available()];
                    int result = inputStreamReader.read(inputBuffer);
                    Log.d(tag, "result: " + result);
                    s = new String(inputBuffer, 0, result);
                    inputStreamReader.close();
                    fileInputStream.close();

                    doc = documentBuilder.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
                } else {
                    doc = documentBuilder.parse(new InputSource(url.openStream()));
                }
                // normalize merges adjacent text nodes, so getXmlText can treat the first child of
                // an element as its whole text.
                doc.getDocumentElement().normalize();

                images = doc.getElementsByTagName("image");

                // A failure while saving only loses the cache; the parsed archive is still shown.
                try {
                    saveXml(doc, f.getAbsolutePath());
                } catch (TransformerException e) {
                    Log.e(tag, "Error saving XML: " + e.getMessage());
                }

            } catch (Exception e) {
                Log.e("Error in parsing XML", e.getMessage());
                e.printStackTrace();
                runOnUiThread(MainActivity.this::showNoInternet);
                return false;
            }

            for (int temp = 0; temp < images.getLength(); temp++) {
                Node nNode = images.item(temp);
                // Only element nodes become wallpapers, and each is stored at its node index.
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    WallpaperHelper wallpaper = new WallpaperHelper(context);
                    Element eElement = (Element) nNode;

                    // The entry's startdate text is kept as the fallback name.
                    wallpaper.setFallbackName("" + getXmlText("startdate", eElement));

                    String copyright = "" + getXmlText("copyright", eElement);
                    // Without a " (©" credit, the whole text is the title and the description is
                    // empty.
                    int credit = copyright.contains(" (©") ? copyright.indexOf(" (©") : copyright.length();
                    // Example: "Lighthouse at dawn (© Someone)" gives credit 18, description " (©
                    // Someone)" and file name "Lighthouse at dawn.jpg".
                    wallpaper.setDescription(copyright.substring(credit));

                    String fileName = copyright.substring(0, credit).concat(".jpg");
                    if (fileName.length() <= 5)
                        fileName = "Bing Wallpaper" + System.currentTimeMillis() + ".jpg";
                    wallpaper.setFileName(fileName);

                    // The full-size image URL is the archive base plus the entry's urlBase plus a
                    // fixed 1920x1080 suffix.
                    wallpaper.setImageUrl(prefs.getString("archive_url", "https://www.bing.com") + getXmlText("urlBase", eElement) + "_1920x1080.jpg");

                    wallpapers.add(temp, wallpaper);
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread. ImageLoadTask is started before the cards exist, but its progress
         * updates are also delivered on the UI thread, only after this method returns, so every
         * card is in place before showWallpaperImage looks it up. On failure showNoInternet has
         * already cleared the loading views.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                new ImageLoadTask().execute();
                for (int i = 0; i < wallpapers.size(); i++) {
                    addWallpaperView(i);
                }
                LinearLayout mainLayout = findViewById(R.id.linear_layout);
                mainLayout.removeView(findViewById(R.id.progress_bar));
                mainLayout.removeView(findViewById(R.id.loading));
            }
        }
    }

    /**
     * Reveals the cards one by one in list order, each once its WallpaperHelper reports both image
     * and icon, or once the wait runs out.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... arg) {
            for (int i = 0; i < wallpapers.size(); i++) {
                WallpaperHelper wallpaper = wallpapers.get(i);
                // Wait for the wallpaper's images before showing it, for at most 10 s: the
                // downloads run before this task, so a file still missing then has failed
                int polls = 0;
                // Worst case is 20 polls of 500 ms per entry, so 80 s across 8 entries. An
                // interrupted sleep still counts as a poll, and an entry still lacking images is
                // shown anyway with whatever getIconDrawable returns.
                if (!wallpaper.hasImage() || !wallpaper.hasIcon()) {
                    do {
                        try {
                            Thread.sleep(500);
                            Log.d(tag, "Waiting for images " + i + wallpaper.hasIcon() + wallpaper.hasImage());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while ((!wallpaper.hasIcon() || !wallpaper.hasImage()) && ++polls < 20);
                }
                publishProgress(i);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            showWallpaperImage(values[0]);
        }

        /**
         * Ads go in only after every card has been shown. The second index counts the first ad: if
         * the list holds only eight cards, the ad at 2 lands before card 2 and the ad at 8 before
         * card 7.
         */
        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            addAdView(2);
            addAdView(8);
        }
    }

    /**
     * Finds the card by its position id, sets the wallpaper's icon as the image view background
     * and removes that card's spinner.
     */
    private void showWallpaperImage(int position) {
        RelativeLayout layout = findViewById(R.id.linear_layout).findViewById(position);
        layout.findViewById(imageViewId).setBackground(wallpapers.get(position).getIconDrawable());
        layout.removeView(layout.findViewById(progressBarId));
    }


    /**
     * The feed load starts before the online check, so XmlLoadTask's offline cache path still runs
     * without a connection; analytics and ads are set up only when online.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefsEditor.apply();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Launch counter incremented by MyApplication on each process start; it is sent as a
        // string event parameter.
        long app_instance = prefs.getLong("app_instance", 0);

        new XmlLoadTask(this).execute();

        if (AppUtils.isOnline(this)) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString("app_instance", String.valueOf(app_instance));
            firebaseAnalytics.logEvent("APP_INSTANCE", bundle);

            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        }

        AppUtils.showWhatsNew(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Consumes every menu selection, including ones that match neither id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if (item.getItemId() == R.id.donate) {
            startActivity(new Intent(this, DonateActivity.class));
        }
        return true;
    }

    /**
     * Applies the wallpaper at a card's position via setAs, off the UI thread; nothing runs after
     * it finishes.
     */
    @SuppressLint({"StaticFieldLeak", "unused"})
    private class SetWallpaperTask extends AsyncTask<Integer, Void, Void> {

        int position;

        SetWallpaperTask(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Integer... voids) {
            wallpapers.get(position).setAs();
            return null;
        }

    }

    /**
     * Package-visible, unlike the other tasks. Saves the wallpaper at position to external storage
     * and reports the boolean outcome in a snackbar.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        int position;

        DownloadTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return wallpapers.get(position).saveToExternalStorage();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            View mainLayout = MainActivity.this.findViewById(R.id.main_layout);
            Snackbar snackbar;
            // On success, VIEW opens the saved image's URI and grants read permission to the
            // viewer. On failure, RETRY runs a fresh task for the same position, because an
            // AsyncTask instance can execute only once.
            if (result) {
                snackbar = Snackbar.make(mainLayout, "Wallpaper downloaded successfully", Snackbar.LENGTH_LONG);
                snackbar.setAction("VIEW", v -> startActivity(new Intent(Intent.ACTION_VIEW, wallpapers.get(position).getExternalImageUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                );
            } else {
                snackbar = Snackbar.make(mainLayout, "Error downloading Wallpaper!", Snackbar.LENGTH_LONG);
                snackbar.setAction("RETRY", v -> new DownloadTask(position).execute());
            }
            snackbar.show();
        }
    }

    /**
     * Builds one card and inserts it at child index position, so cards must be added in ascending
     * order from 0 to keep the index within the child count. The click lambdas capture position
     * and read wallpapers at click time.
     */
    private void addWallpaperView(final int position) {
        LinearLayout mainLayout = findViewById(R.id.linear_layout);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setId(position);
        int dp5 = dpToPx(5f, this);
        layout.setPadding(dp5, dp5, dp5, 0);
        layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.background_w_borders, getTheme()));


        // The image fills the screen width less 5 dp at 16:9 (180/320). Example: 1080 px wide at
        // 420 dpi gives dp5 = 13 and an image of 1067 × 600, since 192060 / 320 truncates to 600.
        RelativeLayout.LayoutParams layoutImageViewParams =
                new RelativeLayout.LayoutParams(getScreenWidth(this) - dp5, (getScreenWidth(this) - dp5) * 180 / 320);
        layoutImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.black, getTheme()));
        imageView.setId(imageViewId);
        // Tapping the image sets the home wallpaper directly on the UI thread, unlike the button,
        // which uses SetWallpaperTask.
        imageView.setOnClickListener(view -> wallpapers.get(position).setHomeWallpaper());
        layout.addView(imageView, layoutImageViewParams);

        RelativeLayout.LayoutParams progressBarParams =
                new RelativeLayout.LayoutParams(dpToPx(50f, this), dpToPx(50f, this));
        progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Bounding the spinner to the image's top and bottom and centering it horizontally places
        // it over the middle of the image.
        progressBarParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        progressBarParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.bringToFront();
        progressBar.setId(progressBarId);
        layout.addView(progressBar, progressBarParams);

        TextView header = new TextView(this);
        header.setId(progressBarId + 1);
        String text = wallpapers.get(position).getFileName();
        // Cuts from the first ".jpg" to the end, so "Lighthouse at dawn.jpg" becomes "Lighthouse
        // at dawn". Every file name built in XmlLoadTask ends in ".jpg", so indexOf always finds
        // it.
        text = text.replace(text.substring(text.indexOf(".jpg")), "");
        header.setText(text);
        header.setTextSize(20);
        header.setPadding(20, 0, 20, 0);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        RelativeLayout.LayoutParams headerWrap =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerWrap.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerWrap.addRule(RelativeLayout.BELOW, imageView.getId());
        layout.addView(header, headerWrap);

        TextView subText = new TextView(this);
        subText.setId(progressBarId + 2);
        String descText = wallpapers.get(position).getDescription();
        // Strips the leading " (" and the trailing ")", so " (© Someone)" becomes "© Someone". An
        // empty description (no credit) stays empty.
        descText = descText.isEmpty() ? descText : descText.substring(2, descText.length() - 1);
        subText.setText(descText);
        subText.setTextSize(15);
        subText.setPadding(20, 0, 0, 0);
        subText.setTypeface(Typeface.DEFAULT);
        RelativeLayout.LayoutParams subTextParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        subTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        subTextParams.addRule(RelativeLayout.BELOW, header.getId());
        layout.addView(subText, subTextParams);

        Button setWallpaperButton =
                new Button(this, null, android.R.attr.buttonBarButtonStyle);
        setWallpaperButton.setId(progressBarId + 3);
        setWallpaperButton.setText(getResources().getString(R.string.setWallpaper));
        setWallpaperButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        setWallpaperButton.setOnClickListener(view -> new SetWallpaperTask(position).execute());

        RelativeLayout.LayoutParams setWallpaperButtonParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setWallpaperButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setWallpaperButtonParams.addRule(RelativeLayout.BELOW, subText.getId());
        layout.addView(setWallpaperButton, setWallpaperButtonParams);

        Button downloadButton = new Button(this, null, android.R.attr.buttonBarButtonStyle);
        downloadButton.setId(progressBarId + 4);
        downloadButton.setText(getResources().getString(R.string.download));
        downloadButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));
        // Storage permission is checked through the Permissions library, with a rationale message;
        // MainPermissionListener receives the activity and this card's position.
        downloadButton.setOnClickListener(view -> Permissions.check(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "Storage Permission is needed to save Wallpaper",
                new MainPermissionListener(MainActivity.this, position)));
        RelativeLayout.LayoutParams downloadButtonParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downloadButtonParams.addRule(RelativeLayout.RIGHT_OF, setWallpaperButton.getId());
        downloadButtonParams.addRule(RelativeLayout.BELOW, subText.getId());
        layout.addView(downloadButton, downloadButtonParams);

        mainLayout.addView(layout, position);
    }

    /**
     * Returns the value of the first child node of the first descendant with this tag. The tag
     * must be present and have content, because otherwise item(0) returns null and the chain
     * throws.
     */
    private static String getXmlText(String tag, Element element) {
        return element
                .getElementsByTagName(tag)
                .item(0)
                .getChildNodes()
                .item(0)
                .getNodeValue();
    }

    /**
     * Scales by densityDpi / 160 and rounds to the nearest pixel; for example, 5 dp is 15 px at
     * 480 dpi, and 13.125 rounds to 13 at 420 dpi.
     */
    private static int dpToPx(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Width in pixels for the current orientation.
     */
    private static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Serializes the DOM as UTF-8 with two-space indentation, overwriting the file at saveTo.
     */
    private void saveXml(Document doc, String saveTo) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(saveTo));
    }

    /**
     * Replaces everything in the card list, including the loading views and any cards, with a
     * sad-face image and the no-internet message. XmlLoadTask calls it through runOnUiThread.
     */
    private void showNoInternet() {
        LinearLayout linearLayout = findViewById(R.id.linear_layout);
        linearLayout.removeAllViews();
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getDrawable(R.drawable.sad_face));
        linearLayout.addView(imageView, 0);

        TextView textView = new TextView(this);
        textView.setText(getText(R.string.no_internet));
        textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        textView.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
        textView.setTextSize(dpToPx(8f, this));
        linearLayout.addView(textView, 1);
    }

}
