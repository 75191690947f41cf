/*
 * Makes QR codes with ZXing and scans them through a camera activity, reporting both to Lua as
 * JSON with result and code. createAndSaveQRCode builds a bitmap through the createQRCodeBitmap
 * overloads, which default to UTF-8, error correction H, margin 2 and black on white, and writes
 * it as PNG. scan registers a permission callback with CallbackHelper, then requests the camera
 * permission. Only when that is granted does it register a second callback for the activity result
 * and launch ScanningQRCodeActivity.
 */
package org.cocos2dx.lua.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.CallbackHelper;
import org.cocos2dx.lib.PermissionHelper;
import org.cocos2dx.lib.qrcode.ScanningQRCodeActivity;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.JniCallback;
import org.json.JSONObject;

public class QRCodeHelper {
    /**
     * Keys for the handlers registered in scan; the permission reply and the activity result must
     * carry these exact values to reach them.
     */
    private static final int SCAN_PERMISSION_CODE = 22031414;
    private static final int SCAN_RESULT_CODE = 22031415;
    private static final String[] TAKE_PICTURE = {Manifest.permission.CAMERA};

    private static final String CREATE_QRCODE_ERROR = "CREATE_QRCODE_ERROR";
    private static final String SAVE_IMAGE_ERROR = "SAVE_IMAGE_ERROR";
    private static final String SUCCEED = "SUCCEED";
    private static final String SCAN_ERROR = "SCAN_ERROR";
    private static final String CANNEL = "CANNEL";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";


    /**
     * filePath is the full file name and the image is PNG. Empty content, a size of 0 or less
     * or an encoding failure reports CREATE_QRCODE_ERROR.
     */
    public static void createAndSaveQRCode(String content, int width, int height, String filePath, int callback) {
        // A null bitmap covers empty content, a size of 0 or less and an encoding failure alike.
        Bitmap bitmap = createQRCodeBitmap(content, width, height);
        if (bitmap == null) {
            callbackToLua(callback, CREATE_QRCODE_ERROR, "");
            return;
        }
        try {
            File file = new File(filePath);
            // The parent folder must already exist, or the open fails and SAVE_IMAGE_ERROR is
            // sent.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            callbackToLua(callback, SUCCEED, "");
        } catch (Exception e) {
            e.printStackTrace();
            callbackToLua(callback, SAVE_IMAGE_ERROR, "");
        }
    }

    /**
     * 生成二维码
     *
     * @param content 内容
     * @param width   宽度
     * @param height  高度
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height) {
        return createQRCodeBitmap(content, width, height, "UTF-8", "H", "2", Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码
     *
     * @param content           内容
     * @param width             宽度
     * @param height            高度
     * @param character_set     编码
     * @param error_correction  容错率 L
     *                          M
     *                          Q
     *                          H
     * @param margin            空白区域
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin) {
        return createQRCodeBitmap(content, width, height, character_set, error_correction, margin, Color.BLACK, Color.WHITE);
    }

    /**
     * 生成二维码
     *
     * @param content           内容
     * @param width             宽度
     * @param height            高度
     * @param character_set     编码
     * @param error_correction  容错率 L
     *                          M
     *                          Q
     *                          H
     * @param margin            空白区域
     * @param color_black       黑色色块
     * @param color_white       白色色块
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String character_set, String error_correction, String margin, int color_black, int color_white) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }

        try {
            // Empty hint strings are left out so ZXing uses its own defaults for them; e.g. "H"
            // asks for the highest error-correction level and "2" for a quiet zone of two modules.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are filled row by row at index y * width + x, so at width 200 the cell (3, 2)
            // lands at index 403.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            // ARGB_8888 keeps the passed colors, including any alpha, unchanged.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            // A WriterException, e.g. content too long for the chosen error-correction level,
            // falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    public static void scan(int luaCallback) {
        AppActivity context = AppActivity.getInstance();
        // Without an activity nothing can host the scanner, so SCAN_ERROR is sent at once.
        if (context == null) {
            callbackToLua(luaCallback, SCAN_ERROR, "");
            return;
        }
        CallbackHelper.addCallback(SCAN_PERMISSION_CODE, new CallbackHelper.CallBackInterface() {
            @Override
            public void callback(int msg, String status) {
                // Status strings are compared ignoring case; a status that is neither granted nor
                // PERMISSION_DENIED gets no reply to Lua.
                if ("PERMISSION_GRANTED".equalsIgnoreCase(status)) {
                    CallbackHelper.addCallback(SCAN_RESULT_CODE, new CallbackHelper.IntentCallBackInterface() {
                        @Override
                        public void callback(int requestCode, int resultCode, Intent data) {
                            // data is read only on RESULT_OK; a result code other than OK or
                            // CANCELED sends nothing to Lua.
                            if (resultCode == Activity.RESULT_OK) {
                                callbackToLua(luaCallback, SUCCEED, data.getStringExtra(ScanningQRCodeActivity.RESULT_TEXT));
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                callbackToLua(luaCallback, CANNEL, "");
                            }
                        }

                        @Override
                        public void callback(int msg, String status) {

                        }

                    });
                    Intent intent = new Intent(context, ScanningQRCodeActivity.class);
                    context.startActivityForResult(intent, SCAN_RESULT_CODE);
                } else if (PERMISSION_DENIED.equalsIgnoreCase(status)) {
                    callbackToLua(luaCallback, PERMISSION_DENIED, "");
                }
            }
        });
        // The handler is registered before the request is made, so it is in place whenever the
        // reply under SCAN_PERMISSION_CODE arrives.
        PermissionHelper.requestPermission(TAKE_PICTURE, SCAN_PERMISSION_CODE);
    }

    /**
     * Sends JSON with keys result and code; ids of 0 or less mean no callback was asked for.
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
