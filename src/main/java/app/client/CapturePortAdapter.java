/*
 * Connects a TimerIntervalTask to an ActivityCapturePort: completion with finished true raises the
 * port's exitRequested flag, while completion with false and every progress tick change nothing.
 */
package app.client;

import com.evrefen.powerbiz.ActivityCapturePort;

public class CapturePortAdapter implements TimerIntervalTask.TimerListener {

    public final ActivityCapturePort port;

    public CapturePortAdapter(ActivityCapturePort port) {
        this.port = port;
    }

    public void onTimerCompleted(boolean finished) {
        // All ticks ran out: the screen times out like Cancel.
        if (finished) {
            port.exitRequested = true;
        }
    }

    public void onTimerProgress(long ticks) {
    }
}
