/*
 * Keeps the HOME table, which links status ids to account ids, and reads a home timeline by
 * joining it with STATUS_V3. A unique index on (status_id, account_id) allows one home row per
 * status per account. replace relies on that index to swap rows, and the batch insert checks for
 * the pair before each insert. getCursorElementList turns each joined row into a TimelineElement,
 * picks the shown author for retweets and drops rows that match the mute checks. Batch inserts run
 * in one transaction off the calling thread, as a LimitedAsyncTask or a plain Thread.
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

import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.DateTimeUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;

/**
 * DBアクセス処理 テーブル：HOME
 *
 */
public class HomeDao {
	private static final String DDL_CREATE_TABLE = 
			"create table " + HomeScheme.TABLE_NAME + " (" +
				HomeScheme.HOMEID + " integer primary key autoincrement, " +
				HomeScheme.STATUS_ID + " integer, " +
				HomeScheme.ACCOUNT_ID + " integer" +
			") ";

	/**
	 * This order must match the COL_ constants; it also matches the table's column order, which
	 * checkExist relies on when it uses select *.
	 */
	private static String[] COLUMNS = { 
		HomeScheme.HOMEID, 
		HomeScheme.STATUS_ID, 
		HomeScheme.ACCOUNT_ID };

//	コードとの対応を、COLUMNS配列のインデクスと揃える
	private final int COL_HOMEID         = 0;
	private final int COL_STATUS_ID      = 1;
	private final int COL_ACCOUNT_ID     = 2;

    private static DBConnection con;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public HomeDao(Context context) {
		if (con == null) {
			con = DBConnection.getInstance(context);
		}
	}

	static void onCreate(SQLiteDatabase db) {
		db.execSQL(DDL_CREATE_TABLE);
		// With this index, inserting a pair that already exists makes insert return -1 with no
		// row, while replaceOrThrow deletes the existing row first.
		db.execSQL("create unique index idx_uniq_home_" + HomeScheme.STATUS_ID 
				+ "_" + HomeScheme.ACCOUNT_ID + " ON "
				+ HomeScheme.TABLE_NAME + "(" + HomeScheme.STATUS_ID + "," + HomeScheme.ACCOUNT_ID + ")");
	}

	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion != oldVersion) {
			Log.e("Soicha", "Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	public static void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + HomeScheme.TABLE_NAME);
	}

	/**
	 * contentValuesにオブジェクトの値を設定する
	 *
	 * @param values
	 * @param object
	 */
	private void setContentValues(ContentValues values, HomeEntity object) {
		// homeid may be null, and SQLite gives a null INTEGER PRIMARY KEY a new id. So replacing
		// an existing (status_id, account_id) pair with a null homeid removes the old row and adds
		// one under a fresh homeid.
		values.put(HomeScheme.HOMEID, object.homeid);
		values.put(HomeScheme.STATUS_ID, object.status_id);
		values.put(HomeScheme.ACCOUNT_ID, object.account_id);
	}

	/**
	 * With no row, homeid and status_id stay null and account_id stays 0; checkExist treats a null
	 * status_id as a miss.
	 */
	private HomeEntity getCursorData(Cursor cursor) {
		HomeEntity object = new HomeEntity();
		if (cursor.moveToFirst()) {
			object.homeid = cursor.getLong(COL_HOMEID);
			object.status_id = cursor.getLong(COL_STATUS_ID);
			object.account_id = cursor.getInt(COL_ACCOUNT_ID);
		}
		return object;
	}

	/**
	 * Indices 0 to 18 follow the SELECT list in getHomeTimelineElements one for one, so moving or
	 * adding a selected column means updating every index here. currCalendar is taken once, so
	 * every date in a load is formatted against the same moment.
	 */
	private ArrayList<TimelineElement> getCursorElementList(Cursor cursor) {
		ArrayList<TimelineElement> objects = new ArrayList<TimelineElement>();
        Calendar currCalendar = Calendar.getInstance();
        Calendar retCalendar = Calendar.getInstance();
		SoichaConfig config = new SoichaConfig();
		if (cursor.moveToFirst()) {
			do {
				TimelineElement obj = new TimelineElement();
				// TimelineElementのセット
				obj.messageid = cursor.getLong(0);
				obj.message = cursor.getString(2);
				// created_at is read as epoch milliseconds and then formatted relative to
				// currCalendar.
				retCalendar.setTime(contentToDate(cursor.getLong(3)));
				obj.date = DateTimeUtil.buildDateString(retCalendar,
						currCalendar);
				obj.alreadyReadFlg = cursor.getInt(4);
				obj.source = cursor.getString(5);
				obj.isProtected = contentToBoolean(cursor.getInt(12));

			    obj.in_reply_to_status_id = cursor.getLong(14);
				obj.favorited = contentToBoolean(cursor.getInt(15));
			    obj.latitude = contentToDouble(cursor.getString(16));
			    obj.longitude = contentToDouble(cursor.getString(17));
			
				String imgUrl = obj.message;
				// Image URLs come from org_text when it holds non-blank text, and otherwise from
				// the message text.
				if( cursor.getString(18) != null && cursor.getString(18).trim().length() > 0 ){
					 imgUrl = cursor.getString(18);
				}
				obj.imageUrlList = Image.createImageUrlList(
						imgUrl, obj.latitude, obj.longitude);

				// A non-empty retweet_screen_name marks a retweet. The retweet_* columns become
				// the shown author, and the row's own user_id and screen_name are kept as the
				// retweeting user.
				if(SoichaUtil.isNotEmpty(cursor.getString(7))) {		// retweet_screen_name
					obj.userid = cursor.getLong(6);
					obj.screenName = cursor.getString(7);
					obj.name = cursor.getString(8);
					obj.profile_image_url = contentToURL(cursor.getString(9));
					// retweetユーザ情報のセット
					obj.retweet_user_id = cursor.getLong(1);
					obj.retweet_screen_name = cursor.getString(10);
				} else {
					obj.userid = cursor.getLong(1);
					obj.screenName = cursor.getString(10);
					obj.name = cursor.getString(11);
					obj.profile_image_url = contentToURL(cursor.getString(13));
				}

				// A row is kept only when none of the message, screen-name or source checks match
				// for the current account, so the list can be shorter than the LIMIT.
				if (!(SoichaUtil.isMessageMutable(obj.message,	Soicha.self.account.userid, 1)
						|| SoichaUtil.isUserMutable(obj.screenName, Soicha.self.account.userid, 1)
						|| SoichaUtil.isClientMutable(obj.source, Soicha.self.account.userid, 1))) {
					objects.add(obj);
				}
			} while (cursor.moveToNext());
		}

		return objects;
	}

	/**
	 * @param content
	 *
	 * @return Date型の変換値
	 */
	private Date contentToDate(long content) {
		return new Date(content);
	}

	/**
	 * @param allow
	 *
	 * @return boolean型に変換
	 */
	private boolean contentToBoolean(int allow) {
		boolean falg = false;
		if (allow != 0) {
			falg = true;
		}
		return falg;
	}

	/**
	 * @param url
	 * @return URL型の変換値
	 */
	private URL contentToURL(String url) {
		// A string that fails to parse gives null rather than an exception.
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			// 何もしない
		}

		return u;
	}

	/**
	 * @param position
	 * @return double型の変換値
	 */
	private double contentToDouble(String position) {
		return Double.valueOf(position).doubleValue();
	}

	public HomeEntity findById(Long homeid) {
		SQLiteDatabase con_ = con.getReadableDatabase();
		String QUERY = HomeScheme.HOMEID + " = ?";
		String args[] = { String.valueOf(homeid) };
		Cursor cursor = con_.query(HomeScheme.TABLE_NAME, COLUMNS, QUERY,
				args, null, null, null);
		HomeEntity object = getCursorData(cursor);
		cursor.close();
		return object;
	}

	public long findMaxStatusIdByAccountId(int account_id) {
		long retLong = 0L;
		
		SQLiteDatabase con_ = con.getReadableDatabase();
		String QUERY = HomeScheme.ACCOUNT_ID + " = ?";		
		
		String args[] = { String.valueOf(account_id) };
		String columns[] = { "MAX(" +HomeScheme.STATUS_ID +") AS MSTATUS_ID" };

		Cursor cursor = con_.query(HomeScheme.TABLE_NAME, columns, QUERY,
				args, null, null, null);
		if (cursor.moveToFirst()) {
			retLong = cursor.getLong(0);
		}
		cursor.close();
		
		return retLong;
	}
	
	public ArrayList<TimelineElement> getHomeTimelineElements(int account_id, int loadsize) {
		// This local con hides the static field, so the field is reached through this.con.
		SQLiteDatabase con = this.con.getReadableDatabase();
		// For account 2 and loadsize 20, this joins the account's STATUS_V3 rows that HOME also
		// lists for account 2 and returns the 20 with the highest status ID.
		String sqlstr = " SELECT st.ID"
				+ "       , st.user_id \t\t"
				+ ", st.TEXT"
				+ "       , st.created_at"
				+ "       , st.readmark"
				+ "       , st.source"
				+ "       , st.retweet_user_id"
				+ "       , st.retweet_screen_name"
				+ "       , st.retweet_name"
				+ "       , st.retweet_profile_image_url"
				+ "       , st.screen_name"
				+ "       , st.name"
				+ "       , st.protected"
				+ "       , st.profile_image_url"
				+ "       , st.in_reply_to_status_id"
				+ "       , st.favorited"
				+ "       , st.latitude"
				+ "       , st.longtitude"
				+ "       , st.org_text"
				+ "  FROM " + HomeScheme.TABLE_NAME + " ho "
				+ " INNER JOIN STATUS_V3 st"
				+ " ON st.account_id = " + account_id
				+ " AND st.ID = ho." + HomeScheme.STATUS_ID
				// アカウントIDも一致させる
				+ " AND st.account_id" 
				+ " = ho." + HomeScheme.ACCOUNT_ID
				+ " ORDER BY st.ID DESC "
				+ " LIMIT " + loadsize;

		Cursor cursor = con.rawQuery(sqlstr, null);
				
		ArrayList<TimelineElement> ret =  getCursorElementList(cursor); 
		
		cursor.close();
		return ret;
	}

	/**
	 * 指定されたユーザーのレコードを1行追加する。<br>
	 * 既に主キーで指定されたレコードが存在する場合は、それを置き換える。
	 * 
	 * @param object
	 */
	public void replace(HomeEntity object) {

		SQLiteDatabase con_ = this.con.getWritableDatabase();
		replaceProcess(con_, object);
	}

	/**
	 * 指定されたユーザーの複数のレコードを1行ごとに追加する。<br>
	 * 既に主キーで指定されたレコードが存在する場合は、それを置き換える。
	 * 1行ごとにデータベースアクセスが発生するので、隙間にデータベースアクセスが生じる場合がある
	 * 
	 * @param objects
	 */
	public void replace(ArrayList<HomeEntity> objects) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (HomeEntity object : objects) {
			replaceProcess(con_, object);
		}
	}

	/**
	 * 特定のIDのレコードを1行削除する。
	 * 
	 * @param homeid
	 */
	public void delete(Long homeid) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		deleteProcess(con_, homeid);
	}

	/**
	 * アカウントIDに一致するレコードを削除する。
	 * 
	 * @param account_id
	 */
	public void delete(int account_id) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		// Java picks the overload from the argument type: delete(5) with an int removes by account
		// id, while a Long argument removes by homeid.
		deleteByAccountIdProcess(con_, account_id);
	}

	/**
	 * 指定されたIDのレコードをすべて削除する。
	 * 
	 * @param homeidList
	 */
	public void delete(ArrayList<Long> homeidList) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (Long homeid : homeidList) {
			deleteProcess(con_, homeid);
		}
	}

	/**
	 * 指定されたユーザーのレコードを1行追加する。
	 * 
	 * @param object
	 */
	public void insert(HomeEntity object) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		insertProcess(con_, object);
	}

	/**
	 * 指定されたユーザーのレコードを複数行追加する。<br>
	 * 
	 * @param objects
	 */
	public void insert(ArrayList<HomeEntity> objects) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (HomeEntity object : objects) {
			insertProcess(con_, object);
		}
	}

	private void replaceProcess(SQLiteDatabase con_, HomeEntity object) {
		ContentValues values = new ContentValues();
		setContentValues(values, object);
		con_.replaceOrThrow(HomeScheme.TABLE_NAME, null, values);
	}

	private void deleteProcess(SQLiteDatabase con_, Long id) {
		String QUERY = HomeScheme.HOMEID + " = ?";
		String args[] = { String.valueOf(id) };
		con_.delete(HomeScheme.TABLE_NAME, QUERY, args);
	}

	public void deleteByAccountIdProcess(SQLiteDatabase con_, int accountId) {
		String QUERY = HomeScheme.ACCOUNT_ID + " = ?";
		String args[] = { String.valueOf(accountId) };
		con_.delete(HomeScheme.TABLE_NAME, QUERY, args);
	}
	/**
	 * Static, so it needs no DAO instance; it removes the status's HOME row for every account.
	 */
	public static void deleteProcessForStatusId(SQLiteDatabase con_, Long statusId) {
		String QUERY = HomeScheme.STATUS_ID + " = ?";
		String args[] = { String.valueOf(statusId) };
		con_.delete(HomeScheme.TABLE_NAME, QUERY, args);
	}
	
	private void insertProcess(SQLiteDatabase con_, HomeEntity object) {
		ContentValues values = new ContentValues();
		setContentValues(values, object);
		// A null homeid gets a new key, and a set homeid is used as given; a duplicate key or pair
		// makes insert return -1 and adds no row.
		con_.insert(HomeScheme.TABLE_NAME, null, values);
	}

	/**
	 * 未登録のHOMEレコードを非同期タスクで一括追加する。
	 * @param objects
	 */
	public void insertHomeEntity(ArrayList<HomeEntity> objects) {
		// The task holds the caller's list rather than a copy, so changes made to the list after
		// this call can reach the insert.
		InsertHomeEntity insertHomeRecordTask = new InsertHomeEntity(objects);
		insertHomeRecordTask.execute();
	}
	

	/**
	 * 未登録のHOMEレコードを別スレッドで一括追加する。
	 * @param objects
	 */
	public void insertHomeEntityForService(final ArrayList<HomeEntity> objects) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					SQLiteDatabase con_ = con.getWritableDatabase();
					insertProcessTransaction(con_, objects);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// start returns at once, so the caller is not told when the insert ends or whether it
		// worked; exceptions are only printed.
		Thread th = new Thread(r);
		th.start();
	}

	/**
	 * insertのバッチ書き込み処理<br>
	 * 書き込みするのなら、これで
	 */
	private class InsertHomeEntity extends LimitedAsyncTask<Void, Void, Void> {
		ArrayList<HomeEntity> objects;

		public InsertHomeEntity(ArrayList<HomeEntity> objects) {
			this.objects = objects;
		}

		@Override
		public Void doInBackground(Void... arg0) {
			try {
				SQLiteDatabase con_ = con.getWritableDatabase();
				insertProcessTransaction(con_, objects);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		// 	doInBackGround()の処理後に呼ばれる。
		@Override
		public void onPostExecute(Void unused) {
			Log.d("Soicha", "HOME entity insert end"
					+ (new Date()).toGMTString());
		}
	}

	/**
	 * setTransactionSuccessful runs only after the loop, so an SQLException on any row rolls back
	 * the whole batch when endTransaction runs in finally.
	 */
	private void insertProcessTransaction(
			SQLiteDatabase con_, ArrayList<HomeEntity> objects) {
		try {
			con_.beginTransaction();
			try {
				// One ContentValues is reused, and each pass rewrites all three keys before HOMEID
				// is removed, so no value from the previous object is left over.
				ContentValues values = new ContentValues();
				for (HomeEntity i : objects) {
					// Pairs already in HOME are skipped. Within the same transaction, a repeated
					// pair later in the list is found as well, so only its first copy is inserted.
					if (!checkExist(con_, i)) {
						setContentValues(values, i);
						values.remove(HomeScheme.HOMEID);
						con_.insert(HomeScheme.TABLE_NAME, null, values);
					}
				}
				con_.setTransactionSuccessful();
				return;
			} catch (SQLException e) {
				// 未処理
				e.printStackTrace();
			} finally {
				con_.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean checkExist(SQLiteDatabase con_, HomeEntity object) {
		boolean existFlg = false;
		String SQL = "select * from " + HomeScheme.TABLE_NAME
				+ " where " + HomeScheme.STATUS_ID + " = " + object.status_id
				+ " and " + HomeScheme.ACCOUNT_ID + " = " + object.account_id + ";";
		
		Cursor cursor = con_.rawQuery(SQL, null);
		
		HomeEntity tmp = getCursorData(cursor);
		if(tmp.status_id != null){
			existFlg = true;
		}
		cursor.close();
		return existFlg;
	}
	
}
