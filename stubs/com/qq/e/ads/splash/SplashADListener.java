// Stand-in for the ad SDK, which cannot be had here. It never serves an ad: of these callbacks
// only onNoAD is ever called.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError adError);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisLeft);

    void onADExposure();

    void onADLoaded(long l);
}
