/*
 * Shows the images queued for upload, one row per UploadListElement with a thumbnail, a size in KB
 * and a delete marker. Behaviour depends on the activity's mode, which is read at bind time and
 * again at click time. In delete mode a tap asks for confirmation and then calls removeAndRefresh
 * on the UploadListActivity. Otherwise a tap stores the position on the activity and opens
 * ImageViewerActivity with the row's container for a result. Rows are recycled through a
 * ViewHolder tag that carries the element's position and container to the click handler.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.activity.ImageViewerActivity;
import jp.co.welrofen.android.soicha.activity.UploadListActivity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.util.PhotoUploadContainer;

public class UploadListAdapter extends ArrayAdapter<UploadListElement> {
    private ArrayList<UploadListElement> items;
    private LayoutInflater inflater;
    private UploadListActivity context;
    
	public UploadListAdapter(UploadListActivity context, int textViewResourceId,ArrayList<UploadListElement> dataList) {
        super(context, textViewResourceId, dataList);
        this.context = context;
        // Keeps the same list passed to ArrayAdapter, so changes its owner makes to that list show
        // in getCount and getItem.
        items = dataList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<UploadListElement> getItemElements() {
		return items;
	}
	
    @Override
	public int getCount() {
		return items.size();
	}

	@Override
	public UploadListElement getItem(int position) {
        return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are the row index, so they change when earlier rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ViewHolder holder;
		if (v == null) {
			// The click listener is attached once per inflated view and reads the holder at click
			// time, so a recycled row acts on the element bound to it last.
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.upload_list_element, null);
            v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = ((ViewHolder) v.getTag()).position;
					// mode 1: 削除可能表示
					if (context.mode == UploadListActivity.DELETE_MODE) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.updli_remove_comfirm_title);
						builder.setMessage(R.string.updli_remove_comfirm_message);
					
						builder.setPositiveButton(R.string.updli_remove_comfirm_message_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// position was read from the tag when the row was tapped,
										// so the dialog removes that element even if the row is
										// rebound meanwhile.
										context.removeAndRefresh(position);
									}
								});
						builder.setNegativeButton(R.string.updli_remove_comfirm_message_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Nothing to do
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// The tapped position is kept on the activity before the viewer starts
						// with request code 100.
						context.selectedImagePosition = position;
						Intent intent = new Intent(context,ImageViewerActivity.class);
				        intent.putExtra("photo_info_key",((ViewHolder) v.getTag()).container);
				        context.startActivityForResult(intent, 100);
					}
				}
            });
		    ImageView updli_element_Img = (ImageView)v.findViewById(R.id.updli_element_Img);
		    ImageView updli_delete_img = (ImageView)v.findViewById(R.id.updli_delete_img);
		    TextView updli_element_TxtDescription = (TextView)v.findViewById(R.id.updli_element_TxtDescription);
		    
		    holder.updli_element_Img = updli_element_Img;
		    holder.updli_delete_img = updli_delete_img;
		    
		    holder.updli_element_TxtDescription = updli_element_TxtDescription;
		    
		    
		    v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		UploadListElement el = items.get(position);
		// The holder takes the element's own position field, not the adapter index, and that value
		// is what a click passes on.
		holder.position = el.position;
		holder.container = el.container;
		int fileSize = Image.getUploadFileSize(el.container, context.getContentResolver());
		// A size of 0 is shown as unknown rather than as 0 KB.
		if (fileSize == 0) {
			holder.updli_element_TxtDescription.setText(context.getString(R.string.updli_unknown_file_size));
		} else {
			// Rounds up to whole KB of 1000 bytes: 1 byte gives 1 KB, 1000 gives 1 KB and 1001
			// gives 2 KB.
			String fileSizeStr = new StringBuilder().append((fileSize-1)/1000+1).append(" KB").toString();
			holder.updli_element_TxtDescription.setText(fileSizeStr);
		}
		// The thumbnail is decoded again each time a row is bound.
		Bitmap bitmapImg = Image.file2bitmapUploadList(el.container, context.getContentResolver());
		holder.updli_element_Img.setImageBitmap(bitmapImg);
		if (context.mode == UploadListActivity.DELETE_MODE) {
		    holder.updli_delete_img.setVisibility(View.VISIBLE);
		} else {
		    // INVISIBLE keeps the marker's space, so rows have the same layout in both modes.
		    holder.updli_delete_img.setVisibility(View.INVISIBLE);
		}
		
		return v;
	}
	
	static class ViewHolder {
		PhotoUploadContainer container;
		int position;
		String file_path;
	    ImageView updli_element_Img;
	    ImageView updli_delete_img;
	    TextView updli_element_TxtDescription;
	}
}
