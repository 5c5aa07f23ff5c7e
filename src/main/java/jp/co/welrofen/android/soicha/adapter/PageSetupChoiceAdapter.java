/*
 * Shows a list of strings as checkable rows, one PageSetupChoiceItem per row, reusing recycled
 * rows through a ViewHolder kept in the tag. Row text comes from the string at the position; the
 * check mark is not set here, so it stays as whatever last set the row's checked state left it.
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
 * ページ並び替え画面アダプター
 */
public class PageSetupChoiceAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;
    
	static class ViewHolder {
		CheckedTextView pgcho_check_element;
		boolean isChecked;
		LinearLayout pgcho_element_border_line;
	}
 
    public PageSetupChoiceAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }

    public ArrayList<String> getItemElements() {
        return this.items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        String el = this.items.get(position );
        if (v == null) {
        	// PageSetupChoiceItem inflates its own layout holding the CheckedTextView, so the ids
        	// below are looked up inside it.
        	v = new PageSetupChoiceItem(getContext(), null);
        	CheckedTextView pgcho_check_textview = (CheckedTextView)v.findViewById(R.id.pgcho_element);

        	holder = new ViewHolder();
        	holder.pgcho_check_element = pgcho_check_textview;
        	holder.pgcho_element_border_line = (LinearLayout) v.findViewById(R.id.pgcho_element_border_line);
        	v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        	
        }

        holder.pgcho_check_element.setText(el);
        holder.isChecked = holder.pgcho_check_element.isChecked();
        
		// Hides the border line on the first row only; both branches are needed because rows are
		// recycled.
		if (position == 0) {
			holder.pgcho_element_border_line.setVisibility(View.INVISIBLE);
		} else {
			holder.pgcho_element_border_line.setVisibility(View.VISIBLE);
		}

        return v;
    }
}
