/*
 * Holds one feed post read from a JSON object; the no-argument constructor leaves every field at
 * its default, and the JSON constructor fills the public fields. The JSON constructor walks the
 * object's keys and, for each key it recognises, copies or reshapes the value. Nested objects
 * yield single strings, arrays yield maps or a list of FacebookCommentElement, and created_time
 * becomes both a display string from DateTimeUtil.buildDateString and epoch milliseconds. A
 * JSONException on one key is caught and leaves that field unset, while parsing goes on with the
 * next key.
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

public class FacebookFeedElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The whole id string as read; userid and feedid are parsed from its two parts.
	 */
	public String objectid;
	
	public long userid;
	
	public long feedid;
	
	public String userName;
	
	/**
	 * depend on type
	 */
	public String message;
	
	/**
	 * depend on type
	 */
	public String picture;
	
	/**
	 * depend on type
	 */
	public String link;
	
	/**
	 * depend on type
	 */
	public String name;
	
	/**
	 * depend on type
	 */
	public String caption;
	
	/**
	 * depend on type
	 */
	public String description;
	
	/**
	 * depend on type
	 */
	public String icon;
	
	/**
	 * Only the value member of the privacy object, null when that member is absent.
	 */
	public String privacyValue;
	
	public String type;
	
	/**
	 * Display text from DateTimeUtil.buildDateString; stays null when created_time is missing or
	 * does not parse.
	 */
	public String createdTime;
	
	/**
	 * Post time in epoch milliseconds; stays 0 when created_time is missing or does not parse.
	 */
	public long createdTimeLong;
	
	/**
	 * Raw updated_time string, kept without reformatting.
	 */
	public String updatedTime;
	
	/**
	 * Action name to link; a later entry with the same name replaces an earlier one.
	 */
	public Map<String, String> actions;
	
	public String applicationName;
	
	public String applicationId;
	
	/**
	 * Stays null unless the comments object has a data array that was read to the end.
	 */
	public ArrayList<FacebookCommentElement> commentList;
	
	public int commentCount = 0;
	
	/**
	 * Liker id to name; a repeated id keeps the name from its last entry.
	 */
	public Map<Long, String> likes;
	
	public int likesCount = 0;
	
	/**
	 * Not touched by the JSON constructor, so it starts false.
	 */
	public boolean alreadyReadFlg = false;
	
	private static final SimpleDateFormat RFC3339_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	
	private static Calendar now = Calendar.getInstance();
	
	private static Calendar time = Calendar.getInstance();
	
	public FacebookFeedElement() {
		super();
	}
    public FacebookFeedElement(JSONObject feedElementJson) {
        super();
        try {
	        // Each branch handles one key, so fields are set in whatever order the object yields
	        // its keys.
	        Iterator<?> data_keys = feedElementJson.keys();
	        while (data_keys.hasNext()) {
	            String dataKey = (String) data_keys.next();
	            if (dataKey.equals("id")) {
	                try {
						this.objectid = feedElementJson.getString(dataKey);
						if (this.objectid != null) {
							// id has the form "<userid>_<feedid>"
							String idArray[] = feedElementJson.getString(dataKey).split("_");
							if(idArray.length >= 0) {
								// For "123_456", idArray is ["123","456"], giving userid 123 and
								// feedid 456; an id without an underscore sets only userid.
								this.userid = Long.valueOf(idArray[0]);
							}
							if(idArray.length >= 2) {
								this.feedid = Long.valueOf(idArray[1]);
							}
						}
					} catch (JSONException e) {
						// pass
					}
	            }
	            else if(dataKey.equals("from")) {
	            	try {
	            		JSONObject fromObject = feedElementJson.getJSONObject(dataKey);
	            		if(fromObject != null && fromObject.has("name")) {
	            			this.userName = fromObject.getString("name");
	            		}
	            	} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("message")) {
	                try {
	                	if(feedElementJson.getString("message") != null) {
							// The text is percent-encoded as UTF-8 and decoded with the same
							// charset, and the result is stored; name, caption, description and
							// title_text go through the same round trip.
							this.message  = URLDecoder.decode(
									URLEncoder.encode(feedElementJson.getString("message"), "UTF-8"), 
									"UTF-8");
						}
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("picture")) {
	                try {
						this.picture = feedElementJson.getString("picture");
					} catch (JSONException e) {
						// pass
					}
	            }
	            else if(dataKey.equals("link")) {
	                try {
						this.link = feedElementJson.getString("link");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("name")) {
	                try {
						this.name = URLDecoder.decode(
								URLEncoder.encode(feedElementJson.getString("name"), "UTF-8"), 
								"UTF-8");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("caption")) {
	                try {
						this.caption = URLDecoder.decode(
								URLEncoder.encode(feedElementJson.getString("caption"), "UTF-8"), 
								"UTF-8");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("description")) {
	                try {
	                	this.description = URLDecoder.decode(
	                			URLEncoder.encode(feedElementJson.getString("description"), "UTF-8"), 
	                			"UTF-8");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("icon")) {
	                try {
						this.icon = feedElementJson.getString("icon");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("privacy")) {
	                try {
	                	JSONObject privacyJSON = feedElementJson.getJSONObject(dataKey);
	                	if(privacyJSON != null && privacyJSON.has("value")) {
	                		this.privacyValue = privacyJSON.getString("value");
	                	}
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("type")) {
	                try {
						this.type = feedElementJson.getString("type");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("created_time")) {
	            	try {
	            		// time and now are static and shared by every instance; now is refreshed
	            		// here, so buildDateString compares against the moment of parsing.
	            		// The pattern's Z expects an offset written like "+0000".
	            		time.setTime(RFC3339_FORMAT.parse(feedElementJson.getString("created_time")));
	            		now.setTimeInMillis(System.currentTimeMillis());
						this.createdTime = DateTimeUtil.buildDateString(time, now);
						// Read right after parsing, before the next post's parse overwrites the
						// shared calendar.
						this.createdTimeLong = time.getTimeInMillis();
					} catch (JSONException | ParseException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("updated_time")) {
	                try {
						this.updatedTime = feedElementJson.getString("updated_time");
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("actions")) {
	            	// The map is assigned only after the whole array is read, so a JSONException
	            	// partway through leaves actions null.
	            	Map<String, String> actionsMap = new HashMap<String, String>();
	            	try {
	            		JSONArray actionsJSONArray = feedElementJson.getJSONArray("actions");
	            		for(int i = 0; i < actionsJSONArray.length(); i++) {
	            			// Entries missing either name or link are skipped without error.
	            			JSONObject actionsJSON = (JSONObject)actionsJSONArray.get(i);
	            			if(actionsJSON.has("name") && actionsJSON.has("link")) {
	            				actionsMap.put(actionsJSON.getString("name"), actionsJSON.getString("link"));
	            			}
	            		}
	            		this.actions = actionsMap;
					} catch (JSONException e) {
						//pass
					}
	            }
	            else if(dataKey.equals("application")) {
	            	try {
						JSONObject applicationJSON = feedElementJson.getJSONObject("application");
						// Name and id are checked separately, so an application object with only
						// one of them still sets that one.
						if(applicationJSON != null && applicationJSON.has("name")) {
							this.applicationName = applicationJSON.getString("name"); 
						}
						if(applicationJSON != null && applicationJSON.has("id")) {
							this.applicationId = applicationJSON.getString("id"); 
						}
					} catch (JSONException e1) {
						//pass
					}
            	}
	            else if(dataKey.equals("comments")) {
	            	try {
	            		JSONObject commentsJSON = feedElementJson.getJSONObject("comments");
	            		if(commentsJSON != null && commentsJSON.has("data")) {
	            			// Built locally and assigned only after every comment is constructed,
	            			// so a failure midway leaves commentList null.
	            			ArrayList<FacebookCommentElement> feedCommentList = new ArrayList<FacebookCommentElement>();
	            			JSONArray commentDataArray = commentsJSON.getJSONArray("data");
	            			for(int i = 0; i < commentDataArray.length(); i++) {
	            				feedCommentList.add(new FacebookCommentElement((JSONObject)commentDataArray.get(i)));
	            			}
	            			this.commentList = feedCommentList;
	            		}
	            		// An explicit count wins: with count 10 and 3 data entries, commentCount
	            		// is 10; with no count, it is 3, and with neither it stays 0.
	            		if(commentsJSON != null && commentsJSON.has("count")) {
	            			this.commentCount = commentsJSON.getInt("count");
	            		}
	            		else {
	            			if(commentList != null) {
	            				this.commentCount = commentList.size();
	            			}
	            		}
	            	} catch (JSONException e) {
	            			//pass
	            		}
	            	}
	            else if(dataKey.equals("likes")) {
	            	try {
	            		JSONObject likesJSON = feedElementJson.getJSONObject("likes");
	            		if(likesJSON != null && likesJSON.has("data")) {
	            			// Liker ids are read as longs; entries missing id or name are skipped.
	            			Map<Long, String> likesMap = new HashMap<Long, String>();
	            			JSONArray actionsJSONArray = likesJSON.getJSONArray("data");
	            			for(int i = 0; i < actionsJSONArray.length(); i++) {
	            				JSONObject likesDataJSON = (JSONObject)actionsJSONArray.get(i);
	            				if(likesDataJSON.has("id") && likesDataJSON.has("name")) {
	            					likesMap.put(likesDataJSON.getLong("id"), likesDataJSON.getString("name"));
	            				}
	            			}
	            			this.likes = likesMap;
	            		}
	            		// Same rule as comments: count wins, then the map size, else likesCount
	            		// stays 0.
	            		if(likesJSON != null && likesJSON.has("count")) {
	            			this.likesCount = likesJSON.getInt("count");
	            		}
	            		else {
	            			if(this.likes != null) {
	            				this.likesCount = this.likes.size();
	            			}
	            		}
	            	} catch (JSONException e) {
	            			//pass
	            		}
	            	}
                else if(dataKey.equals("title_text")) {
                    // title_text also writes message, so when both keys exist, whichever is
                    // visited later decides the stored text.
                    try {
                        this.message  = URLDecoder.decode(
                                URLEncoder.encode(feedElementJson.getString("title_text"), "UTF-8"),
                                "UTF-8");
                    } catch (JSONException e) {
                            //pass
                    }
                }
	        }
        } catch (UnsupportedEncodingException e) {
			// Only the URLEncoder and URLDecoder calls throw this; it ends the whole key loop, so
			// keys not yet visited stay unset.
			e.printStackTrace();
		}
    }
}
