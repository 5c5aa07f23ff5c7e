/*
 * Holds one Facebook feed post or notification parsed from a JSON object, in public fields that
 * the adapter reads and that activities pass between them as a Serializable extra. The JSON
 * constructor walks the object's keys once and copies each recognised key into its field, ignoring
 * unknown keys. It also decodes the nested objects for sender, privacy, application, actions,
 * comments and likes. Comment and like counts come from a count entry, or else from the size of
 * the parsed list. created_time becomes both a display string relative to the moment of parsing
 * and epoch milliseconds, computed with calendars shared by all instances.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.co.welrofen.android.util.DateTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNotificationElement implements Serializable {
	private static final long serialVersionUID = 1L;
	// RFC3339形式の日時
	private final static SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	/**
	 * Refreshed before every created_time parse; createdTime strings are relative to parse
	 * time.
	 */
	private static Calendar now  = Calendar.getInstance();
	/**
	 * Shared scratch calendar that each parse overwrites; createdTimeLong is copied out of it at
	 * once. Being static, it is not part of an element's serialized state.
	 */
	private static Calendar time = Calendar.getInstance();

	/**
	 * Counts default to 0 and are set from a count entry or from the list size; the adapter shows
	 * the counts area only when one of them is positive.
	 */
	public int commentCount;
	public int likesCount;
	/**
	 * Starts false and is set to true by the adapter on first display, which switches the row from
	 * the new to the old background.
	 */
	public boolean alreadyReadFlg;

	public String userName;
	public long userid;
	/**
	 * userid and feedid come from splitting the id on underscores; feedid also names the cached
	 * thumbnail file fb<feedid>.png.
	 */
	public long feedid;
	/**
	 * The whole id string as given; a non-empty value makes the adapter open the detail screen
	 * instead of the link.
	 */
	public String objectid;
	public String message;
	public String picture;
	public String link;
	public String name;
	public String caption;
	public String description;
	public String privacyValue;
	public String type;
	/**
	 * createdTime is a display string relative to parse time and is never refreshed afterwards;
	 * createdTimeLong holds the same moment in epoch milliseconds.
	 */
	public String createdTime;
	public long   createdTimeLong;
	public String updatedTime;
	/**
	 * Maps action name to link, keeping only entries that have both.
	 */
	public Map<String,String> actions;
	public String applicationName;
	public String applicationId;
	public ArrayList<FacebookCommentElement> commentList;
	/**
	 * Maps liker id to name, skipping entries that lack either one.
	 */
	public Map<Long,String> likes;


	/**
	 * Sets the same defaults the JSON constructor starts from; every other field stays null or 0.
	 */
	public FacebookNotificationElement() {
		alreadyReadFlg = false;
		commentCount = 0;
		likesCount = 0;
	}
	/**
	 * Constructor
	 *
	 * @param feedElementJson JSONObject
	 */
	public FacebookNotificationElement(JSONObject feedElementJson) {

		alreadyReadFlg = false;
		commentCount = 0;
		likesCount = 0;

		try {
			// Keys are handled in the order keys() yields them. "message" and "title_text" both
			// write message, "link" and "href" both write link, and "id" and a notification's
			// "object_id" (if any) both write objectid, so the later key wins.
			Iterator<?> dataIterator = feedElementJson.keys();
			while(dataIterator.hasNext()){
				String dataKey = (String)dataIterator.next();
		        // By operator precedence this matches "id" always, and "object_id" only when its
		        // value is non-empty; an empty "object_id" matches none of the other branches and
		        // is ignored. For example, "123_456" gives userid 123 and feedid 456, while "789"
		        // gives userid 789 and leaves feedid at 0.
		        if(dataKey.equals("id") || dataKey.equals("object_id") && feedElementJson.getString(dataKey).length() > 0) {
		            this.objectid = feedElementJson.getString(dataKey);
		            String[] idArray = feedElementJson.getString(dataKey).split("_");
		            if(idArray.length >= 0) {
		                // A part that is not a number makes Long.valueOf throw
		                // NumberFormatException, which none of the catch clauses here handle, so
		                // it leaves the constructor.
		                this.userid = Long.valueOf(idArray[0]);
		            }
		            if(idArray.length > 1) {
		                this.feedid = Long.valueOf(idArray[1]);
		            }
		        }else if(dataKey.equals("from")){
		            try {
		            	JSONObject fromObject = feedElementJson.getJSONObject(dataKey);

                        if(fromObject.has("name") ) {
                            this.userName = fromObject.getString("name");
                        }
		            } catch (JSONException e) {
		                // do nothing.
		            }
		        }else if(dataKey.equals("message")){
		            try {
                        // The text is URL-encoded and then decoded again as UTF-8. An
                        // UnsupportedEncodingException from either call is caught only by the
                        // outer handler, which ends the key loop.
                        this.message = URLDecoder.decode(URLEncoder.encode(feedElementJson.getString("message"), "UTF-8"), "UTF-8");
		            } catch (JSONException e) {
		                // do nothing.
		            }
		        }else if(dataKey.equals("picture")){
		            try {
		                this.picture = feedElementJson.getString("picture");
		            } catch (JSONException e) {
		                // do nothing.
		            }
                }else if(dataKey.equals("link")){
                    try {
                        this.link = feedElementJson.getString("link");
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("href")){
                    try {
                        // href is the notification form of link; when both keys occur, the later
                        // one in key order is kept.
                        this.link = feedElementJson.getString("href");
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("name")){
		            try {
                        this.name = URLDecoder.decode(URLEncoder.encode(feedElementJson.getString("name"), "UTF-8"), "UTF-8");
		            } catch (JSONException e) {
		                // do nothing.
		            }
		        }else if(dataKey.equals("caption")){
		            try {
                        this.caption = URLDecoder.decode(URLEncoder.encode(feedElementJson.getString("caption"), "UTF-8"), "UTF-8");
		            } catch (JSONException e) {
		                // do nothing.
		            }
                }else if(dataKey.equals("description")){
                    try {
                        this.description = URLDecoder.decode(URLEncoder.encode(feedElementJson.getString("description"), "UTF-8"), "UTF-8");
                    } catch (JSONException e) {
                        // do nothing.
                    }

                }else if(dataKey.equals("privacy")){
                    try {
                    	JSONObject fromObject = feedElementJson.getJSONObject(dataKey);

                        if(fromObject.has("value") ) {
                            this.privacyValue = fromObject.getString("value");
                        }
                    } catch (JSONException e) {
                        // do nothing.
                    }
                }else if(dataKey.equals("type")){
                    try {
                        this.type = feedElementJson.getString("type");
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("created_time")){
		            try {
                        // A JSONException from getString is not caught here but by the outer
                        // handler, which ends the loop. An unparsable date leaves both time fields
                        // unset, and the pattern's Z expects a numeric offset such as +0000.
                        time.setTime(RFC3339_FORMAT.parse(feedElementJson.getString("created_time")));
                        // now is refreshed on every parse so the relative string is measured
                        // against this moment.
                        now = Calendar.getInstance();
                        this.createdTime = DateTimeUtil.buildDateString(time, now);
                        this.createdTimeLong = time.getTimeInMillis();
					} catch (ParseException e) {
                        //do nothing
					}
		        }else if(dataKey.equals("updated_time")){
                    try {
                        this.updatedTime = feedElementJson.getString("updated_time");
                    } catch (JSONException e) {
                        // do nothing.
                    }

		        }else if(dataKey.equals("actions")){
		            try {
                        Map<String, String> actionsMap = new HashMap<String, String>();
                        JSONArray actionsJSONArray = feedElementJson.getJSONArray("actions");
                        for (int i = 0; i < actionsJSONArray.length(); i++) {
                            JSONObject actionsJSON = (JSONObject) actionsJSONArray.get(i);
                            if(actionsJSON.has("name") && actionsJSON.has("link")) {
                            actionsMap.put(actionsJSON.getString("name"), actionsJSON.getString("link"));
                            }
                        }
                        this.actions = actionsMap;
                    } catch (JSONException e) {
                        // do nothing.
                    }
                }else if(dataKey.equals("application")){
		            try {
                        JSONObject applicationJSON = feedElementJson.getJSONObject("application");
                        if(applicationJSON.has("name")){
                            this.applicationName = applicationJSON.getString("name");
                        }
                        if(applicationJSON.has("id")){
                        	this.applicationId = applicationJSON.getString("id");
                        }
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("comments")){
		            try{
                        JSONObject commentsJSON = feedElementJson.getJSONObject("comments");
                        if(commentsJSON.has("data")){
                            ArrayList<FacebookCommentElement> feedCommentList = new ArrayList<FacebookCommentElement>();
                            JSONArray commentDataArray = commentsJSON.getJSONArray("data");
                            for(int i = 0; i < commentDataArray.length(); i++) {
                                // Each data entry is built into a FacebookCommentElement, in array
                                // order.
                                feedCommentList.add(new FacebookCommentElement((JSONObject)commentDataArray.get(i)));
                            }
                            this.commentList = feedCommentList;
                        }
                        // An explicit count wins over the list size: data with 2 entries and count
                        // 15 gives 15, and with no count it gives 2. With neither data nor count,
                        // the value stays 0.
                        if(commentsJSON.has("count")){
                            this.commentCount = commentsJSON.getInt("count");
                        }else{
                            if( this.commentList != null ){
                                this.commentCount = commentList.size();
                            }
                        }
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("likes")){
		            try {
                        JSONObject likesJSON = feedElementJson.getJSONObject("likes");
                        if(likesJSON.has("data")){
                            Map<Long, String> likesMap = new HashMap<Long, String>();
                            JSONArray actionsJSONArray = likesJSON.getJSONArray("data");
                            for (int i = 0; i < actionsJSONArray.length(); i++) {
                                JSONObject likesDataJSON = (JSONObject) actionsJSONArray.get(i);
                                if(likesDataJSON.has("id") && likesDataJSON.has("name")) {
                                    // A repeated liker id keeps the last name, and the fallback
                                    // count uses the map size, so a duplicate counts once.
                                    likesMap.put(likesDataJSON.getLong("id"), likesDataJSON.getString("name"));
                                }
                            }
                            this.likes = likesMap;
                        }
                        if(likesJSON.has("count")){
                            this.likesCount = likesJSON.getInt("count");
                        }else{
                            if( this.likes != null){
                                this.likesCount = likes.size();
                            }
                        }
                    } catch (JSONException e) {
                        // do nothing.
                    }
		        }else if(dataKey.equals("title_text")){
		            try {
                        // title_text is the notification form of message; when both keys occur,
                        // the later one in key order wins.
                        this.message = URLDecoder.decode(URLEncoder.encode(feedElementJson.getString("title_text"), "UTF-8"), "UTF-8");
                    } catch (JSONException e) {
                        // do nothing
                    }
		        }
		    }
        } catch (JSONException e) {
        	// Parsing stops at the first exception that reaches here. Fields already read keep
        	// their values, and the element is still created.
        	e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
    }

}
