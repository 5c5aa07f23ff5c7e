package jp.co.welrofen.android.soicha.db;

/**
 * {@link #TABLE_NAME TIMELINE} schema.<br>
 */
public interface TimelineSchema {

	/** TABLE */
	public static final String TABLE_NAME = "TIMELINE";

	/** COLUMN tldefineid */
	public static final String TLDEFINEID = "tldefineid";
    /** COLUMN account_id */
    public static final String ACCOUNT_ID = "account_id";
    /** COLUMN disp_no */
	public static final String DISP_NO    = "disp_no";
    /** COLUMN type */
	public static final String TYPE       = "type";
	/** COLUMN usergroup_name */
	public static final String USERGROUP_NAME = "usergroup_name";
    /** COLUMN search_word */
	public static final String SEARCH_WORD    = "search_word";
	/** COLUMN full name */
	public static final String LIST_FULL_NAME = "list_full_name";
    /** COLUMN login name */
	public static final String LIST_LOGIN_NAME = "list_login_name";
	/** COLUMN list_id */
	public static final String LIST_ID = "list_id";
	/** COLUMN google_id */
	public static final String GOOGLE_ID = "google_id";
	/** COLUMN google_title */
	public static final String GOOGLE_TITLE = "google_title";

}
