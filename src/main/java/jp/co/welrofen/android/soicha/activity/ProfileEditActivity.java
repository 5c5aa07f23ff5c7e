/*
 * Loads the signed-in account's profile, shows it for editing, and sends the edits back through
 * the account's twitter client. onCreate inflates the layout and calls loadProcess, which fetches
 * the user on a worker thread while a progress dialog shows. Its handler then either toasts an
 * error and finishes, or fills the screen through changeView. changeView wires the save button to
 * saveProfile, which reads the four edit fields on the UI thread, updates the profile on another
 * thread and reports the outcome. The setContentView overrides record the root view so onDestroy
 * can clear its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * プロファイル編集画面
 * 
 */
public class ProfileEditActivity extends Activity {

	// プロファイル情報
	private User user;

	/**
	 * Root of the inflated layout. Each setContentView overload records it, and onDestroy walks it
	 * to drop drawables.
	 */
	private ViewGroup m_contentView = null;

	// プログレスダイアログ
	private final int PROGRESS_LOAD = 1;
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog builds a separate indeterminate
	 * ProgressDialog for each of the two.
	 */
	private final int PROGRESS_SAVE = 2;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profileedit);

		// データ読み込み
		loadProcess();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// プログレスダイアログの表示、非表示はThreadから呼び出す。
		if (id == PROGRESS_LOAD) {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getText(R.string.prled_dialog_loading));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
		} else if (id == PROGRESS_SAVE) {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getText(R.string.prled_dialog_save));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * データ読み込み
	 */
	private void loadProcess() {
		// プログレスダイアログの表示
		showDialog(PROGRESS_LOAD);

		// The Runnable and its handler field are built here on the UI thread, so the Handler binds
		// to the main looper. The blocking showUser call then runs on the new thread, and the
		// result comes back as an empty message.
		new Thread(new Runnable() {
			// エラーメッセージ
			int errorMessageId = 0;

			public void run() {
				try {
					// ユーザの情報を取得
					user = Soicha.self.account.twitter.showUser(Soicha.self.account.userid);
				} catch (TwitterException e) {
					// The id is set before the message is sent, so the handler sees it when it
					// runs on the UI thread.
					errorMessageId = R.string.prled_get_user_error;
					handler.sendEmptyMessage(0);
					return;
				}

				// User情報の取得完了時
				handler.sendEmptyMessage(0);
			}

			// UIスレッド呼び出し
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Skips UI work if the user already left the screen while the request was
					// running.
					if (!isFinishing()) {
						// removeDialog rather than dismissDialog, so onCreateDialog builds a fresh
						// dialog the next time the id is shown.
						removeDialog(PROGRESS_LOAD);

						// Zero means the fetch succeeded. Any string resource id means it failed,
						// and the screen closes because there is nothing to edit.
						if (errorMessageId != 0) {
							// メッセージ表示
							Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();

							// アクティビティを終了する。
							finish();
						} else {
							// 画面生成
							changeView();
						}
					}
				}
			};
		}).start();
	}

	/**
	 * View編集
	 * 
	 */
	private void changeView() {
		// ユーザ画像設定
		Avatar.getInstance().setBitmap(Soicha.self.account.userid, (ImageView) findViewById(R.id.prled_ImgMyImage));

		// ユーザ名
		((TextView) findViewById(R.id.prled_userid)).setText(Soicha.self.account.loginname);
		((EditText) findViewById(R.id.prled_EditName)).setText(user.getName());
		((EditText) findViewById(R.id.prled_EditPosition)).setText(user.getLocation());
		((EditText) findViewById(R.id.prled_EditIntroduceMyself)).setText(user.getDescription());
		// getURL is null when the profile has no website, and then the web field keeps its layout
		// default.
		if (user.getURL() != null) {
			((EditText) findViewById(R.id.prled_EditWeb)).setText(user.getURL().toString());
		}

		((TextView) findViewById(R.id.prled_follow)).setText(String.valueOf(user.getFriendsCount()));	// フォロー数
		((TextView) findViewById(R.id.prled_follower)).setText(String.valueOf(user.getFollowersCount()));	// フォロワー数
		((TextView) findViewById(R.id.prled_tweet)).setText(String.valueOf(user.getStatusesCount()));	// tweet数
		((TextView) findViewById(R.id.prled_favorites)).setText(String.valueOf(user.getFavouritesCount()));	// お気に入り

		// 保存ボタンクリック
		findViewById(R.id.prled_save).setOnClickListener(new android.view.View.OnClickListener() {
			// Saves whatever is currently in the four edit fields.
			public void onClick(View v) {
				// データ保存
				saveProfile();			}
		});

		// ユーザ画像タッチ
		findViewById(R.id.prled_Linerar_Layout_Image).setOnClickListener(new android.view.View.OnClickListener() {
			// Opens the image editor. Nothing is expected back, and this screen stays open
			// underneath.
			public void onClick(View v) {
				startImageEditActivity();
			}
		});

		// ユーザ画像の背景変化
		ChangeBackgroundListener.setTouchListener(findViewById(R.id.prled_Linerar_Layout_Image), R.drawable.prled_background_default);
	}

	/**
	 * データ保存
	 */
	private void saveProfile() {
		// プログレスダイアログの表示
		showDialog(PROGRESS_SAVE);

		// パラメータ取得
		final String name = ((EditText) findViewById(R.id.prled_EditName)).getText().toString();
		// All four fields are read here on the UI thread before the worker starts, because views
		// may only be touched on that thread. Being final lets the Runnable capture them.
		final String url = ((EditText) findViewById(R.id.prled_EditWeb)).getText().toString();
		final String location = ((EditText) findViewById(R.id.prled_EditPosition)).getText().toString();
		final String description = ((EditText) findViewById(R.id.prled_EditIntroduceMyself)).getText().toString();

		new Thread(new Runnable() {
			// エラーメッセージフラグ
			boolean errorMessageFlg = false;

			public void run() {

				try {
					// 更新
					Soicha.self.account.twitter.updateProfile(name, url, location, description);
				} catch (TwitterException e) {
					// On failure the activity stays open with the typed values, so the user can
					// press save again.
					errorMessageFlg = true;
					handler.sendEmptyMessage(0);
					return;
				}
				// データ保存完了
				handler.sendEmptyMessage(0);
			}

			// UIスレッド呼び出し
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!isFinishing()) {
						removeDialog(PROGRESS_SAVE);

						// A failed save shows a modal alert. A successful one shows a toast and
						// closes the screen.
						if (errorMessageFlg) {
							// メッセージダイヤログ生成
							AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this);
							builder.setMessage(getString(R.string.prled_save_error));
							builder.setPositiveButton(R.string.prled_save_error_ok, null);
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} else {
							// メッセージ表示
							Toast.makeText(getApplicationContext(), getString(R.string.prled_save_success), Toast.LENGTH_LONG).show();

							// アクティビティを終了する。
							finish();
						}
					}
				}
			};
		}).start();
	}

	/**
	 * 画像編集画面呼び出し
	 */
	private void startImageEditActivity() {
		// Plain explicit intent with no extras and no request code.
		Intent intent = new Intent(getApplicationContext(), ImageEditActivity.class);
		startActivity(intent);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent, then delegates to setContentView(View) so that m_contentView is
		// recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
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

		// Runs after super.onDestroy. It clears drawables under the recorded root, and the
		// reference is dropped next. System.gc is only a hint to the runtime.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;

		System.gc();
	}
}
