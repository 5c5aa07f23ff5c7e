/*
 * Creates a Twitter user list from the name, description and public check box on the list_input
 * layout, using a worker thread, and closes the screen once the call returns. The execute button
 * calls makeNewList, which shows the PROGRESS_LOAD dialog before starting the thread. The thread's
 * handler removes the dialog, shows a toast on failure and finishes the activity. The
 * setContentView overrides keep the root view so that onDestroy can strip its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.TwitterException;

public class ListInputActivity extends Activity
{
	private final int PROGRESS_LOAD = 1;
	private ViewGroup m_contentView = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウト設定
		setContentView(R.layout.list_input);

		findViewById(R.id.lstad_execute).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				makeNewList();
			}
		});
	}

	private void makeNewList() {
		showDialog(PROGRESS_LOAD);

		new Thread(new Runnable() {
			int errorMessageId = 0;
			// The handler is built when the Runnable is constructed, and that happens on the UI
			// thread inside makeNewList, so handleMessage runs on the main thread where dialogs,
			// toasts and finish may be used.
			private Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// When the activity is already finishing, the message does nothing.
					if(!isFinishing()) {
						removeDialog(PROGRESS_LOAD);
						if(errorMessageId != 0) {
							Toast.makeText(ListInputActivity.this.getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
						}
						finish();
					}
				}  
			};

			@Override
			public void run() {
				EditText lstNm = (EditText)findViewById(R.id.lstad_listname);
				EditText lstInfo = (EditText)findViewById(R.id.lstad_listdescription);
				CheckBox isOpen = (CheckBox)findViewById(R.id.lstad_open_check);

				// Both texts are trimmed, so leading or trailing spaces never reach the list name
				// or the description.
				String listName = lstNm.getText().toString().trim();
				String descrip = lstInfo.getText().toString().trim();

				try {
					Soicha.self.account.twitter.createUserList(listName, isOpen.isChecked(), descrip);
				} catch(TwitterException e) {
					Log.d("Soicha", e.toString());
					// Every API failure, whatever its cause, is reported with this one message.
					errorMessageId = R.string.accnt_error_access_token;
				}
				// A message is sent on success and on failure alike. errorMessageId stays 0 unless
				// createUserList threw, so the toast only happens on error; the screen closes
				// either way once the call has returned.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	protected Dialog onCreateDialog(int id) {
		/* ダイアログの作成 */
		Dialog dialog;
		switch (id) {
		case PROGRESS_LOAD:
			/* プログレスダイアログの設定 */
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getText(R.string.list_input_make));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Inflates with a null parent so the root can go through setContentView(View), which records
	 * it in m_contentView.
	 */
	public void setContentView(int layoutResID) {
		final ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup)view;
	}
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup)view;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears drawables under the root recorded by setContentView, then drops the reference
		// before asking for garbage collection.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
