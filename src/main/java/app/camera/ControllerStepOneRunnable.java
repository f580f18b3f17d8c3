/*
 * Wraps a call to stepOne on a CameraController.CameraCallback in a Runnable, so the step runs on
 * whatever thread executes it.
 */
package app.camera;

public class ControllerStepOneRunnable implements Runnable {
    private CameraController.CameraCallback controller;

    /* package */ControllerStepOneRunnable(CameraController.CameraCallback controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stepOne();
    }
}
