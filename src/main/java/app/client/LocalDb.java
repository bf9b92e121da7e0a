/*
 * Owns one SQLite database file, whose path comes from AppStorage, and runs SQL on it for other
 * classes. getInstance builds the shared instance and opens it. open relies on DbOpenHelper, which
 * drops and recreates the TBL_SYS_CONF key/data table when the file is first created, at schema
 * version 1. execSql and quote let callers build and run statements as plain strings.
 */
package app.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDb {

	/**
	 * Member variable
	 */
	public DbOpenHelper		dbHelper 	= null;		// Database open helper
	/**
	 * Stays null until open succeeds; execSql and readers such as SessionStore use it directly.
	 */
	public SQLiteDatabase 		database	= null;		// database
	
	@SuppressLint("StaticFieldLeak")
    public static LocalDb instance = null;
	
	// Database file path
	public String dbPath = null;

	// Parent context
	public Context context;

	/**
	 * Counts the tables made by onCreate; it reaches 1 after a full creation.
	 */
	public int upgradeCount = 0;
	
	/**
	 * Constructor
	 * @param context
	 */
	public LocalDb(Context context) {
		super();
		this.context 	= context;
		this.upgradeCount = 0;

		Log.d("DbSqlLiteInfo", "DbSqlLiteInfo()::context=" + context);

		// With a null context dbPath stays null, and SQLiteOpenHelper treats a null name as an
		// in-memory database.
		if(this.context != null) {
		    AppStorage storage = AppStorage.getInstance2(context);

		    this.dbPath = storage.dbPath;

            Log.d("DbSqlLiteInfo", "DB_PATH=" + this.dbPath);
        }
	}

	private void log(String msg) {

		Log.d("DbSqlLiteInfo", msg);
	}

	/**
	 * Returns false instead of throwing; the statement and exception are only logged. open must
	 * have set database first.
	 */
	public boolean execSql(String sqlstatement) {

        boolean result = false;

        try {

            this.database.execSQL(sqlstatement);

            result = true;

        } catch (Exception e) {

            Log.d("DbSqlLiteInfo", "execSQL::" + sqlstatement);
            Log.e("DbSqlLiteInfo", "Exception in executeQuery", e);
        }

        return result;
    }

    /**
	 * Database open	
	 */
	public void open() {
		
		// A second call on an already open instance does nothing.
		if(this.database == null) {

			log("open():: File = " + this.dbPath);
			
			this.dbHelper 	= new DbOpenHelper(this.context);
			try {

                // getWritableDatabase calls onCreate when the file is new, then onOpen.
                this.database 	= this.dbHelper.getWritableDatabase();

            } catch (RuntimeException e) {

                if(this.database != null) {

                    log("close():: File = " + this.dbPath);

                    this.database.close();

                    this.database = null;
                }

                this.dbHelper = null;

                // Clearing instance makes the next getInstance build and open a new LocalDb.
                instance = null;
            }
		}
	}
	
	
	// Create SQLiteOpenHelper inherit class
	public class DbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Constructor
		 * @param context
		 */
		public DbOpenHelper(Context context) {
			// dbPath is read from the enclosing LocalDb, so it must be set before this helper is
			// built.
			super(context, dbPath, null, 1);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		    log("onCreate():: Start... ");

			/// Define table
			String CREATE_SQL = "";
			
			boolean complete = false;

			// a failed step skips the rest of the creation
			do {
				//////////////////////////////////////////////////////////////////////////////////////
					String DROP_SQL = "drop table if exists TBL_SYS_CONF";
					try {
						  db.execSQL(DROP_SQL);
					} catch(Exception e) {
						log("DROP_SQL = " + DROP_SQL);
						Log.e("DbSqlLiteInfo", "Exception in DROP_SQL", e);
						break;
					}
				//////////////////////////////////////////////////////////////////////////////////////

				
					  CREATE_SQL = "create table " + "TBL_SYS_CONF" + "  ( " +
			                    	"_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
			                    	" KEY \t TEXT   DEFAULT \t'', "						+
			                    	"  DATA \t TEXT   DEFAULT \t''"
			                         + "  )";
				     try {
						  // KEY has no unique constraint; SessionStore keeps one row per key by
						  // deleting before it inserts.
						  db.execSQL(CREATE_SQL);
					} catch(Exception e) {
						log("CRATE_SQL = " + CREATE_SQL);
						Log.e("DbSqlLiteInfo", "Exception in sql", e);
						break;
					}
				     
					// Crate Notice
			        log("CREATE Table [" + "TBL_SYS_CONF" + "] OK.");		        
					upgradeCount++;			

				complete = true;
			} while(false);


				// Because each exception is caught, SQLiteOpenHelper still records version 1 and
				// will not call onCreate again for this file.
				if(complete != true)
					return;

			log("onCreate():: Complete... ");


		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onOpen(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			log("onOpen:: Path = " + dbPath);
		}
		
		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only logs; no schema change happens on upgrade.
			log("onUpgrade:: version " + oldVersion + " to " + newVersion + ".");		
		}		

	}
	
	/**
	 * If opening fails, open clears instance before it is returned, so the caller gets null.
	 */
	synchronized public static LocalDb getInstance(Context ctx) {

		if(instance == null) {
			
			instance = new LocalDb(ctx);
			instance.open();
		}
		
		return instance;
	}



	// single quotes are doubled so the value stays inside the SQL literal
	static public String quote(String src, boolean append_comma)  {
		
		// quote("it's", true) gives 'it''s' followed by a comma and a space. A null src gives the
		// bare word null, so a missing value is stored as SQL NULL.
		if(append_comma) {
		
			if(src == null)
				return "null, ";
			else
				return "'" + src.replace("'", "''") + "', ";
		}
		
		if(src == null)
			return "null";
		
		return "'" + src.replace("'", "''") + "' ";
	}
	
}
