/*
 * Lets the user type one hashtag, with the field prefilled with "#". When the button is pressed,
 * the hashtag is stored through HashtagDao for the current account only if it is well formed, and
 * the activity then finishes. When the window gains focus, showing the soft keyboard is posted
 * through the Handler rather than done inside the callback.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.HashtagDao;
import jp.co.welrofen.android.soicha.db.HashtagEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class HashtagInputActivity extends Activity {

	private ViewGroup m_contentView = null;

	/**
	 * Created on the UI thread, so work posted to it runs on the main loop.
	 */
	Handler handler = new Handler() ;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hashtag_input);

        EditText ht = (EditText) findViewById(R.id.haset_hashtag_input_text);
        // Prefilled so the user only needs to type the tag body.
        ht.setText("#");

        View btn = findViewById(R.id.haset_hashtag_input_execute);
        btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        String hastagTxt = ((EditText) findViewById(R.id.haset_hashtag_input_text)).getText().toString();
		        // Only text starting with "#" and longer than one character is stored; "#" alone
		        // (length 1) and "abc" are skipped, while "#abc" is inserted.
		        if (hastagTxt.startsWith("#") && hastagTxt.length() > 1) {
		        	// データを新規登録
		        	HashtagDao db = new HashtagDao(getApplicationContext());
		        	HashtagEntity entity = new HashtagEntity();
		            // The row is tied to both the current account id and its user id, taken from
		            // the shared Soicha instance.
		            entity.accountid = Soicha.self.account.account_id;
		            entity.userid = Soicha.self.account.userid;
		            entity.hashtag = ((EditText) findViewById(R.id.haset_hashtag_input_text)).getText().toString();
		            // New hashtags start without the always-add flag; only the toggle in
		            // HashtagSelectActivity sets it.
		            entity.always_add_flag = false;
		        	db.insert(entity);
		        }
		        // アクティビティ終了
				HashtagInputActivity.this.setResult(RESULT_OK, new Intent());
			    HashtagInputActivity.this.finish();
			}
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        final View view = findViewById(R.id.haset_hashtag_input_text) ;
        // Acts only when the hashtag field itself holds focus as the window gains focus.
        if (hasFocus && view == getCurrentFocus())
        {
            Message m = Message.obtain( handler, new Runnable()
            {
                @Override
                public void run()
                {
                    // キーボードを表示する
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(findViewById(R.id.haset_hashtag_input_text),InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // The message carries the Runnable as its callback, so showSoftInput runs on a later
            // pass of the main loop instead of inside the focus callback.
            handler.sendMessage(m);
        }
    }


	@Override
	public void setContentView(int layoutResID) {
		// ルートViewを取得
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears drawables under the root recorded by setContentView before dropping the
		// reference.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
