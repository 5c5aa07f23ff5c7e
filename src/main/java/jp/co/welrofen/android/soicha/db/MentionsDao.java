/*
 * Records which statuses are mentions for which account in the MENTIONS table, and reads the
 * mentions timeline by joining it with STATUS_V3. A static DBConnection, set by the first
 * constructor, backs every instance method and both batch-insert paths. onCreate adds a unique
 * index on status id plus account id, and checkExist tests that same pair before each batch insert
 * so that stored mentions are skipped. Batches go through insertProcessTransaction, either on an
 * InsertMentionsEntity task or on a plain Thread. Single-row methods call replaceProcess,
 * insertProcess or deleteProcess directly, and findMaxStatusIdByAccountId returns the highest
 * stored status id for an account.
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
 * Soichaアプリケーション用ストレージアクセス Daoクラス(MENTIONS)
 *
 */
public class MentionsDao {

	/**
	 * A separate field from the one in ListsDao. Only the first MentionsDao constructor fills it,
	 * using that call's Context; instance methods use it with no null check.
	 */
	private static DBConnection con;
	/**
	 * Mentions用テーブルスキーマDDL
	 */
	private static final String DDL_CREATE_TABLE =
		"create table " + MentionsScheme.TABLE_NAME + " "
		+ "(" + MentionsScheme.MENTIONSID + " integer primary key autoincrement, "
		+ MentionsScheme.STATUS_ID + " integer, "
		+ MentionsScheme.ACCOUNT_ID + " integer) ";

	/**
	 * Projection for findById. Its positions 0 to 2 are the COL_ values below.
	 */
	private static String[] COLUMNS = {
		MentionsScheme.MENTIONSID,
		MentionsScheme.STATUS_ID,
		MentionsScheme.ACCOUNT_ID,
	};

	/**
	 * COL_HOMEID is the position of mentionsid. getCursorData also reads these against
	 * checkExist's select * result, which lines up only because the table columns were created in
	 * this order.
	 */
	private final int COL_HOMEID = 0;
	private final int COL_STATUS_ID = 1;
	private final int COL_ACCOUNT_ID = 2;

	/**
	* コンストラクタ
	*
	*/
	public MentionsDao(Context context){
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
		//Mentions保存用テーブル作成
		db.execSQL(DDL_CREATE_TABLE);
		// Makes a status unique per account. replaceOrThrow therefore overwrites a repeated
		// mention, and a plain insert of one is rejected.
		db.execSQL("create unique index idx_uniq_mentions_status_id_account_id "
				+ "ON " + MentionsScheme.TABLE_NAME
				+ "("
				+ MentionsScheme.STATUS_ID + ","
				+ MentionsScheme.ACCOUNT_ID
				+ ")");
	}

	/**
	* テーブル更新処理
	*
	**/
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs on a version change; the table is left unchanged.
		if (newVersion != oldVersion){
			Log.e("Soicha", "Not Implement Database upgrade scheme" + " (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	/**
	* テーブル削除処理
	*
	**/
	public static void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + MentionsScheme.TABLE_NAME);
	}

	/**
	 * A null mentionsid is stored as null, and SQLite then assigns the next autoincrement key on
	 * insert.
	 */
	private void setContentValues(ContentValues values, MentionsEntity entity) {
		values.put(MentionsScheme.MENTIONSID, entity.mentionsid);
		values.put(MentionsScheme.STATUS_ID, entity.status_id);
		values.put(MentionsScheme.ACCOUNT_ID, entity.account_id);
	}

	/**
	 * Reads only the first row. On an empty cursor, mentionsid and status_id stay null and
	 * account_id is 0, which checkExist relies on.
	 */
	private MentionsEntity getCursorData(Cursor cursor) {
		MentionsEntity entity = new MentionsEntity();
		if(cursor.moveToFirst()){
			entity.mentionsid = cursor.getLong(COL_HOMEID);
			entity.status_id = cursor.getLong(COL_STATUS_ID);
			entity.account_id = cursor.getInt(COL_ACCOUNT_ID);
		}
		return entity;
	}

	/**
	 * Positions follow the SELECT list of getMentionsTimelines: 0 ID, 1 user_id, 2 TEXT, 3
	 * created_at, 4 readmark, 5 source, 6 screen_name, 7 name, 8 protected, 9 profile_image_url,
	 * 10 in_reply_to_status_id, 11 favorited, 12 latitude, 13 longtitude, 14 org_text. There are
	 * no retweet columns, so the user fields always come from the status itself.
	 */
	private ArrayList<TimelineElement> getCursorElementList(Cursor cursor) {
		ArrayList<TimelineElement> elementList = new ArrayList<TimelineElement>();
		// now is taken once, so every date string in the list is relative to the same moment. time
		// is reused for each row.
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		if(cursor.moveToFirst()){
			do{
				TimelineElement element = new TimelineElement();
				element.messageid = cursor.getLong(0);
				element.userid = cursor.getLong(1);
				//べた画像url付きの本文を設定する
				element.message = cursor.getString(2);
				// new Date(long) treats the stored value as milliseconds since the epoch.
				time.setTime(contentToDate(cursor.getLong(3)));
				element.date = DateTimeUtil.buildDateString(time, now);
				element.alreadyReadFlg = cursor.getInt(4);
				element.source = cursor.getString(5);
				element.screenName = cursor.getString(6);
				element.name = cursor.getString(7);
				element.isProtected = contentToBoolean(cursor.getInt(8));
				// null when the stored address is malformed.
				element.profile_image_url = contentToURL(cursor.getString(9));
				element.in_reply_to_status_id = cursor.getLong(10);
				element.favorited =  contentToBoolean(cursor.getInt(11));
				// Text is parsed by Double.valueOf, so "139.7" gives 139.7. Unparsable text throws
				// NumberFormatException, which is not caught here.
				element.latitude = contentToDouble(cursor.getString(12));
				element.longitude = contentToDouble(cursor.getString(13));
				// org_text, when non-blank after trimming, replaces the message as the source of
				// image URLs.
				String imgUrl = element.message;
				if(cursor.getString(14) != null && cursor.getString(14).trim().length() > 0){
					//元のツイート内容を元にURLを取得する
					imgUrl = cursor.getString(14);
				}
				element.imageUrlList = Image.createImageUrlList(imgUrl, element.latitude, element.longitude);
				//ミュート対象でなければリストへの追加処理を行う
				if(!SoichaUtil.isMessageMutable(element.message, Soicha.self.account.userid, 2) && !SoichaUtil.isUserMutable(element.screenName, Soicha.self.account.userid, 2) && !SoichaUtil.isClientMutable(element.source, Soicha.self.account.userid, 2)){
					// Added only when none of the three mute checks for the current account
					// matches. All three checks get 2 as their last argument, where ListsDao
					// passes 7. Filtering happens after the SQL LIMIT, so fewer than loadsize
					// elements can come back.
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
	    // MalformedURLException is swallowed and null is returned.
	    return url;
	}
	//CursorからgetStringした経度緯度文字列をdoubleクラスへのキャスト処理
	private double contentToDouble(String target)
	{
	    return Double.valueOf(target).doubleValue();
	}

	/**
	 * ID指定でのMENTIONS取得
	 * @param mentionsid
	 * @return
	 */
	public MentionsEntity findById(Long mentionsid) {
		// When no row has this id, the entity is still returned, with null ids and account_id 0.
		SQLiteDatabase db = con.getReadableDatabase();

		String where = MentionsScheme.MENTIONSID + " = ?";
		String[] whereArgs = { String.valueOf(mentionsid) };

		Cursor cursor = db.query(MentionsScheme.TABLE_NAME, COLUMNS, where, whereArgs, null, null, null);
		MentionsEntity entity = getCursorData(cursor);

		cursor.close();

		return entity;
	}

	/**
	 * 格納されている最大ステータスIDを取得
	 *
	 * @param account_id
	 * @return
	 */
	public long findMaxStatusIdByAccountId(int account_id) {
		// MAX without GROUP BY always yields one row, even for an account with no mentions; its
		// value is then SQL NULL. retLong keeps 0 if no row is read.
		long retLong = 0l;
		SQLiteDatabase db = con.getReadableDatabase();

		String where = MentionsScheme.ACCOUNT_ID + " = ?";
		String[] whereArgs = { String.valueOf(account_id) };
		String[] selColumns = { "MAX(" + MentionsScheme.STATUS_ID + ") AS MSTATUS_ID" };

		Cursor cursor = db.query(MentionsScheme.TABLE_NAME, selColumns, where, whereArgs, null, null, null);
		if(cursor.moveToFirst()){
			// The value is read by position 0, not by its alias.
			retLong = cursor.getLong(0);
		}
		cursor.close();
		return retLong;
	}

	/**
	 * MENTIONS表示用タイムライン取得
	 * @param account_id
	 * @param loadsize
	 * @return
	 */
	public ArrayList<TimelineElement> getMentionsTimelines(int account_id, int loadsize) {
		// The account_id goes into the SQL text as digits, and no bound arguments are used.
		SQLiteDatabase db = con.getReadableDatabase();

		final StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT st.ID");
		sbQuery.append("       , st.user_id \t\t");
		sbQuery.append(", st.TEXT");
		sbQuery.append("       , st.created_at");
		sbQuery.append("       , st.readmark");
		sbQuery.append("       , st.source");
		sbQuery.append("       , st.screen_name");
		sbQuery.append("       , st.name");
		sbQuery.append("       , st.protected");
		sbQuery.append("       , st.profile_image_url");
		sbQuery.append("       , st.in_reply_to_status_id");
		sbQuery.append("       , st.favorited");
		sbQuery.append("       , st.latitude");
		sbQuery.append("       , st.longtitude");
		sbQuery.append("       , st.org_text ");
		sbQuery.append(" FROM " + MentionsScheme.TABLE_NAME + " me ");
		// Filtering st.account_id here and equating it with me.account_id limits both tables to
		// this account.
		sbQuery.append(" INNER JOIN STATUS_V3 st ON st.account_id = " + account_id);
		sbQuery.append(" AND st.ID = me." + MentionsScheme.STATUS_ID );
		sbQuery.append(" AND st.account_id = me." + MentionsScheme.ACCOUNT_ID );
		// Orders by status id rather than created_at, highest id first. The LIMIT applies before
		// mute filtering.
		sbQuery.append(" ORDER BY st.ID DESC ");
		sbQuery.append(" LIMIT " + loadsize);

		final String sqlstr = sbQuery.toString() ;

		Cursor cursor = db.rawQuery(sqlstr, null);
		ArrayList<TimelineElement> elements = getCursorElementList(cursor);

		cursor.close();

		return elements;
	}

	/**
	 * MENTIONS置換(引数：MENTIONSエンティティ1件)
	 * @param entity
	 */
	public void replace(MentionsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();

		replaceProcess(db, entity);
	}

	/**
	 * MENTIONS置換(引数：MENTIONSエンティティのArray)
	 * @param entityList
	 */
	public void replace(ArrayList<MentionsEntity> entityList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// Each entity is replaced on its own with no transaction. A throw ends the loop, and
		// earlier rows stay written.
		for (Iterator<MentionsEntity> iter = entityList.iterator(); iter.hasNext(); ){
			MentionsEntity entity = iter.next();
			replaceProcess(db, entity);
		}
	}

	/**
	 * ID指定でのMentions削除
	 * @param mentionsid
	 */
	public void delete(Long mentionsid) {
		SQLiteDatabase db = con.getWritableDatabase();

		deleteProcess(db, mentionsid);
	}

	/**
	 * アカウントID指定でのMENTIONS削除
	 * @param account_id
	 */
	public void delete(int account_id) {
		// Removes every mention row of the account, through the same helper that callers holding
		// their own database can use.
		SQLiteDatabase db = con.getWritableDatabase();

		deleteByAccountIdProcess(db, account_id);
	}

	/**
	 * ID指定の複数件でのMENTIONS削除
	 * @param mentionsidList
	 */
	public void delete(ArrayList<Long> mentionsidList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// Deletes one id at a time, outside any transaction.
		for (Iterator<Long> iter = mentionsidList.iterator(); iter.hasNext(); ){
			Long mentionsid = iter.next();
			deleteProcess(db, mentionsid);
		}
	}

	/**
	 * Mentions挿入(引数：Mentionsエンティティ1件)
	 * @param entity
	 */
	public void insert(MentionsEntity entity) {
		SQLiteDatabase db = con.getWritableDatabase();

		insertProcess(db, entity);
	}

	/**
	 * Mentions挿入(引数：MentionsエンティティのArray)
	 * @param entityList
	 */
	public void insert(ArrayList<MentionsEntity> entityList) {
		SQLiteDatabase db = con.getWritableDatabase();

		// No transaction. insertProcess drops insert's -1 result, so rejected rows are not
		// reported.
		for (Iterator<MentionsEntity> iter = entityList.iterator(); iter.hasNext(); ){
			MentionsEntity entity = iter.next();
			insertProcess(db, entity);
		}
	}

	/**
	 * INSERT OR REPLACE: a row clashing on mentionsid or on the status/account pair is deleted,
	 * then the new row is written. Other failures throw SQLException.
	 */
	private void replaceProcess(SQLiteDatabase db, MentionsEntity entity)
	{
		ContentValues values = new ContentValues();
		setContentValues(values, entity);

		db.replaceOrThrow(MentionsScheme.TABLE_NAME, null, values);
	}

	/**
	 * Matches the primary key, so at most one row is removed.
	 */
	private void deleteProcess(SQLiteDatabase db, Long mentionsid)
	{
		String where = MentionsScheme.MENTIONSID + " = ?";
		String[] whereArgs = { String.valueOf(mentionsid) };
		db.delete(MentionsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Static and keyed by status id only, so the status is removed from the mentions of every
	 * account without needing con.
	 */
	public static void deleteProcessForStatusId(SQLiteDatabase db,Long statusId){
		String where = MentionsScheme.STATUS_ID + " = ?";
		String[] whereArgs = { String.valueOf(statusId) };
		db.delete(MentionsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * Uses the caller's database, so it can join a transaction the caller opened.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase db, int accountId)
	{
		String where = MentionsScheme.ACCOUNT_ID + " = ?";
		String[] whereArgs = { String.valueOf(accountId) };
		db.delete(MentionsScheme.TABLE_NAME, where, whereArgs);
	}

	/**
	 * insert returns -1 rather than throwing on a rejected row, and the result is ignored.
	 */
	private void insertProcess(SQLiteDatabase db, MentionsEntity entity){
		ContentValues values = new ContentValues();
		setContentValues(values, entity);

		db.insert(MentionsScheme.TABLE_NAME, null, values);
	}

	/**
	 * アカウントに紐付くMentionsを一括保存(非同期処理)。<br />
	 *
	 */
	private class InsertMentionsEntity extends LimitedAsyncTask<Void, Void, Void> {

		/**
		 * Held by reference and read only when doInBackground runs.
		 */
		ArrayList<MentionsEntity> entityList;

		public InsertMentionsEntity(ArrayList<MentionsEntity> target) {
			entityList = target;
		}

		/**
		 * Exceptions are printed and not rethrown; the result is always null.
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
			Log.d("Soicha","Mentions entity insert end" + new Date().toGMTString());
		}

	}

	/**
	 * MENTIONS保存処理
	 * テーブルに同一キーの値が存在しないか確認し、存在しないもののみを保存する
	 * @param entityList
	 */
	public void insertMentionsEntity(ArrayList<MentionsEntity> entityList){
		//処理を非同期実行
		InsertMentionsEntity task = new InsertMentionsEntity(entityList);
		// execute returns immediately, so rows may not be stored when this method returns.
		task.execute();
	}

	/**
	 * MENTIONS保存処理(For Service)
	 * AsyncTaskではなく別スレッドで保存する
	 */
	public void insertMentionsEntityForService(final ArrayList<MentionsEntity> entityList){
		// Runs the same transactional insert on a new Thread started here. Unlike the task path,
		// nothing is logged on completion, and exceptions are only printed.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					SQLiteDatabase db = con.getWritableDatabase();
					insertProcessTransaction(db, entityList);
				}
				catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		});
		th.start();
	}

	/**
	 * All inserts share one transaction. A SQLException inside it skips setTransactionSuccessful,
	 * so the whole batch is rolled back by endTransaction; the outer catch handles failures such
	 * as beginTransaction itself.
	 */
	private void insertProcessTransaction(SQLiteDatabase db, ArrayList<MentionsEntity> entityList){

		try{
			db.beginTransaction();
			try{
				// Reused for every entity, since setContentValues overwrites all three keys each
				// time.
				ContentValues values = new ContentValues();

				for (Iterator<MentionsEntity> iter = entityList.iterator(); iter.hasNext(); ){
					MentionsEntity entity = iter.next();
					if(checkExist(db, entity) == false){
						setContentValues(values, entity);
						// Without mentionsid, the autoincrement column assigns a new key. For
						// example, an entity carrying mentionsid 9 gets a fresh id.
						values.remove(MentionsScheme.MENTIONSID);
						db.insert(MentionsScheme.TABLE_NAME, null, values);
					}
				}
				db.setTransactionSuccessful();
			}
			catch(SQLException e){
				e.printStackTrace();
			}
			finally{
				// Commits only when setTransactionSuccessful was reached; otherwise rolls back.
				db.endTransaction();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Tests the same status_id and account_id pair as the unique index, written into the SQL text.
	 * Stored mentions are therefore skipped before insert is tried.
	 */
	private boolean checkExist(SQLiteDatabase db, MentionsEntity entity){
		//実業務上の重複可能性排除のため、存在判定だけ先に実施
		boolean existFlg = false;
		String sql = "select * from " + MentionsScheme.TABLE_NAME + " where " + MentionsScheme.STATUS_ID + " = " + entity.status_id + " and " + MentionsScheme.ACCOUNT_ID + " = " + entity.account_id + ";";
		Cursor cursor = db.rawQuery(sql,null);
		MentionsEntity checkEntity = getCursorData(cursor);
		// getCursorData leaves status_id null only when the query returned no row.
		if (checkEntity.status_id != null)
		{
			existFlg = true;
		}
		cursor.close();
		return existFlg;
	}

}
