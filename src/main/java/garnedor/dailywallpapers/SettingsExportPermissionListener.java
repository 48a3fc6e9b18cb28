/*
 * Links the permission library's callback to the settings fragment. Once the requested permission
 * is granted, it asks the owning fragment to open its export file picker.
 */
package garnedor.dailywallpapers;

import com.nabinbhandari.android.permissions.PermissionHandler;

/**
 * Opens the export picker only after the requested permission is granted.
 */
class SettingsExportPermissionListener extends PermissionHandler {

    final SettingsActivity.WallpaperSettingsFragment owner;

    SettingsExportPermissionListener(SettingsActivity.WallpaperSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGranted() {
        owner.launchExportPicker();
    }
}
