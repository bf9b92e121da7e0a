/*
 * Works out the app's storage folders once and hands them out as paths. The constructor puts share
 * and gallery folders under external storage, and temp, data and native folders under the internal
 * files directory. It makes every one of these folders except gallery. The database file goes in
 * the app's database directory. getInstance2 keeps one shared instance, and the get...Path methods
 * append a key to a base folder.
 */
package app.client;

import app.util.AppUtil;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.util.text.StringHelper;

/**
 * Class for storing application file storage in various types
 * */
public class AppStorage {

    public String ndkPath;

    public String sharePath;

    public String galleryPath;

    public String dataPath;
    public String dataFiles;
    public String dataCache;
    public String dataBackup;
    public String dataCopy;

    public String tempPath;
    public String tempDir;

    // Database file path
    public String dbPath;

    public static AppStorage instance = null;

    public AppStorage(Context context) {
        sharePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AnyScanTest/Share";

        galleryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AnyScanTest/gallery";

        String mainPath = context.getFilesDir().getAbsolutePath();

        tempPath = StringHelper.concat(mainPath, "/Temp");

        dataPath = StringHelper.concat(mainPath, "/Data");

        ndkPath = StringHelper.concat(mainPath, "/NDK");

        dbPath = context.getDatabasePath("data.db").getAbsolutePath();

        AppUtil.makeDirs(ndkPath);
        AppUtil.makeDirs(dataPath);
        AppUtil.makeDirs(tempPath);
        AppUtil.makeDirs(sharePath);


        // dataBackup, dataCopy, dataFiles and dataCache all name the same Data folder, and tempDir
        // names the Temp folder, so these fields share their files.
        dataBackup = dataCopy  = dataPath;
        dataFiles  = dataCache = dataPath;

        tempDir   = tempPath;
    }

    synchronized public static AppStorage getInstance2(Context ctx) {

        if(instance == null) {

            instance = new AppStorage(ctx);

            Log.i("DataPath", "getInstance()::Allocate ...");

        }

        return instance;
    }

    /**
     * A null or empty key gives the folder itself; getDataPath("a.jpg") gives the Data folder plus
     * "/a.jpg".
     */
    public String getDataPath(String key) {

        if(key == null || key.length() < 1)
            return dataPath;

        return this.dataPath + "/" + key;
    }

    /**
     * key must not be null here or in getTempPath; an empty key gives the folder itself.
     */
    public String getSharePath(String key) {

        if(key.length() < 1)
            return sharePath;

        return this.sharePath + "/" + key;
    }

    public String getTempPath(String key) {

        if(key.length() < 1)
            return tempDir;

        return this.tempDir + "/" + key;
    }

    /**
     * The Config folder under the native folder is made on each call, before the key is appended.
     */
    public String getConfigPath(String key) {

        String nativeConfig = ndkPath + "/Config";

        AppUtil.makeDirs(nativeConfig);

        return StringHelper.concat(nativeConfig, "/", key);
    }
}
