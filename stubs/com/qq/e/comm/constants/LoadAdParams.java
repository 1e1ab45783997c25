// Stand-in for the ad SDK, which cannot be had here. It never serves an ad; these parameters are
// only kept.
package com.qq.e.comm.constants;

import java.util.Map;

public class LoadAdParams {
    private Map<String, String> devExtra;

    public void setDevExtra(Map<String, String> devExtra) {
        this.devExtra = devExtra;
    }
}
