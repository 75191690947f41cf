/*
 * Full-screen camera scanner that decodes QR codes from live preview frames with ZXing's
 * QRCodeReader and closes as soon as one frame decodes. The camera is opened in onResume and
 * released in onPause. The surface callbacks only record whether a drawing surface exists. The
 * preview needs both an open camera and a surface, so it starts from whichever of openCamera and
 * surfaceCreated runs second. Every frame then goes to onPreviewFrame, which sets the result and
 * finishes on the first success.
 */
package org.cocos2dx.lib.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera and reads QR codes from its preview frames. The first code read is returned as
 * RESULT_OK with its text in the "resultText" extra; backing out returns RESULT_CANCELED.
 */
public class ScanningQRCodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The caller reads the decoded text from the result intent under this key.
     */
    public static final String RESULT_TEXT = "resultText";

    /**
     * One reader serves every frame, so it is reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceView mSurfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed. It tells openCamera whether the preview
     * can start now or must wait for the surface.
     */
    private boolean mHasSurface = false;
    private Camera mCamera;
    /**
     * Read once per camera open. Each frame is taken to be exactly this width by height.
     */
    private Camera.Size mPreviewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // When the camera cannot be connected, this throws. The exception is logged and
            // mCamera stays null, which the check below handles.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (mCamera == null) {
            // No usable camera: nothing can be scanned.
            finish();
            return;
        }
        // Read here so onPreviewFrame knows how to lay out each frame's bytes.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback(this);
        // When resuming with the surface still alive, the preview starts at once. Otherwise
        // surfaceCreated starts it later.
        if (mHasSurface) {
            startPreview(mSurfaceView.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches onPreviewFrame after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Nulling the field lets surfaceCreated see there is no camera, and makes a second
            // release do nothing.
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * Preview frames are YUV with the luminance plane first, which is all the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive after a successful decode has called finish; they are dropped
        // here.
        if (isFinishing() || mPreviewSize == null) {
            return;
        }
        // The crop rectangle is the whole frame, without mirroring. For a 640x480 preview the
        // reader sees 640x480 luminance from the first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
                0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra(RESULT_TEXT, result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }
}
