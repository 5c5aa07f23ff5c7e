package jp.co.welrofen.android.soicha.db;

/**
 * Soichaストレージアクセス スキーマ定義クラス(LISTS)
 *
 */
public interface ListsScheme {

	/**
	 * テーブル名
	 */
	public static final String TABLE_NAME = "LISTS";
	/**
	 * LISTSID
	 */
	public static final String LISTSID = "listsid";
	/**
	 * 紐づくツイートのID
	 */
	public static final String STATUS_ID = "status_id";
	/**
	 * アカウントID
	 */
	public static final String ACCOUNT_ID = "account_id";
	/**
	 * リストユーザ名+リスト名称
	 */
	public static final String LIST_FULL_NAME = "list_full_name";

}
