/*
 * Shows the conversation timeline for one status and handles multi-reply, Evernote clipping and
 * reload dialogs for it. onCreate builds a TYPE_IN_REPLY_TO timeline for the status id in the
 * extras, inflates its view into the frame, appends it to the app-wide timeline list in
 * Soicha.self, selects it and asks it to update. The back key removes that timeline and reselects
 * the one that was current before, unless a multi-reply is in progress, in which case it cancels
 * the multi-reply instead. Clipping runs EvernoteUtil on a worker thread and reports back through
 * a Handler on the UI thread, with a counter so overlapping clips share one progress dialog. The
 * timeline calls startReload and endReload to show and remove the reload progress dialog.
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

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.TimelineReloadProcessInterface;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.EvernoteUtil;

/**
 * つぶやき詳細の表示
 *
 */
public class SpeakActivity extends Activity implements TimelineActivityInterface, TimelineReloadProcessInterface{
	/**
	 * Extras key for the status id, read with getLong in onCreate.
	 */
	public static final String EXTRA_STATUS_ID = "statusId";
	/**
	 * Position of this activity's timeline in Soicha.self.timelines; used to update it and to
	 * remove it on back.
	 */
	private int speakIndex;
	/**
	 * Index of the timeline that was current before this one was added, restored when back leaves
	 * the activity.
	 */
	private int oldTimelineIndex;
	private MultiReplyUtil multiReplyUtil = null;
    private ViewGroup m_contentView = null;

	/**
	 * Request code for the multi-reply activities; onActivityResult acts on any result without
	 * checking it.
	 */
	public static final int POST = 100;


    // ダイアログを識別するための定数
    private static final int PAGE_MOVE = 1;
    /**
     * Like PAGE_MOVE, these ids are passed to showDialog and removeDialog and dispatched in
     * onCreateDialog; only their distinctness matters, so the values need not follow any order.
     */
    private static final int EVERNOTE_CLIP_DIALOG = 3;
    private static final int PROGRESS_EVERNOTE_CLIP = 2;
    private static final int SUCCESS_EVERNOTE_CLIP = 4;
	private static final int RELOAD_DIALOG = 5;


	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, so these two calls keep this
		// order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ProgressIndicator.init(this);

		// The overridden setContentView(int) records the layout root in m_contentView for
		// onDestroy.
		setContentView(R.layout.speak_frame);

		TimelineBase timeLine = null;
		try {
			Bundle extras = this.getIntent().getExtras();
			if(extras != null){
				// getLong gives 0 when the key is absent.
				Long statusId = extras.getLong(EXTRA_STATUS_ID);
				TextView title = (TextView)this.findViewById(R.id.speak_title);
				title.setText(R.string.speak_title_header);
				// 8: つぶやき詳細タイムライン
				timeLine = TimelineFactory.createTimeLine(SpeakActivity.this , Soicha.self.account , TimelineFactory.TYPE_IN_REPLY_TO , this.getString(R.string.speak_title_header) , statusId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	    LayoutInflater inflater= (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        //各種タイムライン画面のフレームの取得
	    FrameLayout timelineFrame = (FrameLayout)this.findViewById(R.id.speak_timelineFrame);
	    // Inflated without a parent, added to the frame, then handed to the timeline with setView.
	    View timelineView = inflater.inflate(R.layout.pull_to_refresh_timeline_speak, null);
	    timelineFrame.addView(timelineView);
	    timeLine.setView(timelineView);

	    timelineView.setVisibility(View.VISIBLE);


		// Read before addTimeline and selectTimeline change the current index.
		oldTimelineIndex = Soicha.self.currentTimelineIndex;

		Soicha.addTimeline(timeLine);
		// Taken as the last position right after addTimeline: with three timelines already
		// present, speakIndex becomes 3.
		speakIndex = Soicha.self.timelines.size() - 1;
		Soicha.selectTimeline(speakIndex);
		// Runs after selectTimeline, so the update targets this activity's timeline as the current
		// one.
		this.timelineReload();

        //マルチリプライユーティリティの初期化
        multiReplyUtil = new MultiReplyUtil(
        		this.findViewById(R.id.speak_ReplyLinearLayout)
        		, (TextView)this.findViewById(R.id.speak_ReplyTextView));
		// Static flag enabling multi-reply; onResume sets it again each time the activity returns.
		MultiReplyUtil.multiReplyEnableFlg = true;



		//OK押下時の処理
		findViewById(R.id.speak_ReplyOKButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				multiReplyExec();
			}
		});

		//CANCEL押下時の処理
		findViewById(R.id.speak_ReplyCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				multiReplyCancel();
			}
		});

		//Header部の処理（共通）
		LinearLayout head = (LinearLayout)this.findViewById(R.id.speak_TimelineHeader);
		head.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// A tap on the header scrolls whichever timeline is current to its top.
				Soicha.self.currentTimeline.timelineTop();
			}
		});

	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For back, false means the key is consumed when a multi-reply is cancelled. Otherwise
		// this timeline is removed, the earlier one reselected and paused, and super handles the
		// key. Other keys go straight to super.
		boolean isDispatchToSuperClass = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//マルチリプライ中の戻るキー無効対応
			if(multiReplyUtil.multiReplyExecFlg){
				isDispatchToSuperClass = false;
				multiReplyCancel();
			}else{
				Soicha.removeTimeline(speakIndex);
				Soicha.selectTimeline(oldTimelineIndex);
				Soicha.self.currentTimeline.onPauseTimeline();

				isDispatchToSuperClass = super.onKeyDown(keyCode, event);
			}

			break;
		default:
			isDispatchToSuperClass = super.onKeyDown(keyCode, event);
			break;
		}
		return isDispatchToSuperClass;
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// super.onResume runs in both branches because the framework requires it; with no account
		// the activity finishes at once.
		if(Soicha.self.account == null){
			super.onResume();
			this.finish();
		}else{
			MultiReplyUtil.multiReplyEnableFlg = true;
			super.onResume();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		//設定ファイルの取得
		SoichaConfig soichaConfig = new SoichaConfig();
		if (id == PAGE_MOVE) { // pageMoveダイアログIDだった場合
            dialog = new AlertDialog.Builder(this)
                .setTitle("ページ内移動")
                .setItems(R.array.page_move,
                    new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Positions 0, 1 and 2 of R.array.page_move map to top, newest status
	                    	// and bottom of the current timeline.
	                    	switch (which) {
	                    	case 0:
	                    		Soicha.self.currentTimeline.timelineTop();
	                    		break;
	                    	case 1:
	                    		Soicha.self.currentTimeline.timelineNewTweet();
	                    		break;
	                    	case 2:
	                    		Soicha.self.currentTimeline.timelineBottom();
	                    		break;
	                    	}
	                    }
                }).create();
		} else if (id == EVERNOTE_CLIP_DIALOG) {
			dialog = new Dialog(SpeakActivity.this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);

			final EditText notebookEditText = (EditText) dialog.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			notebookEditText.setText(soichaConfig.getEvernoteNotebook(Soicha.self.account.userid));

			final EditText tagEditText = (EditText) dialog.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(soichaConfig.getEvernoteTag(Soicha.self.account.userid));

			dialog.findViewById(R.id.evernote_clip_dialog_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The entered values are copied into fields before clipEvernote starts the
					// worker thread that reads them. removeDialog drops the dialog, so the next
					// showDialog rebuilds it with fresh config values.
					dialogSelectNotebook = notebookEditText.getText().toString();
					dialogSelectTag = tagEditText.getText().toString();

					clipEvernote();

					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
			dialog.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
		} else if (id == PROGRESS_EVERNOTE_CLIP) {
			dialog = new ProgressDialog(this);

			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.evernote_progress_evernote_clip));
			progressDialog.setIndeterminate(true);
			// The dialog is cancelable, but cancelling only hides it: the clip thread keeps
			// running and the success or error dialog still appears.
			progressDialog.setCancelable(true);
		} else if (id == SUCCESS_EVERNOTE_CLIP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SpeakActivity.this);
			builder.setTitle(R.string.evernote_success_message_title);
			builder.setMessage(getString(R.string.evernote_success_message));
			builder.setPositiveButton(R.string.evernote_success_message_ok, null);
			builder.setCancelable(true);

			dialog = builder.create();
		} else if (id == RELOAD_DIALOG) {
			// Shown by startReload and removed by endReload.
			dialog = new ProgressDialog(this);
			ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.speak_reload_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		} else {
			// Unknown ids fall through to the framework default.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Multi-reply mode turns on only when the result's extras carry multi_reply_mode_flg_key
		// set to true; any other result, including no data, turns it off.
		if(data != null && data.getExtras() != null && data.getExtras().getBoolean("multi_reply_mode_flg_key")){
			multiReplyUtil.changeMultiReplyMode(true , data);
		}else{
			multiReplyUtil.changeMultiReplyMode(false , null);
		}
	}

	/**
	 * タイムラインの最新を取得します
	 */
	private void timelineReload(){
    	// Updates the timeline at speakIndex with this activity as context.
    	Soicha.self.currentTimeline.updateTimeLine(SpeakActivity.this , speakIndex , 4);
	}


    /**
     * Written by the clip dialog's OK handler on the UI thread and read by the worker thread in
     * everNoteClipRunnable.
     */
    private String dialogSelectNotebook;
    private String dialogSelectTag;
    // 実行中のEverNoteクリップ数(UIスレッドのみで更新)
    private int evernoteClipRunningCount = 0;
    /**
     * Each clip increments the counter, shows the progress dialog and starts its own thread
     * running the same runnable. With two clips started the count is 2; the first result brings it
     * to 1 and leaves the dialog up, and the second brings it to 0 and removes it.
     */
    private void clipEvernote() {
    	evernoteClipRunningCount++;
    	showDialog(PROGRESS_EVERNOTE_CLIP);

    	new Thread(everNoteClipRunnable).start();
    }

    private Runnable everNoteClipRunnable = new Runnable() {
		@Override
		public void run() {
			int errorMessageId = 0;
			// Runs on the worker thread: clips the items of the current timeline's adapter,
			// leaving errorMessageId at 0 if the adapter is not a TimelineAdaptor.
			Adapter adapter = Soicha.self.currentTimeline.getListView().getAdapter();
			if (adapter instanceof TimelineAdaptor) {
				errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid, ((TimelineAdaptor)adapter).getItemElements(), null,
						dialogSelectNotebook, dialogSelectTag);
			}

	        // The result goes back as arg1; a non-zero value is used as a string resource id for
	        // the error message.
	        handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}

        // Created while the activity's fields are initialised on the UI thread, so handleMessage
        // runs there, which keeps the counter updates on that thread.
        private Handler handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		// Decremented even when finishing, so the count stays matched to the threads
        		// started.
        		evernoteClipRunningCount--;
        		int errorMessageId = msg.arg1;
        		if (!isFinishing()) {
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


    /**
     * Built and shown directly instead of through showDialog, so each error gets a new dialog with
     * its own message.
     */
    private void evernoteErrorDialog(int errorMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SpeakActivity.this);
		builder.setTitle(R.string.evernote_error_title);
		builder.setMessage(getString(errorMessageId));
		builder.setPositiveButton(R.string.evernote_error_message_ok, null);
		builder.setCancelable(true);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }


	/**
	 * マルチリプライを実行します
	 */
	public void multiReplyExec(){
		//返信実行
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		// Starts the reply activity with POST and turns multi-reply mode off; onActivityResult may
		// switch it back on from the returned extras.
		this.startActivityForResult(intent , POST);

		multiReplyUtil.changeMultiReplyMode(false , null);
	}

	/**
	 * マルチリプライをキャンセルします
	 */
	private void multiReplyCancel(){
		// Same flow as multiReplyExec, using the cancel Intent.
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		this.startActivityForResult(intent , POST);

		multiReplyUtil.changeMultiReplyMode(false , null);
	}


	/* (非 Javadoc)
	 * @see jp.co.welrofen.android.soicha.TimelineActivityInterface#multiReplyAddUser(java.lang.String)
	 */
	@Override
	public void multiReplyAddUser(String user){
		// Called by the timeline to add a user to the pending multi-reply.
		multiReplyUtil.multiReplyAddUser(user);
	}


	/* (非 Javadoc)
	 * @see jp.co.welrofen.android.soicha.TimelineActivityInterface#multiReplyAddTweet(java.lang.String, long)
	 */
	@Override
	public void multiReplyAddTweet(String user , long tweetId){
		multiReplyUtil.multiReplyAddTweet(user , tweetId);
	}

	/* (非 Javadoc)
	 * @see jp.co.welrofen.android.soicha.TimelineReloadProcessInterface#startReload()
	 */
	@Override
	public void startReload() {
	    // Called by the timeline when a reload begins; endReload removes the dialog so the next
	    // reload rebuilds it.
	    showDialog(RELOAD_DIALOG);

	}

	/* (非 Javadoc)
	 * @see jp.co.welrofen.android.soicha.TimelineReloadProcessInterface#endReload()
	 */
	@Override
	public void endReload() {
        removeDialog(RELOAD_DIALOG);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent and passed to setContentView(View), so m_contentView is
		// recorded on this path too.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup)view;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup)view;
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
				//オートスクロールを止める
		if(Soicha.self.currentTimeline != null){
			// Guarded because the current timeline may be null when the activity pauses.
			Soicha.self.currentTimeline.stopScrolling();
		}
		super.onPause();
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears drawables under the root recorded by the setContentView overrides, then drops the
		// reference.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView=null;
		System.gc();
	}

}
