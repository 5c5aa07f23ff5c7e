/*
 * Plain holder for one draft row, read and written field by field by DraftDao; the wrapper types
 * mark nullable columns, and photoInfoList is filled only by single-row lookups.
 */
package jp.co.welrofen.android.soicha.db;

import java.util.ArrayList;
import java.util.Date;

import jp.co.welrofen.android.util.PhotoUploadContainer;

public class DraftEntity
{
	public int id;
	public int accountid;
	public int type;
	public String text;
	public Date create_at;
	public Long in_reply_to_status_id;
	public String in_reply_to_text;
	public String to_screen_name;
	public Double latitude;
	public Double longitude;
	public ArrayList<PhotoUploadContainer> photoInfoList;

	/**
	 * Calls toString on create_at, so it needs a non-null date; getSummary has the same
	 * requirement.
	 */
	public String toString() {
		return "HashtagEntity {"
				+ " id:" + this.id
				+ " accountid:" + this.accountid
				+ " type:" + this.type
				+ " text:" + this.text
				+ " create_at:" + this.create_at.toString()
				+ " in_reply_to_status_id:" + this.in_reply_to_status_id
				+ " in_reply_to_text:" + this.in_reply_to_text
				+ " to_screen_name:" + this.to_screen_name
				+ " latitude:" + this.latitude
				+ " longitude:" + this.longitude
				+ " }";
	}

	public String getSummary() {
		return "@" + this.id + "(" + this.accountid + ")"
				+ this.text
				+ " date:" + this.create_at.toString();
	}

}
