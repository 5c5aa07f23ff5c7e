/*
 * Span for a user name: a click clears its TextView's selection and opens ProfileDetailActivity
 * with the name in the extra "screenName".
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.activity.ProfileDetailActivity;

public class UserClickableSpan extends ClickableSpan {
	
	Context		context;
	
	String		text;

	TextView	textView;
	
	public UserClickableSpan(Context context, String text, TextView textView)
	{
		this.context	= context;
		this.text		= text;
		this.textView	= textView;
		
	}
	
	@Override
	public void onClick(View v)
	{
		// Needs the TextView's text to be a Spannable, or the cast throws.
		Selection.removeSelection((Spannable)textView.getText());
		Intent in = new Intent(context, ProfileDetailActivity.class); //インテントオブジェクト
		
		in.putExtra("screenName",text);
		context.startActivity(in);
		
	}
}
