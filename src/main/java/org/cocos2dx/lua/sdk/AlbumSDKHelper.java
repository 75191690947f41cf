/*
 * Bridges Lua calls to the Album gallery picker, the Album camera, the Durban cropper and the
 * MediaStore for saving images, and reports each outcome back through callbackToLua as a JSON
 * object with result and code keys. Flows that need runtime permission first register a handler
 * with CallbackHelper under a flow-specific code, then pass the same code to PermissionHelper, and
 * the handler starts the real work on grant. Album and camera picks feed cropImage, which
 * registers a second handler under CROP_IMAGE_CODE for the cropped file path. init sets the Album
 * configuration, whose MediaLoader draws picker images through Glide.
 */
package org.cocos2dx.lua.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.raldeto.juxingpuke.R;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.AlbumLoader;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.BasicChoiceWrapper;
import com.yanzhenjie.album.util.AlbumUtils;
import com.yanzhenjie.durban.Controller;
import com.yanzhenjie.durban.Durban;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.PermissionHelper;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

public class AlbumSDKHelper {

    /**
     * PERMISSION_GRANTED is matched case-insensitively against the permission result, and
     * PERMISSION_DENIED is both matched and sent to Lua as a result.
     */
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    private static final String FILE_NOT_EXIST = "FILE_NOT_EXIST";

    private static final String SAVE_PIC_SUCCEED = "SAVE_PIC_SUCCEED";
    private static final String SAVE_PIC_ERROR = "SAVE_PIC_ERROR";
    /**
     * Serves as the CallbackHelper key for the save handler and as the code passed to
     * PermissionHelper; each flow uses a distinct code, so their handlers sit under separate keys.
     */
    private static final int FLAG_SAVE_PIC = 5281046;
    /**
     * Storage permissions requested before writing into the gallery.
     */
    private static final String[] SAVE_PICTURE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String SELECT_PIC_FILES_SUCCEED = "SELECT_PIC_FILES_SUCCEED";
    private static final String SELECT_PIC_FILES_CANCEL = "SELECT_PIC_FILES_CANCEL";
    private static final String SELECT_PIC_FILES_ERROR = "SELECT_PIC_FILES_ERROR";
    private static final int SELECT_PIC_FILES_CODE = 81165;

    private static final String CLIP_PHOTO_ALBUM_PIC_CANCEL = "CLIP_PHOTO_ALBUM_PIC_CANCEL";
    private static final String CLIP_PHOTO_ALBUM_PIC_ERROR = "CLIP_PHOTO_ALBUM_PIC_ERROR";
    private static final int CLIP_PHOTO_ALBUM_PIC_CODE = 81166;
    private static final String CLIP_CAMERA_PIC_CANCEL = "CLIP_CAMERA_PIC_CANCEL";
    private static final String CLIP_CAMERA_PIC_ERROR = "CLIP_CAMERA_PIC_ERROR";
    private static final int CLIP_CAMERA_PIC_CODE = 81167;
    /**
     * Camera plus storage; the select, album-clip and camera-clip flows all request this same set.
     */
    private static final String[] TAKE_PICTURE = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String CROP_IMAGE_SUCCEED = "CROP_IMAGE_SUCCEED";
    private static final String CROP_IMAGE_ERROR = "CROP_IMAGE_ERROR";
    /**
     * Used both as the CallbackHelper key and as Durban's request code, which ties the crop result
     * to the handler registered in cropImage.
     */
    private static final int CROP_IMAGE_CODE = 81168;

    /**
     * Latest list returned by the picker in selectPicFiles, replaced on every successful pick.
     */
    private static ArrayList<AlbumFile> mAlbumFiles;

    /**
     * Builds the Album configuration on the current AppActivity with MediaLoader as the image
     * loader.
     */
    public static void init() {
        AppActivity activity = AppActivity.getInstance();
        Album.initialize(AlbumConfig.newBuilder(activity)
                .setAlbumLoader(new MediaLoader())
                .build());
    }

    /**
     * Copies an existing image into the device gallery once storage permission is settled,
     * reporting SAVE_PIC_SUCCEED, SAVE_PIC_ERROR or PERMISSION_DENIED as JSON, or FILE_NOT_EXIST.
     * With no activity it returns without any callback, and a luaCallback of 0 or less gets no
     * report at all.
     */
    public static void savePictureToGallery(final String imgPath, final int luaCallback) {
        final AppActivity activity = AppActivity.getInstance();
        if (null == activity)
            return;
        // The existence check, handler registration and permission request all run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File file = new File(imgPath);
                if (file.exists()) {
                    // Registered before the permission request so the handler is already in place
                    // when PermissionHelper reports back under FLAG_SAVE_PIC.
                    CallbackHelper.addCallback(FLAG_SAVE_PIC, new CallbackHelper.CallBackInterface() {
                        @Override
                        public void callback(int flag, String result) {
                            // Any result other than PERMISSION_GRANTED, in any letter case, is
                            // reported as PERMISSION_DENIED.
                            if (PERMISSION_GRANTED.equalsIgnoreCase(result)) {
                                boolean isSuccess = false;
                                try {
                                    // From Android 10 the image is written through a new
                                    // MediaStore row under DCIM, named after the source file and
                                    // always typed image/jpeg; older versions go through
                                    // insertImage instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q /*29*/) {
                                        ContentResolver resolver = activity.getContentResolver();
                                        String fileName = file.getName();
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                                        Uri imgUrl = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);//插入图片成功，返回uri
                                        if (imgUrl != null) {
                                            // Both streams are closed after the copy; an exception
                                            // here skips isSuccess and ends in SAVE_PIC_ERROR.
                                            try (OutputStream outputStream = resolver.openOutputStream(imgUrl);
                                                 FileInputStream fileInputStream = new FileInputStream(file)) {
                                                FileUtils.copy(fileInputStream, outputStream);
                                            }
                                            isSuccess = true;
                                        }
                                    } else {
                                        // The title is wt_share_ followed by the current time in
                                        // milliseconds; a null return leaves isSuccess false.
                                        String imgUrl = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imgPath, "wt_share_" + System.currentTimeMillis(), null);
                                        if (null != imgUrl) {
                                            // Asks the media scanner to index the new gallery
                                            // entry.
                                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(imgUrl)));
                                            isSuccess = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (isSuccess) {
                                    callbackToLua(luaCallback, SAVE_PIC_SUCCEED, "");
                                } else {
                                    callbackToLua(luaCallback, SAVE_PIC_ERROR, "");
                                }
                            } else {
                                callbackToLua(luaCallback, PERMISSION_DENIED, "");
                            }
                        }
                    });
                    PermissionHelper.requestPermission(SAVE_PICTURE, FLAG_SAVE_PIC);
                } else {
                    // This branch bypasses callbackToLua, so Lua receives FILE_NOT_EXIST as plain
                    // text rather than inside the JSON object the other results use.
                    if (luaCallback > 0)
                        JniCallback.callbackToLua(luaCallback, FILE_NOT_EXIST);
                }
            }
        });
    }

    /**
     * Requests camera and storage permission, then runs selectPicFiles on grant or reports
     * PERMISSION_DENIED; any other permission result produces no callback.
     */
    public static void selectPicFilesWithPermissionRequest(final int picNum, final int colCount, final int luaCallback) {
        CallbackHelper.addCallback(SELECT_PIC_FILES_CODE, new CallbackHelper.CallBackInterface() {
            @Override
            public void callback(int code, String result) {
                if (PERMISSION_GRANTED.equalsIgnoreCase(result))
                    selectPicFiles(picNum, colCount, luaCallback);
                else if (PERMISSION_DENIED.equalsIgnoreCase(result))
                    callbackToLua(luaCallback, PERMISSION_DENIED, "");
            }
        });
        PermissionHelper.requestPermission(TAKE_PICTURE, SELECT_PIC_FILES_CODE);
    }

    /**
     * Opens the gallery picker without a camera entry: single choice when picNum is 1 or less,
     * otherwise multiple choice capped at picNum. A selection is reported as
     * SELECT_PIC_FILES_SUCCEED and closing the picker as SELECT_PIC_FILES_CANCEL; no activity
     * gives SELECT_PIC_FILES_ERROR.
     */
    public static void selectPicFiles(final int picNum, final int colCount, final int luaCallback) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            callbackToLua(luaCallback, SELECT_PIC_FILES_ERROR, "");
            return;
        }
        BasicChoiceWrapper albumWrapper = null;
        if (picNum <= 1) {
            albumWrapper = Album.image(activity).singleChoice();
        } else {
            albumWrapper = Album.image(activity).multipleChoice().selectCount(picNum);
        }

        if (null != albumWrapper) {
            // filterMimeType passes each file's MIME type to mMimeTypeFilter.
            albumWrapper
                    .camera(false)
                    .columnCount(colCount)
                    .filterMimeType(mMimeTypeFilter)
                    .onResult(new Action<ArrayList<AlbumFile>>() {
                        @Override
                        public void onAction(ArrayList<AlbumFile> result) {
                            mAlbumFiles = result;
                            // Builds thumb,path pairs joined by semicolons; two files give
                            // t1,p1;t2,p2, and an empty result sends an empty string.
                            StringBuffer imagesPath = new StringBuffer();
                            for (AlbumFile file : mAlbumFiles) {
                                if (imagesPath.length() > 0)
                                    imagesPath.append(';');
                                imagesPath.append(file.getThumbPath()).append(',').append(file.getPath());
                            }
                            callbackToLua(luaCallback, SELECT_PIC_FILES_SUCCEED, imagesPath.toString());
                        }
                    }).onCancel(new Action<String>() {
                @Override
                public void onAction(String result) {
                    callbackToLua(luaCallback, SELECT_PIC_FILES_CANCEL, "");
                }
            })
                    .start();
        }
    }

    /**
     * Overload for Lua calls without the camera flag, so the picker opens without a camera entry.
     */
    public static void clipPhotoAlbumPicWithPermissionRequest(final int width, final int height, final int colCount, final int luaCallback) {
        clipPhotoAlbumPicWithPermissionRequest(width, height, colCount, luaCallback, false);
    }

    /**
     * Same default as above: no camera entry in the picker.
     */
    public static void clipPhotoAlbumPic(final int width, final int height, final int colCount, final int luaCallback) {
        clipPhotoAlbumPic(width, height, colCount, luaCallback, false);
    }

    /**
     * Requests camera and storage permission, then on grant opens the picker whose pick is
     * cropped; denial reports PERMISSION_DENIED and other results are ignored.
     */
    public static void clipPhotoAlbumPicWithPermissionRequest(final int width, final int height, final int colCount, final int luaCallback, final boolean isHasCamera) {
        CallbackHelper.addCallback(CLIP_PHOTO_ALBUM_PIC_CODE, new CallbackHelper.CallBackInterface() {
            @Override
            public void callback(int code, String result) {
                if (PERMISSION_GRANTED.equalsIgnoreCase(result))
                    clipPhotoAlbumPic(width, height, colCount, luaCallback, isHasCamera);
                else if (PERMISSION_DENIED.equalsIgnoreCase(result))
                    callbackToLua(luaCallback, PERMISSION_DENIED, "");
            }
        });
        PermissionHelper.requestPermission(TAKE_PICTURE, CLIP_PHOTO_ALBUM_PIC_CODE);
    }

    /**
     * Picks one image, optionally offering a camera entry, and hands its path to cropImage, which
     * sends the final report; no activity gives CLIP_PHOTO_ALBUM_PIC_ERROR.
     */
    public static void clipPhotoAlbumPic(final int width, final int height, final int colCount, final int luaCallback, boolean isHasCamera) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            callbackToLua(luaCallback, CLIP_PHOTO_ALBUM_PIC_ERROR, "");
            return;
        }
        Album.image(activity)
                .singleChoice()
                .camera(isHasCamera)
                .columnCount(colCount)
                .filterMimeType(mMimeTypeFilter)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {
                        // An empty result is reported as a cancel with code RESULT, which sets it
                        // apart from a user cancel, whose code is empty.
                        if (result.size() > 0)
                            cropImage(result.get(0).getPath(), width, height, luaCallback);
                        else
                            callbackToLua(luaCallback, CLIP_PHOTO_ALBUM_PIC_CANCEL, "RESULT");
                    }
                }).onCancel(new Action<String>() {
            @Override
            public void onAction(String result) {
                callbackToLua(luaCallback, CLIP_PHOTO_ALBUM_PIC_CANCEL, "");
            }
        }).start();
    }

    /**
     * Same permission pattern as the other flows, leading to clipCameraPic on grant.
     */
    public static void clipCameraPicWithPermissionRequest(final int width, final int height, final int luaCallback) {
        CallbackHelper.addCallback(CLIP_CAMERA_PIC_CODE, new CallbackHelper.CallBackInterface() {
            @Override
            public void callback(int code, String result) {
                if (PERMISSION_GRANTED.equalsIgnoreCase(result))
                    clipCameraPic(width, height, luaCallback);
                else if (PERMISSION_DENIED.equalsIgnoreCase(result))
                    callbackToLua(luaCallback, PERMISSION_DENIED, "");
            }
        });
        PermissionHelper.requestPermission(TAKE_PICTURE, CLIP_CAMERA_PIC_CODE);
    }

    /**
     * Takes a photo with the Album camera into a random JPG path from AlbumUtils and passes the
     * saved path to cropImage; cancelling reports CLIP_CAMERA_PIC_CANCEL.
     */
    public static void clipCameraPic(final int width, final int height, final int luaCallback) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            callbackToLua(luaCallback, CLIP_CAMERA_PIC_ERROR, "");
            return;
        }
        // On API 22 and below, a missing sensor service or light sensor yields
        // CLIP_CAMERA_PIC_ERROR with code UNSUPPORT, and the camera does not open. If the check
        // throws, the error is logged and the camera opens anyway.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sm != null ? sm.getDefaultSensor(Sensor.TYPE_LIGHT) : null;
                if (sensor == null) {
                    callbackToLua(luaCallback, CLIP_CAMERA_PIC_ERROR, "UNSUPPORT");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Album.camera(activity)
                .image()
                .filePath(AlbumUtils.randomJPGPath(activity))
                .onResult(new Action<String>() {
                    @Override
                    public void onAction(String result) {
                        cropImage(result, width, height, luaCallback);
                    }
                }).onCancel(new Action<String>() {
            @Override
            public void onAction(String result) {
                callbackToLua(luaCallback, CLIP_CAMERA_PIC_CANCEL, "");
            }
        }).start();
    }

    /**
     * Opens the Durban cropper on one image and reports the first output path as
     * CROP_IMAGE_SUCCEED. A result other than RESULT_OK gives CROP_IMAGE_ERROR with an empty code,
     * and RESULT_OK with no paths gives code RESULT.
     */
    public static void cropImage(String picPath, final int width, final int height, final int luaCallback) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            callbackToLua(luaCallback, CROP_IMAGE_ERROR, "");
            return;
        }
        CallbackHelper.addCallback(CROP_IMAGE_CODE, new CallbackHelper.IntentCallBackInterface() {
            @Override
            public void callback(int reqCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> pathList = Durban.parseResult(data);
                    if (pathList.size() > 0)
                        callbackToLua(luaCallback, CROP_IMAGE_SUCCEED, pathList.get(0));
                    else
                        callbackToLua(luaCallback, CROP_IMAGE_ERROR, "RESULT");
                } else
                    callbackToLua(luaCallback, CROP_IMAGE_ERROR, "");
            }

            // Left empty: the crop outcome arrives through the Intent form above.
            @Override
            public void callback(int code, String result) {

            }
        });
        // Output lands in the Cocos2d-x writable directory as a square JPEG bounded by width and
        // height; requestCode links the result to the handler registered above.
        Durban.with(activity)
                .title(activity.getString(R.string.crop_image_title))
                    /*
                     * 需要剪切的图片.
                    */
                .inputImagePaths(picPath)
                    /*
                     * 保存文件的路径.
                    */
                .outputDirectory(Cocos2dxHelper.getCocos2dxWritablePath())
                    /*
                     * 图片输出大小.
                     */
                .maxWidthHeight(width, height)
                    /*
                     * 长宽比.
                    */
                .aspectRatio(1, 1)
                    /*
                     * 压缩格式.
                    */
                .compressFormat(Durban.COMPRESS_JPEG)
                    /*
                     * 压缩质量.
                    */
                .compressQuality(90)
                    /*
                     * 手势.
                    */
                .gesture(Durban.GESTURE_ALL)
                    /*
                     * 控制按钮.
                    */
                .controller(Controller.newBuilder()
                        .enable(false)
                        .rotation(true)
                        .rotationTitle(true)
                        .scale(true)
                        .scaleTitle(true)
                        .build())
                .requestCode(CROP_IMAGE_CODE)
                .start();
    }

    /**
     * Image loader Album calls for its pictures; the AlbumFile form simply loads by the file's
     * path.
     */
    public static class MediaLoader implements AlbumLoader {
        @Override
        public void load(ImageView imageView, AlbumFile albumFile) {
            load(imageView, albumFile.getPath());
        }

        @Override
        public void load(ImageView imageView, String url) {
            // The Album placeholder drawable shows while loading and on failure, and the image
            // fades in once loaded.
            Glide.with(imageView.getContext())
                    .load(url)
                    .error(com.yanzhenjie.album.R.drawable.album_placeholder)
                    .placeholder(com.yanzhenjie.album.R.drawable.album_placeholder)
                    .crossFade()
                    .into(imageView);
        }
    }

    /**
     * Returns true only for a MIME type whose text contains octet-stream; a null attribute returns
     * false.
     */
    private static Filter mMimeTypeFilter = new Filter() {
        @Override
        public boolean filter(Object attributes) {
            if (attributes == null)
                return false;
            String mimeType = attributes.toString();
            if (mimeType.contains("octet-stream"))
                return true;
            return false;
        }
    };

    /**
     * Wraps result and code in a JSON object with keys result and code and passes its text to
     * JniCallback; a luaCallback of 0 or less drops the report. For example, CROP_IMAGE_ERROR with
     * code RESULT becomes {"result":"CROP_IMAGE_ERROR","code":"RESULT"}, though the key order is
     * not fixed.
     */
    public static void callbackToLua(int luaCallback, String result, String code) {
        if (luaCallback <= 0)
            return;
        Map<String, String> map = new HashMap<String, String>();
        map.put("result", result);
        map.put("code", code);
        JSONObject json = new JSONObject(map);
        JniCallback.callbackToLua(luaCallback, json.toString());
    }
}
