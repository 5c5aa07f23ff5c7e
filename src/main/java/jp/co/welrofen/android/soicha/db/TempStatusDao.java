/*
 * Stores status rows in the TEMP_STATUS_V3 SQLite table and converts them to and from StatusEntity
 * objects. Every instance shares one static DBConnection, which is set by the first constructor
 * call, while onCreate and onUpgrade are handed the SQLiteDatabase directly. Writes go through
 * setContentValues, which turns booleans into 0 or 1, dates into millisecond counts and URLs into
 * strings. Reads come back through getCursorData, which applies the reverse conversions by column
 * position. The single and list forms of replace, insert and delete run on the caller's thread,
 * while insertStatusEntity, insertStatusEntityForService and updateStatusEntityReadMark hand a
 * whole list to a background task or thread that wraps it in one transaction.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import jp.co.welrofen.android.util.LimitedAsyncTask;

/**
 * TEMP_STATUS_V3テーブル
 */
public class TempStatusDao {

	/** コネクション */
	private static DBConnection con = null;

	/** 抽出カラム順番 */
	private final int COL_STATUS_ID = 0;
	/**
	 * Each COL_ index is the position of the matching name in COLUMNS and in the create table SQL,
	 * which lets getCursorData read by position. Reordering either array or the table breaks every
	 * read.
	 */
	private final int COL_CREATED_AT = 1;
	private final int COL_ID = 2;
	private final int COL_TEXT = 3;
	private final int COL_SOURCE = 4;
	private final int COL_TRUNCATED = 5;
	private final int COL_IN_REPLY_TO_STATUS_ID = 6;
	private final int COL_IN_REPLY_TO_USER_ID = 7;
	private final int COL_FAVORITED = 8;
	private final int COL_IN_REPLY_TO_SCREEN_NAME = 9;
	private final int COL_ACCOUNT_ID = 10;
	private final int COL_USER_ID = 11;
	private final int COL_READMARK = 12;
	private final int COL_RETWEET_ID = 13;
	private final int COL_RETWEET_USER_ID = 14;
	private final int COL_RETWEET_SCREEN_NAME = 15;
	private final int COL_RETWEET_NAME = 16;
	private final int COL_RETWEET_PROFILE_IMAGE_URL = 17;
	private final int COL_LATITUDE = 18;
	private final int COL_LONGTITUDE = 19;
	private final int COL_ENTITIES = 20;
	private final int COL_ORG_TEXT = 21;
	private final int COL_SCREEN_NAME = 22;
	private final int COL_NAME = 23;
	private final int COL_IS_PROTECTED = 24;
	private final int COL_PROFILE_IMAGE_URL = 25;

	/** DB CreateTable SQL */
	private static final String DDL_CREATE_TABLE =
		"create table " + TempStatusSchema.TABLE_NAME +
		" ("
		+ TempStatusSchema.STATUS_ID + " integer primary key "
		+ ", "
		+ TempStatusSchema.CREATED_AT + " text" 					//java.util.date
		+ ", "
		+ TempStatusSchema.ID + " integer"
		+ ", "
		+ TempStatusSchema.TEXT + " text"
		+ ", "
		+ TempStatusSchema.SOURCE + " text"
		+ ", "
		+ TempStatusSchema.TRUNCATED + " integer" 					//boolean
		+ ", "
		+ TempStatusSchema.IN_REPLY_TO_STATUS_ID + " text"
		+ ", "
		+ TempStatusSchema.IN_REPLY_TO_USER_ID + " integer"
		+ ", "
		+ TempStatusSchema.FAVORITED + " integer"  					//boolean
		+ ", "
		+ TempStatusSchema.IN_REPLY_TO_SCREEN_NAME + " text"
		+ ", "
		+ TempStatusSchema.ACCOUNT_ID + " integer"
		+ ", "
		+ TempStatusSchema.USER_ID + " integer"
		+ ", "
		+ TempStatusSchema.READMARK + " integer" 					//boolean
		+ ", "
		+ TempStatusSchema.RETWEET_ID + " text"
		+ ", "
		+ TempStatusSchema.RETWEET_USER_ID + " integer"
		+ ", "
		+ TempStatusSchema.RETWEET_SCREEN_NAME + " text"
		+ ", "
		+ TempStatusSchema.RETWEET_NAME + " text"
		+ ", "
		+ TempStatusSchema.RETWEET_PROFILE_IMAGE_URL + " text"
		+ ", "
		+ TempStatusSchema.LATITUDE + " numeric"
		+ ", "
		+ TempStatusSchema.LONGTITUDE + " numeric"
		+ ", "
		+ TempStatusSchema.ENTITIES + " text"
		+ ", "
		+ TempStatusSchema.ORG_TEXT + " text"
		+ ", "
		+ TempStatusSchema.SCREEN_NAME + " text"
		+ ", "
		+ TempStatusSchema.NAME + " text"
		+ ", "
		+ TempStatusSchema.IS_PROTECTED + " integer"
		+ ", "
		+ TempStatusSchema.PROFILE_IMAGE_URL + " text"
		+ ")"
		;

	/** 抽出カラム All */
	private static String[] COLUMNS = {
		/* 0  */TempStatusSchema.STATUS_ID,
		/* 1  */TempStatusSchema.CREATED_AT,
		/* 2  */TempStatusSchema.ID,
		/* 3  */TempStatusSchema.TEXT,
		/* 4  */TempStatusSchema.SOURCE,
		/* 5  */TempStatusSchema.TRUNCATED,
		/* 6  */TempStatusSchema.IN_REPLY_TO_STATUS_ID,
		/* 7  */TempStatusSchema.IN_REPLY_TO_USER_ID,
		/* 8  */TempStatusSchema.FAVORITED,
		/* 9  */TempStatusSchema.IN_REPLY_TO_SCREEN_NAME,
		/* 10  */TempStatusSchema.ACCOUNT_ID,
		/* 11 */TempStatusSchema.USER_ID,
		/* 12 */TempStatusSchema.READMARK,
		/* 13 */TempStatusSchema.RETWEET_ID,
		/* 14 */TempStatusSchema.RETWEET_USER_ID,
		/* 15 */TempStatusSchema.RETWEET_SCREEN_NAME,
		/* 16 */TempStatusSchema.RETWEET_NAME,
		/* 17 */TempStatusSchema.RETWEET_PROFILE_IMAGE_URL,
		/* 18 */ TempStatusSchema.LATITUDE,
		/* 19 */ TempStatusSchema.LONGTITUDE,
		/* 20 */ TempStatusSchema.ENTITIES,
		/* 21 */ TempStatusSchema.ORG_TEXT,
		/* 22 */ TempStatusSchema.SCREEN_NAME,
		/* 23 */ TempStatusSchema.NAME,
		/* 24 */ TempStatusSchema.IS_PROTECTED,
		/* 25 */ TempStatusSchema.PROFILE_IMAGE_URL
	};

	/**
	 * コンストラクタ
	 *
	 */
	public TempStatusDao(Context cont) {
		// Connection
		if(null == con) {
			// The connection is static, so only the Context given to the first instance is used;
			// later instances reuse that connection.
			con = DBConnection.getInstance(cont);
		}
	}

	/**
	 * 初期化メソッド
	 *
	 * @param db
	 */
	static void onCreate(SQLiteDatabase db) {
		//table temp_status_v3 create
		db.execSQL(DDL_CREATE_TABLE);

		/** INDEX */
		db.execSQL("create unique index idx_uniq_temp_status_v3_id_account_id ON TEMP_STATUS_V3(ID,account_id)");
		// The unique index on (ID, account_id) lets replaceOrThrow overwrite a stored status for
		// the same account and makes a plain insert of the same pair fail. The same ID may still
		// be stored once for each account.
		db.execSQL("create index idx_temp_status_v3_user_id_account_id ON TEMP_STATUS_V3(user_id,account_id)");
		db.execSQL("create index idx_temp_status_v3_id_user_id_account_id ON TEMP_STATUS_V3(ID,user_id,account_id)");
	}

	/**
	 * DBバージョンアップ時メソッド
	 *
	 * @param db
	 */
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if(newVersion != oldVersion) {

			// Databases older than version 4 keep statuses in STATUS_V3; those rows are moved into
			// this table and that table is dropped.
			if(oldVersion < 4) {
				try{
					//v3 DB配下のdrop
					onCreate(db);
					// Copies only the 5000 newest rows by created_at. The select * needs STATUS_V3
					// to have the same columns in the same order as this table.
					db.execSQL("insert into TEMP_STATUS_V3 select * from STATUS_V3 ORDER BY created_at DESC LIMIT 5000");
					db.execSQL("drop table STATUS_V3");
				} catch(Exception e) {
					// If creating or copying fails, the new table is dropped and recreated empty,
					// and STATUS_V3 is then dropped without its rows being copied.
					db.execSQL("drop table if exists " + TempStatusSchema.TABLE_NAME);
					onCreate(db);
					db.execSQL("drop table STATUS_V3");
				}
			}

			// This is logged at error level for every version change, including after the
			// migration above has run.
			Log.e("Soicha",
					"Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	/**
	 * テーブルDROP
	 */
	public static void onDrop(SQLiteDatabase db) {
		//DROP TABLE SQL
		db.execSQL("DROP TABLE " + TempStatusSchema.TABLE_NAME);
	}

	/**
	 * Insert時のContentValues生成用メソッド
	 *
	 * @param values
	 * @param entity
	 */
	private static void setContentValues(ContentValues values, StatusEntity entity) {

		/* 0  */values.put(TempStatusSchema.STATUS_ID, entity.statusid);
		/* 1  */values.put(TempStatusSchema.CREATED_AT, contentValue(entity.created_at));
		/* 2  */values.put(TempStatusSchema.ID, entity.id);
		/* 3  */values.put(TempStatusSchema.TEXT, entity.text);
		/* 4  */values.put(TempStatusSchema.SOURCE, entity.source);
		/* 5  */values.put(TempStatusSchema.TRUNCATED, contentValue(entity.truncated));
		/* 6  */values.put(TempStatusSchema.IN_REPLY_TO_STATUS_ID, entity.in_reply_to_status_id);
		/* 7  */values.put(TempStatusSchema.IN_REPLY_TO_USER_ID, entity.in_reply_to_user_id);
		/* 8  */values.put(TempStatusSchema.FAVORITED, contentValue(entity.favorited));
		/* 9  */values.put(TempStatusSchema.IN_REPLY_TO_SCREEN_NAME, entity.in_reply_to_screen_name);
		/* 10  */values.put(TempStatusSchema.ACCOUNT_ID, entity.account_id);
		/* 11 */values.put(TempStatusSchema.USER_ID, entity.user_id);
		/* 12 */values.put(TempStatusSchema.READMARK, contentValue(entity.readmark));
		/* 13 */values.put(TempStatusSchema.RETWEET_ID, entity.retweet_id);
		/* 14 */values.put(TempStatusSchema.RETWEET_USER_ID, entity.retweet_user_id);
		/* 15 */values.put(TempStatusSchema.RETWEET_SCREEN_NAME, entity.retweet_screen_name);
		/* 16 */values.put(TempStatusSchema.RETWEET_NAME, entity.retweet_name);
		/* 17 */if(entity.retweet_profile_image_url != null) values.put(TempStatusSchema.RETWEET_PROFILE_IMAGE_URL, contentValue(entity.retweet_profile_image_url));
		              else values.remove(TempStatusSchema.RETWEET_PROFILE_IMAGE_URL);
		/* 18 */values.put(TempStatusSchema.LATITUDE, entity.latitude);
		/* 19 */values.put(TempStatusSchema.LONGTITUDE, entity.longitude);
		/* 20 */values.put(TempStatusSchema.ENTITIES, entity.entities);
		/* 21 */values.put(TempStatusSchema.ORG_TEXT, entity.org_text);
		/* 22 */values.put(TempStatusSchema.SCREEN_NAME, entity.screenName);
		/* 23 */values.put(TempStatusSchema.NAME, entity.name);
		/* 24 */values.put(TempStatusSchema.IS_PROTECTED, contentValue(entity.isProtected));
		/* 25 */if(entity.profile_image_url != null) values.put(TempStatusSchema.PROFILE_IMAGE_URL, contentValue(entity.profile_image_url));
		              else values.remove(TempStatusSchema.PROFILE_IMAGE_URL);
	}

	/**
	 * 値→INT変換メソッド(Boolean用)
	 *
	 * @param bl
	 * @return result
	 */
	private static int contentValue(final boolean bl) {
		// true is stored as 1 and false as 0 in the integer flag columns.
		int result = 0;
		if(bl) {
			result = 1;
		}
		return result;
	}

	/**
	 * 値→文字列変換メソッド(URL用)
	 *
	 * @param url
	 * @return result
	 */
	private static String contentValue(final URL url) {
		// The URL must not be null; setContentValues checks for null before it calls this.
		return url.toString();
	}

	/**
	 * 文字列→値変換メソッド(URL用)
	 *
	 * @param url
	 * @return result
	 */
	private static URL contentToURL(final String url) {
		URL result = null;
		try {
			// A string that is not a valid URL yields null instead of an exception, so a bad
			// stored value leaves the entity's URL field null.
			result = new URL(url);
		} catch(MalformedURLException e) {
			// 不正なURLはnullとして扱う
		}
		return result;
	}

	/**
	 * INT→値変換メソッド(Boolean用)
	 *
	 * @param in
	 * @return result
	 */
	private static boolean contentToBoolean(final int in) {
		// Any non-zero value reads as true, so a stored 2 or -1 also counts as set.
		boolean result = true;
		if(in == 0) {
			result = false;
		}
		return result;
	}

	/**
	 * 日付→INT化メソッド
	 *
	 * @param time
	 * @return result
	 */
	private static long contentValue(Date time) {
		// Dates are stored as milliseconds since the epoch and contentToDate reverses this; for
		// example, a Date at the epoch is stored as 0.
		return time.getTime();
	}

	/**
	 * INT→日付化メソッド
	 *
	 * @param time
	 * @return result
	 */
	private static Date contentToDate(long time) {
		return new Date(time);
	}

	/**
	 * Cursor→取得情報まとめメソッド
	 *
	 * @param cursor
	 * @return result
	 */
	private StatusEntity getCursorData(Cursor cursor) {
		// Only the first row of the cursor is read. If the cursor is empty, the new entity comes
		// back with no field taken from the table, and insertProcessTransaction relies on this to
		// tell whether a row exists. Values are read by COL_ position, so the cursor must list its
		// columns in COLUMNS order.
		StatusEntity se = new StatusEntity();
		if(cursor.moveToFirst()) {
			/* 0 */se.statusid = cursor.getLong(COL_STATUS_ID);
			/* 1 */se.created_at = contentToDate(cursor.getLong(COL_CREATED_AT));
			/* 2 */se.id = cursor.getLong(COL_ID);
			/* 3 */se.text = cursor.getString(COL_TEXT);
			/* 4 */se.source = cursor.getString(COL_SOURCE);
			/* 5 */se.truncated = contentToBoolean(cursor.getInt(COL_TRUNCATED));
			/* 6 */se.in_reply_to_status_id = cursor.getLong(COL_IN_REPLY_TO_STATUS_ID);
			/* 7 */se.in_reply_to_user_id = cursor.getLong(COL_IN_REPLY_TO_USER_ID);
			/* 8 */se.favorited = contentToBoolean(cursor.getInt(COL_FAVORITED));
			/* 9 */se.in_reply_to_screen_name = cursor.getString(COL_IN_REPLY_TO_SCREEN_NAME);
			/* 10  */se.account_id = cursor.getInt(COL_ACCOUNT_ID);
			/* 11 */se.user_id = cursor.getLong(COL_USER_ID);
			/* 12 */se.readmark = contentToBoolean(cursor.getInt(COL_READMARK));
			/* 13 */se.retweet_id = cursor.getLong(COL_RETWEET_ID);
			/* 14 */se.retweet_user_id = cursor.getLong(COL_RETWEET_USER_ID);
			/* 15 */se.retweet_screen_name = cursor.getString(COL_RETWEET_SCREEN_NAME);
			/* 16 */se.retweet_name = cursor.getString(COL_RETWEET_NAME);
			/* 17 */se.retweet_profile_image_url = contentToURL(cursor.getString(COL_RETWEET_PROFILE_IMAGE_URL));
			/* 18 */se.latitude = cursor.getDouble(COL_LATITUDE);
			/* 19 */se.longitude = cursor.getDouble(COL_LONGTITUDE);
			/* 20 */se.entities = cursor.getString(COL_ENTITIES);
			/* 21 */se.org_text = cursor.getString(COL_ORG_TEXT);
			/* 22 */se.screenName = cursor.getString(COL_SCREEN_NAME);
			/* 23 */se.name = cursor.getString(COL_NAME);
			/* 24 */se.isProtected = contentToBoolean(cursor.getInt(COL_IS_PROTECTED));
			/* 25 */se.profile_image_url = contentToURL(cursor.getString(COL_PROFILE_IMAGE_URL));
		}
		return se;
	}

	/**
	 * 対象STATUSをIDから取得するメソッド
	 *
	 * @return StatusEntity
	 */
	public StatusEntity findById(long sid) {

		//DB取得
		SQLiteDatabase db = con.getReadableDatabase();

		// The query matches on ID alone, so when the same ID is stored for several accounts,
		// whichever row the cursor yields first is returned.
		StringBuilder where = new StringBuilder();
		where.append(TempStatusSchema.ID).append(" = ?");
		String[] whereArgs = {String.valueOf(sid)};

		Cursor cursor = db.query(
						TempStatusSchema.TABLE_NAME,
						COLUMNS,
						where.toString(),
						whereArgs,
						null,
						null,
						null);

		//Cursor→取得情報まとめメソッド
		StatusEntity result = getCursorData(cursor);

		//Cursorを閉じる
		cursor.close();

		return result;
	}

	/**
	 * StatusEntity値のUpdate(replace)処理をするメソッド
	 *
	 * @param entity
	 */
	public void replace(StatusEntity entity) {

		// replaceOrThrow removes any row that clashes on statusid or on (ID, account_id) before it
		// inserts, and it throws SQLException on failure instead of returning -1.
		SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db, entity);

	}

	/**
	 * StatusEntity値(複数つまり、ArrayList)のUpdate(replace)処理をするメソッド
	 *
	 * @param entityList
	 */
	public void replace(ArrayList<StatusEntity> entityList) {

		// Each entity is written on its own with no transaction around the loop, so an exception
		// part way through leaves the earlier rows written.
		SQLiteDatabase db = con.getWritableDatabase();
		for(StatusEntity entity : entityList) {
			replaceProcess(db, entity);
		}

	}

	/**
	 * 対象IDのStatusEntityを削除するメソッド
	 *
	 * @param sid
	 */
	public void delete(long sid) {

		// deleteProcess matches on ID only, so the status is removed for every account that stored
		// it.
		SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db, sid);

	}

	/**
	 * 対象IDのStatusEntityを削除するメソッド
	 * (関連テーブルのステータスIDも削除)
	 *
	 * @param sid
	 */
	public void deleteStatusAndKey(long sid) {

		SQLiteDatabase db = con.getWritableDatabase();
		// These deletes run outside any transaction, so if one of the later calls fails, the rows
		// already deleted stay deleted.
		deleteProcess(db, sid);

		//関連テーブルのステータスIDも削除
		HomeDao.deleteProcessForStatusId(db, sid);
		MentionsDao.deleteProcessForStatusId(db, sid);
		ListsDao.deleteProcessForStatusId(db, sid);

	}

	/**
	 * 対象IDのStatusEntityを削除するメソッド(対象IDリストから)
	 *
	 * @param idList
	 */
	public void delete(ArrayList<Long> idList) {

		// Each ID is deleted in its own statement, with no transaction around the list.
		SQLiteDatabase db = con.getWritableDatabase();
		for(long id : idList) {
			deleteProcess(db, id);
		}

	}

	/**
	 * 対象STATUS情報をインサートするメソッド
	 *
	 * @param entity
	 */
	public void insert(StatusEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 instead of throwing when a row breaks the unique (ID,
		// account_id) index, so a duplicate is quietly not stored.
		insertProcess(db, entity);
	}

	/**
	 * 対象STATUS情報(ArrayList)をインサートするメソッド
	 *
	 * @param entityList
	 */
	public void insert(ArrayList<StatusEntity> entityList) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(StatusEntity entity : entityList) {
			insertProcess(db, entity);
		}
	}

	/**
	 * replace処理
	 *
	 * @param db
	 * @param entity
	 */
	private void replaceProcess(SQLiteDatabase db, StatusEntity entity) {

		//値格納用バリュー
		ContentValues values = new ContentValues();

		//値格納
		setContentValues(values, entity);

		// StatusEntity更新
		db.replaceOrThrow(TempStatusSchema.TABLE_NAME, null, values);

	}

	/**
	 * 対象アカウントIDのステータスを削除するメソッド
	 *
	 * @param db
	 * @param account_id
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int account_id) {

		//削除文字列設定
		StringBuilder where = new StringBuilder();
		where.append(TempStatusSchema.ACCOUNT_ID).append(" = ?");
		// Removes every status of the account. The caller supplies db, so this can run inside a
		// transaction that the caller holds.
		String[] whereArgs = {String.valueOf(account_id)};

		db.delete(TempStatusSchema.TABLE_NAME, where.toString(), whereArgs);
	}

	/**
	 * 対象IDのステータスを削除するメソッド
	 *
	 * @param db
	 * @param sid
	 */
	private void deleteProcess(SQLiteDatabase db, long sid) {

		//削除文字列設定
		StringBuilder where = new StringBuilder();
		where.append(TempStatusSchema.ID).append(" = ?");
		String[] whereArgs = {String.valueOf(sid)};

		db.delete(TempStatusSchema.TABLE_NAME, where.toString(), whereArgs);
	}

	/**
	 * 対象STATUS情報をインサートするメソッド
	 *
	 * @param db
	 * @param entity
	 */
	private static void insertProcess(SQLiteDatabase db, StatusEntity entity) {

		//値格納用バリュー
		ContentValues values = new ContentValues();

		//値格納
		setContentValues(values, entity);

		//キーに対し、値を加える
		db.insert(TempStatusSchema.TABLE_NAME, null, values);
	}

	/**
	 * 対象STATUS情報(ArrayList)をインサートするメソッド
	 *
	 * @param entityList
	 */
	public void insertStatusEntity(final ArrayList<StatusEntity> entityList) {
		// Returns once the task is started; the rows are written later, in one transaction, by
		// insertProcessTransaction.
		InsertStatusEntity insert = new InsertStatusEntity(entityList);
		insert.execute();
	}

	/**
	 * サービスから利用用のinsertメソッド
	 *
	 * @param entityList
	 */
	public void insertStatusEntityForService(final ArrayList<StatusEntity> entityList) {
		// A plain Thread is used here instead of the task class. Errors are only printed, so the
		// caller gets no sign that the insert failed.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SQLiteDatabase db = con.getWritableDatabase();
					insertProcessTransaction(db, entityList);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		});
		thread.start();
	}

	/**
	 * ステータス情報をインサートする（TRANSACTIONを利用）
	 *
	 * @param db
	 * @param entityList
	 */
	private void insertProcessTransaction(SQLiteDatabase db, final ArrayList<StatusEntity> entityList) {

		// インサート
		try {
			// All inserts share one transaction. If any step throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back every row added in this call.
			db.beginTransaction(); // トランザクション開始
			try {
				//値格納用バリュー
				ContentValues values = new ContentValues();

				// One values object serves every entity. setContentValues overwrites each key and
				// removes the two image URL keys when they are null, so no value from the previous
				// entity carries over.
				StringBuilder sql = null;
				for(StatusEntity entity : entityList) {

					//ステータスIDがあるかどうか
					sql = new StringBuilder();
					// Looks for a stored row with the same ID and account, which is the pair the
					// unique index covers. The result goes through getCursorData, which needs
					// select * to return the columns in table order.
					sql.append("select * from ").append(TempStatusSchema.TABLE_NAME).append(" where ")
						.append(TempStatusSchema.ID).append(" = ")
						.append(entity.id).append(" and ")
						.append(TempStatusSchema.ACCOUNT_ID).append(" = ")
						.append(entity.account_id)
						.append(";");

					//SELECT SQL実行
					Cursor cursor = db.rawQuery(sql.toString(), null);

					// Only statuses not yet stored are inserted, and stored rows are left as they
					// are, unlike with replace. For example, a list holding IDs 10 and 11, where
					// 10 is already stored for that account, adds only 11.
					if(getCursorData(cursor).statusid == null) {
						//値格納
						setContentValues(values, entity);

						//ステータスIDは自動採番させる
						values.remove(TempStatusSchema.STATUS_ID);

						//キーに対し、値を加える
						db.insert(TempStatusSchema.TABLE_NAME, null, values);

					}

					//Cursor処理
					cursor.close();

				}

				//TRANSACTION Success
				db.setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction(); // トランザクション終了
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * StatusEntityListをインサート
	 */
	private class InsertStatusEntity extends LimitedAsyncTask<Void, Void, Void> {
		/**
		 * The list is kept by reference and is read only when doInBackground runs.
		 */
		ArrayList<StatusEntity> entityList;

		/**
		 * コンストラクタ
		 *
		 * @param entityList
		 */
		public InsertStatusEntity(final ArrayList<StatusEntity> entityList) {
			this.entityList = entityList;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				SQLiteDatabase db = con.getWritableDatabase();
				insertProcessTransaction(db, entityList);
			} catch(Exception e) {
				// Exceptions are printed and not rethrown, so a failed insert reaches the caller
				// only as a stack trace.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Logs completion with the current GMT time; it does not report whether any rows were
			// written.
			Log.d("Soicha", "status entity insert end" + new Date().toGMTString());
		}

	}

	/**
	 * StatusEntityListに対する未読処理
	 *
	 */
	public void updateStatusEntityReadMark(final ArrayList<StatusEntity> entityList) {
		UpdateStatusEntityReadMark updateReadMark = new UpdateStatusEntityReadMark(entityList);
		// Returns at once; the readmark updates run later in the task.
		updateReadMark.execute();
	}

	/**
	 * 対象ステータスIDの未読処理メソッド(TRANSACTION版)
	 *
	 * @param db
	 * @param entityList
	 */
	private void updateReadMarkProcessTransaction(SQLiteDatabase db, ArrayList<StatusEntity> entityList) {

		//未読変更対象IDがあるかどうか
		StringBuilder where;
		String[] whereArgs;

		try {
			db.beginTransaction(); // トランザクション開始
			try {
				//値格納用バリュー
				ContentValues values = new ContentValues();

				//未読変更を実行
				for(StatusEntity entity : entityList) {

					// Sets readmark to 1. The same single-key values object is reused for every
					// entity.
					values.put(TempStatusSchema.READMARK, 1); // True
					where = new StringBuilder();
					where.append(TempStatusSchema.ID).append(" = ?");
					// Matches by ID only, so the flag is set for that status under every account.
					whereArgs = new String[]{String.valueOf(entity.id)};
					db.update(TempStatusSchema.TABLE_NAME, values, where.toString(), whereArgs);
				}

				// This is reached only if every update ran. Otherwise endTransaction rolls back
				// the whole batch.
				db.setTransactionSuccessful();
			} catch(SQLException e) {
				// Only SQLException is caught here. Any other exception still passes through
				// finally, which ends the transaction without success, and is then printed by the
				// outer catch.
				e.printStackTrace();
			} finally {
				db.endTransaction(); // トランザクション終了
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * StatusEntityListに対する未読処理を行う
	 */
	private class UpdateStatusEntityReadMark extends LimitedAsyncTask<Void, Void, Void> {
		ArrayList<StatusEntity> entityList;

		/**
		 * コンストラクタ
		 *
		 * @param entityList
		 */
		public UpdateStatusEntityReadMark(final ArrayList<StatusEntity> entityList) {
			this.entityList = entityList;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				SQLiteDatabase db = con.getWritableDatabase();
				updateReadMarkProcessTransaction(db, entityList);
			} catch(Exception e) {
				// Failures are printed only; no caller is told that the flags were not set.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Logs that the task ended, whether or not the update succeeded.
			Log.d("Soicha", "status entity update end" + new Date().toGMTString());
		}

	}

}
