/*
 * Parses a Graph-style JSON response into feed elements and paging links. Each entry of the data
 * array becomes one FacebookFeedElement, and the paging object supplies the previous and next
 * URLs. FacebookFeedImpl reads all three fields after each request.
 */
package jp.co.welrofen.android.soicha;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.adapter.FacebookFeedElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedObject {
	public ArrayList<FacebookFeedElement> facebookFeedElementList;

	public String pagingPrevious;
	public String pagingNext;

	public FacebookFeedObject() {
	}

	public FacebookFeedObject(ArrayList<FacebookFeedElement> facebookFeedElementList, String _pagingPrevious, String _pagingNext ) {
		this.facebookFeedElementList = facebookFeedElementList;
		this.pagingPrevious          = _pagingPrevious;
		this.pagingNext              = _pagingNext;

	}

	/**
	 * Keys are visited in whatever order the JSON object yields them. A missing data key leaves
	 * facebookFeedElementList null, and missing paging keys leave the URLs null. A JSON error
	 * stops parsing but keeps any fields already set.
	 */
	public FacebookFeedObject(JSONObject responseJSON) {
		
		try {
			for (Iterator iterator1 = responseJSON.keys(); iterator1.hasNext();) {
				String key1 = (String) iterator1.next();
				ArrayList<FacebookFeedElement> facebookFeedElementList = new ArrayList<FacebookFeedElement>();
				if ( key1.equals("data") ) {

					JSONArray responseJSONArray = responseJSON.getJSONArray(key1);

					for ( int i = 0; i < responseJSONArray.length(); i++ ) {
						JSONObject mainObj = (JSONObject) responseJSONArray.get(i);
						FacebookFeedElement facebookFeedElement = new FacebookFeedElement(mainObj);
						facebookFeedElementList.add(facebookFeedElement);
					}
					this.facebookFeedElementList = facebookFeedElementList;
				}
				if ( key1.equals("paging") ) {
					JSONObject mainObj = responseJSON.getJSONObject(key1);
					for (Iterator iterator2 = mainObj.keys(); iterator2.hasNext();) {
						String key2 = (String) iterator2.next();
						if ( key2.equals("previous") ) {
						    this.pagingPrevious = mainObj.getString(key2);
						} else if ( key2.equals("next") ) {
							this.pagingNext = mainObj.getString(key2);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
