/*
 * Shows the tweets of one or more users, passed as a list of UserEntity in the intent, as a
 * timeline added to the shared Soicha timeline list. onCreate builds a header that joins the
 * names, asks TimelineFactory for the timeline, then appends and selects it after saving the index
 * that was selected before. The back key removes this timeline and restores that index. Buttons
 * reload the timeline, clip its loaded tweets to Evernote on a background thread, and confirm or
 * cancel a multi-reply being composed through MultiReplyUtil. evernoteClipRunningCount counts
 * clips still running, so the progress dialog closes only when the last one reports back.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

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

public class UserTimelineActivity extends Activity implements TimelineActivityInterface {

	/**
	 * Extra key for the serializable ArrayList of UserEntity whose timeline is shown.
	 */
	public static final String EXTRA_USER_ENTITY_LIST = "userEntity";
	/**
	 * Extra key for a boolean that, when true, hides the Evernote button.
	 */
	public static final String EXTRA_SAPORT_TIMELINE_FLG = "saport_timeline_flg";

	/**
	 * Request code for activities started for the multi-reply flow; their result arrives in
	 * onActivityResult.
	 */
	public static final int POST = 100;

	/**
	 * Index selected before this timeline was added; the back key selects it again.
	 */
	private int oldTimelineIndex;

	private ViewGroup m_contentView = null;

	private MultiReplyUtil multiReplyUtil = null;
	
	/**
	 * Dialog ids handled by onCreateDialog.
	 */
	private static final int PAGE_MOVE = 1;
    
    private static final int EVERNOTE_CLIP_DIALOG = 3;
    private static final int PROGRESS_EVERNOTE_CLIP = 2;
    private static final int SUCCESS_EVERNOTE_CLIP = 4;
    /**
     * Notebook and tag handed to the clip; both are null when the clip starts without the
     * selection dialog.
     */
    private String dialogSelectNotebook;
    private String dialogSelectTag;

	private boolean saportTimelineFlg;
	
	/**
	 * Position of this activity's timeline in Soicha.self.timelines, used for reloads and for
	 * removal on back.
	 */
	private int userTimelineIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		TimelineBase userTimeLine = null;
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Initialised before the content view is set.
        ProgressIndicator.init(this);
		setContentView(R.layout.user_timeline_frame);
		SoichaConfig config = new SoichaConfig();
		
		multiReplyUtil = new MultiReplyUtil(findViewById(R.id.usrtl_ReplyLinearLayout),
				(TextView)findViewById(R.id.usrtl_ReplyTextView));
		// The flag is static, so enabling it here affects every user of MultiReplyUtil; onResume
		// sets it again.
		MultiReplyUtil.multiReplyEnableFlg = true;

		// Any exception while reading the extras, including a missing list that makes the loop
		// below throw, shows a toast and closes the screen before a timeline is added.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				ArrayList<UserEntity> userEntityList = (ArrayList<UserEntity>)extras.getSerializable(EXTRA_USER_ENTITY_LIST);
				String headerUserName = new String();
				String headerName = new String();
				// Joins the entries with "+": entries a and b give header "@a+b" and timeline name
				// "a+b".
				for (UserEntity userEntity : userEntityList) {
					if (headerUserName.length() > 0) {
						headerUserName += "+";
						headerName += "+";
					}
					headerUserName += userEntity.screen_name;
					headerName += userEntity.name;
				}

				((TextView)findViewById(R.id.usrtl_name)).setText("@" + headerUserName);
				((TextView)findViewById(R.id.usrtl_username)).setText(headerName);

				// A single user uses the overload taking one id; several users pass the list of
				// all their ids.
				if (userEntityList.size() == 1) {
					userTimeLine = TimelineFactory.getUserTimeLine(this, Soicha.self.account, headerUserName, userEntityList.get(0).id);
				}else{
					ArrayList<Long> useridList = new ArrayList<Long>();
					for (UserEntity entity : userEntityList) {
						useridList.add(entity.id);
					}
					userTimeLine = TimelineFactory.getUserTimeLine(this, Soicha.self.account, headerUserName, useridList);					
				}

				saportTimelineFlg = extras.getBoolean(EXTRA_SAPORT_TIMELINE_FLG);
			}
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(), getApplication().getString(R.string.usrtl_get_user_error), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Read before addTimeline, so it points at the timeline that was selected before this one.
		oldTimelineIndex = Soicha.self.currentTimelineIndex;

		Soicha.addTimeline(userTimeLine);
		// The new timeline's index is taken as the last position in the list after the add.
		userTimelineIndex = Soicha.self.timelines.size()-1;
		Soicha.selectTimeline(userTimelineIndex);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		FrameLayout gl = (FrameLayout) findViewById(R.id.usrtl_timelineFrame);
		TimelineFactory.makeTimelineListView(UserTimelineActivity.this, inflater, gl, userTimeLine,0);

		// Loads the timeline as soon as the screen is built.
		timelineReload();
		
		findViewById(R.id.usrtl_reload).setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Scrolling is stopped before every reload so the list is not moving while it
                // refreshes.
                if (Soicha.self.currentTimeline != null) {
                    Soicha.self.currentTimeline.stopScrolling();
                }
				timelineReload();
            }
        });

		ImageView evernoteImg = (ImageView)findViewById(R.id.usrtl_evernote);
		
		// When no Evernote request token is stored for the account the value is "", and the clip
		// button is hidden below.
		String everUserId = config.getEvernoteReqToken(Soicha.self.account.userid);
        evernoteImg.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (Soicha.self.currentTimeline != null) {
                    Soicha.self.currentTimeline.stopScrolling();
                }
                SoichaConfig config = new SoichaConfig();
                // With the dialog setting on, the user picks a notebook and tag first; otherwise
                // the clip starts at once with both cleared to null.
                if (config.getChkClipDialog(Soicha.self.account.userid)) {
                    showDialog(EVERNOTE_CLIP_DIALOG);
                } else {
                    dialogSelectNotebook = null;
                    dialogSelectTag = null;
                    clipEvernote();
                }
            }
        });
        
        if (everUserId.equals("")) {
            evernoteImg.setVisibility(View.GONE);
        } else {
            evernoteImg.setVisibility(View.VISIBLE);
        }
		
        // Runs after the token check, so this flag hides the button even when a token is stored.
        if(saportTimelineFlg) {
			((ImageView)findViewById(R.id.usrtl_evernote)).setVisibility(View.GONE);
        }
        findViewById(R.id.usrtl_ReplyOKButton).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View arg0) {
                        multiReplyExec();
                    }
                });
        findViewById(R.id.usrtl_ReplyCancelButton).setOnClickListener(
                new OnClickListener() {
					public void onClick(View arg0) {
						multiReplyCancel();
					}
				});
        
        ((LinearLayout)findViewById(R.id.usrtl_TimelineHeader)).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Tapping the header scrolls the timeline to its top.
                Soicha.self.currentTimeline.timelineTop();
            }
        });
	}


	/**
	 * Back during a multi-reply only cancels that mode and keeps the screen. Otherwise this
	 * timeline is removed, the earlier one is selected again and paused, and the default back
	 * handling then closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(multiReplyUtil.multiReplyExecFlg) {
				multiReplyCancel();
				back = false;
			}else{
				Soicha.removeTimeline(userTimelineIndex);
				Soicha.selectTimeline(oldTimelineIndex);
				Soicha.self.currentTimeline.onPauseTimeline();
				back = super.onKeyDown(keyCode, event);
			}
		}else{
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        SoichaConfig config = new SoichaConfig();
		// List items 0, 1 and 2 move to the top, to the newest tweet and to the bottom of the
		// current timeline.
		if(id == PAGE_MOVE) {
			dialog =  new AlertDialog.Builder(UserTimelineActivity.this)
	        .setTitle("ページ内移動")
	        .setItems(R.array.page_move, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                /* アイテムが選択された時の処理 */
	                switch(which){
	                case 0:
	                    Soicha.self.currentTimeline.timelineTop();
	                    break;
	                case 1:
	                    Soicha.self.currentTimeline.timelineNewTweet();
	                    break;
	                case 2:
	                    Soicha.self.currentTimeline.timelineBottom();
	                    break;
	                default:
	                    break;
	                }
	            }
	        })
	        .create();
		} else if(id == EVERNOTE_CLIP_DIALOG) {
	        dialog = new Dialog(this);
	        dialog.setContentView(R.layout.evernote_clip_dialog);
	        dialog.setTitle(R.string.evernote_clip_dialog_title);
	        final EditText notebookEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_notebook);
	        notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
	        // Fields are prefilled with the notebook and tag stored for the account.
	        notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));
	        final EditText tagEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_tag);
	        tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
	        tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));
	        
	        // OKボタンクリック時の処理
	        (dialog.findViewById(R.id.evernote_clip_dialog_ok)).setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	                // The text is copied into the fields before clipEvernote because the clip
	                // thread reads dialogSelectNotebook and dialogSelectTag when it runs.
	                dialogSelectNotebook = notebookEditText.getText().toString();
	                dialogSelectTag = tagEditText.getText().toString();
	                clipEvernote();
	                // removeDialog rather than dismiss, so the next showDialog builds the dialog
	                // again and reads the stored values afresh.
	                removeDialog(EVERNOTE_CLIP_DIALOG);
	            }
	        });
	        
	        // キャンセルボタンクリック時の処理
            (dialog.findViewById(R.id.evernote_clip_dialog_cancel)).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    removeDialog(EVERNOTE_CLIP_DIALOG);
                }
            });
        } else if(id == PROGRESS_EVERNOTE_CLIP) {
            ProgressDialog dialog_p = new ProgressDialog(this);
            dialog = dialog_p;
            dialog_p.setMessage(getString(R.string.evernote_progress_evernote_clip));
            dialog_p.setIndeterminate(true);
            dialog_p.setCancelable(true);
        } else if(id == SUCCESS_EVERNOTE_CLIP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.evernote_success_message_title);
            builder.setMessage(getString(R.string.evernote_success_message));
            builder.setPositiveButton(R.string.evernote_success_message_ok, null);
            builder.setCancelable(true);
            AlertDialog alert = builder.create();
            dialog = alert;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
	
	@Override
	protected void onResume(){
		// Without an account the screen closes; otherwise multi-reply is enabled again, since
		// another screen may have changed the shared static flag.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
		}else{
			MultiReplyUtil.multiReplyEnableFlg = true;
			super.onResume();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A result carrying the multi_reply_mode_flg_key extra set to true keeps multi-reply mode
	    // on with the returned data; any other result turns it off.
	    if(data != null
	            && data.getExtras() != null
	            && data.getExtras().getBoolean("multi_reply_mode_flg_key")) {
	        multiReplyUtil.changeMultiReplyMode(true, data);
	    } else {
	        multiReplyUtil.changeMultiReplyMode(false, null);
	    }
	}
	
	private void timelineReload() {
		// Reloads through the current timeline, passing this timeline's index.
		Soicha.self.currentTimeline.updateTimeLine(UserTimelineActivity.this, userTimelineIndex, 2);
	}
	
	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	/**
	 * Each call starts a new thread on the same Runnable, and both the counter and the dialog are
	 * changed on the UI thread. Example: two clips make the count 2; the first result brings it to
	 * 1 and the dialog stays open, and the second brings it to 0 and closes it.
	 */
	private void clipEvernote() {
        evernoteClipRunningCount++;
        showDialog(PROGRESS_EVERNOTE_CLIP);
        Thread evernoteThread = new Thread(everNoteClipRunnable);
        evernoteThread.start();
    }
    
    /**
     * Runs off the UI thread. The Handler is created with the activity on the UI thread, so dialog
     * changes happen there. errorMessageId 0 means success; any other value is a string resource
     * id. Each clip passes its own result in the message.
     */
    private Runnable everNoteClipRunnable = new Runnable() {
        private Handler handler = new Handler(){
            public void handleMessage(Message msg){
                evernoteClipRunningCount--;
                int errorMessageId = msg.arg1;
                if(! UserTimelineActivity.this.isFinishing()) {             
                    if (evernoteClipRunningCount <= 0) {
                        removeDialog(PROGRESS_EVERNOTE_CLIP);
                    }
                    if (errorMessageId != 0) {
                        evernoteErrorDialog(errorMessageId);
                    }else{
                        // メッセージダイアログ
                        showDialog(SUCCESS_EVERNOTE_CLIP);
                    }
                }
            }
        };
        public void run() {
            int errorMessageId = 0;
            // When the adapter is not a TimelineAdaptor, errorMessageId stays 0 and the handler
            // shows the success dialog.
            Adapter tla = Soicha.self.currentTimeline.getListView().getAdapter();
            if(tla instanceof TimelineAdaptor) {
                errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid, ((TimelineAdaptor)tla).getItemElements(), null, dialogSelectNotebook, dialogSelectTag);
            }
            // The result travels in arg1 of the message rather than in a field, so clips running
            // at the same time do not overwrite each other's result.
            handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
        }
    };
    
    /**
     * Built and shown directly instead of through showDialog, so each call gets a new dialog with
     * its own message.
     */
    private void evernoteErrorDialog(int errorMessageId) {
        // エラーメッセージダイアログ
        AlertDialog.Builder builder = new AlertDialog.Builder(UserTimelineActivity.this);
        builder.setTitle(R.string.evernote_error_title);
        builder.setMessage(this.getString(errorMessageId));
        builder.setPositiveButton(R.string.evernote_error_message_ok, null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

	/**
	 * Starts the posting activity with the collected replies and leaves multi-reply mode right
	 * after the launch; onActivityResult may turn it on again.
	 */
	public void multiReplyExec() {
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		startActivityForResult(intent,POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	/**
	 * Same flow as multiReplyExec but with the cancel intent.
	 */
	private void multiReplyCancel() {
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(intent,POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	@Override
	public void multiReplyAddUser(String userName) {
        multiReplyUtil.multiReplyAddUser(userName);
	}

	@Override
	public void multiReplyAddTweet(String mentionAccount, long replyId) {
	    multiReplyUtil.multiReplyAddTweet(mentionAccount, replyId);		
	}

	/**
	 * Inflates the layout here so the root goes through setContentView(View) and is kept in
	 * m_contentView for onDestroy.
	 */
	public void setContentView(int layoutResID) {
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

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
	 * Stops any running scroll of the current timeline before the screen is paused.
	 */
	protected void onPause() {
	    if (Soicha.self.currentTimeline != null) {
	        Soicha.self.currentTimeline.stopScrolling();
	    }
	    super.onPause();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears drawables across the whole view tree, starting from the root kept by
		// setContentView.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
