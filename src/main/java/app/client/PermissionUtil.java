/*
 * Groups runtime permissions by feature and checks them for an activity. checkPermissions returns
 * true only when every permission in the group is held. Otherwise it starts a system request for
 * the whole group, whose answer arrives later in the activity's permission callback, where
 * allGranted reads the grant results.
 */
package app.client;

import androidx.core.app.ActivityCompat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil
{

    public static final String[] phonePermissions = {
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CALL_PHONE
    };
    public static final String[] cameraPermissions = {
            android.Manifest.permission.CAMERA
    };
    public static final String[] storagePermissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public static final String[] contactPermissions = {
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.GET_ACCOUNTS
    };

    public static boolean checkPermissions(Activity activity, int requestCode, String[] permissions)
    {
        // Runtime permissions began with API 23 (M); on earlier versions they are granted at
        // install, so true is returned without checking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        // A missing, finishing or destroyed activity returns false without starting a request.
        if(activity == null)
        {
            return false;
        }

        if(activity.isFinishing())
        {
            return false;
        }

        if(activity.isDestroyed())
        {
            return false;
        }

        // -- check permissions --
        boolean allPermissionsGranted = true;
        {
            for(String permission : permissions)
            {
                if(!(activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED))
                {
                    allPermissionsGranted = false;
                }
            }
        }

        if(allPermissionsGranted == false)
        {
            // The whole array is requested, including permissions already held. The false result
            // tells the caller to wait for the answer under requestCode.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return false;
        }

        return true;
    }

    public static boolean allGranted(int[] grantResults)
    {
        // A null or empty array counts as not granted. A single denied entry, as in {GRANTED,
        // DENIED}, also gives false.
        if(grantResults == null || grantResults.length == 0)
        {
            return false;
        }

        for(int permission : grantResults)
        {
            if(permission != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

}
