/*
 * Counts down a given number of milliseconds on a background thread in 100 ms steps and reports
 * percent done and seconds left to a listener at each step. onPreExecute sets running, and
 * doInBackground loops while state is 0. onPostExecute reports 1 for a finished countdown or 0
 * otherwise, then clears running.
 */
package app.client;

import android.os.AsyncTask;

public class CountdownTask extends AsyncTask {
    public ProgressListener listener = null;
    public int state;
    public long remaining;
    public long total;
    public boolean running;

    public synchronized void start(long totalMs) {

        // A running task is reset to its full total instead of being executed again, since an
        // AsyncTask can run only once; totalMs is ignored then.
        if(running) {

            this.state = 0;

            this.remaining = this.total;

            return;
        }

        // Totals under 100 ms are raised to 100, so the loop reports at least once before it
        // finishes.
        totalMs = Math.max(100, totalMs);

        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{totalMs, null});
    }

    public interface ProgressListener {

        void onProgress(int progress, int remainingSecs);

        void onFinish(int result);
    }

    public CountdownTask() {

        this.setRunning(false);
    }

    public final synchronized void setRunning(Boolean flag) {

        this.running = flag;
    }

    @Override
    public void onPreExecute() {

        this.state = 0;

        this.setRunning(true);
    }

    @Override
    public Object doInBackground(Object[] objects) {

        Long[] param = (Long[]) objects;

        Integer result = 0;

        // One is taken off so that whole 100 ms steps end below 1: with 3000, remaining goes 2999,
        // 2899 ... -1, which gives thirty reports before the final 100 percent one.
        this.remaining	= total = param[0];

        remaining -= 1;

        while(this.state == 0) {

            if(remaining < 1) {

                this.publishProgress(new Integer[]{100, 0});

                result = 1;

                break;
            }

            float remainingRatio = ((float) remaining / (float) total);

            // With 2999 of 3000 left, the ratio is 0.9997, so percent is 100 - 99 = 1 and
            // remainingSecs is 2 + 1 = 3.
            int percent = Math.max(0, 100 - ((int) (100 * remainingRatio)));

            int remainingSecs = (int) ((remaining) / 1000) + 1;

            this.publishProgress(new Integer[]{percent, remainingSecs});

            // Locked together with start, which may set remaining back to total from another
            // thread.
            synchronized (this) {
                remaining -= 100;
            }

            try {

                /// 100 msec sleep
                Thread.sleep(100);

            } catch (InterruptedException e) {

                // An interrupt ends the loop with result 0.
                break;
            }

        }

        return result;
    }

    @Override
    public void onProgressUpdate(Object[] values) {

        Integer[] param = (Integer[]) values;

        if(this.listener != null)
            this.listener.onProgress(param[0], param[1]);
    }

    @Override
    public void onPostExecute(Object result) {

        Integer status = (Integer) result;

        if(this.listener != null)
            this.listener.onFinish(status);

        this.setRunning(false);
    }

}
