package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import jp.co.welrofen.android.soicha.Defaults;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.AccountDao;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * アカウント設定画面
 * Signs in a Twitter account through SoichaOAuthActivity. TimeLineActivity starts it as ACCOUNT and
 * reads the saved tokens in the "userinfo" preferences on return; SoichaMenuActivity starts it with
 * "add_twitter_account_key" and takes any extras on the result as an added account, so extras are
 * returned only after a sign-in. Back returns RESULT_CANCELED, on which TimeLineActivity ends when
 * no tokens are saved.
 */
public class AccountActivity extends Activity {

	private static final int OAUTH = 1;
	private static final int DATA_TRANSFER = 2;

	private static final int REQUEST_DIALOG = 1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account);

		findViewById(R.id.acnt_BtnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				twitterOAuth();
			}
		});

		// Saved accounts that could not be loaded are managed from the menu; an added account
		// comes from the menu already.
		boolean addFlg = getIntent().getBooleanExtra("add_twitter_account_key", false);
		if (!addFlg && new AccountDao(getApplicationContext()).getAllAccount().size() > 0) {
			View menu = findViewById(R.id.acnt_BtnMenu);
			menu.setVisibility(View.VISIBLE);
			menu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra(TimeLineActivity.ACCOUNT_MOVE_MENU_KEY, true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		} else {
			findViewById(R.id.acnt_BtnMenu).setVisibility(View.GONE);
		}

		// The transfer writes the tokens itself; TimeLineActivity then skips the notice and the
		// easy page setup.
		View transfer = findViewById(R.id.acnt_BtnDataTransfer);
		transfer.setVisibility(addFlg ? View.GONE : View.VISIBLE);
		transfer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(),
						DataTransferActivity.class), DATA_TRANSFER);
			}
		});
	}

	/**
	 * Fetches a request token on a worker thread and opens the authorization screen with it. A
	 * failure shows a toast and the screen stays.
	 */
	private void twitterOAuth() {
		showDialog(REQUEST_DIALOG);
		new Thread(new Runnable() {
			RequestToken requestToken = null;

			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!isFinishing()) {
						removeDialog(REQUEST_DIALOG);
						if (requestToken == null) {
							Toast.makeText(getApplicationContext(), R.string.oauth_error_twitter, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(getApplicationContext(), SoichaOAuthActivity.class);
							intent.putExtra(SoichaOAuthActivity.REQUEST_TOKEN, requestToken);
							startActivityForResult(intent, OAUTH);
						}
					}
				}
			};

			public void run() {
				try {
					requestToken = Defaults.getTwitter().getOAuthRequestToken();
				} catch (TwitterException e) {
					requestToken = null;
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == OAUTH && resultCode == RESULT_OK) {
			// SoichaOAuthActivity has saved the account; its "add_account_id" goes back as is.
			setResult(RESULT_OK, intent);
			finish();
		} else if (requestCode == DATA_TRANSFER && Soicha.self.isTranfered) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.acnt_progress_request_token));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}
}
