/*
 * Turns picked or local images into JPEG files in the cache directory given by FileUtils, and
 * remembers which source image produced which file. getPathFromUri hashes a content URI's bytes
 * and looks the hash up through the lazily created AlbumCacheData table. Only when no matching
 * file of the recorded length exists does it decode the image, optionally rotate it by EXIF,
 * compress it and return the updated row values. The path-based compress, getImageThumbPath and
 * compressIcon first read only the bounds, pick a power-of-two sample size, then decode and scale
 * or re-encode. Most results are renamed through FileUtils.renameByMD5, and failures are logged
 * and give null.
 */
package org.cocos2dx.helper;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.cocos2dx.lua.AppActivity;

public class Album {
    private static final String CACHE_FILE_NAME = "album_cache";
    /**
     * 像素值缩放控制
     */
    private static final int MAX_PIXEL = 4096;
    /**
     * Upper bound in kilobytes for encoded output, because the loops compare size()/1024 against
     * it; 6144 KB is 6 MB.
     */
    private static final int MAX_COMPRESS_SIZE = 6144;
    /**
     * Created on first use by setCache or getCache and then shared by all later calls; it opens
     * the version 1 database named album_cache with the activity from AppActivity.getInstance().
     */
    private static AlbumCacheData mCacheData;

    /**
     * Inserts or updates the row whose v1 matches the v1 in values.
     */
    public static void setCache(ContentValues values) {
        if (mCacheData == null) {
            mCacheData = new AlbumCacheData(AppActivity.getInstance(), CACHE_FILE_NAME, null, 1);
        }
        mCacheData.setCache(values);
    }

    /**
     * Returns the row for that v1 key, or null when none exists.
     */
    public static ContentValues getCache(String name) {
        if (mCacheData == null) {
            mCacheData = new AlbumCacheData(AppActivity.getInstance(), CACHE_FILE_NAME, null, 1);
        }
        return mCacheData.getCache(name);
    }

    /**
     * Returns values with v1 as the MD5 of the URI's bytes, v2 as the name of the JPEG in the
     * cache dir and v3 as its length. On a cache hit the stored values come back without an
     * isChange entry. Otherwise a new file is made, isChange is set to true, and a stale row's
     * object is reused so its v4 and v5 are kept. Returns null when decoding fails and nothing was
     * cached.
     */
    public static ContentValues getPathFromUri(Context context, Uri uri, boolean rotate) {
        String fileMD5 = null;
        // The URI is opened three times because each pass uses up its stream: hashing here,
        // decoding below, and reading EXIF when rotating.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            fileMD5 = FileUtils.getInputStreamMD5(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ContentValues cache = null;
        if (fileMD5 != null) {
            cache = getCache(fileMD5);
        }
        boolean hasCache = false;
        if (cache != null) {
            File fCache = new File(FileUtils.getCacheDir(), cache.getAsString("v2"));
            // A hit needs the file named in v2 to still exist and to be exactly v3 bytes long; a
            // deleted or rewritten cache file forces regeneration.
            hasCache = fCache.exists() && cache.getAsLong("v3") == fCache.length();
        }
        if (!hasCache) {
            int sourceLength = -1;
            Bitmap bitmap = null;
            try (InputStream inputStream2 = context.getContentResolver().openInputStream(uri)) {
                // available() on the freshly opened stream serves as the source size that
                // compress(Bitmap, int) compares the JPEG against; a value of 0 or less makes it
                // skip that check and fall back to bitmapToFile.
                sourceLength = inputStream2.available();
                bitmap = BitmapFactory.decodeStream(inputStream2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String compressedFilePath = null;
            if (bitmap != null) {
                if (rotate) {
                    // 获取图片角度再旋转
                    int degree = 0;
                    try (InputStream inputStream3 = context.getContentResolver().openInputStream(uri)) {
                        degree = getPicRotateDegreeByInputStream(inputStream3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (degree != 0) {
                        // rotatePic recycles the unrotated bitmap when it succeeds, so only the
                        // returned bitmap may be used.
                        bitmap = rotatePic(bitmap, degree);
                    }
                }
                compressedFilePath = compress(bitmap, sourceLength);
                if (compressedFilePath != null) {
                    File file = new File(compressedFilePath);

                    if (cache == null)
                        cache = new ContentValues();
                    cache.put("isChange", true);
                    // If hashing failed, v1 is stored as null here.
                    cache.put("v1", fileMD5);
                    cache.put("v2", file.getName());
                    cache.put("v3", file.length());
                }
            }
        }
        return cache;
    }

    /**
     * 计算并生成新尺寸的缩略图
     *
     * @param imagePath 原图路径
     * @param w         压缩以后的宽度
     * @param h         压缩以后的高度
     * @return 文件路径
     */
    public static String getImageThumbPath(String imagePath, int w, int h) {
        // 1.得到原始图片
        // 1.1得到原始图片的高和宽
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: outWidth and outHeight are filled without allocating pixels, and a
        // zero or negative size from an unreadable file returns null.
        options.inJustDecodeBounds = true;
        decodeFile(imagePath, options);
        int oWidth = options.outWidth;
        int oHeight = options.outHeight;
        if (oWidth <= 0 || oHeight <= 0) {
            return null;
        }

        // 1.2计算缩放比
        options.inJustDecodeBounds = false;
        int scale = 1;
        // Doubles scale until the image fits, then samples at half of it. For example, 4000x3000
        // into 500x500 stops at scale 8, decodes with sample size 4 to about 1000x750, and is then
        // scaled to 500x500.
        while ((oWidth / scale > w) || (oHeight / scale > h)) {
            scale *= 2;
        }
        // 1.3得到原始缩略图
        options.inSampleSize = scale > 1 ? scale / 2 : scale;
        Bitmap bitmap = decodeFile(imagePath, options);
        if (bitmap != null) {
            //2.调整缩略图大小
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) w / width); // 计算宽缩放比
            float scaleHeight = ((float) h / height); // 计算高缩放比

            // Width and height are scaled separately, so the output is exactly w by h and the
            // aspect ratio is not kept.
            matrix.postScale(scaleWidht, scaleHeight);//缩放比> 1.0，放大了；缩放比 < 1.0，缩小了
            //3.生成文件
            String fileName = UUID.randomUUID().toString();// 得到随机到文件名
            File file = new File(FileUtils.getCacheDir(), fileName);

            boolean isOk = false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.writeTo(fos);
                fos.flush();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            // Recycles the bitmap that bitmap points to at this point, whether encoding succeeded
            // or failed.
            bitmapRecycle(bitmap);
            if (isOk) {
                // The UUID name only keeps the temporary file unique; the returned path comes from
                // FileUtils.renameByMD5.
                return FileUtils.renameByMD5(file.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Decodes a file, optionally rotates it by EXIF and re-encodes it as JPEG. It returns a new
     * cache path only when the result is smaller than the source file, and null otherwise.
     * orgWidth and orgHeight set the sampling target; if either is 0 or less, the image is decoded
     * at full size.
     */
    public static String compress(String filePath, int quality, int orgWidth, int orgHeight, boolean rotate) {
        String saveFilePath = null;
        // 计算取样值
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);
        int oWidth = options.outWidth;
        int oHeight = options.outHeight;
        if (oWidth <= 0 || oHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // 修正尺寸
        if (orgWidth > 0 && orgHeight > 0) {
            if (orgWidth > MAX_PIXEL || orgHeight > MAX_PIXEL) {
                // Shrinks the target to fit MAX_PIXEL while keeping its ratio; for example,
                // 8000x6000 gives factor min(0.512, 0.683) = 0.512 and so 4096x3072.
                double factor = Math.min(MAX_PIXEL / (double) orgWidth, MAX_PIXEL / (double) orgHeight);
                orgWidth = (int) (orgWidth * factor);
                orgHeight = (int) (orgHeight * factor);
            }
            // 计算缩放比
            int scale = 1;
            // Unlike the thumbnail path, the full fitting power of two is used, so the sampled
            // image fits within the target; for example, 6000x4000 against 4096x3072 stops at
            // scale 2, giving 3000x2000.
            while ((oWidth / scale > orgWidth) || (oHeight / scale > orgHeight)) {
                scale *= 2;
            }
            options.inSampleSize = scale;
        } else {
            options.inSampleSize = 1;
        }
        Bitmap bitmap = decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        if (rotate) { //旋转图片
            int degree = getPicRotateDegree(filePath);
            if (degree != 0)
                bitmap = rotatePic(bitmap, degree);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 按大小压缩, 每次质量降低10, 直到不超过MAX_COMPRESS_SIZE
        do {
            if (baos.size() > 0) {
                baos.reset();
            }
            // quality is lowered before each encode, so a quality of 100 starts at 90 and then
            // tries 80, 70 and so on; it stops once the output is at most MAX_COMPRESS_SIZE KB or
            // quality reaches 0 or below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, (quality -= 10), baos);
        } while (baos.size() / 1024 > MAX_COMPRESS_SIZE && quality > 0);
        // 生成文件
        boolean isOk = false;
        // Keeps the output only when it is smaller than the source file; otherwise saveFilePath
        // stays null.
        if (new File(filePath).length() > baos.size()) {
            File file = new File(FileUtils.getCacheDir(),
                    UUID.randomUUID().toString());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                baos.writeTo(fos);
                fos.flush();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isOk) {
                saveFilePath = FileUtils.renameByMD5(file.getAbsolutePath());
            }
        }
        try {
            baos.close();
        } catch (Exception ignored) {
        }
        return saveFilePath;
    }

    /**
     * 压缩图标并缓存到缓存目录
     */
    public static String compressIcon(String filePath, int maxW, int maxH) {
        // A null key makes the file start with a timestamp name and then be renamed to its MD5.
        return compressIcon(filePath, maxW, maxH, null);
    }

    /**
     * Samples and scales the image to exactly maxW by maxH and writes it as a quality-100 JPEG.
     * With a non-empty saveKey the file keeps that name and overwrites any file of the same name;
     * otherwise it is renamed to its MD5 when possible.
     */
    public static String compressIcon(String filePath, int maxW, int maxH, String saveKey) {
        // 计算取样值
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);
        int oWidth = options.outWidth;
        int oHeight = options.outHeight;
        if (oWidth <= 0 || oHeight <= 0) {
            return null;
        }
        // 计算缩放比
        options.inJustDecodeBounds = false;
        int scale = 1;
        while ((oWidth / scale > maxW) || (oHeight / scale > maxH)) {
            scale *= 2;
        }
        // Samples at half the fitting power of two, as getImageThumbPath does; for example,
        // 1000x1000 into 128x128 fits at 8 and decodes with sample size 4 to 250x250.
        options.inSampleSize = scale > 1 ? scale / 2 : scale;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // 调整缩略图大小
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidht = ((float) maxW / width); // 计算宽缩放比
        float scaleHeight = ((float) maxH / height); // 计算高缩放比

        matrix.postScale(scaleWidht, scaleHeight);//缩放比> 1.0，放大了；缩放比 < 1.0，缩小了
        String cacheFileName = TextUtils.isEmpty(saveKey) ? String.valueOf(System.currentTimeMillis()) : saveKey;
        File file = new File(FileUtils.getCacheDir().getAbsolutePath(), cacheFileName);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // 写文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                baos.writeTo(fos);
                fos.flush();
            }
            baos.flush();
            baos.close();
            String saveIconPath = file.getAbsolutePath();
            if (TextUtils.isEmpty(saveKey)) {
                String md5 = FileUtils.getFileMD5(saveIconPath);
                if (md5 != null && md5.length() > 0) {
                    File fileMd5 = new File(FileUtils.getCacheDir().getAbsolutePath(), md5);
                    // 如果被rename则使用新的路径
                    if (file.renameTo(fileMd5)) {
                        saveIconPath = fileMd5.getAbsolutePath();
                    }
                }
            }
            return saveIconPath;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the scaled or sampled bitmap is recycled and null is returned.
            bitmapRecycle(bitmap);
        }
        return null;
    }

    /**
     * 复制到临时目录
     */
    public static String compress(Bitmap bitmap, int sourceLength) {
        // Encodes a bitmap already in memory; it is not recycled here, so the caller keeps
        // ownership of it.
        String saveFilePath = null;
        // 按大小压缩
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // quality is used and then lowered, so the tries are 100, 90 and so on down to 10 at most,
        // stopping once the output is at most MAX_COMPRESS_SIZE KB.
        do {
            if (baos.size() > 0) {
                baos.reset();
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        } while (baos.size() / 1024 > MAX_COMPRESS_SIZE && quality > 0);
        // 生成文件
        if (sourceLength > 0 && sourceLength > baos.size()) {
            boolean isOk = false;
            File file = new File(FileUtils.getCacheDir(), UUID.randomUUID().toString());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                baos.writeTo(fos);
                fos.flush();
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isOk) {
                saveFilePath = FileUtils.renameByMD5(file.getAbsolutePath());
            }
        }
        try {
            baos.close();
        } catch (Exception ignored) {
        }
        // Falls back to a full-quality encode with no size check, so a file is still produced
        // whenever the bitmap is usable and the write succeeds.
        if (saveFilePath == null) {
            saveFilePath = bitmapToFile(bitmap);
        }
        return saveFilePath;
    }

    /**
     * Exceptions are logged and give null; with inJustDecodeBounds set it also returns null but
     * fills in options.
     */
    public static Bitmap decodeFile(String fileName, BitmapFactory.Options options) {
        Bitmap ret = null;
        try {
            ret = BitmapFactory.decodeFile(fileName, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a random file and returns the MD5-renamed path;
     * returns null for a null or recycled bitmap or a failed encode.
     */
    public static String bitmapToFile(Bitmap bitmap) {
        String saveFilePath = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            boolean isOk = false;
            File file = new File(FileUtils.getCacheDir(), UUID.randomUUID().toString());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    fos.flush();
                    isOk = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isOk) {
                saveFilePath = FileUtils.renameByMD5(file.getAbsolutePath());
            }
        }
        return saveFilePath;
    }

    /**
     * Takes any number of bitmaps and skips nulls and ones already recycled.
     */
    public static void bitmapRecycle(Bitmap... bitmaps) {
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * 旋转本地图片
     */
    public static Bitmap rotatePic(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bm = null;
        try {
            bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        bm = bm == null ? bitmap : bm;
        // On success the source is recycled, so callers must stop using their reference to it.
        if (bitmap != bm) {
            bitmapRecycle(bitmap);
        }
        return bm;
    }

    /**
     * 获取图片的旋转角度,没有则为0
     */
    public static int getPicRotateDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; mirrored or transposed orientations, a
            // missing tag or a read error give 0.
            switch (orientation) {
                //  图片顺时针旋转了90度
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                //  图片旋转了180度
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                //  图片顺时针旋转了270度
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Same mapping as getPicRotateDegree, but reads EXIF from a stream that the caller opens and
     * closes.
     */
    public static int getPicRotateDegreeByInputStream(InputStream inputStream) {
        int degree = 0;
        try {
            // 从输入流读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(inputStream);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                //  图片顺时针旋转了90度
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                //  图片旋转了180度
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                //  图片顺时针旋转了270度
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

}
