/*
 * Starts the main Magnifying screen with a back camera and camera permission, and fires its
 * preview surface callbacks by hand. It then builds every screen that start launched, advances the
 * clock and prints which screens are still open, plus the main screen's camera, torch, freeze,
 * zoom and shape state.
 */
package com.example.magnifying;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, and prints what the screen holds (README: "Start the app").
 * Not a test: it asserts nothing and the test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // This is the same camera and permission setup as Support.reset, without that method's
        // other static resets.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Magnifying main = Robolectric.buildActivity(Magnifying.class).setup().get();
        SurfaceView preview = main.findViewById(R.id.previewView);
        // Robolectric never creates the surface itself. Calling surfaceCreated on each registered
        // callback is what runs the main screen's surface-ready code.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(main.previewHolder);
        }
        // The screens the start opened, in order; the last one is on top.
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // getNextStartedActivity returns the latest start first. Adding each intent at index 0
        // puts the list back in start order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        List<Activity> screens = new ArrayList<Activity>();
        screens.add(main);
        for (Intent next : started) {
            // Each screen is built with the exact intent it was started with, so its extras arrive
            // as they would in the app.
            screens.add(Robolectric.buildActivity(classOf(next), next).setup().get());
            System.out.println("opened: " + next.getComponent().getShortClassName());
        }
        // Advances the main looper's clock 3.1 seconds, so delayed work posted within that time
        // runs before the state is read.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        Activity top = main;
        for (Activity screen : screens) {
            // The last screen that is not finishing ends up as top. If every other screen closed,
            // main stays on top.
            if (!screen.isFinishing()) {
                top = screen;
            } else {
                System.out.println("closed: " + screen.getClass().getSimpleName());
            }
        }
        System.out.println("on top: " + top.getClass().getSimpleName());
        System.out.println("main screen Magnifying, camera opened: " + main.cameraOpened);
        System.out.println("  torch button (" + (main.ledButton.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + "): " + ("1".equals(main.ledButton.getTag(R.id.tag_first)) ? "on" : "off"));
        System.out.println("  freeze button: " + (main.previewing ? "live preview" : "frozen"));
        System.out.println("  zoom: " + main.zoomBar.getProgress() + " of " + main.zoomBar.getMax());
        System.out.println("  magnifier shape: " + view.ViewfinderView.frameShape + " (1 full, 2 square, 3 round)");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
