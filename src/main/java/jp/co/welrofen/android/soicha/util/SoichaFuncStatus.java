/*
 * Serializable set of on/off flags, one for sync settings and one each for several external
 * services. All of them are primitive booleans that default to false, and toString prints each
 * flag.
 */
package jp.co.welrofen.android.soicha.util;

import java.io.Serializable;

public class SoichaFuncStatus implements Serializable {

	private static final long serialVersionUID = 1;

	public boolean syncSettingStatus;
	public boolean faceBookStatus;
	public boolean gmailStatus;
	public boolean mixiStatus;
	public boolean googleReaderStatus;

	@Override
	public String toString() {
		return "SoichaFuncStatus [syncSettingStatus=" + syncSettingStatus
				+ ", faceBookStatus=" + faceBookStatus + ", gmailStatus="
				+ gmailStatus + ", mixiStatus=" + mixiStatus
				+ ", googleReaderStatus=" + googleReaderStatus + "]";
	}

}
