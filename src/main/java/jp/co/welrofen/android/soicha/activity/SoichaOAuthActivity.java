/*
 * Lets the user authorize an account from a request token that the launching intent must supply. A
 * WebView loads the authorization page, and a PIN input area is shown only while the browser is
 * away from the authorization-related pages. Submitting a PIN starts a worker thread that builds
 * the account, saves it, adds default timelines, reloads every account, reselects the remembered
 * user and caches that user's profile. A Handler on the UI thread then closes the progress dialog
 * and either returns the new account id, shows an error toast, or offers a PIN retry. A retry
 * fetches a fresh request token in the background and rebuilds the WebView with it.
 */
package jp.co.welrofen.android.soicha.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Defaults;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.RequestToken;

/**
 * 認証を行うActivity
 * 
 */
public class SoichaOAuthActivity extends Activity {
	/** 認証用の URL */
	private static String oauthUrl;

	/**
	 * Dialog ids share one space with ACCOUNT_CHECK (1), so every id must stay distinct for
	 * onCreateDialog to pick the right dialog.
	 */
	private static final int PIN_ERROR = 2;
	private static final int REQUEST_DIALOG = 3;

	/** ダイアログ定義 */
	private static final int ACCOUNT_CHECK = 1;

	/**
	 * The caller must put a serializable RequestToken under this key, because onCreate reads it
	 * straight from the extras.
	 */
	public static final String REQUEST_TOKEN = "request_token";

	private ViewGroup m_contentView = null;
	/**
	 * Written by the worker thread after saving, then read by the handler to return it as the
	 * "add_account_id" result extra.
	 */
	private int addAccountID = 0;
	/**
	 * twitterOAuthRetry replaces this before setWebView reloads the page.
	 */
	private RequestToken requestToken = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Bundle extras = getIntent().getExtras();
		requestToken = (RequestToken) extras.getSerializable(REQUEST_TOKEN);

		// Must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the overridden setContentView(int), which inflates the layout and records
		// its root for cleanup in onDestroy.
		setContentView(R.layout.oauth_input);

		//Webクライアント設定
		setWebView();

		//認証実行ボタンクリック時
		findViewById(R.id.oauth_input_execute).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String oauthVerifier = ((TextView) findViewById(R.id.oauth_pin_input_text)).getText().toString();
				try {
					// An empty field only shows a toast and never starts the account check.
					if (oauthVerifier.length() > 0) {
						checkAccountValidProcess(oauthVerifier);
					} else {
						Toast.makeText(getApplicationContext(), R.string.oauth_pin_no_input, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.oauth_oauth_error_message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void checkAccountValidProcess(final String oauthVerifier) {
		// The progress dialog stays up until the handler removes it.
		showDialog(ACCOUNT_CHECK);
		new Thread(new Runnable() {
			int errorMessageId = 0;

			// The handler is built while the Runnable is constructed on the UI thread, so
			// handleMessage runs there and reads the errorMessageId left by run.
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Skips all UI work if the activity is already closing.
					if (!isFinishing()) {
						removeDialog(ACCOUNT_CHECK);
						// Only a failed PIN exchange gets the retry dialog. Any other nonzero id
						// shows a toast and closes, and zero means success.
						if (errorMessageId == R.string.oauth_pin_code_error_title) {
							showDialog(PIN_ERROR);
						} else if (errorMessageId != 0) {
							Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
							finish();
						} else {
							Soicha.self.currentTimeline = null;
							Intent intent = new Intent();
							intent.putExtra("add_account_id", addAccountID);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			};

			public void run() {
				Account addAccount = null;
				try {
					// Any TwitterException here is treated as a wrong PIN.
					addAccount = new Account(requestToken, oauthVerifier);
				} catch (TwitterException e) {
					Log.d("Soicha", e.toString());
					errorMessageId = R.string.oauth_pin_code_error_title;
					handler.sendEmptyMessage(0);
					return;
				}
				// Cookies are cleared only after a successful exchange, so the next authorization
				// page starts without the old web session.
				CookieManager.getInstance().removeAllCookie();

				//アカウント情報を保存
				try {
					// The id from saveData is copied onto the account so the default timelines
					// below are stored under it.
					addAccountID = Account.saveData(addAccount, getApplicationContext());
					addAccount.account_id = addAccountID;
				} catch (TwitterException e) {
					Log.d("Soicha", e.toString());
					errorMessageId = R.string.oauth_error_access_token;
				}

				// Later steps still run after a save error, and a later failure overwrites
				// errorMessageId with its own message.
				if (errorMessageId == 0) {
					Soicha.addAccount(addAccount);
				}

				TimelineDao dao = new TimelineDao(getApplicationContext());
				// Home, mentions and direct timelines go in at positions 0, 1 and 2, but only when
				// the account has none yet, so re-adding an account keeps its existing timelines.
				if (errorMessageId == 0 && dao.findByAccountId(addAccountID).size() == 0) {
					TimelineFactory.insertTimelineEntity(dao, addAccount.account_id, 0, TimelineFactory.TYPE_HOME, "", "", "", "", 0L);
					TimelineFactory.insertTimelineEntity(dao, addAccount.account_id, 1, TimelineFactory.TYPE_MENTIONS, "", "", "", "", 0L);
					TimelineFactory.insertTimelineEntity(dao, addAccount.account_id, 2, TimelineFactory.TYPE_DIRECT, "", "", "", "", 0L);
				}

				//アカウント新規登録後処理
				// アカウント一覧を取得して、画面へ戻る
				ArrayList<Account> accounts = null;

				try {
					AccountDao dao2 = new AccountDao(getApplicationContext());
					ArrayList<AccountEntity> accountEntitys = dao2.getAllAccount();
					accounts = Account.loadData(accountEntitys);
				} catch (TwitterException e) {
					Log.d("Soicha", e.toString());
					errorMessageId = R.string.oauth_error_read_account;
				}

				// アカウントが０の場合
				if (accounts == null || accounts.size() == 0) {
					// A null or empty account list counts as a read error even when loading threw
					// nothing.
					errorMessageId = R.string.oauth_error_read_account;
				}
				// Every account whose userid matches the stored "userid" preference is selected.
				// With duplicate matches the last one wins, and with no match the selection stays
				// as setAccounts left it.
				if (accounts != null && accounts.size() > 0) {
					Soicha.setAccounts(accounts);
					int idx = 0;
					SharedPreferences preference = Soicha.self.getSharedPreferences("userinfo", MODE_PRIVATE);
					long userid = preference.getLong("userid", 0);
					for (Account account : accounts) {
						if (userid == account.userid) {
							Soicha.selectAccount(idx);
						}
						idx++;
					}
					UserInfo.getInstance().resume(getApplicationContext(), Soicha.self.account.account_id);

					// The profile is fetched only when it is not already cached.
					if (UserInfo.getInstance().get(Soicha.self.account.userid) == null) {
						try {
							User user = Soicha.self.account.twitter.showUser(Soicha.self.account.userid);
							UserInfo.getInstance().addResumeUserInfo(getApplicationContext(), user);
						} catch (TwitterException e) {
							Log.d("Soicha", e.toString());
							errorMessageId = R.string.oauth_error_get_user;
						}
					}
				}

				// Each run sends exactly one message, because the PIN-failure path returns after
				// sending its own.
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// An unknown id leaves dialog null, so null is returned.
		switch (id) {
		case ACCOUNT_CHECK:
			ProgressDialog request_dialog = new ProgressDialog(this);
			request_dialog.setMessage(getText(R.string.oauth_dialog_account_check));
			request_dialog.setIndeterminate(true);
			// Cancelling only closes the dialog. The worker keeps running and its handler still
			// acts when it finishes.
			request_dialog.setCancelable(true); //戻るキーで抜けられる

			dialog = request_dialog;
			break;

		case PIN_ERROR:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.oauth_pin_code_error_title)
					.setMessage(R.string.oauth_pin_code_error_comfirm_message)
					.setPositiveButton(R.string.oauth_pin_code_error_comfirm_message_twitter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((TextView) findViewById(R.id.oauth_pin_input_text)).setText("");
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							twitterOAuthRetry();
						}
					}).setNegativeButton(R.string.oauth_pin_code_error_comfirm_message_back, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
			break;
		case REQUEST_DIALOG:
			request_dialog = new ProgressDialog(this);
			request_dialog.setMessage(getText(R.string.oauth_retry_dialog));
			request_dialog.setIndeterminate(true);
			request_dialog.setCancelable(true); //戻るキーで抜けられる

			dialog = request_dialog;
			break;
		}
		return dialog;
	}

	/** WebView関連のセットアップ */
	@SuppressLint({ "SetJavaScriptEnabled", "SetJavaScriptEnabled", "SetJavaScriptEnabled", "SetJavaScriptEnabled" })
	private void setWebView() {
		// The field is static, and onPageStarted compares each page URL against it.
		oauthUrl = requestToken.getAuthorizationURL();
		//最初ピンコードの入力エリアは非表示にしておく
		((LinearLayout) findViewById(R.id.oauth_pin_input_layout)).setVisibility(View.GONE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Toast.makeText(getApplicationContext(), R.string.oauth_explanation_message, Toast.LENGTH_LONG).show();

		// The PIN area is hidden for the authorization URL and the two fixed Twitter pages, and
		// any other URL, such as one reached after authorizing, shows it.
		WebView oauthWebview = (WebView) findViewById(R.id.oauth_webview);

		//認証関連のページ以外にアクセスした場合のみ入力エリアを表示
		oauthWebview.setWebViewClient(new WebViewClient() {
			// 呼び出し前処理
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				//Twitterにアクセスに来た時、ピンコード入力エリア非表示
				if (url != null
						&& (url.equals(oauthUrl) || url.equals("https://mobile.twitter.com/signup")
								|| url.equals("https://api.twitter.com/intent/session"))) {
					((LinearLayout) findViewById(R.id.oauth_pin_input_layout)).setVisibility(View.GONE);
				} else {
					//それ以外アクセス時ピンコード入力エリア表示
					((LinearLayout) findViewById(R.id.oauth_pin_input_layout)).setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		// Progress updates are deliberately ignored.
		oauthWebview.setWebChromeClient(new WebChromeClient() {
			//ページ読み込み状況の通知は何もしない
			public void onProgressChanged(WebView view, int progress) {
			}
		});

		//ズーム機能設定
		oauthWebview.getSettings().setBuiltInZoomControls(true);
		// The authorization pages are loaded with JavaScript enabled.
		oauthWebview.getSettings().setJavaScriptEnabled(true);
		//フォーカス設定
		oauthWebview.requestFocus(View.FOCUS_DOWN);
		//アクセス前に、フォーム入力データと履歴をクリア
		oauthWebview.clearFormData();
		// Form data and history are cleared before every load, including reloads after a retry.
		oauthWebview.clearHistory();
		//認証画面取得
		oauthWebview.loadUrl(requestToken.getAuthorizationURL());
	}

	/**
	 * リクエストトークンを取得し直して認証画面を再表示する
	 */
	private void twitterOAuthRetry() {
		showDialog(REQUEST_DIALOG);
		new Thread(new Runnable() {
			int errorMessageId = 0;

			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!isFinishing()) {
						removeDialog(REQUEST_DIALOG);
						// On failure the toast appears but the activity stays on the old page. On
						// success setWebView reruns with the new token and hides the PIN area
						// again.
						if (errorMessageId != 0) {
							Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
						} else {
							setWebView();
						}
					}
				}
			};

			public void run() {
				try {
					// The new token overwrites the field before the handler calls setWebView,
					// which reads it.
					requestToken = Defaults.getTwitter().getOAuthRequestToken();
				} catch (TwitterException e) {
					errorMessageId = R.string.oauth_error_twitter;
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent, then handed to the View overload so the root is recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The cast requires the layout root to be a ViewGroup.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears drawables recursively from the recorded root after the superclass teardown, then
		// asks for garbage collection.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}

}
