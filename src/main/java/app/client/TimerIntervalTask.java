/*
 * Counts ticks on a background thread and reports them to a listener that is cast to
 * CapturePortAdapter. onPreExecute marks the task running and resets cancelled. doInBackground
 * sleeps in 100 ms steps and publishes the growing tick count. onProgressUpdate forwards each tick
 * unless cancelled. onPostExecute reports whether the count ended without cancellation, then marks
 * the task stopped.
 */
package app.client;

import android.os.AsyncTask;

import app.util.text.StringHelper;

public class TimerIntervalTask extends AsyncTask<Long, Long, Long>
{
    public interface TimerListener
    {
    }

    public TimerListener listener = null;
    public boolean running;
    public boolean cancelled;
    public long elapsedSeconds;

    public TimerIntervalTask()
    {
        this.setRunning(false);
        this.elapsedSeconds = 0;
    }

    /** Counts one tick every params[0] ms until params[1] ticks are reached
     * or the task is cancelled. Returns the tick count */
    @Override
    public Long doInBackground(Long... params)
    {
        StringHelper.newBuilder("UtilTimerInterval::doInBackground() params[0]=")
                .append(params[0]).toString();
        long intervalMs = params[0];
        // Number of 100 ms sleeps per published tick. 1000 ms gives 1000/100 = 10 sleeps;
        // anything below 200, or negative, gives 1.
        long sleepsPerTick = Math.max(1, intervalMs / 100);        // unit is ms
        // Example: params {1000, 5} publishes ticks 1 to 5 about once a second and returns 5. A
        // maxTicks of 0 or less returns at once with the current count.
        long maxTicks = params[1];
        long sleeps = 0;

        for (;;)
        {
            if (cancelled || (elapsedSeconds >= maxTicks))
            {
                break;
            }

            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
                cancelled = true;
                break;
            }
            sleeps++;
            if(sleeps >= sleepsPerTick)
            {
                sleeps = 0;

                publishProgress(Long.valueOf(++elapsedSeconds));
            }
        }
        return Long.valueOf(elapsedSeconds);
    }

    @Override
    public void onPostExecute(Long result)
    {
        // The listener must be a CapturePortAdapter, or this cast throws ClassCastException.
        if(listener != null)
        {
            ((CapturePortAdapter)listener).onTimerCompleted(cancelled == false);
        }
        this.setRunning(false);
    }
    /**
     * Marks the task as running
     */
    @Override
    public void onPreExecute()
    {
        this.setRunning(true);
        cancelled = false;
    }

    @Override
    public void onProgressUpdate(Long... nTicks)
    {
        if ((! cancelled) && (listener != null))
        {
            long lTicks = nTicks[0];
            ((CapturePortAdapter)listener).onTimerProgress(lTicks);
        }
    }

    public final synchronized void setRunning(Boolean running)
    {
        this.running = running.booleanValue();
    }

}
