/*
 * Carries one timeline message for a search list: message and user IDs, author login name, text,
 * date string, icon URL, read flag, attached image URLs, coordinates and source. It is
 * Serializable, and toString gives a short readable summary.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.ImageUrl;

public class SearchlineElement implements Serializable {
	private static final long	serialVersionUID	= 1L;

	public long					messageid;
	public long					userid;
	public String				loginname;
	public String				message;
	public String				date;
	public String				iconurl;
	public int					alreadyReadFlg;
	public ArrayList<ImageUrl>	imageUrlList;
	public double				latitude;
	public double				longitude;
	public String				source;

	public SearchlineElement() {

	}

	public SearchlineElement(long messageid, long userid, String loginname, String message, String date, String iconurl,
			int alreadyReadFlg, ArrayList<ImageUrl> tImageUrlList, double latitude, double longitude, String source) {
		this.messageid = messageid;
		this.userid = userid;
		this.loginname = loginname;
		this.message = message;
		this.date = date;
		this.iconurl = iconurl;
		this.alreadyReadFlg = alreadyReadFlg;
		// The list reference is kept as given, so later changes to the caller's list show up here
		// as well.
		this.imageUrlList = tImageUrlList;
		this.latitude = latitude;
		this.longitude = longitude;
		this.source = source;
	}

	/*
	 * (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For message ID 42, text "hi", date "d" and login "bob", this yields "ID:42 hi", then a
		// newline, then "at d by bob".
		return "ID:" + this.messageid + " " + this.message + "\nat " + this.date + " by " + this.loginname;
	}

}
