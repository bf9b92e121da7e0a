/*
 * Collects string key-value pairs into a JSONObject that is created on first use, keeping the
 * first value written for each key.
 */
package app.client;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParams
{
    public JSONObject json = null;

    public void init()
    {
        json = new JSONObject();
    }

    public void put(String key, String value)
    {
        if(json == null)
        {
            init();
        }

        // A key that is already present is ignored, so put never overwrites; calling init again
        // discards all entries.
        if(json.has(key)) return;

        try
        {
            json.put(key, value);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
}
