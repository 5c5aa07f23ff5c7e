/*
 * A TextView that, on a long press, shows a confirmation dialog and, on OK, puts its text on the
 * system clipboard. Every constructor stores the context and installs the same listener. The
 * dialog's OK handler then copies the text captured at press time from the shared copySequence
 * field.
 */
package jp.co.welrofen.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.R;

public class LongClickCopyTextView extends TextView {
	  /**
	   * Used both to build the dialog and, cast to Activity, to reach the clipboard service, so
	   * copying needs this view to be created with an Activity context.
	   */
	  Context tempContext;
	  CharSequence copySequence = null;

	public LongClickCopyTextView(Context context) {
	    super(context);
	    this.tempContext = context;
	    this.setOnLongClickListener(createOnLongClickListener());
	}

	public LongClickCopyTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.tempContext = context;
	    this.setOnLongClickListener(createOnLongClickListener());
	}

	public LongClickCopyTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    this.tempContext = context;
	    this.setOnLongClickListener(createOnLongClickListener());
	}

	private OnLongClickListener createOnLongClickListener() {
	    return new OnLongClickListener() {

	      @Override
	      public boolean onLongClick(View v) {
	    	  LongClickCopyTextView view = (LongClickCopyTextView) v;
	        // Captured at the long press, so OK copies the text as it was then; the field is
	        // cleared after copying, while Cancel leaves it in place.
	        copySequence = view.getText();
	        AlertDialog.Builder builder = new AlertDialog.Builder(tempContext);
	        builder.setTitle(R.string.twtdl_copy_comfirm_title);
	        builder.setMessage(tempContext.getString(R.string.twtdl_copy_comfirm_message));
	        builder.setPositiveButton(R.string.twtdl_copy_comfirm_message_ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		android.text.ClipboardManager cm = (android.text.ClipboardManager) ((Activity) tempContext).getSystemService(Context.CLIPBOARD_SERVICE);
            		cm.setText(copySequence);
            		copySequence = null;
		           }
		        });
		        builder.setNegativeButton(R.string.twtdl_copy_comfirm_message_cancel, new DialogInterface.OnClickListener() { 
		        	public void onClick(DialogInterface dialog, int whichButton) {}
		        });
		 
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();
		        // Returning true marks the long click as consumed, so no other long-click handling
		        // runs.
		        return true;
	      }
	    };
	  }
}
