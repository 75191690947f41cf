/*
 * Drives UpdateHelper's APK update. downloadApk waits for a storage permission answer, then queues
 * a DownloadManager request and replies to Lua. A completion broadcast carrying that request's id
 * first sends the user to the unknown-sources setting, then starts an ACTION_VIEW install intent
 * with a content URI. The second test covers an empty URL, a denied permission, and reading the
 * version name when nothing has been downloaded.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.UpdateHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** The APK update: DownloadManager, its completion broadcast, and the installer. */
public class UpdateTest extends AppTestBase {

    @Test
    public void downloadsTheApkAndOpensTheInstallerOnceAllowed() throws Exception {
        startFromLauncher();
        UpdateHelper.downloadApk("http://127.0.0.1:8080/jx-304.apk", 201);
        // The reply under 201 comes only after the permission answer, so awaitLua follows
        // answerPermissions.
        answerPermissions(true);
        assertEquals("DOWNLOAD_TASK_START_SUCC", awaitLua(201));

        // The device's DownloadManager fetches the file where it was asked to.
        long id = UpdateHelper.getDownloadId();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow request is found by the id UpdateHelper kept, which ties the broadcast below
        // to the same download.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertEquals(app.getString(com.raldeto.juxingpuke.R.string.update_apk_downloading_desc), request.getDescription());
        File apk = new File(request.getDestination().getPath());
        // The destination is the default APK name under UpdateHelper's save path.
        assertEquals(new File(UpdateHelper.getSavePath(), UpdateHelper.getDefaultApkName()), apk);
        // Writing 4096 bytes and setting the sizes and the status plays the device finishing the
        // download.
        Files.write(apk.toPath(), new byte[4096]);
        request.setBytesSoFar(4096);
        request.setTotalSize(4096);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Robolectric's download cursor gives sizes only as longs, so only the status is read here.
        assertTrue(UpdateHelper.getDownloadDesc().endsWith(";" + DownloadManager.STATUS_SUCCESSFUL));

        // The broadcast carries the same id, and idling the main looper lets the registered
        // receiver run before the checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Unknown sources are not allowed yet: the user is sent to that setting and comes back.
        Intent settings = returnResult(Activity.RESULT_OK, null).intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        Intent install = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so entries are skipped until the
        // ACTION_VIEW one.
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI goes through the fileProvider authority under "download/" plus the file name,
        // and the read-grant flag lets the installer open it.
        assertEquals("content://com.raldeto.juxingpuke.fileProvider/download/" + apk.getName(), install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        UpdateHelper.openDownloadActivity();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
        // A null argument still removes the downloaded APK.
        UpdateHelper.deleteApkCache(null);
        assertFalse(apk.exists());
    }

    @Test
    public void deniedStorageAndAnEmptyUrlAreReported() throws Exception {
        startFromLauncher();
        // An empty URL is reported without a permission prompt being answered.
        UpdateHelper.downloadApk("", 202);
        assertEquals("DOWNLOAD_TASK_URL_ERROR", awaitLua(202));
        UpdateHelper.downloadApk("http://127.0.0.1:8080/jx.apk", 203);
        answerPermissions(false);
        assertEquals("DOWNLOAD_TASK_PERMISSION_DENIED", awaitLua(203));
        // With the permission granted and no APK fetched in this run, both the version name and
        // the download description are empty strings.
        UpdateHelper.requestUpdateApkVersionName(204);
        answerPermissions(true);
        assertEquals("", awaitLua(204));
        assertEquals("", UpdateHelper.getDownloadDesc());
    }
}
