/*
 * Robolectric tests drive the main screen through Support's start helper: the first-start
 * agreement, skipping it once slot 10 holds consent, finishing on refusal, preview with torch,
 * freeze and resume, opening only after the camera grant, the delay timer, the hand-off to the
 * photo viewer and the overlay shape from slot 1. Support.reset runs before each test. Timed paths
 * are advanced with ShadowLooper rather than by waiting.
 */
package com.example.magnifying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import app.util.PrefsHelper;
import camera.CameraManager;
import view.ViewfinderView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MagnifyingTest {
    @Before
    public void setUp() {
        Support.reset();
    }

    @Test
    public void firstStartShowsAgreementUnderSplashThenTipOnConsent() {
        Magnifying main = Support.startMain();
        ShadowActivity shadow = shadowOf(main);
        // The splash is read from the queue first, then the agreement with request code 10.
        assertEquals(LogoActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        ShadowActivity.IntentForResult agree = shadow.getNextStartedActivityForResult();
        assertEquals(Agree.class.getName(), agree.intent.getComponent().getClassName());
        assertEquals(10, agree.requestCode);

        // Result 4 is the consent answer, which Magnifying turns into the tip screen.
        shadow.receiveResult(agree.intent, 4, new Intent());
        assertEquals(TishiActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void laterStartSkipsTheAgreement() {
        // Slot 10 set to "1" marks earlier consent, so only the splash is started.
        PrefsHelper.saveValue("1", 10);
        Magnifying main = Support.startMain();
        assertEquals(LogoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void disagreeingClosesTheApp() {
        Magnifying main = Support.startMain();
        shadowOf(main).getNextStartedActivityForResult();
        // Result 0 is not consent, so the main screen finishes.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 0, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void magnifierPreviewTorchFreezeAndResume() {
        Magnifying main = Support.startMain();
        assertTrue(main.cameraOpened);
        // Runs posted work such as the delayed preview start before the preview is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(CameraManager.instance.camera).isPreviewing());

        main.ledButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraManager.instance.camera.getParameters().getFlashMode());
        main.ledButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraManager.instance.camera.getParameters().getFlashMode());
        Camera.Parameters noFlash = CameraManager.instance.camera.getParameters();
        noFlash.remove("flash-mode"); // a camera without a flash reports no mode
        CameraManager.instance.camera.setParameters(noFlash);
        // Even with no flash mode reported, the click still ends in torch mode.
        main.ledButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraManager.instance.camera.getParameters().getFlashMode());

        // A freeze writes exactly one JPEG into the Pictures folder.
        main.previewButton.performClick();
        assertFalse(main.previewing);
        assertEquals(View.VISIBLE, main.zoomImageView.getVisibility());
        assertEquals(1, main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        main.previewButton.performClick();
        assertTrue(main.previewing);
        assertEquals(View.INVISIBLE, main.zoomImageView.getVisibility());
    }

    @Test
    public void cameraOpensOnlyOnceItsPermissionIsGranted() {
        // Denied before start, so onCreate asks with code 60 and opens no camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Magnifying main = Support.startMain();
        assertFalse(main.cameraOpened);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(60, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand to the screen.
        main.onRequestPermissionsResult(60, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(main.cameraOpened);
    }

    @Test
    public void delayedPhotoFreezesAfterTheChosenSeconds() {
        Magnifying main = Support.startMain();
        main.findViewById(R.id.delayButton).performClick();
        ShadowActivity.IntentForResult delay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Delayphoto.class.getName(), delay.intent.getComponent().getClassName());

        // resultvalue "4" schedules the freeze 4000 ms after the result.
        shadowOf(main).receiveResult(delay.intent, 6, new Intent().putExtra("resultvalue", "4"));
        // At 3900 ms the freeze has not run; the next 100 ms reach 4000 and it fires.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertTrue(main.previewing);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(main.previewing);
        assertEquals(1, main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void photosButtonOpensTheViewerNewestFirst() {
        Magnifying main = Support.startMain();
        // Drops the starts from onCreate so the next check sees only the photo button's effect.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.photoButton).performClick();
        // No photos yet, so nothing starts.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Freeze, resume, wait a second so the next name differs, then freeze again, leaving two
        // photos.
        main.previewButton.performClick();
        main.previewButton.performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        main.previewButton.performClick();
        String[] photos = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        // Sorted ascending, photos[1] is the newer name, which listPhotos puts first.
        java.util.Arrays.sort(photos);

        main.findViewById(R.id.photoButton).performClick();
        ShadowActivity.IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Bitimageform.class.getName(), viewer.intent.getComponent().getClassName());
        String dir = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/";
        // Both full paths, joined by a carriage return, newest first.
        assertEquals(dir + photos[1] + "\r" + dir + photos[0], viewer.intent.getStringExtra("imageslist"));
        int brightness = viewer.intent.getIntExtra("brightness", 0);
        // Whatever the system brightness, the extra is a percentage with a floor of 1.
        assertTrue(brightness >= 1 && brightness <= 100);
    }

    @Test
    public void overlayShapeComesFromSlotOne() {
        // Slot 1 set to "2" selects the square shape, read back once the looper has run posted
        // work.
        PrefsHelper.saveValue("2", 1);
        Magnifying main = Support.startMain();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ViewfinderView.frameShape);
    }
}
