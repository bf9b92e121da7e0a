/*
 * Records the activity's cache directory path once in a static field and creates the directory
 * through AppUtil.makeDirs, and later calls, even with another activity, keep the first path.
 */
package app.client;

import app.util.AppUtil;

import android.app.Activity;

import app.util.text.StringHelper;

/**
 * 기본 캐시 디렉터리 지정.
 */
public class CacheDir
{
    public static String cacheDirPath;

    public static void init(Activity activity)
    {
        if (cacheDirPath==null)
        {
            cacheDirPath = activity.getCacheDir().getAbsolutePath();
            AppUtil.makeDirs(cacheDirPath);
            System.out.println(StringHelper.newBuilder("Cache Dir > ").append(cacheDirPath).toString());
        }
    }
}
