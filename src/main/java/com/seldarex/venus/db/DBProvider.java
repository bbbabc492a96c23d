/*
 * Serves content URIs by routing each one through TableRouter to a table object and running the
 * SQL against one shared DBHelper. openDatabase chooses the database file and stores its name in
 * the "user" preferences, so ensureDatabase can reopen the same file on first use after a process
 * restart. Every operation calls ensureDatabase first. If no name was ever stored, or the URI
 * matches no pattern, reads return null and writes return 0 or null without touching storage.
 * After a write, the matched table decides which URIs to notify.
 */
package com.seldarex.venus.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.seldarex.venus.VenusApplication;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;

public class DBProvider extends ContentProvider {

	/**
	 * Shared by all callers in the process and replaced whenever openDatabase runs.
	 */
	public static DBHelper dbHelper = null;

	private static SharedPreferences getPrefs(Context context) {
		return PrefsHelper.getPrefs(context, "user");
	}

	/**
	 * Unlike ensureDatabase, this does not read the stored name, so it returns null until
	 * openDatabase has run in this process.
	 */
	public static SQLiteDatabase getDatabase() {
		if (dbHelper != null) {
			return dbHelper.getWritableDatabase();
		} else {
			return null;
		}
	}

	public static synchronized void openDatabase(Context context, String dbName) {
		UiUtils.log("DBProvider",  "openDatabase() name:"+dbName);
		// Close the previous helper first so switching files does not leave its connection open.
		if (dbHelper != null) {
			dbHelper.close();
		}
		dbHelper = new DBHelper(context, dbName);
		PrefsHelper.putString(getPrefs(context), "provider_name", dbName);
	}

	/**
	 * Returns null only when no helper exists and the stored name is missing or empty.
	 */
	private static synchronized DBHelper ensureDatabase() {
		if (dbHelper == null) {
			VenusApplication application = VenusApplication.getInstance();
			String dbName = getPrefs(application).getString("provider_name", "");
			if (!TextUtils.isEmpty(dbName)) {
				openDatabase(application, dbName);
			}
		}
		return dbHelper;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int res = 0;
		if (ensureDatabase() != null) {
			TableRouter.TableMatch match = TableRouter.matchUri(uri);
			if (match != null) {
				SQLiteDatabase database = ensureDatabase().getWritableDatabase();
				database.beginTransaction();
				// Uses replace rather than insert, so a row that hits a UNIQUE ON CONFLICT REPLACE
				// column overwrites the old row; all rows commit together in one transaction.
				for (int i = 0; i < values.length; i++) {
					ContentValues cv = values[i];
					database.replace(match.table.getTableName(match.code), null,
							cv);
				}
				database.setTransactionSuccessful();
				database.endTransaction();
				// Observers are notified once for the whole batch, and the count returned is the
				// array length, not the number of rows written.
				match.table.notifyChanged(getContext(), uri, match.code);
				res = values.length;
			}
		}
		return res;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (ensureDatabase() != null) {
			TableRouter.TableMatch match = TableRouter.matchUri(uri);
			if (match != null) {
				QueryBuilder builder = match.table.getQueryBuilder(uri,
						match.code);
				// BaseTable.getQueryBuilder returns null and none of the three routed tables
				// override it, so the else branch with the raw selection is the one taken.
				if (builder != null) {
					SQLiteDatabase database = ensureDatabase()
							.getWritableDatabase();
					int count = builder.where(selection, selectionArgs).delete(
							database);
					match.table.notifyChanged(getContext(), uri, match.code);
					return count;
				} else {
					SQLiteDatabase database = ensureDatabase()
							.getWritableDatabase();
					int count = database.delete(
							match.table.getTableName(match.code), selection,
							selectionArgs);
					match.table.notifyChanged(getContext(), uri, match.code);
					return count;
				}
			}
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri res = null;
		if (ensureDatabase() != null) {
			TableRouter.TableMatch match = TableRouter.matchUri(uri);
			if (match != null) {
				long id = -1;
				try {
					SQLiteDatabase database = ensureDatabase()
							.getWritableDatabase();
					id = database.insertOrThrow(
							match.table.getTableName(match.code), null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (id != -1) {
					match.table.notifyChanged(getContext(), uri, match.code);
					res = ContentUris.withAppendedId(uri, id);
				}
			}
		}
		return res;
	}

	@Override
	public boolean onCreate() {
		// Opening is deferred to ensureDatabase on first use.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (ensureDatabase() != null) {
			TableRouter.TableMatch match = TableRouter.matchUri(uri);
			if (match != null) {
				QueryBuilder builder = match.table.getQueryBuilder(uri,
						match.code);
				if (builder != null) {
					SQLiteDatabase database = ensureDatabase()
							.getReadableDatabase();
					cursor = builder.where(selection, selectionArgs).query(
							database, projection, sortOrder);
					cursor.setNotificationUri(getContext()
							.getContentResolver(), uri);
				} else {
					// For joined codes, getTableName returns a LEFT JOIN expression that query
					// places after FROM, so message/avatar reads message rows together with their
					// avatar columns.
					cursor = ensureDatabase().getReadableDatabase().query(
							match.table.getTableName(match.code), projection,
							selection, selectionArgs, null, null, sortOrder);
					cursor.setNotificationUri(getContext()
							.getContentResolver(), uri);
				}
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (ensureDatabase() != null) {
			TableRouter.TableMatch match = TableRouter.matchUri(uri);
			if (match != null) {
				QueryBuilder builder = match.table.getQueryBuilder(uri,
						match.code);
				if (builder != null) {
					SQLiteDatabase database = ensureDatabase()
							.getWritableDatabase();
					int count = builder.where(selection, selectionArgs).update(
							database, values);
					match.table.notifyChanged(getContext(), uri, match.code);
					return count;
				} else {
					SQLiteDatabase database = ensureDatabase()
							.getWritableDatabase();
					int count = database.update(
							match.table.getTableName(match.code), values,
							selection, selectionArgs);
					match.table.notifyChanged(getContext(), uri, match.code);
					return count;
				}
			}
		}
		return 0;
	}
}
