/*
 * Holds one row of the user picker: the numeric user id, the id and name text shown, and
 * footerFlg, which marks the "load more" footer row that UserSelectAdapter expects only at the
 * list's end.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class UserSelectElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public long userId;
	public boolean footerFlg;

	public String usrsc_element_TxtUserId;
	public String usrsc_element_TxtUserName;

	public UserSelectElement() {}

    public UserSelectElement(long userId, boolean footerFlg, String usrsc_element_TxtUserId, String usrsc_element_TxtUserName) {
    	this.userId = userId;
    	this.footerFlg = footerFlg;
    	this.usrsc_element_TxtUserId = usrsc_element_TxtUserId;
    	this.usrsc_element_TxtUserName = usrsc_element_TxtUserName;
    }
}
