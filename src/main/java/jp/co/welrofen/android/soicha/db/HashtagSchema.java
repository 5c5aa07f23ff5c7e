package jp.co.welrofen.android.soicha.db;

/**
 * Names the HASHTAG table and its columns, which HashtagDao uses in DDL, queries and ContentValues
 * keys.
 */
public interface HashtagSchema {
	static final String TABLE_NAME = "HASHTAG";

	static final String ID = "_id";
	static final String ACCOUNT_ID = "accountid";
	static final String USERID = "userid";
	static final String HASHTAG = "hashtag";
	static final String ALWAYS_ADD_FLAG = "always_add_flag";
}
