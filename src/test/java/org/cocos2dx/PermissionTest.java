/*
 * Checks that permission answers and activity results arriving at the activity reach each kind of
 * caller. Lua handlers get JSON with a code, keyed by their id. Java callbacks get a text answer
 * through the CallbackHelper or Callback registry, keyed by request code. Once the activity is
 * destroyed, a helper request is answered as denied before the next statement runs. Activity
 * results reach an intent-aware handler once. The settings result from installing an APK makes
 * UpdateHelper's plain handler open the installer, and afterwards the CallbackHelper registry is
 * empty.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.helper.Callback;
import org.cocos2dx.helper.Permission;
import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lib.PermissionHelper;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Permission answers and activity results reach whoever asked, through AppActivity. */
public class PermissionTest extends AppTestBase {

    @Test
    public void luaGetsTheUsersAnswer() throws Exception {
        startFromLauncher();
        Permission.askForPermission(Manifest.permission.CAMERA, 11);
        answerPermissions(true);
        assertEquals("GRANTED", luaJson(11).getString("code"));

        // When two permissions are requested and denied, the combined answer is DENIED.
        Permission.askForPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 12);
        answerPermissions(false);
        assertEquals("DENIED", luaJson(12).getString("code"));

        // An interrupted request comes back with no answers at all: it is a cancellation.
        Permission.askForPermission(Manifest.permission.RECORD_AUDIO, 14);
        // Activity.dispatchRequestPermissionsResult with a null Intent delivers empty permission
        // and result arrays. Reusing the last request code routes that empty answer to request 14,
        // which must map to DENIED.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(Intent.class, null));
        assertEquals("DENIED", luaJson(14).getString("code"));
    }

    @Test
    public void anAnswerReachesBothRegistriesAndNobodyAnswersWithoutTheActivity() throws Exception {
        startFromLauncher();
        List<String> got = new ArrayList<>();
        // One callback is registered in each registry, so the ordered list shows which registry
        // got which answer.
        CallbackHelper.addCallback(5001, (flag, data) -> got.add("helper " + data));
        PermissionHelper.requestPermission(Manifest.permission.CAMERA, 5001);
        answerPermissions(true);

        Callback.addCallback(5002, (flag, data) -> got.add("callback " + data));
        Permission.askForPermission(activity, Manifest.permission.CAMERA, 5002);
        answerPermissions(false);
        assertEquals(List.of("helper PERMISSION_GRANTED", "callback PERMISSION_DENIED"), got);

        // With the activity destroyed, helper request 5003 is answered PERMISSION_DENIED with no
        // looper idling; Lua request 13 is issued but not checked.
        controller.pause().stop().destroy();
        CallbackHelper.addCallback(5003, (flag, data) -> got.add("helper " + data));
        PermissionHelper.requestPermission(Manifest.permission.CAMERA, 5003);
        Permission.askForPermission(Manifest.permission.CAMERA, 13);
        assertEquals("helper PERMISSION_DENIED", got.get(2));
    }

    @Test
    public void resultsReachIntentHandlersAndPlainHandlersOnce() throws Exception {
        startFromLauncher();
        List<String> got = new ArrayList<>();
        // The handler implements both callback forms. A result carrying an intent must use only
        // the intent form: RESULT_OK is -1, so the entry reads "-1 v".
        CallbackHelper.addCallback(6001, new CallbackHelper.IntentCallBackInterface() {
            @Override
            public void callback(int flag, int resultCode, Intent data) {
                got.add(resultCode + " " + data.getStringExtra("k"));
            }

            @Override
            public void callback(int flag, String data) {
                got.add("plain " + data);
            }
        });
        activity.startActivityForResult(new Intent("some.SCREEN"), 6001);
        returnResult(Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        assertEquals(List.of("-1 v"), got);

        // The unknown-sources settings screen: UpdateHelper's plain handler opens the installer.
        java.io.File apk = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "new.apk");
        // Creates a three-byte file in public Downloads so installApk has a file to hand to the
        // installer.
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[]{1, 2, 3});
        org.cocos2dx.lib.UpdateHelper.installApk(apk.getAbsolutePath());
        // Answers the unknown-sources settings screen that installApk opened with a cancelled
        // result and no intent; the base helper returns the started request.
        Intent settings = returnResult(Activity.RESULT_CANCELED, null).intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        // After both results are handled, no callback is left registered in CallbackHelper.
        assertTrue(CallbackHelper.mCallbacks.isEmpty());
    }
}
