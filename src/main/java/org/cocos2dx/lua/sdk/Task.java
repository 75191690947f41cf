/*
 * Downloads one URL into a cache file on its own thread and resumes from the bytes the file
 * already holds. run checks Func.getStatus first: a finished cache reports FINISH at once, an
 * INVALID file is removed and fetched again, and anything else is fetched. The download sends a
 * Range request from the current file length, writes chunks through a RandomAccessFile and sends
 * PROGRESS at most once per progressEventPostInterval ms. After cleanup the status is checked
 * again to report FINISH, CANCEL or FAIL through the Callback, while cancel only sets a flag the
 * read loop checks.
 */
package org.cocos2dx.lua.sdk;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.lib.FileUtils;

class Task extends Thread {

    private final TaskInfo mInfo;

    private final Callback mCallback;

    /**
     * Volatile so a cancel() from another thread is seen by the read loop, which stops only after
     * the chunk it is writing.
     */
    volatile boolean mIsCancel = false;

    public Task(TaskInfo info, Callback callback) {
        mInfo = info;
        mCallback = callback;
    }

    public String id() {
        return mInfo.id;
    }

    public String url() {
        return mInfo.url;
    }

    public void cancel() {
        mIsCancel = true;
    }

    // 事件码: 1 进度, 2 完成, 3 取消, 4 失败
    private void onProgress_(long fileSize, long cacheSize) {
        mCallback.onProgress(mInfo, EventType.PROGRESS, fileSize, cacheSize);
    }

    private void onFinish_() {
        mCallback.onProgress(mInfo, EventType.FINISH, -1, -1);
    }

    private void onCancel_() {
        mCallback.onProgress(mInfo, EventType.CANCEL, -1, -1);
    }

    private void onFail_() {
        mCallback.onProgress(mInfo, EventType.FAIL, -1, -1);
    }

    private void startDownload_() {
        InputStream is = null;
        HttpURLConnection conn = null;
        RandomAccessFile fileAccessor = null;
        try {
            URL url = new URL(mInfo.url);
            conn = (HttpURLConnection) url.openConnection();
            // Negative timeouts keep HttpURLConnection's defaults; TaskInfo defaults to 15000 ms
            // to connect and -1 to read.
            if (mInfo.connectTimeout >= 0) {
                conn.setConnectTimeout(mInfo.connectTimeout);
            }
            if (mInfo.readTimeout >= 0) {
                conn.setReadTimeout(mInfo.readTimeout);
            }
            conn.setRequestMethod("GET");
            // Identity encoding keeps the body uncompressed, so content length and Range offsets
            // count raw file bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("accept", "*/*");
            if (mInfo.headers != null) {
                for (Map.Entry<String, String> entry : mInfo.headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            String saveFile = Func.getFullPathForFileName(mInfo);
            long baseRead = 0;
            File file = new File(saveFile);
            // File.length() is 0 for a file that does not exist, so a fresh download sends no
            // Range header.
            baseRead = file.length();
            fileAccessor = new RandomAccessFile(file, "rwd");
            if (baseRead > 0) {
                fileAccessor.seek(baseRead);
                // E.g. with 10240 bytes cached this sends bytes=10240- and writes from that
                // offset, so a 206 reply continues the file.
                conn.setRequestProperty("Range", "bytes=" + baseRead + "-");
            }

            long nextProgressTime = -1;

            // getContentLength opens the connection, so every request property must already be set
            // by this point.
            long contentLen = conn.getContentLength();
            int code = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                // A plain 200 is the whole file, even to a ranged request: it replaces what is
                // cached instead of being appended to it.
                baseRead = 0;
                fileAccessor.setLength(0);
            }
            // Filled only when the size is unknown; for a 206 the remaining length is added to the
            // cached bytes, e.g. 10240 + 5000 = 15240.
            if (mInfo.fileSize <= 0 && contentLen >= 0) {
                mInfo.fileSize = baseRead + contentLen;
            }
            // A zero or unknown (-1) length skips reading unless isIgnoreContentLengthCheck is
            // set; only 200 and 206 bodies are written.
            if (contentLen > 0 || mInfo.isIgnoreContentLengthCheck) {
                is = conn.getInputStream();
                if (HttpURLConnection.HTTP_OK == code ||
                        HttpURLConnection.HTTP_PARTIAL == code
                ) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fileAccessor.write(buffer, 0, count);
                        // Checked after the write, so a cancelled download keeps its last chunk
                        // for a later resume.
                        if (mIsCancel) {
                            break;
                        }
                        long curTime = System.currentTimeMillis();
                        // nextProgressTime starts at -1 so the first chunk always reports; each
                        // report passes the file's current length as cacheSize.
                        if (nextProgressTime < curTime) {
                            onProgress_(mInfo.fileSize, fileAccessor.length());
                            nextProgressTime = curTime + mInfo.progressEventPostInterval;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close failures are ignored so the final status check below still runs.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (fileAccessor != null) {
                try {
                    fileAccessor.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The outcome comes from the file status, not from exceptions: a complete cache reports
        // FINISH even after an exception, and otherwise the cancel flag chooses CANCEL over FAIL.
        if (Func.getStatus(mInfo) == Status.CACHE_FINISH) {
            onFinish_();
        } else {
            if (mIsCancel) {
                onCancel_();
            } else {
                onFail_();
            }
        }
    }

    @Override
    public void run() {
        // Already cached files finish without a request; an INVALID file is deleted and downloaded
        // afresh.
        int status = Func.getStatus(mInfo);
        if (status == Status.CACHE_FINISH) {
            onFinish_();
        } else if (status != Status.INVALID) {
            startDownload_();
        } else {
            FileUtils.remove(Func.getFullPathForFileName(mInfo));
            startDownload_();
        }
    }

    /**
     * Gets every event of a task on the task's own thread; the sizes are -1 for all events except
     * PROGRESS.
     */
    interface Callback {
        void onProgress(TaskInfo info, int eventCode, long fileSize, long cacheSize);
    }
}
