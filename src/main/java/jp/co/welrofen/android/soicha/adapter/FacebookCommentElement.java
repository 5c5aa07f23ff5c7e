package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import jp.co.welrofen.android.util.DateTimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentElement implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The formatter and both calendars are static and shared by every instance. now is reset to
	 * the current time before each call to buildDateString.
	 */
	private static final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
	private static Calendar now = Calendar.getInstance();
	private static Calendar time = Calendar.getInstance();
	
	/** ユーザID **/
	public long userid;
	
	/** フィードID **/
	public long feedid;
	
	/** コメントID **/
	public long commentid;
	
	/** コメントしたユーザ名 **/
	public String comment_user_name;
	
	/** コメントしたユーザID **/
	public long comment_userid;

	/** コメント **/
	public String message;
	
	/** コメントの投稿時間 **/
	public String created_time;

	/** いいねして人数 **/
	public int likes;
	
	/**
	 * コンストラクタ
	 */
	public FacebookCommentElement() {}

	/**
	 * コンストラクタ
	 * @param userid ユーザID
	 * @param feedid フィードID
	 * @param commentid コメントID
	 * @param comment_user_name コメントユーザ名
	 * @param comment_userid コメントユーザID
	 * @param message コメント
	 * @param created_time 時間
	 * @param likes いいね人数
	 */
	public FacebookCommentElement(long userid, long feedid, long commentid,
			String comment_user_name, long comment_userid, String message,
			String created_time, int likes) {
		super();
		this.userid = userid;
		this.feedid = feedid;
		this.commentid = commentid;
		this.comment_user_name = comment_user_name;
		this.comment_userid = comment_userid;
		this.message = message;
		this.created_time = created_time;
		this.likes = likes;
	}

	/**
	 * コメントからのデータアップ
	 * @param commentJSON コメントJSONObject
	 */
	public FacebookCommentElement(JSONObject commentJSON) {
		// Keys are handled in any order and unknown keys are ignored. A JSONException stops
		// parsing but keeps the fields already set.
		try {
			Iterator<?> commentIterator = commentJSON.keys();
			while(commentIterator.hasNext()){
				String commentKey = ((String) commentIterator.next());
				if(commentKey.equals("id")){
					// 「USERID_FEEDID_COMMENTID」の形でIDが分離しているので、さらに別途基底にさらに分解する。
					String[] idArray = commentJSON.getString(commentKey).split("_");
					if (idArray.length >= 1) {
						this.userid = Long.valueOf(idArray[0]);
					}
					if (idArray.length >= 2) {
						this.feedid = Long.valueOf(idArray[1]);
					}
					if (idArray.length >= 3) {
						this.commentid = Long.valueOf(idArray[2]);
					}
				}else if(commentKey.equals("from")){
					JSONObject fromObject = commentJSON.getJSONObject(commentKey);
					if(fromObject.has("name")){
						this.comment_user_name = fromObject.getString("name");
					}
					if(fromObject.has("id")){
						this.comment_userid = fromObject.getLong("id");
					}
				}else if(commentKey.equals("message")){
					// The message text is used as received.
					this.message = commentJSON.getString("message");
				}else if(commentKey.equals("created_time")){
					try {
						// Z expects a numeric offset such as +0000. A time that cannot be parsed
						// leaves created_time null.
						time.setTime(RFC3339_FORMAT.parse(commentJSON.getString("created_time")));
						now.setTimeInMillis(System.currentTimeMillis());
						this.created_time = DateTimeUtil.buildDateString(time,now);
					} catch (ParseException e) {
						// 解析できない日時は設定しない
					}
				}else if(commentKey.equals("likes")){
					this.likes = commentJSON.getInt("likes");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
