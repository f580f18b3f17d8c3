/*
 * Stand-in for com.budiyev.android:code-scanner's CodeScanner (not served by any registry here),
 * the controller the scanner screen drives: camera, formats, scan mode, callbacks, preview.
 * The camera is a call: CodeScanner.showToCamera(image) holds a picture (say of a barcode) in
 * front of the camera; the scanner whose preview is running decodes it with zxing in the chosen
 * formats and gives the Result to its DecodeCallback (in SINGLE mode the preview then stops).
 * A picture with no readable code is not reported, as a camera keeps looking.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner {
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private static CodeScanner previewing;

    private final CodeScannerView view;
    private int camera;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private ScanMode scanMode = ScanMode.SINGLE;
    private boolean autoFocusEnabled;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public static void showToCamera(Bitmap image) {
        CodeScanner scanner = previewing;
        if (scanner == null || scanner.scanMode == ScanMode.PREVIEW || scanner.decodeCallback == null) {
            return;
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, scanner.formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))), hints);
        } catch (NotFoundException e) {
            return;
        } catch (RuntimeException e) {
            if (scanner.errorCallback != null) {
                scanner.errorCallback.onError(e);
            }
            return;
        }
        if (scanner.scanMode == ScanMode.SINGLE) {
            scanner.stopPreview();
        }
        scanner.decodeCallback.onDecoded(result);
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void startPreview() {
        previewing = this;
    }

    public void stopPreview() {
        if (previewing == this) {
            previewing = null;
        }
    }

    public void releaseResources() {
        stopPreview();
    }
}
