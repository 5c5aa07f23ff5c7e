/*
 * Constants naming the ACCOUNT table and its six columns, spelled the same as in AccountDao's
 * create statement.
 */
package jp.co.welrofen.android.soicha.db;

public interface AccountScheme {
    public static final String TABLE_NAME = "ACCOUNT";
    public static final String ACCOUNTID = "accountid";
    public static final String SCREEN_NAME = "screen_name";
    public static final String USER_ID = "user_id";
    public static final String DISP_NO = "disp_no";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ACCESS_SECRET = "access_secret";
}
