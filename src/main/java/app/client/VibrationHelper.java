/*
 * Vibrates the device for duration milliseconds through the system vibrator service.
 */
package app.client;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {

    public static void vibrate(Context context, int duration) {

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(duration);
    }
}
