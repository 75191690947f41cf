/*
 * Starts the APK install when the system reports a finished download whose id matches the one
 * UpdateHelper is tracking and a file path is known for it.
 */
package org.cocos2dx.lua.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.cocos2dx.lib.UpdateHelper;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        final long currentDownloadId = UpdateHelper.getDownloadId();
        // A missing extra yields -1, so broadcasts without a download id are ignored.
        if (-1 != downloadId && currentDownloadId == downloadId) {
            final String apkPath = UpdateHelper.getApkPathByDownloadId(currentDownloadId);
            if (!TextUtils.isEmpty(apkPath)) {
                UpdateHelper.installApk(context);
            }
        }
    }
}
