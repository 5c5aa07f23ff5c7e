/*
 * Shows one Facebook user's wall as a temporary timeline inside the app's shared timeline list,
 * and takes it out again when the user goes back. onCreate reads the user id and name from the
 * intent extras, builds the timeline, appends it to Soicha's list, selects it, builds its list
 * view and reloads it. The back key removes that entry and reselects the timeline that was current
 * before. The Activity also offers multi-reply composing, a page-move dialog, and clipping the
 * current timeline's items to Evernote on a worker thread, whose result comes back to the UI
 * thread through a Handler.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Facebook wall Activity
 */
public class FacebookWallActivity extends Activity implements TimelineActivityInterface{

	/**
	 * Root view recorded by the setContentView overrides; onDestroy clears its drawables and then
	 * drops it.
	 */
	private ViewGroup m_contentView = null;
	public static final String USER_ACCOUNT_ID = "userAccountId";
	public static final String USER_ACCOUNT_NAME = "userAccountName";
	public static final String EXTRA_SAPORT_TIMELINE_FLG = "saport_timeline_flg";
	/**
	 * Index of the timeline that was current before the wall was added; the back key reselects it.
	 */
	private int oldTimelineIndex;
	/**
	 * Position of the wall timeline in Soicha.self.timelines, taken when it was appended last;
	 * reload and removal both rely on it.
	 */
	private int userTimelineIndex;

	// ページ内移動
	private static final int PAGE_MOVE = 1;
	/**
	 * Request code for both the exec and the cancel composer starts; onActivityResult does not
	 * check it.
	 */
	public static final int POST = 100;

	private MultiReplyUtil multiReplyUtil = null;
	/**
	 * Dialog ids for showDialog and removeDialog, each built by onCreateDialog.
	 */
	private static final int PROGRESS_EVERNOTE_CLIP = 2;
	private static final int EVERNOTE_CLIP_DIALOG   = 3;
	private static final int SUCCESS_EVERNOTE_CLIP  = 4;
	
	/**
	 * Notebook and tag set on the UI thread when the clip dialog's OK is pressed, before the clip
	 * thread starts and reads them.
	 */
	private String dialogSelectNotebook;
	private String dialogSelectTag;
	
	/**
	 *  Sets up the user's wall timeline
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ProgressIndicator setting
		ProgressIndicator.init(this);

		//////////////////////////////////////////////////////////////////////////
		//ここからユーザーのタイムライン用
		//////////////////////////////////////////////////////////////////////////

		setContentView(R.layout.facebook_feed_frame);
		
		// マルチリプライモードの設定
		TimelineBase userTimeline = null;
		// Built before the try block, so onKeyDown and onActivityResult can use it even after a
		// failed setup.
		multiReplyUtil = new MultiReplyUtil(
				findViewById(R.id.usrtl_ReplyLinearLayout),
				(TextView)findViewById(R.id.usrtl_ReplyTextView));
		// マルチリプライは常にオン
		multiReplyUtil.multiReplyEnableFlg = true;


		// Any exception while reading extras or building the timeline shows a toast and finishes
		// before anything is added to the shared list.
		try {
			// ユーザ名でタイムラインを生成し、タイトルとユーザ名をセット
			Bundle extras = this.getIntent().getExtras();
			if (extras != null){
				// Both prefixes are empty strings, so both labels show the USER_ACCOUNT_NAME
				// extra; if that extra is absent, concatenation yields the text "null".
				final String headerUserName = new String();
				final String headerName = new String();
				final String fbUserName = headerUserName + extras.getString(USER_ACCOUNT_NAME);
				final String fbName = headerName + extras.getString(USER_ACCOUNT_NAME);
				((TextView)(this.findViewById(R.id.fbfed_username))).setText(fbUserName);
				((TextView)(this.findViewById(R.id.fbfed_name))).setText( fbName );
				// Bundle.getLong returns 0 when USER_ACCOUNT_ID is missing.
				userTimeline = TimelineFactory.getFacebookWallUser(this, Soicha.self.account,
						fbUserName, extras.getLong(USER_ACCOUNT_ID));
			}

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), 
					getApplication().getString(R.string.usrtl_get_user_error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// 元のタイムライン一覧の位置を記憶
		oldTimelineIndex = Soicha.self.currentTimelineIndex;

		// Timelineの選択
		Soicha.addTimeline(userTimeline);
		// The new timeline is last, so with three timelines already present it lands at index 3;
		// that index is kept for reload and removal.
		userTimelineIndex = Soicha.self.timelines.size()-1;
		Soicha.selectTimeline(userTimelineIndex);

		// 選択中のタイムライン情報からリストビューを生成
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			FrameLayout gl = (FrameLayout) findViewById(R.id.fbfed_timelineFrame);
			// Inflates the list view for the new timeline into the frame layout.
			TimelineFactory.makeTimelineListView(this, inflater, gl, userTimeline, 0);
		}

		// タイムラインの更新
		timelineReload();

		// 再読み込みボタンを押した時のアクション
		findViewById(R.id.fbfed_reload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops any running scroll before reloading.
				if(Soicha.self.currentTimeline != null) {
					Soicha.self.currentTimeline.stopScrolling();
				}
				timelineReload();
			}
		});

		// タイムラインヘッダークリック時のアクション
		((LinearLayout)findViewById(R.id.fbfed_TimelineHeader)).setOnClickListener(new View.OnClickListener() {

            // A tap on the header jumps to the top of whatever timeline is current.
            public void onClick(View v) {
                Soicha.self.currentTimeline.timelineTop();
            }
        });


	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While multi-reply is composing, back only cancels it and returns false, so the
				// Activity stays open.
				if(multiReplyUtil.multiReplyExecFlg){
					multiReplyCancel();
				} else {
					// 元のタイムラインリストに戻る
					Soicha.removeTimeline(userTimelineIndex);
					Soicha.selectTimeline(oldTimelineIndex);
					Soicha.self.currentTimeline.onPauseTimeline();

                    // Passing back to super lets the default handling close the Activity.
                    result = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	//ダイアログ作成
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// A new config is read on every dialog build, supplying the account's stored notebook and
		// tag.
		SoichaConfig config = new SoichaConfig();

		switch (id) {
		// List positions 0, 1 and 2 of R.array.page_move map to top, newest and bottom.
		case PAGE_MOVE:
			d = new AlertDialog.Builder(this)
			.setTitle("ページ内移動")
			.setItems(R.array.page_move, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// top of timeline
						Soicha.self.currentTimeline.timelineTop();
						break;
					case 1:
						// newest tweet
						Soicha.self.currentTimeline.timelineNewTweet();
						break;
					case 2:
						// tail of timeline
						Soicha.self.currentTimeline.timelineBottom();
						break;
					default:
						break;
					}
				}
			})
			.create();
			break;
		case EVERNOTE_CLIP_DIALOG :
			// The clip dialog's fields are prefilled per account userid from the config.
			d = new Dialog(this);
			d.setContentView(R.layout.evernote_clip_dialog);
			d.setTitle(R.string.evernote_clip_dialog_title);
			
			final EditText notebookEditText = (EditText)d.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));
			final EditText tagEditText = (EditText)d.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));
			d.findViewById(R.id.evernote_clip_dialog_ok).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Values are copied into fields before clipEvernote so the worker thread sees
					// them.
					dialogSelectNotebook = notebookEditText.getText().toString();
					dialogSelectTag      = tagEditText.getText().toString();
					clipEvernote();
					// removeDialog discards the managed dialog, so the next showDialog rebuilds it
					// with fresh config values.
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
			d.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// ダイアログを閉じる
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
			break;
		case PROGRESS_EVERNOTE_CLIP :
			// Indeterminate and cancelable; the Handler removes it when no clip is still running.
			ProgressDialog p = new ProgressDialog(this);
			p.setMessage(getString(R.string.evernote_progress_evernote_clip));
			p.setIndeterminate(true);
			p.setCancelable(true);
			d = p;
			break;
		case SUCCESS_EVERNOTE_CLIP :
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.evernote_success_message_title);
			ab.setMessage(getString(R.string.evernote_success_message));
			// A null listener makes OK just close the dialog.
			ab.setPositiveButton(R.string.evernote_success_message_ok, null);
			ab.setCancelable(true);
			d = ab.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onResume() {
		// ユーザーが不明になっていれば終了する
		if(Soicha.self.account==null){
			super.onResume();
			finish();
			return;
		}
		// The flag is static, so this sets it for every MultiReplyUtil user on each resume.
		MultiReplyUtil.multiReplyEnableFlg = true;

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a result whose extras set multi_reply_mode_flg_key to true re-enters multi-reply
		// mode; any other result, including no data, leaves it.
		if(intent != null && intent.getExtras() != null &&
				intent.getExtras().getBoolean("multi_reply_mode_flg_key")){
			multiReplyUtil.changeMultiReplyMode(true, intent);
		} else {
			multiReplyUtil.changeMultiReplyMode(false, null);
		}
	};

	/**
	 *  timeline reload
	 */
	private void timelineReload() {
		// After onCreate the current timeline is the wall, reloaded with its own index.
		Soicha.self.currentTimeline.updateTimeLine(this, userTimelineIndex, 2);

	}

	// Evernoteのクリップ処理
	private Runnable everNoteClipRunnable = new Runnable() {
		// Created while the Activity is constructed on the main thread, so handleMessage runs
		// there.
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			  // The count only changes on the UI thread, here and in clipEvernote, so it needs no
			  // lock.
			  evernoteClipRunningCount--;
			  int errorMessageId = msg.arg1;
			  // A finishing Activity must not show dialogs, so the UI steps are skipped.
			  if (!FacebookWallActivity.this.isFinishing()) {
				   	// プログレスダイアログ消す(実行中のクリップが無くなった時)
					if (evernoteClipRunningCount <= 0) {
						removeDialog(PROGRESS_EVERNOTE_CLIP);
					}
					// エラーコードがあればエラーメッセージを表示
					if(errorMessageId != 0) {
						evernoteErrorDialog(errorMessageId);
					} else {
						showDialog(SUCCESS_EVERNOTE_CLIP);
					}
			  }
			};
		};

		@Override
		public void run() {
			int errorMessageId = 0;
			// If the adapter is not a TimelineAdaptor, nothing is clipped and 0 is sent, which the
			// Handler shows as success.
			Adapter adapter = Soicha.self.currentTimeline.getListView().getAdapter();
			if(adapter instanceof TimelineAdaptor){
				TimelineAdaptor timelineAdapter = (TimelineAdaptor) adapter;
				String dummyFileDir = null;
				errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid,
						timelineAdapter.getItemElements(), dummyFileDir,
						dialogSelectNotebook, dialogSelectTag);
			}
			// arg1 carries the result code back to the UI thread.
			handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}
	};
	
	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	private void clipEvernote() {
		// Counted before the thread starts, so the Handler's decrement always has a matching
		// increment.
		evernoteClipRunningCount++;
		showDialog(PROGRESS_EVERNOTE_CLIP);
		// 別スレッドでクリップ
		new Thread(everNoteClipRunnable).start();
	}
	
	/**
	 * message is a string resource id; this dialog is shown directly, not managed through
	 * showDialog.
	 */
	private void evernoteErrorDialog(int message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.evernote_error_title);
		ab.setMessage(getString(message));
		ab.setPositiveButton(R.string.evernote_error_message_ok, null);
		ab.setCancelable(true);
		AlertDialog a = ab.create();
		a.show();
	}


	/**
	 *  tweet
	 */
	public void multiReplyExec(){
		// Opens the composer with the collected targets, then leaves multi-reply mode.
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		startActivityForResult(intent, POST);

		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	private void multiReplyCancel(){
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(intent, POST);

		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	@Override
	public void multiReplyAddUser(String screenName) {
		multiReplyUtil.multiReplyAddUser(screenName);
	}

	@Override
	public void multiReplyAddTweet(String screenName, long statusId) {
		multiReplyUtil.multiReplyAddTweet(screenName, statusId);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent and routes through setContentView(View) so the root is recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this)
				.inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The cast requires every layout set here to have a ViewGroup root.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onPause() {
		// Any running scroll is stopped when the Activity pauses.
		if(Soicha.self.currentTimeline != null) {
			Soicha.self.currentTimeline.stopScrolling();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables are cleared after super.onDestroy, then the reference is dropped and garbage
		// collection requested.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
