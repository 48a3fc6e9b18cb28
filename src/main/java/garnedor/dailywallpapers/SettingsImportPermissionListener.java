/*
 * Links the permission library's callback to the settings fragment. Once the requested permission
 * is granted, it asks the owning fragment to open its import file picker.
 */
package garnedor.dailywallpapers;

import com.nabinbhandari.android.permissions.PermissionHandler;

/**
 * Opens the import picker only after the requested permission is granted.
 */
class SettingsImportPermissionListener extends PermissionHandler {

    final SettingsActivity.WallpaperSettingsFragment owner;

    SettingsImportPermissionListener(SettingsActivity.WallpaperSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onGranted() {
        owner.launchImportPicker();
    }
}
