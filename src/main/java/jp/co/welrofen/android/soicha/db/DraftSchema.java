/*
 * Table and column names for drafts, shared by DraftDao's DDL, projection and queries. The key
 * column is named "_id", the name Android's CursorAdapter requires for a row id.
 */
package jp.co.welrofen.android.soicha.db;

public interface DraftSchema
{
	public final static String TABLE_NAME = "DRAFT";

	public final static String ID = "_id";
	public final static String ACCOUNT_ID = "accountid";
	public final static String TYPE = "type";
	public final static String TEXT = "text";
	public final static String CREATE_AT = "create_at";
	public final static String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
	public final static String IN_REPLY_TO_TEXT = "in_reply_to_text";
	public final static String TO_SCREEN_NAME = "to_screen_name";
	public final static String LATITUDE = "latitude";
	public final static String LONGITUDE = "longitude";
	public final static String DATA1 = "data1";
	public final static String DATA2 = "data2";
	public final static String DATA3 = "data3";
	public final static String DATA4 = "data4";

}
