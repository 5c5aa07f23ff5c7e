/*
 * Shows one of three retweet timelines, chosen by the int extra EXTRA_RETWEET_TYPE. It works on
 * the app-wide timeline list held in Soicha.self. onCreate builds the timeline with
 * TimelineFactory, remembers the index that was current, appends the new timeline, selects it at
 * index size()-1 and loads it. Back removes that timeline and reselects the old index, unless a
 * multi-reply is in progress. The screen also offers a reload button, multi-reply through
 * MultiReplyUtil, and clipping the listed items to Evernote on a background thread. A counter of
 * running clips decides when the progress dialog closes. Dialogs are built on demand by id in
 * onCreateDialog.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.EvernoteUtil;

/**
 * Retweet関連時画面
 * <p>
 * Intentのextrasに以下のパラメータを付加する。
 * EXTRA_RETWEET_TYPE	リツイートタイプ
 */
public class ReTweetTimelineActivity extends Activity implements TimelineActivityInterface {

	/**
	 * Root view, recorded by the setContentView overloads and cleared in onDestroy.
	 */
	private ViewGroup m_contentView = null;

	// リプライ呼び出しのリクエストコード
	public static final int POST = 100;

	/** Retweet情報 */
	public static final String EXTRA_RETWEET_TYPE = "retweetType";

	/** ダイヤログID */
	// ページ移動ダイヤログ
	private static final int PAGE_MOVE = 1;

	// evernote記録向けダイアログ
	private static final int PROGRESS_EVERNOTE_CLIP = 2;
	/**
	 * Ids handed to showDialog. onCreateDialog maps each one to its dialog.
	 */
	private static final int EVERNOTE_CLIP_DIALOG = 3;
	private static final int SUCCESS_EVERNOTE_CLIP = 4;

	/** Retweet用のタイムライン */
	private int retweetTimelineIndex;

	/**
	 * Created in onCreate. onKeyDown, the reply buttons and onActivityResult all use it.
	 */
	private MultiReplyUtil multiReplyUtil = null;

	/** 元のタイムライン */
	private int oldTimelineIndex;

	/** ダイヤログからのevernote向け選択ノートブック */
	private String dialogSelectNotebook;

	/** ダイヤログからのevernote向けタグ */
	private String dialogSelectTag;

	/** 実行中のevernoteクリップ数(UIスレッドのみで更新) */
	private int evernoteClipRunningCount = 0;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// プログレスバー初期化
		ProgressIndicator.init(this);

		setContentView(R.layout.retweet_timeline_frame);

		// Soichaコンフィグ取得
		SoichaConfig config = new SoichaConfig();

		// タイムライン取得
		TimelineBase mTimeline = null;

		// マルチリプライ作成
		multiReplyUtil = new MultiReplyUtil(findViewById(R.id.rtwtl_ReplyLinearLayout), (TextView) findViewById(R.id.rtwtl_ReplyTextView));
		// Static flag shared across the app. It is set again in onResume so that returning to this
		// screen re-enables multi-reply.
		MultiReplyUtil.multiReplyEnableFlg = true;

		// Any exception while reading extras or building the timeline leaves mTimeline null. That
		// leads to the error toast and finish below.
		try {
			// intentのbundleから引数を取得
			Bundle extras = getIntent().getExtras();

			// Without extras no timeline is built, and the activity closes.
			if (extras != null) {
				// ヘッダー
				TextView headerView = ((TextView) findViewById(R.id.rtwtl_header));

				// A missing key reads as 0, which builds a timeline only if one of the three type
				// constants equals 0. Any other value matches no branch and also closes the
				// screen.
				int retweetType = extras.getInt(EXTRA_RETWEET_TYPE);

				if (retweetType == TimelineFactory.TYPE_RETWEETED_BY_ME) {
					// 自分によるRetweet
					headerView.setText(R.string.retweeted_by_me_title);
					// The header text just set is reused as the timeline's title.
					mTimeline = TimelineFactory.createTimeLine(this, Soicha.self.account, retweetType, headerView.getText().toString());
				} else if (retweetType == TimelineFactory.TYPE_RETWEETED_TO_ME) {
					// 自分宛のRetweet
					headerView.setText(R.string.retweeted_to_me_title);
					mTimeline = TimelineFactory.createTimeLine(this, Soicha.self.account, retweetType, headerView.getText().toString());
				} else if (retweetType == TimelineFactory.TYPE_RETWEETS_OF_ME) {
					// 自分のTweetのretweet
					headerView.setText(R.string.retweets_of_me_title);
					mTimeline = TimelineFactory.createTimeLine(this, Soicha.self.account, retweetType, headerView.getText().toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// timeline作成失敗時
		if (mTimeline == null) {
			// エラー表示
			Toast.makeText(getApplicationContext(), getApplication().getString(R.string.retweet_timeline_error), Toast.LENGTH_LONG).show();

			// アクティビティを終了する。
			finish();
		} else {
			// 元のタイムラインのインデックス番号を取得
			this.oldTimelineIndex = Soicha.self.currentTimelineIndex;

			// タイムライン生成
			Soicha.addTimeline(mTimeline);

			// 生成したタイムラインのインデックスを取得しておく
			this.retweetTimelineIndex = Soicha.self.timelines.size() - 1;

			// カレントのタイムライン選択
			Soicha.selectTimeline(retweetTimelineIndex);

			// ステータスの表示
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Frame that receives the list view built for mTimeline on the next line.
			FrameLayout gl = (FrameLayout) findViewById(R.id.rtwtl_timelineFrame);

			// タイムラインリスト生成
			TimelineFactory.makeTimelineListView(this, inflater, gl, mTimeline, 0);

			// ロード
			timelineReload();

			// リロードボタン
			findViewById(R.id.rtwtl_reload).setOnClickListener(
					new android.view.View.OnClickListener() {
						// Scrolling is stopped first so the reload does not compete with a fling
						// in progress.
						public void onClick(View v) {
							// タイムリンのスクロールを止める。
							if (Soicha.self.currentTimeline != null) {
								Soicha.self.currentTimeline.stopScrolling();
							}

							// ロード
							timelineReload();
						}
					});

			// evernote記録ボタン
			ImageView evernoteImg = ((ImageView) findViewById(R.id.rtwtl_evernote));
			// Stored Evernote request token for this account. An empty value hides the clip button
			// below.
			String everUserId = config.getEvernoteReqToken(Soicha.self.account.userid);
			evernoteImg.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// タイムリンのスクロールを止める。
					if (Soicha.self.currentTimeline != null) {
						Soicha.self.currentTimeline.stopScrolling();
					}

					// コンフィグ取得
					SoichaConfig config = new SoichaConfig();

					// The per-account setting decides whether to ask for notebook and tag before
					// clipping.
					if (config.getChkClipDialog(Soicha.self.account.userid)) {
						// ダイヤログ生成
						showDialog(EVERNOTE_CLIP_DIALOG);
					} else {
						// Cleared so that clipEvernote does not reuse values typed into an earlier
						// dialog.
						dialogSelectNotebook = null;
						dialogSelectTag = null;
						// ダイヤログを表示しない場合は通常のscrapを実行
						clipEvernote();
					}
				}
			});

			// Evernoteのトークンが無い場合はボタンを非表示
			if (everUserId.equals("")) {
				evernoteImg.setVisibility(View.GONE);
			} else {
				evernoteImg.setVisibility(View.VISIBLE);
			}

			// 実行ボタン
			findViewById(R.id.rtwtl_ReplyOKButton).setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					multiReplyExec();
				}
			});

			// 取消ボタン
			findViewById(R.id.rtwtl_ReplyCancelButton).setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					multiReplyCancel();
				}
			});

			// ヘッダー押下時
			LinearLayout layout = (LinearLayout) findViewById(R.id.rtwtl_TimelineHeader);
			// Tapping the header scrolls the current timeline back to its first item.
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// タイムライトの一番上へ移動
					Soicha.self.currentTimeline.timelineTop();
				}
			});
		}
	}

	/**
	 * 端末のキー押下
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key gets special handling. Every other key goes straight to the default
		// handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 複数返信中の場合は、複数返信をキャンセルする。
			if (multiReplyUtil.multiReplyExecFlg) {
				multiReplyCancel();
			} else {
				// タイムラインを削除
				Soicha.removeTimeline(retweetTimelineIndex);

				// 元のタイムラインを選択
				Soicha.selectTimeline(oldTimelineIndex);
				// 元のタイムラインを一時停止状態にする
				Soicha.self.currentTimeline.onPauseTimeline();

				// Default back handling finishes this activity, after the retweet timeline is
				// removed and the old one is selected and paused.
				return super.onKeyDown(keyCode, event);
			}
			// Returning without calling super keeps the activity open once the multi-reply has
			// been cancelled.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ダイヤログ生成
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// コンフィグ取得
		SoichaConfig config = new SoichaConfig();

		Dialog dialog;

		switch (id) {
		// ページ移動
		case PAGE_MOVE:
			// Item positions 0, 1 and 2 scroll to the top, the newest tweet and the bottom. Any
			// other position does nothing.
			dialog = new AlertDialog.Builder(this)
					.setTitle("ページ内移動")
					.setItems(R.array.page_move,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										// タイムリンのスクロールをTOPへ
										Soicha.self.currentTimeline.timelineTop();
										break;
									case 1:
										// タイムリンのスクロールを最新Tweet位置へ
										Soicha.self.currentTimeline.timelineNewTweet();
										break;
									case 2:
										// タイムリンのスクロールをBottomへ
										Soicha.self.currentTimeline.timelineBottom();
										break;
									}
								}
							}).create();
			break;

		// EvernoteDiaog
		case EVERNOTE_CLIP_DIALOG:
			// Plain Dialog with a custom layout. Both fields are prefilled from the values saved
			// for this account.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);

			// ノートブック
			final EditText notebookEditText = (EditText) dialog.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));

			// タグ
			final EditText tagEditText = (EditText) dialog.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));

			// OKボタン
			dialog.findViewById(R.id.evernote_clip_dialog_ok).setOnClickListener(new View.OnClickListener() {
				// The typed values go into fields the worker thread reads, and clipEvernote is
				// started before the dialog is removed.
				public void onClick(View v) {
					// 入力内容取得
					dialogSelectNotebook = notebookEditText.getText().toString();
					dialogSelectTag = tagEditText.getText().toString();

					// evernoteクリップ記録
					clipEvernote();

					// ダイヤロブを閉じる
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
			// キャンセルボタン
			dialog.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				// Closes without clipping, and the selection fields keep their previous values.
				public void onClick(View v) {
					// ダイヤロブを閉じる
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});

			break;

		// プログレスバー
		case PROGRESS_EVERNOTE_CLIP:
			// Cancelable, so the user can close it while a clip is still running. The handler's
			// removeDialog still runs when the last clip ends.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.evernote_progress_evernote_clip));
			progress.setIndeterminate(true);
			progress.setCancelable(true);

			break;
		// クリップ完了成功ダイヤログ生成
		case SUCCESS_EVERNOTE_CLIP:
			// One shared success alert. While it is managed by showDialog, later successes show
			// the same instance.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.evernote_success_message_title);
			builder.setMessage(getString(R.string.evernote_success_message));
			builder.setPositiveButton(R.string.evernote_success_message_ok, null);
			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();
			dialog = alertDialog;

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	// アクティビティ再開時
	@Override
	protected void onResume() {
		// With no account the screen cannot work, so it closes at once. super.onResume is still
		// required first.
		if (Soicha.self.account == null) {
			super.onResume();
			// 親アクティビティが終了していて、多重起動により子が起動した場合に呼び出される。
			finish();
		} else {
			// マルチリプライ有効
			MultiReplyUtil.multiReplyEnableFlg = true;
			super.onResume();
		}
	}

	/**
	 * リターン時処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a true "multi_reply_mode_flg_key" extra keeps multi-reply mode, using the returned
		// data. Null data, null extras or false all leave the mode.
		if (data != null && data.getExtras() != null && data.getExtras().getBoolean("multi_reply_mode_flg_key")) {
			multiReplyUtil.changeMultiReplyMode(true, data);
		} else {
			multiReplyUtil.changeMultiReplyMode(false, null);
		}
	}

	/**
	 * タイムラインリロード
	 */
	private void timelineReload() {
		// Reloads through the timeline now current, which onCreate set to the retweet timeline,
		// passing its index.
		Soicha.self.currentTimeline.updateTimeLine(this, retweetTimelineIndex, 2);
	}

	/**
	 * evernoteクリップ記録
	 */
	private void clipEvernote() {
		// The progress dialog is removed by the runnable's handler once every running clip ends.
		evernoteClipRunningCount++;
		// The count goes up before each thread starts and down in the handler. For example, with
		// two clips started, the first completion leaves 1 and the dialog stays. The second leaves
		// 0 and the dialog is removed.
		showDialog(PROGRESS_EVERNOTE_CLIP);

		// evernote向けクリップ処理
		new Thread(everNoteClipRunnable).start();
	}

	/**
	 * evernoteクリップ記録Runnable
	 */
	private Runnable everNoteClipRunnable = new Runnable() {
		// One Runnable instance is shared by every clip thread. It reads dialogSelectNotebook and
		// dialogSelectTag when it runs, not when the clip was requested.
		public void run() {
			// エラーメッセージ
			int errorMessageId = 0;

			// TimelineView取得
			Adapter adptor = Soicha.self.currentTimeline.getListView().getAdapter();

			// With any other adapter, errorMessageId stays 0 and the handler shows the success
			// dialog.
			if (adptor instanceof TimelineAdaptor) {
				// タイムラインアダプター取得
				TimelineAdaptor timelineAdaptor = (TimelineAdaptor) adptor;

				// evenote向けのクリップ
				errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid, timelineAdaptor.getItemElements(), null, dialogSelectNotebook, dialogSelectTag);
			}

			// evernote向けクリップ完了
			handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}

		/**
		 * scrap向けUIスレッドHandler
		 */
		private Handler handler = new Handler() {
			// The handler is a field of a Runnable built while the activity instance is created,
			// so it runs on the main thread, where evernoteClipRunningCount is updated.
			public void handleMessage(Message msg) {
				// Decremented even when the activity is finishing, so the count stays matched with
				// clipEvernote's increments.
				evernoteClipRunningCount--;
				// arg1 carries the string resource id returned by EvernoteUtil, or 0 on success.
				int errorMessageId = msg.arg1;
				if (!isFinishing()) {
					// evernote向けクリップダイヤログを消す
					if (evernoteClipRunningCount <= 0) {
						removeDialog(PROGRESS_EVERNOTE_CLIP);
					}

					if (errorMessageId != 0) {
						// evernote向けクリップエラー
						evernoteErrorDialog(errorMessageId);
					} else {
						// evernote向けクリップ成功
						ReTweetTimelineActivity.this.showDialog(SUCCESS_EVERNOTE_CLIP);
					}
				}
			}
		};
	};

	/**
	 * evernoteエラー
	 * 
	 * @param errorMessageId
	 */
	private void evernoteErrorDialog(int errorMessageId) {
		// メッセージダイヤログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Built and shown directly rather than through showDialog, so each error gets its own
		// alert with the given message.
		builder.setTitle(R.string.evernote_error_title);
		builder.setMessage(getString(errorMessageId));
		builder.setPositiveButton(R.string.evernote_error_message_ok, null);
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * 複数リプライ時のリプライ呼び出し
	 */
	public void multiReplyExec() {
		// マルチリプライのInitent作成
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		// リプライ呼び出し
		startActivityForResult(intent, POST);
		// 複数選択モード
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	/**
	 * 複数リプライのキャンセル
	 */
	private void multiReplyCancel() {
		// Cancelling also launches an activity with request code POST. Its result comes back
		// through onActivityResult, which decides whether multi-reply mode is restored.
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		// リプライ呼び出し
		startActivityForResult(intent, POST);
		// 複数選択モード
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	@Override
	public void multiReplyAddUser(String username) {
		// Called back by the timeline list and passed straight to multiReplyUtil.
		multiReplyUtil.multiReplyAddUser(username);
	}

	@Override
	public void multiReplyAddTweet(String username, long tweetId) {
		multiReplyUtil.multiReplyAddTweet(username, tweetId);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent, then delegates so m_contentView is recorded.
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

	/**
	 * 一時停止時
	 */
	@Override
	protected void onPause() {
		// タイムリンのスクロールを止める。
		if (Soicha.self.currentTimeline != null) {
			// Scrolling is stopped before the screen pauses. currentTimeline may be null, so it is
			// checked first.
			Soicha.self.currentTimeline.stopScrolling();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs after super.onDestroy. It clears drawables under the recorded root, and System.gc
		// is only a request to the runtime.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;

		System.gc();
	}
}
