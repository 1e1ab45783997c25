// Stand-in for the ad SDK, which cannot be had here. It never serves an ad: every fetch reports
// onNoAD to the listener at once, so the splash closes by its own timer.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener listener;
    private final String posId;
    private final int fetchDelay;
    private int developerLogo;
    private LoadAdParams loadAdParams;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.posId = posId;
        this.listener = listener;
        // Only kept. The SDK times its fetch out by it, but this never waits.
        this.fetchDelay = fetchDelay;
    }

    public void setDeveloperLogo(int developerLogo) {
        this.developerLogo = developerLogo;
    }

    public void setLoadAdParams(LoadAdParams loadAdParams) {
        this.loadAdParams = loadAdParams;
    }

    public void fetchAndShowIn(ViewGroup container) {
        noAd();
    }

    public void fetchFullScreenAndShowIn(ViewGroup container) {
        noAd();
    }

    public void fetchAdOnly() {
        noAd();
    }

    public void fetchFullScreenAdOnly() {
        noAd();
    }

    private void noAd() {
        if (listener != null) {
            listener.onNoAD(new AdError(1, "no ad: ad SDK stand-in, position " + posId));
        }
    }
}
