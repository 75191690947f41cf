/*
 * Covers QR scanning and generation. A scan asks for camera permission, then starts the scanner
 * activity for a result. The test feeds the scanner a camera preview frame holding a generated
 * code; the scanner must then finish and release the camera on pause. Its result, passed back to
 * the main activity, reaches Lua with the decoded text. The other tests check that a denial or a
 * back press is reported, that a saved PNG decodes back to its content with ZXing, and that empty
 * content reports an error.
 */
package org.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import org.cocos2dx.lib.qrcode.ScanningQRCodeActivity;
import org.cocos2dx.lua.sdk.QRCodeHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class QRCodeTest extends AppTestBase {

    /**
     * Turns the ARGB pixels into ZXing luminance, binarizes them and reads a QR code; ZXing throws
     * if it finds no code.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void scansACodeFromTheCameraAndTellsLua() throws Exception {
        startFromLauncher();
        QRCodeHelper.scan(31);
        answerPermissions(true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric only records the started activity, so the scanner is built from the recorded
        // intent.
        ActivityController<ScanningQRCodeActivity> scanner =
                Robolectric.buildActivity(ScanningQRCodeActivity.class, started.intent).setup();

        // The device's camera hands a preview frame: NV21, luminance plane first.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "mCamera");
        // The code is drawn at the full preview size so that each pixel maps to one luminance byte
        // of the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap code = QRCodeHelper.createQRCodeBitmap("hello 123", size.width, size.height);
        // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes; for
        // 640x480 that is 307200 + 153600 = 460800. The chroma bytes stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The low byte of an ARGB pixel is the blue channel, which for a black-and-white
                // code equals its grey level.
                frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The shadow is kept so the result code and intent can still be read after the scanner is
        // paused.
        ShadowActivity scannerShadow = shadowOf(scanner.get());
        assertTrue(scanner.get().isFinishing());
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The scanner's result is handed back to the main activity by hand.
        shadowOf(activity).receiveResult(started.intent, scannerShadow.getResultCode(), scannerShadow.getResultIntent());
        JSONObject answer = luaJson(31);
        assertEquals("SUCCEED", answer.getString("result"));
        assertEquals("hello 123", answer.getString("code"));
    }

    @Test
    public void backingOutOrDenyingTheCameraIsReported() throws Exception {
        startFromLauncher();
        QRCodeHelper.scan(32);
        // Denying the camera reports PERMISSION_DENIED without starting the scanner.
        answerPermissions(false);
        assertEquals("PERMISSION_DENIED", luaJson(32).getString("result"));

        QRCodeHelper.scan(33);
        answerPermissions(true);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<ScanningQRCodeActivity> scanner =
                Robolectric.buildActivity(ScanningQRCodeActivity.class, started.intent).setup();
        // Back press sets RESULT_CANCELED with no result intent, which reaches Lua as CANNEL.
        scanner.get().onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        assertEquals("CANNEL", luaJson(33).getString("result"));
    }

    @Test
    public void createsAPngThatDecodesBackToTheContent() throws Exception {
        startFromLauncher();
        File png = new File(app.getFilesDir(), "code.png");
        // A 240x240 code saved as PNG must decode back to exactly the text it was given.
        QRCodeHelper.createAndSaveQRCode("https://jx.app/invite?id=42", 240, 240, png.getAbsolutePath(), 34);
        assertEquals("SUCCEED", luaJson(34).getString("result"));
        assertEquals("https://jx.app/invite?id=42", decode(BitmapFactory.decodeFile(png.getAbsolutePath())));

        // Empty content produces no PNG and reports CREATE_QRCODE_ERROR.
        QRCodeHelper.createAndSaveQRCode("", 240, 240, png.getAbsolutePath(), 35);
        assertEquals("CREATE_QRCODE_ERROR", luaJson(35).getString("result"));
    }
}
