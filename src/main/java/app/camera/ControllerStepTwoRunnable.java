/*
 * Wraps a call to stepTwo on a CameraController.CameraCallback in a Runnable, so the step runs on
 * whatever thread executes it.
 */
package app.camera;

public class ControllerStepTwoRunnable implements Runnable {
    private CameraController.CameraCallback controller;

    /* package */ControllerStepTwoRunnable(CameraController.CameraCallback controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stepTwo();
    }
}
