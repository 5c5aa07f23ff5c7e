/*
 * Turns a stored draft entity into a list row value, copying its ID and text and formatting its
 * creation time for display.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import jp.co.welrofen.android.soicha.db.DraftEntity;

/**
 * 下書きリスト要素
 */
public class SoichaDraftElement implements Serializable {
	private static final long serialVersionUID 		= 1L;
	/** 本文 */
	public String  draft_element_tweet				;
	/** 日付 */
	public String  draft_element_datetime			;
	/** ID */
	public int id									;

	/**
	 * コンストラクタ
	 */
	public SoichaDraftElement() {

	}

	/**
	 * コンストラクタ
	 * @param draftEntitiy 下書きエンティティ
	 */
	public SoichaDraftElement(DraftEntity draftEntitiy) {

		// Month/day and 24-hour time without the year, e.g. 3 July 14:05:09 becomes "07/03
		// 14:05:09".
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");

		this.id = draftEntitiy.id;
		this.draft_element_tweet = draftEntitiy.text;
		this.draft_element_datetime = sdf.format(draftEntitiy.create_at);
	}
}
