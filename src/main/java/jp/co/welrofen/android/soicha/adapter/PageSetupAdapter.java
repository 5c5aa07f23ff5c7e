/*
 * Binds the pages of the page setup screen to rows and turns taps into edits or deletions,
 * depending on a mode the owning screen switches with setMode. In select mode a row tap copies the
 * row's page number, type and title into an Intent and starts PageSetupChoiceActivity for a
 * result. For list or search pages the Intent also carries the list element or the query. In
 * delete mode each row shows a trash icon whose confirm dialog removes the page from the shared
 * item list, renumbers the rest and appends a removal PageSetupTask to
 * Soicha.self.pageSetupTaskList. The context must be an Activity, since both paths cast it.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.activity.PageSetupActivity;
import jp.co.welrofen.android.soicha.activity.PageSetupChoiceActivity;

/**
 * ページ並び替え画面アダプター
 */
public class PageSetupAdapter extends ArrayAdapter<PageSetupElement> {

	public static final int PAGE_SETUP_SELECT_MODE = 0;
	public static final int PAGE_SETUP_DELETE_MODE = 1;
	
	/**
	 * Details of the page last chosen for deletion: written when a trash icon is tapped, then read
	 * back by that dialog's OK handler to build the removal task.
	 */
	private Integer pageType = null;
	private String pageTitle = "";
	private Integer deleteTargetNo = null;

    /**
     * The same list passed to the constructor and to ArrayAdapter, so removals here change what
     * the adapter shows; getItemElements hands out this list itself.
     */
    private ArrayList<PageSetupElement> items;
    private LayoutInflater inflater;
    private Context context;
    
    private int mode = PAGE_SETUP_SELECT_MODE;
    
	/**
	 * Per-row cache of child views plus the bound page's data, stored as the row's tag so the
	 * click handler, attached once per inflated row, reads whichever page the row currently shows.
	 */
	static class ViewHolder {
		Integer page_setup_No;
		Integer page_setup_Type;
		TextView page_setup_TxtPageName;
		ImageView page_setup_ImgPageImage;
		ImageView page_setup_DustBoxImage;
		SoichaListElement page_setup_list_element;
		String page_setup_search_query;
		LinearLayout page_setup_element_border_line;		
	}
 
    public PageSetupAdapter(Context context, int textViewResourceId, ArrayList<PageSetupElement> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    public ArrayList<PageSetupElement> getItemElements() {
        return this.items;
    }
    
    /**
     * Only stores the mode; rows keep their old look and clickability until the list is redrawn,
     * for example by notifyDataSetChanged.
     */
    public void setMode(int mode) {
    	this.mode = mode;
    }
    
    public int getMode() {
    	return this.mode;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        
        // Listeners and view lookups happen only when a row is first inflated; recycled rows reuse
        // them and are just rebound below.
        if (v == null) {
            v = inflater.inflate(R.layout.page_setup_element, null);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mode == PAGE_SETUP_SELECT_MODE) {
						/* ページ構成設定画面遷移 */
						PageSetupElement el  = new PageSetupElement();
	
						// Reads from the tag rather than from items, so these are the values of
						// this row's last bind.
						el.page_setup_No = ( (PageSetupAdapter.ViewHolder) v.getTag() ).page_setup_No;
						el.page_setup_Type = ( (PageSetupAdapter.ViewHolder) v.getTag() ).page_setup_Type;
						el.page_setup_TxtPageName = ( (PageSetupAdapter.ViewHolder) v.getTag() ).page_setup_TxtPageName.getText().toString();
	
						Intent in = new Intent(context, PageSetupChoiceActivity.class);
						in.putExtra("entity", el);
						
						// Only list and search pages carry extra data; other types send just the
						// "entity" extra.
						if (el.page_setup_Type.intValue() == TimelineFactory.TYPE_LIST) {
							in.putExtra("list_entity", ( (PageSetupAdapter.ViewHolder) v.getTag() ).page_setup_list_element);
						} else if (el.page_setup_Type.intValue() == TimelineFactory.TYPE_SEARCH) {
							in.putExtra("search_text", ( (PageSetupAdapter.ViewHolder) v.getTag() ).page_setup_search_query);
						}
						((Activity)context).startActivityForResult(in, 1003);
					} 
				}
	        });
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only while sorting is enabled: the down event is kept for the sort handling
					// and the up event asks the list view to remove its view. Returning false
					// leaves the event unconsumed so the click listener still runs.
					if (Soicha.self.mSortable) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Soicha.self.mActionDownEvent = event;
							
							break;
						case MotionEvent.ACTION_UP:
							Soicha.self.mListView.removeView();
							break;
						}
					}
					return false;
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

			holder = new ViewHolder();
			holder.page_setup_ImgPageImage = (ImageView) v.findViewById(R.id.page_setup_ImgPageImage);
			holder.page_setup_TxtPageName = (TextView) v.findViewById(R.id.page_setup_TxtPageName);
			holder.page_setup_DustBoxImage = (ImageView) v.findViewById(R.id.page_setup_DustBoxImage);
			holder.page_setup_element_border_line = (LinearLayout) v.findViewById(R.id.pagesetup_element_border_line);
        	
        	v.setTag(holder);
        } else {
        	holder = (ViewHolder)v.getTag();
        	
        }
        
        PageSetupElement el = this.items.get(position);

    	// Number and type are copied into the holder because the click handler reads them from
    	// there.
    	holder.page_setup_No = el.page_setup_No;
    	holder.page_setup_Type = el.page_setup_Type;
    	// The switch unboxes page_setup_Type, so every element needs a non-null type; several
    	// types share the home icon.
    	switch(el.page_setup_Type) {
    		case TimelineFactory.TYPE_PUBLIC:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_home);
    			break;
    		case TimelineFactory.TYPE_HOME:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_home);
    			break;
    		case TimelineFactory.TYPE_MENTIONS:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_mention);
    			break;
    		case TimelineFactory.TYPE_DIRECT:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_direct);
    			break;
    		case TimelineFactory.TYPE_FAVORITE:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_home);
    			break;
    		case TimelineFactory.TYPE_USER:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_home);
    			break;
    		case TimelineFactory.TYPE_LIST:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_list);
    			break;
    		case TimelineFactory.TYPE_SEARCH:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_search);
    			break;
    		case TimelineFactory.TYPE_NEARBY:
    			holder.page_setup_ImgPageImage.setImageResource(R.drawable.d_icon_home);
    			break;
    	}
    	holder.page_setup_TxtPageName.setText(el.page_setup_TxtPageName);
    	holder.page_setup_list_element = el.page_setup_list_element;
    	holder.page_setup_search_query = el.page_setup_search_query;

    	// A new listener is set at every bind so that it captures the current position.
    	holder.page_setup_DustBoxImage.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			PageSetupElement el = items.get(position);
    			// At least one page must remain: with a single page only an error dialog is shown
    			// and nothing is removed.
    			if (items.size() > 1) {
	    			Activity activity = (Activity)context;
	    			pageType = el.page_setup_Type;
	    			pageTitle = el.page_setup_TxtPageName;
	    			deleteTargetNo = el.page_setup_No;
	    	    	builder.setTitle(R.string.pgset_remove_confirm_title);
	    	    	builder.setMessage(pageTitle + activity.getString(R.string.pgset_remove_comfirm_message));
	    	    	builder.setPositiveButton(R.string.pgset_remove_comfirm_message_ok, new DialogInterface.OnClickListener() {
	    	    		public void onClick(DialogInterface dialog, int whichButton) {
	    	    			// Removal uses the number from before renumbering. For example, with
	    	    			// pages 0, 1 and 2, deleting 1 leaves two pages renumbered 0 and 1,
	    	    			// while the task still records target number 1.
	    	    			removeDispPage(deleteTargetNo);
	    	    			
    	    				PageSetupTask task = new PageSetupTask();
    	    				task.page_setup_type = PageSetupActivity.PAGE_SETUP_REMOVE;
    	    				task.page_setup_account_id = Soicha.self.account.account_id;
    	    				task.page_setup_target_no = deleteTargetNo;
    	    				task.page_setup_remove_type = pageType;
    	    				
    	    				Soicha.self.pageSetupTaskList.add(task);
	    	    		}
	    	    	});
	    	    	builder.setNegativeButton(R.string.pgset_remove_comfirm_message_cancel, new DialogInterface.OnClickListener() {
	    	    		public void onClick(DialogInterface dialog, int whichButton) {
	    	    			// キャンセルの場合は何もしない
	    	    		}
	    	    	});
    			} else {
    				builder.setTitle(R.string.pgset_remove_error_title);
    				builder.setMessage(R.string.pgset_remove_error_message);
    				builder.setPositiveButton(R.string.pgset_remove_error_message_ok, null);
    				
    			}
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
    		}
    	});
    	
		// In delete mode the row itself is made non-clickable and the trash icon is the only
		// action; the row's click handler also checks the mode.
		if (mode == PAGE_SETUP_DELETE_MODE) {
			holder.page_setup_DustBoxImage.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.pgset_element_background);
			v.setClickable(false);
		} else {
			holder.page_setup_DustBoxImage.setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.btn_page_setup);
			v.setClickable(true);
		}

		// The first row hides its border line so no divider appears above it; recycled rows need
		// it shown again, hence both branches.
		if (position == 0) {
			holder.page_setup_element_border_line.setVisibility(View.INVISIBLE);
		} else {
			holder.page_setup_element_border_line.setVisibility(View.VISIBLE);
		}
    	
        return v;
    }
    
    /**
     * Finds the element whose number equals deleteID (the last match if several) and removes it.
     * It then renumbers every remaining element to its index so numbers stay 0 to size-1. If
     * nothing matches, the list is still renumbered and redrawn through notifyDataSetChanged.
     */
    private void removeDispPage(int deleteID) {
    	PageSetupElement deleteElement = null;
    	for(PageSetupElement element : this.items) {
    		if (element.page_setup_No.equals(deleteID)) {
    			deleteElement = element;
    		}
    	}
    	
    	if (deleteElement != null) {
    		this.items.remove(deleteElement);
    	}
    	
    	// 残ったページの番号を振り直す
    	for(int i = 0; i < items.size(); i++) {
    		this.items.get(i).page_setup_No = i;
    	}
    	
    	this.notifyDataSetChanged();
    }

}
