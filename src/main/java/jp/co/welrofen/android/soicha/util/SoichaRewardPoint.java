/*
 * Serializable record of an identifier, point sum, item id, status and an expiry time held in
 * milliseconds.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaRewardPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	public String identifier;
	public int pointsum;
	public int item_id;
	public boolean status;
	public long expire_date_in_millis;
	
	@Override
	public String toString() {
		// Only identifier and pointsum are printed; the other three fields are left out.
		return "SoichaRewardPoint [identifier="
				+ identifier + ", pointsum=" + pointsum + "]";
	}

}
