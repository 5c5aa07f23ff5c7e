/*
 * Shows one user list's timeline on its own screen by adding it for a while to the app-wide
 * timeline collection held in Soicha.self, then taking it out again when the screen is destroyed.
 * onCreate reads a SoichaListElement from the "entity" extra, init wires the buttons, and
 * changeListView builds the list timeline, registers it, selects it and reloads it. From here the
 * user can save the list as a permanent page for an account through addListPage, clip the shown
 * items to Evernote on a worker thread that reports back through a Handler, or run a multi-reply
 * through MultiReplyUtil. onDestroy restores the timeline that was selected before and decides
 * whether the list timeline stays.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.EvernoteUtil;

public class ListTimelineActivity extends Activity implements TimelineActivityInterface {
	private static final int PAGE_MOVE = 1;
	private static final int PROGRESS_LOAD = 3;
	public static final String EXTRA_USER_ENTITY = "userEntity";

	/**
	 * Request code used when starting the multi-reply activities; onActivityResult does not check
	 * it.
	 */
	public static final int POST = 0x64;

	private ListView lv;
	private FrameLayout gl;

	/**
	 * Root view recorded by the setContentView overrides, so that onDestroy can walk it and null
	 * its drawables.
	 */
	private ViewGroup m_contentView = null;

	/**
	 * Makes sure oldTimelineIndex is recorded only on the first changeListView call, so a rebuild
	 * cannot overwrite the index to go back to.
	 */
	private boolean isIndexMemory = false;
	/**
	 * True while this screen's list timeline sits in Soicha.self.timelines at listIndex;
	 * changeListView and onDestroy remove it only when this is set.
	 */
	private boolean isNeedDelete = false;

	private static final int EVERNOTE_CLIP_DIALOG = 4;
	private static final int PROGRESS_EVERNOTE_CLIP = 5;
	private static final int SELECT_USER = 6;
	private static final int SUCCESS_EVERNOTE_CLIP = 7;
	private int listIndex;
	/**
	 * Set by addListPage; tells onDestroy to either keep the list timeline as a real page or
	 * remove it.
	 */
	private boolean addPage = false;
	private String title = "";
	private String dialogSelectNotebook;
	private String dialogSelectTag;
	private String list_login_name = "";
	private long list_id = 0;
	private int oldTimelineIndex;
	/**
	 * Snapshot of the timeline references taken before this screen adds its own; only its size is
	 * used, in onDestroy, to count the added pages.
	 */
	private ArrayList<TimelineBase> orgtimelines = new ArrayList<TimelineBase>();
	private AccountEntity selectAccount;
	private MultiReplyUtil multiReplyUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copied before changeListView appends the list timeline, so the size matches the original
		// count.
		for (Iterator<TimelineBase> ite = Soicha.self.timelines.iterator(); ite
				.hasNext();) {
			orgtimelines.add(ite.next());
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_timeline);
		Bundle bundle = this.getIntent().getExtras();

		// A missing bundle, a missing "entity" extra or an extra of another type all finish the
		// screen with RESULT_OK.
		if (bundle == null) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			Object obj = bundle.get("entity");
			if (obj == null) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (obj instanceof SoichaListElement) {
				// リスト追加時のリスト取得
				SoichaListElement el = (SoichaListElement) obj;
				init(el);
			} else {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	private void init(SoichaListElement el) {
		// マルチあて
		multiReplyUtil = new MultiReplyUtil(
				findViewById(R.id.tllst_ReplyLinearLayout),
				(TextView) findViewById(R.id.tllst_ReplyTextView));
		// Static flag shared with other screens, so it is set again in onResume.
		MultiReplyUtil.multiReplyEnableFlg = true;

		((TextView) findViewById(R.id.tllst_list_name)).setText(el.list_name);
		changeListView(lv, el);

		// 更新ボタン
		findViewById(R.id.tllst_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						timelineReload();
					}
				});

		// トップ移動
		((LinearLayout) findViewById(R.id.tllst_header))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Soicha.self.currentTimeline.timelineTop();
					}
				});

		// Evernote
		findViewById(R.id.tllst_evernote).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						SoichaConfig config = new SoichaConfig();
						// If the per-user config asks for the clip dialog, the notebook and tag
						// are taken from the user; otherwise both are passed to EvernoteUtil as
						// null.
						if (config.getChkClipDialog(Soicha.self.account
								.userid)) {
							showDialog(EVERNOTE_CLIP_DIALOG);
						} else {
							dialogSelectNotebook = null;
							dialogSelectTag = null;
							clipEvernote();
						}
					}
				});

		// リスト追加
		findViewById(R.id.tllst_listadd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						ArrayList<AccountEntity> result = new AccountDao(
								getApplicationContext()).getAllAccount();
						// With more than one account a picker chooses which one gets the page;
						// otherwise the first entry of the list is used.
						if (result.size() > 1) {
							// アカウントが複数設定してある場合は選択用ダイアログを出力
							showDialog(SELECT_USER);
						} else {
							selectAccount = result.get(0);
							// Clearing the flag keeps onDestroy's first block from removing the
							// list timeline, so the addPage block alone decides whether it stays.
							isNeedDelete = false;
							addListPage();
						}
					}
				});

		// Multi Reply
		findViewById(R.id.tllst_ReplyOKButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						multiReplyExec();
					}
				});
		findViewById(R.id.tllst_ReplyCancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						multiReplyCancel();
					}
				});
	}

	private void changeListView(ListView lv, SoichaListElement elList) {// 型でなく、ユーザリストを受け取り取得仕直し
		TimelineBase listTimeline = null;
		try {
			// list_uid is kept as a decimal string for addListPage to save, e.g. 12345 becomes
			// "12345"; the factory gets the uid string first and the list id second.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				// リスト追加時のリスト取得
				title = elList.list_name;
				list_id = elList.list_id;
				long list_uid = elList.list_uid;
				list_login_name = new Long(list_uid).toString();
				Object[] param = { new Long(list_uid).toString(),
						new Long(list_id) };
				listTimeline = TimelineFactory.createTimeLine(this,
						Soicha.self.account, TimelineFactory.TYPE_LIST, title,
						param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gl = (FrameLayout) this.findViewById(R.id.tllst_frame);

		// False on the first call; on a later call it removes the list timeline added earlier and
		// clears the frame before the new one is built.
		if (isNeedDelete) {
			Soicha.removeTimeline(listIndex);
			isNeedDelete = false;
			gl.removeAllViews();// Viewを初期化
		}

		TimelineFactory.makeTimelineListView(this, inflater, gl, listTimeline,
				0);
		ProgressIndicator.init(this);

		if (isIndexMemory == false) {
			oldTimelineIndex = Soicha.self.currentTimelineIndex;
			isIndexMemory = true;
		}

		// The timeline is appended, so its index is the last one, e.g. three existing timelines
		// give listIndex 3; isNeedDelete makes onDestroy undo the add.
		Soicha.addTimeline(listTimeline);
		listIndex = Soicha.self.timelines.size() - 1;
		isNeedDelete = true;
		Soicha.selectTimeline(listIndex);
		timelineReload();

		// 更新ボタン
		this.findViewById(R.id.tllst_reload).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						timelineReload();
					}
				});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final SoichaConfig config = new SoichaConfig();
		Dialog dialog = null;
		switch (id) {
		case PAGE_MOVE:
			dialog = new AlertDialog.Builder(this)
					.setTitle("ページ内移動")
					.setItems(R.array.page_move,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// The index picks top, newest tweet or bottom, in the order of
									// the entries of R.array.page_move.
									switch (which) {
									case 0:
										Soicha.self.currentTimeline
												.timelineTop();
										break;
									case 1:
										Soicha.self.currentTimeline
												.timelineNewTweet();
										break;
									case 2:
										Soicha.self.currentTimeline
												.timelineBottom();
										break;
									}
								}
							}).create();
			break;
		case PROGRESS_LOAD:
			ProgressDialog d3 = new ProgressDialog(this);
			d3.setMessage(getText(R.string.reading));
			d3.setIndeterminate(true);
			d3.setCancelable(true);
			dialog = d3;
			break;

		case EVERNOTE_CLIP_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);
			final EditText notebookEditText = (EditText) dialog
					.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			// Both fields are prefilled from the per-user config; OK stores what was typed in the
			// fields that EvernoteUtil reads, then removeDialog makes the next opening build the
			// dialog again with fresh values.
			notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));
			final EditText tagEditText = (EditText) dialog
					.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));
			dialog.findViewById(R.id.evernote_clip_dialog_ok)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialogSelectNotebook = notebookEditText.getText()
									.toString();
							dialogSelectTag = tagEditText.getText().toString();

							clipEvernote();
							removeDialog(EVERNOTE_CLIP_DIALOG);
						}
					});
			dialog.findViewById(R.id.evernote_clip_dialog_cancel)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							removeDialog(EVERNOTE_CLIP_DIALOG);
						}
					});
			break;

		case PROGRESS_EVERNOTE_CLIP:
			ProgressDialog clipingDialog = new ProgressDialog(this);
			clipingDialog.setMessage(getString(R.string.evernote_progress_evernote_clip));
			clipingDialog.setIndeterminate(true);
			clipingDialog.setCancelable(true);
			dialog = clipingDialog;
			break;

		case SELECT_USER:
			try {
				final ArrayList<AccountEntity> result = new AccountDao(
						getApplicationContext()).getAllAccount();
				int listLength = result.size();
				CharSequence test[] = new CharSequence[listLength];
				for (int i = 0; i < listLength; i++) {
					test[i] = result.get(i).screen_name;
				}

				dialog = new AlertDialog.Builder(this).setTitle("アカウント選択")
						.setItems(test, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The items come from this same list, so which is already below
								// its size and the modulo leaves it as is, e.g. two accounts and
								// which 1 give index 1.
								int nextIndex = which % result.size();
								selectAccount = result.get(nextIndex);
								Log.d("Soicha", "select index is "
										+ selectAccount.screen_name);
								isNeedDelete = false;
								addListPage();
							}
						}).create();
			} catch (Exception e) {
				// If reading the accounts fails, the base class result is returned and no picker
				// is shown.
				return super.onCreateDialog(id);
			}
			break;

		case SUCCESS_EVERNOTE_CLIP:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle(R.string.evernote_success_message_title);
			alertDialogBuilder.setMessage(
					getString(R.string.evernote_success_message));
			// A null listener means OK only closes the dialog.
			alertDialogBuilder.setPositiveButton(
					R.string.evernote_success_message_ok, null);
			alertDialogBuilder.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			dialog = alertDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// マルチリプライ
		if (intent == null || intent.getExtras() == null
				|| !intent.getExtras().getBoolean("multi_reply_mode_flg_key")) {
			multiReplyUtil.changeMultiReplyMode(false, null);
		} else {
			multiReplyUtil.changeMultiReplyMode(true, intent);
		}
	}

	private Runnable everNoteClipRunnable = new Runnable() {
		// The Handler is built when the activity is constructed on the UI thread, so handleMessage
		// runs there, the only thread that changes evernoteClipRunningCount.
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each message ends one clip; the progress dialog closes only when none are left
				// running, e.g. two clips started give 2, and the first result leaves 1 with the
				// dialog still shown.
				evernoteClipRunningCount--;
				int errorMessageId = msg.arg1;
				// Once the activity is finishing, no dialog is shown.
				if (!isFinishing()) {
					if (evernoteClipRunningCount <= 0) {
						removeDialog(PROGRESS_EVERNOTE_CLIP);
					}
					// arg1 carries the error string id; zero means success.
					if (errorMessageId != 0) {
						evernoteErrorDialog(errorMessageId);
					} else {
						showDialog(SUCCESS_EVERNOTE_CLIP);
					}
				}
			}
		};

		public void run() {
			int errorMessageId = 0;
			// Runs on the worker thread started by clipEvernote and reads the current timeline's
			// adapter and the shown list name.
			final Adapter adapter = Soicha.self.currentTimeline.getListView()
					.getAdapter();
			String listName = ((TextView) findViewById(R.id.tllst_list_name))
					.getText().toString();
			// With any other adapter nothing is clipped and errorMessageId stays 0, which the
			// handler reports as success.
			if (adapter instanceof TimelineAdaptor) {
				errorMessageId = EvernoteUtil.clipEvernote(
						Soicha.self.account.userid,
						((TimelineAdaptor) adapter).getItemElements(),
						listName, dialogSelectNotebook, dialogSelectTag);
			}
			// The error id travels in arg1, with what and arg2 both 0.
			handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}
	};

	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	private void clipEvernote() {
		// Counted before the thread starts, so the handler's decrement for this clip always has a
		// matching increment.
		evernoteClipRunningCount++;
		showDialog(PROGRESS_EVERNOTE_CLIP);
		new Thread(everNoteClipRunnable).start();
	}

	private void evernoteErrorDialog(int errorMessageId) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.evernote_error_title);
		alertDialogBuilder.setMessage(getString(errorMessageId));
		alertDialogBuilder.setPositiveButton(
				R.string.evernote_error_message_ok, null);
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void timelineReload() {
		// Reloads the current timeline, which changeListView selected as this list's timeline at
		// listIndex.
		Soicha.self.currentTimeline.updateTimeLine(this, listIndex, 2);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// With no logged-in account, super.onResume is still called before finishing, as the
		// framework requires.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
			return;
		}
		MultiReplyUtil.multiReplyEnableFlg = true;
		super.onResume();
	}

	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		if (Soicha.self.currentTimeline != null)
			Soicha.self.currentTimeline.stopScrolling();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While a multi-reply is running, Back cancels it and returns false instead of leaving the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// マルチリプライ
			if (multiReplyUtil.multiReplyExecFlg) {
				multiReplyCancel();
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the list timeline, selects the timeline that was current before this screen
		// opened and pauses it.
		if (isNeedDelete) {
			Soicha.removeTimeline(listIndex);
			isNeedDelete = false;

			Soicha.selectTimeline(oldTimelineIndex);
			Soicha.self.currentTimeline.onPauseTimeline();
		}

		if (addPage) {
			// A page saved for the active account keeps the list timeline and sets addPageCnt to
			// the growth since onCreate, e.g. 4 timelines then and 5 now give 1; a page saved for
			// another account removes it from this account's collection.
			if (selectAccount.accountid == Soicha.self.account
					.account_id) {
				Soicha.self.isTimelineAdd = true;
				Soicha.self.addPageCnt = Soicha.self.timelines.size()
						- orgtimelines.size();
			} else {
				Soicha.removeTimeline(listIndex);
				isNeedDelete = false;
			}
			addPage = false;

			Soicha.selectTimeline(oldTimelineIndex);
			Soicha.self.currentTimeline.onPauseTimeline();
		}

		super.onDestroy();
		// Runs after super.onDestroy so the drawables of the recorded view tree are dropped.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView); // nullify the
																// views, so
																// GC could
																// happen
		m_contentView = null;
		System.gc();
	}

	private void addListPage() {
		TimelineDao tDao = new TimelineDao(getApplicationContext());
		// The new page goes after the account's highest display number, e.g. a maximum of 5 gives
		// 6, and stores the title, uid string and list id captured in changeListView.
		int tmpId = tDao.findMaxDispNoByAccountId(this.selectAccount
				.accountid);
		TimelineFactory.insertTimelineEntity(tDao,
				this.selectAccount.accountid, ++tmpId,
				TimelineFactory.TYPE_LIST, "", "", title, list_login_name,
				list_id);

		Toast.makeText(getApplicationContext(),
				"List " + title + "を追加しました", Toast.LENGTH_SHORT).show();
		addPage = true;
	}

	/**
	 * Starts the post activity with the current multi-reply and leaves multi-reply mode here;
	 * onActivityResult may turn it back on from the returned extras.
	 */
	public void multiReplyExec() {
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		startActivityForResult(intent, POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	private void multiReplyCancel() {
		// Cancelling also starts an activity, with the cancel intent, and leaves multi-reply mode.
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(intent, POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	public void multiReplyAddUser(String userName) {
		multiReplyUtil.multiReplyAddUser(userName);
	}

	public void multiReplyAddTweet(String userName, long TweetId) {
		multiReplyUtil.multiReplyAddTweet(userName, TweetId);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates without a parent and goes through setContentView(View) so that m_contentView is
		// recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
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
}
