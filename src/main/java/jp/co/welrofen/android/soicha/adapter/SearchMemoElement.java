/*
 * Serializable holder for one saved search memo: its text, date-time string and numeric id, which
 * SearchMemoAdapter matches on when deleting.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

/**
 * 検索メモ用Entity
 */
public class SearchMemoElement implements Serializable{
	private static final long serialVersionUID = 1L;

	public String scnot_TxtMemo;
	public String scnot_TxtDateTime;
	public int scnot_IntId;
	
	public SearchMemoElement() {
		
	}
	
	public SearchMemoElement(String scnot_TxtMemo, String scnot_TxtDateTime, int scnot_IntId) {

		this.scnot_TxtMemo = scnot_TxtMemo;
		this.scnot_TxtDateTime = scnot_TxtDateTime;
		this.scnot_IntId = scnot_IntId;
	}
	
}
