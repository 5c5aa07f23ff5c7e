/*
 * Reads and writes status rows in the STATUS_V3 SQLite table through one DBConnection that every
 * instance shares. setContentValues flattens an entity into ContentValues, and getCursorData
 * rebuilds one from the first cursor row. Booleans are stored as 0/1, dates as epoch milliseconds
 * and URLs as strings. The single and list variants of insert, replace and delete run one
 * statement per item with no transaction. insertStatusEntity, insertStatusEntityForService and
 * updateStatusEntityReadMark run a whole batch in one transaction, through a LimitedAsyncTask or a
 * new Thread. onCreate, onUpgrade and onDrop are static, so they work on a raw SQLiteDatabase
 * before any instance exists.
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
 *
 * <p>
 * STATUS_V3 Table access class 
 * </p>
 *
 */
public class StatusDao {

    /**
     * Columns are declared in the same order as COLUMNS and the COL_ indices, so the select * in
     * insertProcessTransaction can be read by position. statusid is an integer primary key, so
     * SQLite assigns it when an insert leaves it out.
     */
    private static final String DDL_CREATE_TABLE = 
    "create table STATUS_V3"

    +" ("+ StatusSchema.STATUS_ID +" integer primary key " 
    + ", "+ StatusSchema.CREATED_AT +" text"
    + ", "+ StatusSchema.ID +" integer"
    + ", "+ StatusSchema.TEXT +" text"
    + ", "+ StatusSchema.SOURCE +" text"
    + ", "+ StatusSchema.TRUNCATED +" integer"
    + ", "+ StatusSchema.IN_REPLY_TO_STATUS_ID +" text"
    + ", "+ StatusSchema.IN_REPLY_TO_USER_ID +" integer"
    + ", "+ StatusSchema.FAVORITED +" integer"
    + ", "+ StatusSchema.IN_REPLY_TO_SCREEN_NAME +" text"
    + ", "+ StatusSchema.ACCOUNT_ID +" integer"
    + ", "+ StatusSchema.USER_ID +" integer"
    + ", "+ StatusSchema.READMARK +" integer"
    + ", "+ StatusSchema.RETWEET_ID +" text"
    + ", "+ StatusSchema.RETWEET_USER_ID +" integer"
    + ", "+ StatusSchema.RETWEET_SCREEN_NAME +" text"
    + ", "+ StatusSchema.RETWEET_NAME +" text"
    + ", "+ StatusSchema.RETWEET_PROFILE_IMAGE_URL +" text"
    + ", "+ StatusSchema.LATITUDE +" numeric"
    + ", "+ StatusSchema.LONGTITUDE +" numeric"
    + ", "+ StatusSchema.ENTITIES +" text"
    + ", "+ StatusSchema.ORG_TEXT +" text"
    + ", "+ StatusSchema.SCREEN_NAME +" text"
    + ", "+ StatusSchema.NAME +" text"
    + ", "+ StatusSchema.IS_PROTECTED +" integer"
    + ", "+ StatusSchema.PROFILE_IMAGE_URL +" text)";
    
    /**
     * Static, so the first StatusDao constructed sets the connection for all later instances and
     * for the nested tasks, using the Context passed at that time.
     */
    private static DBConnection con;
    
    public StatusDao(Context context) {
        if(con == null){
            con = DBConnection.getInstance(context);
        }
    }

    /**
     * Builds the table and its three indexes. The unique index on (ID, account_id) lets one status
     * ID be stored once per account, so a duplicate plain insert fails and replace overwrites that
     * account's row.
     */
    static void onCreate(SQLiteDatabase db) {

        db.execSQL(DDL_CREATE_TABLE);
        db.execSQL("create unique index idx_uniq_status_v3_id_account_id " +
                "ON STATUS_V3(ID,account_id)"); 
        db.execSQL("create index idx_status_v3_user_id_account_id " +
                "ON STATUS_V3(user_id,account_id)");
        db.execSQL("create index idx_status_v3_id_user_id_account_id " +
                "ON STATUS_V3(ID,user_id,account_id)"); 
    
    }

    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == oldVersion) return;

        // A database below version 4 still has the STATUS table. STATUS_V3 is created and filled
        // with at most the 5000 newest rows by created_at, then STATUS is dropped.
        if (oldVersion < 4) {
            //move rows from the old STATUS table into STATUS_V3
            try{
                StatusDao.onCreate(db);
                // select * copies by position, so this only succeeds when STATUS has the same
                // number and order of columns as STATUS_V3; otherwise the catch below runs.
                db.execSQL("insert into STATUS_V3 select * from STATUS ORDER BY created_at DESC LIMIT 5000");
                db.execSQL("drop table STATUS");
            }catch(Exception e){
                // Any failure above, including onCreate meeting an existing table, rebuilds an
                // empty STATUS_V3 and drops STATUS, so the old rows are discarded and the upgrade
                // still completes.
                db.execSQL("drop table if exists STATUS_V3");
                StatusDao.onCreate(db);
                db.execSQL("drop table if exists STATUS");
            }
        }
        // Reached for every version change, including the ones the branch above handled.
        Log.e("Soicha","Not Implement Database upgrade scheme ("+ oldVersion + " -> " + newVersion + " )");
    }
    
    /**
     * Has no IF EXISTS, so SQLite raises an error when the table is absent.
     */
    public static void onDrop(SQLiteDatabase db) {
        db.execSQL("DROP TABLE STATUS_V3");
    }

    /**
     * Projection used by findById; its order defines the positions that the COL_ constants below
     * index.
     */
    private static String[]  COLUMNS = new String[] {
            StatusSchema.STATUS_ID,
            StatusSchema.CREATED_AT,
            StatusSchema.ID,
            StatusSchema.TEXT,
            StatusSchema.SOURCE,
            StatusSchema.TRUNCATED,
            StatusSchema.IN_REPLY_TO_STATUS_ID,
            StatusSchema.IN_REPLY_TO_USER_ID,
            StatusSchema.FAVORITED,
            StatusSchema.IN_REPLY_TO_SCREEN_NAME,
            StatusSchema.ACCOUNT_ID,
            StatusSchema.USER_ID,
            StatusSchema.READMARK,
            StatusSchema.RETWEET_ID,
            StatusSchema.RETWEET_USER_ID,
            StatusSchema.RETWEET_SCREEN_NAME,
            StatusSchema.RETWEET_NAME,
            StatusSchema.RETWEET_PROFILE_IMAGE_URL,
            StatusSchema.LATITUDE,
            StatusSchema.LONGTITUDE,
            StatusSchema.ENTITIES,
            StatusSchema.ORG_TEXT,
            StatusSchema.SCREEN_NAME,
            StatusSchema.NAME,
            StatusSchema.IS_PROTECTED,
            StatusSchema.PROFILE_IMAGE_URL
    };
    
    /**
     * Positions into COLUMNS, and into the table's declared order for select *. Adding or moving a
     * column means renumbering these together with COLUMNS and the DDL.
     */
    private final int COL_STATUS_ID = 0;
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
    
    /**
     * Fills every column from the entity. created_at must be non-null because contentValue(Date)
     * calls getTime on it. insertProcessTransaction reuses one map for many entities, so a null
     * URL removes its key: a skipped put would leave the previous entity's URL in place.
     */
    private static void setContentValues(ContentValues values, StatusEntity item) {
        
        values.put(StatusSchema.STATUS_ID,   item.statusid);
        values.put(StatusSchema.CREATED_AT, contentValue(item.created_at));
        values.put(StatusSchema.ID, item.id);
        values.put(StatusSchema.TEXT, item.text);
        values.put(StatusSchema.SOURCE, item.source);
        values.put(StatusSchema.TRUNCATED, contentValue(item.truncated));
        values.put(StatusSchema.IN_REPLY_TO_STATUS_ID, item.in_reply_to_status_id);
        values.put(StatusSchema.IN_REPLY_TO_USER_ID, item.in_reply_to_user_id);
        values.put(StatusSchema.FAVORITED, contentValue(item.favorited));
        values.put(StatusSchema.IN_REPLY_TO_SCREEN_NAME, item.in_reply_to_screen_name);
        values.put(StatusSchema.ACCOUNT_ID, item.account_id);
        values.put(StatusSchema.USER_ID, item.user_id);
        values.put(StatusSchema.READMARK, contentValue(item.readmark));
        values.put(StatusSchema.RETWEET_ID, item.retweet_id);
        values.put(StatusSchema.RETWEET_USER_ID, item.retweet_user_id);
        values.put(StatusSchema.RETWEET_SCREEN_NAME, item.retweet_screen_name);
        values.put(StatusSchema.RETWEET_NAME, item.retweet_name);
        if(item.retweet_profile_image_url != null){
            values.put(StatusSchema.RETWEET_PROFILE_IMAGE_URL, contentValue(item.retweet_profile_image_url));
        }else{
            values.remove(StatusSchema.RETWEET_PROFILE_IMAGE_URL);
        }
        values.put(StatusSchema.LATITUDE, item.latitude);
        values.put(StatusSchema.LONGTITUDE, item.longitude);
        values.put(StatusSchema.ENTITIES, item.entities);
        values.put(StatusSchema.ORG_TEXT, item.org_text);
        values.put(StatusSchema.SCREEN_NAME, item.screenName);
        values.put(StatusSchema.NAME, item.name);
        values.put(StatusSchema.IS_PROTECTED, contentValue(item.isProtected));
        if(item.profile_image_url != null){
            values.put(StatusSchema.PROFILE_IMAGE_URL, contentValue(item.profile_image_url));
        }else{
            values.remove(StatusSchema.PROFILE_IMAGE_URL);
        }
    }

    /**
     * Conversions between entity types and column values: true becomes 1 and false 0, a Date
     * becomes epoch milliseconds (new Date(1000) is stored as 1000 and reads back equal), and a
     * URL becomes its string form.
     */
    private static int contentValue(boolean b){
        return b ? 1 : 0;
    }
    private static String contentValue(URL u){
        return u.toString();
    }
    /**
     * A string that new URL rejects with MalformedURLException yields null instead of an
     * exception.
     */
    private static URL contentToURL(String s){
        URL u = null;
        try {
            u = new URL(s);
        } catch (MalformedURLException e) {
        }
        return u;
    }
    /**
     * Any non-zero value counts as true, so 1, 2 and -1 all read as true.
     */
    private static boolean contentToBoolean(int i){
        return i == 0 ? false : true;
    }
    private static long contentValue(Date d){
        return d.getTime();
    }
    private static Date contentToDate(long ts){
        return new Date(ts);
    }
    
    /**
     * Reads only the first row and leaves the cursor for the caller to close. It never returns
     * null: with no rows the result is a fresh StatusEntity whose statusid is null, which callers
     * test to detect "not found".
     */
    private StatusEntity getCursorData(Cursor cursor){
        StatusEntity item = new StatusEntity();
        if(cursor.moveToFirst()){
            item.statusid = cursor.getLong(COL_STATUS_ID);
            item.created_at = contentToDate(cursor.getLong(COL_CREATED_AT));
            item.id = cursor.getLong(COL_ID);
            item.text = cursor.getString(COL_TEXT);
            item.source = cursor.getString(COL_SOURCE);
            item.truncated = contentToBoolean(cursor.getInt(COL_TRUNCATED));
            item.in_reply_to_status_id = cursor.getLong(COL_IN_REPLY_TO_STATUS_ID);
            item.in_reply_to_user_id = cursor.getLong(COL_IN_REPLY_TO_USER_ID);
            item.favorited = contentToBoolean(cursor.getInt(COL_FAVORITED));
            item.in_reply_to_screen_name = cursor.getString(COL_IN_REPLY_TO_SCREEN_NAME);
            item.account_id = cursor.getInt(COL_ACCOUNT_ID);
            item.user_id = cursor.getLong(COL_USER_ID);
            item.readmark = contentToBoolean(cursor.getInt(COL_READMARK));
            item.retweet_id = cursor.getLong(COL_RETWEET_ID);
            item.retweet_user_id = cursor.getLong(COL_RETWEET_USER_ID);
            item.retweet_screen_name = cursor.getString(COL_RETWEET_SCREEN_NAME);
            item.retweet_name = cursor.getString(COL_RETWEET_NAME);
            item.retweet_profile_image_url = contentToURL(cursor.getString(COL_RETWEET_PROFILE_IMAGE_URL));
            item.latitude = cursor.getDouble(COL_LATITUDE);
            item.longitude = cursor.getDouble(COL_LONGTITUDE);
            item.entities = cursor.getString(COL_ENTITIES);
            item.org_text = cursor.getString(COL_ORG_TEXT);
            item.screenName = cursor.getString(COL_SCREEN_NAME);
            item.name = cursor.getString(COL_NAME);
            item.isProtected = contentToBoolean(cursor.getInt(COL_IS_PROTECTED));
            item.profile_image_url = contentToURL(cursor.getString(COL_PROFILE_IMAGE_URL));
        }
        return item;
    }
    
    /**
     * Matches the ID column across all accounts, so when several accounts hold the same ID only
     * the first row returned is used. Check statusid for null to detect no match.
     */
    public StatusEntity findById(long Status_id_value) {
        SQLiteDatabase db = con.getReadableDatabase();
        String selection = StatusSchema.ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(Status_id_value)};
        Cursor cursor = db.query(StatusSchema.TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
        StatusEntity item = getCursorData(cursor);
        cursor.close();
        return item;
    }
    
    /**
     * replaceOrThrow deletes any row that clashes on statusid or on (ID, account_id), then inserts
     * the new one. Failures surface as SQLException.
     */
    public void replace(StatusEntity item) {
        SQLiteDatabase db = con.getWritableDatabase();
        replaceProcess(db,item);
    }

    /**
     * Each item is its own statement with no surrounding transaction, so an exception midway
     * leaves the earlier items written.
     */
    public void replace(ArrayList<StatusEntity> itemList) {
        SQLiteDatabase db = con.getWritableDatabase();
        for(StatusEntity item : itemList){
            replaceProcess(db,item);
        }
    }

    /**
     * Removes every row with this ID, for all accounts.
     */
    public void delete(long idValue) {
        SQLiteDatabase db = con.getWritableDatabase();
        deleteProcess(db,idValue);
    }

    /**
     * Deletes the status rows, then passes the same id and database handle to the Home, Mentions
     * and Lists DAOs. These are four separate statements, not one transaction.
     */
    public void deleteStatusAndKey(long id){
        SQLiteDatabase db = con.getWritableDatabase();
        deleteProcess(db,id);
        HomeDao.deleteProcessForStatusId(db, id);
        MentionsDao.deleteProcessForStatusId(db, id);
        ListsDao.deleteProcessForStatusId(db, id);
    }
    
    /**
     * One delete per ID, with no transaction.
     */
    public void delete(ArrayList<Long> itemIdList) {
        SQLiteDatabase db = con.getWritableDatabase();
        for(long itemId : itemIdList){
            deleteProcess(db,itemId);
        }
    }
    
    public void insert(StatusEntity item) {
        SQLiteDatabase db = con.getWritableDatabase();
        insertProcess(db,item);
    }

    public void insert(ArrayList<StatusEntity> itemList) {
        SQLiteDatabase db = con.getWritableDatabase();
        for(StatusEntity item : itemList){
            insertProcess(db,item);
        }
    }
    
    private void replaceProcess(SQLiteDatabase db, StatusEntity item) {
        ContentValues values = new ContentValues();
        setContentValues(values,item);
        db.replaceOrThrow(StatusSchema.TABLE_NAME, null, values);
    }
    
    /**
     * Removes all statuses stored for one account. It uses the handle it is given rather than con,
     * so it joins any transaction that handle has open.
     */
    public void deleteByAccountIdProcess(SQLiteDatabase db, int account_id) {
        String whereClause = StatusSchema.ACCOUNT_ID + " = ?" ;
        db.delete(StatusSchema.TABLE_NAME, whereClause, new String [] {String.valueOf(account_id)});
    }
    
    /**
     * The parameter's value is matched against the ID column, not account_id.
     */
    private void deleteProcess(SQLiteDatabase db, long AccountId) {
        String whereClause = StatusSchema.ID + " = ?" ;
        db.delete(StatusSchema.TABLE_NAME, whereClause, new String [] {String.valueOf(AccountId)});
    }
    
    private static void insertProcess(SQLiteDatabase db, StatusEntity item) {
        ContentValues values = new ContentValues();
        setContentValues(values, item);
        // A row whose (ID, account_id) is already stored violates the unique index and is not
        // written. SQLiteDatabase.insert then returns -1, and that return value is ignored here.
        db.insert(StatusSchema.TABLE_NAME, null, values);
    }

    /**
     * Runs insertProcessTransaction on a captured list. Exceptions are printed rather than
     * rethrown, and onPostExecute logs a timestamp.
     */
    private class InsertStatusEntity extends LimitedAsyncTask<Void,Void,Void>{

        ArrayList<StatusEntity> entityList;

        public InsertStatusEntity(ArrayList<StatusEntity> entityList){
            this.entityList = entityList;
        }

        @Override
        public Void doInBackground(Void... params) {
            try{
                SQLiteDatabase db = con.getWritableDatabase();
                insertProcessTransaction(db,entityList);
            }catch(Exception exception){
                exception.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void data){
            Log.d("Soicha","status entity insert end" + new Date().toGMTString()); 
        }
    }

    /**
     * The task keeps a reference to the caller's list, not a copy.
     */
    public void insertStatusEntity(ArrayList<StatusEntity> entityList){
        InsertStatusEntity iss = new InsertStatusEntity(entityList);
        iss.execute();
    }

    /**
     * Does the same batch insert on a new plain Thread instead of LimitedAsyncTask, with no
     * completion log. The method returns at once, and the caller gets no signal when the insert
     * ends or fails.
     */
    public void insertStatusEntityForService(final ArrayList<StatusEntity> entityList){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    SQLiteDatabase db = con.getWritableDatabase();
                    insertProcessTransaction(db,entityList);
                }catch(Exception exception){
                    exception.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * All entities go in one transaction. Any exception inside the loop skips
     * setTransactionSuccessful, so endTransaction rolls back every insert of the batch, and the
     * exception is only printed.
     */
    private void insertProcessTransaction(SQLiteDatabase db, ArrayList<StatusEntity> entityList) {

        try{
            db.beginTransaction();
            try{
                String sql;
    
                ContentValues values = new ContentValues();
    
                for(StatusEntity status : entityList){
    
                    // Looks for an existing row with the same ID for the same account. The result
                    // is read by COL_ positions, which fit because the DDL declares its columns in
                    // COLUMNS order.
                    sql = "select * from STATUS_V3 where ID = " + status.id + " and account_id = "+status.account_id +";";
                    Cursor cursor = db.rawQuery(sql, null);
                    // statusid is null only when the query found no row. For example, status 42
                    // for account 1 is still inserted when account 2 already stores 42.
                    if(getCursorData(cursor).statusid == null){
                        //insert only when not stored yet for this account
                        setContentValues(values, status);
                        // statusid is removed so that SQLite assigns the primary key; the same
                        // values map is then reused for the next entity.
                        values.remove(StatusSchema.STATUS_ID);
                        db.insert(StatusSchema.TABLE_NAME, null, values);
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            }catch(Exception exception2){
                exception2.printStackTrace();
            }finally{
                db.endTransaction();
            }
        }catch(Exception exception1){
            exception1.printStackTrace();
        }
    }

    /**
     * Same task pattern as InsertStatusEntity, running updateReadMarkProcessTransaction instead.
     */
    private class UpdateStatusEntityReadMark extends LimitedAsyncTask<Void,Void,Void>{

        ArrayList<StatusEntity> entityList;

        public UpdateStatusEntityReadMark(ArrayList<StatusEntity> entityList){
            this.entityList = entityList;
        }

        @Override
        public Void doInBackground(Void... params) {
            try{
                SQLiteDatabase db = con.getWritableDatabase();
                updateReadMarkProcessTransaction(db,entityList);
            }catch(Exception exception){
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void data){
            Log.d("Soicha","status entity update end" + new Date().toGMTString());
        }
    }

    /**
     * Marks every listed status as read. Like insertStatusEntity, it keeps a reference to the
     * caller's list.
     */
    public void updateStatusEntityReadMark(ArrayList<StatusEntity> entityList){
        UpdateStatusEntityReadMark uss = new UpdateStatusEntityReadMark(entityList);
        uss.execute();
    }

    /**
     * Sets readmark to 1 on every row whose ID matches, for all accounts, in one transaction. Only
     * SQLException is caught inside; any other exception still passes through endTransaction,
     * which rolls back, and is printed by the outer catch.
     */
    private void updateReadMarkProcessTransaction(SQLiteDatabase db, ArrayList<StatusEntity> entityList) {
        try{
            db.beginTransaction();
            try{
                ContentValues values = new ContentValues();
                for(StatusEntity status : entityList){
                    // Only readmark is put, so the update leaves the other columns unchanged.
                    values.put(StatusSchema.READMARK, contentValue(true));
                    String whereClause = StatusSchema.ID + " = ?" ;
                    db.update(StatusSchema.TABLE_NAME, values, whereClause , new String [] {String.valueOf(status.id)} );
                }
                db.setTransactionSuccessful();
            }catch(SQLException e){
                e.printStackTrace();
            }finally{
                db.endTransaction();
            }
        }catch(Exception exception1){
            exception1.printStackTrace();
        }
    }
}
