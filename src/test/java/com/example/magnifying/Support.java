package com.example.magnifying;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.scan.AppInfo;
import app.scan.PostRequestTask;
import app.scan.SqlHelper;
import app.scan.UpdateChecker;
import camera.CameraManager;
import view.ViewfinderView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** What every test starts from: the app's static state as a fresh process has it, and a back camera. */
final class Support {
    static void reset() {
        // Closes the database a previous test left open, so the next open uses this test's files
        // dir.
        if (SqlHelper.database != null) {
            SqlHelper.database.close();
            SqlHelper.database = null;
        }
        // Each test gets a fresh files dir, so the path is set again every time.
        SqlHelper.databasePath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        AppInfo.version = "1.0";
        AppInfo.checking = false;
        AppInfo.updating = false;
        AppInfo.downloadPath = null;
        PostRequestTask.sessionCookie = "";
        UpdateChecker.listener = null;
        CameraManager.instance = null;
        // 3 is round, the shape an empty slot 1 stands for.
        ViewfinderView.frameShape = 3;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric resets shadows between tests, so the camera and permission are added again
        // each time.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the main screen and makes its preview surface ready. */
    static Magnifying startMain() {
        Magnifying main = Robolectric.buildActivity(Magnifying.class).setup().get();
        SurfaceView preview = main.findViewById(R.id.previewView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(main.previewHolder);
        }
        return main;
    }

    /** Builds the activity that the given one started last, with the intent it was started with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the intent off the queue, so a second call finds the next start or none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
