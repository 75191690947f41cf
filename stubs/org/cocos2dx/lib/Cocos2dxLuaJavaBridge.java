/*
 * Stand-in for the Cocos2d-x engine's Lua bridge and the Lua side behind it (the engine and the
 * game's scripts are not served anywhere). Whatever reaches Lua is printed as
 * "Lua <function id or global name> <- <value>" and kept in RECEIVED; it answers nothing.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
    /** What Lua received, in order: {function id or global name, value}. */
    public static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        toLua(String.valueOf(luaFunctionId), value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return 0;
    }

    static void toLua(String target, String value) {
        System.out.println("Lua " + target + " <- " + value);
        RECEIVED.add(new String[]{target, value});
    }
}
