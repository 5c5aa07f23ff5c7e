package jp.co.welrofen.android.soicha.db;

/*
CREATE TABLE HOME (
homeid INTEGER PRIMARY KEY AUTOINCREMENT,
status_id INTEGER,
account_id INTEGER
) 
 */

public interface HomeScheme {
	/**
	 * Shared by the DDL, the queries and the unique index. onUpgrade only logs, so a rename never
	 * reaches existing databases.
	 */
	static final String HOMEID = "homeid";
	static final String STATUS_ID = "status_id";
	static final String ACCOUNT_ID = "account_id";
	static final String TABLE_NAME = "HOME";
}
