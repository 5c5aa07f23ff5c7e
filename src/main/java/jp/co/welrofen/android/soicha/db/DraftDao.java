/*
 * Stores post drafts in one SQLite table and converts between rows and DraftEntity objects. Writes
 * go through setContentValues, which flattens an entity into ContentValues and serializes up to
 * four attached photo containers into the blob columns with Java serialization. Reads use the
 * COLUMNS projection and rebuild entities by position in getCursorData or getCursorDataList. Every
 * instance shares one static DBConnection, taken on first construction. The static onCreate,
 * onUpgrade and onDrop hooks work on a database handle supplied by the caller.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.PhotoUploadContainer;

public class DraftDao
{
	/**
	 * Shared by every DraftDao; only the first constructor call sets it, so the context passed to
	 * later constructors is not used.
	 */
	private static DBConnection con;

	/**
	 * Projection used by both queries; its order defines the COL_ constants below, so adding or
	 * moving a column means changing both.
	 */
	private static String[] COLUMNS = {
		DraftSchema.ID,
		DraftSchema.ACCOUNT_ID,
		DraftSchema.TYPE,
		DraftSchema.TEXT,
		DraftSchema.CREATE_AT,
		DraftSchema.IN_REPLY_TO_STATUS_ID,
		DraftSchema.IN_REPLY_TO_TEXT,
		DraftSchema.TO_SCREEN_NAME,
		DraftSchema.LATITUDE,
		DraftSchema.LONGITUDE,
		DraftSchema.DATA1,
		DraftSchema.DATA2,
		DraftSchema.DATA3,
		DraftSchema.DATA4,
	};

	/**
	 * Positions within COLUMNS, not column numbers in the table.
	 */
	private final int COL_ID = 0;
	private final int COL_ACCOUNT_ID = 1;
	private final int COL_TYPE = 2;
	private final int COL_TEXT = 3;
	private final int COL_CREATE_AT = 4;
	private final int COL_IN_REPLY_TO_STATUS_ID = 5;
	private final int COL_IN_REPLY_TO_TEXT = 6;
	private final int COL_TO_SCREEN_NAME = 7;
	private final int COL_LATITUDE = 8;
	private final int COL_LONGITUDE = 9;
	private final int COL_DATA1 = 10;
	private final int COL_DATA2 = 11;
	private final int COL_DATA3 = 12;
	private final int COL_DATA4 = 13;

	/**
	 * Values for the type column, which findByAccountId matches exactly.
	 */
	public static final int TYPE_TWEET = 1;
	public static final int TYPE_DM = 2;
	public static final int TYPE_FACEBOOK = 3;

	public DraftDao(Context context)
	{
		if (con == null) {
			con = DBConnection.getInstance(context);
		}
	}

	/**
	 * Creates the draft table and an index on create_at, which the newest-first ordering in
	 * findByAccountId can use. create_at is declared integer but is written as a string of epoch
	 * milliseconds; the reply status id, latitude and longitude are kept as text.
	 */
	static void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + DraftSchema.TABLE_NAME
				+ " ("
				+ DraftSchema.ID + " integer primary key autoincrement, "
				+ DraftSchema.ACCOUNT_ID + " integer not null, "
				+ DraftSchema.TYPE + " integer not null, "
				+ DraftSchema.TEXT + " text, "
				+ DraftSchema.CREATE_AT + " integer, "
				+ DraftSchema.IN_REPLY_TO_STATUS_ID + " text, "
				+ DraftSchema.IN_REPLY_TO_TEXT + " text, "
				+ DraftSchema.TO_SCREEN_NAME + " text, "
				+ DraftSchema.LATITUDE + " text, "
				+ DraftSchema.LONGITUDE + " text, "
				+ DraftSchema.DATA1 + " blob, "
				+ DraftSchema.DATA2 + " blob, "
				+ DraftSchema.DATA3 + " blob, "
				+ DraftSchema.DATA4 + " blob)"
		);
		db.execSQL("create index idx_draft_date on " + DraftSchema.TABLE_NAME + "(" + DraftSchema.CREATE_AT + ")");
	}

	/**
	 * Only logs when the versions differ; the table and its rows are left as they are.
	 */
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (newVersion != oldVersion) {
			Log.e("Soicha", "Not Implement Database upgrade scheme" + " (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	/**
	 * The statement has no IF EXISTS, so it throws when the table is absent.
	 */
	public static void onDrop(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE " + DraftSchema.TABLE_NAME);
	}

	/**
	 * Puts every column. create_at must be non-null, because contentValue calls getTime on it.
	 * Photos fill data1 to data4 in list order, and any after the fourth are dropped: a list of
	 * six stores only the first four. Slots with no photo are not put at all, so they end up null
	 * after either insert or replace.
	 */
	private void setContentValues(ContentValues values, DraftEntity obj) {

		values.put(DraftSchema.ID, obj.id);
		values.put(DraftSchema.ACCOUNT_ID, obj.accountid);
		values.put(DraftSchema.TYPE, obj.type);
		values.put(DraftSchema.TEXT, obj.text);
		values.put(DraftSchema.CREATE_AT, contentValue(obj.create_at));
		values.put(DraftSchema.IN_REPLY_TO_STATUS_ID, contentValueString(obj.in_reply_to_status_id));
		values.put(DraftSchema.IN_REPLY_TO_TEXT, obj.in_reply_to_text);
		values.put(DraftSchema.TO_SCREEN_NAME, obj.to_screen_name);
		values.put(DraftSchema.LATITUDE, contentValueString(obj.latitude));
		values.put(DraftSchema.LONGITUDE, contentValueString(obj.longitude));
		if (obj.photoInfoList != null) {
			int count = 0;
			for (PhotoUploadContainer photoInfo : obj.photoInfoList) {
				// The counter is incremented before the switch, so the first photo lands in case
				// 1.
				switch (++count) {
				case 1:
					values.put(DraftSchema.DATA1, objectToBytes(photoInfo));
					break;
				case 2:
					values.put(DraftSchema.DATA2, objectToBytes(photoInfo));
					break;
				case 3:
					values.put(DraftSchema.DATA3, objectToBytes(photoInfo));
					break;
				case 4:
					values.put(DraftSchema.DATA4, objectToBytes(photoInfo));
					break;
				}
			}
		}
	}

	/**
	 * Epoch milliseconds as decimal text; a date 1500 ms after the epoch becomes "1500", and
	 * contentToDate reverses it.
	 */
	private String contentValue(Date date)
	{
		return String.valueOf(date.getTime());
	}

	/**
	 * Null stays null, so the column is stored as NULL rather than the text "null".
	 */
	private String contentValueString(Long value) {
		return (value == null) ? null : String.valueOf(value);
	}

	private String contentValueString(Double value) {
		return (value == null) ? null : String.valueOf(value);
	}

	/**
	 * Null or empty text gives null; any other text must be a whole number, or Long.valueOf throws
	 * NumberFormatException.
	 */
	private Date contentToDate(String time_str)
	{
		return (SoichaUtil.isEmpty(time_str)) ? null : new Date(Long.valueOf(time_str));
	}

	private Long contentToLong(String time_str)
	{
		return (SoichaUtil.isEmpty(time_str)) ? null : Long.valueOf(time_str);
	}

	private Double contentToDouble(String str)
	{
		return (SoichaUtil.isEmpty(str)) ? null : Double.valueOf(str);
	}

	/**
	 * Reads only the first row. When nothing matches, it returns a fresh entity with id 0 and null
	 * references rather than null.
	 */
	private DraftEntity getCursorData(Cursor cur) {
		DraftEntity result = new DraftEntity();
		if (cur.moveToFirst()) {
			result.id = cur.getInt(COL_ID);
			result.accountid = cur.getInt(COL_ACCOUNT_ID);
			result.type = cur.getInt(COL_TYPE);
			result.text = cur.getString(COL_TEXT);
			result.create_at = contentToDate(cur.getString(COL_CREATE_AT));
			result.in_reply_to_status_id = contentToLong(cur.getString(COL_IN_REPLY_TO_STATUS_ID));
			result.in_reply_to_text = cur.getString(COL_IN_REPLY_TO_TEXT);
			result.to_screen_name = cur.getString(COL_TO_SCREEN_NAME);
			result.latitude = contentToDouble(cur.getString(COL_LATITUDE));
			result.longitude = contentToDouble(cur.getString(COL_LONGITUDE));

			// Unlike the list query, a single lookup also rebuilds the photos. Blobs that are
			// null, empty, unreadable or not a PhotoUploadContainer are skipped, so the list can
			// be shorter than four while keeping slot order.
			ArrayList<PhotoUploadContainer> photoInfoList = new ArrayList<PhotoUploadContainer>();
			addPhotoListMethod(photoInfoList, byteToObject(cur.getBlob(COL_DATA1)));
			addPhotoListMethod(photoInfoList, byteToObject(cur.getBlob(COL_DATA2)));
			addPhotoListMethod(photoInfoList, byteToObject(cur.getBlob(COL_DATA3)));
			addPhotoListMethod(photoInfoList, byteToObject(cur.getBlob(COL_DATA4)));
			result.photoInfoList = photoInfoList;
		}
		return result;
	}

	/**
	 * instanceof already rejects null, so the null test does not change the outcome.
	 */
	private void addPhotoListMethod(ArrayList<PhotoUploadContainer> photoInfoList, Object addTarget)
	{
		if (addTarget != null && addTarget instanceof PhotoUploadContainer) {
			photoInfoList.add((PhotoUploadContainer) addTarget);
		}
	}

	/**
	 * Builds one entity per row, in cursor order. The blob columns are not read here, so
	 * photoInfoList stays null on these entities.
	 */
	private ArrayList<DraftEntity> getCursorDataList(Cursor cur) {
		ArrayList<DraftEntity> result = new ArrayList<DraftEntity>();
		if (cur.moveToFirst()) {
			do {
				DraftEntity entity = new DraftEntity();
				entity.id = cur.getInt(COL_ID);
				entity.accountid = cur.getInt(COL_ACCOUNT_ID);
				entity.type = cur.getInt(COL_TYPE);
				entity.text = cur.getString(COL_TEXT);
				entity.create_at = contentToDate(cur.getString(COL_CREATE_AT));
				entity.in_reply_to_status_id = contentToLong(cur.getString(COL_IN_REPLY_TO_STATUS_ID));
				entity.in_reply_to_text = cur.getString(COL_IN_REPLY_TO_TEXT);
				entity.to_screen_name = cur.getString(COL_TO_SCREEN_NAME);
				entity.latitude = contentToDouble(cur.getString(COL_LATITUDE));
				entity.longitude = contentToDouble(cur.getString(COL_LONGITUDE));
				result.add(entity);
			} while (cur.moveToNext());
		}
		return result;
	}

	public DraftEntity findById(int id)
	{
		SQLiteDatabase db = con.getReadableDatabase();
		String selection = DraftSchema.ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };
		Cursor cursor = db.query(DraftSchema.TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
		DraftEntity result = getCursorData(cursor);
		cursor.close();
		return result;
	}

	/**
	 * Returns the drafts for one account and type, newest create_at first, or an empty list when
	 * none match. The two ints are concatenated into the SQL rather than bound.
	 */
	public ArrayList<DraftEntity> findByAccountId(int accountid, int type)
	{
		SQLiteDatabase db = con.getReadableDatabase();
		String selection = DraftSchema.ACCOUNT_ID + " = " + accountid
				+ " AND " + DraftSchema.TYPE + " = " +type;
		String orderBy = DraftSchema.CREATE_AT + " DESC";
		Cursor cursor = db.query(DraftSchema.TABLE_NAME, COLUMNS, selection, null, null, null, orderBy);
		ArrayList<DraftEntity> result = getCursorDataList( cursor);
		cursor.close();
		return result;
	}

	/**
	 * The entity's id is kept. An existing row with that id is deleted and written again with the
	 * new values, and an id with no row creates a row under that id. replaceOrThrow throws on
	 * failure instead of returning -1.
	 */
	public void replace(DraftEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db,entity);
	}

	/**
	 * Each entity is written on its own with no enclosing transaction, so an exception partway
	 * through leaves the earlier rows stored.
	 */
	public void replace(ArrayList<DraftEntity> entity_list) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(DraftEntity entity : entity_list) {
			replaceProcess(db,entity);
		}
	}

	public void delete(int id) {
		SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db,id);
	}

	/**
	 * Deletes one id at a time; an id with no row changes nothing.
	 */
	public void delete(ArrayList<Integer> entity_id_list) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(int id : entity_id_list) {
			deleteProcess(db,id);
		}
	}

	/**
	 * The entity's id is ignored and the database assigns a new one, which is not copied back into
	 * the entity.
	 */
	public void insert(DraftEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		insertProcess(db,entity);
	}

	public void insert(ArrayList<DraftEntity> entity_list) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(DraftEntity entity : entity_list) {
			insertProcess(db,entity);
		}
	}

	private void replaceProcess(SQLiteDatabase db,DraftEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		db.replaceOrThrow(DraftSchema.TABLE_NAME, null, values);
	}

	private void deleteProcess(SQLiteDatabase db, int id) {
		String whereClause = DraftSchema.ID + " = ?";
		String[] whereArgs = {String.valueOf(id)};
		db.delete(DraftSchema.TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Public, and it uses the caller's handle, so it can run inside the caller's own transaction;
	 * it opens nothing and closes nothing.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int account_id) {
		String whereClause = DraftSchema.ACCOUNT_ID + " = ?";
		String[] whereArgs = {String.valueOf(account_id)};
		db.delete(DraftSchema.TABLE_NAME, whereClause, whereArgs);
	}

	private void insertProcess(SQLiteDatabase db, DraftEntity entity) {
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		// Removing the key lets autoincrement choose it; otherwise a fresh entity's id of 0 would
		// be inserted as the literal key 0.
		values.remove(DraftSchema.ID);
		db.insert(DraftSchema.TABLE_NAME, null, values);
	}

	/**
	 * Uses Java serialization, so obj and everything it references must be Serializable.
	 */
	public static byte[] objectToBytes(Object obj)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
		} catch (IOException e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Returns null for null or empty input and whenever reading fails, so addPhotoListMethod
	 * treats an unreadable blob as a missing photo.
	 */
	public static Object byteToObject(byte[] b)
	{
		if (b == null || b.length == 0) {
			return null;
		}
		Object result = null;
		ByteArrayInputStream bais;
		try {
			bais = new ByteArrayInputStream(b);
			ObjectInputStream ois = new ObjectInputStream(bais);
			result = ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
		}
		return result;
	}

}
