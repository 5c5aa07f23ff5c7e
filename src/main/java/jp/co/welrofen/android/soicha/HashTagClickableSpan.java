/*
 * A clickable text span that clears the selection of the owning text view and opens
 * SearchMainActivity with the span's text passed as the search word.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.activity.SearchMainActivity;

public class HashTagClickableSpan extends ClickableSpan {
	Context context;
	String text;
	TextView textView;

	public HashTagClickableSpan(Context aContext, String aText, TextView aTextView) {
		this.context = aContext;
		this.text = aText;
		this.textView = aTextView;
	}


	@Override
	public void onClick(View view) {

		// The cast requires the text view's text to be Spannable.
		Selection.removeSelection((Spannable) textView.getText());
		
		Intent intent = new Intent(context, SearchMainActivity.class);
		// SearchMainActivity reads the word under this key.
		intent.putExtra("extras_search_word_key", text); // 検索ワードを渡す
		
		context.startActivity(intent);
	}
}
