// Stand-in for the ad SDK, which cannot be had here. It never serves an ad; init only keeps the
// app id.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static String appId;

    public static void init(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }
}
