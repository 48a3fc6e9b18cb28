package garnedor.dailywallpapers;

import com.nabinbhandari.android.permissions.PermissionHandler;

/**
 * Opens the import picker only after the requested permission is granted.
 */
class SettingsFirstPermissionListener extends PermissionHandler {

    final SettingsActivity.WallpaperSettingsFragment owner;

    SettingsFirstPermissionListener(SettingsActivity.WallpaperSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGranted() {
        owner.launchImportPicker();
    }
}
