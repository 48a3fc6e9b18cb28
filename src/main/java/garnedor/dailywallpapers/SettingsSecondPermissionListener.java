package garnedor.dailywallpapers;

import com.nabinbhandari.android.permissions.PermissionHandler;

/**
 * Opens the export picker only after the requested permission is granted.
 */
class SettingsSecondPermissionListener extends PermissionHandler {

    final SettingsActivity.WallpaperSettingsFragment owner;

    SettingsSecondPermissionListener(SettingsActivity.WallpaperSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGranted() {
        owner.launchExportPicker();
    }
}
