/*
 * Mutable holder for one status row, with one public field per STATUS_V3 column. StatusDao
 * converts it to and from rows, and toString prints the fields for logging.
 */
package jp.co.welrofen.android.soicha.db;

import java.net.URL;
import java.util.Date;

public class StatusEntity {
    /**
     * The row's integer primary key. StatusDao reads null here as "no row found" and leaves it out
     * of batch inserts so that SQLite assigns it.
     */
    public Long statusid;
    /**
     * Must be non-null when saved, because StatusDao stores it as epoch milliseconds through
     * getTime.
     */
    public Date created_at;
    public Long id;
    public String text;
    public String source;
    public boolean truncated;
    public Long in_reply_to_status_id;
    public Long in_reply_to_user_id;
    public boolean favorited;
    public String in_reply_to_screen_name;
    /**
     * Together with id forms the table's unique key, so one status can be stored once per account.
     */
    public int account_id;
    public Long user_id;
    public boolean readmark;
    public Long retweet_id;
    public Long retweet_user_id;
    public String retweet_screen_name;
    public String retweet_name;
    /**
     * Stored as its string form; when it is null, the column is left out of the insert.
     */
    public URL retweet_profile_image_url;
    public double latitude;
    public double longitude;
    public String entities;
    public String org_text;
    public String screenName;
    public String name;
    public boolean isProtected;
    public URL profile_image_url;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("StatusEntity { ");
        sb.append("statusid:").append(statusid);
        sb.append(" ");
        sb.append("created_at:").append(created_at);
        sb.append(" ");
        sb.append("id:").append(id);
        sb.append(" ");
        sb.append("text:").append(text);
        sb.append(" ");
        sb.append("source:").append(source);
        sb.append(" ");
        sb.append("truncated:").append(truncated);
        sb.append(" ");
        sb.append("in_reply_to_status_id:").append(in_reply_to_status_id);
        sb.append(" ");
        sb.append("in_reply_to_user_id:").append(in_reply_to_user_id);
        sb.append(" ");
        sb.append("favorited:").append(favorited);
        sb.append(" ");
        sb.append("account_id:").append(account_id);
        sb.append(" ");
        sb.append("user_id:").append(user_id);
        sb.append(" ");
        sb.append("readmark:").append(readmark);
        sb.append(" ");
        sb.append("retweet_id:").append(retweet_id);
        sb.append(" ");
        sb.append("retweet_user_id:").append(retweet_user_id);
        sb.append(" ");
        sb.append("retweet_screen_name:").append(retweet_screen_name);
        sb.append(" ");
        sb.append("retweet_name:").append(retweet_name);
        sb.append(" ");
        sb.append("retweet_profile_image_url:").append(retweet_profile_image_url);
        sb.append(" ");
        sb.append("latitude:").append(latitude);
        sb.append(" ");
        sb.append("longitude:").append(longitude);
        sb.append(" ");
        sb.append("entities:").append(entities);
        sb.append(" ");
        sb.append("org_text:").append(org_text);
        sb.append(" ");
        sb.append("screenName:").append(screenName);
        sb.append(" ");
        sb.append("name:").append(name);
        sb.append(" ");
        sb.append("isProtected:").append(isProtected);
        sb.append(" ");
        sb.append("profile_image_url:").append(profile_image_url);

        sb.append(" }");

        return sb.toString();
    }
}
