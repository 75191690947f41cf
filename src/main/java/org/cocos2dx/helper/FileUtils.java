/*
 * Provides file helpers around the app cache directory: temporary files, MD5 hashing and renaming,
 * deletion and stream copying. getPathFromUri turns a URI into a filesystem path, first by reading
 * a real path from a document authority, the media store DATA column or a file: URI. If none is
 * found, it copies the content into the cache directory under a file named by its MD5 hash, so
 * identical content reuses one name. The cache directory comes from AppActivity and is looked up
 * once, then kept.
 */
package org.cocos2dx.helper;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.cocos2dx.lua.AppActivity;

public class FileUtils {
  /**
   * Remains null while there is no AppActivity; getCacheDir tries again on each later call.
   */
  private static File mCachePath;

  /**
   * The UUID is only the prefix; File.createTempFile adds a random suffix and places the file in
   * the system temporary directory. Returns null on failure.
   */
  public static File createTemporaryWritableFile(@NonNull String extension) {
    String filename = UUID.randomUUID().toString();
    File file = null;
    try {
      file = File.createTempFile(filename, extension);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return file;
  }

  /**
   * If a file already carries the hash name, that file's path is returned and src is left as it
   * is; when hashing or renaming fails, src comes back unchanged.
   */
  public static String renameByMD5(String src) {
    String fileMD5 = getFileMD5(src);
    String dest = src;
    if (null != fileMD5) {
      File file = new File(src);
      File newFile = new File(file.getParent(), fileMD5);
      if (newFile.exists() || file.renameTo(newFile)) {
        dest = newFile.getAbsolutePath();
      }
    }
    return dest;
  }

  /**
   * A failed delete is only logged, never thrown.
   */
  public static void remove(String path) {
    File file = new File(path);
    try {
      boolean deleteOk = file.delete();
      if (!deleteOk) {
        System.err.println("Unable to delete file:");
        System.err.println(path);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static File getCacheDir() {
    if (null == mCachePath) {
      AppActivity activity = AppActivity.getInstance();
      if (null != activity) {
        mCachePath = activity.getCacheDir();
      }
    }
    return mCachePath;
  }

  /**
   * Requires an existing AppActivity, since the cache directory is otherwise null.
   */
  public static String getPath(@NonNull String filename) {
    File cacheDir = getCacheDir();
    String path = cacheDir.getAbsolutePath();
    if (!path.endsWith(File.separator)) {
      path += File.separator;
    }
    return path + filename;
  }

  @Nullable
  public static String getFileMD5(@NonNull String path) {
    File file = new File(path);
    String md5 = null;
    if (file.isFile()) {
      try (FileInputStream fileInputStream = new FileInputStream(file);) {
        md5 = getInputStreamMD5(fileInputStream);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return md5;
  }

  @Nullable
  public static String getInputStreamMD5(@NonNull InputStream fileInputStream) {
    String md5 = null;
    byte[] buffer = new byte[1024];
    int len;
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("MD5");
      while ((len = fileInputStream.read(buffer, 0, 1024)) != -1) {
        digest.update(buffer, 0, len);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return md5;
    }
    BigInteger bigInt = new BigInteger(1, digest.digest());
    md5 = bigInt.toString(16);
    return md5;
  }

  @Nullable
  public static String getPathFromUri(Context context, Uri uri) {
    String localPathFromUri = FileUtils.getPathFromLocalUri(context, uri);
    if (null == localPathFromUri) {
      return FileUtils.getPathFromRemoteUri(context, uri);
    } else {
      return localPathFromUri;
    }
  }

  @Nullable
  public static String getPathFromLocalUri(Context context, Uri uri) {
    String path = null;
    if (DocumentsContract.isDocumentUri(context, uri)) {
      if (isExternalStorageDocument(uri)) {
        String docId = DocumentsContract.getDocumentId(uri);
        // A document id such as "primary:DCIM/x.jpg" has type "primary" and maps to the external
        // storage directory plus "/DCIM/x.jpg"; ids on other volumes give null.
        String[] positions = docId.split(":");
        String type = positions[0];
        if ("primary".equalsIgnoreCase(type)) {
          path = Environment.getExternalStorageDirectory() + "/" + positions[1];
        }
      } else if (isDownloadsDocument(uri)) {
        // Only a numeric download id can be appended to the public downloads URI.
        String id = DocumentsContract.getDocumentId(uri);
        if (!TextUtils.isEmpty(id)) {
          try {
            Uri contentUri =
                ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            path = getDataColumn(context, contentUri, null, null);
          } catch (NumberFormatException e) {
            // Non-numeric document id: no path available
          }
        }
      } else if (isMediaDocument(uri)) {
        String docId = DocumentsContract.getDocumentId(uri);
        String[] positions = docId.split(":");
        String type = positions[0];

        // A type other than image, video or audio has no media table to ask; its content is
        // copied instead.
        Uri contentUri = null;
        if ("image".equals(type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // An id such as "image:42" becomes a query of the Images table for _id = 42.
        String selection = "_id=?";
        String[] selectionArgs = new String[]{positions[1]};
        if (null != contentUri) {
          path = getDataColumn(context, contentUri, selection, selectionArgs);
        }
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      // For this authority, the last path segment of the URI is used as the path.
      if (isGooglePhotosUri(uri)) {
        path = uri.getLastPathSegment();
      } else {
        path = getDataColumn(context, uri, null, null);
      }
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      path = uri.getPath();
    }
    return path;
  }

  /**
   * Reads the DATA column of the first matching row only; an empty result gives null.
   */
  private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
    String path = null;
    Cursor cursor = null;
    String[] column = new String[]{MediaStore.Images.Media.DATA};
    try {
      cursor = context.getContentResolver().query(uri, column, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        // A provider without the column (a FileProvider, say) gives no path, so the content is
        // copied instead.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0) {
          path = cursor.getString(column_index);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return path;
  }

  @Nullable
  private static String getPathFromRemoteUri(Context context, Uri uri) {
    boolean succ = false;
    InputStream input = null;
    OutputStream output = null;
    File file = null;
    String path = null;
    try {
      // A null stream makes the hash null and skips the copy, so null is returned.
      input = context.getContentResolver().openInputStream(uri);
      String md5 = getInputStreamMD5(input);
      if (null != input) {
        // The hash reads the stream to its end, so the copy reads the content afresh.
        input.close();
        input = context.getContentResolver().openInputStream(uri);
      }
      if (null != md5) {
        file = new File(getCacheDir(), md5);
      } else {
        // Without a hash, a uniquely named temporary file in the cache directory is used instead.
        file = File.createTempFile("image_picker", "jpg", context.getCacheDir());
      }
      // An existing file with the same hash name is overwritten by this stream.
      output = new FileOutputStream(file);

      if (input != null) {
        FileUtils.copy(input, output);
        succ = true;
      }
    } catch (IOException ignored) {
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) {
        }
      }

      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          // The copy is not trusted if the output could not be closed
          succ = false;
        }
      }
    }

    // Any IOException leaves succ false, so the method returns null rather than a path.
    if (succ) {
      path = file.getPath();
    }
    return path;
  }

  /**
   * Copies in 4 KB chunks and flushes; both streams stay open for the caller to close.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    final byte[] buffer = new byte[4 * 1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    out.flush();
  }

  /**
   * This check and the three below it identify a provider only by its URI authority.
   */
  private static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  private static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  private static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  private static boolean isGooglePhotosUri(Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
  }
}
