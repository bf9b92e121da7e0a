/*
 * Loads a bitmap into an ImageView. It reads the bitmap from the app cache directory when a file
 * named fileName plus fileSuffix exists there, and downloads it from the server otherwise.
 * doInBackground fills cachedBitmap and returns OK or FAIL, and onPostExecute then shows that
 * bitmap or clears the image when nothing was loaded. CacheDir.init must have run first, because
 * the cache path is built from CacheDir.cacheDirPath.
 */
package app.client;

import app.util.AppUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.util.text.StringHelper;

import java.io.BufferedInputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * 백그라운드 비트맵 로드.
 */
public class BitmapLoadTask extends AsyncCommand
{
    public String remoteDir;
    public String fileName;
    public String fileSuffix;
    public SoftReference<Bitmap> cachedBitmap;
    /**
     * Held through a soft reference so a pending load does not keep the view alive, and
     * onPostExecute does nothing once the reference is cleared.
     */
    public final SoftReference<ImageView> imageRef;

    public BitmapLoadTask(String remoteDir, String fileName, String fileSuffix, ImageView imageView)
    {
        this.remoteDir = remoteDir;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.imageRef = new SoftReference<>(imageView);
        System.out.println(StringHelper.newBuilder(">>> ThreadBitmapLoader():: t_fileName=").append(fileName).toString());
    }

    @Override
    public String doInBackground()
    {
        String result = "FAIL";
        cachedBitmap = null;

        // The suffix is only part of the cache name, since the download URL below uses fileName
        // alone, so one remote file can be cached under several suffixes.
        final String cacheFilePath = CacheDir.cacheDirPath + "/" + fileName + fileSuffix;
        if (!AppUtil.fileExists(cacheFilePath))
        {
            // Names of four characters or fewer are never fetched, and the task then returns FAIL
            // with cachedBitmap null, which clears the image.
            if (fileName.length() >4)
            {
                String fileUrl = StringHelper.newBuilder("https://server.example//").append(remoteDir).append(fileName).toString();
                System.out.println(StringHelper.newBuilder("+++ Request Url=t_fileName=").append(fileName).append(fileSuffix).toString());

                try
                {
                    URL url = new URL(fileUrl);
                    URLConnection urlConn = url.openConnection();
                    urlConn.setConnectTimeout(10 * 1000);
                    urlConn.setReadTimeout(15 * 1000);
                    urlConn.connect();

                    try (BufferedInputStream input = new BufferedInputStream(urlConn.getInputStream()))
                    {
                        // decodeStream returns null for data it cannot decode, and the check below
                        // then skips caching while the result still becomes OK.
                        this.cachedBitmap = new SoftReference<>(BitmapFactory.decodeStream(input));
                    }

                    // 캐쉬에 저장
                    if (cachedBitmap != null && cachedBitmap.get() != null)
                    {
                        AppUtil.saveBitmap(cachedBitmap.get(), cacheFilePath, 100);
                        // 썸네일을 만들어 캐쉬 파일에 덮어쓴다.
                        if (fileSuffix != null && fileSuffix.length() > 0)
                        {
                            // Only when a suffix is given, the saved file is reloaded with
                            // argument 4 and saved over the same path, then read back with
                            // argument 1 so that cachedBitmap holds what was saved.
                            Bitmap thumnail = AppUtil.loadBitmap(cacheFilePath, 4);
                            if (thumnail != null)
                            {
                                System.out.println("+++ Make Thumnail():: t_fileName=" + fileName + fileSuffix);
                                AppUtil.saveBitmap(thumnail, cacheFilePath, 100);
                                cachedBitmap = new SoftReference<>(AppUtil.loadBitmap(cacheFilePath, 1));
                                thumnail.recycle();
                            }
                        }
                    }
                    // OK here means that no exception was thrown, not that a bitmap was decoded.
                    result = "OK";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            System.out.println(StringHelper.newBuilder("--- Load from Cache:: t_fileName=").append(fileName).append(fileSuffix).toString());
            cachedBitmap = new SoftReference<>(AppUtil.loadBitmap(cacheFilePath, 1));    // Image Size Original
            result = "OK";
        }
        return result;
    }

    @Override
    public void onPostExecute(String result)
    {
        System.out.println(StringHelper.newBuilder(">>> onPostExecute():: t_fileName=").append(fileName).append(fileSuffix).append(", result=").append(result).toString());
        ImageView imageView = imageRef.get();
        if (imageView == null)
            return;
        // A soft reference that has been cleared yields null, which also blanks the view.
        if (cachedBitmap != null)
            imageView.setImageBitmap(cachedBitmap.get());
        else
            imageView.setImageBitmap(null);
    }
}
