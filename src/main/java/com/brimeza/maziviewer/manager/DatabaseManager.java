/*
 * Keeps login accounts and each account's device records in a local SQLite database, opened once
 * through the nested SQLiteOpenHelper subclass. Every read and write runs inside a transaction on
 * the one shared handle. Saves are delete-then-insert, keyed by account name for accounts and by
 * account name plus serial for devices. Passing the delete flag to a save stops it after the
 * delete. Reads copy each non-null column into a new record, so null columns keep the record's
 * default field value. Table creation and the version-by-version upgrades live in the helper.
 */
package com.brimeza.maziviewer.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brimeza.maziviewer.util.Log;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

final class DatabaseManager {
	static final String TAG = DatabaseManager.class.getSimpleName();

	static final String DATABASE_NAME = "HBYDT.db";
	/**
	 * Raising this number makes the helper run onUpgrade on the next open, once for each version
	 * step between the stored and new values.
	 */
	static final int DATABASE_VERSION = 5;

	/**
	 * There is no unique constraint on account_name; one row per name holds only because
	 * setAccountInfo deletes by name before inserting.
	 */
	final static String CREATE_ACCOUNT_INFO = "create table ACCOUNT_INFO ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_name text, "											//key
			+ "account_password text, "
			+ "account_type integer, "
			+ "last_login_time text )";

	/**
	 * As with accounts, the account_name and device_sn pair stays unique only through the
	 * delete-before-insert in setDeviceInfo.
	 */
	final static String CREATE_DEVICE_INFO = "create table DEVICE_INFO ( "
			+ "id integer primary key autoincrement not null, "
			+ "account_name text, "											//key
			+ "device_sn text, "											//key 
			+ "device_id text, "
			+ "device_name text, "
			+ "channel_count integer, "
			+ "device_order integer, "
			+ "device_user_name text, "
			+ "device_user_password text, "
			+ "lan_ip text, "
			+ "lan_port text, "
			+ "vveye_id text, "
			+ "vveye_remote_port integer, "
			+ "domain text, "
			+ "domain_port integer, "
			+ "sms_ip text, "
			+ "sms_port integer, "
			+ "city text, "
			+ "longitude text, "
			+ "latitude text )";

	// 从旧表 LocalDeviceTable 复制设备到本地访客账号下
	final static String COPY_DEVICE_INFO = "insert into  DEVICE_INFO"
			+ " (device_sn, device_id, device_name, device_user_name, device_user_password, vveye_id, vveye_remote_port,account_name)"
			+ " select serialnum, DeviceId,name,user,password,vvid,port,'LOCAL_GUEST_ACCOUNT@HBYDT'"
			+ " from LocalDeviceTable";

	/**
	 * The single handle every method shares; it is opened in the constructor and never closed in
	 * this class.
	 */
	final SQLiteDatabase mDb;

	DatabaseManager(Context context) {
		DbHelper dbHelper = new DbHelper(context);
		Log.i(TAG, "创建DatabaseManager实例");
		// Opening here runs onCreate for a new file or onUpgrade for an older stored version, so
		// the schema is ready before any other method uses mDb.
		mDb = dbHelper.getWritableDatabase();
		Assert.assertNotNull(mDb);
	}

	/**
	 * Returns every row of ACCOUNT_INFO in no set order, and an empty list when the table is
	 * empty.
	 */
	List<DB_ACCOUNT_INFO> getAccountInfo() {
		List<DB_ACCOUNT_INFO> list = new ArrayList<DB_ACCOUNT_INFO>();


		Cursor cursor = null;
		// The transaction only wraps a read; the finally block closes the cursor and then ends the
		// transaction, even when reading throws.
		mDb.beginTransaction();
		try {
			String sql = "select account_name, account_password, account_type, last_login_time from ACCOUNT_INFO";
			cursor = mDb.rawQuery(sql, null);
			while (cursor != null && cursor.moveToNext()) {
				DB_ACCOUNT_INFO account = new DB_ACCOUNT_INFO();

				if (!cursor.isNull(0)) {
					account.account_name = cursor.getString(0);
				}
				if (!cursor.isNull(1)) {
					account.account_password = cursor.getString(1);
				}
				if (!cursor.isNull(2)) {
					account.account_type = cursor.getInt(2);
				}
				if (!cursor.isNull(3)) {
					account.last_login_time = cursor.getString(3);
				}

				list.add(account);
			}

			mDb.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			mDb.endTransaction();
		}

		return list;
	}

	/**
	 * Replaces the row for account.account_name, or only removes it when isdel is true. For
	 * example, saving an account named a twice leaves one row. If delete or insert throws, the
	 * transaction stays unmarked, endTransaction rolls the delete back and the exception
	 * propagates.
	 */
	boolean setAccountInfo(DB_ACCOUNT_INFO account, boolean isdel) {
		boolean success = false;
		mDb.beginTransaction();
		try {
			// Deleting first is what turns the insert into a replace; without it each save would
			// add another row for the same name.
			mDb.delete(
					"ACCOUNT_INFO",
					"account_name = ?",
					new String[] { account.account_name
					});
			if (!isdel) {
				ContentValues values = new ContentValues();
				values.put("account_name", account.account_name);
				values.put("account_password", account.account_password);
				values.put("account_type", account.account_type);
				values.put("last_login_time", account.last_login_time);

				mDb.insert("ACCOUNT_INFO", null, values);
			}

			mDb.setTransactionSuccessful();
			success = true;
		} finally {
			mDb.endTransaction();
		}

		return success;
	}

	/**
	 * Only rows whose account_name equals the argument are returned; an unknown name gives an
	 * empty list.
	 */
	List<DB_DEVICE_INFO> getDeviceInfo(String account_name) {
		List<DB_DEVICE_INFO> list = new ArrayList<DB_DEVICE_INFO>();


		Cursor cursor = null;
		mDb.beginTransaction();
		try {

			// The cursor indexes 0 to 17 below follow this column order, so adding or moving a
			// column means renumbering every read after it.
			String sql = "select device_sn, device_id, device_name, channel_count, device_order, "
					+ "device_user_name, device_user_password, "
					+ "lan_ip, lan_port, "
					+ "vveye_id, vveye_remote_port, "
					+ "domain, domain_port, "
					+ "sms_ip, sms_port, "
					+ "city, longitude, latitude "
					+ "from DEVICE_INFO where account_name = ?";
			cursor = mDb.rawQuery(sql, new String[] { account_name });
			while (cursor != null && cursor.moveToNext()) {
				DB_DEVICE_INFO device = new DB_DEVICE_INFO();
				// account_name is not in the select list, so it is copied from the argument.
				device.account_name = account_name;

				if (!cursor.isNull(0)) {
					device.device_sn = cursor.getString(0);
				}
				if (!cursor.isNull(1)) {
					device.device_id = cursor.getString(1);
				}
				if (!cursor.isNull(2)) {
					device.device_name = cursor.getString(2);
				}
				if (!cursor.isNull(3)) {
					device.channel_count = cursor.getInt(3);
				}
				if (!cursor.isNull(4)) {
					device.device_order = cursor.getInt(4);
				}

				if (!cursor.isNull(5)) {
					device.device_user_name = cursor.getString(5);
				}
				if (!cursor.isNull(6)) {
					device.device_user_password = cursor.getString(6);
				}

				if (!cursor.isNull(7)) {
					device.lan_ip = cursor.getString(7);
				}
				if (!cursor.isNull(8)) {
					device.lan_port = cursor.getInt(8);
				}
				if (!cursor.isNull(9)) {
					device.vveye_id = cursor.getString(9);
				}
				if (!cursor.isNull(10)) {
					device.vveye_remote_port = cursor.getInt(10);
				}
				if (!cursor.isNull(11)) {
					device.domain = cursor.getString(11);
				}
				if (!cursor.isNull(12)) {
					device.domain_port = cursor.getInt(12);
				}
				if (!cursor.isNull(13)) {
					device.sms_ip = cursor.getString(13);
				}
				if (!cursor.isNull(14)) {
					device.sms_port = cursor.getInt(14);
				}
				if (!cursor.isNull(15)) {
					device.city = cursor.getString(15);
				}
				if (!cursor.isNull(16)) {
					device.longitude = cursor.getString(16);
				}
				if (!cursor.isNull(17)) {
					device.latitude = cursor.getString(17);
				}
				list.add(device);
			}

			mDb.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			mDb.endTransaction();
		}

		return list;
	}

	/**
	 * Same replace-or-delete pattern as setAccountInfo, keyed on both account and serial. Saving
	 * account x with serial s replaces only that pair, so the same serial under another account is
	 * left alone.
	 */
	boolean setDeviceInfo(DB_DEVICE_INFO device, boolean isdel) {
		boolean success = false;
		mDb.beginTransaction();
		try {
			mDb.delete("DEVICE_INFO", "account_name = ? and device_sn = ?",
					new String[] { device.account_name, device.device_sn });
			if (!isdel) {
				ContentValues values = new ContentValues();
				values.put("account_name", device.account_name);
				values.put("device_sn", device.device_sn);
				values.put("device_id", device.device_id);
				values.put("device_name", device.device_name);
				values.put("channel_count", device.channel_count);
				values.put("device_order", device.device_order);

				values.put("device_user_name", device.device_user_name);
				values.put("device_user_password", device.device_user_password);

				values.put("lan_ip", device.lan_ip);
				values.put("lan_port", device.lan_port);
				values.put("vveye_id", device.vveye_id);
				values.put("vveye_remote_port", device.vveye_remote_port);
				values.put("domain", device.domain);
				values.put("domain_port", device.domain_port);
				values.put("sms_ip", device.sms_ip);
				values.put("sms_port", device.sms_port);
				values.put("city", device.city);
				values.put("longitude", device.longitude);
				values.put("latitude", device.latitude);

				mDb.insert("DEVICE_INFO", null, values);
			}

			mDb.setTransactionSuccessful();
			success = true;
		} finally {
			mDb.endTransaction();
		}

		return success;
	}

	/**
	 * Removes every device row of one account in one transaction; it also returns true when no
	 * rows match.
	 */
	boolean deleteAllDeviceInAccount(String account_name) {
		boolean success = false;
		mDb.beginTransaction();
		try {
			mDb.delete("DEVICE_INFO", "account_name = ?",
					new String[] { account_name });
			mDb.setTransactionSuccessful();
			success = true;
		} finally {
			mDb.endTransaction();
		}

		return success;
	}

	/**
	 * The class is not static, so it reaches the outer constants directly.
	 */
	class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(TAG, "onCreate");
			// Each create runs in its own try, so if one statement fails, for example because the
			// table already exists, the error is only printed and the other table is still
			// created.
			try {
				db.execSQL(CREATE_ACCOUNT_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				db.execSQL(CREATE_DEVICE_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 逐个版本执行升级步骤
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each pass runs the step that moves the schema from version i to i+1. For example,
			// old 4 and new 5 run only upgrade4. Versions below 4 match no case, so nothing runs
			// for them. Case 5 runs only once DATABASE_VERSION is raised above 5.
			for (int i = oldVersion; i < newVersion; i++) {
				switch (i) {
				case 4:
					upgrade4(db);
					break;
				case 5:
					upgrade5(db);
					break;
				}
			}
		}

		/**
		 * Builds both new tables and then copies the old LocalDeviceTable rows under the fixed
		 * guest account name. If the copy fails, for example because the old table is absent, the
		 * error is printed and the tables stay empty. The old table is not dropped.
		 */
		void upgrade4(SQLiteDatabase db) {
			onCreate(db);
			try {
				db.execSQL(COPY_DEVICE_INFO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		void upgrade5(SQLiteDatabase db) {
			// 占位，暂无升级操作
		}
	}
}
