/*
 * Part of the small working replacement for the Android permissions helper library (see
 * Permissions): an invisible screen that asks the platform for one permission and reports the
 * user's answer to the waiting handler.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSION = "permission", EXTRA_RATIONALE = "rationale";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        if (shouldShowRequestPermissionRationale(permission)) {
            // Shows the rationale only as a toast while the request goes ahead; the library shows
            // it in a dialog before asking.
            Toast.makeText(this, getIntent().getStringExtra(EXTRA_RATIONALE), Toast.LENGTH_LONG).show();
        }
        requestPermissions(new String[]{permission}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHandler handler = Permissions.pendingHandler;
        Permissions.pendingHandler = null;
        finish();
        if (handler == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
            return;
        }
        ArrayList<String> denied = new ArrayList<>(Arrays.asList(permissions));
        // No rationale after a refusal means the user asked not to be asked again.
        if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])
                || !handler.onBlocked(this, denied)) {
            handler.onDenied(this, denied);
        }
    }
}
