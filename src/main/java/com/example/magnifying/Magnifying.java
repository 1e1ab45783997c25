/*
 * Runs the main magnifier screen: onCreate wires buttons and listeners, the back camera is opened
 * once the preview surface exists, and it is closed in onPause or when the surface goes away. The
 * open camera is shared through the static CameraManager.instance, and cameraOpened tells whether
 * it may be used. Freezing takes a JPEG, writes it to the app's external Pictures folder and shows
 * it in zoomImageView; the photo button hands those files, newest first, to Bitimageform. Child
 * screens are told apart by request code: 10 agreement, 6 delay timer, 5 photo viewer, 60 camera
 * permission.
 */
package com.example.magnifying;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.ViewPager;

import app.scan.AppConfig;
import app.scan.AppInfo;
import app.scan.DelayedPreviewStart;
import app.scan.PreviewTorchTask;
import app.scan.ScheduledUpdate;
import app.scan.SqlHelper;
import app.util.PrefsHelper;

import camera.CameraManager;

import view.ViewfinderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main screen and the app's start: the back camera's preview under the magnifier overlay,
 * with zoom, torch and freeze; frozen pictures are saved as JPEG files.
 */
public class Magnifying extends Activity implements SurfaceHolder.Callback {

	public SurfaceHolder previewHolder;
	public ViewfinderView viewfinderView;
	public ImageView zoomImageView;
	public ViewPager viewPager;
	public ImageButton ledButton;
	public ImageButton previewButton;
	public SeekBar zoomBar;
	public OrientationEventListener orientationListener;
	public AppConfig appConfig;
	public Handler handler = new Handler();

	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume restarts the camera task only
	 * when a surface already exists.
	 */
	public boolean surfaceReady = false;
	/**
	 * Cleared by closeCamera; every camera use in this class checks it before touching
	 * CameraManager.instance.
	 */
	public boolean cameraOpened = false;
	/**
	 * False while a frozen picture is shown; the preview button and the delay timer branch on it.
	 */
	public boolean previewing = true;
	public int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Last zoom bar position, kept even while no camera is open.
	 */
	public int savedZoom = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magnifying);

		// Set before any slot read below, which goes through SqlHelper's database.
		SqlHelper.databasePath = getFilesDir().getPath();
		PrefsHelper.currentActivity = this;
		// A lookup failure is ignored, leaving the version fields null.
		try {
			AppInfo.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			AppInfo.version = AppInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appConfig = new AppConfig();

		SurfaceView previewView = findViewById(R.id.previewView);
		previewHolder = previewView.getHolder();
		previewHolder.addCallback(this);
		viewfinderView = findViewById(R.id.viewfinderView);
		zoomImageView = findViewById(R.id.zoomImageView);
		viewPager = findViewById(R.id.viewPager);

		ledButton = findViewById(R.id.ledButton);
		// The tag holds the torch state as "0" off or "1" on; switchTorch flips it.
		ledButton.setTag(R.id.tag_first, "0");
		ledButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchTorch();
			}
		});

		previewButton = findViewById(R.id.previewButton);
		previewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One button both freezes and resumes, chosen by previewing.
				if (previewing) {
					takePhoto();
				} else {
					resumePreview();
				}
			}
		});

		zoomBar = findViewById(R.id.zoomBar);
		zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setZoom clamps the value to the camera's maximum zoom.
				savedZoom = progress;
				if (cameraOpened) {
					CameraManager.instance.setZoom(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN, reported when the device lies flat, is skipped;
				// CameraManager rounds the angle to the nearest 90 degrees.
				if (orientation != ORIENTATION_UNKNOWN && cameraOpened) {
					CameraManager.instance.setRotation(orientation);
				}
			}
		};

		Button delayButton = findViewById(R.id.delayButton);
		delayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delayphoto answers with result 6 and the delay in seconds, handled in
				// onActivityResult.
				startActivityForResult(new Intent(Magnifying.this, Delayphoto.class), 6);
			}
		});

		Button photoButton = findViewById(R.id.photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				List<String> photos = listPhotos();
				// With no saved photos the viewer is not opened.
				if (photos.isEmpty()) {
					return;
				}
				Intent intent = new Intent(Magnifying.this, Bitimageform.class);
				// Paths are joined with carriage returns into one string extra, newest first.
				intent.putExtra("imageslist", TextUtils.join("\r", photos));
				int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
				// System brightness 0 to 255 becomes a percentage with a floor of 1: 255 gives
				// 100, 128 gives 50, 0 gives 1.
				intent.putExtra("brightness", Math.max(1, brightness * 100 / 255));
				startActivityForResult(intent, 5);
			}
		});

		Button settingButton = findViewById(R.id.settingButton);
		settingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Magnifying.this, Setting.class));
			}
		});

		// A first start shows the agreement, under the splash that opens on top of it.
		if (!PrefsHelper.loadValue(10).equals("1")) {
			// Slot 10 holds "1" after consent; any other value, including a never-saved slot,
			// shows the agreement.
			startActivityForResult(new Intent(this, Agree.class), 10);
		}
		startActivity(new Intent(this, LogoActivity.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before M the camera permission comes with installation; here a missing grant is
			// requested, and the answer arrives in onRequestPermissionsResult with code 60.
			requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA}, false, 60);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			// Agree answers 4 on consent, which leads to the tip screen; any other result, such as
			// a cancel, closes the app.
			if (resultCode == 4) {
				startActivity(new Intent(this, TishiActivity.class));
			} else {
				finish();
			}
		} else if (requestCode == 6 && resultCode == 6) {
			// resultvalue is whole seconds as text; "4" posts the freeze 4000 ms later.
			int seconds = Integer.parseInt(data.getStringExtra("resultvalue"));
			handler.postDelayed(new Runnable() {
				public void run() {
					// Skipped if the picture was frozen by hand meanwhile.
					if (previewing) {
						takePhoto();
					}
				}
			}, seconds * 1000L);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.post(new ScheduledUpdate(this));
		// Without a surface the camera waits for surfaceCreated instead.
		if (surfaceReady) {
			handler.post(new PreviewTorchTask(this));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is released every time the screen leaves the foreground.
		closeCamera();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// Runs at once because the surface is usable from this point.
		new PreviewTorchTask(this).run();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		closeCamera();
	}

	/**
	 * A second call only disables the orientation listener again, since cameraOpened is already
	 * false.
	 */
	public final void closeCamera() {
		if (cameraOpened) {
			CameraManager.instance.close();
			cameraOpened = false;
		}
		orientationListener.disable();
	}

	/** Opens the camera into CameraManager.instance; false when it cannot be had. */
	public final boolean openCamera(SurfaceHolder holder, int facing, int jpegQuality, int zoom, boolean preview, boolean attachLed) {
		try {
			CameraManager manager = CameraManager.open(facing);
			// No camera facing that way returns false before instance is touched.
			if (manager == null) {
				return false;
			}
			// A frozen state carries over, so attachView will not restart the preview.
			manager.previewStopped = !preview;
			manager.camera.setPreviewDisplay(holder);
			// getRotation counts quarter turns; a camera mounted at 90 with the display turned
			// once (90) gives (90 - 90 + 360) % 360 = 0.
			int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
			manager.camera.setDisplayOrientation((manager.orientation - degrees + 360) % 360);
			Camera.Parameters parameters = manager.camera.getParameters();
			parameters.setJpegQuality(jpegQuality);
			manager.camera.setParameters(parameters);
			if (parameters.isZoomSupported()) {
				// The bar's range follows the camera, so progress is a zoom index directly.
				zoomBar.setMax(parameters.getMaxZoom());
			}
			manager.setZoom(zoom);
			// Published only once setup has succeeded.
			CameraManager.instance = manager;
		} catch (IOException | RuntimeException e) {
			return false;
		}
		if (attachLed) {
			handler.post(new DelayedPreviewStart(this));
		}
		return true;
	}

	public final void switchTorch() {
		// Turning off sets FLASH_MODE_OFF here; turning on goes through PreviewTorchTask, which
		// MagnifyingTest shows ending in FLASH_MODE_TORCH.
		if (ledButton.getTag(R.id.tag_first).equals("1")) {
			ledButton.setTag(R.id.tag_first, "0");
			ledButton.setImageResource(R.drawable.ledoff);
			// The tag and icon change even with no camera open.
			if (cameraOpened) {
				Camera.Parameters parameters = CameraManager.instance.camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				CameraManager.instance.camera.setParameters(parameters);
			}
		} else {
			ledButton.setTag(R.id.tag_first, "1");
			ledButton.setImageResource(R.drawable.ledon);
			new PreviewTorchTask(this).run();
		}
	}

	/** Freezes: takes the picture, saves it and shows it over the preview. */
	public final void takePhoto() {
		// Without a camera the button does nothing and previewing stays true.
		if (!cameraOpened) {
			return;
		}
		previewing = false;
		// Marked stopped before the shot, as takePicture ends the preview itself.
		CameraManager.instance.previewStopped = true;
		previewButton.setImageResource(R.drawable.previewoff);
		CameraManager.instance.camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				savePhoto(data);
				zoomImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				zoomImageView.setVisibility(View.VISIBLE);
			}
		});
	}

	public final void resumePreview() {
		previewing = true;
		if (cameraOpened) {
			CameraManager.instance.previewStopped = false;
			CameraManager.instance.camera.startPreview();
		}
		// MagnifyingTest shows zoomImageView invisible again after this.
		new PreviewTorchTask(this).run();
	}

	public final void savePhoto(byte[] data) {
		// Named by the current time in milliseconds, so while timestamps keep the same digit
		// count, name order is save order.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream output = new FileOutputStream(file);
			output.write(data);
			output.close();
		} catch (IOException e) {
		}
	}

	/** The saved photos' paths, newest first. */
	public final List<String> listPhotos() {
		List<String> paths = new ArrayList<String>();
		// listFiles gives null when the folder cannot be listed, which yields an empty list.
		File[] files = getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		if (files != null) {
			// Reverse path order puts the newest timestamp first, for example 200.jpg before
			// 100.jpg.
			Arrays.sort(files, Collections.reverseOrder());
			for (File file : files) {
				paths.add(file.getPath());
			}
		}
		return paths;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean requestPermissionsIfNeeded(String[] permissions, boolean checkOnly, int requestCode) {
		List<String> permissionsNeeded = new ArrayList<>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(permission);
			}
		}
		// With everything granted nothing is requested.
		if (permissionsNeeded.size() == 0) {
			return true;
		}
		// checkOnly only reports, without asking.
		if (!checkOnly) {
			String[] arr = new String[permissionsNeeded.size()];
			permissionsNeeded.toArray(arr);
			requestPermissions(arr, requestCode);
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, matching the single camera permission asked for with
		// code 60.
		if (requestCode == 60 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new PreviewTorchTask(this).run();
		}
	}
}
