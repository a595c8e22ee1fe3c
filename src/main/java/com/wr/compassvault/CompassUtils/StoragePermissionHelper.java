/*
 * Checks for external storage write permission and requests it when it is missing.
 */
package com.wr.compassvault.CompassUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class StoragePermissionHelper {
    final String[] permissions;
    Context context;

    public StoragePermissionHelper(Context con) {
        permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        this.context = con;
    }

    /**
     * Returns true below API 23, where the permission is granted at install, or when it is already
     * granted. Otherwise it starts a request with code 123, whose answer reaches the activity's
     * onRequestPermissionsResult later, and returns false. The context must be an Activity for the
     * cast to work.
     */
    public boolean ensureStoragePermission() {
        if (Build.VERSION.SDK_INT < 23 || androidx.core.content.ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) this.context, this.permissions, 123);
        return false;
    }
}
