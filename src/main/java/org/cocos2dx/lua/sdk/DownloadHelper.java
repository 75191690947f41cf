/*
 * Queues download requests parsed from JSON and runs them one at a time. addTask appends a
 * TaskInfo and starts the queue when nothing is running. nextTask builds a Task for the head of
 * the queue, and its event listener reports each event to the Lua callback. On a final event from
 * the running task, the listener calls finishAndRunNextTask, which deletes that entry and starts
 * the next. The running entry stays at index 0 of mTaskInfos until it is deleted.
 */
package org.cocos2dx.lua.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lua.JsonReader;
import org.json.JSONObject;

public class DownloadHelper {

    /**
     * Pending tasks in request order; index 0 is the entry mTask runs, if any.
     */
    private static final ArrayList<TaskInfo> mTaskInfos = new ArrayList<>();
    private static Task mTask;

    /**
     * Returns the new task's UUID. When url is missing or empty it reports URL_EMPTY to the
     * callback and returns an empty string instead. Absent optional fields keep the TaskInfo
     * defaults; for example, a progressEventPostInterval of 0 or -1 is ignored, while a timeout of
     * 0 is accepted.
     */
    public static String addTask(String jsonForJavaDownloadMgr, int callback) {
        JSONObject obj = JsonReader.parseJsonText(jsonForJavaDownloadMgr);
        String url = JsonReader.getString(obj, "url");
        if (TextUtils.isEmpty(url)) {
            Func.callbackToLua(callback, ResultType.PARAM_ERROR, CodeType.URL_EMPTY);
            return "";
        }
        String id = UUID.randomUUID().toString();
        TaskInfo taskInfo = new TaskInfo(id, url, callback);
        taskInfo.isIgnoreContentLengthCheck = JsonReader.getBoolean(obj, "isIgnoreContentLengthCheck", false);
        taskInfo.fileSize = JsonReader.getLong(obj, "fileSize", -1);
        taskInfo.md5 = JsonReader.getString(obj, "md5");
        taskInfo.fileSuffixName = JsonReader.getString(obj, "fileSuffixName");
        int value = JsonReader.getInt(obj, "progressEventPostInterval", -1);
        if (value > 0) {
            taskInfo.progressEventPostInterval = value;
        }
        value = JsonReader.getInt(obj, "connectTimeout", -1);
        if (value >= 0) {
            taskInfo.connectTimeout = value;
        }
        value = JsonReader.getInt(obj, "readTimeout", -1);
        if (value >= 0) {
            taskInfo.readTimeout = value;
        }
        // Header entries with an empty key or value are dropped, and headers stays unset when the
        // object is absent.
        JSONObject headers = JsonReader.getObject(obj, "headers");
        if (headers != null) {
            taskInfo.headers = new HashMap<>();
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String headerValue = JsonReader.getString(headers, key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(headerValue)) {
                    taskInfo.headers.put(key, headerValue);
                }
            }
        }

        mTaskInfos.add(taskInfo);
        // Starts only when idle; otherwise the new entry waits its turn in the queue.
        if (mTask == null) {
            nextTask();
        }
        return id;
    }

    public static void cancelTask(String taskId) {
        // Removes the entry whether it is queued or running, so the running one must be cancelled
        // separately below.
        deleteTask(taskId);
        if (mTask != null && taskId.compareTo(mTask.id()) == 0) {
            mTask.cancel();
            mTask = null;
            nextTask();
        }
    }

    /**
     * Matches by suffix, so any task whose url ends with the given string is dropped; for example,
     * "a.zip" matches both "cdn/a.zip" and "pack/data.zip". The loop counts down so that each
     * removal does not shift indexes still to be visited.
     */
    public static void cancelByUrl(String url) {
        for (int i = mTaskInfos.size() - 1; i >= 0; i--) {
            if (mTaskInfos.get(i).url.endsWith(url)) {
                mTaskInfos.remove(i);
            }
        }
        if (mTask != null && mTask.url().endsWith(url)) {
            mTask.cancel();
            mTask = null;
            nextTask();
        }
    }

    /**
     * Starts the head entry without removing it; only finishAndRunNextTask or a cancel deletes it.
     */
    public static void nextTask() {
        if (mTaskInfos.size() > 0) {
            TaskInfo taskInfo = mTaskInfos.get(0);
            // total and cache are omitted when negative, and filePath is added only on FINISH.
            // Only PROGRESS keeps the Lua callback; any other event is final, and advances the
            // queue when it comes from the running task.
            mTask = new Task(taskInfo, (info, type, total, cache) -> {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("id", info.id);
                data.put("url", info.url);
                data.put("type", type);
                if (total >= 0) {
                    data.put("total", total);
                }
                if (cache >= 0) {
                    data.put("cache", cache);
                }
                if (type == EventType.FINISH) {
                    data.put("filePath", Func.getFullPathForFileName(info));
                }
                Func.callbackToLua(info.callback, ResultType.PROGRESSING, data, type == EventType.PROGRESS);

                // A cancelled task ends after the next one has started.
                if (type != EventType.PROGRESS && mTask != null && info.id.equals(mTask.id())) {
                    finishAndRunNextTask();
                }
            });
            mTask.start();
        }
        else {
            mTask = null;
        }
    }

    /**
     * Deletes the running entry by its id, then starts whatever entry is now first, or clears
     * mTask when none is left.
     */
    public static void finishAndRunNextTask() {
        if (mTask != null) {
            deleteTask(mTask.id());
            mTask = null;
        }
        nextTask();
    }

    /**
     * Removes at most one entry: the first one with a matching id.
     */
    public static void deleteTask(String taskId) {
        for (int i=0; i<mTaskInfos.size(); i++) {
            if (taskId.compareTo(mTaskInfos.get(i).id) == 0) {
                mTaskInfos.remove(i);
                break;
            }
        }
    }
}
