package jp.co.welrofen.android.soicha.db;

/**
 * Table and column names used by FriendsDao for its DDL, projection and where clauses.
 */
public interface FriendsScheme
{
	public final static String TABLE_NAME = "FRIENDS";

	public final static String FRIENDSID = "friendsid";
	public final static String ID = "id";
	public final static String ACCOUNT_ID = "account_id";

}
