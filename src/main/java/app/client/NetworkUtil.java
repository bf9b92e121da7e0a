/*
 * Reports network connectivity in two ways. getNetworkType answers synchronously with 0 for
 * offline, 1 for mobile and 2 for Wi-Fi. NetworkCheckTask checks off the UI thread and hands 0 or
 * 1 to the callback. The task is an inner class, so it needs a NetworkUtil instance, and it reads
 * that instance's callback when it finishes.
 */
package app.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public class NetworkUtil
{
    // --------------------------------------------------------------------------------
    //
    // Support Method
    //
    // --------------------------------------------------------------------------------
    public static synchronized int getNetworkType(Context context)
    {
        if(context == null) return 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return 0;

        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network of any other type, or one that is neither connected nor connecting,
        // returns 0 without trying the per-type lookups below.
        if (info != null)
        {
            if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting()) return 2;
            if(info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnectedOrConnecting()) return 1;

            System.out.println("UtilNetwork::IsNetworkAvailable::is OFF Line");
            return 0;
        }

        // With no active network, mobile is checked before Wi-Fi, so if both report connected the
        // answer is 1.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) return 1;

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) return 2;

        System.out.println("UtilNetwork::IsNetworkAvailable::is OFF Line");
        return 0;
    }

    public interface NetworkCallback
    {
        void onResult(int state);
    }

    public NetworkCallback callback = null;

    @SuppressLint("StaticFieldLeak")
    public class NetworkCheckTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        public Context context;

        public NetworkCheckTask()
        {
        }

        @Override
        public Integer doInBackground(Integer... ids)
        {
            System.out.println("UtilNetwork::<><><><> Start....");

            int result;
            ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any active network counts as 1, whatever its type or connection state.
            result = (conMan != null && conMan.getActiveNetworkInfo() != null) ? 1 : 0;

            return result;
        }

        @Override
        public void onPostExecute(Integer state)
        {
            if(callback != null)
            {
                System.out.println("UtilNetwork::<><><><> " + null + state);
                callback.onResult(state);
            }
        }
    }

}
