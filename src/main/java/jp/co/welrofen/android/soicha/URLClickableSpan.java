/*
 * Link span for a URL in a TextView. A click first clears the text selection, then, by the two
 * flags, either asks the detail activity to expand the link, does nothing more, or opens the URL
 * in SoichaWebviewActivity under the extra "url_key".
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.activity.FacebookFeedDetailActivity;
import jp.co.welrofen.android.soicha.activity.SoichaWebviewActivity;
import jp.co.welrofen.android.soicha.activity.TweetDetailActivity;

public class URLClickableSpan extends ClickableSpan{
	
	Context		context;
	
	String		text;

	TextView	textView;
	
	boolean     urlExpandFlg;
	
	boolean     includeBrowserFlg;
	
	
	public URLClickableSpan(Context context, String text, TextView textView, boolean urlExpandFlg, boolean includeBrowserFlg)
	{
		this.context	= context;
		this.text		= text;
		this.textView	= textView;
		this.urlExpandFlg	= urlExpandFlg;
		this.includeBrowserFlg = includeBrowserFlg;
	}
	
	@Override
	public void onClick(View v)
	{
		// The cast requires the TextView's text to be a Spannable.
		Selection.removeSelection((Spannable)textView.getText());
		// Expand mode always returns here, so no web view opens even when context is neither
		// detail activity.
		if(urlExpandFlg) {
			if(context instanceof TweetDetailActivity) {
				TweetDetailActivity activity = (TweetDetailActivity)context;
				activity.urlLinkExtendMethod(text);
			} else if(context instanceof FacebookFeedDetailActivity) {
				FacebookFeedDetailActivity activity = (FacebookFeedDetailActivity)context;
				activity.urlLinkExtendMethod(text);
			}
			return;
		} else if (includeBrowserFlg == false) {
			return;
		}
		Intent in = new Intent(context, SoichaWebviewActivity.class); //インテントオブジェクト
		in.putExtra("url_key", text);
		context.startActivity(in);
	}
}
