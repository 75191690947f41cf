/*
 * Integer cache states that Task compares with Func.getStatus to decide whether to download.
 */
package org.cocos2dx.lua.sdk;

class Status {
    public static final int NONE = 0;
    public static final int CACHE_FINISH = 1;
    // 无效文件
    public static final int INVALID = 2;
}
