package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * TimelineDao. <br/>
 * <p/>
 * Data access for the {@link TimelineSchema#TABLE_NAME TIMELINE} table.
 */
public class TimelineDao {

	/**
	 * Shared by every TimelineDao instance, so it is set once, from the context passed to the
	 * first instance.
	 */
	private static DBConnection con = null;

	/**
	 * The order here must match the COL_* positions below, because the cursor readers fetch values
	 * by index.
	 */
	private static String[] COLUMNS = {
		TimelineSchema.TLDEFINEID,
		TimelineSchema.ACCOUNT_ID,
		TimelineSchema.DISP_NO,
		TimelineSchema.TYPE,
		TimelineSchema.USERGROUP_NAME,
		TimelineSchema.SEARCH_WORD,
		TimelineSchema.LIST_FULL_NAME,
		TimelineSchema.LIST_LOGIN_NAME,
		TimelineSchema.LIST_ID,
		TimelineSchema.GOOGLE_ID,
		TimelineSchema.GOOGLE_TITLE
	};

	/** Cursor position: TLDEFINEID. */
	private final int COL_TLDEFINEID = 0;
	/** Cursor position: ACCOUNT_ID. */
	private final int COL_ACCOUNT_ID = 1;
	/** Cursor position: DISP_NO. */
	private final int COL_DISP_NO = 2;
	/** Cursor position: TYPE. */
	private final int COL_TYPE = 3;
	/** Cursor position: USERGROUP_NAME. */
	private final int COL_USERGROUP_NAME = 4;
	/** Cursor position: SEARCH_WORD. */
	private final int COL_SEARCH_WORD = 5;
	/** Cursor position: LIST_FULL_NAME. */
	private final int COL_LIST_FULL_NAME = 6;
	/** Cursor position: LIST_LOGIN_NAME. */
	private final int COL_LIST_LOGIN_NAME = 7;
	/** Cursor position: LIST_ID. */
	private final int COL_LIST_ID = 8;
	/** Cursor position: GOOGLE_ID. */
	private final int COL_GOOGLE_ID = 9;
	/** Cursor position: GOOGLE_TITLE. */
	private final int COL_GOOGLE_TITLE = 10;

	public TimelineDao(Context context) {
		if (con == null) {
			// Later instances reuse the existing connection and do not pass their own context on.
			con = DBConnection.getInstance(context);
		}
	}

	/**
	 * Call creating table at DBConnection.<br>
	 *
	 * @param db
	 *            Database(SQLiteDatabase)
	 */
	/* package */static void onCreate(SQLiteDatabase db) {

		// tldefineid is the autoincrement key. replace() matches rows by it, and insert leaves it
		// for SQLite to assign.
		db.execSQL("create table " + TimelineSchema.TABLE_NAME
				+ " (" + TimelineSchema.TLDEFINEID  	+ " integer primary key autoincrement"
				+ ", " + TimelineSchema.ACCOUNT_ID 		+ " integer "
				+ ", " + TimelineSchema.DISP_NO			+ " integer "
				+ ", " + TimelineSchema.TYPE			+ " integer "
				+ ", " + TimelineSchema.USERGROUP_NAME	+ " text "
				+ ", " + TimelineSchema.SEARCH_WORD		+ " text "
				+ ", " + TimelineSchema.LIST_FULL_NAME	+ " text "
				+ ", " + TimelineSchema.LIST_LOGIN_NAME	+ " text"
				+ ", " + TimelineSchema.LIST_ID			+ " integer"
				+ ", " + TimelineSchema.GOOGLE_ID		+ " text"
				+ ", " + TimelineSchema.GOOGLE_TITLE    + " text)");

	}

	/**
	 * Call upgrading table at DBConnection.<br>
	 *
	 * @param db
	 *            Database(SQLiteDatabase)
	 *
	 * @param oldVersion
	 *            Old DB version.
	 *
	 * @param newVersion
	 *            New DB version.
	 */
	/* package */static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Equal versions do nothing.
		if (newVersion != oldVersion) {
			try {
				int tmp = oldVersion;
				// Version 2 added the google columns
				if(tmp < 2) {
				    // Any version below 2 gets both google columns. SQLite adds one column per
				    // ALTER statement, so two statements are needed.
				    db.execSQL("alter table " + TimelineSchema.TABLE_NAME
				            + " add column " + TimelineSchema.GOOGLE_ID + " text;");
                    db.execSQL("alter table " + TimelineSchema.TABLE_NAME
                            + " add column " + TimelineSchema.GOOGLE_TITLE + " text;");
				}
				Log.e("Soicha", "Not Implement Database upgrade scheme ("
						+ tmp
						+ " -> "
						+ newVersion
						+ " )");
			} catch (Exception e) {
				// The exception is printed and not rethrown.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Drop table at DBConnection.<br>
	 *
	 */
	public static void onDrop(SQLiteDatabase db) {
		// Without IF EXISTS, this throws when the table is absent.
		db.execSQL("DROP TABLE " + TimelineSchema.TABLE_NAME);
	}

	/*---------------------------------------------------------------------------*
	 * conversion                                                         private*
	 *---------------------------------------------------------------------------*/
	/**
	 * {@link TimelineEntity} to {@link ContentValues}.<br/>
	 * <br/>
	 *
	 * @param cValues
	 *            {@link ContentValues}
	 * @param element
	 *            {@link TimelineEntity}
	 */
	private void setContentValues(ContentValues cValues, TimelineEntity element) {

		// tldefineid is included so that replaceOrThrow finds the existing row by primary key.
		// insertProcess removes it again.
		cValues.put(TimelineSchema.TLDEFINEID		, element.tldefineid);
		cValues.put(TimelineSchema.ACCOUNT_ID    	, element.account_id);
		cValues.put(TimelineSchema.DISP_NO 	    	, element.disp_no);
		cValues.put(TimelineSchema.TYPE		    	, element.type);
		cValues.put(TimelineSchema.USERGROUP_NAME  	, element.usergroup_name);
		cValues.put(TimelineSchema.SEARCH_WORD		, element.search_word);
		cValues.put(TimelineSchema.LIST_FULL_NAME   , element.list_full_name);
		cValues.put(TimelineSchema.LIST_LOGIN_NAME 	, element.list_login_name);
		cValues.put(TimelineSchema.LIST_ID 			, element.list_id);
		cValues.put(TimelineSchema.GOOGLE_ID        , element.google_id);
		cValues.put(TimelineSchema.GOOGLE_TITLE     , element.google_title);

	}

	/**
	 * {@link TimelineEntity} to {@link ContentValues}, without tldefineid.<br/>
	 * <br/>
	 *
	 * @param cValues
	 *            {@link ContentValues}
	 * @param element
	 *            {@link TimelineEntity}
	 */
	private void setContentValuesPageEdit(ContentValues cValues, TimelineEntity element) {

		// tldefineid is left out, so an update matched on account and disp_no keeps each row's
		// key.
		cValues.put(TimelineSchema.ACCOUNT_ID    	, element.account_id);
		cValues.put(TimelineSchema.DISP_NO 	    	, element.disp_no);
		cValues.put(TimelineSchema.TYPE		    	, element.type);
		cValues.put(TimelineSchema.USERGROUP_NAME  	, element.usergroup_name);
		cValues.put(TimelineSchema.SEARCH_WORD		, element.search_word);
		cValues.put(TimelineSchema.LIST_FULL_NAME   , element.list_full_name);
		cValues.put(TimelineSchema.LIST_LOGIN_NAME 	, element.list_login_name);
		cValues.put(TimelineSchema.LIST_ID 			, element.list_id);
		cValues.put(TimelineSchema.GOOGLE_ID        , element.google_id);
		cValues.put(TimelineSchema.GOOGLE_TITLE     , element.google_title);

	}

	/**
	 * {@link Cursor} to {@link TimelineEntity}.<br/>
	 * <br/>
	 *
	 * @param cursor
	 *            {@link Cursor}
	 *
	 * @return {@link TimelineEntity}
	 */
	private TimelineEntity getCursorData(Cursor cursor) {
		TimelineEntity timelineEntity = new TimelineEntity();

		// Only the first row is read. With no match, the result is a fresh entity with default
		// values, never null.
		if (cursor.moveToFirst()) {
			timelineEntity.tldefineid		= cursor.getInt(COL_TLDEFINEID);
			timelineEntity.account_id    	= cursor.getInt(COL_ACCOUNT_ID);
			timelineEntity.disp_no 	    	= cursor.getInt(COL_DISP_NO);
			timelineEntity.type		    	= cursor.getInt(COL_TYPE);
			timelineEntity.usergroup_name  	= cursor.getString(COL_USERGROUP_NAME);
			timelineEntity.search_word		= cursor.getString(COL_SEARCH_WORD);
			timelineEntity.list_full_name   = cursor.getString(COL_LIST_FULL_NAME);
			timelineEntity.list_login_name 	= cursor.getString(COL_LIST_LOGIN_NAME);
			timelineEntity.list_id 			= cursor.getInt(COL_LIST_ID);
			timelineEntity.google_id        = cursor.getString(COL_GOOGLE_ID);
            timelineEntity.google_title     = cursor.getString(COL_GOOGLE_TITLE);
		}

		return timelineEntity;
	}

	/**
	 * {@link Cursor} to {@link ArrayList} of {@link TimelineEntity}.<br/>
	 * <br/>
	 *
	 * @param cursor
	 *            {@link Cursor}
	 *
	 * @return {@link TimelineEntity} list
	 */
	private ArrayList<TimelineEntity> getCursorDataList(Cursor cursor) {
		ArrayList<TimelineEntity> timelineEntityList = new ArrayList<TimelineEntity>();

		// An empty cursor gives an empty list, not null.
		if (cursor.moveToFirst()) {
			do {
				TimelineEntity timelineEntity = new TimelineEntity();
				timelineEntity.tldefineid		= cursor.getInt(COL_TLDEFINEID);
				timelineEntity.account_id    	= cursor.getInt(COL_ACCOUNT_ID);
				timelineEntity.disp_no 	    	= cursor.getInt(COL_DISP_NO);
				timelineEntity.type		    	= cursor.getInt(COL_TYPE);
				timelineEntity.usergroup_name  	= cursor.getString(COL_USERGROUP_NAME);
				timelineEntity.search_word		= cursor.getString(COL_SEARCH_WORD);
				timelineEntity.list_full_name   = cursor.getString(COL_LIST_FULL_NAME);
				timelineEntity.list_login_name 	= cursor.getString(COL_LIST_LOGIN_NAME);
				timelineEntity.list_id 			= cursor.getInt(COL_LIST_ID);
                timelineEntity.google_id        = cursor.getString(COL_GOOGLE_ID);
                timelineEntity.google_title     = cursor.getString(COL_GOOGLE_TITLE);
				timelineEntityList.add(timelineEntity);
			} while (cursor.moveToNext());
		}

		return timelineEntityList;
	}

	/*---------------------------------------------------------------------------*
	 * find method                                                        public *
	 *---------------------------------------------------------------------------*/
	/**
	 * {@link TimelineEntity}.<br/>
	 * <br/>
	 *
	 * @param tldefineid 	int
	 *
	 * @return timelineEntity
	 */
	public TimelineEntity findByTldefineId(int tldefineid) {

		SQLiteDatabase db = con.getReadableDatabase();

		TimelineEntity timelineEntity = null;
		String where = TimelineSchema.TLDEFINEID + " = ?";
		String[] whereArgs = {String.valueOf(tldefineid)};
		// No ordering is given, since tldefineid is the primary key and matches at most one row.
		Cursor cursor = db.query(TimelineSchema.TABLE_NAME, COLUMNS, where, whereArgs, null, null, null);

		timelineEntity = getCursorData(cursor);

		cursor.close();

		return timelineEntity;

	}

	/**
	 * {@link ArrayList} of {@link TimelineEntity}, ordered by disp_no.<br/>
	 * <br/>
	 *
	 * @param account_id  int
	 *
	 * @return timelineEntityList
	 */
	public ArrayList<TimelineEntity> findByAccountId(int account_id) {

		SQLiteDatabase db = con.getReadableDatabase();

		ArrayList<TimelineEntity> timelineEntityList = null;
		String where = TimelineSchema.ACCOUNT_ID + " = ?";
		// The list position equals the disp_no rank. updateProcessForPageSort indexes this list
		// with its fromNo and toNo.
		String orderby = TimelineSchema.DISP_NO + " ASC";
		String[] whereArgs = {String.valueOf(account_id)};
		Cursor cursor = db.query(TimelineSchema.TABLE_NAME, COLUMNS, where, whereArgs, null, null, orderby);
		timelineEntityList = getCursorDataList(cursor);
		cursor.close();

		return timelineEntityList;

	}

	/**
	 * select max(DISP_NO) to int.<br/>
	 * <br/>
	 *
	 * @param account_id  int
	 *
	 * @return max(DISP_NO)
	 */
	public int findMaxDispNoByAccountId(int account_id) {

		SQLiteDatabase db = con.getReadableDatabase();

		int retInt = 0;
		String where = TimelineSchema.ACCOUNT_ID + " = ?";
		String[] whereArgs = {String.valueOf(account_id)};
		// With no rows for the account, the aggregate still returns one row, holding NULL.
		String[] selColumns = {"MAX(" + TimelineSchema.DISP_NO + ") AS MDISP_NO"};
		Cursor cursor = db.query(TimelineSchema.TABLE_NAME, selColumns, where, whereArgs, null ,null ,null);
		if(cursor.moveToFirst()) {
			retInt = cursor.getInt(0);
		}
		cursor.close();

		return retInt;

	}

	/*---------------------------------------------------------------------------*
	 * replace method                                                     public *
	 *---------------------------------------------------------------------------*/
	/**
	 * Renumber disp_no of the account's timelines in tldefineid order.<br/>
	 * <br/>
	 *
	 * @param account_id
	 *            Account id
	 *
	 */
	public void replceDispNo(int account_id) {

		SQLiteDatabase db = con.getReadableDatabase();
		ArrayList<TimelineEntity> timelineEntityList = null;
		String where = TimelineSchema.ACCOUNT_ID + " = ?";
		// Renumbering follows tldefineid order, which is insert order. For example, ids 4, 7, 9
		// get disp_no 0, 1, 2.
		String orderby = TimelineSchema.TLDEFINEID + " ASC";
		String[] whereArgs = {String.valueOf(account_id)};
		Cursor cursor = db.query(TimelineSchema.TABLE_NAME, COLUMNS, where, whereArgs, null, null, orderby);
		timelineEntityList = getCursorDataList(cursor);
		cursor.close();

		for(int iFor = 0; iFor < timelineEntityList.size(); iFor++) {
			timelineEntityList.get(iFor).disp_no = iFor;
		}
		// The rows keep their tldefineid, so each is written back over its existing row.
		replace(timelineEntityList);

	}

	/**
	 * Set {@link TimelineEntity} to the database.<br/>
	 * <br/>
	 *
	 * @param timelineEntity {@link TimelineEntity}
	 */
	public void replace(TimelineEntity timelineEntity) {

		final SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db, timelineEntity);

	}

	/**
	 * Set {@link TimelineEntity} list to the database.<br/>
	 * <br/>
	 *
	 * @param timelineEntityList
	 *            {@link TimelineEntity} list
	 *
	 */
	public void replace(ArrayList<TimelineEntity> timelineEntityList) {

		final SQLiteDatabase db = con.getWritableDatabase();

		// Each entity is written by its own statement, in list order.
		for (TimelineEntity timelineEntity : timelineEntityList) {
			replaceProcess(db, timelineEntity);
		}

	}


	/*---------------------------------------------------------------------------*
	 * delete method                                                      public *
	 *---------------------------------------------------------------------------*/
	public void delete(int tldefineid) {

		final SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db, tldefineid);

	}

	/**
	 * Delete {@link TimelineEntity}.<br/>
	 * <br/>
	 *
	 * @param account_id Account id
	 * @param dispNo  display number, starting at 0
	 *
	 */
	public void delete(int account_id, int dispNo) {

		final SQLiteDatabase db = con.getWritableDatabase();
		// account_id and dispNo are ints written straight into the SQL text, so no whereArgs are
		// needed.
		String where = TimelineSchema.ACCOUNT_ID + " = " + account_id + " AND "
				+ TimelineSchema.DISP_NO + " = " + dispNo;

		// This removes every row of the account with that disp_no. The remaining disp_no values
		// keep their gap until replceDispNo renumbers them.
		db.delete(TimelineSchema.TABLE_NAME, where, null);

	}

	public void deleteAccountId(int account_id) {

		final SQLiteDatabase db = con.getWritableDatabase();
		deleteByAccountIdProcess(db, account_id);

	}


	/**
	 * Delete {@link TimelineEntity} rows by tldefineid list.<br/>
	 * <br/>
	 *
	 * @param tldefineidList
	 *            tldefineid list
	 */
	public void delete(ArrayList<Integer> tldefineidList) {

		final SQLiteDatabase db = con.getWritableDatabase();

		// Ids with no matching row delete nothing.
		for (int tldefineid : tldefineidList) {
			deleteProcess(db, tldefineid);
		}

	}

	/*---------------------------------------------------------------------------*
	 * insert method                                                      public *
	 *---------------------------------------------------------------------------*/
	/**
	 * Set {@link TimelineEntity} to the database.<br/>
	 * <br/>
	 *
	 * @param timelineEntity {@link TimelineEntity}
	 */
	public void insert(TimelineEntity timelineEntity) {

		final SQLiteDatabase db = con.getWritableDatabase();
		insertProcess(db, timelineEntity);

	}

	/**
	 * Set {@link TimelineEntity} list to the database.<br/>
	 * <br/>
	 *
	 * @param timelineEntityList
	 *            {@link TimelineEntity} list
	 *
	 */
	public void insert(ArrayList<TimelineEntity> timelineEntityList) {

		final SQLiteDatabase db = con.getWritableDatabase();

		for (TimelineEntity timelineEntity : timelineEntityList) {
			insertProcess(db, timelineEntity);
		}

	}

	/*---------------------------------------------------------------------------*
	 * Process method                                                            *
	 *---------------------------------------------------------------------------*/
	/**
	 * Replace {@link TimelineEntity} to the database.<br>
	 *
	 * @param db
	 *            Database(SQLiteDatabase)
	 *
	 * @param timelineEntity
	 *            {@link TimelineEntity}
	 */
	private void replaceProcess(SQLiteDatabase db,
			TimelineEntity timelineEntity) {

		ContentValues cValues = new ContentValues();
		setContentValues(cValues, timelineEntity);
		db.replaceOrThrow(TimelineSchema.TABLE_NAME, null, cValues);

	}

	/**
	 * Delete {@link TimelineEntity} from the database.<br>
	 *
	 * @param db
	 *            Database(SQLiteDatabase)
	 *
	 * @param timelineId tldefineid
	 */
	private void deleteProcess(SQLiteDatabase db, int timelineId) {

		String where = TimelineSchema.TLDEFINEID + " = ?";
		String[] whereArgs = {String.valueOf(timelineId)};
		db.delete(TimelineSchema.TABLE_NAME, where, whereArgs);

	}

	/**
	 * Delete {@link TimelineEntity} rows from the database by account_id.
	 *
	 * @param db
	 *            Database(SQLiteDatabase)
	 *
	 * @param accountId account_id
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int accountId) {

		String where = TimelineSchema.ACCOUNT_ID + " = ?";
		String[] whereArgs = {String.valueOf(accountId)};
		db.delete(TimelineSchema.TABLE_NAME, where, whereArgs);

	}

	/**
	 * Insert {@link TimelineEntity} to the database.<br/>
	 * <br/>
	 *
	 * @param db
	 * @param timelineEntity {@link TimelineEntity}
	 */
	private void insertProcess(SQLiteDatabase db, TimelineEntity timelineEntity) {

		ContentValues cValues = new ContentValues();
		setContentValues(cValues, timelineEntity);
		// The key is dropped so that autoincrement assigns a new one, whatever tldefineid the
		// entity carries.
		cValues.remove(TimelineSchema.TLDEFINEID);
		db.insert(TimelineSchema.TABLE_NAME, null, cValues);

	}

	public void updateProcessForPageEdit(TimelineEntity timelineEntity) {

		SQLiteDatabase db = con.getWritableDatabase();
		ContentValues cValues = new ContentValues();
		setContentValuesPageEdit(cValues, timelineEntity);
		// The row is found by account and disp_no, not by tldefineid, so disp_no selects the row
		// here and cannot be changed by this call.
		String where = TimelineSchema.ACCOUNT_ID + " = " + timelineEntity.account_id + " AND "
				+ TimelineSchema.DISP_NO + " = " + timelineEntity.disp_no;

		db.update(TimelineSchema.TABLE_NAME, cValues, where, null);

	}

	public void updateProcessForPageSort(int account_id, int fromNo, int toNo) {

		SQLiteDatabase db = con.getWritableDatabase();

		// The list is in disp_no order. fromNo and toNo are list positions, each from 0 to size -
		// 1.
		ArrayList<TimelineEntity> timelineEntityList = findByAccountId(account_id);
		TimelineEntity timelineEntity = timelineEntityList.get(fromNo);
		// remove(int) removes by index. Removing first shifts later items down, so toNo counts
		// positions in the shortened list.
		timelineEntityList.remove(fromNo);
		timelineEntityList.add(toNo, timelineEntity);
		// For example, A, B, C, D moved from 0 to 2 gives B, C, A, D with disp_no 0, 1, 2, 3.
		for(int iFor = 0; iFor < timelineEntityList.size(); iFor++) {
			timelineEntityList.get(iFor).disp_no = iFor;
		}
		// All of the account's rows are deleted and inserted again in the new order. They get new
		// tldefineid values that follow that order, so a later replceDispNo keeps it.
		deleteByAccountIdProcess(db, account_id);
		insert(timelineEntityList);

	}

}
