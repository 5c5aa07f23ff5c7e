/*
 * Plain holder for one MENTIONS row. The Long ids stay null when getCursorData reads an empty
 * cursor.
 */
package jp.co.welrofen.android.soicha.db;

/**
 * Soichaアプリケーション用ストレージアクセスEntityクラス(MENTIONS)
 *
 */
public class MentionsEntity {

	public Long mentionsid;
	public Long status_id;
	public int account_id;

	public String toString(){

		return "MentionsEntity"
                        + " { mentionsid:" + mentionsid
			+ " status_id:" + status_id
			+ " account_id:" + account_id
			+ " }";
	}

}
