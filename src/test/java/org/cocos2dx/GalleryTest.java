/*
 * Tests of the picture flows under Robolectric. They cover saving files and screenshots into the
 * MediaStore gallery, and picking images from the system chooser or the camera with thumbnails and
 * a cache database. They also cover cropping through UCrop and the album library's Durban screen,
 * and JPEG compression. Each flow starts with a Lua callback id. The outside screens are played by
 * returnResult and answerPermissions, and each answer is read back as JSON with luaJson. Small
 * helpers write solid-colour JPEGs, read image sizes without decoding pixels, and read gallery
 * bytes back through the content resolver.
 */
package org.cocos2dx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.app.album.AlbumActivity;
import com.yanzhenjie.album.app.camera.CameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.helper.FilePicker;
import org.cocos2dx.helper.FileUtils;
import org.cocos2dx.helper.GlobalFunc;
import org.cocos2dx.lua.sdk.AlbumSDKHelper;
import org.cocos2dx.lua.sdk.PictureCompressHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Pictures: gallery saves, screenshots, picking, cropping and compressing. */
@SuppressWarnings("unchecked")
public class GalleryTest extends AppTestBase {

    /**
     * Writes a solid-colour JPEG at quality 90 with one white pixel in the middle, making parent
     * directories as needed. For example, a 64x48 image gets the white pixel at (32, 24).
     */
    private static File writeJpeg(File file, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(width / 2, height / 2, Color.WHITE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight, so only the
        // size is read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The bytes of the newest gallery entry with that name, as the media store holds them. */
    private byte[] galleryEntry(String displayName) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Rows are matched by display name, and the last row is taken when several saves share a
        // name.
        try (Cursor rows = resolver.query(images, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH},
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{displayName}, null)) {
            assertTrue(rows.moveToLast());
            // The entry must sit under the DCIM relative path.
            assertTrue(rows.getString(1).startsWith(Environment.DIRECTORY_DCIM));
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, rows.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    @Test
    public void savesPicturesToTheGallery() throws Exception {
        startFromLauncher();
        File picture = writeJpeg(new File(app.getFilesDir(), "win.jpg"), 64, 48, Color.RED);
        // The request is JSON with a fileName. The gallery bytes must equal the file's bytes,
        // which shows the save copies the file without re-encoding it.
        GlobalFunc.savePictureToGallery("{\"fileName\":\"" + picture.getAbsolutePath() + "\"}", 101);
        assertEquals("SUCC", luaJson(101).getString("code"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), galleryEntry("win.jpg"));

        File second = writeJpeg(new File(app.getFilesDir(), "share.jpg"), 32, 32, Color.YELLOW);
        // This form asks for storage first; once granted, it saves and reports SAVE_PIC_SUCCEED.
        AlbumSDKHelper.savePictureToGallery(second.getAbsolutePath(), 102);
        answerPermissions(true);
        assertEquals("SAVE_PIC_SUCCEED", luaJson(102).getString("result"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), galleryEntry("share.jpg"));

        // In GlobalFunc's JSON form, a missing file gives ERROR and malformed JSON gives
        // PARAM_ERROR. AlbumSDKHelper answers a missing file with plain FILE_NOT_EXIST rather than
        // JSON.
        GlobalFunc.savePictureToGallery("{\"fileName\":\"/no/such.jpg\"}", 103);
        assertEquals("ERROR", luaJson(103).getString("code"));
        GlobalFunc.savePictureToGallery("{fileName", 104);
        assertEquals("PARAM_ERROR", luaJson(104).getString("code"));
        AlbumSDKHelper.savePictureToGallery("/no/such.jpg", 105);
        assertEquals("FILE_NOT_EXIST", awaitLua(105));
    }

    @Test
    public void takesAScreenshotIntoTheGallery() throws Exception {
        startFromLauncher();
        // The screenshot is saved as screen_shot.jpg, and its width must equal the decor view's
        // width.
        GlobalFunc.takeScreenShot(106);
        assertEquals("SUCC", luaJson(106).getString("code"));
        byte[] entry = galleryEntry("screen_shot.jpg");
        Bitmap shot = BitmapFactory.decodeByteArray(entry, 0, entry.length);
        assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());
    }

    @Test
    public void picksAnImageWithAThumbnailAndCachesIt() throws Exception {
        startFromLauncher();
        File photo = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg"), 800, 600, Color.BLUE);
        // Asks for a thumbnail within 100x80 along with the picked image.
        String request = "{\"isGenThumb\":true,\"thumbWidth\":100,\"thumbHeight\":80}";
        FilePicker.pickImage(request, 111);
        // The photo's file URI is returned as the chooser's result. The intent that was started
        // must be ACTION_GET_CONTENT.
        Intent chooser = returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        JSONObject data = luaJson(111).getJSONObject("data");
        String path = data.getString("path");
        // The picked image is copied into the cache dir at its full 800-pixel width. The thumbnail
        // comes out at the requested height of 80.
        assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
        assertEquals(800, size(path).outWidth);
        assertEquals(80, size(data.getString("thumbPath")).outHeight);

        // The same photo again comes from the cache.
        FilePicker.pickImage(request, 112);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject again = luaJson(112).getJSONObject("data");
        assertEquals(path, again.getString("path"));
        assertEquals(data.getString("thumbPath"), again.getString("thumbPath"));

        // A cached copy that is gone is made again, and its row is updated, not added.
        new File(path).delete();
        FilePicker.pickImage(request, 113);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(new File(luaJson(113).getJSONObject("data").getString("path")).exists());
        try (android.database.Cursor rows = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("album_cache").getPath(), null, 0).rawQuery("select count(*) from infos", null)) {
            rows.moveToFirst();
            assertEquals(1, rows.getInt(0));
        }

        // An empty request is accepted. A cancelled chooser gives USER_CANCEL, and a URI to a file
        // that does not exist gives ERROR.
        FilePicker.pickImage("", 114);
        returnResult(Activity.RESULT_CANCELED, null);
        assertEquals("USER_CANCEL", luaJson(114).getString("code"));
        FilePicker.pickImage("", 116);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo.getParent(), "gone.jpg"))));
        assertEquals("ERROR", luaJson(116).getString("code"));
    }

    /** The device's media scanner, which reports each scanned file back. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowMediaScanner {
        /**
         * Calls back at once for every path with its file URI, so code that waits for the scan
         * goes on within the test.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    @Test
    @Config(shadows = ShadowMediaScanner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takesAPhotoWithTheCamera() throws Exception {
        // On a device java.io.tmpdir is the app's cache dir, which the FileProvider serves.
        Class<?> paths = Class.forName("androidx.core.content.FileProvider$SimplePathStrategy");
        // Registers a path strategy for the app's provider authority, with a "cache" root at the
        // canonical java.io.tmpdir. Putting it in FileProvider's static cache lets getUriForFile
        // resolve temp files there.
        Object strategy = ReflectionHelpers.callConstructor(paths, ClassParameter.from(String.class, "com.raldeto.juxingpuke.fileProvider"));
        ReflectionHelpers.callInstanceMethod(paths, strategy, "addRoot", ClassParameter.from(String.class, "cache"),
                ClassParameter.from(File.class, new File(System.getProperty("java.io.tmpdir")).getCanonicalFile()));
        ((Map<String, Object>) getStatic("androidx.core.content.FileProvider", "sCache")).put("com.raldeto.juxingpuke.fileProvider", strategy);
        startFromLauncher();

        // The camera request asks for permission. Once it is granted, an ACTION_IMAGE_CAPTURE
        // intent is started with an EXTRA_OUTPUT URI.
        FilePicker.pickImage("{\"isFromCamera\":true}", 115);
        answerPermissions(true);
        // The camera app writes its photo to the content URI it was handed.
        IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A sensor-wise 640x480 capture, to be turned by 270 degrees as its EXIF says.
        File raw = new File(app.getFilesDir(), "raw.jpg");
        // A 640x480 image at quality 100, tagged in EXIF to be turned by 270 degrees.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.CYAN);
        try (OutputStream out = new FileOutputStream(raw)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(raw.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        byte[] captured = Files.readAllBytes(raw.toPath());
        // The captured bytes are written to the handed URI through the content resolver, as the
        // camera app would write them.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(captured);
        }
        returnResult(Activity.RESULT_OK, null);
        String path = luaJson(115).getJSONObject("data").getString("path");
        assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
        // The result is 480 wide and 640 high, so the rotation was applied. It is also smaller
        // than the quality-100 capture, so it was encoded again.
        assertEquals(480, size(path).outWidth);
        assertEquals(640, size(path).outHeight);
        assertTrue(new File(path).length() < captured.length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picksAndCropsAnIcon() throws Exception {
        startFromLauncher();
        File photo = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/face.jpg"), 640, 480, Color.GREEN);
        // The crop request asks for width 120. The picked photo's result leads on to
        // UCropActivity, started for a result.
        FilePicker.pickAndCropIcon("{\"width\":120}", 121);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // UCrop's screen writes the crop where it was asked to.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A 480x480 crop is written to the output URI's path and returned. The icon Lua gets is
        // scaled to 120x120.
        writeJpeg(new File(output.getPath()), 480, 480, Color.GREEN);
        returnResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        BitmapFactory.Options icon = size(luaJson(121).getJSONObject("data").getString("path"));
        assertEquals(120, icon.outWidth);
        assertEquals(120, icon.outHeight);

        // A crop that is no image is handed back as it is.
        FilePicker.pickAndCropIcon("{\"width\":120}", 122);
        returnResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Replacing the crop with plain text means the crop output path is returned unchanged.
        Files.write(new File(output.getPath()).toPath(), "not a picture".getBytes());
        returnResult(Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertEquals(output.getPath(), luaJson(122).getJSONObject("data").getString("path"));
    }

    @Test
    public void contentWithoutAPathIsCopiedIntoTheCache() throws Exception {
        startFromLauncher();
        // The app's FileProvider has no data column.
        File crop = writeJpeg(new File(app.getCacheDir(), "crop_icon.jpg"), 48, 48, Color.GREEN);
        Uri shared = FileProvider.getUriForFile(activity, "com.raldeto.juxingpuke.fileProvider", crop);
        String copy = FileUtils.getPathFromUri(activity, shared);
        assertArrayEquals(Files.readAllBytes(crop.toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void choosesFromTheAlbumAndCrops() throws Exception {
        startFromLauncher();
        // After storage is granted, AlbumActivity is started. Its static result action is then
        // called directly with two chosen files.
        AlbumSDKHelper.selectPicFilesWithPermissionRequest(3, 4, 131);
        answerPermissions(true);
        assertEquals(AlbumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ArrayList<AlbumFile> chosen = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            AlbumFile file = new AlbumFile();
            file.setPath("/sdcard/DCIM/" + name + ".jpg");
            file.setThumbPath("/cache/" + name + ".thumb");
            chosen.add(file);
        }
        AlbumActivity.sResult.onAction(chosen);
        JSONObject answer = luaJson(131);
        assertEquals("SELECT_PIC_FILES_SUCCEED", answer.getString("result"));
        // Each file is given as thumbPath,path, and files are joined with ';'.
        assertEquals("/cache/a.thumb,/sdcard/DCIM/a.jpg;/cache/b.thumb,/sdcard/DCIM/b.jpg", answer.getString("code"));

        // One picture from the album goes on to Durban, whose result comes back to Lua.
        AlbumSDKHelper.clipPhotoAlbumPic(200, 200, 4, 132);
        AlbumActivity.sResult.onAction(new ArrayList<>(chosen.subList(0, 1)));
        Intent durban = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.yanzhenjie.durban.DurbanActivity", durban.getComponent().getClassName());
        ArrayList<String> cropped = new ArrayList<>(List.of(app.getFilesDir() + "/crop.jpg"));
        returnResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("AlbumCrop.KEY_OUTPUT_IMAGE_LIST", cropped));
        answer = luaJson(132);
        assertEquals("CROP_IMAGE_SUCCEED", answer.getString("result"));
        assertEquals(cropped.get(0), answer.getString("code"));

        AlbumSDKHelper.clipCameraPicWithPermissionRequest(200, 200, 133);
        answerPermissions(true);
        // Invoking the camera's cancel action gives CLIP_CAMERA_PIC_CANCEL.
        CameraActivity.sCancel.onAction("");
        assertEquals("CLIP_CAMERA_PIC_CANCEL", luaJson(133).getString("result"));

        AlbumSDKHelper.clipPhotoAlbumPicWithPermissionRequest(200, 200, 4, 134);
        // A denied request gives PERMISSION_DENIED in result.
        answerPermissions(false);
        assertEquals("PERMISSION_DENIED", luaJson(134).getString("result"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressesToAJpegWithinTheSize() throws Exception {
        startFromLauncher();
        File photo = writeJpeg(new File(app.getFilesDir(), "big.jpg"), 1600, 1200, Color.GRAY);
        File out = new File(app.getFilesDir(), "out");
        out.mkdirs();
        // A 1600x1200 source with quality 80 and a 400x400 limit is written as small.jpg in the
        // out dir, 400 wide. Its path is returned as code.
        PictureCompressHelper.compress(photo.getAbsolutePath(), "small", out.getAbsolutePath(), 151, 80, 400, 400);
        JSONObject answer = luaJson(151);
        assertEquals("SUCCESS", answer.getString("result"));
        assertEquals(new File(out, "small.jpg").getAbsolutePath(), answer.getString("code"));
        assertEquals(400, size(answer.getString("code")).outWidth);

        // The asynchronous form with an 800x800 limit gives an image 800 wide and a non-empty
        // async.jpg.
        PictureCompressHelper.compressAsyn(photo.getAbsolutePath(), "async", out.getAbsolutePath(), 152, 80, 800, 800);
        assertEquals(800, size(luaJson(152).getString("code")).outWidth);
        assertNotEquals(0, new File(out, "async.jpg").length());

        // A missing source gives ERROR.
        PictureCompressHelper.compress(new File(out, "none.jpg").getAbsolutePath(), "none", out.getAbsolutePath(), 153, 80, 400, 400);
        assertEquals("ERROR", luaJson(153).getString("result"));
    }
}
