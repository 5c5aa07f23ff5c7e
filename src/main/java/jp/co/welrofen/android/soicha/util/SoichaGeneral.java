/*
 * Serializable record of two boxed integers and two strings. Unset fields stay null, and toString
 * prints all four.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaGeneral implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer gen_cls;
	public Integer gen_code;
	public String  gen_msg;
	public String  gen_res;

	@Override
	public String toString() {
		return "SoichaGeneral [gen_cls=" + gen_cls + ", gen_code=" + gen_code
				+ ", gen_msg=" + gen_msg + ", gen_res=" + gen_res + "]";
	}

}
