/*
 * Picks an image for a Lua caller from the gallery or the camera, then either returns its path,
 * with an optional thumbnail, or passes it to a square crop and returns the cropped icon.
 * pickImage and pickAndCropIcon store the task type, parsed JSON options and Lua callback in
 * static fields, then start an activity after registering mCallbackInterface under that activity's
 * request code. When Callback.postEvent delivers the result, mCallbackInterface dispatches it by
 * request code to a handle*Result method, which reports to Lua through Callback.toScript. The
 * state is static, so a second pick started before the first ends replaces its callback and task
 * type.
 */
package org.cocos2dx.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JsonReader;
import org.json.JSONObject;

public class FilePicker {
  private enum TaskType {
    PICK_IMAGE,
    PICK_AND_CROP_ICON,
  }

  /**
   * Decides, once a picked image is ready, whether its path goes back to Lua or on to the crop
   * screen.
   */
  private static TaskType mTaskType = TaskType.PICK_IMAGE;
  private static JSONObject mJsonImagePick = null;
  private static JSONObject mJsonPickAndCropIcon = null;
  /**
   * -1 means no Lua listener, in which case every report below sends nothing.
   */
  private static int mLuaCallback = -1;
  /**
   * file: URI of the temporary file the camera writes into; only its path is read after capture.
   */
  private static Uri mPendingCameraMediaUri = null;

  private static void _onParamError() {
    Callback.toScript(mLuaCallback, ResultCode.PARAM_ERROR);
  }

  private static void _onPermissionDenied() {
    Callback.toScript(mLuaCallback, ResultCode.PERMISSION_DENIED);
  }

  private static void _onUserCancel() {
    Callback.toScript(mLuaCallback, ResultCode.USER_CANCEL);
  }

  private static void _onTaskError() {
    Callback.toScript(mLuaCallback, ResultCode.ERROR);
  }

  /**
   * An empty string leaves the options null; a malformed JSON string throws and is reported as
   * PARAM_ERROR.
   */
  public static void pickImage(String jsonParam, int luaCallback) {
    mTaskType = TaskType.PICK_IMAGE;
    mLuaCallback = luaCallback;
    try {
      if (TextUtils.isEmpty(jsonParam)) {
        mJsonImagePick = null;
      } else {
        mJsonImagePick = new JSONObject(jsonParam);
      }
      if (JsonReader.getBoolean(mJsonImagePick, "isFromCamera")) {
        takeImageWithCamera();
      } else {
        launchPickImageFromGalleryIntent();
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      _onParamError();
    }
  }

  /**
   * Same flow as pickImage; the options also supply "width", the crop output size.
   */
  public static void pickAndCropIcon(String jsonParam, int luaCallback) {
    mTaskType = TaskType.PICK_AND_CROP_ICON;
    mLuaCallback = luaCallback;
    try {
      if (TextUtils.isEmpty(jsonParam)) {
        mJsonPickAndCropIcon = null;
      } else {
        mJsonPickAndCropIcon = new JSONObject(jsonParam);
      }
      if (JsonReader.getBoolean(mJsonPickAndCropIcon, "isFromCamera")) {
        takeImageWithCamera();
      } else {
        launchPickImageFromGalleryIntent();
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      _onParamError();
    }
  }

  /**
   * The picked URI is resolved by Album.getPathFromUri into ContentValues whose "v2" names a file
   * in the cache directory; any result other than RESULT_OK counts as a user cancel.
   */
  public static void handleChooseImageResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      ContentValues mediaParams = Album.getPathFromUri(GlobalVar.gActivity, data.getData(), true);
      handleImageResult(mediaParams, false);
    } else {
      _onUserCancel();
    }
  }

  public static void handleCaptureImageResult(int resultCode) {
    if (resultCode == Activity.RESULT_OK) {
      String path = "";
      if (null != mPendingCameraMediaUri) {
        path = mPendingCameraMediaUri.getPath();
      }
      // The scan adds the photo to the media store; its completion callback receives the scanned
      // path and finishes the task.
      MediaScannerConnection.scanFile(
          GlobalVar.gActivity,
          new String[] {path},
          null,
          (imagePath, imageUri) -> {
            String bestMediaPath = imagePath;
            // Only a plain pick is compressed; when compression gives a new file, the original
            // photo is deleted and the new one used. A crop task gets the uncompressed photo.
            if (mTaskType == TaskType.PICK_IMAGE) {
              String compressedImagePath =
                  Album.compress(bestMediaPath, 100, -1, -1, true);
              if (null != compressedImagePath) {
                FileUtils.remove(bestMediaPath);
                bestMediaPath = compressedImagePath;
              }
            }
            File file = new File(bestMediaPath);
            // Builds the same "v2" (name) and "v3" (size) keys a gallery result has, so
            // handleImageResult treats both alike; the name is later joined to the cache directory
            // by FileUtils.getPath.
            ContentValues localCache = new ContentValues();
            localCache.put("v2", file.getName());
            localCache.put("v3", file.length());
            handleImageResult(localCache, true);
          });
    } else {
      _onUserCancel();
    }
  }

  private static void handleImageResult(final ContentValues mediaParams, boolean isFromCamera) {
    // Results without v2 (the pick could not be read or copied) are reported as ERROR.
    if (null != mediaParams && mediaParams.containsKey("v2")) {
      String path = FileUtils.getPath(mediaParams.getAsString("v2"));
      if (mTaskType == TaskType.PICK_IMAGE) {
        HashMap<String, String> dataToJS = new HashMap<>();
        // A cached thumbnail named by "v4" is reused only while its file exists and its length
        // still equals "v5"; otherwise one is generated (250x250 unless thumbWidth/thumbHeight are
        // given) and recorded in v4/v5 with isChange set.
        if (JsonReader.getBoolean(mJsonImagePick, "isGenThumb")) {
          String thumbName = mediaParams.containsKey("v4") ? mediaParams.getAsString("v4") : null;
          String thumbPath = null;
          if (null != thumbName && !thumbName.isEmpty()) {
            File file = new File(FileUtils.getCacheDir(), thumbName);
            if (file.exists() && mediaParams.getAsLong("v5") == file.length()) {
              thumbPath = file.getAbsolutePath();
            }
          }
          if (null == thumbPath) {
            thumbPath =
                Album.getImageThumbPath(
                    path,
                    JsonReader.getInt(mJsonImagePick, "thumbWidth", 250),
                    JsonReader.getInt(mJsonImagePick, "thumbHeight", 250));
            if (null != thumbPath) {
              File file = new File(thumbPath);
              mediaParams.put("isChange", true);
              mediaParams.put("v4", file.getName());
              mediaParams.put("v5", file.length());
            }
          }
          dataToJS.put("thumbPath", thumbPath);
        }
        // Camera results never reach the album cache; a gallery result is stored only when its
        // thumbnail entry changed, and isChange is removed first so the flag itself is not saved.
        if (!isFromCamera
            && mediaParams.containsKey("isChange")
            && mediaParams.getAsBoolean("isChange")) {
          mediaParams.remove("isChange");
          Album.setCache(mediaParams);
        }
        dataToJS.put("path", path);
        // The map holds "path" and, with isGenThumb, "thumbPath", which is null when no thumbnail
        // could be made.
        Callback.toScript(mLuaCallback, ResultCode.SUCC, dataToJS);
      } else if (mTaskType == TaskType.PICK_AND_CROP_ICON) {
        // A crop task reports nothing here; its result comes later through handleCropResult.
        launchCropIconIntent(path);
      }
    } else {
      _onTaskError();
    }
  }

  /**
   * The crop output is compressed to a square of the requested width (250 by default); if
   * compression gives an empty path, the uncompressed crop is returned.
   */
  public static void handleCropResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      Uri uri = UCrop.getOutput(data);
      String targetPath = FileUtils.getPathFromUri(GlobalVar.gActivity, uri);
      int iconSize = JsonReader.getInt(mJsonPickAndCropIcon, "width", 250);
      String compressedFilePath = Album.compressIcon(targetPath, iconSize, iconSize);
      if (TextUtils.isEmpty(compressedFilePath)) {
        compressedFilePath = targetPath;
      }
      HashMap<String, String> dataToJS = new HashMap<>();
      dataToJS.put("path", compressedFilePath);
      Callback.toScript(mLuaCallback, ResultCode.SUCC, dataToJS);
    } else {
      _onUserCancel();
    }
  }

  private static void launchPickImageFromGalleryIntent() {
    Activity activity = GlobalVar.gActivity;
    if (null != activity) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      // The handler is registered before the activity starts, so the result always finds it.
      Callback.addCallback(RequestCode.PICKFILE_IMAGE_FROM_GALLERY, mCallbackInterface);
      activity.startActivityForResult(intent, RequestCode.PICKFILE_IMAGE_FROM_GALLERY);
    } else {
      _onTaskError();
    }
  }

  private static void launchTakeImageWithCameraIntent() {
    Activity activity = GlobalVar.gActivity;
    if (null != activity) {
      // FileProvider needs this authority to match a provider declared in the app manifest.
      String authority = activity.getPackageName() + ".fileProvider";
      Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File file = FileUtils.createTemporaryWritableFile(".jpg");
      if (null != file) {
        // The file: URI is kept for this app's own use, while the camera app is given a
        // FileProvider content URI with granted access.
        mPendingCameraMediaUri = Uri.parse("file:" + file.getAbsolutePath());
        Uri fileUri = FileProvider.getUriForFile(activity, authority, file);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        Permission.grantUriPermissions(activity, captureIntent, fileUri);
        try {
          Callback.addCallback(RequestCode.PICKFILE_IMAGE_FROM_CAMERA, mCallbackInterface);
          activity.startActivityForResult(captureIntent, RequestCode.PICKFILE_IMAGE_FROM_CAMERA);
        } catch (Exception e) {
          e.printStackTrace(System.err);
          _onTaskError();
          try {
            file.delete();
          } catch (SecurityException se) {
            se.printStackTrace(System.err);
          }
        }
      } else {
        _onTaskError();
      }
    } else {
      _onTaskError();
    }
  }

  private static void takeImageWithCamera() {
    AppActivity activity = GlobalVar.gActivity;
    if (null != activity) {
      // Permission is requested only when the device needs it and it is not yet granted; otherwise
      // the camera starts at once.
      if (Permission.needRequestCameraPermission(activity)
          && !Permission.isPermissionGranted(activity, Manifest.permission.CAMERA)) {
        // The permission answer comes back as a string through the PERMISSION_CAMERA callback.
        Callback.addCallback(RequestCode.PERMISSION_CAMERA, mCallbackInterface);
        Permission.askForPermission(activity, Manifest.permission.CAMERA, RequestCode.PERMISSION_CAMERA);
      } else {
        launchTakeImageWithCameraIntent();
      }
    } else {
      _onTaskError();
    }
  }

  private static void launchCropIconIntent(String originPath) {
    Activity activity = GlobalVar.gActivity;
    if (null != activity) {
      // The crop is fixed to a 1:1 aspect and JPEG at quality 100.
      UCrop.Options options = new UCrop.Options();
      options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
      options.setCompressionQuality(100);
      options.setAspectRatioOptions(-1);
      options.withAspectRatio(1f, 1f);
      try {
        File cacheDir = FileUtils.getCacheDir();
        // The output name is fixed, so each crop overwrites the previous crop_icon.jpg in the
        // cache directory.
        File croppedFile = new File(cacheDir, "crop_icon.jpg");
        UCrop uCrop =
            UCrop.of(Uri.fromFile(new File(originPath)), Uri.fromFile(croppedFile))
                .withOptions(options);
        Callback.addCallback(RequestCode.PICKFILE_IMAGE_CROP, mCallbackInterface);
        activity.startActivityForResult(uCrop.getIntent(activity), RequestCode.PICKFILE_IMAGE_CROP);
      } catch (Exception e) {
        e.printStackTrace(System.err);
        _onTaskError();
      }
    } else {
      _onTaskError();
    }
  }

  /**
   * One instance serves all four request codes: activity results are routed by request code, and
   * the string form only handles the camera permission answer; other codes are ignored.
   */
  private static final Callback.IntentCallBackInterface mCallbackInterface =
      new Callback.IntentCallBackInterface() {
        @Override
        public void callback(int cmd, int result, Intent data) {
          switch (cmd) {
            case RequestCode.PICKFILE_IMAGE_FROM_GALLERY:
              FilePicker.handleChooseImageResult(result, data);
              break;
            case RequestCode.PICKFILE_IMAGE_FROM_CAMERA:
              FilePicker.handleCaptureImageResult(result);
              break;
            case RequestCode.PICKFILE_IMAGE_CROP:
              FilePicker.handleCropResult(result, data);
              break;
          }
        }

        @Override
        public void callback(int cmd, final String result) {
          if (cmd == RequestCode.PERMISSION_CAMERA) {
            // The permission flag is compared without regard to case; any other answer reports
            // PERMISSION_DENIED.
            if (Permission.PERMISSION_FLAG_GRANTED.equalsIgnoreCase(result)) {
              FilePicker.launchTakeImageWithCameraIntent();
            } else {
              FilePicker._onPermissionDenied();
            }
          }
        }
      };
}
