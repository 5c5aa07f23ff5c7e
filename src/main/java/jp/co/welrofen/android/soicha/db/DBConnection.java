/*
 * A single SQLiteOpenHelper for the tweetme.db file, which every DAO reaches through getInstance.
 * Creating and upgrading the schema is handed to each DAO's static hooks. The maintenance methods
 * drop, recreate or trim tables on the writable database held by the singleton.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBConnection extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tweetme.db";
    //// バージョンアップ時は変更必須! ユーザのDB変更スクリプトも記述する
    private static final int DATABASE_VERSION = 4;

    private static DBConnection dbConnection;

    private DBConnection(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized, so concurrent first calls build only one helper; the context from the first
     * call is the one kept.
     */
    public static synchronized DBConnection getInstance(Context context) {
        if (dbConnection == null) {
            dbConnection = new DBConnection(context);
        }
        return dbConnection;
    }

    /**
     * Called by SQLiteOpenHelper when the file has no schema yet; creates the twelve tables by
     * calling each DAO in turn.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AccountDao.onCreate(db);
        DirectMessageDao.onCreate(db);
        DraftDao.onCreate(db);
        FollowersDao.onCreate(db);
        FriendsDao.onCreate(db);
        HashtagDao.onCreate(db);
        HomeDao.onCreate(db);
        ListsDao.onCreate(db);
        MentionsDao.onCreate(db);
        StatusDao.onCreate(db);
        TimelineDao.onCreate(db);
        UserDao.onCreate(db);
    }

    /**
     * Runs the same create hooks on the singleton's writable database, for callers that hold no
     * database handle.
     */
    public void onCreate() {
        onCreate(dbConnection.getWritableDatabase());
    }

    /**
     * Runs when DATABASE_VERSION differs from the stored version; every DAO receives the same old
     * and new numbers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AccountDao.onUpgrade(db, oldVersion, newVersion);
        DirectMessageDao.onUpgrade(db, oldVersion, newVersion);
        DraftDao.onUpgrade(db, oldVersion, newVersion);
        FollowersDao.onUpgrade(db, oldVersion, newVersion);
        FriendsDao.onUpgrade(db, oldVersion, newVersion);
        HashtagDao.onUpgrade(db, oldVersion, newVersion);
        HomeDao.onUpgrade(db, oldVersion, newVersion);
        ListsDao.onUpgrade(db, oldVersion, newVersion);
        MentionsDao.onUpgrade(db, oldVersion, newVersion);
        StatusDao.onUpgrade(db, oldVersion, newVersion);
        TimelineDao.onUpgrade(db, oldVersion, newVersion);
        UserDao.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Keeps only the newest STATUS_V3 rows by rebuilding the table. For example, a max STATUSID of
     * 5000 gives where STATUSID > 4000, which keeps ids 4001 to 5000; with a max of 1000 or less
     * no filter is added and every row is copied.
     */
    public void maintenanceTable() {
        SQLiteDatabase db = dbConnection.getWritableDatabase();

        String maxIdSQL = "select max(STATUSID) as max_id from STATUS_V3";
        Cursor cursor = db.rawQuery(maxIdSQL, null);
        int maxId = 0;
        // The aggregate returns one row, so the loop body runs once.
        if (cursor.moveToFirst()) {
            do {
                maxId = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // create temporary table
        TempStatusDao.onCreate(db);

        String whereSql = "";
        if (maxId > 1000) {
            whereSql += "where STATUSID > " + (maxId - 1000);
        }

        // copy STATUS_V3 to TEMP_STATUS_V3
        db.execSQL("insert into TEMP_STATUS_V3 select * from STATUS_V3 " + whereSql);
        // recreate STATUS_V3
        StatusDao.onDrop(db);
        StatusDao.onCreate(db);
        // copy TEMP_STATUS_V3 to STATUS_V3
        db.execSQL("insert into STATUS_V3 select * from TEMP_STATUS_V3 ORDER BY created_at");

        // delete temporary table
        TempStatusDao.onDrop(db);
    }

    /**
     * Drops all twelve tables, losing all their data, then calls onCreate to build empty ones. If
     * any drop throws, the later drops and the recreate do not run.
     */
    public void allDropCreate() {
        SQLiteDatabase db = dbConnection.getWritableDatabase();
        AccountDao.onDrop(db);
        DirectMessageDao.onDrop(db);
        DraftDao.onDrop(db);
        FollowersDao.onDrop(db);
        FriendsDao.onDrop(db);
        HashtagDao.onDrop(db);
        HomeDao.onDrop(db);
        ListsDao.onDrop(db);
        MentionsDao.onDrop(db);
        StatusDao.onDrop(db);
        TimelineDao.onDrop(db);
        UserDao.onDrop(db);
        onCreate(db);
    }

    // TODO allDropCreate()と重複しているため、どちらかに統一したい
    public void allDrop() {
        // Leaves the database with none of the twelve tables until onCreate runs again.
        SQLiteDatabase db = dbConnection.getWritableDatabase();
        AccountDao.onDrop(db);
        DirectMessageDao.onDrop(db);
        DraftDao.onDrop(db);
        FollowersDao.onDrop(db);
        FriendsDao.onDrop(db);
        HashtagDao.onDrop(db);
        HomeDao.onDrop(db);
        ListsDao.onDrop(db);
        MentionsDao.onDrop(db);
        StatusDao.onDrop(db);
        TimelineDao.onDrop(db);
        UserDao.onDrop(db);
    }

    /**
     * Empties only the direct message, home, lists, mentions and status tables by dropping all
     * five and then recreating them. The account, draft, followers, friends, hashtag, timeline and
     * user tables keep their rows.
     */
    public void timelineTableDropCreate() {
        SQLiteDatabase db = dbConnection.getWritableDatabase();
        DirectMessageDao.onDrop(db);
        HomeDao.onDrop(db);
        ListsDao.onDrop(db);
        MentionsDao.onDrop(db);
        StatusDao.onDrop(db);
        DirectMessageDao.onCreate(db);
        HomeDao.onCreate(db);
        ListsDao.onCreate(db);
        MentionsDao.onCreate(db);
        StatusDao.onCreate(db);
    }
}
