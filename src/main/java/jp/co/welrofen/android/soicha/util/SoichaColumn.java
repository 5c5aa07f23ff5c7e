/*
 * Serializable record of one column: its key, display name, position and type, the owning
 * account's type, id and name, and a free-form parameter string. The fields are public and boxed,
 * so any unset field is null, and toString prints all of them.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	public String column_key;
	public String column_name;
	public Integer position;
	public Integer column_type;
	public Integer account_type;
	public Long account_id;
	public String account_name;
	public String parameter;

	@Override
	public String toString() {
		return "SoichaColumn [column_key=" + column_key + ", column_name="
				+ column_name + ", position=" + position + ", column_type="
				+ column_type + ", account_type=" + account_type
				+ ", account_id=" + account_id + ", account_name="
				+ account_name + ", parameter=" + parameter + "]";
	}

}
