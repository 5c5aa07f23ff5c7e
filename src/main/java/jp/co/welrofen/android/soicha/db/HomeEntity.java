package jp.co.welrofen.android.soicha.db;

/**
 * DB格納情報確認
 *
 */
public class HomeEntity {
	/*
	 * CREATE TABLE HOME (
	 * 		homeid INTEGER PRIMARY KEY AUTOINCREMENT,
	 * 		status_id INTEGER, 
	 * 		account_id INTEGER
	 * ) 
	 */

	/**
	 * HOMEテーブルのID <br>
	 */
	public Long homeid;
	
	/** 
	 * ステータスID <br>
	 */
	public Long status_id;
	
	/** 
	 * アカウントID連番
	 */
	public int account_id;
	

	/**
	 * オブジェクトの情報を文字列で出力する。
	 */
	public String toString() {
		// A null homeid or status_id prints as "null", which marks an entity not read from a row.
		return "HomeEntity { homeid:" + homeid + " status_id:" + status_id 
				+ " account_id:" + account_id
				+ " }";
	}
}
