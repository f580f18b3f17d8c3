/*
 * Wraps a call to stepThree on a CameraController.CameraCallback in a Runnable, so the step runs
 * on whatever thread executes it.
 */
package app.camera;

public class ControllerStepThreeRunnable implements Runnable {
    private CameraController.CameraCallback controller;

    /* package */ControllerStepThreeRunnable(CameraController.CameraCallback controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.stepThree();
    }
}
