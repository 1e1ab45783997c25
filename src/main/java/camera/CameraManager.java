package camera;

import android.hardware.Camera;
import android.view.View;

import java.util.List;

/** The opened camera of the main screen, shared through instance. */
public class CameraManager {
    /**
     * Set by Magnifying.openCamera and cleared by close.
     */
    public static CameraManager instance;
    public Camera camera;
    public int orientation;
    public boolean previewStopped = false;

    public CameraManager(Camera camera, int orientation) {
        this.camera = camera;
        this.orientation = orientation;
    }

    /** Opens the first camera facing that way; null when there is none. */
    public static CameraManager open(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // Camera.open throws RuntimeException when the camera is busy; openCamera catches
                // it.
                return new CameraManager(Camera.open(i), info.orientation);
            }
        }
        return null;
    }

    /** Starts the preview unless it is frozen; the view (the torch button) shows only with a torch. */
    public void attachView(View view) {
        if (!previewStopped) {
            camera.startPreview();
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // A camera without a flash returns null for the mode list.
        boolean torch = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        view.setVisibility(torch ? View.VISIBLE : View.INVISIBLE);
    }

    public void setZoom(int zoom) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Values above the maximum are clamped, e.g. 40 on a camera with a maximum of 30
            // becomes 30.
            parameters.setZoom(Math.min(zoom, parameters.getMaxZoom()));
            camera.setParameters(parameters);
        }
    }

    /** Keeps the picture's rotation in step with the device held at deviceOrientation degrees. */
    public void setRotation(int deviceOrientation) {
        Camera.Parameters parameters = camera.getParameters();
        // Rounds the device angle to the nearest quarter turn, e.g. sensor 90 and device 300: 345
        // / 90 * 90 = 270, and (90 + 270) % 360 = 0.
        parameters.setRotation((orientation + (deviceOrientation + 45) / 90 * 90) % 360);
        camera.setParameters(parameters);
    }

    public void close() {
        // The preview stops before release, and instance is cleared so that nothing keeps using
        // the released camera.
        camera.stopPreview();
        camera.release();
        instance = null;
    }
}
