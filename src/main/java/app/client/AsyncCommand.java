/*
 * Runs doInBackground on its own thread once start() is called, keeps the returned string in
 * result, and posts deliverResult to the main looper so that onPostExecute runs on the UI thread.
 * onPostExecute is skipped only when delivered is already true.
 */
package app.client;

import android.os.Handler;
import android.os.Looper;

/**
 * 비동기 처리 유틸.
 */
public abstract class AsyncCommand extends Thread
{
    public boolean delivered = false;
    public String result;
    public Handler handler = new Handler(Looper.getMainLooper());

    public abstract String doInBackground();
    public abstract void onPostExecute(String result);

    @Override
    public void run()
    {
        result = doInBackground();
        handler.post(this::deliverResult);
    }

    public void deliverResult()
    {
        if (delivered)
            delivered = true;
        else
            onPostExecute(result);
    }
}
