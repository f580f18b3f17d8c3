/*
 * Relays the result of an android.hardware.Camera autofocus pass: it logs the success flag, lets
 * the CameraController process the result, then tells the callback that focusing has finished.
 */
package app.camera;

import android.hardware.Camera;

public class CameraAutoFocusListener implements android.hardware.Camera.AutoFocusCallback {

    private CameraController.CameraCallback focusListener;
    private CameraController cameraController;

    /* package */CameraAutoFocusListener(CameraController cameraController, CameraController.CameraCallback focusListener) {
        this.focusListener = focusListener;
        this.cameraController = cameraController;
    }

    @Override
    public void onAutoFocus(boolean b, Camera camera) {
        Logger.logDebug("DL.Camera1", "onAutoFocus(success " + b + ")");
        // This runs before the listener is told, whether focus succeeded or not, because the flag
        // is only logged.
        cameraController.handleFocusResult();
        focusListener.onFocusComplete();
    }
}
