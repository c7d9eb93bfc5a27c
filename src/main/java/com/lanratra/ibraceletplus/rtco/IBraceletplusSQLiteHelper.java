/*
 * Keeps the app's settings, bound bands, sport and sleep records and alarms in one SQLite
 * database. Callers use static methods, and each one resolves a helper through getDb and asks it
 * for the writable database. For that reason at least one helper must be constructed before any
 * static call passes null. Reads build result objects from cursors that are closed in finally
 * blocks, and writes go through ContentValues. Any version change drops all seven tables and views
 * and recreates them empty.
 */
package com.lanratra.ibraceletplus.rtco;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.rtco.utils.AlarmInfoItem;
import com.lanratra.ibraceletplus.rtco.utils.AlarmInfos;
import com.lanratra.ibraceletplus.rtco.utils.SportHistory;
import com.lanratra.ibraceletplus.rtco.utils.SportHistoryItem;

/**
 * The app database. Every data method is static and takes a helper first; a null helper falls
 * back to the last helper constructed, because several screens call with a field never assigned.
 *
 * Tables:
 *   running_data(key, value)                      key/value settings, key "" allowed
 *   device_info(_id, uid, name, address, type)    the band bound to a user, one row per uid
 *   binded_device_info(_id, name, mac, alias, timestamp)   bands bound on the server
 *   sport_history(type, step, distance, calorie, adddate "yyyy-MM-dd HH:mm:ss"), unique (type, adddate)
 *   alarm_info(alarm_id, ..., macid, uid), unique (alarm_id, type, macid, uid)
 * Views summing sport_history per type:
 *   sport_history_statistic_day (adddate "yyyy-MM-dd"), sport_history_statistic_month (adddate "yyyy-MM")
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {

	private static IBraceletplusSQLiteHelper sInstance;

	public IBraceletplusSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Every construction overwrites the fallback, so a null helper always means the most
		// recently constructed one, whatever name or version it opened.
		sInstance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE running_data (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE device_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, name TEXT, address TEXT, type TEXT)");
		db.execSQL("CREATE TABLE binded_device_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, mac TEXT, alias TEXT, timestamp TEXT)");
		// The (type, adddate) primary key is what lets insertSportHistoryData replace an earlier
		// record with the same type and timestamp instead of adding a second row.
		db.execSQL("CREATE TABLE sport_history (type INTEGER, step INTEGER, distance INTEGER, calorie INTEGER, adddate TEXT, PRIMARY KEY (type, adddate))");
		// Groups on the first 10 characters of adddate, so every record stamped on the same
		// yyyy-MM-dd prefix is summed per type. The columns match sport_history's names, so
		// getSportHistory can query this view like a table.
		db.execSQL("CREATE VIEW sport_history_statistic_day AS SELECT type, SUM(step) AS step, SUM(distance) AS distance, SUM(calorie) AS calorie, substr(adddate, 1, 10) AS adddate FROM sport_history GROUP BY type, substr(adddate, 1, 10)");
		// Same as the day view, but grouped on the 7-character yyyy-MM prefix, so months still
		// sort and compare correctly as strings.
		db.execSQL("CREATE VIEW sport_history_statistic_month AS SELECT type, SUM(step) AS step, SUM(distance) AS distance, SUM(calorie) AS calorie, substr(adddate, 1, 7) AS adddate FROM sport_history GROUP BY type, substr(adddate, 1, 7)");
		// The key spans alarm_id, type, macid and uid, so the same alarm id can exist separately
		// for each band and user. insertSimpleAlarmData's replace relies on this key.
		db.execSQL("CREATE TABLE alarm_info (alarm_id INTEGER, enable INTEGER, name TEXT, fireday TEXT, hour INTEGER, minute INTEGER, "
				+ "starthour INTEGER, startminute INTEGER, endhour INTEGER, endminute INTEGER, repeat_hour INTEGER, repeat_times INTEGER, "
				+ "weekly INTEGER, type INTEGER, subtype INTEGER, snooze INTEGER, snooze_repeat INTEGER, repeat_schedule INTEGER, "
				+ "macid TEXT, uid TEXT, PRIMARY KEY (alarm_id, type, macid, uid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade discards all stored data; the onCreate call at the end rebuilds the empty
		// schema.
		db.execSQL("DROP TABLE IF EXISTS running_data");
		db.execSQL("DROP TABLE IF EXISTS device_info");
		db.execSQL("DROP TABLE IF EXISTS binded_device_info");
		db.execSQL("DROP VIEW IF EXISTS sport_history_statistic_day");
		db.execSQL("DROP VIEW IF EXISTS sport_history_statistic_month");
		db.execSQL("DROP TABLE IF EXISTS sport_history");
		db.execSQL("DROP TABLE IF EXISTS alarm_info");
		onCreate(db);
	}

	private static SQLiteDatabase getDb(IBraceletplusSQLiteHelper helper) {
		// Throws NullPointerException when the helper is null and no helper has ever been
		// constructed. SQLiteOpenHelper caches the open database, so calling this once per
		// operation does not reopen the file.
		return (helper != null ? helper : sInstance).getWritableDatabase();
	}

	// running data

	public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String def) {
		String value = null;
		Cursor c = getDb(helper).rawQuery("SELECT value FROM running_data WHERE key = ?", new String[] { key });
		try {
			if (c.moveToFirst())
				value = c.getString(0);
		} finally {
			c.close();
		}
		// Both a missing row and a stored SQL NULL yield def. A stored empty string comes back as
		// "", not def, which is why getGoal must handle "" itself.
		return value != null ? value : def;
	}

	public static void addRunningData(IBraceletplusSQLiteHelper helper, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		// CONFLICT_REPLACE on the key primary key makes this an upsert: adding an existing key
		// overwrites its value.
		getDb(helper).insertWithOnConflict("running_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void delRunningData(IBraceletplusSQLiteHelper helper, String key) {
		getDb(helper).delete("running_data", "key = ?", new String[] { key });
	}

	// the band bound to a user

	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper, String uid, String name, String address, String type) {
		// Deleting the uid's row first keeps device_info at one row per uid; the new row then gets
		// a fresh _id.
		deleteDeviceInfoData(helper, uid, "");
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("name", name);
		cv.put("address", address);
		cv.put("type", type);
		getDb(helper).insert("device_info", null, cv);
	}

	// the callers pass address "": the uid's band is removed
	public static void deleteDeviceInfoData(IBraceletplusSQLiteHelper helper, String uid, String address) {
		getDb(helper).delete("device_info", "uid = ?", new String[] { uid });
	}

	// never null: the address is null when no band is bound
	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper, String uid) {
		BleDeviceItem item = new BleDeviceItem(null, null, "", null, 0, "");
		Cursor c = getDb(helper).rawQuery("SELECT name, address, type FROM device_info WHERE uid = ?", new String[] { uid });
		try {
			// Only the first matching row is read; the type column becomes the item's type, which
			// the dashboard compares with "prime".
			if (c.moveToFirst())
				item = new BleDeviceItem(c.getString(0), c.getString(1), "", c.getString(2), 0, "");
		} finally {
			c.close();
		}
		return item;
	}

	// the bands bound on the server

	public static void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper helper, String name, String mac, String alias, String timestamp) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("mac", mac);
		cv.put("alias", alias);
		cv.put("timestamp", timestamp);
		// No column is unique here, so inserting the same band twice keeps two rows;
		// deleteBindedDeviceInfoData is the only way to clear them.
		getDb(helper).insert("binded_device_info", null, cv);
	}

	public static void deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper helper) {
		// A null where clause deletes every row in the table.
		getDb(helper).delete("binded_device_info", null, null);
	}

	// sport history

	// one band record; a second record of the same type and adddate replaces the first
	public static void insertSportHistoryData(IBraceletplusSQLiteHelper helper, int type, int step, int distance, int calorie, String adddate) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("step", step);
		cv.put("distance", distance);
		cv.put("calorie", calorie);
		cv.put("adddate", adddate);
		getDb(helper).insertWithOnConflict("sport_history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// table is sport_history, sport_history_statistic_day or sport_history_statistic_month;
	// rows with from <= adddate <= to (string order), keyed by adddate; never null
	public static SportHistory getSportHistory(IBraceletplusSQLiteHelper helper, String table, int type, String from, String to) {
		SportHistory history = new SportHistory();
		// The table name is concatenated into the SQL while the other values are bound, so table
		// must be one of the three names above. Both bounds are inclusive string comparisons: on
		// the day view, passing the same yyyy-MM-dd as from and to returns at most that one day.
		Cursor c = getDb(helper).rawQuery("SELECT step, distance, calorie, adddate FROM " + table
				+ " WHERE type = ? AND adddate >= ? AND adddate <= ?", new String[] { String.valueOf(type), from, to });
		try {
			while (c.moveToNext()) {
				String adddate = c.getString(3);
				// The query fixes type, and adddate is unique per type in the table and in both
				// views, so each key is added once.
				history.addHistoryItem(adddate, new SportHistoryItem(c.getInt(0), c.getInt(1), c.getInt(2), adddate));
			}
		} finally {
			c.close();
		}
		return history;
	}

	// alarms

	// the callers pass queryday "": alarms of every fireday
	public static AlarmInfos getAlarmInfo(IBraceletplusSQLiteHelper helper, int type, String macid, String uid, String queryday) {
		AlarmInfos infos = new AlarmInfos();
		Cursor c = getDb(helper).rawQuery("SELECT alarm_id, enable, name, fireday, hour, minute, starthour, startminute, endhour, endminute, "
				+ "repeat_hour, repeat_times, weekly, type, subtype, snooze, snooze_repeat, repeat_schedule "
				+ "FROM alarm_info WHERE type = ? AND macid = ? AND uid = ?", new String[] { String.valueOf(type), macid, uid });
		try {
			while (c.moveToNext()) {
				// The getter indexes follow the SELECT list, so adding or moving a selected column
				// means shifting every index after it.
				AlarmInfoItem item = new AlarmInfoItem(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4),
						c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11), c.getInt(12),
						c.getInt(13), c.getInt(14), c.getInt(15), c.getInt(16), c.getInt(17));
				// The query fixes type, macid and uid, so by the primary key each alarm_id appears
				// at most once in the result.
				infos.addItem(item.alarm_id, item);
			}
		} finally {
			c.close();
		}
		return infos;
	}

	public static void insertSimpleAlarmData(IBraceletplusSQLiteHelper helper, long alarm_id, int enable, String name, int hour, int minute,
			int snooze, int snooze_repeat, int weekly, int type, String macid, String uid) {
		// The user-editable fields come from simpleAlarmValues and everything else gets defaults.
		// Replacing an existing alarm therefore also resets its fireday, start, end, repeat and
		// subtype fields.
		ContentValues cv = simpleAlarmValues(enable, name, hour, minute, snooze, snooze_repeat, weekly);
		cv.put("alarm_id", alarm_id);
		cv.put("type", type);
		cv.put("macid", macid);
		cv.put("uid", uid);
		cv.put("fireday", "");
		cv.put("starthour", CommonAttributes.ALARM_DEFAULT_START_HOUR);
		cv.put("startminute", CommonAttributes.ALARM_DEFAULT_START_MINUTE);
		cv.put("endhour", 0);
		cv.put("endminute", 0);
		cv.put("repeat_hour", CommonAttributes.ALARM_DEFAULT_REPEAT_HOUR);
		cv.put("repeat_times", CommonAttributes.ALARM_DEFAULT_REPEAT_TIMES);
		cv.put("subtype", CommonAttributes.ALARM_CALENDAR_SUB_TYPE_NONE);
		cv.put("repeat_schedule", 0);
		getDb(helper).insertWithOnConflict("alarm_info", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateSimpleAlarmData(IBraceletplusSQLiteHelper helper, long alarm_id, int enable, String name, int hour, int minute,
			int snooze, int snooze_repeat, int weekly, int type, String macid, String uid) {
		ContentValues cv = simpleAlarmValues(enable, name, hour, minute, snooze, snooze_repeat, weekly);
		// Only the seven editable columns change, so the defaults written at insert stay. When no
		// row matches the four-column key, nothing happens and no error is raised.
		getDb(helper).update("alarm_info", cv, "alarm_id = ? AND type = ? AND macid = ? AND uid = ?",
				new String[] { String.valueOf(alarm_id), String.valueOf(type), macid, uid });
	}

	public static void deleteSimpleAlarmData(IBraceletplusSQLiteHelper helper, long alarm_id, int type, String macid, String uid) {
		getDb(helper).delete("alarm_info", "alarm_id = ? AND type = ? AND macid = ? AND uid = ?",
				new String[] { String.valueOf(alarm_id), String.valueOf(type), macid, uid });
	}

	/**
	 * Shared by insert and update so that both write exactly the same set of editable columns.
	 */
	private static ContentValues simpleAlarmValues(int enable, String name, int hour, int minute, int snooze, int snooze_repeat, int weekly) {
		ContentValues cv = new ContentValues();
		cv.put("enable", enable);
		cv.put("name", name);
		cv.put("hour", hour);
		cv.put("minute", minute);
		cv.put("snooze", snooze);
		cv.put("snooze_repeat", snooze_repeat);
		cv.put("weekly", weekly);
		return cv;
	}
}
