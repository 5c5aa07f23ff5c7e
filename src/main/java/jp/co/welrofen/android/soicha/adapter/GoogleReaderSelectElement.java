/*
 * Holds an id and title for one selectable entry, and builds lists of them from JSON replies that
 * carry a "tags" or a "subscriptions" array. Both static builders read the field as a string,
 * parse it again as an array, walk its objects in order and keep only those that pass a filter.
 * For tags the filter keeps labels; for subscriptions it keeps feeds with no category. Each
 * builder returns the collected list, an empty list when the field is missing, or null when any
 * exception is raised.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ã©ã®Listã‚’å‡ºåŠ›ã™ã‚‹ã‹é¸æŠã™ã‚‹ã‚¢ã‚¤ãƒ†ãƒ ã®è‹±ç´ 
 * 
 *
 */
public class GoogleReaderSelectElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;

	public String title;
	
	/**
	 * ãƒ?ãƒ•ã‚©ãƒ«ãƒˆãƒ?ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 */
	public GoogleReaderSelectElement() {}
	
	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã‚’ç”Ÿæˆã—ã¦è¡¨ç¤ºã™ã‚‹ãŸã‚ã«ä½¿ç”¨ã™ã‚‹ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param id
	 *            ã‚¢ã‚¤ãƒ†ãƒ ID
	 * @param title
	 *            ãƒªã‚¹ãƒˆåç§°
	 */
	public GoogleReaderSelectElement(String id, String title) {
		this.id = id;
		this.title = title;
	}	
	
	/**
	 * tag/list?outputã‚¿ã‚°ãƒªã‚¹ãƒˆè¦ç´ ãƒªã‚¹ãƒˆã‚’å½¢æˆã™ã‚‹ã€‚
	 * 
	 * @param JSONObjectå‹ï¼ˆãƒªã‚¯ã‚¨ã‚¹ãƒˆçµæœï¼?
	 *            ï¼ˆBrieflistã‚’ã‚³ãƒ¼ãƒ«ï¼?
	 * @return ã‚¿ã‚°è¦ç´ çš„ç¢ºãªãƒªã‚¹ãƒˆã€ãƒ‘ãƒ¼ã‚¹å¤±æ•—ãªã©ã§ã‚¨ãƒ©ãƒ¼ã®éš›ã«ã¯ç©ºãƒªã‚¹ãƒˆã‚’å¸°ã‚Šæã™ã€?
	 */
	public static ArrayList<GoogleReaderSelectElement> getTaglistElement(JSONObject tagListObject) {
		ArrayList<GoogleReaderSelectElement> result = new ArrayList<GoogleReaderSelectElement>();	
		try {
			// Without a "tags" key the loop is skipped and the empty list is returned at the end.
			if (tagListObject.has("tags")) {
				String tagsStr = tagListObject.getString("tags");
				// getString gives the array's JSON text and JSONArray parses it back, so a value
				// that is not array text throws here and the method returns null.
				JSONArray tagArr = new JSONArray(tagsStr);

				int tagcnt = 0;
				for (tagcnt = 0; tagcnt < tagArr.length(); tagcnt++) {
					GoogleReaderSelectElement element = null;
					JSONObject tagJsonTags = tagArr.getJSONObject(tagcnt);
					
					// listã‹userã‹ãƒã‚§ãƒ?
					if (tagJsonTags.has("id")) {
						String idStr = tagJsonTags.getString("id");
						// Only ids containing "/label/" become elements, and the whole id string
						// is kept as the element id.
						if(idStr.contains("/label/")){
							// {seg}/label/æ¨™æº–åˆ¥å{sep}
							//	user
							//	tag/user
							//	srtt/user
							//	     åˆ¥åã‚’å–å¾?0ç•ªç›®ã¯åˆ¥åã¾ã?ã¯ãƒ©ãƒ™ãƒ«ã§ã¯ãªã?ã¨åˆ¤å®š)
							String[] sId = idStr.split("/label/");
							// With two "/label/" parts, only the segment between them becomes the
							// title: "u/label/a/label/b" gives "a".
							if(sId.length >= 2){
								// The title is the part after the first "/label/", e.g.
								// "user/1/label/news" gives "news". When nothing follows it, split
								// drops the trailing empty part and the entry is skipped.
								element = new GoogleReaderSelectElement(idStr, sId[1]);	
								if (element != null) {
									result.add(element);
								}
							}
						}
					}
				}
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		} catch(Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * subscription/list?outputãƒªã‚¹ãƒˆè¦ç´ ãƒªã‚¹ãƒˆã‚’å½¢æˆã™ã‚‹ã€?
	 * 
	 * @param JSONObjectå‹ï¼ˆãƒªã‚¯ã‚¨ã‚¹ãƒˆçµæœï¼?
	 *            ï¼ˆBrieflistã‚’ã‚³ãƒ¼ãƒ«ï¼?
	 * @return ãƒªã‚¹ãƒˆè¦ç´ çš„ç¢ºãªãƒªã‚¹ãƒˆã€ãƒ‘ãƒ¼ã‚¹å¤±æ•—ãªã©ã§ã‚¨ãƒ©ãƒ¼ã®éš›ã«ã¯ç©ºãƒªã‚¹ãƒˆã‚’å¸°ã‚Šæã™ã€?
	 */
	public static ArrayList<GoogleReaderSelectElement> getSubscriptionlistElement(JSONObject tagListObject) {
		ArrayList<GoogleReaderSelectElement> result = new ArrayList<GoogleReaderSelectElement>();	
		try {
			// Without a "subscriptions" key the empty list is returned, as in the tag builder.
			if (tagListObject.has("subscriptions")) {
				String tagsStr = tagListObject.getString("subscriptions");
				JSONArray tagArr = new JSONArray(tagsStr);

				int tagcnt = 0;
				for (tagcnt = 0; tagcnt < tagArr.length(); tagcnt++) {
					GoogleReaderSelectElement element = null;
					JSONObject tagJsonTags = tagArr.getJSONObject(tagcnt);
					
					// listã‹userã‹ãƒã‚§ãƒ?
					if (tagJsonTags.has("categories")) {
						// The categories array is read as its JSON text, and an empty array is the
						// two characters "[]", so a trimmed length of 2 marks a subscription with
						// no category.
						String idStr = tagJsonTags.getString("categories");
						
						// []ãŒåˆ—æŒ™ã•ã‚Œã¦ã„ã‚‹ã‚‚ã®ã ã‘ã‚’å–ã‚Šæãã™ã‚‹ã€[]ãŒãªã?ã‚‚ã®ã¯æ’é™?
						// categoreisãŒç©ºã®å ´åˆã¯UserListã¨ã—ã¦ãƒ•ãƒ©ã‚°
						if (idStr == null || idStr.trim().length() == 2) {
							// Entries without a title are skipped. getString on a missing "id"
							// throws, and the whole method then returns null.
							if (tagJsonTags.has("title")) {
								element = new GoogleReaderSelectElement(tagJsonTags.getString("id"),
								tagJsonTags.getString("title"));
							}
							
							if (element != null) {
								result.add(element);
							}
						}
					}
				}
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		} catch(Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
}
