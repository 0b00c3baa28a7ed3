/*
 * Stores activity log entries and location fixes through the ActivityDatabaseHelper singleton and
 * reads them back as ChildProfile and AccountInfo objects. ensureOpen opens the handle in database
 * lazily before each read or write, so calling open first is optional, and after close or reset
 * the next call reopens it. Reads build objects by cursor position, so the column arrays and
 * readActivity and readLocation must stay in the same order.
 */
package net.dranevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import arx.net.dranevex.utils.Logger;

public class LogDataSource {

	/**
	 * Set only by open; it stays null, or closed, until open runs again, directly or through
	 * ensureOpen.
	 */
	private SQLiteDatabase database;
	private ActivityDatabaseHelper helper;
	private String[] activityColumns = {"_id", "text", "type", "date", "time", "tocloud", "uploaded"};
	private String[] locationColumns = {"_id", "lat", "lon", "time", "date", "accuracy", "battery", "tocloud", "uploaded"};

	private static LogDataSource instance;

	public LogDataSource(Context c) {
		Logger.logWarning("Database", "DataSource Constructor");
		helper = ActivityDatabaseHelper.getInstance(c);
	}

	public static LogDataSource getInstance(Context context) {
		if (instance == null)
			instance = new LogDataSource(context.getApplicationContext());
		return instance;
	}

	/**
	 * The connection from getWritableDatabase here is not kept in database, and close then shuts
	 * the helper's connection, so the next ensureOpen finds it closed and reopens it.
	 */
	public void reset() {
		helper.getWritableDatabase();
		if (database == null) {
			Logger.logVerbose("Database", "database is null");
		}
		helper.clearAllTables();
		close();
	}

	public void open() {
		Logger.logDebug("Database", "open()");
		this.database = helper.getWritableDatabase();
	}

	public void close() {
		// Closes the connection held by the helper, so database then reports not open and
		// ensureOpen reopens it.
		helper.close();
	}

	/**
	 * Checks isOpen as well as null, because after close or reset the handle object is still there
	 * but no longer usable.
	 */
	private void ensureOpen() {
		if (database == null || !database.isOpen()) {
			Logger.logVerbose("Database Error", "Database was null or not open");
			open();
		}
	}

	/**
	 * tocloud and uploaded are not set here, so new rows get whatever the table gives those
	 * columns.
	 */
	public void insertActivity(String text, String type, String date, long time) {
		Logger.logWarning("SAVE_LOG", "Creating Silent, " + text);
		ensureOpen();
		ContentValues values = new ContentValues();
		values.put("text", text);
		values.put("type", type);
		values.put("date", date);
		values.put("time", time);
		database.insert("activity", null, values);
	}

	public void insertLocation(String lat, String lon, String time, String date, int accuracy, int battery) {
		Logger.logWarning("SAVE_LOG", "Creating Silent, " + lat);

		ensureOpen();

		ContentValues values = new ContentValues();

		values.put("lat", lat);
		values.put("lon", lon);
		values.put("time", time);
		values.put("date", date);
		values.put("accuracy", accuracy);
		values.put("battery", battery);

		try {
			// The table name must stay spelled exactly as in getAllLocations, so that both methods
			// use the same table.
			database.insert("locaitons", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int deleteRow(long id, final String table) {
		Logger.logInfo("Item deleted with id: " + id);
		ensureOpen();
		int deleted = 0;
		try {
			// The numeric id is joined into the where clause; a missing row and a failure both
			// return 0.
			deleted = database.delete(table, "_id = " + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deleted;
	}

	public ArrayList<ChildProfile> getAllActivities() {

		ArrayList<ChildProfile> activityList = new ArrayList<ChildProfile>();

		ensureOpen();
		try {

			Cursor cursor = database.query("activity", activityColumns, null, null, null, null, null);

			// On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			Logger.logWarning("DATASOURCE", "*****getAllLogs*****");
			while (!cursor.isAfterLast()) {
				ChildProfile item = readActivity(cursor);
				Logger.logDebug("DATASOURCE", item.getId() + ", " + item.getText() + ", " + item.getDate() + ", "
								+ item.getTimestamp() + ", " + item.getType() + ", " + item.getToCloud() + ", " + item.getUploaded());
				activityList.add(item);
				cursor.moveToNext();
			}
			Logger.logWarning("DATASOURCE", "****************");
			// make sure to close the cursor
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return activityList;
	}

	public ArrayList<AccountInfo> getAllLocations() {

		ArrayList<AccountInfo> locationsList = new ArrayList<AccountInfo>();

		ensureOpen();

		try {

			Cursor cursor = database.query("locaitons", locationColumns, null, null, null, null, null);

			cursor.moveToFirst();
			Logger.logWarning("DATASOURCE", "*****getAllLocations*****");
			while (!cursor.isAfterLast()) {
				AccountInfo location = readLocation(cursor);
				Logger.logDebug("DATASOURCE", location.getId() + ", " + location.getLongitude() + ", " + location.getLatitude() + ", "
								+ location.getTime() + ", " + location.getDate() + ", " + location.getAccuracy() + ", "
								+ location.getBattery() + ", " + location.getToCloud() + ", " + location.getUploaded());
				locationsList.add(location);
				cursor.moveToNext();
			}
			Logger.logWarning("DATASOURCE", "****************");

			// make sure to close the cursor
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return locationsList;
	}


	/**
	 * Reads by position in activityColumns: 0 _id, 1 text, 2 type, 3 date, 4 time, 5 tocloud, 6
	 * uploaded.
	 */
	private ChildProfile readActivity(Cursor cursor) {
		ChildProfile item = new ChildProfile();

		item.setId(cursor.getLong(0));
		item.setText(cursor.getString(1));
		item.setType(cursor.getInt(2));
		item.setDate(cursor.getString(3));
		item.setTimestamp(cursor.getLong(4));
		item.setToCloud(cursor.getInt(5));
		item.setUploaded(cursor.getInt(6));

		return item;
	}

	/**
	 * Positions follow locationColumns, so lat at index 1 goes to latitude and lon at index 2 goes
	 * to longitude.
	 */
	private AccountInfo readLocation(Cursor cursor) {
		AccountInfo location = new AccountInfo();

		location.setId(cursor.getLong(0));
		location.setLatitude(cursor.getString(1));
		location.setLongitude(cursor.getString(2));
		location.setTime(cursor.getString(3));
		location.setDate(cursor.getString(4));
		location.setAccuracy(cursor.getInt(5));
		location.setBattery(cursor.getInt(6));
		location.setToCloud(cursor.getInt(7));
		location.setUploaded(cursor.getInt(8));

		return location;
	}
}
