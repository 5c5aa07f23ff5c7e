/*
 * Lists saved search memos and acts on a tap according to a mode set with setMode. In select mode
 * a tap puts the memo text into an Intent under "SEARCH_WORD", sets it as the hosting Activity's
 * result and finishes that Activity. In delete mode a tap opens a confirm dialog whose OK calls
 * destroySavedSearch on the shared account with the memo's id. Only if that call returns without
 * throwing is the memo dropped from the list. The context must be an Activity, as both paths cast
 * it.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;

public class SearchMemoAdapter extends ArrayAdapter<SearchMemoElement> {

	/**
	 * Same values as the modes in PageSetupAdapter; SELECT is the default.
	 */
	public static final int PAGE_SETUP_SELECT_MODE = 0;
	public static final int PAGE_SETUP_DELETE_MODE = 1;
    private ArrayList<SearchMemoElement> items;
    private LayoutInflater inflater;
    private Context context;

	/**
	 * setMode only stores the value; rows change their trash icon visibility when next rebound,
	 * for example after notifyDataSetChanged.
	 */
	private int mode = PAGE_SETUP_SELECT_MODE;
    
	/**
	 * scnot_IntId holds the memo's id as text, which the click handler parses back, so the handler
	 * needs no position.
	 */
	static class ViewHolder {
		TextView scnot_TxtMemo;
		TextView scnot_TxtDateTime;
		TextView scnot_IntId;
		ImageView search_memo_DustBoxImage;
	}
 
    public SearchMemoAdapter(Context context, int textViewResourceId, ArrayList<SearchMemoElement> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public ArrayList<SearchMemoElement> getItemElements() {
        return this.items;
    }
    
    public void setMode(int mode) {
    	this.mode = mode;
    }
    
    public int getMode() {
    	return this.mode;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        if (v == null) {
            v = inflater.inflate(R.layout.search_memo_element, null);
			// Attached once per inflated row and reads everything from the tag, so it acts on
			// whatever memo the row currently shows.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(SearchMemoAdapter.this.mode == PAGE_SETUP_SELECT_MODE) {
						SearchMemoElement el  = new SearchMemoElement();
						el.scnot_TxtMemo = ( (SearchMemoAdapter.ViewHolder)v.getTag() ).scnot_TxtMemo.getText().toString();
	
						Activity act = (Activity) SearchMemoAdapter.this.context;
	
						Intent in = new Intent();
						in.putExtra("SEARCH_WORD", el.scnot_TxtMemo);
						Log.d("Soicha", "SET SEARCH_WORD is " + el.scnot_TxtMemo);
						Log.d("Soicha", "SET SEARCH_WORD2 is " + in.getStringExtra("SEARCH_WORD"));
						
						act.setResult(Activity.RESULT_CANCELED, in);
						act.finish();
					} else if(SearchMemoAdapter.this.mode == PAGE_SETUP_DELETE_MODE) {
						/* 削除ダイアログ表示 */
						AlertDialog.Builder builder = new AlertDialog.Builder(SearchMemoAdapter.this.context);
						SearchMemoAdapter.ViewHolder ho = (SearchMemoAdapter.ViewHolder)v.getTag();
						// Shows the pressed trash image while the dialog is open; each way of
						// closing the dialog other than a successful OK sets it back to the normal
						// image.
						ho.search_memo_DustBoxImage.setImageResource(R.drawable.deletebtn_tap);
	
						Activity activity = (Activity) SearchMemoAdapter.this.context;
						String pageTitle = ( (SearchMemoAdapter.ViewHolder)v.getTag() ).scnot_TxtMemo.getText().toString();
						final SearchMemoAdapter.ViewHolder localView = ( (SearchMemoAdapter.ViewHolder)v.getTag() );
						// The id round-trips through the TextView text: id 42 is bound as "42" and
						// parsed back to 42 here. Non-numeric text would throw
						// NumberFormatException.
						final int pageId = new Integer(( (SearchMemoAdapter.ViewHolder)v.getTag() ).scnot_IntId.getText().toString());
						
						builder.setTitle(R.string.scnot_remove_confirm_title);
						builder.setMessage(pageTitle + activity.getString(R.string.scnot_remove_comfirm_message));
						builder.setPositiveButton(R.string.scnot_remove_comfirm_message_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									
									// If this throws, removeDispPage is skipped and the memo stays
									// listed.
									Soicha.self.account.twitter.destroySavedSearch(pageId);
									
									removeDispPage(pageId);
								} catch (Exception e) {
									/* 削除失敗を記録し、ボタン表示を戻して通知する */
									Log.e("Soicha", "destroySavedSearch failed", e);
									localView.search_memo_DustBoxImage.setImageResource(R.drawable.deletebtn);
									Toast.makeText(SearchMemoAdapter.this.context, e.toString(), Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.setNegativeButton(R.string.scnot_remove_comfirm_message_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								localView.search_memo_DustBoxImage.setImageResource(R.drawable.deletebtn);
							}
						});
						// Covers the dialog being dismissed without a button, such as by the back
						// key, which the negative button handler would not see.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								localView.search_memo_DustBoxImage.setImageResource(R.drawable.deletebtn);
							}
						});
	
						AlertDialog dialog = builder.create();
						dialog.show();
					}

				}
			});

			TextView scnot_TxtMemo = (TextView) v.findViewById(R.id.scnot_TxtMemo);
			TextView scnot_TxtDateTime = (TextView) v.findViewById(R.id.scnot_TxtDateTime);
			TextView scnot_IntId = (TextView) v.findViewById(R.id.scnot_IntId); 
			
        	holder = new ViewHolder();
        	holder.scnot_TxtMemo = scnot_TxtMemo;
        	holder.scnot_TxtDateTime = scnot_TxtDateTime;
        	holder.scnot_IntId = scnot_IntId;
        	holder.search_memo_DustBoxImage = (ImageView)v.findViewById(R.id.search_memo_DustBoxImage);
        	
        	v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        }
        
        SearchMemoElement el = this.items.get(position);

    	holder.scnot_TxtMemo.setText(el.scnot_TxtMemo);
    	holder.scnot_TxtDateTime.setText(el.scnot_TxtDateTime);
    	// Stores the id as text so the click handler can read it back from the row.
    	holder.scnot_IntId.setText(new Integer(el.scnot_IntId).toString());
    	
    	// The date stays visible in both modes; only the trash icon depends on the mode.
    	if (this.mode == PAGE_SETUP_SELECT_MODE) {
    		holder.scnot_TxtDateTime.setVisibility(View.VISIBLE);
    		holder.search_memo_DustBoxImage.setVisibility(View.GONE);
    	} else {
    		holder.scnot_TxtDateTime.setVisibility(View.VISIBLE);
    		holder.search_memo_DustBoxImage.setVisibility(View.VISIBLE);
    	}
    	
        return v;
    }

    
    /**
     * Removes the element whose id equals deleteID (the last match if several) and redraws. Unlike
     * the page setup list, the remaining ids are left as they are. If no element matches, only the
     * redraw happens.
     */
    private void removeDispPage(int deleteID) {
    	final int deleteIDfinal = deleteID;
    	SearchMemoElement deleteElement = null;
    	for(SearchMemoElement element : this.items) {
    		if (element.scnot_IntId == deleteIDfinal) {
    			deleteElement = element;
    		}
    	}

    	if (deleteElement != null) {
    		this.items.remove(deleteElement);
    	}

    	this.notifyDataSetChanged();
    }
    
}
