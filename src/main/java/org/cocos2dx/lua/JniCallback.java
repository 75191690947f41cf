/*
 * Delivers results from Java to Lua by posting each call onto the GL thread of the current
 * AppActivity, and drops the call when no activity instance exists. One overload invokes a Lua
 * function registered by numeric ID through Cocos2dxLuaJavaBridge and may release it afterwards.
 * The group-keyed overloads pass a string or an int through native global callbacks instead.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class JniCallback {
    public static native void luaGlobalCallback(String params);
    public static native void luaGlobalCallbackString(String group, String params);
    public static native void luaGlobalCallbackInt(String group, int params);

    /**
     * The Lua function is released after this single call, so its ID must not be used again.
     */
    public static void callbackToLua(final int luaFunctionID, final String params){
        callbackToLua(luaFunctionID, params, false);
    }

    public static void callbackToLua(final int luaFunctionID, final String params,final boolean bRetain){
        // An ID of -1 is treated as "no callback" and nothing is posted.
        if(-1 == luaFunctionID){return;}
        final AppActivity activity = AppActivity.getInstance();
        if(null != activity){
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionID, params);
                    // The release runs after the call in the same runnable, so the function is
                    // still registered when it is invoked; with bRetain true it stays registered
                    // for later calls.
                    if(!bRetain){
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionID);
                    }
                }
            });
        }
    }

    public static void callbackToLua(final String group, final String params){
        final AppActivity activity = AppActivity.getInstance();
        if(null != activity){
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    luaGlobalCallbackString(group, params);
                }
            });
        }
    }

    public static void callbackToLua(final String group, final int params){
        final AppActivity activity = AppActivity.getInstance();
        if(null != activity){
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    luaGlobalCallbackInt(group, params);
                }
            });
        }
    }
}
