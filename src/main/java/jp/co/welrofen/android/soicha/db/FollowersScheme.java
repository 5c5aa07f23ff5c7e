package jp.co.welrofen.android.soicha.db;

/**
 * Table and column names shared by FollowersDao's DDL, projection and where clauses.
 */
public interface FollowersScheme
{
	public final static String TABLE_NAME = "FOLLOWERS";

	public final static String FOLLOWERSID = "followersid";
	public final static String ID = "id";
	public final static String ACCOUNT_ID = "account_id";

}
