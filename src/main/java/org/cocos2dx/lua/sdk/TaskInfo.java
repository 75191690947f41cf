/*
 * Per-download settings read by Task: id, url and callback are fixed, while Task fills in fileSize
 * from the response length when it is unknown.
 */
package org.cocos2dx.lua.sdk;

import java.util.Map;

class TaskInfo {

    final String id;
    final String url;
    final int callback;

    boolean isIgnoreContentLengthCheck = false;
    long fileSize = -1;
    String md5 = null;
    String fileSuffixName = null;

    int progressEventPostInterval = 1000;
    int connectTimeout = 15000;
    int readTimeout = -1;
    Map<String, String> headers = null;

    public TaskInfo(String id, String url, int callback) {
        this.id = id;
        this.callback = callback;
        this.url = url;
    }
}
