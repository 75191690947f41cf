/*
 * Download event codes, sent to Lua as each callback's type field.
 */
package org.cocos2dx.lua.sdk;

class EventType {
    public static final int PROGRESS = 1;
    public static final int FINISH = 2;
    public static final int CANCEL = 3;
    public static final int FAIL = 4;
}
