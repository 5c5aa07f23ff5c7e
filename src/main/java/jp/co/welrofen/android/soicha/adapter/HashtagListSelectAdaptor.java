/*
 * Shows hashtags as checkable rows and records each choice in the element's is_checked field. A
 * row tap flips the CheckedTextView and writes the new state to every element in the shared list
 * whose id matches the holder's id. getView then rebinds the text and the check mark from
 * is_checked, so a row's state survives recycling.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;

/**
 * ãƒãƒƒã‚·ãƒ¥ã‚¿ã‚°ãƒªã‚¹ãƒˆã®ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¢ãƒ?ãƒ—ã‚¿ãƒ¼
 * 
 *
 */
public class HashtagListSelectAdaptor extends ArrayAdapter<HashtaglistElement> {
	private ArrayList<HashtaglistElement> items;
	private LayoutInflater inflater;
	/**
	 * ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param context
	 * @param resource
	 * @param objects
	 */
	public HashtagListSelectAdaptor(Context context, int resource, ArrayList<HashtaglistElement> objects) {
		super(context, resource, objects);
		this.items = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¨ãƒ¬ãƒ¡ãƒ³ãƒˆã‚’å–å¾?
	 */
	public ArrayList<HashtaglistElement> getItemElements() {
		return items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HashtaglistElement el = items.get(position);
		ViewHolder holder;
	    if (v == null) {
	    	v = inflater.inflate(R.layout.hashtag_select_element, null);
	    	
	    	CheckedTextView hashtagText = (CheckedTextView)v.findViewById(R.id.hashtag_check_element);
	        
	        holder = new ViewHolder();
	        // This first value comes from always_add_flag, and the bind below then sets the check
	        // mark again from is_checked.
	        hashtagText.setChecked(el.always_add_flag);	        
	        holder.hashtagText = hashtagText;
	        
	    	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewHolder localHolder = (ViewHolder)v.getTag();
					
					// The element is found by id rather than by position, because the listener is
					// made once per inflated view while the holder's id changes as the row is
					// reused.
					if(!localHolder.hashtagText.isChecked()) {
						localHolder.hashtagText.setChecked(true);
						for (HashtaglistElement el : getItemElements()) {
							if(localHolder.id == el.id) {
								el.is_checked = true;
							}
						}
					} else {
						localHolder.hashtagText.setChecked(false);
						for (HashtaglistElement el : getItemElements()) {
							if(localHolder.id == el.id) {
								el.is_checked = false;
							}
						}
					}
				}
			});
	        
	        v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
	    
	    holder.hashtagText.setText(el.hashtag);
	    holder.hashtagText.setChecked(el.is_checked);
	    holder.id = el.id;
	    holder.user_id = el.userid;
	    holder.always_add_flag = el.always_add_flag;
	    
	    return v;
	}
	
	static class ViewHolder {
		CheckedTextView hashtagText;
		int id;
		long user_id;
		boolean always_add_flag;
	}
}
