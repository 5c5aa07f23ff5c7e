/*
 * Reads and writes the ACCOUNT table of the shared SQLite database. When an account is removed, it
 * also clears that account's rows from the other tables. All instances share one static
 * DBConnection taken from its singleton. Queries map cursor rows to AccountEntity by column
 * position, and writes build ContentValues from an entity. insertOrReplace first looks the account
 * up by user_id and then either replaces that row or inserts a new one. DBConnection calls the
 * static onCreate, onUpgrade and onDrop hooks to create, upgrade or drop the table.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class AccountDao {

    /**
     * Static, so the first constructor sets it and every later AccountDao reuses the same
     * connection.
     */
    private static DBConnection con;
    /**
     * The order here matches both the COL_ indices and the create statement, so findById,
     * findByUserId and the select * in getAllAccount can all be read with the same indices.
     */
    private static String[] COLUMNS = {"accountid", "screen_name", "user_id", "disp_no", "access_token", "access_secret"};

    /**
     * Positions into a cursor row; they are correct only while a query returns its columns in the
     * COLUMNS order.
     */
    private final int COL_ACCOUNTID = 0;
    private final int COL_SCREEN_NAME = 1;
    private final int COL_USER_ID = 2;
    private final int COL_DISP_NO = 3;
    private final int COL_ACCESS_TOKEN = 4;
    private final int COL_ACCESS_SECRET = 5;

    private static final String DDL_CREATE_TABLE =
            "create table ACCOUNT ("
                    + "accountid integer primary key autoincrement, "
                    + "screen_name text, "
                    + "user_id integer, "
                    + "disp_no integer, "
                    + "access_token text, "
                    + "access_secret text"
                    + ") ";

    public AccountDao(Context context) {
        if (con == null) {
            con = DBConnection.getInstance(context);
        }
    }

    static void onCreate(SQLiteDatabase db) {
        db.execSQL(AccountDao.DDL_CREATE_TABLE);
    }

    /**
     * Only logs when the versions differ; an upgrade leaves the ACCOUNT table as it is.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion != oldVersion) {
            Log.e("Soicha", "Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
        }
    }

    /**
     * A plain DROP TABLE, so SQLite raises an error if ACCOUNT does not exist.
     */
    public static void onDrop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE ACCOUNT");
    }

    /**
     * Copies every field, including accountid; insertProcess strips accountid afterwards, while
     * replaceProcess keeps it as the row key.
     */
    private void setContentValues(ContentValues values, AccountEntity entity) {
        values.put("accountid", entity.accountid);
        values.put("screen_name", entity.screen_name);
        values.put("user_id", entity.user_id);
        values.put("disp_no", entity.disp_no);
        values.put("access_token", entity.access_token);
        values.put("access_secret", entity.access_secret);
    }

    /**
     * Reads only the first row. With no match the entity comes back freshly built and untouched,
     * so user_id stays null, which is how insertOrReplace detects a missing account.
     */
    private AccountEntity getCursorData(Cursor cursor) {
        AccountEntity entity = new AccountEntity();
        if (cursor.moveToFirst()) {
            entity.accountid = cursor.getInt(COL_ACCOUNTID);
            entity.screen_name = cursor.getString(COL_SCREEN_NAME);
            entity.user_id = cursor.getLong(COL_USER_ID);
            entity.disp_no = cursor.getInt(COL_DISP_NO);
            entity.access_token = cursor.getString(COL_ACCESS_TOKEN);
            entity.access_secret = cursor.getString(COL_ACCESS_SECRET);
        }
        return entity;
    }

    /**
     * Walks every row from first to last; an empty cursor gives an empty list, not null.
     */
    private ArrayList<AccountEntity> getCursorDataList(Cursor cursor) {
        ArrayList<AccountEntity> entityList = new ArrayList<AccountEntity>();
        if (cursor.moveToFirst()) {
            do {
                AccountEntity entity = new AccountEntity();
                entity.accountid = cursor.getInt(COL_ACCOUNTID);
                entity.screen_name = cursor.getString(COL_SCREEN_NAME);
                entity.user_id = cursor.getLong(COL_USER_ID);
                entity.disp_no = cursor.getInt(COL_DISP_NO);
                entity.access_token = cursor.getString(COL_ACCESS_TOKEN);
                entity.access_secret = cursor.getString(COL_ACCESS_SECRET);
                entityList.add(entity);
            } while (cursor.moveToNext());
        }
        return entityList;
    }

    /**
     * Ordered by disp_no ascending; select * fits the COL_ indices because the table's columns
     * follow the order of the create statement.
     */
    public ArrayList<AccountEntity> getAllAccount() {

        SQLiteDatabase db = con.getReadableDatabase();
        String sql = "select * from ACCOUNT order by disp_no;";

        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<AccountEntity> entityList = getCursorDataList(cursor);
        cursor.close();

        return entityList;
    }

    /**
     * With no matching row this returns a blank entity rather than null; its user_id is null.
     */
    public AccountEntity findById(
            int accountid
    ) {
        SQLiteDatabase db = con.getReadableDatabase();

        String where = "accountid = ?";
        String[] whereArgs = {String.valueOf(accountid)};

        Cursor cursor = db.query("ACCOUNT", COLUMNS, where, whereArgs, null, null, null);
        AccountEntity entity = getCursorData(cursor);
        cursor.close();

        return entity;
    }

    public AccountEntity findByUserId(
            long user_id
    ) {
        SQLiteDatabase db = con.getReadableDatabase();

        String where = "user_id = ?";
        String[] whereArgs = {String.valueOf(user_id)};

        Cursor cursor = db.query("ACCOUNT", COLUMNS, where, whereArgs, null, null, null);
        AccountEntity entity = getCursorData(cursor);
        cursor.close();

        return entity;
    }

    /**
     * max() always yields exactly one row, and on an empty table that row holds NULL.
     * insertOrReplace calls this right after an insert, relying on autoincrement giving the new
     * row a larger accountid than any existing one.
     */
    public int getMaxAccountId() {
        int maxAccountId = 0;
        SQLiteDatabase db = con.getReadableDatabase();
        String sql = "select max(accountid) from ACCOUNT;";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            maxAccountId = cursor.getInt(0);
        }
        cursor.close();
        return maxAccountId;
    }

    /**
     * Same single-row max() pattern as getMaxAccountId, applied to disp_no.
     */
    public int getMaxDispNo() {
        int maxDispNo = 0;
        SQLiteDatabase db = con.getReadableDatabase();
        String sql = "select max(disp_no) from ACCOUNT;";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            maxDispNo = cursor.getInt(0);
        }
        cursor.close();
        return maxDispNo;
    }

    /**
     * 引数のエンティティが指すuser_idが既に登録済の場合は updateし、
     * 新規の場合は insert を実行
     * 保存されたaccountidを返す
     */
    public int insertOrReplace(AccountEntity entity) {
        int retAccountId;
        AccountEntity checkEntity = findByUserId(entity.user_id);
        // A non-null user_id means a row was found. For example, an existing row with accountid 3
        // gives the entity id 3, so replace overwrites that row and 3 is returned.
        if (checkEntity.user_id != null) {
            entity.accountid = checkEntity.accountid;
            replace(entity);
            retAccountId = checkEntity.accountid;
        } else {
            insert(entity);
            retAccountId = getMaxAccountId();
        }
        return retAccountId;
    }


    //########## Update

    public void replace(
            AccountEntity entity
    ) {
        SQLiteDatabase db = con.getWritableDatabase();
        replaceProcess(db, entity);
    }

    //########## Delete

    public void delete(
            int id,
            Context context
    ) {
        SQLiteDatabase db = con.getWritableDatabase();
        deleteProcess(db, id, context);
    }

    /**
     * Runs the full per-account deletion for each id in list order; an empty list does nothing.
     */
    public void delete(
            ArrayList<Integer> idList,
            Context context
    ) {
        SQLiteDatabase db = con.getWritableDatabase();
        for (int id : idList) {
            deleteProcess(db, id, context);
        }
    }


    //########## Insert

    public void insert(
            AccountEntity entity  // insert data
    ) {
        SQLiteDatabase db = con.getWritableDatabase();
        insertProcess(db, entity);
    }


    /**
     * replaceOrThrow issues an INSERT OR REPLACE: any row with the same accountid is removed and
     * the entity is written in its place. Any failure raises SQLException.
     */
    private void replaceProcess(
            SQLiteDatabase db,
            AccountEntity entity
    ) {
        ContentValues values = new ContentValues();
        setContentValues(values, entity);

        db.replaceOrThrow("ACCOUNT", null, values);
    }

    // account
    // status, directmessage, draft, followers, friends, hashtag, hometimeline, list, mentions, timeline, user
    private void deleteProcess(
            SQLiteDatabase db,
            int accountId,
            Context context
    ) {
        // Deletes the ACCOUNT row first, then has each dependent DAO delete that account's rows
        // through the same database handle. An id with no ACCOUNT row still runs every dependent
        // deletion.
        String where = "accountid = ?";
        String[] whereArgs = {String.valueOf(accountId)};
        // delete from ACCOUNT
        db.delete("ACCOUNT", where, whereArgs);
        // delete from STATUS_V3
        StatusDao statusDao = new StatusDao(context);
        statusDao.deleteByAccountIdProcess(db, accountId);
        DirectMessageDao directMessageDao = new DirectMessageDao(context);
        directMessageDao.deleteByAccountIdProcess(db, accountId);
        DraftDao draftDao = new DraftDao(context);
        draftDao.deleteByAccountIdProcess(db, accountId);
        HashtagDao hashtagDao = new HashtagDao(context);
        hashtagDao.deleteByAccountIdProcess(db, accountId);
        FollowersDao followersDao = new FollowersDao(context);
        followersDao.deleteByAccountIdProcess(db, accountId);
        FriendsDao friendsDao = new FriendsDao(context);
        friendsDao.deleteByAccountIdProcess(db, accountId);
        HomeDao homeDao = new HomeDao(context);
        homeDao.deleteByAccountIdProcess(db, accountId);
        ListsDao listsDao = new ListsDao(context);
        listsDao.deleteByAccountIdProcess(db, accountId);
        MentionsDao mentionsDao = new MentionsDao(context);
        mentionsDao.deleteByAccountIdProcess(db, accountId);
        TimelineDao timelineDao = new TimelineDao(context);
        timelineDao.deleteByAccountIdProcess(db, accountId);
        UserDao userDao = new UserDao(context);
        userDao.deleteByAccountIdProcess(db, accountId);
    }


    private void insertProcess(
            SQLiteDatabase db,
            AccountEntity entity  // insert data
    ) {
        ContentValues values = new ContentValues();
        setContentValues(values, entity);
        // Removing accountid lets autoincrement assign the key; otherwise the entity's default of
        // 0 would be written as the key.
        values.remove("accountid");

        db.insert("ACCOUNT", null, values);
    }

}
