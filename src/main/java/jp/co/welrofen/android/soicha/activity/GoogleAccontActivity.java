/*
 * Lets the user enter a Google mail address and password, logs in on a worker thread, and stores
 * the result under the current account's user id. onCreate fills both fields from SoichaConfig;
 * the save button, when both fields are filled, shows a progress dialog and starts a worker that
 * calls GoogleUtil.clientLogin. On a response that begins with "SID=", the worker stores the
 * credentials, cookie and auth header, then fetches a token. Every path posts to a Handler that
 * closes the dialog, shows a toast and finishes the activity on success.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.GoogleUtil;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class GoogleAccontActivity extends Activity{
    private final int PROGRESS_LOADMESSAGE = 1;

    // メインレイアウトへのアクセス
	private ViewGroup m_contentView = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_account);

		// 設定ファイル読み込み
		final SoichaConfig config = new SoichaConfig();
		// Requires Soicha.self.account to be set before this screen opens.
		final long userid = Soicha.self.account.userid;
		((EditText) findViewById(R.id.googl_EditMail)).setText(config.getGoogleMail(userid));
		((EditText) findViewById(R.id.googl_EditPassword)).setText(config.getGooglePassword(userid));

		// 保存ボタン
		findViewById(R.id.googl_save).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				final String mail = ((EditText) findViewById(R.id.googl_EditMail)).getText().toString();
				final String password = ((EditText)findViewById(R.id.googl_EditPassword)).getText().toString();

				// If either field is empty nothing happens, and no message is shown.
				if ( SoichaUtil.isNotEmpty(mail) && SoichaUtil.isNotEmpty(password)) {

					// プログレスダイアログ表示
					showDialog(PROGRESS_LOADMESSAGE);

					// スレッドの起動（Googleログイン）
					new Thread(new Runnable() {
						// Set on the worker thread and read by the handler after the worker posts.
						int messageId = 0;

						public void run() {

							// 設定読み込み
							final SoichaConfig config = new SoichaConfig();
							final long userid = Soicha.self.account.userid;

							// Google ログイン処理
							String response = GoogleUtil.clientLogin(mail, password);

							if (response == null) {
								messageId = R.string.google_login_error;
								handler.sendEmptyMessage(0);
							} else {

								if (response.startsWith( "SID=")) {

									// SID, LSID, Auth の取得
									int indexSID = response.indexOf("SID=");
									int indexLSID = response.indexOf("LSID=");
									int indexAuth = response.indexOf("Auth=");
									String sid = response.substring(indexSID + 4, indexLSID - 5);
									// The Auth value runs from after "Auth=" to the end of the
									// response.
									String authid = response.substring(indexAuth + 5, response.length());

									// 設定情報を保存
									// Google Account
									config.setGoogleMail(userid, mail);
									config.setGooglePassword(userid, password);
									config.setGoogleCookieInfo(userid, "Name=SID;SID=" + sid + ";Domain=.google.com;Path=/;Expires=160000000000");
									config.setGoogleAuth(userid, "GoogleLogin auth=" + authid);

									messageId = R.string.google_login_success;
								} else if (response.startsWith("Error")) {
									messageId = R.string.google_login_bad_authentication;
									handler.sendEmptyMessage(0);
									return;
								} else {
									messageId = R.string.google_login_error;
									handler.sendEmptyMessage(0);
									return;
								}

								// Cookieが取得できている場合は・・・
								if( !config.getGoogleCookieInfo(userid).equals("") ) {
									// Token を取得する。
									String token = GoogleUtil.getToken();

									// 取得できなかった場合はエラーを通知
									if( SoichaUtil.isEmpty(token) ) {
										// An empty token is still saved, but the error message
										// replaces the success message, so the screen stays open.
										messageId = R.string.google_login_error;
									}
									config.setGoogleToken(userid, token);

								}
								handler.sendEmptyMessage(0);
							}
						}

						// Created when the Runnable is constructed on the UI thread, so
						// handleMessage runs there.
						private Handler handler = new Handler() {
							public void handleMessage(Message msg) {

								if (isFinishing()) {
									return;
								}

								// プログレスダイアログを閉じる
								removeDialog(PROGRESS_LOADMESSAGE);

								if (messageId != 0) {

									// 結果通知
									Toast.makeText(getApplicationContext(), messageId , Toast.LENGTH_LONG).show();

									// ログイン成功の場合は画面を閉じる
									if (messageId == R.string.google_login_success) {
										// Only a successful login closes the screen; on failure
										// the fields stay filled so the user can retry.
										finish();
									}
								}
							}
						};
					}).start();

				}
			}
		});

	}

	/**
	 * createDialog時に呼び出される ダイアログの作成
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == PROGRESS_LOADMESSAGE) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage( getString(R.string.google_login_progress));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Goes through the View overload so that m_contentView is recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		this.setContentView( mainView );
	}

    @Override
	public void setContentView(View view) {
		super.setContentView(view);
		// 処理対象になるViewをインスタンスに保持させる
		this.m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		// 処理対象になるViewをインスタンスに保持させる
		this.m_contentView = (ViewGroup) view;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Releases the drawables under the saved root view, drops the reference and requests
		// garbage collection.
		super.onDestroy();

		// レイアウトのViewオブジェクトに設定しているDrawableインスタンスの関連付けを解除する
		SoichaUtil.nullViewDrawablesRecursive(this.m_contentView);
		this.m_contentView = null;
		System.gc();

	}
}
