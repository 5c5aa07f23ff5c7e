/*
 * Serializable record of one function's id, name and on/off status; status is a primitive boolean,
 * so it defaults to false.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaFunc implements Serializable {

	private static final long serialVersionUID = 1L;

	public String func_id;
	public String func_name;
	public boolean status;

	@Override
	public String toString() {
		return "SoichaFunc [func_id=" + func_id + ", func_name=" + func_name
				+ ", status=" + status + "]";
	}

}
