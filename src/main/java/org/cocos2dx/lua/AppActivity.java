package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.helper.Callback;
import org.cocos2dx.helper.GlobalVar;
import org.cocos2dx.helper.Launch;
import org.cocos2dx.helper.Permission;
import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.sdk.AlbumSDKHelper;
import org.cocos2dx.lua.sdk.KeyboardHelper;
import org.cocos2dx.lua.sdk.LocationHelper;

/**
 * The launcher activity. It joins the static helpers to Android: launch links, permission
 * answers, activity results, the back key and the lifecycle.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity sInstance;

    public static AppActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        GlobalVar.gActivity = this;

        Intent intent = getIntent();
        Launch.onLaunch(intent, false);
        LaunchData.parseLaunchParam(intent);
        AlbumSDKHelper.init();
        LocationHelper.bindService(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Launch.onLaunch(intent, true);
        LaunchData.parseLaunchParam(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The two registries use distinct request codes, so only the one that asked answers.
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallbackHelper.postEvent(requestCode, Permission.isGrantedResult(grantResults)
                ? Permission.PERMISSION_FLAG_GRANTED : Permission.PERMISSION_FLAG_DENIED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Callback.postEvent(requestCode, resultCode, data);
        // A plain handler (such as the return from a settings screen) gets nothing from the
        // intent form, so it is posted the result code as text instead.
        CallbackHelper.CallBack callBack = CallbackHelper.mCallbacks.get(requestCode);
        if (callBack != null && !(callBack.mCallBackInterface instanceof CallbackHelper.IntentCallBackInterface)) {
            CallbackHelper.postEvent(requestCode, String.valueOf(resultCode));
        } else {
            CallbackHelper.postEvent(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyboardHelper.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KeyboardHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        KeyboardHelper.onDestroy();
        LocationHelper.unbindService(this);
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
            GlobalVar.gActivity = null;
        }
    }
}
