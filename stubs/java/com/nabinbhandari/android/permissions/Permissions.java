package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the permissions library, which is not served: tells the handler whether the permission is held.
 * Asking the user is the device's part, so it shows no dialog.
 */
public class Permissions {

    /**
     * Asks the user nothing and ignores the rationale; the library requests the permission.
     */
    public static void check(Context context, String permission, String rationale, PermissionHandler handler) {
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            handler.onGranted();
        } else {
            handler.onDenied(context, new ArrayList<>(List.of(permission)));
        }
    }
}
