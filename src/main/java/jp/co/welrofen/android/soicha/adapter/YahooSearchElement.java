/*
 * Data for one suggestion row: type selects how YahooSearchAdapter draws and opens it, text is the
 * term or address, and latitude and longitude matter only for location rows, defaulting to empty
 * strings.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class YahooSearchElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int ELEMENT_TYPE_YAHOO_SEARCH = 1;
	public static final int ELEMENT_TYPE_WEB = 2;
	public static final int ELEMENT_TYPE_GEO = 3;

	public int type;
	public String text;
	public String latitude = "";
	public String longitude = "";

	public YahooSearchElement() {}
	
    public YahooSearchElement(int type, String text, String latitude, String longitude) {
    	this.type = type;
    	this.text = text;
    	this.latitude = latitude;
    	this.longitude = longitude;
	}
}
