/*
 * Runnable that, when run, applies the Magnifying activity's appConfig to that activity.
 */
package app.scan;

import com.example.magnifying.Magnifying;

public class ScheduledUpdate implements Runnable {
    public final Magnifying magnifying;
    public ScheduledUpdate(Magnifying magnifying) {
        this.magnifying = magnifying;
    }
    @Override
    public void run() {
        magnifying.appConfig.apply(magnifying);
    }
}
