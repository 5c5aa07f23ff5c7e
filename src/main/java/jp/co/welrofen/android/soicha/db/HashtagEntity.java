/*
 * Holds one HASHTAG row for HashtagDao; getSummary turns id 3, userid 42, hashtag x with the flag
 * set into "@3(42)x ALWAYS_ADD".
 */
package jp.co.welrofen.android.soicha.db;

/**
 * DB格納情報確認
 *
 */
public class HashtagEntity {

	/**
	 * ローカルのID
	 */
	public int id;

	/**
	 * アカウントID
	 */
	public int accountid;

	/**
	 * ユーザーID
	 */
	public Long userid;

	/**
	 * ハッシュタグ
	 */
	public String hashtag;

	/**
	 * 常に付加する
	 */
	public boolean always_add_flag;

	/**
	 * オブジェクトの情報を文字列で出力する。
	 */
	public String toString() {
		return "HashtagEntity { id:" + id + " accountid:" + accountid + " userid:" + userid + " hashtag:" + hashtag
				+ (always_add_flag?" ALWAYS_ADD":"")
				+ " }";
	}

	public String getSummary() {
		return "@" + id + "(" + userid + ")" + hashtag
				+ (always_add_flag?" ALWAYS_ADD":"");
	}
}
