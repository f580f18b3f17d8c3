/*
 * Picks, from the preview sizes a camera reports, the one nearest a requested width and height,
 * where nearness is the sum of the width and height differences.
 */
package app.camera;

import android.hardware.Camera;

import java.util.List;

public class PreviewSizes {
    static final String TAG = CameraController.class.getSimpleName();


    public static CameraController.PreviewSize getClosestPreviewSize2(Camera camera, int ow, int oh) {
        Logger.logVerbose(TAG, "getClosestPreviewSize(" + ow + ", " + oh + ")");
        // Returns null when there is no camera or when it lists no preview sizes.
        if (camera == null) {
            return null;
        }

        Camera.Parameters previewParams = camera.getParameters();

        List<Camera.Size> previewSizes = previewParams.getSupportedPreviewSizes();
        if (previewSizes == null || previewSizes.size() == 0) {
            return null;
        }

        CameraController.PreviewSize best = null;
        double bd = Double.MAX_VALUE;
        for (Camera.Size s : previewSizes) {
            Logger.logVerbose(TAG, "Found preview size " + s.width + " x " + s.height);
            // For a request of 1280x720, a 1024x768 size scores 256 + 48 = 304 and an exact
            // 1280x720 scores 0; the strict < keeps the first of equal scores.
            double d = Math.abs(s.height - oh) + Math.abs(s.width - ow);
            if (d < bd) {
                bd = d;
                best = new CameraController.PreviewSize(s.width, s.height);
            }
        }
        return best;
    }


}
