/*
 * Serializable record for one menu row, holding the local account id, the service user id, the
 * display name and a type that the adapter compares with TYPE_TWITTER_ACCOUNT or
 * TYPE_FACEBOOK_ACCOUNT.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class SoichaMenuElement implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final int TYPE_TWITTER_ACCOUNT = 1;
	public static final int TYPE_FACEBOOK_ACCOUNT = 2;
	
	public int smenu_account_id;
	public long smenu_user_id;
	public String smenu_TxtAccount;
	/**
	 * Rows of any other type get no avatar bitmap when bound.
	 */
	public int type;
	
	public SoichaMenuElement(){}
	
	public SoichaMenuElement(int smenu_account_id, long smenu_user_id, String smenu_TxtAccount, int type) {
		super();
		this.smenu_account_id = smenu_account_id;
		this.smenu_user_id = smenu_user_id;
		this.smenu_TxtAccount = smenu_TxtAccount;
		this.type = type;
	}
}
