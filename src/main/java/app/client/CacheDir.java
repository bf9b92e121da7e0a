package app.client;

import a.b.k.r;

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
            r.E0(cacheDirPath);
            System.out.println(StringHelper.newBuilder("Cache Dir > ").append(cacheDirPath).toString());
        }
    }
}
