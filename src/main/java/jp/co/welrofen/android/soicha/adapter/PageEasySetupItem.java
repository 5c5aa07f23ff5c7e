package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;

import jp.co.welrofen.android.soicha.R;

/**
 * The checkable row of the easy page setup list: a PageSetupChoiceItem built from
 * R.layout.page_easy_setup_element.
 */
public class PageEasySetupItem extends PageSetupChoiceItem {

	public PageEasySetupItem(Context context) {
		super(context, null, R.layout.page_easy_setup_element, R.id.pgesy_check_element);
	}
}
