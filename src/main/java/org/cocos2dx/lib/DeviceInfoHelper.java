/*
 * Produces device identifiers: plain Build fields, a name-based UUID hashed from hardware Build
 * fields, and a random id that is persisted across runs. The random id can live in three copies,
 * an app-private file, a hidden file at the external storage root and a hidden file under
 * Documents, and is taken from the first copy that yields bytes and then written back to copies
 * that did not supply it. getUUIDFromRandom does this asynchronously, waiting on storage
 * permission results routed through CallbackHelper flags, while getUUIDFromRandomWithoutPermission
 * does it synchronously and lets failed reads or writes pass with a printed stack trace. The
 * pseudo ids fold the hash codes of the hardware UUID and the random id into one UUID.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;

public class DeviceInfoHelper {
    /**
     * Flags under which CallbackHelper holds the pending permission listeners;
     * PermissionHelper.requestPermission is given the same flag for each request.
     */
    private static final int FLAG_SAVE_RANDOM_UUID = 2004201643;
    private static final int FLAG_LOAD_RANDOM_UUID = 2004201642;
    /**
     * Names of the three copies of the random id; the leading dot hides the two shared copies from
     * default file listings.
     */
    private static final String UUID_PRI_FILE_NAME = "jxid.bin";
    private static final String UUID_EXT_FILE_NAME = ".jxid.bin";
    private static final String UUID_DOC_FILE_NAME = ".idjx.bin";
    private static final String TAG = "org.cocos2dx.lib.DeviceInfoHelper";

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceId() {
        String uuid = null;

        // Use the stored random id as primary id
        uuid = getUUIDFromRandomWithoutPermission();

        // The synchronous reader returns an empty string when no activity exists, so the
        // hardware-based UUID is used then; otherwise the random id is returned as is, not
        // combined with the hardware UUID.
        if (TextUtils.isEmpty(uuid)) {
            // Fall back to an id built from system hardware info
            uuid = getUUIDFromSystemInfo();
        }

        return uuid;
    }

    public static void getUniquePseudoID(CallBackInterface callback) {
        getUUIDFromRandom(new CallBackInterface() {
            @Override
            public void callback(String randomUUID) {
                // Each int hash code is widened to one 64-bit half of the UUID, so each half
                // carries only 32 bits; for example hash codes 1 and 2 give
                // 00000000-0000-0001-0000-000000000002.
                String uniquePseudoID = new UUID(getUUIDFromSystemInfo().hashCode(), randomUUID.hashCode()).toString();
                callback.callback(uniquePseudoID);
            }
        });
    }

    /**
     * Lua-facing variant: the id goes back through JniCallback under the given handler once the
     * random id is resolved, which may be after permission dialogs.
     */
    public static void getUniquePseudoID(int handler) {
        getUniquePseudoID(new CallBackInterface() {
            @Override
            public void callback(String uuid) {
                JniCallback.callbackToLua(handler, uuid);
            }
        });
    }

    public static String getUniquePseudoIDWithoutPermission() {
        String systemID = getUUIDFromSystemInfo();
        String randomID = getUUIDFromRandomWithoutPermission();
        // Same combination as the callback version, but the random id comes from the synchronous
        // reader, so no permission result is awaited.
        String uniquePseudoID = new UUID(systemID.hashCode(), randomID.hashCode()).toString();
        return uniquePseudoID;
    }

    public static String getUUIDFromSystemInfo() {
        // The fields describe the build and model, so the value changes with firmware updates and
        // is the same on devices running the same build.
        String devInfo = android.os.Build.BOARD + android.os.Build.BRAND
                + android.os.Build.CPU_ABI + android.os.Build.DEVICE
                + android.os.Build.DISPLAY + android.os.Build.HOST
                + android.os.Build.ID + android.os.Build.MANUFACTURER
                + android.os.Build.MODEL + android.os.Build.PRODUCT
                + android.os.Build.TAGS + android.os.Build.TYPE
                + android.os.Build.USER;

        // nameUUIDFromBytes gives an MD5-based version 3 UUID, so the same string always maps to
        // the same id; getBytes uses the platform default charset.
        return UUID.nameUUIDFromBytes(devInfo.getBytes()).toString();
    }

    public static void getUUIDFromRandom(final CallBackInterface callback) {
        String uuid = null;
        int priFileFlag = 0;

        // With no activity the method returns without invoking callback, so the caller gets no
        // answer.
        AppActivity activity = AppActivity.getInstance();
        if (activity == null)
            return;

        //Internal storage
        try {
            FileInputStream inputStream = activity.openFileInput(UUID_PRI_FILE_NAME);
            // available() sizes the buffer for the whole file, and the read count doubles as the
            // found flag: it stays 0 when the file is missing or empty, which selects the load
            // path below.
            byte[] content = new byte[inputStream.available()];
            priFileFlag = inputStream.read(content);
            if (priFileFlag > 0) {
                uuid = EncodingUtils.getString(content, "encoding");
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String newUUID;
        // Private copy found: the caller gets it at once, and the two shared copies are refreshed
        // afterwards if write permission is granted.
        if (priFileFlag > 0) {
            newUUID = uuid;
            callback.callback(newUUID);

            // Registered before requestPermission is called with the same flag; a result other
            // than PERMISSION_GRANTED, compared ignoring case, writes nothing.
            CallbackHelper.addCallback(FLAG_SAVE_RANDOM_UUID, new CallbackHelper.CallBackInterface() {
                @Override
                public void callback(int flag, String data) {
                    if ("PERMISSION_GRANTED".equalsIgnoreCase(data)) {
                        //Extern storage root directory
                        try {
                            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + UUID_EXT_FILE_NAME);
                            fos.write(newUUID.getBytes());
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Documents directory, hidden file
                        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        // mkdirs runs only when the directory is missing; if it cannot be created
                        // the Documents copy is skipped.
                        if (documents.exists() || documents.mkdirs()) {
                            try {
                                FileOutputStream fos = new FileOutputStream(documents.getAbsolutePath() + "/" + UUID_DOC_FILE_NAME);
                                fos.write(newUUID.getBytes());
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, FLAG_SAVE_RANDOM_UUID);
        } else {
            // No private copy: read permission is asked first, then the id is loaded from a shared
            // copy or newly made, saved privately, given to the caller, and write permission is
            // asked to fill the shared copies.
            CallbackHelper.addCallback(FLAG_LOAD_RANDOM_UUID, new CallbackHelper.CallBackInterface() {
                @Override
                public void callback(int flag, String data) {
                    final boolean callBackExtFilePermissionGranted = "PERMISSION_GRANTED".equalsIgnoreCase(data);

                    String uuid = null;
                    boolean extFileExist = false;
                    boolean docFileExist = false;

                    // Without read permission both shared copies are skipped and a fresh random id
                    // is made, so a denied read still ends with a new id stored privately.
                    if (callBackExtFilePermissionGranted) {
                        //Extern storage root directory
                        try {
                            FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + UUID_EXT_FILE_NAME);
                            byte[] content = new byte[fis.available()];
                            extFileExist = fis.read(content) > 0;
                            if (extFileExist) {
                                uuid = EncodingUtils.getString(content, "encoding");
                            }
                            fis.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The Documents copy is read only when the root copy gave no bytes, so
                        // when both exist the root copy wins.
                        if (!extFileExist) {
                            //Documents directory
                            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                            if (documents.exists()) {
                                try {
                                    FileInputStream source = new FileInputStream(documents.getAbsolutePath() + "/" + UUID_DOC_FILE_NAME);
                                    byte[] docContent = new byte[source.available()];
                                    docFileExist = source.read(docContent) > 0;
                                    if (docFileExist) {
                                        uuid = EncodingUtils.getString(docContent, "encoding");
                                    }
                                    source.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // uuid is still null here when read permission was denied or neither shared
                    // copy had content.
                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                    }

                    FileOutputStream fos;
                    try {
                        // Written before the caller is told, so a later call finds the private
                        // copy and takes the shorter path.
                        fos = AppActivity.getInstance().openFileOutput(UUID_PRI_FILE_NAME, Context.MODE_PRIVATE);
                        fos.write(uuid.getBytes());
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callback.callback(uuid);

                    // A shared copy that was read is not rewritten; when the root copy was read
                    // the Documents copy was never checked, so it is written with that id, and
                    // after a denied read both copies are written.
                    final boolean needWriteExtFile = !extFileExist;
                    final boolean needWriteDocFile = !docFileExist;

                    final String newUUID = uuid;
                    // Registering this flag replaces any listener still held under
                    // FLAG_SAVE_RANDOM_UUID.
                    CallbackHelper.addCallback(FLAG_SAVE_RANDOM_UUID, new CallbackHelper.CallBackInterface() {
                        @Override
                        public void callback(int flag, String data) {
                            if ("PERMISSION_GRANTED".equalsIgnoreCase(data)) {
                                //Extern storage root directory
                                if (needWriteExtFile) {
                                    try {
                                        FileOutputStream extFileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + UUID_EXT_FILE_NAME);
                                        extFileOutputStream.write(newUUID.getBytes());
                                        extFileOutputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //Documents directory
                                if (needWriteDocFile) {
                                    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                                    if (documents.exists() || documents.mkdirs()) {
                                        try {
                                            FileOutputStream docFileOutputStream = new FileOutputStream(documents.getAbsolutePath() + "/" + UUID_DOC_FILE_NAME);
                                            docFileOutputStream.write(newUUID.getBytes());
                                            docFileOutputStream.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, FLAG_SAVE_RANDOM_UUID);
                }
            });
            // The read request goes out only after its listener is in place under
            // FLAG_LOAD_RANDOM_UUID.
            PermissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, FLAG_LOAD_RANDOM_UUID);
        }
    }


    /**
     * Reads the copies in the order private, root, Documents without asking for permission, stops
     * at the first that yields bytes, and then tries to write the id to every copy that did not
     * supply it.
     */
    public static String getUUIDFromRandomWithoutPermission(){
        String uuid = null;
        int priFileFlag = 0;
        int extFileFlag = 0;
        int docFileFlag = 0;

        AppActivity activity = AppActivity.getInstance();
        // Returns an empty string, not null, without an activity, which makes getDeviceId fall
        // back to the hardware UUID.
        if (activity == null)
            return "";

        //Internal storage
        try {
            FileInputStream inputStream = activity.openFileInput(UUID_PRI_FILE_NAME);
            byte[] content = new byte[inputStream.available()];
            priFileFlag = inputStream.read(content);
            if (priFileFlag > 0) {
                uuid = EncodingUtils.getString(content, "encoding");
                // Read counts are normalised to 1 or 0 so the flags act as booleans: 1 means this
                // copy supplied the id and is not rewritten.
                priFileFlag = 1;
            } else {
                priFileFlag = 0;
            }
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }


        // Shared copies are consulted only when the private copy is missing or empty; any
        // exception while reading them is printed and the next source is tried.
        if (priFileFlag == 0) {
                extFileFlag = 0;

                try {
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + UUID_EXT_FILE_NAME);
                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file);

                        byte[] content = new byte[fis.available()];
                        extFileFlag = fis.read(content);
                        if (extFileFlag > 0) {
                            uuid = EncodingUtils.getString(content, "encoding");
                            extFileFlag = 1;
                        } else {
                            extFileFlag = 0;
                        }
                        fis.close();
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                if (extFileFlag == 0){
                    docFileFlag = 0;

                    //Documents directory
                    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    if (documents.exists()) {
                        try {

                            File file = new File(documents.getAbsolutePath() + "/" + UUID_DOC_FILE_NAME);
                            if (!file.exists())
                                docFileFlag = 0;
                            else {
                                FileInputStream source = new FileInputStream(file);
                                byte[] docContent = new byte[source.available()];
                                docFileFlag = source.read(docContent);
                                if (docFileFlag > 0) {
                                    uuid = EncodingUtils.getString(docContent, "encoding");
                                    docFileFlag = 1;
                                } else {
                                    docFileFlag = 0;
                                }
                                source.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
        }


        // A fresh id has its dashes removed, giving 32 hex digits, unlike the 36-character dashed
        // ids the asynchronous path stores; the current time in milliseconds is the last fallback.
        if (TextUtils.isEmpty(uuid)) {
            try{
                uuid = UUID.randomUUID().toString();
                if (!TextUtils.isEmpty(uuid)) {
                    uuid = uuid.replace("-", "");
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }


            if (TextUtils.isEmpty(uuid)){
                uuid = String.valueOf(System.currentTimeMillis());
            }
        }


        // Each copy whose flag is 0 did not supply the id, so it is written; for example with only
        // the Documents copy present, the private and root copies receive that id.
        if (priFileFlag == 0) {
            FileOutputStream fos;
            try {
                fos = activity.openFileOutput(UUID_PRI_FILE_NAME, Context.MODE_PRIVATE);
                fos.write(uuid.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Attempted without a permission check; a failure is printed and ignored.
        if (extFileFlag == 0){
            try {
                FileOutputStream extFileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + UUID_EXT_FILE_NAME);
                extFileOutputStream.write(uuid.getBytes());
                extFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (docFileFlag == 0){
            File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (documents.exists() || documents.mkdirs()) {
                try {
                    FileOutputStream docFileOutputStream = new FileOutputStream(documents.getAbsolutePath() + "/" + UUID_DOC_FILE_NAME);
                    docFileOutputStream.write(uuid.getBytes());
                    docFileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return uuid;
    }


    /**
     * Listener for this class's string results; unlike CallbackHelper.CallBackInterface it carries
     * no flag.
     */
    public interface CallBackInterface {
        void callback(String data);
    }
}
