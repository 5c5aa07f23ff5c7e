/*
 * Holds the data for one setup choice shown by PageEasySetupAdapter: a label, details of a list
 * and of a search, and a checked flag that the adapter reads on each bind.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

/**
 * EasySetupé¸æŠãƒªã‚¹ãƒˆã®ã‚¢ã‚¤ãƒ†ãƒ? 
 * 
 *
 */
public class PageEasySetupElement implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Label text that the adapter puts into the row's CheckedTextView.
	 */
	public String pgesy_check_element;

	public String pgesy_list_name;
	public long pgesy_list_id;
	public long pgesy_list_uid;
	public String pgesy_search_title;
	public String pgesy_search_query;
	
	public boolean isChecked; // ã‚¢ã‚¤ãƒ†ãƒ?ãŒãƒã‚§ãƒƒã‚¯æ¸ˆã¿ã‹ã©ã†ã‹
	
	/**
	 * ãƒ?ãƒ•ã‚©ãƒ«ãƒˆãƒ?ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 */
	public PageEasySetupElement() {}
	
	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã‚’ç”Ÿæˆã—ã¦è¡¨ç¤ºã™ã‚‹ãŸã‚ã«ä½¿ç”¨ã™ã‚‹ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param pgesy_check_element
	 *            pgesy_check_element
	 * @param pgesy_list_name
	 *            pgesy_list_name
	 * @param pgesy_list_id
	 *            ã‚¿ã‚°ãƒªã‚¹ãƒˆID
	 * @param pgesy_list_uid
	 *            pgesy_list_uid
	 * @param pgesy_search_title
	 *            pgesy_search_title
	 * @param pgesy_search_query
	 *            pgesy_search_query
	 * @param isChecked
	 * 			  ãƒã‚§ãƒƒã‚¯ãƒ•ãƒ©ã‚°
	 */
	public PageEasySetupElement(String pgesy_check_element, String pgesy_list_name, int pgesy_list_id, 
			long pgesy_list_uid,
			String pgesy_search_title, String pgesy_search_query, boolean isChecked) {
		this.pgesy_check_element = pgesy_check_element;

		this.pgesy_list_name = pgesy_list_name;
		// The constructor takes the list id as an int and widens it into this long field, so ids
		// beyond the int range cannot be passed through it.
		this.pgesy_list_id = pgesy_list_id;
		this.pgesy_list_uid = pgesy_list_uid;
		this.pgesy_search_title = pgesy_search_title;
		this.pgesy_search_query = pgesy_search_query;
		
		this.isChecked = isChecked;		
	}
}
