/*
 * Records one pending change to the page setup. PageSetupAdapter fills a removal task with the
 * type, account id, target number and removed page type, then appends it to a shared task list.
 * Going by their comments, the from and to fields hold a reorder's source and destination
 * positions.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.db.TimelineEntity;

public class PageSetupTask implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public int page_setup_type;			// page setup type
	public int page_setup_sort_from;	// ページ並び替え元
	public int page_setup_sort_to;		// ページ並び替え先
	public int page_setup_account_id;	// アカウントID
	public int page_setup_target_no;	// 対象ページ番号
	public TimelineBase page_setup_base;		// ページベースクラス
	public TimelineEntity page_setup_entity;	// ページのエンティティ
	public int page_setup_remove_type;	// 削除時のタイプ

	
	public PageSetupTask(){
		// for create object
	};

	/**
	 * Takes sort_from and sort_to last, after the remove type, unlike the field order.
	 */
	public PageSetupTask(int page_setup_type, int page_setup_account_id, int page_setup_target_no,
	                      		TimelineBase page_setup_base, TimelineEntity page_setup_entity,
	                      		int page_setup_remove_type, int page_setup_sort_from,
	                      		int page_setup_sort_to) {
		this.page_setup_type = page_setup_type;
		this.page_setup_account_id = page_setup_account_id;
		this.page_setup_target_no = page_setup_target_no;
		this.page_setup_base = page_setup_base;
		this.page_setup_entity = page_setup_entity;
		this.page_setup_remove_type = page_setup_remove_type;
		this.page_setup_sort_from = page_setup_sort_from;
		this.page_setup_sort_to = page_setup_sort_to;
	};
}
