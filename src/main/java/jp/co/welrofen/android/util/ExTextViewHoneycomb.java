/*
 * Forwards setTextIsSelectable to the wrapped ExTextView only on Honeycomb (API 11) or later, so
 * older platforms never make that call.
 */
package jp.co.welrofen.android.util;

import android.annotation.SuppressLint;
import android.os.Build;

public class ExTextViewHoneycomb {
	
	private ExTextView selectedTextView;
	
	@SuppressLint("NewApi")
	public ExTextViewHoneycomb(ExTextView textView,Boolean selectable) {
		
		selectedTextView = textView;
	}
	
	@SuppressLint("NewApi")
	public void setTextIsSelectable(boolean flg) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			selectedTextView.setTextIsSelectable(flg);
		}
	}
}
