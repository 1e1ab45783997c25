/*
 * Runnable that, when run, asks the shared CameraManager instance to attach the Magnifying
 * screen's LED button.
 */
package app.scan;

import camera.CameraManager;

import com.example.magnifying.Magnifying;

public class DelayedPreviewStart implements Runnable {
    public final Magnifying magnifying;
    public DelayedPreviewStart(Magnifying magnifying) {
        this.magnifying = magnifying;
    }
    @Override
    public void run () {
        CameraManager.instance.attachView(magnifying.ledButton);
    }
}
