/*
 * Shows one user's favorites as a temporary timeline placed on the shared Soicha timeline list,
 * with reload, in-page jumps, Evernote clipping and multi-reply. onCreate builds the timeline from
 * a serialized UserEntity extra, appends it to Soicha.self.timelines, selects it, and remembers
 * the index that was selected before. The back key removes it and selects that index again.
 * Evernote clips run on worker threads that report back through a Handler, which counts running
 * clips to decide when to drop the progress dialog. The setContentView overrides keep the root
 * view so onDestroy can clear its drawables.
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

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.EvernoteUtil;

public class FavoritesActivity extends Activity implements TimelineActivityInterface  {

	/**
	 * onCreate reads a Serializable UserEntity under this key; its screen_name goes into the title
	 * and its id into the favorites timeline.
	 */
	public static final String EXTRA_USER_ENTITY = "userEntity";

	/**
	 * Request code used for both multi-reply launches; onActivityResult does not check it.
	 */
	public static final int POST = 100;
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog, so each must stay
	 * distinct.
	 */
	private static final int PAGE_MOVE = 1;
	private static final int EVERNOTE_CLIP_DIALOG = 3;
	private static final int PROGRESS_EVERNOTE_CLIP = 2;
	private static final int SUCCESS_EVERNOTE_CLIP = 4;

	/**
	 * Index that was selected before this activity added its own timeline; the back key selects it
	 * again.
	 */
	private int oldTimelineIndex;
	/**
	 * Position of this activity's timeline in Soicha.self.timelines, used for reloading and for
	 * removal on back.
	 */
	private int favaritesIndex;

	/**
	 * Notebook and tag for the next clip, read by the worker thread; set from the clip dialog, or
	 * null when the dialog is skipped.
	 */
	private String dialogSelectNotebook;
	private String dialogSelectTag;

	/**
	 * Root view recorded by the setContentView overrides and released in onDestroy.
	 */
	private ViewGroup m_contentView = null;	
	private MultiReplyUtil multiReplyUtil = null;

	// EverNoteクリップ
	private Runnable everNoteClipRunnable = new Runnable() {
		@Override
		public void run() {
			// A value of 0 means success. Any other value is a string resource id passed to
			// getString for the error dialog. Each clip passes its own result in the message.
			int errorMessageId = 0;
			// EverNoteクリップ処理
			Adapter adapter = Soicha.self.currentTimeline.getListView().getAdapter();
		    // With any other adapter nothing is clipped and errorMessageId stays 0, so the success
		    // dialog still appears.
		    if(adapter instanceof TimelineAdaptor){
		    	// Clips every item element of the current timeline's adapter for the logged-in
		    	// account's user id.
		    	errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid, ((TimelineAdaptor)adapter).getItemElements(),
		    			null, dialogSelectNotebook, dialogSelectTag);
		    }

		    // The result travels in arg1 so dialogs are touched on the Handler's thread rather
		    // than this worker.
		    handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}

		// Built together with the runnable, which is an activity field, so it is bound to the
		// thread that constructed the activity.
		private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Decremented before the finishing check, so the count stays accurate even
						// when no dialog is shown.
						evernoteClipRunningCount--;
						int errorMessageId = msg.arg1;
						if (!FavoritesActivity.this.isFinishing()) {
							// With two clips running, the first to return leaves the count at 1
							// and the progress dialog stays up.
							if (evernoteClipRunningCount <= 0) {
								removeDialog(PROGRESS_EVERNOTE_CLIP);
							}
							if (errorMessageId != 0) {
								evernoteErrorDialog(errorMessageId);
							} else {
								showDialog(SUCCESS_EVERNOTE_CLIP);
							}
						}
					}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		ProgressIndicator.init(this);
		// Goes through the override below, which records the root view.
		setContentView(R.layout.favorites_frame);

		SoichaConfig config = new SoichaConfig();

		// インテントオブジェクトから引数を受け取る
		TimelineBase favariteTimeline = null;
		// A failure here is only printed and leaves favariteTimeline null, and the steps below
		// still run with it.
		try{
	    	Bundle extras = getIntent().getExtras();
	        if (extras != null) {
	        	UserEntity userEntity = (UserEntity)extras.getSerializable(EXTRA_USER_ENTITY);

	        	// The same string, header plus ":" plus screen name, also becomes the timeline's
	        	// title.
	        	String title = getString(R.string.fvlst_title_header) + ":" + userEntity.screen_name; 
	        	((TextView)this.findViewById(R.id.fvlst_title)).setText(title);

	        	favariteTimeline = 
	        		TimelineFactory.createTimeLine(this, 
		        								   Soicha.self.account, 
		        								   TimelineFactory.TYPE_FAVORITE, 
		        								   title, 
		        								   userEntity.id);
	        }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }

		// layout取得
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout gl = (FrameLayout)findViewById(R.id.fvlst_timelineFrame);

		TimelineFactory.makeTimelineListView(this, inflater, gl, favariteTimeline, 0);

		// Saved before the new timeline is added and selected, so back can return to it.
		oldTimelineIndex = Soicha.self.currentTimelineIndex;
		Soicha.addTimeline(favariteTimeline);
		// The timeline was appended last, so with three timelines already present its index is 3.
		favaritesIndex = Soicha.self.timelines.size() - 1;
		// The reload below and the button handlers act on Soicha.self.currentTimeline, so this
		// selection must come before them.
		Soicha.selectTimeline(favaritesIndex);

		timelineReload();

		multiReplyUtil = new MultiReplyUtil(findViewById(R.id.fvlst_ReplyLinearLayout),
											(TextView)findViewById(R.id.fvlst_ReplyTextView));
		// Static flag shared by all users of MultiReplyUtil; onResume sets it again.
		MultiReplyUtil.multiReplyEnableFlg = true;

		//リロードボタン
		findViewById(R.id.fvlst_reload).setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View arg0) {
						if(Soicha.self.currentTimeline != null) Soicha.self.currentTimeline.stopScrolling();
						timelineReload();
					}
				}
			);

		//Evernoteクリップボタン
		ImageView evernoteImg = (ImageView)findViewById(R.id.fvlst_evernote);
        // Read once here; the visibility check below uses this value and is not redone later.
        String everUserId = config.getEvernoteReqToken(Soicha.self.account.userid);
        evernoteImg.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View arg0) {
                    	if(Soicha.self.currentTimeline != null) Soicha.self.currentTimeline.stopScrolling();

                		SoichaConfig config = new SoichaConfig();
                        // When the account's preference asks for the dialog, the user picks the
                        // notebook and tag first; otherwise the clip starts at once with both
                        // null.
                        if (config.getChkClipDialog(Soicha.self.account.userid)) {
                        	// Evernoteクリップダイアログ
                        	showDialog(EVERNOTE_CLIP_DIALOG);
                        } else {
                        	// Evernoteクリップ
                        	dialogSelectNotebook = null;
                        	dialogSelectTag = null;
                        	clipEvernote();
                        }
                    }
                }
            );
        // The Evernote button is hidden when the stored token is empty.
        if (everUserId.equals("")) {
                evernoteImg.setVisibility(View.GONE);
        } else {
                evernoteImg.setVisibility(View.VISIBLE);
        }

		//OKボタン
		findViewById(R.id.fvlst_ReplyOKButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				multiReplyExec();
			}
		});
		//キャンセルボタン
		findViewById(R.id.fvlst_ReplyCancelButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				multiReplyCancel();
			}
		});

		//TimeLineヘッダ
		((LinearLayout)findViewById(R.id.fvlst_TimelineHeader)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Tapping the header scrolls the current timeline to the top.
				Soicha.self.currentTimeline.timelineTop();
			}
		});
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean result = false;

		// キーバックの処理
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While multi-reply is active, back only cancels it; result stays false and the
				// activity stays open.
				if(multiReplyUtil.multiReplyExecFlg){
					multiReplyCancel();
				}else{
					//リストを削除し終了
					Soicha.removeTimeline(favaritesIndex);
					Soicha.selectTimeline(oldTimelineIndex);
					Soicha.self.currentTimeline.onPauseTimeline();
					result = super.onKeyDown(keyCode, e);
				}
				return result;
			default:
				result = super.onKeyDown(keyCode, e);
				break;
		}

		return result;
	}

	// ダイアログ表示
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		SoichaConfig config = new SoichaConfig();

		if(id == PAGE_MOVE) {
			dialog = new AlertDialog.Builder(this)
					.setTitle("ページ内移動")
					.setItems(R.array.page_move, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// List positions 0, 1 and 2 map to top, newest tweet and bottom of
								// the current timeline.
								case 0: Soicha.self.currentTimeline.timelineTop(); break;
								case 1: Soicha.self.currentTimeline.timelineNewTweet(); break;
								case 2: Soicha.self.currentTimeline.timelineBottom(); break;
								default: break;
							}
						}
					})
					.create();
		} else if (id == EVERNOTE_CLIP_DIALOG) {
			// Custom dialog prefilled with the notebook and tag stored for the account.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);

			final EditText notebookEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid)); 
			final EditText tagEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));

			dialog.findViewById(R.id.evernote_clip_dialog_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		   		   	// The fields must be set before clipEvernote, since the worker thread reads
		   		   	// them.
		   		   	dialogSelectNotebook = notebookEditText.getText().toString();
		   		   	dialogSelectTag = tagEditText.getText().toString();
		   		   	clipEvernote();
		   		   	// removeDialog rather than dismiss, so the next showDialog rebuilds it with
		   		   	// freshly stored defaults.
		   		   	removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
			dialog.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
		} else if (id == PROGRESS_EVERNOTE_CLIP) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.evernote_progress_evernote_clip));
			progressDialog.setIndeterminate(true);
			// Cancelling only hides the dialog; running clips go on and the handler still counts
			// them down.
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == SUCCESS_EVERNOTE_CLIP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.evernote_success_message_title);
			builder.setMessage(getString(R.string.evernote_success_message));
			builder.setPositiveButton(R.string.evernote_success_message_ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else {
			// Unknown ids fall back to Activity's default.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result, including a null intent, leaves multi-reply mode unless the flag extra is
		// true.
		if(intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("multi_reply_mode_flg_key")){
			multiReplyUtil.changeMultiReplyMode(true, intent);
		}else{
			multiReplyUtil.changeMultiReplyMode(false, null);
		}
	}

	@Override
	protected void onResume() {
		// 未ログインの場合は終了する
		if (Soicha.self.account == null){
			super.onResume();
			finish();
		}else{
			MultiReplyUtil.multiReplyEnableFlg = true;
			super.onResume();
		}
	}

    /** タイムライン再読み込み */
	private void timelineReload() {
  		// Reloads the timeline at favaritesIndex, the one this activity added.
  		Soicha.self.currentTimeline.updateTimeLine(this, favaritesIndex, 2);
	}

	// 複数リプライ起動
	public void multiReplyExec(){
		// Multi-reply mode is turned off right after launch; onActivityResult may turn it back on.
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		startActivityForResult(intent,POST);

		// 起動が終わったら必ず解除
		multiReplyUtil.changeMultiReplyMode(false, null);
	}
	// 複数リプライ取消
	private void multiReplyCancel(){
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(intent,POST);

		// 起動が終わったら必ず解除
		multiReplyUtil.changeMultiReplyMode(false, null);
	}
	/* TimeLineActivityInterface メソッド **/
	// multiReplyレイアウトユーザ追加
	@Override
	public void multiReplyAddUser(String userName) {
		// Timeline rows reach these through TimelineActivityInterface; both just forward to
		// multiReplyUtil.
		multiReplyUtil.multiReplyAddUser(userName);
	}
	// multiReplyレイアウトツイット追加
	@Override
	public void multiReplyAddTweet(String userName, long TweetId) {
		multiReplyUtil.multiReplyAddTweet(userName, TweetId);
	}


	@Override
	public void setContentView(int layoutResID) {
	    // Inflated with a null parent so the layout is the root, then passed to
	    // setContentView(View) so m_contentView gets recorded.
	    ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);	    
	    // setContentView(View) を呼ぶ
	    setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
	    // Activity#setContentView を呼ぶ
	    super.setContentView(view);	    
	    // onDestroyで解放するために自身のViewを保持しておく
	    m_contentView = (ViewGroup)view;	    
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
	    // Activity#setContentView を呼ぶ
	    super.setContentView(view, params);	    
	    // onDestroyで解放するために自身のViewを保持しておく
	    m_contentView = (ViewGroup)view;
	}


	@Override
	protected void onPause() {
		// Scrolling is stopped before the activity pauses.
		if(Soicha.self.currentTimeline != null)Soicha.self.currentTimeline.stopScrolling();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drawables are cleared after super.onDestroy, then the reference is dropped; System.gc is
		// only a request.
		SoichaUtil.nullViewDrawablesRecursive( m_contentView );
        m_contentView = null;
        System.gc();
	}


	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	// EverNoteクリップ
	private void clipEvernote() {
		// The progress dialog is shown before the worker starts. The handler removes it when every
		// running clip has ended.
		evernoteClipRunningCount++;
		// If a clip is already running, showDialog reuses the managed dialog, so a second clip
		// shows no second spinner.
		showDialog(PROGRESS_EVERNOTE_CLIP);
		// Each clip runs on a new thread; all threads share the same runnable and handler.
		Thread thread = new Thread(everNoteClipRunnable);
		// No reference to the thread is kept; results arrive only through the handler.
		thread.start();
	}

	// EverNoteエラーダイアログ
	private void evernoteErrorDialog(int errorMessageId) {
		// Built fresh each time because the message varies, and shown directly rather than through
		// showDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.evernote_error_title);
		builder.setMessage(getString(errorMessageId));
		builder.setPositiveButton(R.string.evernote_error_message_ok, null);
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
