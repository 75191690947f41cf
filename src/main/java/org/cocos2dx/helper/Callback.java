/*
 * Keeps a static registry that maps integer flags, used as request codes, to handlers, and
 * delivers results to Lua scripts. postEvent looks up the entry for a flag and calls its handler
 * with either a string or an activity result code and Intent. One-shot entries are removed before
 * their handler runs. toScript wraps an event code and optional data as JSON and hands it to a Lua
 * function on the GL thread.
 */
package org.cocos2dx.helper;

import android.content.Intent;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;

public class Callback {
  public static final int CALLBACK_STRATEGY_ONLY_ONE_TIMES = 1;
  public static final int CALLBACK_STRATEGY_REMOVE_BY_USER = 2;

  public interface CallBackInterface {
    void callback(int cbId, final String result);
  }

  public interface IntentCallBackInterface extends CallBackInterface {
    public void callback(int cmd, int result, Intent data);
  }

  /**
   * Keyed by flag; adding a handler under a flag already present replaces the earlier entry.
   */
  public static HashMap<Integer, CallBack> mCallbacks = new HashMap<>();

  public static class CallBack {
    public int mFlag;
    public CallBackInterface mCallBackInterface;
    public int mStrategyType;

    public CallBack(int flag, CallBackInterface callBackInterface, int strategyType) {
      mFlag = flag;
      mCallBackInterface = callBackInterface;
      mStrategyType = strategyType;
    }
  }

  /**
   * Registers with the one-shot strategy, so the entry is dropped at its first delivery.
   */
  public static void addCallback(int flag, CallBackInterface callBackInterface) {
    addCallback(flag, callBackInterface, CALLBACK_STRATEGY_ONLY_ONE_TIMES);
  }

  public static void addCallback(int flag, CallBackInterface callBackInterface, int strategyType) {
    CallBack callBack = new CallBack(flag, callBackInterface, strategyType);
    mCallbacks.put(flag, callBack);
  }

  public static void removeCallback(int flag) {
    mCallbacks.remove(flag);
  }

  public static void postEvent(int flag, final String eventArgs) {
    CallBack callBack = mCallbacks.get(flag);
    if (null != callBack) {
      // Removal comes before the call, so a handler that registers the same flag again keeps its
      // new entry.
      if (CALLBACK_STRATEGY_ONLY_ONE_TIMES == callBack.mStrategyType) {
        removeCallback(flag);
      }
      if (null != callBack.mCallBackInterface) {
        callBack.mCallBackInterface.callback(flag, eventArgs);
      }
    }
  }

  /**
   * Only handlers that implement IntentCallBackInterface receive the result; other handlers are
   * skipped, though a one-shot entry is still removed.
   */
  public static void postEvent(int flag, int resultCode, Intent data) {
    CallBack callBack = mCallbacks.get(flag);
    if (null != callBack) {
      if (CALLBACK_STRATEGY_ONLY_ONE_TIMES == callBack.mStrategyType) {
        removeCallback(flag);
      }
      if (callBack.mCallBackInterface instanceof IntentCallBackInterface) {
        IntentCallBackInterface intentCallBackInterface =
            (IntentCallBackInterface) callBack.mCallBackInterface;
        intentCallBackInterface.callback(flag, resultCode, data);
      }
    }
  }

  public static void toScript(int listener, String eventCode) {
    toScript(listener, eventCode, null);
  }

  public static void toScript(int listener, String eventCode, final Object arg) {
    // -1 stands for "no listener"; it is also FilePicker's initial callback value.
    if (-1 == listener) {
      return;
    }
    HashMap<String, Object> result = new HashMap<>();
    result.put("code", eventCode);
    if (null != arg) {
      result.put("data", arg);
    }
    // With no activity nothing is sent and the Lua function is not released.
    AppActivity activity = AppActivity.getInstance();
    if (null != activity) {
      activity.runOnGLThread(
          () -> {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                listener, new JSONObject(result).toString());
            // The Lua function reference is released right after its one call.
            Cocos2dxLuaJavaBridge.releaseLuaFunction(listener);
          });
    }
  }
}
