/*
 * Runs once the preview surface is ready. It opens the camera if needed, sets the preview button
 * icon, and switches on torch mode when the LED button's tag is "1". It reads and writes state
 * held on the Magnifying activity, mainly cameraOpened. At the end it re-enables the orientation
 * listener whether or not the camera work ran.
 */
package app.scan;

import android.Manifest;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;

import camera.CameraManager;

import com.example.magnifying.Magnifying;
import com.example.magnifying.R;

public class PreviewTorchTask implements Runnable {
    public final Magnifying magnifying;
    public PreviewTorchTask(Magnifying magnifying) { this.magnifying = magnifying; }
    @Override
    public void run() {
        // Nothing camera-related happens unless the surface is ready and either the preview or the
        // LED is wanted.
        if(magnifying.surfaceReady && (magnifying.previewing || magnifying.ledButton.getTag(R.id.tag_first).equals("1"))){
            if (!magnifying.cameraOpened) {
                // On Android 6.0 and later this returns without opening the camera when
                // requestPermissionsIfNeeded reports false, which also skips enabling the
                // orientation listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !magnifying.requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA}, true, 60)) {
                    return;
                }
                magnifying.cameraOpened = magnifying.openCamera(magnifying.previewHolder, magnifying.cameraFacing, 60, magnifying.savedZoom, magnifying.previewing, true);
            }
            if (magnifying.cameraOpened) {
                if(magnifying.previewing){
                    magnifying.previewButton.setImageResource(R.drawable.previewon);
                    magnifying.zoomImageView.setVisibility(View.INVISIBLE);
                    magnifying.viewPager.setVisibility(View.INVISIBLE);
                }else{
                    magnifying.previewButton.setImageResource(R.drawable.previewoff);
                }
                if (magnifying.ledButton.getTag(R.id.tag_first).equals("1")) {        //打开闪光灯  
                    CameraManager cameraManager=CameraManager.instance;
                    // Restarts the preview, unless the manager has it marked as stopped, before
                    // the flash mode is changed.
                    if(!cameraManager.previewStopped) {
                        cameraManager.camera.startPreview();
                    }
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    boolean checked=false;
                    // Parameters are written only when torch mode is not already on; a torch that
                    // is already on counts as success.
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }else{
                        parameters=null;
                    }
                    if(parameters!=null) {
                        try {
                            cameraManager.camera.setParameters(parameters);
                            checked=true;
                        } catch (RuntimeException e) {
                        }
                    }else{
                        checked=true;
                    }
                    // If setParameters threw, the LED tag and icon are reset to off so that the
                    // button matches the camera.
                    if(!checked){
                        magnifying.ledButton.setTag(R.id.tag_first, "0");
                        magnifying.ledButton.setImageResource(R.drawable.ledoff);
                    }
                }
            }
        }

        if(magnifying.orientationListener!=null){
            magnifying.orientationListener.enable();
        }
    }
}
