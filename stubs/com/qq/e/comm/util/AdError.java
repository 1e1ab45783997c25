// Stand-in for the ad SDK, which cannot be had here. It never serves an ad; this is the error
// handed to onNoAD.
package com.qq.e.comm.util;

/**
 * Unlike the SDK's class, this has no getErrorCode or getErrorMsg.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
