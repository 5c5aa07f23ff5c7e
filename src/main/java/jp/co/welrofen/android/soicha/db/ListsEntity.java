/*
 * Plain holder for one LISTS row. listsid and status_id are boxed, so they stay null when
 * getCursorData reads an empty cursor.
 */
package jp.co.welrofen.android.soicha.db;

/**
 * Soichaアプリケーション用ストレージアクセスEntityクラス(LISTS)
 *
 */
public class ListsEntity {

	public Long listsid;
	public Long status_id;
	public int account_id;
	public String list_full_name;

	public String toString(){

		return "ListsEntity"
                        + " { listsid:" + listsid
			+ " status_id:" + status_id
			+ " account_id:" + account_id
			+ " list_full_name:" + list_full_name
			+ " }";
	}

}
