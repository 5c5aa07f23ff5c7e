/*
 * Serializable record of one account: its type, user id and password, OAuth token pair, display
 * name, position, a dictionary key, profile image URL and protection flag. toString prints every
 * field.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Integer fields are boxed, so an unset one is null rather than 0 and prints as "null" in
	 * toString.
	 */
	public Integer account_type;

	public String user_id;
	public String password;

	public String oauth_token;
	public String oauth_token_secret;

	public String user_name;
	public Integer position;

	public Integer dic_key;

	public String profile_image_url;

	public Integer protected_soicha;

	@Override
	public String toString() {
		return "SoichaAccount [account_type=" + account_type + ", user_id="
				+ user_id + ", password=" + password + ", oauth_token="
				+ oauth_token + ", oauth_token_secret=" + oauth_token_secret
				+ ", user_name=" + user_name + ", position=" + position
				+ ", dic_key=" + dic_key + ", profile_image_url="
				+ profile_image_url + ", protected_soicha=" + protected_soicha
				+ "]";
	}

}
