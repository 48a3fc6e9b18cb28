/*
 * Part of the small working replacement for the Android permissions helper library (see
 * Permissions): what a caller is told about the permission it asked for.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Toast.makeText(context, "Permission Denied.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The user refused and asked not to be asked again. Returns whether this was handled; when it
     * wasn't, onDenied follows.
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }
}
