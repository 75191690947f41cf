package org.cocos2dx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.helper.Callback;
import org.cocos2dx.helper.Launch;
import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.service.LocationService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Starts AppActivity as Android does and reads what reaches the Lua stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    protected LocationService locationService;

    @Before
    public void newProcess() throws Exception {
        // Static state lives as long as the process; each test is a new process on a new data dir.
        setStatic("org.cocos2dx.helper.FileUtils", "mCachePath", null);
        setStatic("org.cocos2dx.lib.FileUtils", "mCachePath", null);
        setStatic("org.cocos2dx.helper.Album", "mCacheData", null);
        setStatic("org.cocos2dx.lua.sdk.AudioRecorderSDKHelper", "mStoragePath", null);
        setStatic("org.cocos2dx.lua.sdk.LocationHelper", "mLocation", null);
        setStatic("org.cocos2dx.lib.KeyboardHeightProvider", "mViewOriginalHeight", 0);
        ((Map<?, ?>) getStatic("org.cocos2dx.lua.sdk.Func", "mNameCache")).clear();
        setStatic("org.cocos2dx.lua.LaunchData", "mAuthCode", "");
        Launch.mLaunchParam.clear();
        setStatic("androidx.core.content.FileProvider", "sCache", new HashMap<>());
        // As on a device, the public directories lie in the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Callback.mCallbacks.clear();
        CallbackHelper.mCallbacks.clear();
        Cocos2dxLuaJavaBridge.RECEIVED.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeApp() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Builds the activity that the intent resolves to in the manifest, as the launcher does. */
    protected AppActivity start(Intent intent) throws Exception {
        // The host creates the bound location service and hands its binder to whoever binds.
        locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(null));
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<AppActivity> cls = (Class<AppActivity>) Class.forName(info.activityInfo.name);
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected AppActivity startFromLauncher() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The user's answer to the last permission request, delivered as Android does. */
    protected int answerPermissions(boolean granted) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        return request.requestCode;
    }

    /** What another screen returns to the activity that started it for a result. */
    protected IntentForResult returnResult(int resultCode, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started;
    }

    protected JSONObject luaJson(Object target) throws Exception {
        return new JSONObject(awaitLua(target));
    }

    /** Waits until everything queued for the GL thread has run. */
    protected void flushGL() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnGLThread(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
    }

    /** Makes a Lua call on the GL thread, as the engine does, and runs the UI work it posts. */
    protected void onGLThread(Runnable call) throws InterruptedException {
        activity.runOnGLThread(call);
        flushGL();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything Lua received under a function id or global name, in order. */
    protected List<String> lua(Object target) throws InterruptedException {
        flushGL();
        List<String> values = new ArrayList<>();
        for (String[] call : Cocos2dxLuaJavaBridge.RECEIVED) {
            if (call[0].equals(String.valueOf(target))) {
                values.add(call[1]);
            }
        }
        return values;
    }

    /** The first value Lua receives under a target, waiting for other threads up to 10 s. */
    protected String awaitLua(Object target) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> values = lua(target);
            if (!values.isEmpty()) {
                return values.get(0);
            }
            Thread.sleep(20);
        }
        fail("Lua received nothing for " + target);
        return null;
    }

    protected static Object getStatic(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
