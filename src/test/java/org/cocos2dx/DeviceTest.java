/*
 * Tests of the device-facing helpers. They cover runtime and version info read from the package
 * and system services, and file checks and copies under the external storage root. They also cover
 * the device id and its three stored copies, clipboard round trips answered to Lua by callback id,
 * and brightness and soft-input settings that must reach the window. System services are seeded
 * through Robolectric shadows before the activity starts. Lua's answers are read with awaitLua and
 * luaJson.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.helper.GlobalFunc;
import org.cocos2dx.lib.DeviceInfoHelper;
import org.cocos2dx.lib.NativeFuncHelper;
import org.cocos2dx.lib.Utility;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Runtime info, the device id, the clipboard and the screen. */
public class DeviceTest extends AppTestBase {

    /**
     * Reads the whole file as text in the default charset. It is used to compare stored ids and
     * copied content.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void runtimeInfoComesFromTheDeviceAndThePackage() throws Exception {
        // The device: a Chinese SIM and 1 GB free of 4 GB.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1L << 30 is 1073741824 bytes (1 GiB) free, and 4L << 30 is 4 GiB total. Both must come
        // back unchanged from NativeFuncHelper.
        memory.availMem = 1L << 30;
        memory.totalMem = 4L << 30;
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memory);
        startFromLauncher();
        assertEquals(1L << 30, NativeFuncHelper.getAvailMemory());
        assertEquals(4L << 30, NativeFuncHelper.getTotalMemory());
        // The app's memory figure must equal ActivityManager.getMemoryClass, the per-app heap
        // limit in megabytes.
        assertEquals(activityManager.getMemoryClass(), NativeFuncHelper.getAppAvailMemory());
        JSONObject info = new JSONObject(GlobalFunc.getRuntimeEnvironmenInfo());
        // The package name, version code and version text must match the built package. cachePath
        // must be the app's cache dir, and simLocaleCode must be the seeded SIM country.
        assertEquals("com.raldeto.juxingpuke", info.getString("packageName"));
        assertEquals("303", info.getString("versionCode"));
        assertEquals("2026.1.22", info.getString("versionText"));
        assertEquals(app.getCacheDir().getAbsolutePath(), info.getString("cachePath"));
        assertEquals("cn", info.getString("simLocaleCode"));
        // deviceInfo joins brand, model and release as "BRAND MODEL(android RELEASE)".
        // getSystemVersion returns the same string.
        assertEquals(Build.BRAND + " " + Build.MODEL + "(android " + Build.VERSION.RELEASE + ")", info.getString("deviceInfo"));
        assertEquals(info.getString("deviceInfo"), NativeFuncHelper.getSystemVersion());

        JSONObject version = new JSONObject(NativeFuncHelper.getVersionInfo());
        assertEquals("2026.1.22", version.getString("versionName"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), version.getString("sdkVersion"));
        assertEquals("2026.1.22", new JSONObject(NativeFuncHelper.getPhoneInfo()).getString("appVersionText"));
        assertEquals(Build.MODEL, NativeFuncHelper.getBuildField("model"));
        // An unknown Build field gives an empty string rather than an exception.
        assertEquals("", NativeFuncHelper.getBuildField("noSuchField"));
        // "GETPHONEINFO" is accepted for getPhoneInfo, so the name match ignores case. An unknown
        // class name gives false.
        assertTrue(NativeFuncHelper.isHasFunc("GETPHONEINFO", NativeFuncHelper.class.getName()));
        assertFalse(NativeFuncHelper.isHasFunc("getPhoneInfo", "no.such.Helper"));
        assertFalse(NativeFuncHelper.isInject());

        String root = NativeFuncHelper.getExternalStorageDirectory();
        // The root is the external storage directory plus "/wpm/". The trailing slash lets file
        // names be appended directly, as the copies below do. The directory must exist.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/wpm/", root);
        assertTrue(NativeFuncHelper.isFileExist(root));
        // Lua's bridge calls static methods only.
        File from = new File(app.getFilesDir(), "a.txt");
        Files.write(from.toPath(), "abc".getBytes());
        assertTrue(NativeFuncHelper.copyFile(from.getPath(), root + "b.txt"));
        assertEquals("abc", read(new File(root, "b.txt")));
        // A 3000-byte binary file checks that a larger, non-text copy keeps its full length.
        Files.write(from.toPath(), new byte[3000]);
        assertTrue(NativeFuncHelper.copyFile(from.getPath(), root + "c.bin"));
        assertEquals(3000, new File(root, "c.bin").length());
        // A missing source gives false rather than throwing.
        assertFalse(NativeFuncHelper.copyFile(root + "missing.txt", root + "d.txt"));
    }

    @Test
    public void theDeviceIdStaysTheSame() throws Exception {
        startFromLauncher();
        String id = DeviceInfoHelper.getDeviceId();
        // The id is 32 characters long, and a second call returns the same value.
        assertEquals(32, id.length());
        assertEquals(id, DeviceInfoHelper.getDeviceId());
        // The id is written to three places: the internal files dir, a hidden file in external
        // storage, and a hidden file in the public Documents directory.
        File internal = new File(app.getFilesDir(), "jxid.bin");
        File external = new File(Environment.getExternalStorageDirectory(), ".jxid.bin");
        File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".idjx.bin");
        assertEquals(id, read(internal));
        assertEquals(id, read(external));
        assertEquals(id, read(documents));

        // App data cleared: the external copies bring the same id back.
        internal.delete();
        external.delete();
        // With the internal and external copies deleted, the Documents copy brings the id back and
        // rewrites the internal file.
        assertEquals(id, DeviceInfoHelper.getDeviceId());
        assertEquals(id, read(internal));

        // Lua's asynchronous form asks for storage and answers with the same combined id.
        String pseudoId = DeviceInfoHelper.getUniquePseudoIDWithoutPermission();
        internal.delete();
        DeviceInfoHelper.getUniquePseudoID(61);
        // Two storage requests are answered in turn. After the first, id 61 gets the pseudo id;
        // after the second, the external copy still holds the id.
        answerPermissions(true);
        assertEquals(pseudoId, awaitLua(61));
        answerPermissions(true);
        assertEquals(id, read(external));

        // Without storage a new id is made and kept.
        internal.delete();
        DeviceInfoHelper.getUniquePseudoID(62);
        // With storage denied and the internal copy gone, Lua gets a new value. The internal file
        // now holds 36 characters, and the external copy keeps the old id.
        answerPermissions(false);
        String fresh = awaitLua(62);
        assertNotEquals(pseudoId, fresh);
        assertEquals(36, read(internal).length());
        assertEquals(id, read(external));
    }

    @Test
    public void textGoesToTheClipboardAndBack() throws Exception {
        startFromLauncher();
        // Non-ASCII text checks that the clipboard keeps it unchanged. The copy also reports
        // "SUCCEED" to Lua under id 71.
        assertTrue(NativeFuncHelper.copyToClipboard("邀请码 8848", 71));
        assertEquals("SUCCEED", awaitLua(71));
        GlobalFunc.getClipDatas(72);
        JSONObject clip = luaJson(72);
        // Reading the clipboard answers id 72 with code "SUCC" and the text under data key "0".
        assertEquals("SUCC", clip.getString("code"));
        assertEquals("邀请码 8848", clip.getJSONObject("data").getString("0"));
    }

    @Test
    public void screenSettingsReachTheWindow() throws Exception {
        startFromLauncher();
        // The test window has no cutout, so the insets and the notch height are both zero.
        JSONObject insets = new JSONObject(Utility.getSafeAreaInsets(1f, 1f));
        assertEquals(0, insets.getDouble("top"), 0);
        assertEquals(0f, Utility.getNotchHeight(), 0);

        // What the window's root hands to the window manager.
        onGLThread(() -> NativeFuncHelper.setAppBrightness(77));
        // The attributes held by the view root are read by reflection, as the value handed on to
        // the window manager.
        WindowManager.LayoutParams applied = ReflectionHelpers.getField(
                activity.getWindow().getDecorView().getViewRootImpl(), "mWindowAttributes");
        // A brightness of 77 on the 0 to 255 scale becomes 77/255, about 0.302, on the window's 0
        // to 1 scale.
        assertEquals(77 / 255f, applied.screenBrightness, 1e-6);
        // getSystemBrightness reads the system setting, so 77 is written there first.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, NativeFuncHelper.getSystemBrightness());

        NativeFuncHelper.setIsSoftInputNotEffectUI(true);
        flushGL();
        // Only the adjust bits are compared, so other soft-input bits do not matter. true gives
        // ADJUST_NOTHING and false gives ADJUST_PAN, each after flushGL runs the posted work.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        NativeFuncHelper.setIsSoftInputNotEffectUI(false);
        flushGL();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // Called with no check; the test only needs it to complete.
        NativeFuncHelper.setMultipleTouchEnabled(false);
    }
}
