/*
 * Converts one JSON object into a list of FacebookNotificationElement plus previous and next
 * paging URLs. The JSON constructor walks the top-level keys: "data" becomes the element list,
 * "paging" supplies the "previous" and "next" strings, and other keys are ignored. A JSONException
 * is printed and leaves whatever fields were already set. facebookNotificationElementList stays
 * null when there is no "data" key or parsing fails before it is assigned.
 */
package jp.co.welrofen.android.soicha;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.adapter.FacebookNotificationElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラス： FacebookNotificationObject 
 * ＜処理概要＞ メインデータをまとめている。
 * 
 */
public class FacebookNotificationObject {
	
	/**
	 * Null until a "data" key is read.
	 */
	public ArrayList<FacebookNotificationElement> facebookNotificationElementList;
	
	/**
	 * Both URLs stay null when the JSON has no "paging" object or that object lacks the key.
	 */
	public String pagingPrevious;
	public String pagingNext;
	
	public FacebookNotificationObject(){}

	/**
	 * 引数付きコンストラクタ
	 * @param facebookNotificationList
	 * @param previousUrl
	 * @param nextUrl
	 */
	public FacebookNotificationObject(ArrayList<FacebookNotificationElement> facebookNotificationList, String previousUrl, String nextUrl){
		this.facebookNotificationElementList = facebookNotificationList;
		this.pagingPrevious = previousUrl;
		this.pagingNext = nextUrl;
	}
	
	/**
	 * JSONObjectから読み込む
	 * @param feedJson
	 */
	public FacebookNotificationObject(JSONObject feedJson){
		JSONArray dataList;
		JSONObject pagingInfo;
		JSONObject dataInfo;
		// string key
		String feedKey;
		String pageingKey;
		
		try {
			for (Iterator<?> feedIterator = feedJson.keys(); feedIterator.hasNext();){
				feedKey = (String) feedIterator.next();

				// A new list is built for every key but is assigned only for "data".
				ArrayList<FacebookNotificationElement> feedElementList = new ArrayList<FacebookNotificationElement>();
				
				//Object json-dataをList化する
				if(feedKey.equals("data")){
					dataList = feedJson.getJSONArray(feedKey);
					for(int i=0;i<dataList.length();i++){
						// Each array entry must be a JSON object; any other kind makes this cast
						// throw, and that exception is not caught here.
						dataInfo = (JSONObject) dataList.get(i);					
						feedElementList.add(new FacebookNotificationElement(dataInfo));
					}
					facebookNotificationElementList = feedElementList;
				}
				// json-paging
				if(feedKey.equals("paging")){
					//paging情報の取得
					pagingInfo = feedJson.getJSONObject(feedKey);
					for (Iterator<?> pagingIterator = pagingInfo.keys(); pagingIterator.hasNext();){
						pageingKey = (String) pagingIterator.next();
						
						if(pageingKey.equals("previous")){
							pagingPrevious = pagingInfo.getString(pageingKey);
						}
						else if(pageingKey.equals("next")){
							pagingNext = pagingInfo.getString(pageingKey);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
}
