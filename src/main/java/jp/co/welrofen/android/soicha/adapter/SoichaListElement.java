package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

/**
 * Serializable so it can be passed as an Intent extra, such as "entity" or "selected_lists".
 */
public class SoichaListElement implements Serializable {
	private static final long serialVersionUID 		= 1L;
	/** リスト名 */
	public String  list_name						;
	/** リスト情報 */
	public String  list_info						;
	/** リストに含まれているユーザー数*/
	public int user_count							;
	/** リストを購読しているユーザー数*/
	public int subscriber_count						;
	/** リストの説明文*/
	public String  list_description					;
	/** プライベート/パブリックリストチェック
	 * 0 … パブリック
	 * 1 … プライベート	*/
	public int list_public_key							;
	/** リストID */
	public long list_id								;
	/** 作成者ユーザーID */
	public long list_uid							;
	/** リスト選択状態 */
	public boolean list_select						;

	/**
	 * コンストラクタ
	 */
	public SoichaListElement() {

	}

	/**
	 * コンストラクタ
	 * @param list_name リスト名
	 * @param list_info リスト情報
	 * @param user_count リストに含まれているユーザー数
	 * @param subscriber_count リストを購読しているユーザー数
	 * @param list_description リストの紹介文
	 * @param list_public_key プライベート/パブリック表示
	 * @param list_id リストID
	 * @param list_uid 作成者のユーザーID
	 * @param list_select リスト選択状態
	 */
	public SoichaListElement(String list_name,
							String list_info,
							int user_count,
							int subscriber_count,
							String list_description,
							int list_public_key,
							int list_id,
							long list_uid,
							boolean list_select) {
		this.list_name = list_name;
		this.list_info = list_info;
		this.user_count = user_count;
		this.subscriber_count = subscriber_count;
		this.list_description = list_description;
		this.list_public_key = list_public_key;
		// The constructor takes list_id as an int, though the field is a long; readers in
		// SoichaListAdapter parse it back as an int.
		this.list_id = list_id;
		this.list_uid = list_uid;
		this.list_select = list_select;
	}
}
