package net.dranevex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The activity and location log tables that LogDataSource reads and writes.
 */
public class ActivityDatabaseHelper extends SQLiteOpenHelper {

	private static ActivityDatabaseHelper instance;

	public static synchronized ActivityDatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new ActivityDatabaseHelper(context.getApplicationContext());
		return instance;
	}

	private ActivityDatabaseHelper(Context context) {
		super(context, "activityLog", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE activity (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, type TEXT, date TEXT, time INTEGER, tocloud INTEGER DEFAULT 0, uploaded INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE locaitons (_id INTEGER PRIMARY KEY AUTOINCREMENT, lat TEXT, lon TEXT, time TEXT, date TEXT, accuracy INTEGER, battery INTEGER, tocloud INTEGER DEFAULT 0, uploaded INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void clearAllTables() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("activity", null, null);
		db.delete("locaitons", null, null);
	}
}
