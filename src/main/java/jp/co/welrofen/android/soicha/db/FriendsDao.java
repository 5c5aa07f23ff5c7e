/*
 * Stores friend ids per account in one SQLite table keyed by a surrogate friendsid, and converts
 * rows to FriendsEntity, following the same pattern as the follower table. Each public method
 * takes a handle from the shared static DBConnection, passes it to a private Process helper, and
 * then closes it. deleteByAccountIdProcess works on a handle the caller supplies instead. A unique
 * index on id and account_id allows at most one row per friend per account.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class FriendsDao
{
	private static final String DDL_CREATE_TABLE = "create table " + FriendsScheme.TABLE_NAME
			+ " ("
			+ FriendsScheme.FRIENDSID + " integer primary key autoincrement, "
			+ FriendsScheme.ID + " integer, "
			+ FriendsScheme.ACCOUNT_ID + " integer) ";
	/**
	 * Shared across instances; only the first constructor call sets it.
	 */
	private static DBConnection con;

	private static String[] COLUMNS = {
		FriendsScheme.FRIENDSID,
		FriendsScheme.ID,
		FriendsScheme.ACCOUNT_ID,
	};

	/**
	 * Positions within COLUMNS; keep them in the same order.
	 */
	private final int COL_FRIENDSID = 0;
	private final int COL_ID = 1;
	private final int COL_ACCOUNT_ID = 2;

	public FriendsDao(Context context)
	{
		if (con == null) {
			con = DBConnection.getInstance(context);
		}
	}

	/**
	 * Because of the unique index, a second insert of the same id and account fails.
	 * SQLiteDatabase.insert returns -1 in that case rather than throwing.
	 */
	static void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DDL_CREATE_TABLE);
		db.execSQL("create unique index idx_uniq_friends_id_account_id ON " + FriendsScheme.TABLE_NAME + "("
				+ FriendsScheme.ID + ","
				+ FriendsScheme.ACCOUNT_ID + ")");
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
		db.execSQL("DROP TABLE " + FriendsScheme.TABLE_NAME);
	}

	/**
	 * friendsid may be null, and then replace lets SQLite choose the key.
	 */
	private void setContentValues(ContentValues values, FriendsEntity obj) {

		values.put(FriendsScheme.FRIENDSID, obj.friendsid);
		values.put(FriendsScheme.ID, obj.id);
		values.put(FriendsScheme.ACCOUNT_ID, obj.account_id);

	}

	/**
	 * Reads only the first row. When nothing matches, the ids are null and account_id is 0.
	 */
	private FriendsEntity getCursorData(Cursor cur) {
		FriendsEntity result = new FriendsEntity();
		if (cur.moveToFirst()) {
			result.friendsid = cur.getLong(COL_FRIENDSID);
			result.id = cur.getLong(COL_ID);
			result.account_id = cur.getInt(COL_ACCOUNT_ID);
		}
		return result;
	}

	public FriendsEntity findById(Long FRIENDSID)
	{
		SQLiteDatabase db = con.getReadableDatabase();
		String selection = FriendsScheme.FRIENDSID + " = ?";
		String[] selectionArgs = { String.valueOf(FRIENDSID) };
		Cursor cursor = db.query(FriendsScheme.TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
		FriendsEntity result = getCursorData(cursor);
		db.close();
		cursor.close();
		return result;
	}

	/**
	 * REPLACE removes any row that clashes on the key or on the id and account pair, then inserts;
	 * an entity with a null friendsid therefore replaces that pair's row under a new key.
	 */
	public void replace(FriendsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db,entity);
		db.close();
	}

	public void delete(Long friendsid) {
		SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db,friendsid);
		db.close();
	}

	public void delete(ArrayList<Long> friendsid_list) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(Long friendsid : friendsid_list) {
			deleteProcess(db,friendsid);
		}
		db.close();
	}

	public void insert(FriendsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		insertProcess(db,entity);
		db.close();
	}

	private void replaceProcess(SQLiteDatabase db,FriendsEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		db.replaceOrThrow(FriendsScheme.TABLE_NAME, null, values);
	}

	private void deleteProcess(SQLiteDatabase db, Long FRIENDSID) {
		String whereClause = FriendsScheme.FRIENDSID + " = ?";
		String[] whereArgs = {String.valueOf(FRIENDSID)};
		db.delete(FriendsScheme.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Uses the caller's handle and does not close it.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int account_id) {
		String whereClause = FriendsScheme.ACCOUNT_ID + " = ?";
		String[] whereArgs = {String.valueOf(account_id)};
		db.delete(FriendsScheme.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Removing the key lets autoincrement assign it.
	 */
	private void insertProcess(SQLiteDatabase db, FriendsEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		values.remove(FriendsScheme.FRIENDSID);
		db.insert(FriendsScheme.TABLE_NAME, null, values);
	}

}
