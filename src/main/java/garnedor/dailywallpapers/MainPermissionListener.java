/*
 * Starts the activity's inner DownloadTask for the stored list position once the permission
 * request this handler was passed to is granted.
 */
package garnedor.dailywallpapers;

import com.nabinbhandari.android.permissions.PermissionHandler;

class MainPermissionListener extends PermissionHandler {

    final MainActivity activity;
    final int position;

    MainPermissionListener(MainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onGranted() {
        activity.new DownloadTask(position).execute();
    }
}
