/*
 * Small working replacement for the Android permissions helper library, which isn't served here:
 * a granted permission calls onGranted at once; otherwise PermissionsActivity asks the user through
 * the platform and reports the answer to the handler.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class Permissions {
    static PermissionHandler pendingHandler;

    private Permissions() {
    }

    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        pendingHandler = handler;
        context.startActivity(new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSION, permission)
                .putExtra(PermissionsActivity.EXTRA_RATIONALE, rationale)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
