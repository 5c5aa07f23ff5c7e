/*
 * Lists stored hashtags with a delete image on each row, and removes one from the database and
 * from the list once the user confirms. Tapping a row swaps in the tapped image and opens a
 * confirmation dialog. OK deletes the row's id through HashtagDao, then drops the matching element
 * from the shared list. Cancel or dismissal restores the normal image. getView rewrites the
 * ViewHolder in the row's tag on every bind, so the click handler reads the id of the hashtag
 * shown at the moment of the click.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.db.HashtagDao;

/**
 * ãƒãƒƒã‚·ãƒ¥ã‚¿ã‚°ãƒªã‚¹ãƒˆã®ã‚¢ã‚¤ãƒ†ãƒ ã®ã‚¢ãƒ?ãƒ—ã‚¿ãƒ¼
 * 
 *
 */
public class HashtagListDeleteAdaptor extends ArrayAdapter<HashtaglistElement> {
	/**
	 * Needed to build the dialog and the HashtagDao when a row is clicked.
	 */
	private Context context;
	private ArrayList<HashtaglistElement> items;
	private LayoutInflater inflater;
	/**
	 * ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param context
	 * @param resource
	 * @param objects
	 */
	public HashtagListDeleteAdaptor(Context context, int resource, ArrayList<HashtaglistElement> objects) {
		super(context, resource, objects);
		this.context = context;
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
	    	v = inflater.inflate(R.layout.hashtag_delete_element, null);
	    	// Attached once for each inflated row. It fetches the holder from the clicked view
	    	// instead of capturing a position, so it stays correct after the row is recycled.
	    	v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Held as final so that the dialog callbacks, which run later, reach this same
					// holder.
					final ViewHolder localView = (ViewHolder) v.getTag();
					((ViewHolder)v.getTag()).hashtagDeleteImg.setImageResource(R.drawable.deletebtn_tap);
					
					// æ¨™æº–ã®ç¢ºèªãƒ“ãƒ¥ãƒ¼ãƒ•ãƒ¬ãƒ¼ãƒ ä½œæˆ
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// TitleBarè¡¨ç¤ºæŒ‡å®š
					builder.setTitle(R.string.hassc_remove_comfirm_title);
					// MessageBoxè¡¨ç¤ºæ–‡è¨€æŒ‡å®?
					builder.setMessage(R.string.hassc_remove_comfirm_message);
					builder.setPositiveButton(R.string.hassc_remove_comfirm_message_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							HashtagDao mHashtagDao = new HashtagDao(context);
							// The database row is deleted first. removeDisp only changes the
							// in-memory list.
							mHashtagDao.delete(localView.id);
							removeDisp(localView.id);
						}
					});
					builder.setNegativeButton(R.string.hassc_remove_comfirm_message_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							localView.hashtagDeleteImg.setImageResource(R.drawable.deletebtn);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							localView.hashtagDeleteImg.setImageResource(R.drawable.deletebtn);
						}
					});
					AlertDialog handlingbuilder = builder.create();
					handlingbuilder.show();
				}
			});
	    	
	    	TextView hashtagText = (TextView)v.findViewById(R.id.hashtag_text);
	    	ImageView hashtagDeleteImg = (ImageView)v.findViewById(R.id.hashtag_delete_img);
	        
	        holder = new ViewHolder();
	        
	        holder.hashtagText = hashtagText;
	        holder.hashtagDeleteImg = hashtagDeleteImg;
	        
	        v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
	    
	    holder.hashtagText.setText(el.hashtag);
	    holder.id = el.id;
	    holder.user_id = el.userid;
	    holder.always_add_flag = el.always_add_flag;
	    // Reset on every bind, so a recycled row does not keep the tapped image from an earlier
	    // dialog.
	    holder.hashtagDeleteImg.setImageResource(R.drawable.deletebtn);
	    
	    return v;
	}
	
	/**
	 * ReloadãŒéåŠ¹ãªã®ã§
	 * @param id
	 */
	private void removeDisp(int id){
		
		// Scans the whole list for this id. If ids repeat, only the last match is removed, and an
		// unknown id leaves the list unchanged.
		HashtaglistElement dEl = null;
		for(HashtaglistElement element : items){
			if(element.id == id){
				dEl = element;
			}
		}
		
		// items is the list given to ArrayAdapter, so removing from it and then notifying redraws
		// the remaining rows.
		if(dEl != null){
			items.remove(dEl);	
		}
		
		// æ¬¡ã®æ›´æ–°æ™‚ã«åæ˜ ã•ã›ã‚ˆã†?
		this.notifyDataSetChanged();
	}
	
	static class ViewHolder {
		TextView hashtagText;
		ImageView hashtagDeleteImg;
		int id;
		long user_id;
		boolean always_add_flag;
	}
}
