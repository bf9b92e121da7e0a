/*
 * Keeps string settings by key in the TBL_SYS_CONF table of the shared LocalDb. It reads with a
 * query and writes by a delete followed by an insert.
 */
package app.client;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class SessionStore {
    public LocalDb db;

    public SessionStore(Context context) {

        // Both methods use db.database, so getInstance must have opened the database.
        this.db = LocalDb.getInstance(context);
    }

    public String getValue(String key) {

        Cursor cursor = null;

        // A missing key or a failed query gives an empty string; only the first matching row is
        // read.
        String value = "";
        String sqlstatement = "SELECT DATA FROM TBL_SYS_CONF WHERE KEY=" + LocalDb.quote(key, false);

        try {

            cursor = this.db.database.rawQuery(sqlstatement, null);

        } catch (Exception e) {

            Log.d("DbSqlLiteInfo", "rawQuery():: Exception, sql=" + sqlstatement);
            Log.e("DbSqlLiteInfo", "Exception in executeQuery", e);
        }

        if(cursor != null) {

            if(cursor.moveToNext())
                value = cursor.getString(0);

            cursor.close();
        }

        return value;
    }

    public void setValue(String key, String value) {

        // The delete keeps one row per key. The two statements run separately, so a failed insert
        // leaves the key absent.
        String sqlstatement = "DELETE FROM TBL_SYS_CONF WHERE KEY=" + LocalDb.quote(key, false);

        this.db.execSql(sqlstatement);

        sqlstatement = "INSERT INTO " + "TBL_SYS_CONF" + " (KEY, DATA) Values (" + LocalDb.quote(key, true) +
                LocalDb.quote(value, false) +
                ");";

        this.db.execSql(sqlstatement);
    }
}
