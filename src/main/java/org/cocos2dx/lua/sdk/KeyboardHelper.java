/*
 * Bridges soft-keyboard and back-key events between the Android activity and Lua. It keeps at most
 * one keyboard height provider of each kind in static fields, creating it on start and closing it
 * on stop or onDestroy. Only the first kind responds to onPause and onResume. Back-key presses are
 * forwarded to a Lua handler registered through setKeyBackEventCallback.
 */
package org.cocos2dx.lua.sdk;

import android.view.KeyEvent;

import org.cocos2dx.lib.KeyboardHeightProvider;
import org.cocos2dx.lib.KeyboardHeightProvider_t_2;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;

public class KeyboardHelper {

    private static KeyboardHeightProvider mKeyboardHeightProvider_t_1;
    private static KeyboardHeightProvider_t_2 mKeyboardHeightProvider_t_2;
    /**
     * Lua handler id for back-key events; -1, or any value at or below zero, disables forwarding.
     */
    private static int mKeyBackEventCallback = -1;

    public static void startObserverHeightChange() {
        startObserverHeightChange(2);
    }

    /**
     * Type 2 selects the _t_2 provider, and every other value, such as 0 or 1, selects the _t_1
     * provider. Nothing happens while no activity instance exists.
     */
    public static void startObserverHeightChange(int type) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        if (type != 2) {
            _startObserverHeightChange_t_1(activity);
        }
        else {
            _startObserverHeightChange_t_2(activity);
        }
    }

    private static void _startObserverHeightChange_t_1(AppActivity activity) {
        // Created once, so repeated starts are ignored until onDestroy clears the field.
        // Construction happens on the calling thread, while start is posted to the UI thread.
        if (mKeyboardHeightProvider_t_1 == null) {
            mKeyboardHeightProvider_t_1 = new KeyboardHeightProvider(activity);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mKeyboardHeightProvider_t_1.start();
                }
            });
        }
    }

    private static void _startObserverHeightChange_t_2(AppActivity activity) {
        // Unlike the _t_1 path, start is called directly on the calling thread.
        if (mKeyboardHeightProvider_t_2 == null) {
            mKeyboardHeightProvider_t_2 = new KeyboardHeightProvider_t_2(activity);
            mKeyboardHeightProvider_t_2.start();
        }
    }

    /**
     * Closes both provider kinds, whichever of them was started.
     */
    public static void stopObserverHeightChange() {
        onDestroy();
    }

    public static void setKeyBackEventCallback(int callback) {
        mKeyBackEventCallback = callback;
    }

    public static void setGLViewIsCloseSoftKeyboardOnTouch(boolean isClose) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        // 该方法用于在点击 Cocos 画布时是否关闭原生的输入键盘
        activity.getGLSurfaceView().setIsCloseSoftKeyboardOnTouch(isClose);
    }

    public static void setGLViewHasFocus() {
        AppActivity context = AppActivity.getInstance();
        if (context == null) {
            return;
        }
        // 让 Cocos 画布获得焦点
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.getGLSurfaceView().requestFocus();
            }
        });
    }

    public static void onPause() {
        if (mKeyboardHeightProvider_t_1 != null) {
            mKeyboardHeightProvider_t_1.setIsPause(true);
        }
    }

    public static void onResume() {
        if (mKeyboardHeightProvider_t_1 != null) {
            mKeyboardHeightProvider_t_1.setIsPause(false);
        }
    }

    public static void onDestroy() {
        if (mKeyboardHeightProvider_t_1 != null) {
            // The field is cleared before close is posted, so a later start builds a new provider.
            // If no activity exists, the provider is dropped without close being called.
            final KeyboardHeightProvider provider = mKeyboardHeightProvider_t_1;
            mKeyboardHeightProvider_t_1 = null;
            AppActivity activity = AppActivity.getInstance();
            if (activity != null) {
                activity.runOnUiThread(provider::close);
            }
        }
        if (mKeyboardHeightProvider_t_2 != null) {
            final KeyboardHeightProvider_t_2 provider_t_2 = mKeyboardHeightProvider_t_2;
            mKeyboardHeightProvider_t_2 = null;
            AppActivity activity = AppActivity.getInstance();
            if (activity != null) {
                activity.runOnUiThread(provider_t_2::close);
            }
        }
    }

    public static void dispatchKeyEvent(KeyEvent key) {
        // Only the back key is forwarded: "38" on press and "39" on release. Both are sent with
        // keepCallback true, as download PROGRESS events are.
        if (mKeyBackEventCallback <= 0) {
            return;
        }
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (key.getAction() == KeyEvent.ACTION_DOWN) {
                JniCallback.callbackToLua(mKeyBackEventCallback, "38", true);
            }
            else if (key.getAction() == KeyEvent.ACTION_UP) {
                JniCallback.callbackToLua(mKeyBackEventCallback, "39", true);
            }
        }
    }
}
