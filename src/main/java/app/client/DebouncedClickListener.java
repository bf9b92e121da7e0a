package app.client;

import android.os.SystemClock;
import android.view.View;

/** Ignores a click that comes less than 500 ms after the last accepted one **/
public abstract class DebouncedClickListener implements View.OnClickListener
{
    private static final long DEBOUNCE_INTERVAL = 500;

    public long lastClickTime = 0;

    @Override
    public final void onClick(View v)
    {
        // prevent multiple clicks ...
        long thisTime = SystemClock.uptimeMillis();
        // uptimeMillis is monotonic, so clock changes have no effect. A rejected click leaves
        // lastClickTime alone, so the window counts from the last accepted click.
        if (thisTime - lastClickTime < DEBOUNCE_INTERVAL) return;
        lastClickTime = thisTime;

        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
