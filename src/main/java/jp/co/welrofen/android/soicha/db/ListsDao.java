/*
 * Stores links between a status, an account and a named list in the LISTS table, and reads a
 * list's timeline by joining those links with the STATUS_V3 table. Every instance shares one
 * static DBConnection, which the first constructor call sets and which all instance methods and
 * the background insert task use. onCreate builds the table and a unique index on status id,
 * account id and list name. Single-row writes go through replaceProcess, insertProcess and
 * deleteProcess. insertListsEntity instead hands a batch to InsertListsEntity, which inserts it in
 * one transaction and skips entities that checkExist finds. Reads map the first cursor row to a
 * ListsEntity, or map every joined row to a TimelineElement and drop muted ones.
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
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.DateTimeUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;

/**
 * Soichaアプリケーション用ストレージアクセス Daoクラス(LISTS)
 *
 */
public class ListsDao {

	/**
	 * Static, so the connection outlives any single instance. The constructor fills it only while
	 * it is null, so the Context of the first ListsDao built is the one DBConnection.getInstance
	 * receives. Instance methods use it with no null check and rely on that construction having
	 * happened.
	 */
	private static DBConnection con;
	/**
	 * List用テーブルスキーマDDL
	 */
	private static final String DDL_CREATE_TABLE =
		"create table " + ListsScheme.TABLE_NAME + " "
		+ "(" + ListsScheme.LISTSID + " integer primary key autoincrement, "
		+ ListsScheme.STATUS_ID + " integer, "
		+ ListsScheme.ACCOUNT_ID + " integer, "
		+ ListsScheme.LIST_FULL_NAME + " text) ";

	/**
	 * Projection for findById. Its order defines positions 0 to 3 held in the COL_ fields below,
	 * so reordering it means renumbering them.
	 */
	private static String[] COLUMNS = {
		ListsScheme.LISTSID,
		ListsScheme.STATUS_ID,
		ListsScheme.ACCOUNT_ID,
		ListsScheme.LIST_FULL_NAME,
	};

	/**
	 * Cursor positions into COLUMNS, read by getCursorData. checkExist also uses them on a select
	 * * result, where they line up only because the table's columns were created in this same
	 * order.
	 */
	private final int COL_LISTSID = 0;
	private final int COL_STATUS_ID = 1;
	private final int COL_ACCOUNT_ID = 2;
	private final int COL_LIST_FULL_NAME = 3;

	/**
	* コンストラクタ
	*
	*/
	public ListsDao(Context context){
		// Later constructors keep the existing connection whatever Context they are given.
		if (con == null){
			con = DBConnection.getInstance(context);
		}
	}

	/**
	* テーブル作成処理
	*
	**/
	static void onCreate(SQLiteDatabase db) {
		//Lists保存用テーブル作成
		db.execSQL(DDL_CREATE_TABLE);
		// The index makes the status, account and list-name triple unique. replaceOrThrow then
		// swaps out an existing row with the same triple, and a plain insert of such a duplicate
		// is rejected rather than added as a second row.
		db.execSQL("create unique index idx_uniq_lists_status_id_account_id_list_full_name "
				+ "ON " + ListsScheme.TABLE_NAME
				+ "("
				+ ListsScheme.STATUS_ID + ","
				+ ListsScheme.ACCOUNT_ID + ","
				+ ListsScheme.LIST_FULL_NAME
				+ ")");
	}

	/**
	* テーブル更新処理
	*
	**/
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs on a version change; the table and its rows are left as they are.
		if (newVersion != oldVersion){
			Log.e("Soicha", "Not Implement Database upgrade scheme" + " (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	/**
	* テーブル削除処理
	*
	**/
	public static void onDrop(SQLiteDatabase db) {
		// Dropping the table also drops the unique index created in onCreate.
		db.execSQL("DROP TABLE " + ListsScheme.TABLE_NAME);
	}

	/**
	 * Copies all four fields, listsid included. A null listsid is stored as a null value, for
	 * which SQLite assigns the next key of the autoincrement column on insert.
	 */
	private void setContentValues(ContentValues values, ListsEntity entity) {
		values.put(ListsScheme.LISTSID, entity.listsid);
		values.put(ListsScheme.STATUS_ID, entity.status_id);
		values.put(ListsScheme.ACCOUNT_ID, entity.account_id);
		values.put(ListsScheme.LIST_FULL_NAME, entity.list_full_name);
	}

	/**
	 * Reads only the first row. On an empty cursor the entity comes back with listsid, status_id
	 * and list_full_name null and account_id 0, which is how findById signals no match and what
	 * checkExist tests for.
	 */
	private ListsEntity getCursorData(Cursor cursor) {
		ListsEntity entity = new ListsEntity();
		if(cursor.moveToFirst()){
			entity.listsid = cursor.getLong(COL_LISTSID);
			entity.status_id = cursor.getLong(COL_STATUS_ID);
			entity.account_id = cursor.getInt(COL_ACCOUNT_ID);
			entity.list_full_name = cursor.getString(COL_LIST_FULL_NAME);
		}
		return entity;
	}

	/**
	 * Positions follow the SELECT list of getListsTimelineElements: 0 ID, 1 user_id, 2 TEXT, 3
	 * created_at, 4 readmark, 5 source, 6 to 9 the retweet columns, 10 screen_name, 11 name, 12
	 * protected, 13 profile_image_url, 14 in_reply_to_status_id, 15 favorited, 16 latitude, 17
	 * longtitude, 18 org_text.
	 */
	private ArrayList<TimelineElement> getCursorElementList(Cursor cursor) {
		ArrayList<TimelineElement> elementList = new ArrayList<TimelineElement>();
		// now is taken once, so every element's date text is built against the same moment. time
		// is one Calendar, reset for each row.
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		if(cursor.moveToFirst()){
			do{
				TimelineElement element = new TimelineElement();
				element.messageid = cursor.getLong(0);
				//べた画像url付きの本文を設定する
				element.message = cursor.getString(2);
				// created_at is read as a long and passed to new Date(long), which treats it as
				// milliseconds since the epoch.
				time.setTime(contentToDate(cursor.getLong(3)));
				element.date = DateTimeUtil.buildDateString(time, now);
				element.alreadyReadFlg = cursor.getInt(4);
				element.source = cursor.getString(5);
				element.isProtected = contentToBoolean(cursor.getInt(12));
				element.in_reply_to_status_id = cursor.getLong(14);
				element.favorited =  contentToBoolean(cursor.getInt(15));
				// Latitude and longitude are stored as text and parsed here, so "35.68" gives
				// 35.68. Text that Double.valueOf cannot parse throws NumberFormatException, and
				// nothing in this method catches it.
				element.latitude = contentToDouble(cursor.getString(16));
				element.longitude = contentToDouble(cursor.getString(17));
				// Image URLs come from org_text when that column holds non-blank text, and
				// otherwise from the message. For example, an org_text of "  " fails the trim
				// test, so the message is used.
				String imgUrl = element.message;
				if(cursor.getString(18) != null && cursor.getString(18).trim().length() > 0){
					//元のツイート内容を元にURLを取得する
					imgUrl = cursor.getString(18);
				}
				element.imageUrlList = Image.createImageUrlList(imgUrl, element.latitude, element.longitude);
				//RTの場合
				if (SoichaUtil.isNotEmpty(cursor.getString(7)))
				{
					//RT主とRT先ユーザ情報の設定
					element.userid = cursor.getLong(6);
					// When retweet_screen_name (column 7) is non-empty, the row is shown as
					// columns 6 to 9 describe. The status's own user_id and screen_name (columns 1
					// and 10) then move into retweet_user_id and retweet_screen_name.
					element.screenName = cursor.getString(7);
					element.name = cursor.getString(8);
					element.profile_image_url = contentToURL(cursor.getString(9));
					element.retweet_user_id = cursor.getLong(1);
					element.retweet_screen_name = cursor.getString(10);
				}
				//通常のツイート
				else
				{
					//投稿したユーザ情報
					element.userid = cursor.getLong(1);
					// In this branch the retweet columns 6 to 9 are ignored, and the user fields
					// come from columns 1, 10, 11 and 13.
					element.screenName = cursor.getString(10);
					element.name = cursor.getString(11);
					// contentToURL gives null for a malformed address, so profile_image_url may be
					// null.
					element.profile_image_url = contentToURL(cursor.getString(13));
				}
				//ミュート対象でなければリストへの追加処理を行う
				if(!SoichaUtil.isMessageMutable(element.message, Soicha.self.account.userid, 7) && !SoichaUtil.isUserMutable(element.screenName, Soicha.self.account.userid, 7) && !SoichaUtil.isClientMutable(element.source, Soicha.self.account.userid, 7)){
					// Reached only when none of the three mute checks for the current account
					// matches the text, the screen name or the source. All three checks get 7 as
					// their last argument, where MentionsDao passes 2. Muted rows are dropped
					// after the SQL LIMIT, so the list can be shorter than loadsize.
					elementList.add(element);
				}
			}while(cursor.moveToNext());
		}
		return elementList;
	}

	//getLongで取得した値をDateに変換する
	private Date contentToDate(long date)
	{
	    return new Date(date);
	}
	//CursorからgetInt時のbooleanデータクラスへのキャスト
	private boolean contentToBoolean(int target)
	{
	    return (target != 0);
	}
	//CursorからgetStringしたURL文字列をURLクラスへのキャスト処理(不正な場合はnull)
	private URL contentToURL(String target)
	{
		URL url = null;
		try {
			url = new URL(target);
		} catch (MalformedURLException e) {
		}
	    // Any MalformedURLException is swallowed, and null is returned instead.
	    return url;
	}
	//CursorからgetStringした経度緯度文字列をdoubleクラスへのキャスト処理
	private double contentToDouble(String target)
	{
	    return Double.valueOf(target).doubleValue();
	}

	/**
	 * ID指定でのLIST取得
	 * @param listsid
	 * @return
	 */
	public ListsEntity findById(long listsid) {
		// The entity is returned even when no row has this id; its fields are then null, with
		// account_id 0.
		SQLiteDatabase db = con.getReadableDatabase();

		String where = ListsScheme.LISTSID + " = ?";
		String[] whereArgs = { String.valueOf(listsid) };

		Cursor cursor = db.query(ListsScheme.TABLE_NAME, COLUMNS, where, whereArgs, null, null, null);
		ListsEntity entity = getCursorData(cursor);

		cursor.close();

		return entity;
	}

	/**
	 * LIST表示用タイムライン取得
	 * @param account_id
	 * @param list_full_name
	 * @param loadsize
	 * @return
	 */
	public ArrayList<TimelineElement> getListsTimelineElements(int account_id, String list_full_name, int loadsize) {
		SQLiteDatabase db = con.getReadableDatabase();

		final StringBuilder sbQuery = new StringBuilder();
		// The order of these columns is the contract with getCursorElementList, which reads them
		// by position.
		sbQuery.append(" SELECT st.ID");
		sbQuery.append("       , st.user_id \t\t");
		sbQuery.append(", st.TEXT");
		sbQuery.append("       , st.created_at");
		sbQuery.append("       , st.readmark");
		sbQuery.append("       , st.source");
		sbQuery.append("       , st.retweet_user_id");
		sbQuery.append("       , st.retweet_screen_name");
		sbQuery.append("       , st.retweet_name");
		sbQuery.append("       , st.retweet_profile_image_url");
		sbQuery.append("       , st.screen_name");
		sbQuery.append("       , st.name");
		sbQuery.append("       , st.protected");
		sbQuery.append("       , st.profile_image_url");
		sbQuery.append("       , st.in_reply_to_status_id");
		sbQuery.append("       , st.favorited");
		sbQuery.append("       , st.latitude");
		sbQuery.append("       , st.longtitude");
		sbQuery.append("       , st.org_text ");
		sbQuery.append(" FROM " + ListsScheme.TABLE_NAME + " li ");
		// account_id is an int and goes straight into the SQL text as digits. The list name is the
		// only bound argument.
		sbQuery.append(" INNER JOIN STATUS_V3 st ON li." + ListsScheme.ACCOUNT_ID + " = " + account_id);
		sbQuery.append(" AND st.account_id = li." + ListsScheme.ACCOUNT_ID + " ");
		sbQuery.append(" AND st.ID = li." + ListsScheme.STATUS_ID + " ");
		sbQuery.append(" AND li." + ListsScheme.LIST_FULL_NAME + " = ?");
		// Newest first by created_at. The LIMIT applies here, before the mute filtering done in
		// Java.
		sbQuery.append(" ORDER BY st.created_at DESC ");
		sbQuery.append(" LIMIT " + loadsize);

		final String sqlstr = sbQuery.toString() ;

		// String.valueOf turns a null list name into the text "null", which is then matched
		// literally.
		Cursor cursor = db.rawQuery(sqlstr, new String[] { String.valueOf(list_full_name) });
		ArrayList<TimelineElement> elements;
		// try/finally closes the cursor even when building the elements throws.
		try {
			elements = getCursorElementList(cursor);
		} finally {
			cursor.close();
		}

		return elements;
	}

	/**
	 * LIST置換(引数：LISTエンティティ1件)
	 * @param entity
	 */
	public void replace(ListsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();

		replaceProcess(db, entity);
	}

	/**
	 * LIST置換(引数：LISTエンティティのArray)
	 * @param entityList
	 */
	public void replace(ArrayList<ListsEntity> entityList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// Each row goes to replaceProcess on its own, with no surrounding transaction. Rows before
		// a failing one stay written, and the exception ends the loop.
		for (Iterator<ListsEntity> iter = entityList.iterator(); iter.hasNext(); ){
			ListsEntity entity = iter.next();
			replaceProcess(db, entity);
		}
	}

	/**
	 * ID指定でのLIST削除
	 * @param listsid
	 */
	public void delete(long listsid) {
		SQLiteDatabase db = con.getWritableDatabase();

		deleteProcess(db, listsid);
	}

	/**
	 * アカウントIDとリスト名指定でのLIST削除
	 * @param account_id
	 * @param list_full_name
	 */
	public void delete(int account_id, String list_full_name) {
		SQLiteDatabase db = con.getWritableDatabase();

		// Removes every row of this account in the named list. The account id is written into the
		// text, while the name is bound.
		String where = ListsScheme.ACCOUNT_ID + " = " + account_id + " AND " + ListsScheme.LIST_FULL_NAME + " = ?";
		String[] whereArgs = { String.valueOf(list_full_name) };
		db.delete(ListsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * ID指定の複数件でのLIST削除
	 * @param listsidList
	 */
	public void delete(ArrayList<Long> listsidList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// Deletes one id at a time, outside any transaction.
		for (Iterator<Long> iter = listsidList.iterator(); iter.hasNext(); ){
			Long listsid = iter.next();
			deleteProcess(db, listsid);
		}
	}

	/**
	 * List挿入(引数：Listエンティティ1件)
	 * @param entity
	 */
	public void insert(ListsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();

		insertProcess(db, entity);
	}

	/**
	 * List挿入(引数：ListエンティティのArray)
	 * @param entityList
	 */
	public void insert(ArrayList<ListsEntity> entityList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// No transaction, and a rejected row goes unreported, because insertProcess does not throw
		// when an insert fails.
		for (Iterator<ListsEntity> iter = entityList.iterator(); iter.hasNext(); ){
			ListsEntity entity = iter.next();
			insertProcess(db, entity);
		}
	}

	/**
	 * replaceOrThrow runs INSERT OR REPLACE. A row clashing on listsid or on the unique triple is
	 * deleted and the new one written; any other failure throws SQLException.
	 */
	private void replaceProcess(SQLiteDatabase db, ListsEntity entity)
	{
		ContentValues values = new ContentValues();
		setContentValues(values, entity);

		db.replaceOrThrow(ListsScheme.TABLE_NAME, null, values);
	}

	/**
	 * Matches on the primary key, so at most one row is removed.
	 */
	private void deleteProcess(SQLiteDatabase db, long listsid)
	{
		String where = ListsScheme.LISTSID + " = ?";
		String[] whereArgs = { String.valueOf(listsid) };
		db.delete(ListsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Takes the database from the caller, so it can run inside a transaction the caller controls.
	 * It removes all list rows of one account.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int accountId)
	{
		String where = ListsScheme.ACCOUNT_ID + " = ?";
		String[] whereArgs = { String.valueOf(accountId) };
		db.delete(ListsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Static and keyed by status id alone, so it removes that status from every list of every
	 * account without an instance or con.
	 */
	public static void deleteProcessForStatusId(SQLiteDatabase db,Long statusId){
		String where = ListsScheme.STATUS_ID + " = ?";
		String[] whereArgs = { String.valueOf(statusId) };
		db.delete(ListsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected, for example a
	 * duplicate triple, and that result is dropped here.
	 */
	private void insertProcess(SQLiteDatabase db, ListsEntity entity){
		ContentValues values = new ContentValues();
		setContentValues(values, entity);

		db.insert(ListsScheme.TABLE_NAME, null, values);
	}

	/**
	 * アカウントに紐付くListを一括保存(非同期処理)。<br />
	 *
	 */
	private class InsertListsEntity extends LimitedAsyncTask<Void, Void, Void> {

		/**
		 * Held by reference, so the task reads whatever the list contains when doInBackground
		 * runs.
		 */
		ArrayList<ListsEntity> entityList;

		public InsertListsEntity(ArrayList<ListsEntity> target) {
			entityList = target;
		}

		/**
		 * Exceptions are printed and not rethrown; this method always returns null.
		 */
		@Override
		public Void doInBackground(Void... params) {
			try
			{
				SQLiteDatabase db = con.getWritableDatabase();
				insertProcessTransaction(db, entityList);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result){
			//GMT表記で終了時間を出力
			Log.d("Soicha","Lists entity insert end" + new Date().toGMTString());
		}

	}

	/**
	 * LISTS保存処理
	 * テーブルに同一キーの値が存在しないか確認し、存在しないもののみを保存する
	 * @param entityList
	 */
	public void insertListsEntity(ArrayList<ListsEntity> entityList){
		//処理を非同期実行
		InsertListsEntity task = new InsertListsEntity(entityList);
		// execute returns at once, so the rows may not be stored yet when this method returns.
		task.execute();
	}



	/**
	 * One transaction covers the whole batch, and each entity is inserted only if checkExist does
	 * not find it. A SQLException in the loop skips setTransactionSuccessful, so endTransaction
	 * rolls back every insert of the batch. The outer catch covers failures outside the loop, such
	 * as beginTransaction.
	 */
	private void insertProcessTransaction(SQLiteDatabase db, ArrayList<ListsEntity> entityList){

		try{
			db.beginTransaction();
			try{
				// One ContentValues is reused for every entity. This works because
				// setContentValues puts all four keys again each time.
				ContentValues values = new ContentValues();

				for (Iterator<ListsEntity> iter = entityList.iterator(); iter.hasNext(); ){
					ListsEntity entity = iter.next();
					if(checkExist(db, entity) == false){
						setContentValues(values, entity);
						// Removing listsid lets the autoincrement column assign a fresh key. For
						// example, an entity carrying listsid 5 is stored under a new id.
						values.remove(ListsScheme.LISTSID);
						db.insert(ListsScheme.TABLE_NAME, null, values);
					}
				}
				db.setTransactionSuccessful();
			}
			catch(SQLException e){
				e.printStackTrace();
			}
			finally{
				// Commits only if setTransactionSuccessful was reached; otherwise everything since
				// beginTransaction is rolled back.
				db.endTransaction();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks for a row with the entity's status_id, account_id and listsid, written into the SQL
	 * text; list_full_name is not part of the test. The answer comes from getCursorData, whose
	 * status_id stays null when the cursor is empty.
	 */
	private boolean checkExist(SQLiteDatabase db, ListsEntity entity){
		//実業務上の重複可能性排除のため、存在判定だけ先に実施
		boolean existFlg = false;
		String sql = "select * from " + ListsScheme.TABLE_NAME + " where " + ListsScheme.STATUS_ID + " = " + entity.status_id+" and "+ ListsScheme.ACCOUNT_ID + " = " + entity.account_id + " and "+ListsScheme.LISTSID+" = "+entity.listsid+";";
		Cursor cursor = db.rawQuery(sql,null);
		ListsEntity checkEntity = getCursorData(cursor);
		if (checkEntity.status_id != null)
		{
			existFlg = true;
		}
		cursor.close();
		return existFlg;
	}
}
