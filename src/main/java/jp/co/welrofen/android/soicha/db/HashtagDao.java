/*
 * Maps rows of the HASHTAG table to HashtagEntity objects and back over a shared SQLite
 * connection. onCreate builds the table and a userid index. Each public find, insert, replace or
 * delete opens the database and passes it to a private *Process helper. The list variants loop
 * over that one database a row at a time, without a transaction. Queries use the COLUMNS
 * projection, so cursor indices match the COL_ constants. The always-add flag is stored as 0 or 1.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * DBアクセス処理 テーブル：hashtag
 *
 */
public class HashtagDao {
	/**
	 * Every query uses this projection, and its order fixes each column's cursor index, so
	 * reordering it means renumbering the COL_ constants.
	 */
	private static String[] COLUMNS = { HashtagSchema.ID, HashtagSchema.ACCOUNT_ID, HashtagSchema.USERID, HashtagSchema.HASHTAG
			, HashtagSchema.ALWAYS_ADD_FLAG };

//	コードとの対応を、COLUMNS配列のインデクスと揃える
	private final int COL_ID             = 0;
	private final int COL_ACCOUNT_ID     = 1;
	private final int COL_USERID         = 2;
	private final int COL_HASHTAG        = 3;
	private final int COL_ALWAYS_ADD_FLAG= 4;

	/**
	 * The field is static, so the first DAO constructed sets it and every later instance shares
	 * it; later contexts are ignored.
	 */
	private static DBConnection con;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public HashtagDao(Context context) {
		if (con == null) {
			con = DBConnection.getInstance(context);
		}
	}

	static void onCreate(SQLiteDatabase db) {
		// Only accountid may be null here. A null userid or hashtag makes insert return -1 without
		// a row, and makes replaceOrThrow throw SQLException.
		db.execSQL("create table HASHTAG" +
				" (" +
				HashtagSchema.ID + " integer primary key autoincrement" +
				", " + HashtagSchema.ACCOUNT_ID + " integer" +
				", " + HashtagSchema.USERID + " integer not null" +
				", " + HashtagSchema.HASHTAG + " text not null" +
				", " + HashtagSchema.ALWAYS_ADD_FLAG + " integer not null" +
				")");
		db.execSQL("create index idx_hashtag_" + HashtagSchema.USERID + " on HASHTAG(" + HashtagSchema.USERID + ")");
	}

	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion != oldVersion) {
			Log.e("Soicha", "Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
		}
	}

	public static void onDrop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + HashtagSchema.TABLE_NAME);
	}

	/**
	 * contentValuesにオブジェクトの値を設定する
	 *
	 * @param values
	 * @param object
	 */
	private void setContentValues(ContentValues values, HashtagEntity object) {
		// ID is always written, so replace keys on object.id, which is 0 in a new entity;
		// insertProcess removes the key again.
		values.put(HashtagSchema.ID, Integer.valueOf(object.id));
		values.put(HashtagSchema.ACCOUNT_ID, Integer.valueOf(object.accountid));
		values.put(HashtagSchema.USERID, object.userid);
		values.put(HashtagSchema.HASHTAG, object.hashtag);
		values.put(HashtagSchema.ALWAYS_ADD_FLAG, Integer.valueOf(contentValue(object.always_add_flag)));
	}

	/**
	 * Stores true as 1 and false as 0; findByAccountId and clearAlwaysAdd build their SQL from
	 * these same values.
	 */
	private int contentValue(boolean flag) {
		int status = 0;
		if (flag) {
			status = 1;
		}
		return status;
	}

	/**
	 * Any non-zero value reads as true, so 2 gives true and only 0 gives false.
	 */
	private boolean contentToBoolean(int allow) {
		boolean falg = false;
		if (allow != 0) {
			falg = true;
		}
		return falg;
	}

	/**
	 * Reads only the first row. With no row it returns an entity with default fields (id 0, userid
	 * and hashtag null, flag false), never null.
	 */
	private HashtagEntity getCursorData(Cursor cursor) {
		HashtagEntity object = new HashtagEntity();
		if (cursor.moveToFirst()) {
			object.id = cursor.getInt(COL_ID);
			object.accountid = cursor.getInt(COL_ACCOUNT_ID);
			object.userid = cursor.getLong(COL_USERID);
			object.hashtag = cursor.getString(COL_HASHTAG);
			object.always_add_flag = contentToBoolean(cursor.getInt(COL_ALWAYS_ADD_FLAG));
		}
		return object;
	}

	private ArrayList<HashtagEntity> getCursorDataList(Cursor cursor) {
		ArrayList<HashtagEntity> objects = new ArrayList<HashtagEntity>();
		if (cursor.moveToFirst()) {
			do {
				HashtagEntity object = new HashtagEntity();
				object.id = cursor.getInt(COL_ID);
				object.accountid = cursor.getInt(COL_ACCOUNT_ID);
				object.userid = cursor.getLong(COL_USERID);
				object.hashtag = cursor.getString(COL_HASHTAG);
				object.always_add_flag = contentToBoolean(cursor.getInt(COL_ALWAYS_ADD_FLAG));
				objects.add(object);
			} while (cursor.moveToNext());
		}

		return objects;
	}

	public HashtagEntity findById(int id) {
		SQLiteDatabase con_ = con.getReadableDatabase();
		String QUERY =
			HashtagSchema.ID + " = ?";
		String args[] = { String.valueOf(id) };
		Cursor cursor = con_.query(HashtagSchema.TABLE_NAME, COLUMNS,
				QUERY, args, null, null, null);
		HashtagEntity object = getCursorData(cursor);
		cursor.close();
		return object;
	}

	/**
	 * A null always_add_flg ignores the flag, true keeps rows with 1 and false keeps rows with 0;
	 * for example (3, true) filters "accountid = 3 AND always_add_flag = 1".
	 */
	public ArrayList<HashtagEntity> findByAccountId(int accountid, Boolean always_add_flg) {
		SQLiteDatabase con_ = con.getReadableDatabase();
		String QUERY =
			HashtagSchema.ACCOUNT_ID + " = " + String.valueOf(accountid);
		if(null != always_add_flg) {
			QUERY +=
					" AND " + HashtagSchema.ALWAYS_ADD_FLAG + " = " + contentValue(always_add_flg);
		}
		Cursor cursor = con_.query(HashtagSchema.TABLE_NAME, COLUMNS,
				QUERY, null, null, null, null);
		ArrayList<HashtagEntity> object = getCursorDataList(cursor);
		cursor.close();
		return object;
	}

	/**
	 * 指定されたユーザーのレコードを1行追加する。<br>
	 * 既に、主キーで指定されたレコードが存在する場合は、それを置き換える。
	 *
	 * @param object
	 */
	public void replace(HashtagEntity object) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		replaceProcess(con_, object);
	}

	/**
	 * 指定されたユーザーの複数のレコードを1行ごとに追加する。<br>
	 * 既に、主キーで指定されたレコードが存在する場合は、それを置き換える。
	 * 1行ごとにデータベースアクセスが発生するので、隙間にデータベースアクセスが生じる場合がある
	 *
	 * @param data
	 */
	public void replace(ArrayList<HashtagEntity> data) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (HashtagEntity object: data) {
			replaceProcess(con_, object);
		}
	}

	/**
	 * 主キーが一致するレコードを1行削除する。
	 *
	 * @param id
	 */
	public void delete(int id) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		deleteProcess(con_, id);
	}

	/**
	 * 指定されたデータに主キーが一致するレコードをすべて削除する。
	 *
	 * @param data
	 */
	public void delete(ArrayList<Integer> data) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (int id: data) {
			deleteProcess(con_, id);
		}
	}

	/**
	 * 指定されたユーザーのレコードを1行追加する。
	 *
	 * @param object
	 */
	public void insert(HashtagEntity object) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		insertProcess(con_, object);
	}

	/**
	 * 指定されたユーザーのレコードを複数行追加する。<br>
	 *
	 * @param data
	 */
	public void insert(ArrayList<HashtagEntity> data) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		for (HashtagEntity object: data) {
			insertProcess(con_, object);
		}
	}

	/**
	 * Sets the flag to 0 on every row with this userid, across all accounts.
	 */
	public void clearAlwaysAdd(long userid) {
		SQLiteDatabase con_ = con.getWritableDatabase();
		String sql = "update " + HashtagSchema.TABLE_NAME + " set " + HashtagSchema.ALWAYS_ADD_FLAG + " = " + contentValue(false) +
				" where " + HashtagSchema.USERID + " = " + userid;
		con_.execSQL(sql);
	}

	private void replaceProcess(SQLiteDatabase con_, HashtagEntity object) {
		ContentValues values = new ContentValues();
		setContentValues(values, object);
		// On a constraint failure this throws instead of returning -1, so in the list replace the
		// loop stops and the rows already written stay.
		con_.replaceOrThrow(HashtagSchema.TABLE_NAME, null, values);
	}

	private void deleteProcess(SQLiteDatabase con_, int id) {
		String QUERY = HashtagSchema.ID + " = ?";
		String args[] = { String.valueOf(id) };
		con_.delete(HashtagSchema.TABLE_NAME, QUERY, args);
	}

	/**
	 * Public and uses the caller's database, so it can run inside the caller's transaction; it
	 * deletes every hashtag row of the account.
	 */
	public void deleteByAccountIdProcess(SQLiteDatabase con_, int accountId) {
		String QUERY = HashtagSchema.ACCOUNT_ID + " = ?";
		String args[] = { String.valueOf(accountId) };
		con_.delete(HashtagSchema.TABLE_NAME, QUERY, args);
	}
	
	private void insertProcess(SQLiteDatabase con_, HashtagEntity object) {
		ContentValues values = new ContentValues();
		setContentValues(values, object);
		// Without ID, the autoincrement key assigns the next id, so object.id is ignored on insert
		// and is not updated afterwards.
		values.remove(HashtagSchema.ID);
		con_.insert(HashtagSchema.TABLE_NAME, null, values);
	}

}
