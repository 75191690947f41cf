package org.cocos2dx.lib;

import androidx.core.app.ActivityCompat;

import org.cocos2dx.lua.AppActivity;

/**
 * Asks the system for permissions on the running AppActivity. The answer comes back through
 * AppActivity.onRequestPermissionsResult to CallbackHelper under the same request code, as
 * "PERMISSION_GRANTED" or "PERMISSION_DENIED".
 */
public class PermissionHelper {

    public static void requestPermission(String permission, int requestCode) {
        requestPermission(new String[]{permission}, requestCode);
    }

    public static void requestPermission(String[] permissions, int requestCode) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            // Nobody to ask: the answer is denied at once.
            CallbackHelper.postEvent(requestCode, "PERMISSION_DENIED");
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
