/*
 * Serializable bundle that pairs an account type with one SoichaAccount and a list of
 * SoichaColumn. Serializing it also serializes the account and every column in the list.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;
import java.util.ArrayList;

public class SoichaServiceTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer account_type;
	public SoichaAccount soichaAccount;
	public ArrayList<SoichaColumn> soichaColumnList;

	@Override
	public String toString() {
		return "SoichaServiceTask [account_type=" + account_type
				+ ", soichaAccount=" + soichaAccount + ", soichaColumnList="
				+ soichaColumnList + "]";
	}

}
