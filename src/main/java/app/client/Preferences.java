/*
 * Wraps the app's default SharedPreferences behind a shared instance with simple get and put
 * methods. getInstance builds the instance once. While the key login_auto_flag is absent, it also
 * loads the defaults from the setting XML without overwriting stored values.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrefen.powerbiz.R;

public class Preferences {

    /**
     * Static and reassigned by each constructor call, so every Preferences object reads the same
     * prefs.
     */
    public static SharedPreferences prefs = null;

    public static Preferences instance = null;

    public Preferences(Context context) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

    }

    synchronized public static Preferences getInstance(Context context) {

        if(Preferences.instance == null)
            Preferences.instance = new Preferences(context);

        // With readAgain false, setDefaultValues does nothing once it has run for this file, and
        // it never overwrites a value already set.
        if (!Preferences.instance.prefs.contains("login_auto_flag")) {

            Log.i("PREF", "load Default Setting Data...");

            PreferenceManager.setDefaultValues(context,R.xml.setting,false);
        }

        return Preferences.instance;
    }

    /**
     * A missing key or an unset prefs gives false here; getString gives an empty string in the
     * same cases.
     */
    public boolean getBoolean(String key) {

        boolean result = false;

        if(Preferences.prefs != null && Preferences.prefs.contains(key)) {

            result = Preferences.prefs.getBoolean(key, false);
        }

        return result;
    }

    public String getString(String key) {

        String result = "";

        if(Preferences.prefs != null && Preferences.prefs.contains(key)) {

            result = Preferences.prefs.getString(key, "");
        }

        return result;
    }

    public void putBoolean(final String key, final boolean flag) {

        if(Preferences.prefs != null) {

            SharedPreferences.Editor editor = Preferences.prefs.edit();

            if(editor != null) {

                editor.putBoolean(key, flag);

                // apply updates memory at once and writes to disk in the background, so a
                // following get already sees the new value.
                editor.apply();
            }
        }
    }

    public void putString(final String key, final String value) {

        if(Preferences.prefs != null) {

            SharedPreferences.Editor editor = Preferences.prefs.edit();

            if(editor != null) {

                editor.putString(key, value);

                editor.apply();
            }
        }
    }

    public boolean contains(String key) {

        return Preferences.prefs != null && Preferences.prefs.contains(key);
    }
}
