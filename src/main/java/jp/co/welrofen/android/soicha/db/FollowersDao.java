/*
 * Stores follower ids per account in one SQLite table keyed by a surrogate followersid, and
 * converts rows to FollowersEntity. Each public method takes a handle from the shared static
 * DBConnection and hands it to a private Process helper, which builds the ContentValues or where
 * clause; the method then closes the handle. deleteByAccountIdProcess instead works on a handle
 * the caller passes in. The unique index on id and account_id allows at most one row per follower
 * per account.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class FollowersDao
{
	private static final String DDL_CREATE_TABLE = "create table " + FollowersScheme.TABLE_NAME
			+ " ("
			+ FollowersScheme.FOLLOWERSID + " integer primary key autoincrement, "
			+ FollowersScheme.ID + " integer, "
			+ FollowersScheme.ACCOUNT_ID + " integer) ";
	/**
	 * Shared across instances; only the first constructor call sets it.
	 */
	private static DBConnection con;

	private static String[] COLUMNS = {
		FollowersScheme.FOLLOWERSID,
		FollowersScheme.ID,
		FollowersScheme.ACCOUNT_ID,
	};

	/**
	 * Positions within COLUMNS; keep them in the same order.
	 */
	private final int COL_FOLLOWERSID = 0;
	private final int COL_ID = 1;
	private final int COL_ACCOUNT_ID = 2;

	public FollowersDao(Context context)
	{
		if (con == null) {
			con = DBConnection.getInstance(context);
		}
	}

	/**
	 * Because of the unique index, inserting the same id and account a second time fails.
	 * SQLiteDatabase.insert logs this and returns -1 rather than throwing.
	 */
	static void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DDL_CREATE_TABLE);
		db.execSQL("create unique index idx_uniq_followers_id_account_id ON " + FollowersScheme.TABLE_NAME + "("
				+ FollowersScheme.ID + ","
				+ FollowersScheme.ACCOUNT_ID + ")");
	}

	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (newVersion != oldVersion) {
			Log.e("Soicha", "Not Implement Database upgrade scheme"
					+ " (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	public static void onDrop(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE " + FollowersScheme.TABLE_NAME);
	}

	/**
	 * followersid may be null; replace then lets SQLite assign the key.
	 */
	private void setContentValues(ContentValues values, FollowersEntity obj) {

		values.put(FollowersScheme.FOLLOWERSID, obj.followersid);
		values.put(FollowersScheme.ID, obj.id);
		values.put(FollowersScheme.ACCOUNT_ID, obj.account_id);

	}

	/**
	 * Reads only the first row. When nothing matches, both ids are null and account_id is 0.
	 */
	private FollowersEntity getCursorData(Cursor cur) {
		FollowersEntity result = new FollowersEntity();
		if (cur.moveToFirst()) {
			result.followersid = cur.getLong(COL_FOLLOWERSID);
			result.id = cur.getLong(COL_ID);
			result.account_id = cur.getInt(COL_ACCOUNT_ID);
		}
		return result;
	}

	public FollowersEntity findById(Long followersid)
	{
		SQLiteDatabase db = con.getReadableDatabase();
		String selection = FollowersScheme.FOLLOWERSID + " = ?";
		String[] selectionArgs = { String.valueOf(followersid) };
		Cursor cursor = db.query(FollowersScheme.TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
		FollowersEntity result = getCursorData(cursor);
		db.close();
		cursor.close();
		return result;
	}

	/**
	 * REPLACE resolves conflicts on both the key and the unique index. Replacing id 5 for account
	 * 1 with a null followersid deletes the existing row for that pair and inserts one with a new
	 * followersid.
	 */
	public void replace(FollowersEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db,entity);
		db.close();
	}

	public void delete(Long followersid) {
		SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db,followersid);
		db.close();
	}

	public void delete(ArrayList<Long> followersid_list) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(Long followersid : followersid_list) {
			deleteProcess(db,followersid);
		}
		db.close();
	}

	public void insert(FollowersEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		insertProcess(db,entity);
		db.close();
	}

	private void replaceProcess(SQLiteDatabase db,FollowersEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		db.replaceOrThrow(FollowersScheme.TABLE_NAME, null, values);
	}

	private void deleteProcess(SQLiteDatabase db, Long followersid) {
		String whereClause = FollowersScheme.FOLLOWERSID + " = ?";
		String[] whereArgs = {String.valueOf(followersid)};
		db.delete(FollowersScheme.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Uses the caller's handle and leaves closing it to the caller.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int account_id) {
		String whereClause = FollowersScheme.ACCOUNT_ID + " = ?";
		String[] whereArgs = {String.valueOf(account_id)};
		db.delete(FollowersScheme.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Removing the key makes autoincrement assign it.
	 */
	private void insertProcess(SQLiteDatabase db, FollowersEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		values.remove(FollowersScheme.FOLLOWERSID);
		db.insert(FollowersScheme.TABLE_NAME, null, values);
	}

}
