/*
 * Plain data holder for one page row: its number, type and title, plus the list element or search
 * query that list and search pages carry. It is Serializable so PageSetupAdapter can put it into
 * an Intent extra.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.widget.ImageView;

import java.io.Serializable;

/**
 * ページ設定外部クラス
 */
public class PageSetupElement implements Serializable {
	private static final long serialVersionUID = 1L;

	public Integer page_setup_No;
	public Integer page_setup_Type;
	public ImageView page_setup_ImgPageImage;
	public String page_setup_TxtPageName;
	public SoichaListElement page_setup_list_element;
	public String page_setup_search_query;
	
	public PageSetupElement() {
		
	}
	
	/**
	 * Note the argument order: type comes before number.
	 */
	public PageSetupElement(Integer page_setup_Type,Integer page_setup_No, ImageView page_setup_ImgPageImage , String page_setup_TxtPageName, SoichaListElement page_setup_list_element, String page_setup_search_query) {
		
		this.page_setup_No = page_setup_No;
		this.page_setup_Type = page_setup_Type;
		this.page_setup_ImgPageImage = page_setup_ImgPageImage;
		this.page_setup_TxtPageName = page_setup_TxtPageName;
		this.page_setup_list_element = page_setup_list_element;
		this.page_setup_search_query = page_setup_search_query;

	}
	
}
