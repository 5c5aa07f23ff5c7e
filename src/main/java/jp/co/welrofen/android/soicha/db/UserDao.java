/*
 * Stores user profile records in an SQLite table named USER and reads them back, turning entity
 * fields into ContentValues and cursor rows into entities. A shared static DBConnection supplies
 * the database, and the column position constants index both the COLUMNS array and every cursor
 * the queries return. Single-row and list writes run directly on the caller's thread, each row on
 * its own. The two batch methods instead start background tasks that write a whole list inside one
 * transaction. Table and index creation happen in the static onCreate, which the connection class
 * is expected to call when the database is first built.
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

public class UserDao {
	/**
	 * Shared by every UserDao, so the first constructor's context decides which connection all
	 * instances use.
	 */
	private static DBConnection con = null;

	/**
	 * Order matters: this array is passed as the query projection, so each COL_ constant below
	 * must equal its name's position here, and the column names in DDL_CREATE_TABLE follow the
	 * same order.
	 */
	private static String[] COLUMNS = new String[] {
		"userid",
		"id",
		"name",
		"screen_name",
		"location",
		"description",
		"profile_image_url",
		"url",
		"protected",
		"followers_count",
		"profile_background_color",
		"profile_text_color",
		"profile_link_color",
		"profile_sidebar_fill_color",
		"profile_sidebar_border_color",
		"friends_count",
		"created_at",
		"favourites_count",
		"utc_offset",
		"time_zone",
		"profile_background_image_url",
		"profile_background_tile",
		"statuses_count",
		"notifications",
		"verified",
		"following",
		"geo_enabled",
		"contributors_enabled",
		"follow_request_sent",
		"listed_count",
		"show_all_inline_media",
		"is_translator",
		"account_id",
	};

	/**
	 * The position of each column in COLUMNS and in the cursor rows. For example, COL_SCREEN_NAME
	 * = 3 reads "screen_name" because it is the fourth entry.
	 */
	private final int COL_USERID = 0;
	private final int COL_ID = 1;
	private final int COL_NAME = 2;
	private final int COL_SCREEN_NAME = 3;
	private final int COL_LOCATION = 4;
	private final int COL_DESCRIPTION = 5;
	private final int COL_PROFILE_IMAGE_URL = 6;
	private final int COL_URL = 7;
	private final int COL_PROTECTED_SOICHA = 8;
	private final int COL_FOLLOWERS_COUNT = 9;
	private final int COL_PROFILE_BACKGROUND_COLOR = 10;
	private final int COL_PROFILE_TEXT_COLOR = 11;
	private final int COL_PROFILE_LINK_COLOR = 12;
	private final int COL_PROFILE_SIDEBAR_FILL_COLOR = 13;
	private final int COL_PROFILE_SIDEBAR_BORDER_COLOR = 14;
	private final int COL_FRIENDS_COUNT = 15;
	private final int COL_CREATED_AT = 16;
	private final int COL_FAVOURITES_COUNT = 17;
	private final int COL_UTC_OFFSET = 18;
	private final int COL_TIME_ZONE = 19;
	private final int COL_PROFILE_BACKGROUND_IMAGE_URL = 20;
	private final int COL_PROFILE_BACKGROUND_TILE = 21;
	private final int COL_STATUSES_COUNT = 22;
	private final int COL_NOTIFICATIONS = 23;
	private final int COL_VERIFIED = 24;
	private final int COL_FOLLOWING = 25;
	private final int COL_GEO_ENABLED = 26;
	private final int COL_CONTRIBUTORS_ENABLED = 27;
	private final int COL_FOLLOW_REQUEST_SENT = 28;
	private final int COL_LISTED_COUNT = 29;
	private final int COL_SHOW_ALL_INLINE_MEDIA = 30;
	private final int COL_IS_TRANSLATOR = 31;
	private final int COL_ACCOUNT_ID = 32;

	/**
	 * userid is an autoincrement INTEGER PRIMARY KEY, so an insert that leaves it null gets the
	 * next rowid. Booleans are stored as 0/1 integers, and created_at, although declared text,
	 * receives epoch milliseconds.
	 */
	private static final String DDL_CREATE_TABLE =
		"create table USER (" +
			"userid integer primary key autoincrement, " +
			"id integer, " +
			"name text, " +
			"screen_name text, " +
			"location text, " +
			"description text, " +
			"profile_image_url text, " +
			"url text, " +
			"protected integer, " +
			"followers_count integer, " +
			"profile_background_color text, " +
			"profile_text_color text, " +
			"profile_link_color text, " +
			"profile_sidebar_fill_color text, " +
			"profile_sidebar_border_color text, " +
			"friends_count integer, " +
			"created_at text, " +
			"favourites_count integer, " +
			"utc_offset integer, " +
			"time_zone text, " +
			"profile_background_image_url text, " +
			"profile_background_tile integer, " +
			"statuses_count integer, " +
			"notifications integer, " +
			"verified integer, " +
			"following integer, " +
			"geo_enabled integer, " +
			"contributors_enabled integer, " +
			"follow_request_sent integer, " +
			"listed_count integer, " +
			"show_all_inline_media integer, " +
			"is_translator integer, " +
			"account_id integer" +
		") ";

	/**
	 * The connection is only fetched while the static field is still null. Later instances reuse
	 * it, whatever context they pass.
	 */
	public UserDao(Context context){
		if(con == null){
			con = DBConnection.getInstance(context);
		}
	}

	/**
	 * Creates the table and then its indexes. The indexes must come after the table, because an
	 * index on a missing table fails.
	 */
	static void onCreate(SQLiteDatabase db) {
		Log.d("Soicha", DDL_CREATE_TABLE);
		db.execSQL(DDL_CREATE_TABLE);
		Log.d("Soicha", "Success");

		// Makes (id, account_id) unique, so one user id can appear once per account. This is the
		// conflict that the replace paths resolve by swapping the old row for the new one.
		db.execSQL("create unique index idx_uniq_user_id_account_id ON USER(id,account_id)");

		// Supports lookups by screen name within an account.
		db.execSQL("create index idx_user_screen_name_account_id ON USER(screen_name,account_id)");
	}

	/**
	 * Only logs when the versions differ. No schema change is made, so an existing table keeps its
	 * old layout.
	 */
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion != oldVersion){
			Log.e("Soicha", "Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	static public void onDrop(SQLiteDatabase db){
		db.execSQL("DROP TABLE USER");
	}

	/**
	 * Copies every field of the entity into values under its column name. The same ContentValues
	 * can be reused across entities, because each key is either overwritten or removed on each
	 * call.
	 */
	private void setContentValues(ContentValues values, UserEntity entity){
		values.put(COLUMNS[COL_USERID], entity.userid);
		values.put(COLUMNS[COL_ID], entity.id);
		values.put(COLUMNS[COL_NAME], entity.name);
		values.put(COLUMNS[COL_SCREEN_NAME], entity.screen_name);
		values.put(COLUMNS[COL_LOCATION], entity.location);
		values.put(COLUMNS[COL_DESCRIPTION], entity.description);
		// A null URL removes the key rather than leaving a previous entity's URL in a reused
		// ContentValues, so the column ends up NULL on insert.
		if(entity.profile_image_url != null){
			values.put(COLUMNS[COL_PROFILE_IMAGE_URL], entity.profile_image_url);
		} else {
			values.remove(COLUMNS[COL_PROFILE_IMAGE_URL]);
		}
		if(entity.url != null){
			values.put(COLUMNS[COL_URL], entity.url);
		} else {
			values.remove(COLUMNS[COL_URL]);
		}

		//boolean -> int
		values.put(COLUMNS[COL_PROTECTED_SOICHA], contentValue(entity.protected_soicha));

		// Numeric fields go in as they are. created_at is read through getTime on the line above,
		// so it must not be null.
		values.put(COLUMNS[COL_FOLLOWERS_COUNT], entity.followers_count);
		values.put(COLUMNS[COL_PROFILE_BACKGROUND_COLOR], entity.profile_background_color);
		values.put(COLUMNS[COL_PROFILE_TEXT_COLOR], entity.profile_text_color);
		values.put(COLUMNS[COL_PROFILE_LINK_COLOR], entity.profile_link_color);
		values.put(COLUMNS[COL_PROFILE_SIDEBAR_FILL_COLOR], entity.profile_sidebar_fill_color);
		values.put(COLUMNS[COL_PROFILE_SIDEBAR_BORDER_COLOR], entity.profile_sidebar_border_color);

		values.put(COLUMNS[COL_FRIENDS_COUNT], entity.friends_count);

		//Date -> long
		values.put(COLUMNS[COL_CREATED_AT], contentValue(entity.created_at));

		values.put(COLUMNS[COL_FAVOURITES_COUNT], entity.favourites_count);
		values.put(COLUMNS[COL_UTC_OFFSET], entity.utc_offset);
		values.put(COLUMNS[COL_TIME_ZONE], entity.time_zone);
		values.put(COLUMNS[COL_PROFILE_BACKGROUND_IMAGE_URL], entity.profile_background_image_url);

		//boolean -> int
		values.put(COLUMNS[COL_PROFILE_BACKGROUND_TILE], contentValue(entity.profile_background_tile));

		values.put(COLUMNS[COL_STATUSES_COUNT], entity.statuses_count);

		//boolean -> int
		values.put(COLUMNS[COL_NOTIFICATIONS], contentValue(entity.notifications));
		values.put(COLUMNS[COL_VERIFIED], contentValue(entity.verified));
		values.put(COLUMNS[COL_FOLLOWING], contentValue(entity.following));
		values.put(COLUMNS[COL_GEO_ENABLED], contentValue(entity.geo_enabled));
		values.put(COLUMNS[COL_CONTRIBUTORS_ENABLED], contentValue(entity.contributors_enabled));
		values.put(COLUMNS[COL_FOLLOW_REQUEST_SENT], contentValue(entity.follow_request_sent));
		values.put(COLUMNS[COL_LISTED_COUNT], entity.listed_count);
		values.put(COLUMNS[COL_SHOW_ALL_INLINE_MEDIA], contentValue(entity.show_all_inline_media));
		values.put(COLUMNS[COL_IS_TRANSLATOR], contentValue(entity.is_translator));
		values.put(COLUMNS[COL_ACCOUNT_ID], entity.account_id);
	}

	/**
	 * Turns a Date into epoch milliseconds for storage. For example, the epoch itself gives 0.
	 */
	private long contentValue(Date value){
		return value.getTime();
	}

	@SuppressWarnings("unused")
	private String contentValue(URL value){
		return value.toString();
	}

	/**
	 * Stores booleans as SQLite integers: true gives 1 and false gives 0.
	 */
	private int contentValue(boolean value){
		return value ? 1 : 0;
	}


	/**
	 * Reverses contentValue(Date). A stored 0 becomes the epoch instant, which is also what a NULL
	 * created_at reads back as, because getLong returns 0 for NULL.
	 */
	private Date contentToDate(long value){
		return new Date(value);
	}

	/**
	 * Returns null instead of throwing when the text is not a well-formed URL.
	 */
	@SuppressWarnings("unused")
	private URL contentToURL(String value){
		URL url = null;
		try {
			url = new URL(value);
		} catch (MalformedURLException e) {
			//NOP
		}
		return url;
	}

	/**
	 * Any non-zero integer counts as true, so 1 or any other non-zero value reads back as true.
	 */
	private boolean contentToBoolean(int value){
		return value != 0;
	}

	/**
	 * Reads only the first row of the cursor. When the cursor is empty, it returns a new
	 * UserEntity with no fields set rather than null.
	 */
	private UserEntity getCursorData(Cursor cursor){
		UserEntity entity = new UserEntity();
		if(cursor.moveToFirst()){
			entity.userid = cursor.getLong(COL_USERID);
			entity.id = cursor.getLong(COL_ID);
			entity.name = cursor.getString(COL_NAME);
			entity.screen_name = cursor.getString(COL_SCREEN_NAME);
			entity.location = cursor.getString(COL_LOCATION);
			entity.description = cursor.getString(COL_DESCRIPTION);
			entity.profile_image_url = cursor.getString(COL_PROFILE_IMAGE_URL);
			entity.url = cursor.getString(COL_URL);

			entity.protected_soicha = contentToBoolean(cursor.getInt(COL_PROTECTED_SOICHA));

			entity.followers_count = cursor.getInt(COL_FOLLOWERS_COUNT);
			entity.profile_background_color = cursor.getString(COL_PROFILE_BACKGROUND_COLOR);
			entity.profile_text_color = cursor.getString(COL_PROFILE_TEXT_COLOR);
			entity.profile_link_color = cursor.getString(COL_PROFILE_LINK_COLOR);
			entity.profile_sidebar_fill_color = cursor.getString(COL_PROFILE_SIDEBAR_FILL_COLOR);
			entity.profile_sidebar_border_color = cursor.getString(COL_PROFILE_SIDEBAR_BORDER_COLOR);
			entity.friends_count = cursor.getInt(COL_FRIENDS_COUNT);
			// This works because SQLite converts the text-affinity value holding milliseconds back
			// into a long.
			entity.created_at = contentToDate(cursor.getLong(COL_CREATED_AT));
			entity.favourites_count = cursor.getInt(COL_FAVOURITES_COUNT);
			entity.utc_offset = cursor.getInt(COL_UTC_OFFSET);
			entity.time_zone = cursor.getString(COL_TIME_ZONE);
			entity.profile_background_image_url = cursor.getString(COL_PROFILE_BACKGROUND_IMAGE_URL);

			entity.profile_background_tile = contentToBoolean(cursor.getInt(COL_PROFILE_BACKGROUND_TILE));

			entity.statuses_count = cursor.getInt(COL_STATUSES_COUNT);

			entity.notifications = contentToBoolean(cursor.getInt(COL_NOTIFICATIONS));
			entity.verified = contentToBoolean(cursor.getInt(COL_VERIFIED));
			entity.following = contentToBoolean(cursor.getInt(COL_FOLLOWING));
			entity.geo_enabled = contentToBoolean(cursor.getInt(COL_GEO_ENABLED));
			entity.contributors_enabled = contentToBoolean(cursor.getInt(COL_CONTRIBUTORS_ENABLED));
			entity.follow_request_sent = contentToBoolean(cursor.getInt(COL_FOLLOW_REQUEST_SENT));
			entity.listed_count = cursor.getInt(COL_LISTED_COUNT);
			entity.show_all_inline_media = contentToBoolean(cursor.getInt(COL_SHOW_ALL_INLINE_MEDIA));
			entity.is_translator = contentToBoolean(cursor.getInt(COL_IS_TRANSLATOR));
			entity.account_id = cursor.getInt(COL_ACCOUNT_ID);
		}
		return entity;
	}

	/**
	 * Builds one entity per row in cursor order, with the same field mapping as getCursorData. An
	 * empty cursor gives an empty list, never null.
	 */
	private ArrayList<UserEntity> getCursorDataList(Cursor cursor){
		ArrayList<UserEntity> entityList = new ArrayList<UserEntity>();
		if(cursor.moveToFirst()){
			do {
				UserEntity entity = new UserEntity();
				entity.userid = cursor.getLong(COL_USERID);
				entity.id = cursor.getLong(COL_ID);
				entity.name = cursor.getString(COL_NAME);
				entity.screen_name = cursor.getString(COL_SCREEN_NAME);
				entity.location = cursor.getString(COL_LOCATION);
				entity.description = cursor.getString(COL_DESCRIPTION);
				entity.profile_image_url = cursor.getString(COL_PROFILE_IMAGE_URL);
				entity.url = cursor.getString(COL_URL);

				entity.protected_soicha = contentToBoolean(cursor.getInt(COL_PROTECTED_SOICHA));

				entity.followers_count = cursor.getInt(COL_FOLLOWERS_COUNT);
				entity.profile_background_color = cursor.getString(COL_PROFILE_BACKGROUND_COLOR);
				entity.profile_text_color = cursor.getString(COL_PROFILE_TEXT_COLOR);
				entity.profile_link_color = cursor.getString(COL_PROFILE_LINK_COLOR);
				entity.profile_sidebar_fill_color = cursor.getString(COL_PROFILE_SIDEBAR_FILL_COLOR);
				entity.profile_sidebar_border_color = cursor.getString(COL_PROFILE_SIDEBAR_BORDER_COLOR);
				entity.friends_count = cursor.getInt(COL_FRIENDS_COUNT);
				entity.created_at = contentToDate(cursor.getLong(COL_CREATED_AT));
				entity.favourites_count = cursor.getInt(COL_FAVOURITES_COUNT);
				entity.utc_offset = cursor.getInt(COL_UTC_OFFSET);
				entity.time_zone = cursor.getString(COL_TIME_ZONE);
				entity.profile_background_image_url = cursor.getString(COL_PROFILE_BACKGROUND_IMAGE_URL);

				entity.profile_background_tile = contentToBoolean(cursor.getInt(COL_PROFILE_BACKGROUND_TILE));

				entity.statuses_count = cursor.getInt(COL_STATUSES_COUNT);

				entity.notifications = contentToBoolean(cursor.getInt(COL_NOTIFICATIONS));
				entity.verified = contentToBoolean(cursor.getInt(COL_VERIFIED));
				entity.following = contentToBoolean(cursor.getInt(COL_FOLLOWING));
				entity.geo_enabled = contentToBoolean(cursor.getInt(COL_GEO_ENABLED));
				entity.contributors_enabled = contentToBoolean(cursor.getInt(COL_CONTRIBUTORS_ENABLED));
				entity.follow_request_sent = contentToBoolean(cursor.getInt(COL_FOLLOW_REQUEST_SENT));
				entity.listed_count = cursor.getInt(COL_LISTED_COUNT);
				entity.show_all_inline_media = contentToBoolean(cursor.getInt(COL_SHOW_ALL_INLINE_MEDIA));
				entity.is_translator = contentToBoolean(cursor.getInt(COL_IS_TRANSLATOR));
				entity.account_id = cursor.getInt(COL_ACCOUNT_ID);

				entityList.add(entity);
			} while (cursor.moveToNext());
		}
		return entityList;
	}

	/**
	 * Matches on id rather than on the userid key, and ignores account_id. If the same id is
	 * stored under several accounts, only the first row the query returns is used.
	 */
	public UserEntity findById(long id){
		UserEntity entity = null;

		SQLiteDatabase db = con.getReadableDatabase();
		String where = COLUMNS[COL_ID] + " = " + "?";
		String[] whereArgs = { String.valueOf(id) };
		// COLUMNS is the projection, so the cursor's column positions line up with the COL_
		// constants.
		Cursor cursor = db.query("USER", COLUMNS, where, whereArgs, null, null, null);

		entity = getCursorData(cursor);

		cursor.close();

		return entity;
	}

	/**
	 * Returns every stored user for the account, or an empty list when there are none.
	 */
	public ArrayList<UserEntity> findByAccountId(int account_id){
		ArrayList<UserEntity> entityList;

		SQLiteDatabase db = con.getReadableDatabase();
		String where = COLUMNS[COL_ACCOUNT_ID] + " = " + "?";
		String[] whereArgs = { String.valueOf(account_id) };
		Cursor cursor = db.query("USER", COLUMNS, where, whereArgs, null, null, null);

		entityList = getCursorDataList(cursor);

		cursor.close();

		return entityList;
	}

	//Replaces
	public void replace(UserEntity entity){
		SQLiteDatabase db = con.getWritableDatabase();
		replaceProcess(db, entity);
	}
	/**
	 * Each entity is replaced on its own, with no surrounding transaction, so a failure partway
	 * leaves the earlier rows written.
	 */
	public void replace(ArrayList<UserEntity> entityList){
		SQLiteDatabase db = con.getWritableDatabase();
		for(UserEntity entity : entityList){
			replaceProcess(db, entity);
		}
	}

	//Deletes
	public void delete(long userid) {
		SQLiteDatabase db = con.getWritableDatabase();
		deleteProcess(db, userid);
	}
	/**
	 * Deletes by the local userid key, one statement per entry. Ids with no matching row are
	 * simply skipped.
	 */
	public void delete(ArrayList<Long> useridList) {
		SQLiteDatabase db = con.getWritableDatabase();
		for(Long userid : useridList){
			deleteProcess(db, userid);
		}
	}

	//Inserts
	public void insert(UserEntity entity){
		SQLiteDatabase db = con.getWritableDatabase();
		insertProcess(db, entity);
	}
	/**
	 * Each row is inserted separately, without a transaction. A duplicate (id, account_id) pair
	 * fails only that row.
	 */
	public void insert(ArrayList<UserEntity> entityList){
		SQLiteDatabase db = con.getWritableDatabase();
		for(UserEntity entity : entityList){
			insertProcess(db, entity);
		}
	}

	/**
	 * userid is part of values here. A non-null userid replaces the row with that key, and a null
	 * one lets SQLite assign a new key.
	 */
	private void replaceProcess(SQLiteDatabase db, UserEntity entity){
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		try{
			// replaceOrThrow throws on failure, so the catch logs it and the caller's loop moves
			// on to the next entity.
			db.replaceOrThrow("USER", null, values);
		} catch(SQLException e){
			Log.e("Soicha", "SQL ERROR REPLACE" + e.toString());
			e.printStackTrace();
		}
	}

	private void deleteProcess(SQLiteDatabase db, long userid){
		String where = COLUMNS[COL_USERID] + " = ?";
		String[] whereArgs = { String.valueOf(userid) };
		db.delete("USER", where, whereArgs);
	}

	/**
	 * Public, and it takes the database from its caller, so it can run inside a caller's own
	 * transaction. It removes all users stored for one account.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int accountId) {
		String where = COLUMNS[COL_ACCOUNT_ID] + " = ?";
		String[] whereArgs = { String.valueOf(accountId) };
		db.delete("USER", where, whereArgs);
	}

	/**
	 * Goes through setContentValues, so a non-null userid is inserted as the explicit key.
	 */
	private void insertProcess(SQLiteDatabase db, UserEntity entity){
		ContentValues values = new ContentValues();
		setContentValues(values, entity);
		try{
			db.insert("USER", null, values);
		} catch(SQLException e){
			Log.e("Soicha", "SQL ERROR INSERT" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Hands the list to a task whose doInBackground inserts the whole batch in one transaction.
	 */
	public void insertUserEntity(ArrayList<UserEntity> entityList){
		InsertUserEntity insertTask = new InsertUserEntity(entityList);
		insertTask.execute();
	}

	/**
	 * Hands the list to a task whose doInBackground replaces the batch in one transaction,
	 * skipping entities already stored under their userid.
	 */
	public void replaceUserEntity(ArrayList<UserEntity> entityList){
		ReplaceUserEntity replaceTask = new ReplaceUserEntity(entityList);
		replaceTask.execute();
	}

	/**
	 * One ContentValues is reused for every entity, which setContentValues allows. An SQLException
	 * skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
	 */
	private void insertProcessTransaction(SQLiteDatabase db, ArrayList<UserEntity> entityList){
		try{
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for(UserEntity entity : entityList){
					setContentValues(values, entity);
					db.insert("USER", null, values);
				}
			    db.setTransactionSuccessful();

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
			    // Runs even after a non-SQL exception. Without a successful mark, the transaction
			    // ends as a rollback, and the outer catch then logs the error.
			    db.endTransaction();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes only entities whose userid has no row yet. The key is dropped before each replace, so
	 * the unique (id, account_id) index decides which existing row, if any, is replaced.
	 */
	private void replaceProcessTransaction(SQLiteDatabase db, ArrayList<UserEntity> entityList){
		try{
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for(UserEntity entity : entityList){
					// For example, an entity with userid 7 is skipped when row 7 exists. An entity
					// with a null userid is never skipped, because "userid = null" matches no row.
					if(checkExist(db, entity)) continue;
					setContentValues(values, entity);
					// The key is removed after setContentValues has put it, so SQLite assigns a
					// fresh userid. A row replaced through the (id, account_id) conflict therefore
					// gets a new key.
					values.remove(COLUMNS[COL_USERID]);
					db.replace("USER", null, values);
				}
			    db.setTransactionSuccessful();

			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
			    db.endTransaction();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Queries by userid and reports whether getCursorData filled the entity from a row. An empty
	 * cursor leaves userid as a new UserEntity starts it, which this check treats as absent when
	 * that is null.
	 */
	private boolean checkExist(SQLiteDatabase db, UserEntity entity){
		UserEntity check;
		boolean existFlg = false;
		// select * returns columns in table definition order, which matches the COL_ positions
		// that getCursorData reads.
		final String sql = "select * from USER"
			+ " where " + COLUMNS[COL_USERID] + " = " + entity.userid + ";";

		Cursor cursor = db.rawQuery(sql, null);

		check = getCursorData(cursor);

		if(check.userid != null) existFlg = true;

		cursor.close();
		return existFlg;
	}


	/**
	 * Holds the list given at construction. Its background work opens the writable database and
	 * runs the transactional insert.
	 */
	private class InsertUserEntity extends LimitedAsyncTask<Void, Void, Void>{
		ArrayList<UserEntity> entityList;

		public InsertUserEntity(ArrayList<UserEntity> entityList){
			this.entityList = entityList;
		}

		/**
		 * Any exception from the transaction is printed here, so the task always finishes and
		 * onPostExecute only logs.
		 */
		@Override
		public Void doInBackground(Void... params) {
			try{
				SQLiteDatabase db = con.getWritableDatabase();
				insertProcessTransaction(db, entityList);
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			Log.d("Soicha", "user entity insert end" + new Date().toGMTString());
		}
	}

	/**
	 * Same shape as InsertUserEntity, but runs the transactional replace that skips rows already
	 * stored by userid.
	 */
	private class ReplaceUserEntity extends LimitedAsyncTask<Void, Void, Void>{
		ArrayList<UserEntity> entityList;

		public ReplaceUserEntity(ArrayList<UserEntity> entityList){
			this.entityList = entityList;
		}

		/**
		 * Exceptions are caught and printed, so a failed batch ends the same way as a successful
		 * one, with only the completion log.
		 */
		@Override
		public Void doInBackground(Void... params) {
			try{
				SQLiteDatabase db = con.getWritableDatabase();
				replaceProcessTransaction(db, entityList);
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			Log.d("Soicha", "user entity replace end" + new Date().toGMTString());
		}
	}

}
