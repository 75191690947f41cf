/*
 * Stand-in for the game's native library: the bodies of JniCallback's native methods, given
 * under Robolectric as a shadow (registered in robolectric.properties). Each call reaches the
 * Lua side of the bridge stand-in under its global callback name.
 */
package org.cocos2dx.lib;

import org.cocos2dx.lua.JniCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniCallback.class)
public class ShadowJniCallback {
    @Implementation
    protected static void luaGlobalCallback(String params) {
        Cocos2dxLuaJavaBridge.toLua("luaGlobalCallback", params);
    }

    @Implementation
    protected static void luaGlobalCallbackString(String group, String params) {
        Cocos2dxLuaJavaBridge.toLua(group, params);
    }

    @Implementation
    protected static void luaGlobalCallbackInt(String group, int params) {
        Cocos2dxLuaJavaBridge.toLua(group, String.valueOf(params));
    }
}
