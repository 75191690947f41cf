/*
 * Keeps one static map from an integer flag to a listener, so work that finishes later, such as a
 * permission or activity result, can reach its listener by flag with a string or an Intent.
 * Registering a flag replaces any earlier listener for it. postEvent looks the flag up, drops
 * one-time entries before invoking them, and does nothing for an unknown flag.
 */
package org.cocos2dx.lib;

import android.content.Intent;

import java.util.HashMap;

public class CallbackHelper {
    public static final int CALLBACK_STRATEGY_ONLY_ONE_TIMES = 1;
    public static final int CALLBACK_STRATEGY_REMOVE_BY_USER = 2;
    /**
     * Keyed by flag, so at most one listener exists per flag; a second addCallback with the same
     * flag overwrites the first.
     */
    public static HashMap<Integer, CallBack> mCallbacks = new HashMap<>();

    public static void addCallback(int flag, CallBackInterface callback) {
        // A one-time registration: the entry is dropped on the first event.
        addCallback(flag, callback, CALLBACK_STRATEGY_ONLY_ONE_TIMES);
    }

    public static void addCallback(int flag, CallBackInterface callback, int strategy) {
        CallBack callBack = new CallBack(flag, callback, strategy);
        mCallbacks.put(flag, callBack);
    }

    public static void removeCallback(int flag) {
        mCallbacks.remove(flag);
    }

    public static void postEvent(int flag, String message) {
        CallBack callBack = mCallbacks.get(flag);
        if (callBack != null) {
            // The entry is removed before the listener runs, so a listener that registers the same
            // flag again from inside its callback keeps the new registration.
            if (CALLBACK_STRATEGY_ONLY_ONE_TIMES == callBack.mStrategyType) {
                removeCallback(flag);
            }
            if (callBack.mCallBackInterface != null) {
                callBack.mCallBackInterface.callback(flag, message);
            }
        }
    }

    public static void postEvent(int flag, int requestCode, Intent data) {
        CallBack callBack = mCallbacks.get(flag);
        if (callBack != null) {
            if (CALLBACK_STRATEGY_ONLY_ONE_TIMES == callBack.mStrategyType) {
                removeCallback(flag);
            }
            // Only listeners that implement IntentCallBackInterface get the Intent; others are
            // skipped, though a one-time entry is still removed.
            if (callBack.mCallBackInterface instanceof IntentCallBackInterface) {
                ((IntentCallBackInterface) callBack.mCallBackInterface).callback(flag, requestCode, data);
            }
        }
    }

    public static class CallBack {
        public int mFlag;
        public CallBackInterface mCallBackInterface;
        public int mStrategyType;

        public CallBack(int flag, CallBackInterface callbackInterface, int strategyType) {
            mFlag = flag;
            mCallBackInterface = callbackInterface;
            mStrategyType = strategyType;
        }
    }

    public interface CallBackInterface {
        void callback(int flag, String data);
    }

    public interface IntentCallBackInterface extends CallBackInterface {
        void callback(int flag, int requestCode, Intent data);
    }
}
