/*
 * Keeps contacts, application entries, active-hour records, whitelisted URLs and uploaded photo
 * names in one SQLite file. One singleton helper and one static writable handle serve every
 * method, and most methods open that handle on first use. Tables are made on demand: createTable
 * stores a table's statement in the static createSql and runs it, and onCreate reuses that
 * statement when the file is new. Reads map cursor columns by position into Contact, AppItem and
 * MessageRecord objects, and writes store booleans as 0/1 integers.
 */
package net.dranevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import arx.net.cosmotesmile.R;

import java.util.ArrayList;
import java.util.List;

import arx.net.dranevex.utils.Logger;

public class ContactsDatabase extends SQLiteOpenHelper {

	/**
	 * Shared by all callers and opened lazily; once set, it is reused and never reset in this
	 * class, so every method works on the same connection.
	 */
	static SQLiteDatabase database;

	/**
	 * Holds the last statement chosen by createTable; it stays set between calls and onCreate also
	 * reads it when a new database file is opened.
	 */
	static String createSql;

	private static ContactsDatabase instance;

	/**
	 * Only the five names listed get a statement. Any other name leaves createSql as the previous
	 * call set it, so that statement runs again; if no earlier call matched, only the invalid
	 * message is logged.
	 */
	public static void createTable(String tableName) {

		switch (tableName) {
			case "contacts":
				createSql = "CREATE TABLE IF NOT EXISTS contacts(" +
						"id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name TEXT," +
						"phone_number TEXT," +
						"enabled INTEGER not null DEFAULT 1," +
						"is_emergency INTEGER)";
				break;
			case "applications":
				createSql = "CREATE TABLE IF NOT EXISTS applications(" +
						"id TEXT," +
						"title TEXT," +
						"checked INTEGER," +
						"is_limit INTEGER," +
						"app_id INTEGER)";
				break;
			case "active_hours":
				createSql = "CREATE TABLE IF NOT EXISTS active_hours(" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name TEXT," +
						"time_from TEXT," +
						"time_to TEXT," +
						"days TEXT," +
						"enabled INTEGER)";
				break;
			case "whitelist_url":
				createSql = "CREATE TABLE IF NOT EXISTS whitelist_url(" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"url TEXT )";
				break;
			case "uploaded_photos":
				createSql = "CREATE TABLE IF NOT EXISTS uploaded_photos(" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"name TEXT )";
				break;
		}

		try {
			if ((createSql != null) && (createSql.length() > 0)) {

				try {
					Logger.logDebug("Trying to create table:" + tableName);
					// The instance must already exist, as set by getInstance or
					// getInstanceForTable. Opening a new file here runs onCreate with the
					// createSql just chosen, so the execSQL below finds the table already made,
					// which IF NOT EXISTS allows.
					if (database == null) {
						database = instance.getWritableDatabase();
					}
					database.execSQL(createSql);
					Logger.logDebug("Table Created with:" + createSql);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Logger.logDebug("CREATE_TABLE not valid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ContactsDatabase(Context context) {
		// Opens the file named contactsManager at schema version 5; a file saved at a lower
		// version goes through onUpgrade when it is opened.
		super(context, "contactsManager", null, 5);
	}

	/**
	 * Building from the application context means the singleton keeps no reference to the caller's
	 * own context. The handle is opened at once, which on a new file runs onCreate with whatever
	 * createSql holds then.
	 */
	public static synchronized ContactsDatabase getInstance(Context context) {
		if (instance == null)
			instance = new ContactsDatabase(context.getApplicationContext());
		if (database == null) {
			database = instance.getWritableDatabase();
		}
		return instance;
	}

	public static synchronized ContactsDatabase getInstanceForTable(Context context, String tableName) {

		if (instance == null)
			instance = new ContactsDatabase(context.getApplicationContext());

		// This runs before the open below, so the requested table exists even on an older file
		// that onCreate will never see again. createTable already opens the handle when it can, so
		// the check below only matters if that open failed.
		createTable(tableName);
		if (database == null) {
			database = instance.getWritableDatabase();
		}
		return instance;
	}

	/**
	 * Runs only once, when the database file is new, and creates the table named in createSql and
	 * the photo table.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		// If the first open came through getInstance, createSql is still null and only the photo
		// table is made here. whitelist_url is not made by onUpgrade(4, 5), since that loop starts
		// at 5.
		if ((createSql != null) && (createSql.length() > 0))
			try {
				sqLiteDatabase.execSQL(createSql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// a new database gets the photo table of version 5 too
		onUpgrade(sqLiteDatabase, 4, 5);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each version after oldVersion up to newVersion is applied in order, e.g. 3 to 5 runs
		// case 4 then case 5. Versions below 4 have no step, and IF NOT EXISTS makes repeating a
		// step harmless.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			Logger.logInfo(ActivityDatabaseHelper.class.getName(), "Upgrading database to version " + i);

			switch (i) {
				case 4:
					Logger.logInfo(ActivityDatabaseHelper.class.getName(), "Adding TABLE WHITELIST");
					db.execSQL("CREATE TABLE IF NOT EXISTS whitelist_url(" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"url TEXT )");
					break;
				case 5:
					Logger.logInfo(ActivityDatabaseHelper.class.getName(), "Adding TABLE_UPLOADED_PHOTOS");
					db.execSQL("CREATE TABLE IF NOT EXISTS uploaded_photos(" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"name TEXT )");
					break;
			}
		}
	}

	/**
	 * Deleting all records from the tables
	 */
	public synchronized void deleteAllTables() {
		Logger.logDebug("Deleting all tables");
		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}
			// The where clause "1" matches every row and makes delete return how many rows went.
			// The calls run in sequence, so an exception on any table, such as one never created,
			// skips the tables after it and is dropped silently.
			int count = database.delete("contacts", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted " + count + " from contacts");
			} else {
				Logger.logDebug("No rows deleted from contacts");
			}

			count = database.delete("applications", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted " + count + " from applications");
			} else {
				Logger.logDebug("No rows deleted from applications");
			}

			count = database.delete("active_hours", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted " + count + " from active_hours");
			} else {
				Logger.logDebug("No rows deleted from active_hours");
			}

			count = database.delete("whitelist_url", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted " + count + " from whitelist_url");
			} else {
				Logger.logDebug("No rows deleted from whitelist_url");
			}

			count = database.delete("uploaded_photos", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted " + count + " from uploaded_photos");
			} else {
				Logger.logDebug("No rows deleted from uploaded_photos");
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Deleting all ActiveHours table only
	 */
	public synchronized void deleteActiveHours() {
		Logger.logDebug("Deleting table: active_hours");

		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}

			// Failures, including a missing table, are swallowed, so the caller gets no sign of
			// whether anything was removed.
			int count = database.delete("active_hours", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted from active_hours");
			} else {
				Logger.logDebug("No rows deleted from active_hours");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deleting all Applications table only
	 */
	public synchronized void deleteApplications() {
		Logger.logDebug("Deleting table: applications");

		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}

			int count = database.delete("applications", "1", null);
			if (count > 0) {
				Logger.logDebug("Deleted from applications");
			} else {
				Logger.logDebug("No rows deleted from applications");
			}
		} catch (Exception e) {
		}
	}

	//--> Deleting all Whitelist table only
	public synchronized void deleteWhitelist() {

		Logger.logDebug("Deleting table: whitelist_url");

		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}

			int count = database.delete("whitelist_url", "1", null);
			if (count > 0)
				Logger.logDebug("Deleted from whitelist_url");
			else
				Logger.logDebug("No rows deleted from whitelist_url");
		} catch (Exception e) {
		}
	}

	//--> Deleting all Contacts table only
	public synchronized void deleteContacts() {
		Logger.logDebug("Deleting table: contacts");

		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}

			int count = database.delete("contacts", "1", null);
			if (count > 0)
				Logger.logDebug("Deleted from contacts");
			else
				Logger.logDebug("No rows deleted from contacts");
		} catch (Exception e) {
		}
	}

	//-->adding a new contact
	public synchronized void insertContact(Contact contact) {
		if (database == null) {
			database = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("phone_number", contact.getPhoneNumber());
		// Booleans go in as 0/1, matching how the readers turn them back: enabled is any nonzero
		// value, emergency only 1. The id column is filled by AUTOINCREMENT.
		int isEmergency = 0;
		if (contact.isEmergency()) {
			isEmergency = 1;
		}
		int enabled = 0;
		if (contact.isEnabled()) {
			enabled = 1;
		}

		values.put("is_emergency", isEmergency);
		values.put("enabled", enabled);

		// Inserting Row
		database.insert("contacts", null, values);
	}

	//-->adding a new application
	public synchronized void insertApplication(AppItem appItem) {

		if (database == null) {
			database = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		// The id column holds the package name and app_id holds the category; checked records
		// isHidden and is_limit records isLocked. The table has no key, so inserting the same
		// package twice adds a second row.
		values.put("id", appItem.getPackageName());
		values.put("app_id", appItem.getCategory());
		values.put("title", appItem.getLabel());

		int checked = 0;
		if (appItem.isHidden()) {
			checked = 1;
		}

		int isLimit = 0;
		if (appItem.isLocked()) {
			isLimit = 1;
		}

		values.put("checked", checked);
		values.put("is_limit", isLimit);
		values.put("title", appItem.getLabel());

		// Inserting Row
		database.insert("applications", null, values);
	}

	//--> adding a new item to the whitelist
	public synchronized void insertWhitelistUrl(String url) {

		if (database == null) {
			database = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("url", url);

		// Inserting Row
		database.insert("whitelist_url", null, values);
	}

	//--> adding a new item to uploaded photos table
	public synchronized void insertUploadedPhoto(String name) {
		Logger.logWarning("UploadPhoto", "Photo " + name + " added to the database as uploaded");
		if (database == null) {
			database = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("name", name);

		// Inserting Row
		database.insert("uploaded_photos", null, values);
	}

	//-->adds a new record on Active hours table
	public synchronized void insertActiveHour(MessageRecord messageRecord) {

		if (database == null) {
			database = this.getWritableDatabase();
		}

		Logger.logDebug("addActiveHour", "adding with id " + messageRecord.getId());
		ContentValues values = new ContentValues();

		// The caller's id is written into _id, so an id that already exists makes the insert fail;
		// SQLiteDatabase.insert reports that by returning -1 rather than throwing.
		values.put("_id", messageRecord.getId());
		values.put("name", messageRecord.getName());
		values.put("time_from", messageRecord.getTimeFrom());
		values.put("time_to", messageRecord.getTimeTo());
		values.put("days", messageRecord.getDays());

		values.put("enabled",
				messageRecord.isEnabled() ? 1 : 0);

		// Inserting Row
		database.insert("active_hours", null, values);

	}

	//activeHours table
	MessageRecord getActiveHour(int id) {
		// Uses its own readable handle rather than the shared field. _id is not selected, so the
		// record is built from name, times, days and the enabled flag only, and an id with no row
		// returns null.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("active_hours", new String[]{"name", "time_from", "time_to", "days", "enabled"},
				"_id=?",
				new String[]{String.valueOf(id)}, null, null, null, null);

		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			MessageRecord msgRecord = new
					MessageRecord(
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getInt(4)
			);
			cursor.close();
			return msgRecord;
		}
		cursor.close();
		return null;
	}

	public List<Contact> getAllContacts(Context context) {
		Logger.logDebug("Getting all contacts from db getAllContacts");
		List<Contact> contactList = new ArrayList<>();
		if (database == null) {
			database = this.getWritableDatabase();
		}
		String contactQuery = "SELECT name, phone_number, is_emergency, enabled FROM contacts";
		Cursor cursor = database.rawQuery(contactQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Columns come back as name, phone_number, is_emergency, enabled, while the
				// constructor takes enabled before emergency, so index 3 is passed ahead of index
				// 2.
				Contact contact = new Contact(cursor.getString(0),
						cursor.getString(1),
						cursor.getInt(3),
						cursor.getInt(2));
				contactList.add(contact);
			} while (cursor.moveToNext());
		}
		cursor.close();
		//add the emergency to the list
		Contact contact = new Contact();
		contact.setId("0");
		contact.setName(context.getApplicationContext().getString(R.string.emergency));
		contact.setPhoneNumber(context.getString(R.string.emergency_number));
		contact.setEmergency(true);
		contactList.add(contact);
		return contactList;
	}

	/**
	 * Uses the same mapping as getAllContacts but returns only the stored rows, which may give an
	 * empty list.
	 */
	public List<Contact> getContacts() {
		List<Contact> contactList = new ArrayList<>();
		if (database == null) {
			database = this.getWritableDatabase();
		}
		String selectQuery = "SELECT name, phone_number, is_emergency, enabled FROM contacts";
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Contact contact = new Contact(cursor.getString(0),
						cursor.getString(1),
						cursor.getInt(3),
						cursor.getInt(2));
				contactList.add(contact);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contactList;
	}

	//-->Get list of Applications
	public List<AppItem> getApplications() {
		List<AppItem> appItems = new ArrayList<>();

		if (database == null) {
			database = this.getWritableDatabase();
		}

		String selectQuery = "SELECT * FROM applications";

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// SELECT * yields the created order id, title, checked, is_limit, app_id, so the
				// title is passed first and the package name second.
				appItems.add(new AppItem(
						cursor.getString(1),
						cursor.getString(0),
						cursor.getInt(2),
						cursor.getInt(3),
						cursor.getInt(4)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return appItems;
	}

	public ArrayList<MessageRecord> getActiveHours() {
		ArrayList<MessageRecord> result = new ArrayList<>();

		if (database == null) {
			database = this.getWritableDatabase();
		}

		String selectQuery = "SELECT * FROM active_hours";
		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Columns come in created order _id, name, time_from, time_to, days, enabled, so
				// unlike getActiveHour the _id is read as text into the six-argument constructor.
				result.add(new MessageRecord(
						cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5)));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	public ArrayList<String> getWhitelistUrls() {
		ArrayList<String> result = new ArrayList<>();

		if (database == null) {
			database = this.getWritableDatabase();
		}

		String selectQuery = "SELECT * FROM whitelist_url";
		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Index 1 is url, since column 0 is _id.
				result.add(cursor.getString(1));
			} while (cursor.moveToNext());

		}
		cursor.close();
		return result;
	}

	public boolean isPhotoUploaded(String imageName) {

		String selectQuery = "SELECT * FROM uploaded_photos WHERE name=?";
		if (database == null) {
			database = this.getWritableDatabase();
		}

		Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(imageName)});
		// The first matching row closes the cursor and returns true, so the loop never advances;
		// with no match the method returns false.
		if (cursor.moveToFirst()) {
			do {
				cursor.close();
				return true;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return false;
	}

	public List<AppItem> getCheckedApplications() {

		List<AppItem> appItems = new ArrayList<>();
		String selectQuery = "SELECT  * FROM applications WHERE checked=1";
		Cursor cursor;
		try {
			if (database == null) {
				database = this.getWritableDatabase();
			}
			cursor = database.rawQuery(selectQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
			// If the handle cannot be opened or the query fails, an empty list comes back instead
			// of an exception.
			return appItems;
		}

		if (cursor.moveToFirst()) {
			do {
				// Same column order as getApplications, but the last argument is 0 rather than the
				// stored app_id.
				appItems.add(new AppItem(
						cursor.getString(1),
						cursor.getString(0),
						cursor.getInt(2),
						cursor.getInt(3),
						0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return appItems;
	}
}
