/*
 * Resolves the local file path for a download task and checks whether a file already there is
 * usable. It also wraps results into the JSON string sent to Lua callbacks. getStatus relies on
 * getFullPathForFileName, which memoises the md5-based base path for each url in mNameCache.
 */
package org.cocos2dx.lua.sdk;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.FileUtils;
import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

class Func {

    /**
     * Maps each url to its base path without suffix; an entry is filled on first lookup and never
     * cleared.
     */
    private static final Map<String, String> mNameCache = new HashMap<>();

    public static String getFullPathForFileName(TaskInfo taskInfo) {
        String filePath;
        if (mNameCache.containsKey(taskInfo.url)) {
            filePath = null;
            try {
                filePath = mNameCache.get(taskInfo.url);
            }
            catch (Exception e) {
                // 读取缓存失败时忽略，路径保持为 null
            }
        }
        else {
            filePath = FileUtils.getTextMd5Path(taskInfo.url);
            mNameCache.put(taskInfo.url, filePath);
        }
        // The suffix is appended on every call and never cached, so tasks for one url with
        // different suffixes get different paths, such as base + ".zip".
        if (!TextUtils.isEmpty(taskInfo.fileSuffixName)) {
            filePath += taskInfo.fileSuffixName;
        }
        return filePath;
    }

    /**
     * Returns CACHE_FINISH when the file exists, is non-empty and passes the checks. Returns
     * INVALID when it reaches fileSize but the md5 differs. Otherwise returns NONE: missing, empty,
     * smaller than fileSize, or no fileSize and no matching md5.
     */
    public static int getStatus(TaskInfo taskInfo) {
        String fileName = getFullPathForFileName(taskInfo);
        File file = new File(fileName);
        if (file.exists() && file.length() > 0) {
            if (taskInfo.fileSize > 0) {
                // A file at least fileSize long passes the size check. For example, with fileSize
                // 100, a file of 120 bytes goes on to the md5 check, while one of 80 bytes falls
                // through to NONE.
                if (taskInfo.fileSize <= file.length()) {
                    if (TextUtils.isEmpty(taskInfo.md5)) {
                        return Status.CACHE_FINISH;
                    }
                    else {
                        String md5 = FileUtils.getFileMD5(fileName);
                        if (md5 != null && taskInfo.md5.compareTo(md5) == 0) {
                            return Status.CACHE_FINISH;
                        }
                        else {
                            return Status.INVALID;
                        }
                    }
                }
            }
            else {
                if (!TextUtils.isEmpty(taskInfo.md5)) {
                    String md5 = FileUtils.getFileMD5(fileName);
                    if (md5 != null && taskInfo.md5.compareTo(md5) == 0) {
                        return Status.CACHE_FINISH;
                    }
                }
            }
        }
        return Status.NONE;
    }

    public static void callbackToLua(int handler, String result, Object code) {
        callbackToLua(handler, result, code, false);
    }

    /**
     * A handler of zero or below means no callback was given, so nothing is sent. Otherwise result
     * and code are wrapped in a JSON object under the keys result and code, and keepCallback is
     * forwarded unchanged.
     */
    public static void callbackToLua(int handler, String result, Object code, boolean keepCallback) {
        if (handler <= 0) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        map.put("code", code);
        JSONObject obj = new JSONObject(map);
        JniCallback.callbackToLua(handler, obj.toString(), keepCallback);
    }
}
