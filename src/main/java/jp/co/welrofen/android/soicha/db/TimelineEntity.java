package jp.co.welrofen.android.soicha.db;

/**
 * Timeline Entity.<br>
 *
 * - Database access only via {@link TimelineDao}<br>
 */
public class TimelineEntity {

	/** tldefineid ... AutoIncrement */
	public int      tldefineid     = 0;
    /** account id */
    public int      account_id     = 0;
    /** Order number */
	public int      disp_no        = 0;
    /** Type */
	public int      type           = 0;
	/** User group name */
	public String   usergroup_name;
    /** Search word */
	public String   search_word;
	/** List ... full name */
	public String   list_full_name;
    /** List ... login_name */
	public String   list_login_name;
    /** List ... id */
	public long     list_id= 0;
	/** Google id */
	public String   google_id;
	/** Google Title */
	public String   google_title;

	/*---------------------------------------------------------------------------*
	 * basic method                                                              *
	 *---------------------------------------------------------------------------*/
	@Override
	public String toString() {
		// Builds one line such as "TimelineEntity { tldefineid:3 account_id:1 disp_no:0 ... }". A
		// null string field appears as the text null. google_id and google_title are not part of
		// the text.
		StringBuilder sb = new StringBuilder();
		sb.append(TimelineEntity.class.getSimpleName());
		sb.append(" { ");
		sb.append("tldefineid:").append(tldefineid);
		sb.append(" account_id:").append(account_id);
		sb.append(" disp_no:").append(disp_no);
        sb.append(" type:").append(type);
        sb.append(" usergroup_name:").append(usergroup_name);
        sb.append(" search_word:").append(search_word);
        sb.append(" list_full_name:").append(list_full_name);
        sb.append(" list_login_name:").append(list_login_name);
        sb.append(" list_id:").append(list_id);
		sb.append(" }");
		return sb.toString();
	}
}
