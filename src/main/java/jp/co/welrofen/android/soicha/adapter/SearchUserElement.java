/*
 * Holds one user search result as three strings (user ID, name and info). The three-argument
 * constructor sets all of them, and the empty one leaves them null. It is Serializable, so
 * instances can go into an Intent extra or a Bundle.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class SearchUserElement implements Serializable {
	private static final long	serialVersionUID	= 1L;
	/**
	 * ユーザーID
	 */
	public String				serch_user_element_TxtUserId;
	/**
	 * ユーザー名
	 */
	public String				serch_user_element_TxtUserName;
	/**
	 * ユーザー情報
	 */
	public String				serch_user_element_TxtUserInfo;

	/**
	 * デフォルトコンストラクタ
	 */
	public SearchUserElement() {

	}

	/**
	 * コンストラクタ
	 * 
	 * @param searchUserId
	 *            ユーザーID
	 * @param searchUserName
	 *            ユーザー名
	 * @param searchUserInfo
	 *            ユーザー情報
	 */
	public SearchUserElement(String searchUserId, String searchUserName, String searchUserInfo) {
		this.serch_user_element_TxtUserId = searchUserId;
		this.serch_user_element_TxtUserName = searchUserName;
		this.serch_user_element_TxtUserInfo = searchUserInfo;
	}
}
