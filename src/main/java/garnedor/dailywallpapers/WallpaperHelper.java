/*
 * Keeps one wallpaper's cached copies in app-private storage: a full image under the "images"
 * folder and a small icon under "icons", both stored under the same file name. Setting the URL
 * starts a background download of whichever copy is missing, but only once a file name or fallback
 * name is known, so setFileName or setFallbackName must be called before setImageUrl. The icon and
 * image getters read the cached file; when it is absent they restart the download and return null
 * until the file is stored. The stored image can then be set as the home or lock wallpaper, shared
 * through a FileProvider URI, or copied to a public folder and announced to the media scanner.
 */
package garnedor.dailywallpapers;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;

class WallpaperHelper {
    private final String tag = WallpaperHelper.class.getSimpleName();
    /**
     * fileName stays null until setFileName is called or the fallback is adopted; the task and
     * every file lookup use it as the name in both folders.
     */
    private String imageUrl, fileName, fallbackName, description;
    private Context context;

    WallpaperHelper(Context context) {
        this.context = context;
    }

    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    void setFallbackName(String fileName) {
        this.fallbackName = fileName;
    }

    void setFileName(String fileName) {
        // Names of five characters or fewer, such as "a.jpg", are replaced by "Bing Wallpaper"
        // followed by the current millisecond count and ".jpg", so each call produces a different
        // name.
        this.fileName = fileName.length() <= 5 ? "Bing Wallpaper" + System.currentTimeMillis() + ".jpg" : fileName;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        // If no name is set yet, this call downloads nothing; later getIcon or getImage calls
        // retry through startDownloadService.
        startDownloadService();
    }

    /**
     * Does nothing without a URL, or without either a file name or a fallback name. A missing full
     * image or icon triggers the task, which fetches only what is missing.
     */
    private void startDownloadService() {
        if (imageUrl == null)
            return;
        if (fileName == null) {
            if (fallbackName == null)
                return;

            // The fallback is kept as the real file name, so getFileName and every later lookup
            // use it too.
            fileName = fallbackName;
        }
        // Both checks also create the missing folders as a side effect.
        if (!hasImage() || !hasIcon())
            new DownloadTask(context, imageUrl, fileName).execute();
    }

    String getFileName() {
        return fileName;
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {
        private Context context;
        private String fileName, imageUrl;

        DownloadTask(Context context, String url, String fileName) {
            this.context = context;
            this.imageUrl = url;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... aurl) {
            Log.d(tag, "Download started " + fileName);
            File imageDir = new File(context.getFilesDir(), "images");
            if (!imageDir.exists()) {
                if (imageDir.mkdirs())
                    Log.d(tag, "Images Dir created!");
            }
            File iconDir = new File(context.getFilesDir(), "icons");
            if (!iconDir.exists()) {
                if (iconDir.mkdirs())
                    Log.d(tag, "Icons Dir created!");
            }
            // The icon step and the image step are each skipped when their file exists, and a
            // failure in one is only logged, so the other still runs.
            if (new File(iconDir, fileName).exists()) {
                Log.d(tag, "icon exists: " + fileName);
            } else
                try {
                    // The icon is the small-resolution variant of the same image
                    String itemIconRes = imageUrl.replace("_1920x1080", "_320x180");
                    // The response is decoded to a Bitmap and re-encoded as JPEG at quality 100;
                    // any exception, including an undecodable response, is caught below and leaves
                    // the icon absent for a later retry.
                    Bitmap icon = ((BitmapDrawable) Drawable.createFromStream(new URL(itemIconRes).openStream(), "Bing Daily Wallpaper")).getBitmap();
                    FileOutputStream out = new FileOutputStream(iconDir + "/" + fileName);
                    icon.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Log.d(tag, "icon downloaded: " + fileName);
                } catch (Exception e) {
                    Log.e(tag, "Error Occurred while Downloading Icon: " + e.getMessage());
                    e.printStackTrace();
                }
            // The full image is fetched from the unmodified URL, e.g. ".../x_1920x1080.jpg", while
            // the icon above used ".../x_320x180.jpg"; a URL without "_1920x1080" makes both
            // downloads use the same address.
            if (new File(imageDir, fileName).exists()) {
                Log.d(tag, "Image exists: " + fileName);
            } else
                try {
                    Log.d(tag, "Image download started: " + fileName);
                    Bitmap image = ((BitmapDrawable) Drawable.createFromStream(new URL(imageUrl).openStream(), "Bing Daily Wallpaper")).getBitmap();
                    FileOutputStream out = new FileOutputStream(imageDir + "/" + fileName);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Log.d(tag, "Image downloaded: " + fileName);
                } catch (Exception e) {
                    Log.e("Error Occurred", e.getMessage());
                    e.printStackTrace();
                }
            // There is no result or callback, so callers learn that a download has finished only
            // by checking the files again.
            return null;
        }
    }

    /**
     * Unlike the getters, this downloads the image on the calling thread when it is missing, and
     * returns null if that fails; otherwise it returns a content URI under the app's provider
     * authority.
     */
    Uri getImageUri() {
        File imageDir = new File(context.getFilesDir(), "images");
        if (!imageDir.exists()) {
            if (imageDir.mkdirs())
                Log.d(tag, "Images Dir created!");
        }
        File mFile = new File(imageDir, fileName);
        if (mFile.exists()) {
            Log.d(tag, "Image exists: " + fileName);
        } else
            try {
                Bitmap image = ((BitmapDrawable) Drawable.createFromStream(new URL(imageUrl).openStream(), "Bing Daily Wallpaper")).getBitmap();
                FileOutputStream out = new FileOutputStream(imageDir + "/" + fileName);
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                Log.d(tag, "Image downloaded: " + fileName);
                return FileProvider.getUriForFile(context, "garnedor.dailywallpapers.provider", mFile);
            } catch (Exception e) {
                Log.e("Error Occurred", e.getMessage());
                e.printStackTrace();
                return null;
            }

        return FileProvider.getUriForFile(context, "garnedor.dailywallpapers.provider", mFile);
    }

    /**
     * The URI points at the public copy's location whether or not saveToExternalStorage has
     * written it.
     */
    Uri getExternalImageUri() {
        File externalDir = getExternalDir("Daily Wallpapers");
        File externalFile = new File(externalDir, fileName);
        return FileProvider.getUriForFile(context, "garnedor.dailywallpapers.provider", externalFile);
    }

    boolean hasIcon() {
        return fileExists(true);
    }

    boolean hasImage() {
        return fileExists(false);
    }

    /**
     * Returns true only when the private image exists, external storage is mounted, and the copy
     * succeeds.
     */
    boolean saveToExternalStorage() {
        File imageDir = new File(context.getFilesDir(), "images");
        if (!imageDir.exists())
            return false;
        File mFile = new File(imageDir, fileName);
        if (!mFile.exists()) {
            Log.d(tag, "Image exists: " + fileName);
            return false;
        }
        if (isStorageMounted()) {
            File externalDir = getExternalDir("Daily Wallpapers");
            File externalFile = new File(externalDir, fileName);
            try {
                copyFile(mFile, externalFile);
                // The scan request makes the copied file visible to gallery apps without waiting
                // for a full rescan.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(externalFile);
                intent.setData(contentUri);
                context.sendBroadcast(intent);
                return true;
            } catch (IOException e) {
                Log.e(tag, e.getMessage());
                Log.d(tag, "Error!" + e.getMessage());
            }
        }

        return false;
    }

    void setHomeWallpaper() {
        WallpaperManager myWallpaperManager = WallpaperManager
                .getInstance(context);
        // Before the full image is stored, getImage starts its download and nothing is set
        Bitmap image = getImage();
        if (image == null)
            return;
        try {
            // On Android 7.0 and later, the null crop rect uses the whole bitmap and FLAG_SYSTEM
            // limits the change to the home screen; older versions have a single wallpaper, so the
            // plain call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                myWallpaperManager.setBitmap(image, null, true, WallpaperManager.FLAG_SYSTEM);
            else
                myWallpaperManager.setBitmap(image);
        } catch (IOException e) {
            Log.e("Daily Wallpaper", "Error setting Home Wallpaper: " + e);
            e.printStackTrace();
        }
    }

    void setLockWallpaper() {
        WallpaperManager myWallpaperManager = WallpaperManager
                .getInstance(context);
        Bitmap image = getImage();
        if (image == null)
            return;
        try {
            // Below Android 7.0 there is no separate lock-screen wallpaper, so this method sets
            // nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                myWallpaperManager.setBitmap(image, null, true, WallpaperManager.FLAG_LOCK);
        } catch (IOException e) {
            Log.e("Daily Wallpaper", "Error setting Lock Wallpaper: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Offers the image to other apps through a chooser; the read-permission flag lets the chosen
     * app open the content URI, and getImageUri may download on this thread first.
     */
    void setAs() {
        Uri fileUri;
        try {
            fileUri = getImageUri();

            Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
            setAs.addCategory(Intent.CATEGORY_DEFAULT);
            setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setAs.setDataAndType(fileUri, "image/*");
            setAs.putExtra(Intent.EXTRA_STREAM, fileUri);
            setAs.putExtra("mimeType", "image/*");
            context.startActivity(Intent.createChooser(setAs, "Set as:"));

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "Error" + e);
        }
    }

    /**
     * Creates the folder under the external storage root if needed, and returns null only when a
     * missing folder can't be created.
     */
    private File getExternalDir(String folderName) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName);
        if (!dir.exists())
            if (!dir.mkdirs())
                return null;
        if (!dir.mkdirs())
            Log.d(tag, "Directory not created");

        return dir;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * Decodes the stored icon and returns a same-size scaled copy of it; when the icon file is
     * absent it restarts the download and returns null.
     */
    Bitmap getIcon() {
        Bitmap image;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();

        File iconDir = new File(context.getFilesDir(), "icons");
        if (!iconDir.exists()) {
            if (iconDir.mkdirs())
                Log.d(tag, "Icons Dir created!");
        }
        File mFile = new File(iconDir, fileName);
        if (mFile.exists()) {
            image = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
            Log.d(tag, "icon exists: " + fileName);
            return resizeBitmap;
        } else {
            startDownloadService();
        }
        return null;
    }

    String getDescription() {
        return description;
    }

    Drawable getIconDrawable() {
        // Before the icon is stored, getIcon returns null and this drawable wraps no bitmap.
        return new BitmapDrawable(context.getResources(), getIcon());
    }

    Bitmap getImage() {
        Bitmap image;
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();

        File imageDir = new File(context.getFilesDir(), "images");
        if (!imageDir.exists()) {
            if (imageDir.mkdirs())
                Log.d(tag, "Images Dir created!");
        }
        File mFile = new File(imageDir, fileName);
        if (mFile.exists()) {
            image = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
            Log.d(tag, "Image exists: " + fileName);
            return resizeBitmap;
        } else {
            startDownloadService();
            return null;
        }
    }

    /**
     * Passing true checks the icons folder and false checks the images folder; the folder is
     * created if it is missing.
     */
    private boolean fileExists(boolean icon) {
        String subFolder = "images";
        if (icon)
            subFolder = "icons";
        File imageDir = new File(context.getFilesDir(), subFolder);
        if (!imageDir.exists()) {
            if (imageDir.mkdirs())
                Log.d(tag, "Images Dir created!");
        }
        File mFile = new File(imageDir, fileName);
        return mFile.exists();
    }

    private void copyFile(File source, File dest) throws IOException {
        // The output stream truncates any existing destination, and try-with-resources closes both
        // channels even when the transfer throws.
        try (FileChannel outChannel = new FileOutputStream(dest).getChannel(); FileChannel inChannel = new FileInputStream(source).getChannel()) {
            // Transfers the whole source, from offset 0 through its current size, into the
            // destination channel.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }


}
