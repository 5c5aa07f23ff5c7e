/*
 * Stores direct messages in the SQLite table DIRECTMESSAGE_V3 through one DBConnection held in a
 * static field, and turns rows back into DirectMessageEntity objects or TimelineElement lists for
 * display. On write, setContentValues maps each entity field to its column: booleans become 0/1,
 * dates become epoch milliseconds and URLs become strings. On read, the contentTo helpers reverse
 * that mapping. Single inserts, replaces and deletes run at once on the caller's thread. The batch
 * paths run in one transaction on a task or a new thread and skip messages whose id and account_id
 * pair is already stored. The static onCreate, onUpgrade and onDrop methods work on a database
 * handed in by the caller.
 */
package jp.co.welrofen.android.soicha.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.DateTimeUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;

public class DirectMessageDao
{

    /**
     * Listed in table order, so position N here is the index held by the matching COL_ constant
     * below. Keep the DDL, this array and those constants in the same order.
     */
    private static String[] COLUMNS = { "directmessageid", "id", "sender_id", "text", "recipient_id",
        "created_at", "sender_screen_name", "recipient_screen_name", "account_id", "send_flg", "readmark",
        "screen_name", "name", "protected", "profile_image_url" };
    
    /**
     * The column order here is also what "select *" returns in insertProcessTransaction, which
     * getCursorData reads back by the COL_ indexes.
     */
    private static final String DDL_CREATE_TABLE = "create table " 
        + DirectMessageScheme.TABLE_NAME   + " ("   
        + "directmessageid integer primary key autoincrement" + ", " 
        + "id integer"                  + ", " 
        + "sender_id integer"           + ", "
        + "text text"                   + ", "
        + "recipient_id integer"        + ", "
        + "created_at text"             + ", "
        + "sender_screen_name text"     + ", "
        + "recipient_screen_name text"  + ", "
        + "account_id integer"          + ", "
        + "send_flg integer"            + ", "
        + "readmark integer"            + ", "
        + "screen_name text"            + ", "
        + "name text"                   + ", "
        + "protected integer"           + ", "
        + "profile_image_url text"      + ")"; 

    /**
     * Shared by every DAO instance and set by the first constructor call. The static insert method
     * depends on a DirectMessageDao having been created before it is called.
     */
    private static DBConnection con;
    
    /**
     * Cursor column indexes used by getCursorData. They hold only when the cursor selects COLUMNS
     * or "*" from this table.
     */
    private final int COL_DIRECTMESSAGEID = 0;
    private final int COL_ID = 1;
    private final int COL_SENDER_ID = 2;
    private final int COL_TEXT = 3;
    private final int COL_RECIPIENT_ID = 4;
    private final int COL_CREATED_AT = 5;
    private final int COL_SENDER_SCREEN_NAME = 6;
    private final int COL_RECIPIENT_SCREEN_NAME = 7;
    private final int COL_ACCOUNT_ID = 8;
    private final int COL_IS_SEND_FLG = 9;
    private final int COL_IS_READMARK = 10;
    private final int COL_SCREEN_NAME = 11;
    private final int COL_NAME = 12;
    private final int COL_IS_PROTECTED = 13;
    private final int COL_PROFILE_IMAGE_URL = 14;
    
    /**
     * Only the first constructor call passes its context to DBConnection.getInstance; later calls
     * reuse the stored connection.
     */
    public DirectMessageDao(Context context) {
        if (con == null) {
            con = DBConnection.getInstance(context);
        }
    }

    static void onCreate(SQLiteDatabase db) {
        db.execSQL(DDL_CREATE_TABLE);
        // The index makes each (id, account_id) pair unique. It names DIRECTMESSAGE_V3 literally,
        // so it must change along with TABLE_NAME.
        db.execSQL("create unique index idx_uniq_directmessage_v3_id_account_id ON DIRECTMESSAGE_V3(id,account_id)");
    }
    
    /**
     * Returns at once when the versions are equal. Any upgrade from a version below 4 moves data
     * out of the old DIRECTMESSAGE table. The log line is written for every version change that
     * gets past the first check.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == oldVersion) return;
        if (oldVersion < 4) {
            try {
                onCreate(db);
                // Copies at most the 200 rows with the highest ids. "select *" works only when the
                // old table has the same column count and order as the new one.
                db.execSQL("insert into "
                        + DirectMessageScheme.TABLE_NAME + " select * from " + "DIRECTMESSAGE ORDER BY id DESC LIMIT 200");
                db.execSQL("drop table DIRECTMESSAGE");
            } catch (Exception e) {
                // If any migration step throws, the new table is dropped and built again empty,
                // and the old table is removed if it still exists, so the upgrade ends with an
                // empty V3 table and no DIRECTMESSAGE table.
                db.execSQL("drop table if exists " + DirectMessageScheme.TABLE_NAME);
                onCreate(db);
                db.execSQL("drop table if exists DIRECTMESSAGE");
            }
        }
        Log.e("Soicha", "Not Implement Database upgrade scheme (" + oldVersion + " -> " + newVersion + " )");
    }
    
    /**
     * 当テーブルを削除します.
     * 
     * @param db
     */
    static public void onDrop(SQLiteDatabase db) {
        // Plain DROP TABLE with no "if exists", so it throws an SQLException when the table is
        // missing.
        db.execSQL("DROP TABLE " + DirectMessageScheme.TABLE_NAME);
    }

    
    /**
     * Puts every column into values, including directmessageid even when it is null. A null key in
     * an insert lets SQLite assign a new autoincrement id.
     */
    private static void setContentValues(ContentValues values, DirectMessageEntity entity) {
        values.put(DirectMessageScheme.DIRECTMESSAGEID, entity.directmessageid);
        values.put(DirectMessageScheme.ID, entity.id);
        values.put(DirectMessageScheme.SENDER_ID, entity.sender_id);
        values.put(DirectMessageScheme.TEXT, entity.text);
        values.put(DirectMessageScheme.RECIPIENT_ID, entity.recipient_id);
        // created_at must be non-null. It is stored as milliseconds since the epoch, and
        // contentToDate reads it back the same way.
        values.put(DirectMessageScheme.CREATED_AT, contentValue(entity.created_at));
        values.put(DirectMessageScheme.SENDER_SCREEN_NAME, entity.sender_screen_name);
        values.put(DirectMessageScheme.RECIPIENT_SCREEN_NAME, entity.recipient_screen_name);
        values.put(DirectMessageScheme.ACCOUNT_ID, entity.account_id);
        values.put(DirectMessageScheme.SEND_FLG, contentValue(entity.send_flg));        
        values.put(DirectMessageScheme.READMARK, contentValue(entity.readmark));
        values.put(DirectMessageScheme.SCREEN_NAME, entity.screenName);
        values.put(DirectMessageScheme.NAME, entity.name);
        values.put(DirectMessageScheme.IS_PROTECTED, contentValue(entity.isProtected));
        // The key is removed rather than left out, so a ContentValues reused across entities does
        // not keep the previous entity's URL. The column then ends up NULL.
        if (entity.profile_image_url != null) {
            values.put(DirectMessageScheme.PROFILE_IMAGE_URL, contentValue(entity.profile_image_url));
        } else {
            values.remove(DirectMessageScheme.PROFILE_IMAGE_URL);
        }
    }
    
    private static int contentValue(boolean b) {
        return b ? 1 : 0;
    }
    
    private static String contentValue(URL u) {
        return u.toString();
    }
    
    /**
     * A string that is not a valid URL yields null instead of an exception, so the
     * profile_image_url read from a row can be null.
     */
    private static URL contentToURL(String s) {
        URL u = null;
        try {
            u = new URL(s);
        } catch (MalformedURLException e) {
        }
        return u;
    }
    
    /**
     * Any non-zero value reads as true, while writes only ever store 1 or 0.
     */
    private static boolean contentToBoolean(int i) {
        return i == 0 ? false : true;
    }
    
    private static long contentValue(Date d) {
        return d.getTime();
    }
    
    private static Date contentToDate(long l) {
        return new Date(l);
    }
    
    /**
     * Reads only the first row of the cursor. With no rows it returns a fresh entity whose object
     * fields, id included, are all null. insertProcessTransaction relies on that null id to mean
     * "not stored".
     */
    private DirectMessageEntity getCursorData(Cursor cursor)
    {
        DirectMessageEntity entity = new DirectMessageEntity();
        if (cursor.moveToFirst())
        {
            entity.directmessageid = cursor.getLong(COL_DIRECTMESSAGEID);
            entity.id = cursor.getLong(COL_ID);
            entity.sender_id = cursor.getLong(COL_SENDER_ID);
            entity.text = cursor.getString(COL_TEXT);
            entity.recipient_id = cursor.getLong(COL_RECIPIENT_ID);
            entity.created_at = contentToDate(cursor.getLong(COL_CREATED_AT));
            entity.sender_screen_name = cursor.getString(COL_SENDER_SCREEN_NAME);
            entity.recipient_screen_name = cursor.getString(COL_RECIPIENT_SCREEN_NAME);
            entity.account_id = cursor.getInt(COL_ACCOUNT_ID);
            entity.send_flg = contentToBoolean(cursor.getInt(COL_IS_SEND_FLG));
            entity.readmark = contentToBoolean(cursor.getInt(COL_IS_READMARK));
            entity.screenName = cursor.getString(COL_SCREEN_NAME);
            entity.name = cursor.getString(COL_NAME);
            entity.isProtected = contentToBoolean(cursor.getInt(COL_IS_PROTECTED));
            entity.profile_image_url = contentToURL(cursor.getString(COL_PROFILE_IMAGE_URL));
        }
        return entity;
    }

    /**
     * CursorをTimelineElementのリストに詰めなおします。
     * 
     * @param account
     * @param cursor
     * 
     * @return elementList
     */
    private ArrayList<TimelineElement> getCursorElementList(Account account, Cursor cursor) {
        // Indexes 0 to 11 follow the SELECT list built in getDirectMessageTimeline (id, sender_id,
        // text, recipient_id, created_at, sender_screen_name, recipient_screen_name, readmark,
        // screen_name, name, protected, profile_image_url), not the COL_ constants.
        ArrayList<TimelineElement> elementList = new ArrayList<TimelineElement>();
        TimelineElement element;
        if (cursor.moveToFirst()) {
            // now is taken once, so every row's date string is built against the same reference
            // time. time is reused for each row.
            Calendar now = Calendar.getInstance();
            Calendar time = Calendar.getInstance();
            do {
                element = new TimelineElement();
                element.messageid = cursor.getLong(0);
                // Both branches assign the sender_id value: the first uses account.userid, which
                // is equal to it in that case.
                if(cursor.getLong(1) == account.userid){
                    element.userid = account.userid;
                }else{
                    element.userid = cursor.getLong(1);
                }
                element.message = cursor.getString(2);
                time.setTime(contentToDate(cursor.getLong(4)));
                element.date = DateTimeUtil.buildDateString(time, now);

                // readmark is passed through as the raw stored integer, 1 after
                // updateReadMarkProcessTransaction has run and 0 or 1 from the entity before that.
                element.alreadyReadFlg = cursor.getInt(7);
                element.imageUrlList = Image.createImageUrlList(cursor.getString(2), null);

                element.screenName = cursor.getString(8);
                element.name = cursor.getString(9);
                element.isProtected = contentToBoolean(cursor.getInt(10));
                element.profile_image_url = contentToURL(cursor.getString(11));
                
                // A row is kept only when both SoichaUtil checks return false. The checks use
                // Soicha.self.account rather than the account argument, so rows can be dropped and
                // the list can be shorter than loadsize.
                if (!SoichaUtil.isMessageMutable(element.message,Soicha.self.account.userid,3)
                    && !SoichaUtil.isUserMutable(element.screenName, Soicha.self.account.userid, 3)) {
                    elementList.add(element);
                }
                
            } while (cursor.moveToNext());
        }
        return elementList;
    }
    
    /*
     * public
     */

    /**
     * 指定したdirectmessageidのDirectMessageEntityを取得します
     * 
     * @param directmessageid
     * @return　directMessageEntity
     */
    public DirectMessageEntity findById(int directmessageid) {
        SQLiteDatabase db = con.getReadableDatabase();
        String where = DirectMessageScheme.DIRECTMESSAGEID + " = ?";
        String[] whereArgs = {
            String.valueOf(directmessageid)
        };

        // Looks up by the row's autoincrement key, not the message id. If nothing matches,
        // getCursorData returns an entity with null fields rather than null.
        Cursor cursor = db.query(DirectMessageScheme.TABLE_NAME,
                                 COLUMNS,
                                 where, whereArgs,
                                 null,
                                 null,
                                 null);

        DirectMessageEntity directMessageEntity = getCursorData(cursor);
        cursor.close();
        return directMessageEntity;
    }

    /**
     * アカウントIDに該当するDirectMesssageEntityの中で一番大きいidを持つDirectMesssageEntityのidを返します。
     * 
     * @param account_id
     * @return　maxMstatusId
     */
    public long findMaxStatusIdByAccountId(int account_id) {
        // Stays 0 only if the cursor has no row at all. The MAX aggregate always returns one row,
        // and its value is NULL when the account has no stored messages.
        long retLong = 0;
        SQLiteDatabase db = con.getReadableDatabase();
        String where = DirectMessageScheme.ACCOUNT_ID + " = ?";
        String[] whereArgs = {
            String.valueOf(account_id)
        };

        String[] selColumns = {
            "MAX(" + DirectMessageScheme.ID + ") AS MSTATUS_ID"
        };

        Cursor cursor = db.query(DirectMessageScheme.TABLE_NAME,
                                 selColumns,
                                 where,
                                 whereArgs,
                                 null,
                                 null,
                                 null);
        if(cursor.moveToFirst())
        {
            retLong = cursor.getLong(0);
        }
        cursor.close();
        return retLong;
    }

    /**
     * ダイレクトメッセージタイムラインを取得します。（TimelineElementList）
     * 
     * @param account
     * @param loadsize 取得する件数、idが大きい方から指定数取得します。
     * @return　statusTimeline
     */
    public ArrayList<TimelineElement> getDirectMessageTimeline(Account account, int loadsize) {
        ArrayList<TimelineElement> statusTimeline;
        SQLiteDatabase db = con.getReadableDatabase(); 
        // The account id and loadsize are appended as numbers. Ordering by id DESC with LIMIT
        // gives the newest messages, for example the 20 highest ids when loadsize is 20.
        String sqlstr =
            " SELECT "
            + DirectMessageScheme.ID
            + "       , " + DirectMessageScheme.SENDER_ID
            + " \t\t, " + DirectMessageScheme.TEXT
            + "       , " + DirectMessageScheme.RECIPIENT_ID
            + "       , " +  DirectMessageScheme.CREATED_AT
            + "       , " + DirectMessageScheme.SENDER_SCREEN_NAME
            + "       , " + DirectMessageScheme.RECIPIENT_SCREEN_NAME
            + "       , " + DirectMessageScheme.READMARK
            + "       , " + DirectMessageScheme.SCREEN_NAME
            + "       , " + DirectMessageScheme.NAME
            + "       , " + DirectMessageScheme.IS_PROTECTED
            + "       , " + DirectMessageScheme.PROFILE_IMAGE_URL
            + "  FROM " + DirectMessageScheme.TABLE_NAME 
            + " WHERE " + DirectMessageScheme.ACCOUNT_ID + " = "+account.account_id
            + " ORDER BY "+DirectMessageScheme.ID + " DESC "
            + " LIMIT " + loadsize;
        try {
            Cursor cursor = db.rawQuery(sqlstr, null);
            statusTimeline = getCursorElementList(account, cursor);
            cursor.close();
        } catch (SQLiteException se) {
            // A missing table is created on the spot, together with the StatusDao table, and an
            // empty list is returned. Any other SQLite error returns null, so callers must handle
            // a null result.
            if(se.getMessage().contains("no such table:"))
            {
                onCreate(db);
                StatusDao.onCreate(db);
                statusTimeline = new ArrayList<TimelineElement>();
            }else{
                statusTimeline = null;
            }
        }
        return statusTimeline;
    }

    /**
     * DirectMesssageEntityをreplaceします
     * 
     * @param directmessage 
     *          
     *          replaceを行う対象のDirectMesssageEntity 
     */
    public void replace(DirectMessageEntity directmessage) {
        // Runs on the caller's thread with no transaction. replaceOrThrow raises an SQLException
        // instead of returning -1.
        SQLiteDatabase db = con.getWritableDatabase();
        replaceProcess(db, directmessage);
    }

    /**
     * リストで受け取ったDirectMessageEntityを一括でreplaceします。
     * 
     * @param directMessageEntityList 
     *          
     *          replaceを行う対象のDirectMesssageEntityが入ったリスト
     *          
     */
    public void replace(ArrayList<DirectMessageEntity> directMessageEntityList) {
        // Each entity is replaced separately with no enclosing transaction, so a failure partway
        // leaves the earlier rows written.
        SQLiteDatabase db = con.getWritableDatabase();
        for (DirectMessageEntity entity : directMessageEntityList) {
            replaceProcess(db, entity);
        }
    }
    
    /**
     * 指定したidのDirectMessageEntityを削除します。
     * 
     * @param id
     */
    public void delete(long id) {
        // Matches on the message id column across all accounts. Because of overloading, an int
        // argument goes to delete(int), so pass a long (for example 5L) to reach this method.
        SQLiteDatabase db = con.getWritableDatabase();
        deleteProcess(db, id);
    }
    
    /**
     * 指定したaccount_idのDirectMessageEntityを削除します。
     * 
     * @param account_id
     */
    public void delete(int account_id) {
        // Removes every stored message of the given account.
        SQLiteDatabase db = con.getWritableDatabase();
        deleteByAccountIdProcess(db, account_id);
    }
    
    /**
     * リストで受け取ったidに該当するDirectMesssageEntityを一括で削除します。
     * 
     * @param mstatusidlist
     */
    public void delete(ArrayList<Long> mstatusidlist) {
        // Deletes one id at a time with no transaction. An empty list does nothing.
        SQLiteDatabase db = con.getWritableDatabase();
        for(long id : mstatusidlist){
            deleteProcess(db, id);
        }
    }
    
    /**
     * 受け取ったDirectMessageEntityをinsertします。
     * 
     * insertはそれぞれの項目が一致しているか調べず、強制的に新規レコードとして追加します。
     * 
     * @param directMessageEntity
     */
    public static void insert(DirectMessageEntity directMessageEntity) {
        // Static and dependent on the shared con, so it fails if no DirectMessageDao has been
        // constructed yet.
        SQLiteDatabase db = con.getWritableDatabase();
        insertProcess(db, directMessageEntity);
    }
    
    /**
     * Inserts each entity on the caller's thread without a transaction or a duplicate check.
     */
    public void insert(ArrayList<DirectMessageEntity> directMessageEntityList) {
        SQLiteDatabase db = con.getWritableDatabase();
        for (DirectMessageEntity entity : directMessageEntityList) {
            insertProcess(db, entity);
        }
    }

    /*
     * private
     */
    private void replaceProcess(SQLiteDatabase db, DirectMessageEntity entity) {
        ContentValues values = new ContentValues();
        setContentValues(values, entity);
        
        // REPLACE deletes any row that clashes on the primary key or on the unique (id,
        // account_id) index before inserting. With a null directmessageid, the replaced message
        // gets a new autoincrement key.
        db.replaceOrThrow(DirectMessageScheme.TABLE_NAME, null, values);
    }
    
    private void deleteProcess(SQLiteDatabase db, long id) {
        // The id column is the message id, so a message stored under several accounts is removed
        // for all of them.
        String where = DirectMessageScheme.ID + " = ?";
        String[] whereArgs = { String.valueOf(id) };
        db.delete(DirectMessageScheme.TABLE_NAME, where, whereArgs);
    }
    
    /**
     * Public, unlike the other process helpers, and it uses the db passed in, so a caller can run
     * it inside its own transaction.
     */
    public void deleteByAccountIdProcess(SQLiteDatabase db, int accountId) {
        String where = DirectMessageScheme.ACCOUNT_ID + " = ?";
        String[] whereArgs = { String.valueOf(accountId) };
        db.delete(DirectMessageScheme.TABLE_NAME, where, whereArgs);
    }

    private static void insertProcess(SQLiteDatabase db, DirectMessageEntity entity) {
        ContentValues values = new ContentValues();
        setContentValues(values, entity);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing, so a duplicate (id,
        // account_id) pair is dropped without an exception.
        db.insert(DirectMessageScheme.TABLE_NAME, null, values);
    }
    
    /**
     * 受け取ったリストを一括インサートします。
     * 
     * @param directMessageEntityList
     */
    public void insertDirectMessageEntity(ArrayList<DirectMessageEntity> directMessageEntityList){
        // Hands the list to a LimitedAsyncTask whose doInBackground runs insertProcessTransaction.
        // The list is read later, so it should not change after this call.
        InsertDirectMessageEntity task = new InsertDirectMessageEntity(directMessageEntityList);
        task.execute();
    }
    
    /**
     * 受け取ったリストを別スレッドで一括インサートします。
     * 
     * @param entityList
     */
    public void insertDirectMessageEntityForService(final ArrayList<DirectMessageEntity> entityList) {
        // Starts a new raw thread for each call. Any exception, including one from opening the
        // database, is only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SQLiteDatabase db = con.getWritableDatabase();
                    insertProcessTransaction(db, entityList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        }).start();
    }

    /**
     * Holds the list and, in doInBackground, writes it with insertProcessTransaction, catching and
     * printing every exception. onPostExecute only logs the end time.
     */
    private class InsertDirectMessageEntity extends LimitedAsyncTask<Void, Void, Void>{
        ArrayList<DirectMessageEntity> entityList;
        
        public InsertDirectMessageEntity(ArrayList<DirectMessageEntity> directMessageEntityList) {
            this.entityList = directMessageEntityList;
        }
        
        @Override
        public Void doInBackground(Void... params) {
            try {
                SQLiteDatabase db = con.getWritableDatabase();
                insertProcessTransaction(db, entityList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        public void onPostExecute(Void result) {
            Log.d("Soicha", "DM entity insert end" + new Date().toGMTString());
        }
    }

    /**
     * Per entity, queries by id and account_id and inserts only when getCursorData finds no row.
     * All inserts share one transaction, so an SQLException rolls back the whole batch rather than
     * only the failing message.
     */
    private void insertProcessTransaction(SQLiteDatabase db, ArrayList<DirectMessageEntity> directMessageEntityList) {
        try {
            db.beginTransaction();
            try {
                // One ContentValues is reused for every entity. setContentValues overwrites all
                // keys, and the null-URL branch removes the key, so no value carries over to the
                // next entity.
                ContentValues values = new ContentValues();
                for(DirectMessageEntity entity : directMessageEntityList){
                    // 同じアカウントの同じIdのデータが存在するか確認。
                    String sql = "select * from DIRECTMESSAGE_V3 where id = "+entity.id +" and account_id = "+entity.account_id+";";
                    // The full row is selected so that getCursorData can read it by the COL_
                    // indexes, which match the table's column order.
                    Cursor cursor = db.rawQuery(sql, null);
                    DirectMessageEntity dEntity = getCursorData(cursor);
                    // idがnullということはデータが存在しないということなので存在しない場合のみinsertを実行。
                    if(dEntity.id == null ){
                        setContentValues(values, entity);
                        // directmessageidは自動採番させるため省略する。
                        values.remove(DirectMessageScheme.DIRECTMESSAGEID);
                        db.insert(DirectMessageScheme.TABLE_NAME, null, values);
                    }
                    cursor.close();
                }
                // Reached only if the whole loop finished. Otherwise endTransaction in the finally
                // block rolls back every insert in this batch.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 受け取ったリストを一括アップデートします。
     * 
     * @param directMessageEntityList
     */
    public void updateDirectMessageEntityReadMark(ArrayList<DirectMessageEntity> directMessageEntityList){
        UpdateDirectMessageEntityReadMark task = new UpdateDirectMessageEntityReadMark(directMessageEntityList);
        task.execute();
    }
    
    /**
     * Unlike InsertDirectMessageEntity, doInBackground catches nothing itself. An exception from
     * getWritableDatabase is not caught here, while errors inside the update are caught in
     * updateReadMarkProcessTransaction.
     */
    private class UpdateDirectMessageEntityReadMark extends LimitedAsyncTask<Void, Void, Void>{
        ArrayList<DirectMessageEntity> entityList;
        
        public UpdateDirectMessageEntityReadMark(ArrayList<DirectMessageEntity> directMessageEntityList) {
            this.entityList = directMessageEntityList;
        }
        
        @Override
        public Void doInBackground(Void... params) {
            SQLiteDatabase db = con.getWritableDatabase();
            updateReadMarkProcessTransaction(db, entityList);
            return null;
        }
        
        @Override
        public void onPostExecute(Void result) {
            Log.d("Soicha", "DM entity update end" + new Date().toGMTString());
        }
    }
    
    /**
     * Sets readmark to 1 for each entity's message id, across all accounts, in one transaction. An
     * SQLException undoes every update in the batch.
     */
    private void updateReadMarkProcessTransaction(SQLiteDatabase db, ArrayList<DirectMessageEntity> directMessageEntityList) {
        try {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                for(DirectMessageEntity entity : directMessageEntityList){
                    // Only readmark is in values, so no other column of the matched rows changes.
                    // A row that does not exist is simply not updated.
                    values.put(DirectMessageScheme.READMARK, 1);
                    String where = DirectMessageScheme.ID + " = ?";
                    String[] whereArgs = { String.valueOf(entity.id) };
                    db.update(DirectMessageScheme.TABLE_NAME, values, where, whereArgs);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
