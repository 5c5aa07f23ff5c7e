/*
 * Shows setup choices as checkable rows, with a border line shown on every row except the first.
 * Rows are built as PageEasySetupItem views and reused through a ViewHolder kept in the tag. Each
 * bind copies the label and isChecked from the element into the row, so the element's flag decides
 * the check mark.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;

/**
 * ã‚«ãƒ†ã‚´ãƒªãƒªã‚¹ãƒˆã‚’è¡¨ç¤ºã™ã‚‹ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¢ãƒ?ãƒ—ã‚¿ãƒ¼
 * 
 *
 */
public class PageEasySetupAdapter extends ArrayAdapter<PageEasySetupElement> {
	private ArrayList<PageEasySetupElement> items;
	
	/**
	 * ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param context
	 * @param resourceId
	 * @param dataList
	 */
	public PageEasySetupAdapter(Context context, int resourceId, ArrayList<PageEasySetupElement> dataList) {
		super(context, resourceId, dataList);
		this.items = dataList;
	}
	
	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¨ãƒ¬ãƒ¡ãƒ³ãƒˆã‚’å–å¾?
	 */
	public ArrayList<PageEasySetupElement> getItemElements() {
		return items;
	}

	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã‚’è¡¨ç¤ºã•ã›ã‚‹
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		PageEasySetupElement el = items.get(position);
		
		ViewHolder holder;
	    if (v == null) {
	    	// PageEasySetupItem is used directly as the row view, so the check text and the border
	    	// line are looked up inside it by id.
	    	PageEasySetupItem pgesyItem = new PageEasySetupItem(this.getContext());
	        v = pgesyItem;
	        
	        CheckedTextView pgesy_check_textview = (CheckedTextView)v.findViewById(R.id.pgesy_check_element);
	        holder = new ViewHolder();
	        pgesy_check_textview.setChecked(el.isChecked);

	        holder.pgesy_check_element = pgesy_check_textview;
	        holder.pgesy_border_line = (LinearLayout) v.findViewById(R.id.pgesy_element_border_line); 
	        
	        v.setTag(holder);
	    } else {
			holder = (ViewHolder) v.getTag();
		}
	    
	    // ã‚«ãƒ†ã‚´ãƒªåç§°ã‚’ã‚»ãƒƒãƒ?
	    holder.pgesy_check_element.setText(el.pgesy_check_element);
	    holder.isChecked = el.isChecked;
	    holder.pgesy_check_element.setChecked(el.isChecked);
	    // INVISIBLE hides the first row's line but keeps its space. Every other row sets VISIBLE
	    // again, because a recycled first row would otherwise stay hidden.
	    if (position == 0) {
		    holder.pgesy_border_line.setVisibility(View.INVISIBLE);
		} else {
			holder.pgesy_border_line.setVisibility(View.VISIBLE);
		}
	    
	    return v;
	}
	
	/**
	 * ViewHolderã‚¯ãƒ©ã‚¹
	 * 
	 *
	 */
	static class ViewHolder {
		CheckedTextView pgesy_check_element;	// ã‚ªãƒ—ã‚·ãƒ§ãƒ³ãƒ†ã‚­ã‚¹ãƒ?
		LinearLayout pgesy_border_line;	// ãƒœãƒ¼ãƒ€ãƒ¼ãƒ©ã‚¤ãƒ?
		boolean isChecked;				// pgesy_check_element.isChecked()ã§ã‚‚å–å¾—å¯èƒ½ã ãŒè‰²å¸¯ã‚’å¤‰æ›´ã™ã‚‹éš›ã«ä»˜åŠ 
	}
}
