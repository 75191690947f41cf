/*
 * Shrinks an image file and saves it as JPEG. It reads only the bounds first, then picks a
 * power-of-two inSampleSize so the decoded bitmap fits the requested size, and can rotate it by
 * its EXIF orientation. It then lowers JPEG quality in steps of 10 until the output is under a
 * size limit or quality drops below zero. The result is written to savePath/saveName.jpg and
 * reported to Lua as JSON with result and code, where code is the absolute path. The shorter
 * overloads default to the current activity's screen size (1080x1920 without one), a 6*1024 KB
 * limit and no rotation.
 */
package org.cocos2dx.lua.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

/**
 * 压缩图片至指定大小。提示：不用的图片bitmap要释放
 * 修改或者调整质量的时候使用了recycle，但回收的是bitmap的图片数据（像素点）并不直接是bitmap本身，看起来像bitmap还在那，实际是一个空壳了。
 */
public class PictureCompressHelper {
    private final static String SUCCESS = "SUCCESS";
    private final static String ERROR = "ERROR";
    private final static String OUT_OF_MEMORY = "OUT_OF_MEMORY";
    /**
     * Upper bound on either requested dimension, shared by all later calls; compress scales both
     * down in proportion when one exceeds it.
     */
    private static int MAX_PIXEL = 4096;

    public static void setMaxPixelValue(int value) {
        MAX_PIXEL = value;
    }

    public static void compress(String imgPath, String saveName, String savePath, int callback) {
        // Starts the quality steps at 100.
        compress(imgPath, saveName, savePath, callback, 100);
    }

    public static void compress(String imgPath, String saveName, String savePath, int callback, int resize) {
        int reqWidth = 1080;
        int reqHeight = 1920;
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            reqWidth = point.x;
            reqHeight = point.y;
        }
        // The resize argument is passed on as the starting JPEG quality, not as a scale factor.
        compress(imgPath, saveName, savePath, callback, resize, reqWidth, reqHeight, 6 * 1024, false);
    }

    public static void compress(String imgPath, String saveName, String savePath, int callback, int resize, int reqWidth, int reqHeight) {
        compress(imgPath, saveName, savePath, callback, resize, reqWidth, reqHeight, 6 * 1024, false);
    }


    /**
     * 在新线程中分步采样压缩
     *
     * @param imgPath    原图片路径
     * @param saveName   (无后缀名)
     * @param savePath   保存文件夹路径
     * @param callback   回调函数KEY
     * @param startScale 起始量化压缩比例
     * @param reqWidth   压缩后图片宽度
     * @param reqHeight  压缩后图片高度
     */
    public static void compressAsyn(final String imgPath, final String saveName, final String savePath, final int callback, final int startScale, int reqWidth, int reqHeight) {
        // Runs the whole compression on a new thread, so the Lua callback is made from that thread
        // rather than the caller's.
        new Thread() {
            @Override
            public void run() {
                compress(imgPath, saveName, savePath, callback, startScale, reqWidth, reqHeight, 6 * 1024, false);
            }
        }.start();
    }

    public static void compressAsyn(final String imgPath, final String saveName, final String savePath, final int callback, final int startScale) {
        int reqWidth = 1080;
        int reqHeight = 1920;
        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            reqWidth = point.x;
            reqHeight = point.y;
        }
        compressAsyn(imgPath, saveName, savePath, callback, startScale, reqWidth, reqHeight);
    }

    /**
     * 分步采样压缩
     *
     * @param imgPath     原图片路径
     * @param saveName    (无后缀名)
     * @param savePath    保存文件夹路径
     * @param callback    回调函数KEY
     * @param quality     起始量化压缩比例
     * @param reqWidth    压缩后图片宽度
     * @param reqHeight   压缩后图片高度
     * @param maxSizeKb   最大质量kb
     * @param isAutoRetat 是否自动旋转
     */
    public static void compress(String imgPath, String saveName, String savePath, int callback, int quality, int reqWidth, int reqHeight, int maxSizeKb, boolean isAutoRetat) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        //后续解码生成bitmap
        options.inJustDecodeBounds = false;
        //按比例换算自动属性,超过上限的值自动换算,
        if (reqWidth > MAX_PIXEL || reqHeight > MAX_PIXEL) {
            // Scales both sides by the smaller ratio, keeping the aspect ratio; e.g. 5000x3000
            // with MAX_PIXEL 4096 gives min(0.8192, 1.365) = 0.8192 and, after int truncation,
            // 4096x2457.
            double sampleSize = Math.min(1.0 * MAX_PIXEL / reqWidth, 1.0 * MAX_PIXEL / reqHeight);
            reqWidth *= sampleSize;
            reqHeight *= sampleSize;
        }
        //处理横图的情况
        if (imgWidth > imgHeight) {
            // Swaps reqWidth and reqHeight in one expression: the sum is taken first, reqWidth
            // then receives reqHeight, and subtracting that leaves the old reqWidth. E.g.
            // 1080x1920 becomes 1920x1080 for a landscape source, so the bound matches the image's
            // orientation.
            reqHeight = reqWidth + reqHeight - (reqWidth = reqHeight);
        }
        int be = 1;//be=1表示不缩放
        // E.g. a 4000x3000 source against 1920x1080: be=2 gives 2000x1500, still too wide; be=4
        // gives 1000x750, which fits, so be=4.
        while (imgWidth / be > reqWidth || imgHeight / be > reqHeight) {//缩放后仍超过要求的尺寸
            be *= 2;//2的整数倍
        }

        options.inSampleSize = be;//设置缩放比例,这个数字越大,图片大小越小.

        Bitmap bitmap_scale = null;//设置了比例的bitmap
        try {
            bitmap_scale = BitmapFactory.decodeFile(imgPath, options);
        } catch (OutOfMemoryError e) {//捕获文件过大时的内存溢出异常
            e.printStackTrace();
            callbackToLua(callback, OUT_OF_MEMORY, "");
            return;
        }
        // A missing file, or one that is not an image, decodes to null.
        if (bitmap_scale == null) {
            callbackToLua(callback, ERROR, "");
            return;
        }
        //自动旋转回正照片
        if (isAutoRetat) {
            // rotatePicByDegree recycles the unrotated bitmap when it makes a new one, so only the
            // returned bitmap may be used afterwards.
            bitmap_scale = rotatePicByDegree(bitmap_scale, getPictureDegree(imgPath));
        }
        // 分步压缩
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The first encode uses quality as given, and each retry clears the stream and drops 10.
        // E.g. starting at 100 it tries 90, 80 … 0 and then stops even if still over maxSizeKb.
        // The size is truncated to whole KB, so 6144.9 KB passes a 6144 limit.
        bitmap_scale.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        int compquality = quality - 10;
        while (stream.toByteArray().length / 1024 > maxSizeKb && compquality >= 0) {
            stream.reset();
            bitmap_scale.compress(Bitmap.CompressFormat.JPEG, compquality, stream);
            compquality -= 10;
        }

        // 开启文件流保存照片,目录为输出文件夹
        String path = saveName + ".jpg";
        // The folder is not created here, so a missing savePath makes the open fail and sends
        // ERROR with this path.
        File file = new File(savePath, path);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            stream.writeTo(fos);
            fos.flush();
            fos.close();
            stream.close();
            Log.e("Bitmap.Size.Compressed：", file.length() / 1024 + "KB");
            callbackToLua(callback, SUCCESS, file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            callbackToLua(callback, ERROR, file.getAbsolutePath());
        }
        // Recycled after either outcome, since the encoded bytes no longer depend on the bitmap.
        bitmapRecycle(bitmap_scale);
    }

    /**
     * 按指定角度顺时针旋转
     *
     * @param bm                原图片
     * @param orientationDegree 旋转角度
     * @return 旋转后的图片，失败时返回原图片
     */
    public static Bitmap rotatePicByDegree(Bitmap bm, final int orientationDegree) {
        Matrix m = new Matrix();
        m.postRotate(orientationDegree);
        Bitmap newBmp = null;
        try {
            // If the rotated copy cannot be allocated, newBmp stays null and the source is
            // returned unchanged and not recycled.
            newBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (newBmp == null) {
            newBmp = bm;
        }
        // createBitmap can return the source itself, so the source is recycled only when a
        // separate bitmap came back.
        if (bm != newBmp) {
            bm.recycle();
        }
        return newBmp;
    }

    /**
     * 获取照片被旋转的orientation
     *
     * @param path 照片路径
     */
    public static int getPictureDegree(String path) {
        // EXIF orientations 90, 180 and 270 map to those degrees; any other value, including the
        // flipped ones, or a read failure gives 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }


    /**
     * 将bitmap保存到文件夹下
     */
    public static boolean bitmapToFile(Bitmap bitmap, String targetFileName, String targetFilePath) {
        // Saves at JPEG quality 100.
        return bitmapToFile(bitmap, targetFileName, targetFilePath, 100);
    }

    /**
     * 将bitmap保存到文件夹下
     */
    public static boolean bitmapToFile(Bitmap bitmap, String targetFileName, String targetFilePath, int quality) {
        // Returns false without touching disk for a null or recycled bitmap or an empty file name.
        if (bitmap == null) {
            return false;
        }
        if (bitmap.isRecycled()) {
            return false;
        }
        if (TextUtils.isEmpty(targetFileName)) {
            return false;
        }
        boolean saveStatus = false;
        // The result is ignored: mkdirs returns false when the folder already exists, which is
        // fine here.
        makeDirs(targetFilePath);
        File file = new File(targetFilePath, targetFileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // targetFileName is used as given, with no suffix added; an exception while opening or
            // writing leaves saveStatus false.
            saveStatus = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saveStatus;
    }

    public static void bitmapRecycle(Bitmap... recycleBitmaps) {
        // Skips a null array and null or already recycled entries, so recycling the same bitmap
        // twice does nothing the second time.
        if (recycleBitmaps == null) {
            return;
        }
        for (Bitmap recycleBitmap : recycleBitmaps) {
            if (recycleBitmap != null && !recycleBitmap.isRecycled()) {
                recycleBitmap.recycle();
            }
        }
    }

    /**
     * 创建文件夹
     *
     * @param filePath 文件夹路径
     */
    public static boolean makeDirs(String filePath) {
        boolean result = false;
        File folder = new File(filePath);
        try {
            result = folder.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ids of 0 or less mean Lua asked for no callback, so nothing is sent.
     */
    public static void callbackToLua(int luaCallback, String result, String code) {
        if (luaCallback <= 0) {
            return;
        }
        Map<String, String> callResult = new HashMap<>();
        callResult.put("result", result);
        callResult.put("code", code);
        JSONObject callJson = new JSONObject(callResult);
        JniCallback.callbackToLua(luaCallback, callJson.toString());
    }

}
