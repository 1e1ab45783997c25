/*
 * Shows a full-screen launch screen. When the "adname" extra is "1", it loads a splash ad into a
 * container; otherwise it just keeps the logo up for the display duration and then closes.
 * onCreate reads app and placement ids from extras, may check or request one phone permission, and
 * then calls loadSplashAd. The ad SDK reports back through the SplashADListener callbacks, which
 * hide the placeholder image, update the skip countdown and end the screen. Closing goes through
 * tryFinish, which shares the canFinish flag with onPause and onResume, so a dismissal that
 * arrives while the activity is paused takes effect only once it returns to the foreground.
 */
package com.example.magnifying;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoActivity extends Activity implements SplashADListener, View.OnClickListener {
    /**
     * onRequestPermissionsResult matches this code to recognise the permission dialog started by
     * onCreate.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1024;

    public ViewGroup splashContainer;
    public TextView skipView;
    public ImageView splashHolder;
    /**
     * The "appid" and "postid" extras replace these only when non-empty; the SDK is initialised
     * with appId and the splash ad is built for postId.
     */
    public String appId = "YOUR_APP_ID";
    public String postId = "YOUR_POS_ID";
    public boolean permissionApply = false;
    /**
     * Both stay false in the code here, so loadSplashAd takes the plain fetch-and-show path into
     * splashContainer.
     */
    public boolean fetchOnly = false;
    public boolean fullScreen = false;
    public SplashAD splashAD;

    /**
     * Set by onResume and cleared by onPause; while it is false, tryFinish only records the close
     * request instead of finishing.
     */
    public boolean canFinish = false;
    /**
     * Minimum time in milliseconds the logo stays up on the timed paths, counted from startTime.
     */
    public int displayDuration = 3 * 1000;
    public long startTime = 0;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passed to the SplashAD constructor as its fetch delay; a null here is replaced by 0.
     */
    public Integer fetchDelay = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_logo);
        splashHolder = findViewById(R.id.splash_holder);
        splashContainer = findViewById(R.id.splash_container);
        skipView = findViewById(R.id.skip_view);

        skipView.setVisibility(View.INVISIBLE);

        permissionApply = false;

        // The default "1" selects the ad path, and it is restored when the extra is missing or
        // empty.
        String adName = "1";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            adName = extras.getString("adname");

            if(TextUtils.isEmpty(adName)){
                adName = "1";
            }

            String extraAppId = extras.getString("appid");
            if(!TextUtils.isEmpty(extraAppId)){
                appId = extraAppId;
            }

            String extraPostId = extras.getString("postid");
            if(!TextUtils.isEmpty(extraPostId)){
                postId = extraPostId;
            }
            // getBoolean gives false when the key is absent, so the permission step runs only when
            // the caller asks for it.
            permissionApply = extras.getBoolean("Permissionapply");

        }

        if(adName.equals("1")) {
            GDTAdSdk.init(this, appId);
            // Below Android M there are no runtime permission checks, so the ad loads directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionApply) {
                String[] permission = {Manifest.permission.READ_PHONE_STATE};
                // With checkOnly true this only tests READ_PHONE_STATE. If it is granted, the next
                // call moves on to ACCESS_COARSE_LOCATION; if not, the next call requests
                // READ_PHONE_STATE itself, so only one permission is asked for per launch.
                if (requestPermissionsIfNeeded(permission, true, REQUEST_CODE_PERMISSIONS)) {
                    permission = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                }
                // True means nothing is missing and the ad loads now. False means a request dialog
                // was shown, and the load happens in onRequestPermissionsResult instead.
                if (requestPermissionsIfNeeded(permission, false, REQUEST_CODE_PERMISSIONS)) {
                    loadSplashAd(this, splashContainer, postId, this);
                }
            } else {
                loadSplashAd(this, splashContainer, postId, this);
            }
        }else {
            // No splash ad: keep the logo for the display duration, then close
            startTime = System.currentTimeMillis();
            scheduleFinish();
        }
    }

    /**
     * Records startTime so a later onNoAD can subtract the time already spent, builds the SplashAD
     * with this activity as listener, and keeps it in the splashAD field. The dev-extra map tags
     * the request with custom_key "splash". Only the fetch-and-show variants draw the ad into
     * splashContainer.
     */
    public final void loadSplashAd(Activity activity, ViewGroup splashContainer, String posID, SplashADListener listener) {
        startTime = System.currentTimeMillis();
        SplashAD splashAD = new SplashAD(activity, posID, listener, fetchDelay != null ? fetchDelay : 0);
        if (fullScreen) {
            // The logo resource id comes from the "developer_logo" extra, and 0 is passed when
            // that extra is absent.
            splashAD.setDeveloperLogo(getIntent().getIntExtra("developer_logo", 0));
        }
        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("custom_key", "splash");
        LoadAdParams loadAdParams = new LoadAdParams();
        loadAdParams.setDevExtra(extraInfo);
        splashAD.setLoadAdParams(loadAdParams);
        this.splashAD = splashAD;
        if (fetchOnly) {
            if (fullScreen) {
                splashAD.fetchFullScreenAdOnly();
            } else {
                splashAD.fetchAdOnly();
            }
        } else {
            if (fullScreen) {
                splashAD.fetchFullScreenAndShowIn(splashContainer);
            } else {
                splashAD.fetchAndShowIn(splashContainer);
            }
        }
    }

    /**
     * Empty hook, reached from onADLoaded after the placeholder is hidden.
     */
    public final void onSplashLoaded() {
    }

    @Override
    public void onADDismissed() {
        // Goes through tryFinish rather than finish, so a dismissal while paused waits for
        // onResume.
        tryFinish();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onADExposure() {
        // The exposure, present and loaded callbacks all set the same state, so whichever arrives
        // first reveals the ad behind the placeholder.
        splashHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onADPresent() {
        splashHolder.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onNoAD(AdError adError) {
        // Falls back to the timed close, so a failed load still keeps the logo up for whatever
        // remains of displayDuration since loadSplashAd started.
        scheduleFinish();
    }

    @Override
    public void onADLoaded(long l) {
        splashHolder.setVisibility(View.INVISIBLE);
        onSplashLoaded();
    }

    @Override
    public void onADTick(long millisLeft) {
        // Shows the remaining time rounded to whole seconds: 2600 ms gives 2.6, which rounds to 3.
        skipView.setText(String.format("跳过  %d", Math.round(millisLeft / 1000f)));
    }

    /**
     * Waits out the rest of displayDuration, then closes through closeLogo. With 1200 ms already
     * elapsed the delay is 3000 - 1200 = 1800 ms; once more than 3000 ms have passed it is 1 ms.
     * The task is posted on the main-looper handler so that onDestroy can cancel it.
     */
    public final void scheduleFinish() {
        long interval = System.currentTimeMillis() - startTime;
        long delay = interval > displayDuration ? 1 : displayDuration - interval;
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                closeLogo(LogoActivity.this);
            }
        };
        handler.postDelayed(finishTask, delay);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, a dismissal such as one arriving while the user is on an ad's page is only
        // recorded by tryFinish.
        canFinish = false;
    }

    /**
     * Closes in two steps: a call while canFinish is false just sets it and returns, and the next
     * call finishes. For example, while paused onADDismissed sets canFinish true, then onResume
     * sees true and calls again, which finishes.
     */
    public final void tryFinish() {
        if (!canFinish) {
            canFinish = true;
            return;
        }
        finish();
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a close requested while paused. On the first resume canFinish is still false,
        // so nothing closes.
        if (canFinish) {
            tryFinish();
        }
        // From now on a single tryFinish call closes the screen.
        canFinish = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed here instead of reaching the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending task from scheduleFinish so it does not run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        System.gc();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean requestPermissionsIfNeeded(String[] permissions, boolean checkOnly, int requestCode) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (permissionsNeeded.size() == 0) {
            return true;
        }
        if (!checkOnly) {
            String[] arr = new String[permissionsNeeded.size()];
            permissionsNeeded.toArray(arr);
            requestPermissions(arr, requestCode);
        }
        return false;
    }

    /**
     * Entry point for the delayed task in scheduleFinish; it closes through the same two-step
     * tryFinish.
     */
    public static void closeLogo(LogoActivity activity) {
        activity.tryFinish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The ad loads whatever grantResults holds, so refusing the permission still shows the
        // splash ad.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            loadSplashAd(this, splashContainer, postId, this);
        }
    }
}
