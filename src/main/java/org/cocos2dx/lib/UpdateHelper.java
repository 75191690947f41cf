/*
 * Downloads an update APK through the system DownloadManager once storage permission is granted,
 * then finds the downloaded file and opens the package installer for it. downloadApk registers a
 * callback with CallbackHelper under a request code before asking PermissionHelper for permission.
 * When the result arrives, the callback queues the download, saves its id in private
 * SharedPreferences, and reports a fixed status string to Lua through JniCallback. Later calls use
 * the saved id to report progress or to find the finished file. installApk first sends the user to
 * the unknown-sources settings screen on API 26+ when installs are not allowed. Most methods
 * return early with null, empty or -1 when AppActivity.getInstance() is null.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.raldeto.juxingpuke.R;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;

public class UpdateHelper {

    /**
     * 默认的新版本apk名字
     */
    private static final String DEFAULT_APK_NAME = "juxing.apk";

    /** 请求存储权限 **/
    private static final int REQUEST_PERMISSION_STORAGE_CODE = 11260913;
    /** 请求未知来源安装包权限 */
    private static final int UNKNOWN_APP_SOURCES_SETTING_CODE = 465123;

    /**
     * Requested as a pair by both downloadApk and requestUpdateApkVersionName.
     */
    private static final String[] PERMISSION_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 下载新的apk
     * @param url 网络下载地址
     */
    public static void downloadApk(String url) {
        // -1 is passed through unchanged as the callback id to every JniCallback.callbackToLua
        // call in the download flow.
        downloadApk(url, -1);
    }

    /**
     * 下载新的apk
     * 需要**检查存储权限**
     * @param url 网络下载地址
     * @param callBackId 回调lua的id
     */
    public static void downloadApk(final String url, final int callBackId) {
        // The stored file name is worked out again on every call from the current app label (see
        // getDefaultApkName).
        downloadApk(url, callBackId, getDefaultApkName());
    }

    /**
     * 下载新的apk
     * 需要**检查存储权限**
     *
     * @param url          网络下载地址
     * @param callBackId   回调lua的id
     * @param newApkName 新的apk存储名字。
     */
    public static void downloadApk(final String url, final int callBackId, final String newApkName) {
        // A null or empty url is reported to Lua at once, and neither a callback nor a permission
        // request is made.
        if (TextUtils.isEmpty(url)) {
            JniCallback.callbackToLua(callBackId, "DOWNLOAD_TASK_URL_ERROR");
            return;
        }

        // 检查存储权限，权限成功则进行下载apk任务。
        CallbackHelper.addCallback(REQUEST_PERMISSION_STORAGE_CODE, new CallbackHelper.CallBackInterface() {

            @SuppressLint("InlinedApi")
            @Override
            public void callback(int requestPermission, String message) {
                // The result starts as the start error, so a missing activity, a missing download
                // service or any exception while queueing reports DOWNLOAD_TASK_START_ERROR. A
                // message that is neither GRANTED nor DENIED reports it too.
                String result = "DOWNLOAD_TASK_START_ERROR";
                if ("PERMISSION_GRANTED".equalsIgnoreCase(message)) {
                    AppActivity activity = AppActivity.getInstance();
                    if (activity != null) {
                        try {
                            // 先判断有没有
                            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (downloadManager != null) {

                                // getAppName returns null while the activity is finishing, and
                                // then the title comes from a string resource.
                                String downloadTitle = getAppName();
                                if (TextUtils.isEmpty(downloadTitle)) {
                                    downloadTitle = AppActivity.getInstance().getString(R.string.update_apk_downloading_title);
                                }

                                Uri uri = Uri.parse(url);
                                DownloadManager.Request request = new DownloadManager.Request(uri);
                                request.allowScanningByMediaScanner();
                                request.setVisibleInDownloadsUi(true);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setTitle(downloadTitle);
                                request.setDescription(activity.getString(R.string.update_apk_downloading_desc));
                                request.setMimeType("application/vnd.android.package-archive");
                                // 删除旧的缓存文件
                                deleteApkCache(newApkName);
                                // The target is the public Downloads directory under the same name
                                // deleted just above. openInstallApkActivity and
                                // getUpdateApkVersionName rebuild exactly this getSavePath() plus
                                // name path as their fallback.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, newApkName);
                                long downloadId = downloadManager.enqueue(request);
                                // The saved id overwrites any earlier one, so progress and path
                                // queries only ever see the latest download.
                                setDownloadId(downloadId);
                                result = "DOWNLOAD_TASK_START_SUCC";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("PERMISSION_DENIED".equalsIgnoreCase(message)) {
                    result = "DOWNLOAD_TASK_PERMISSION_DENIED";
                }

                // Lua gets exactly one status string for each permission result delivered to this
                // callback.
                JniCallback.callbackToLua(callBackId, result);
            }
        });

        // The callback is registered before the request, so the result for this request code has a
        // handler waiting for it.
        PermissionHelper.requestPermission(PERMISSION_STORAGE, REQUEST_PERMISSION_STORAGE_CODE);
    }

    /**
     * 安装下载的apk
     */
    public static void installApk() {
        // No path is given, so openInstallApkActivity falls back to the last recorded download.
        installApk(AppActivity.getInstance());
    }

    public static void installApk(Context context) {
        // A null path makes openInstallApkActivity look up the file from the saved download id.
        installApk(context, null);
    }

    /**
     * 安装下载的apk
     * @param apkFilePath apk的文件路径
     */
    public static void installApk(String apkFilePath) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            // Without a live activity, nothing is installed and no message is shown.
            return;
        }
        installApk(activity, apkFilePath);
    }

    /**
     * 安装下载的apk
     *
     * @param apkFilePath apk的文件路径
     */
    public static void installApk(final Context context, final String apkFilePath) {

        // 判断 SDK 8.0 版本 && API 26 以上需要添加权限
        // 安装 apk 需要加入权限 REQUEST_INSTALL_PACKAGES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 判断是否有权限安装应用
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            // On API 26+ without install permission, no installer opens now. The callback later
            // calls openInstallApkActivity with the same context and path, whatever message the
            // settings screen returns.
            if (!hasInstallPermission) {
                // 添加回调
                CallbackHelper.addCallback(UNKNOWN_APP_SOURCES_SETTING_CODE, new CallbackHelper.CallBackInterface() {
                    @Override
                    public void callback(int requestPermission, String message) {
                        openInstallApkActivity(context, apkFilePath);
                    }
                });

                // 跳转到系统设置页面
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                    AppActivity activity = AppActivity.getInstance();
                    if (activity != null) {
                        // The request code must match the one the callback was registered under.
                        // If there is no activity, no settings screen opens.
                        activity.startActivityForResult(intent, UNKNOWN_APP_SOURCES_SETTING_CODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning here keeps the installer from opening before the user comes back from
                // the settings screen.
                return;
            }
        }

        // Reached below API 26, or when installs from this app are already allowed.
        openInstallApkActivity(context, apkFilePath);
    }

    /**
     * 去打开apk安装页面
     *
     * @param context     上下文
     * @param apkFilePath apk文件路径（空则使用默认）
     */
    public static void openInstallApkActivity(Context context, String apkFilePath) {
        File apkFile;
        // File lookup order: the explicit path, then the local path of the last successful
        // download, then getSavePath()/getApkName(). For example, an empty path with no successful
        // download gives <Downloads>/<md5>.apk.
        if (TextUtils.isEmpty(apkFilePath)) {
            // 没有自定义apk文件路径，所以取最后一次下载的文件
            String apkFileUrl = getApkPath();
            if (TextUtils.isEmpty(apkFileUrl)) {
                // 格式：[存储路径]/[新的文件名]
                String savePath = getSavePath();
                String newApkName = getApkName();
                apkFile = new File(savePath, newApkName);
            } else {
                apkFile = new File(apkFileUrl);
            }
        } else {
            apkFile = new File(apkFilePath);
        }

        // If the resolved file does not exist, the method does nothing and shows no toast.
        if (apkFile.exists()) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // FLAG_GRANT_READ_URI_PERMISSION; a new task too, since the download receiver's
                // context is not an activity
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority is the package name plus ".fileProvider". getUriForFile only
                // resolves files for a provider registered under exactly that authority.
                data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Before API 24 a plain file URI is passed to the installer.
                data = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            // This becomes true only if one of the two startActivity calls returns without
            // throwing.
            boolean canInstall = false;
            try {
                context.startActivity(intent);
                canInstall = true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // 使用MimeType打开
                    String mimeType = getMimeType(apkFile);
                    // The retry keeps the same URI and flags and only swaps in the type
                    // MimeTypeMap gives for the file's extension.
                    intent.setDataAndType(data, mimeType);
                    context.startActivity(intent);
                    canInstall = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // 无法找到 apk 安装程序
            if (!canInstall) {
                // Shown only when both launch attempts threw.
                Toast.makeText(context, R.string.update_apk_not_found, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * 获取最后一次下载任务ID
     */
    public static long getDownloadId() {
        Context context = AppActivity.getInstance();
        if (context == null) {
            // -1 means either no activity or no download recorded yet. Callers treat both cases as
            // "never downloaded".
            return -1;
        }
        // The "apkDownload" preferences file and the "downloadId" key must match setDownloadId.
        SharedPreferences sp = context.getSharedPreferences("apkDownload", Context.MODE_PRIVATE);
        return sp.getLong("downloadId", -1);
    }

    /**
     * 缓存最后一次下载任务ID
     */
    public static void setDownloadId(long downloadId) {
        Context context = AppActivity.getInstance();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("apkDownload", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("downloadId", downloadId);
        // apply() writes to disk in the background, but the new value is visible at once to
        // getDownloadId in the same process.
        editor.apply();
    }

    public static String getDownloadDesc() {
        int[] msg = queryDownloadInfo();
        // Only a full three-element result is formatted. For example, {1024, 4096, 2} becomes
        // "1024;4096;2", and anything else gives "".
        if (msg != null && 3 == msg.length) {
            return String.format(Locale.getDefault(), "%d;%d;%d", msg[0], msg[1], msg[2]);
        }

        return "";
    }

    /**
     * 查询下载信息
     *
     * @return 返回1：已下载大小<br>
     * 返回2：文件总大小<br>
     * 返回3：下载任务状态。{@link DownloadManager#STATUS_PAUSED}，{@link DownloadManager#STATUS_RUNNING} ....
     */
    public static int[] queryDownloadInfo() {
        Context context = AppActivity.getInstance();
        if (context == null) {
            return null;
        }
        int[] msg = null;
        long downloadId = getDownloadId();
        // No id is saved, so there is nothing to query.
        if (-1 == downloadId) {
            // 没有进行下载过。
            return null;
        }

        // 查询下载结果
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downManager == null) {
                return null;
            }
            c = downManager.query(query);
            if (c != null && c.moveToFirst()) {
                int downloadBytes = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // The status value is one of the DownloadManager STATUS_* constants and is passed
                // on unchanged as the third element.
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                msg = new int[3];
                msg[0] = downloadBytes;
                msg[1] = totalSize;
                msg[2] = status;
            }

        } catch (Exception e) {
            // Any failure while querying leaves msg null, which callers see the same as "no
            // download".
            e.printStackTrace();

        } finally {
            if (c != null) {
                // The cursor is closed on every path that opened one.
                c.close();
            }
        }

        return msg;
    }

    /**
     * 获取下载的 apk 文件路径
     *
     * @return apk 文件路径
     */
    public static String getApkPath() {
        long downloadId = getDownloadId();
        return getApkPathByDownloadId(downloadId);
    }

    /**
     * 根据 downloadId 查询下载的 apk 文件路径
     *
     * @param downloadId 待查询的 downloadId
     * @return apk 文件路径
     */
    public static String getApkPathByDownloadId(long downloadId) {
        // An empty string is the "not found" result for every failure path below.
        String apkFile = "";
        Context context = AppActivity.getInstance();
        if (-1 == downloadId || context == null) {
            // 没有进行下载过。
            return apkFile;
        }

        // 查询下载结果
        DownloadManager.Query query = new DownloadManager.Query();
        // 查询条件ID(downloadId)
        query.setFilterById(downloadId);
        // 查询条件状态(status)
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = null;
        try {
            DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downManager == null) {
                return apkFile;
            }

            c = downManager.query(query);
            if (c != null && c.moveToFirst()) {
                String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (!TextUtils.isEmpty(filename)) {
                    apkFile = Uri.parse(filename).getPath();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return apkFile;
    }

    /**
     * 获取一个文件的 mime 类型
     *
     * @param pathOrUrl 文件路径或 url
     * @return mime 类型
     */
    public static String getMimeType(String pathOrUrl) {
        File file = new File(pathOrUrl);
        return getMimeType(file);
    }

    /**
     * 获取一个文件的 mime 类型
     *
     * @param file 待获取类型的文件
     * @return mime 类型
     */
    public static String getMimeType(File file) {
        String type = "";
        try {
            String name = file.getName();
            // 获取后缀名前的分隔符"."在 name 中的位置。
            int dotIndex = name.lastIndexOf(".");
            // With no dot, lastIndexOf returns -1 and the whole name becomes the extension.
            // "Update.APK" gives "apk" after lowercasing.
            String end = name.substring(dotIndex + 1, name.length()).toLowerCase();
            // 获取文件后缀名对应的 Mime 类型。
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception gives an empty type.
            type = "";
        }

        return type;
    }

    /**
     * 获取下载的 apk 的存储路径。
     *
     * @return apk的存储路径
     */
    public static String getSavePath() {
        try {
            // 获取下载的存储路径
            File savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // On failure an empty string is returned, so callers build the File from the bare
            // name.
            return savePath.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 正在更新的 apk 存储名字
     *
     * @return 新的 apk 存储名字
     */
    public static String getApkName() {
        // Always the same name getDefaultApkName produces, so the download, the delete and the
        // lookup all agree on the file.
        return getDefaultApkName();
    }

    /**
     * 获取安卓版本号
     *
     * @return 安卓版本号
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Request code for the permission step of requestUpdateApkVersionName. It is kept apart from
     * the download code so the two callbacks do not collide.
     */
    private static final int READ_UPDATE_APK_VERSION_NAMER_CODE = 465124;

    /**
     * 请求获取保存到本地的更新文件的版本名字
     *
     * @param callBackId lua 的回调 函数
     */
    public static void requestUpdateApkVersionName(final int callBackId) {
        // 检查存储权限，权限成功则读取本地更新文件的版本名字。
        CallbackHelper.addCallback(READ_UPDATE_APK_VERSION_NAMER_CODE, new CallbackHelper.CallBackInterface() {

            @SuppressLint("InlinedApi")
            @Override
            public void callback(int requestPermission, String message) {
                String result = "";
                // Only a granted result reads the file. Denial or any other message sends "" to
                // Lua.
                if ("PERMISSION_GRANTED".equalsIgnoreCase(message)) {
                    result = getUpdateApkVersionName();
                }
                JniCallback.callbackToLua(callBackId, result);
            }
        });

        // As in downloadApk, the callback is registered before permission is requested.
        PermissionHelper.requestPermission(PERMISSION_STORAGE, READ_UPDATE_APK_VERSION_NAMER_CODE);
    }

    /**
     * 获取保存到本地的更新文件的版本名字
     *
     * @return 版本名字（为空则是获取失败）
     */
    public static String getUpdateApkVersionName() {
        String versionName = "";

        try {
            String savePath = getSavePath();
            String newApkName = getApkName();
            // Only the fallback path is checked here, not the path DownloadManager recorded for
            // the saved id.
            File apkFile = new File(savePath, newApkName);
            if (apkFile.exists()) {
                Context context = AppActivity.getInstance();
                if (context != null) {
                    PackageManager packageManager = context.getPackageManager();
                    // getPackageArchiveInfo returns null for a file it cannot parse as a package,
                    // which leaves the version name "".
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        versionName = packageInfo.versionName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 删除下载的 apk 缓存
     *
     * @param apkName apk 名字
     */
    public static void deleteApkCache(String apkName) {
        if (TextUtils.isEmpty(apkName)) {
            // An empty name falls back to the default name, matching where downloadApk stores the
            // file.
            apkName = getApkName();
        }
        try {
            String savePath = getSavePath();
            File apkFile = new File(savePath, apkName);
            if (apkFile.exists()) {
                // The boolean returned by delete() is not checked, so a failed delete goes
                // unnoticed.
                apkFile.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开下载的activity界面
     */
    public static void openDownloadActivity() {
        AppActivity activity = AppActivity.getInstance();
        // A finishing activity is skipped, so no screen is started from it.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前 app 的名字
     *
     * @return app 的名字
     */
    public static String getAppName() {
        AppActivity activity = AppActivity.getInstance();
        // Null here makes downloadApk use the resource title and makes getDefaultApkName return
        // DEFAULT_APK_NAME.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        String appName = null;
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            CharSequence charSequence = packageManager.getApplicationLabel(applicationInfo);
            // String.valueOf turns a null label into the text "null" rather than null.
            appName = String.valueOf(charSequence);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * 获取默认的新的 apk 存储名字。
     *
     * @return 新的apk存储名字
     */
    @NonNull
    public static String getDefaultApkName() {

        // The label is hashed with MD5 and written as lowercase hex. The 16 digest bytes give 32
        // hex characters plus ".apk".
        String appName = UpdateHelper.getAppName();
        if (!TextUtils.isEmpty(appName)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = digest.digest(appName.getBytes());
                StringBuilder sb = new StringBuilder();
                for (byte aByte : bytes) {
                    // Masking with 0xFF turns a negative byte into 0–255, so byte -1 becomes "ff"
                    // and not "ffffffff".
                    String tmp = Integer.toHexString(0xFF & aByte);
                    // Single-digit values are zero-padded, so byte 5 becomes "05" and every byte
                    // takes exactly two characters.
                    if (tmp.length() == 1) {
                        tmp = "0" + tmp;
                    }
                    sb.append(tmp);
                }
                String filename = sb.toString();
                if (!TextUtils.isEmpty(filename)) {
                    filename += ".apk";
                    return filename;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Used when there is no label or the digest fails.
        return DEFAULT_APK_NAME;
    }

}
