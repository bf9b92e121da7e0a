package app.client;

import com.evrefen.powerbiz.ActivityCapturePort;

public class CapturePortAdapter implements TimerIntervalTask.TimerListener {

    public final ActivityCapturePort port;

    public CapturePortAdapter(ActivityCapturePort port) {
        this.port = port;
    }
}
