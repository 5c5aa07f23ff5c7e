/*
 * Shows a list of GoogleReaderSelectElement entries with one title per row, and ends the hosting
 * Activity with RESULT_OK when a row is tapped. The constructor keeps the same list it hands to
 * ArrayAdapter, so getCount, getItem and getView all read that shared list. A row is inflated only
 * when no view is offered for reuse, and its title view is kept in a ViewHolder stored in the
 * view's tag. On a reused row getView only rebinds the title and id.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;

/**
 * ã©ã®Listã‚’å‡ºåŠ›ã™ã‚‹ã‹é¸æŠã™ã‚‹ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¢ãƒ?ãƒ—ã‚¿ãƒ¼
 * 
 *
 */
public class GoogleReaderSelectAdapter extends ArrayAdapter<GoogleReaderSelectElement> {
	/**
	 * Kept for the row click handler, which casts it to Activity, so this adapter needs an
	 * Activity context.
	 */
	private Context context;
	private ArrayList<GoogleReaderSelectElement> items;
	private LayoutInflater inflater;
	
	/**
	 * ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param context
	 * @param resourceId
	 * @param dataList
	 */
	public GoogleReaderSelectAdapter(Context context, int resourceId, ArrayList<GoogleReaderSelectElement> dataList) {
		super(context, resourceId, dataList);
		this.context = context;
		this.items = dataList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¨ãƒ¬ãƒ¡ãƒ³ãƒˆã‚’å–å¾?
	 */
	public ArrayList<GoogleReaderSelectElement> getItemElements() {
		return items;
	}

	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ä»¶æ•°å–å¾?
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public GoogleReaderSelectElement getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so an id names a slot in the list rather than a
		// particular element.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;
	    if (v == null) {
	    	holder = new ViewHolder();
	    	v = inflater.inflate(R.layout.google_reader_select_element, null);
	    	// The listener is attached only when a row is first inflated, so recycled rows keep
	    	// it. It does not read the holder's id and sends back an Intent with no extras, so the
	    	// caller learns only that a row was tapped.
	    	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					v.setBackgroundResource(R.drawable.background_elementtap);
					// è¦ªã®Activityã®onActivityResultã‚³ãƒ¼ãƒ«ãƒãƒƒã‚¯ã¸å€¤ã‚’æ¸¡ã™
					Activity activity = (Activity) context;
					Intent intent = new Intent();
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			});
	        
	        TextView goosc_element_TxtTitle = (TextView) v.findViewById(R.id.goosc_element_TxtTitle);
	        holder.goosc_element_TxtTitle = goosc_element_TxtTitle;
	        
	        v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
	    
	    GoogleReaderSelectElement el = items.get(position);
	    
	    holder.id = el.id;
	    holder.goosc_element_TxtTitle.setText(el.title);
	    return v;
	}
	
	static class ViewHolder {
		TextView goosc_element_TxtTitle;
		String id;
	}
}
