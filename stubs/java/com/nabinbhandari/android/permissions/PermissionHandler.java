package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/** Stand-in for the permissions library's handler (not served): hears whether a permission is held. */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.w("Permissions", "Denied: " + deniedPermissions);
    }
}
