/*
 * Wraps an Activity so ApkDownloadTask's listener can reach it after download.
 */
package app.scan;

import android.app.Activity;

public final class ActivityHolder implements ApkDownloadTask.DownloadListener {
    public final Activity activity;
    public ActivityHolder(Activity activity) {
        this.activity=activity;
    }
}
