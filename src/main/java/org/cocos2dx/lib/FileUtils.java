/*
 * Small file helpers built on the app cache directory and MD5 digests. getCacheDir fetches the
 * activity's cache directory and keeps it in a static field, which getPath and getTextMd5Path
 * build names on. getFileMD5 streams a file through getInputStreamMD5, and renameByMD5 uses that
 * digest as the file's new name in the same directory. Failures are mostly handled by printing a
 * stack trace and returning null, an empty string or the input path.
 */
package org.cocos2dx.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JsonReader;

public class FileUtils {
    private static File mCachePath;

    public static boolean isExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static File createTemporaryWritableFile(String extension) {
        File file;
        String UUIDString = UUID.randomUUID().toString();
        try {
            // createTempFile puts the file in the default temp directory and needs a prefix of at
            // least three characters, which the 36-character UUID string meets; a null extension
            // gives the suffix .tmp, and any failure yields null.
            file = File.createTempFile(UUIDString, extension);
        } catch (Exception ex) {
            ex.printStackTrace();
            file = null;
        }
        return file;
    }

    public static String renameByMD5(String filePath) {
        String newPath = filePath;
        String MD5String = getFileMD5(filePath);

        if (MD5String != null) {
            File oldFile = new File(filePath);
            File newFile = new File(oldFile.getParent(), MD5String);

            // When a file named by the digest already exists, its path is returned and the
            // original stays in place; if the rename fails the original path comes back unchanged.
            boolean isExist = newFile.exists();
            if (isExist || oldFile.renameTo(newFile)) {
                newPath = newFile.getAbsolutePath();
            }
        }
        return newPath;
    }

    public static void remove(String path) {
        File file = new File(path);
        try {
            if (!file.delete()) {
                System.err.println("Unable to delete file:");
                System.err.println(path);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static File getCacheDir() {
        // Cached after the first success; while no activity exists the field stays null and the
        // lookup is retried on the next call.
        if (null == mCachePath) {
            AppActivity activity = AppActivity.getInstance();
            if (activity != null) {
                mCachePath = activity.getCacheDir();
            }
        }
        return mCachePath;
    }

    public static String getPath(String fileName){
        String cachePath = getCacheDir().getAbsolutePath();
        // A separator is added only when the path lacks one, so the result is always the
        // directory, one separator, then the name.
        if (!cachePath.endsWith(File.separator)) {
            cachePath += File.separator;
        }
        return cachePath + fileName;
    }

    public static String getTextMd5Path(String text){
        String cachePath = getCacheDir().getAbsolutePath();
        if (!cachePath.endsWith(File.separator)) {
            cachePath += File.separator;
        }
        // The file name is the hex digest of the text, so equal texts map to the same cache file.
        return cachePath + getMd5(text);
    }

    public static String getMd5(String val) {
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());
            BigInteger m = new BigInteger(1, md5.digest());
            // toString(16) drops leading zeros, so a digest whose first byte is below 0x10 gives
            // fewer than 32 digits; on failure the empty string is returned.
            val = m.toString(16);
        }catch(Exception e){
            e.printStackTrace();
            val = "";
        }
        return val;
    }

    // gets MD5 string from an entire file
    public static String getFileMD5(String filePath) {
        File file = new File(filePath);
        String ret = null;
        // Directories and missing paths give null without opening anything.
        if (!file.isFile()) {
            return null;
        }

        // try-with-resources closes the stream even when hashing throws.
        try (FileInputStream fis = new FileInputStream(file)) {
            ret = getInputStreamMD5(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    // gets MD5 string from input stream
    public static String getInputStreamMD5(InputStream is) {
        MessageDigest mMessageDigest;
        String ret = null;
        int len;
        byte buffer[] = new byte[1024];

        try {
            mMessageDigest = MessageDigest.getInstance("MD5");
            // Reads 1024-byte chunks until end of stream, so memory use does not grow with file
            // size; the stream is left open for the caller.
            while ((len = is.read(buffer, 0, 1024)) != -1) {
                mMessageDigest.update(buffer, 0, len);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        BigInteger bigInt = new BigInteger(1, mMessageDigest.digest());
        // All 32 hex digits, leading zeros kept, as Lua sends the md5 of a download.
        ret = String.format("%032x", bigInt);

        return ret;
    }

    public static String mergeFiles(String paramsJson) {
        JsonReader.parseJsonText(paramsJson);

        return "";
    }
}
