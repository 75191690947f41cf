/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: only the writable path, which the engine
 * gives as the app's files dir.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    static Activity sActivity;

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
