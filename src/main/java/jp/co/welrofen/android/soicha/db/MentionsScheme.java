package jp.co.welrofen.android.soicha.db;

/**
 * Soichaストレージアクセス スキーマ定義クラス(MENTIONS)
 *
 */
public interface MentionsScheme {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "MENTIONS";
	/**
	 * ID
	 */
	public static final String MENTIONSID = "mentionsid";
	/**
	 * 紐づくツイートのID
	 */
	public static final String STATUS_ID = "status_id";
	/**
	 * アカウントID
	 */
	public static final String ACCOUNT_ID = "account_id";

}
