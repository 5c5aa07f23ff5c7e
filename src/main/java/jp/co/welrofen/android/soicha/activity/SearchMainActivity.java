/*
 * Runs a Twitter keyword search screen whose results appear as a temporary search timeline added
 * to the shared global timeline list in Soicha.self. When showMode is set, it instead runs a user
 * search and lists the matching users. onCreate saves a copy of the global list and the selected
 * index. Each search appends a new timeline and selects it, and the back key removes it, restores
 * the old index and reports any pages that were kept. Menu actions clip results to Evernote, save
 * the search as a page in the local database for a chosen account, or save it as a Twitter saved
 * search. Worker threads report back through Handlers created on the UI thread.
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
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.SearchlineAdaptor;
import jp.co.welrofen.android.soicha.adapter.UserAdapter;
import jp.co.welrofen.android.soicha.adapter.UserElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;
import jp.co.welrofen.android.util.EvernoteUtil;

import twitter4j.Query;
import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

public class SearchMainActivity extends Activity implements
		TimelineActivityInterface {

	/**
	 * Ids for managed dialogs passed to showDialog and onCreateDialog.
	 */
	private static final int PAGE_MOVE = 1;
	private static final int PROGRESS_EVERNOTE_CLIP = 2;
	private static final int EVERNOTE_CLIP_DIALOG = 3;
	private static final int SUCCESS_EVERNOTE_CLIP = 4;
	private static final int PROGRESS_LOAD = 5;
	private static final int SELECT_USER = 6;
	private static final int SELECT_SAVE = 7;
	private static final int SELECT_SAVE_TWITTER = 8;
	/**
	 * Intent extra keys: a non-empty search word passed here triggers a search as soon as the
	 * screen opens.
	 */
	public static final String EXTRAS_SEARCH_WORD_KEY = "extras_search_word_key";
	public static final String EXTRAS_SEARCH_TYPE_KEY = "extras_search_type_key";
	public static final int TYPE_KEYWORD = 1;
	public static final int TYPE_USER = 2;
	/**
	 * Root view recorded by every setContentView override, so onDestroy can release its drawables.
	 */
	private ViewGroup m_contentView = null;
	/**
	 * Timeline index that was selected when the screen opened; the back key selects it again.
	 */
	private int oldTimelineIndex;
	private boolean showMode = false;
	private boolean isIndexMemory = false;
	/**
	 * True while a search timeline added by this screen sits in the global list at
	 * userTimelineIndex and must be removed on back or on the next search; cleared when the page
	 * is kept.
	 */
	private boolean isNeedDelete = false;
	private int userTimelineIndex;
	/**
	 * Text of the last keyword search, used by the page-add and Twitter-save actions.
	 */
	private String searchWord = "";
	/**
	 * Set when a page is saved for the account currently shown; on back it makes the main screen
	 * pick up the added pages.
	 */
	private boolean addPage = false;
	/**
	 * Copy of the global timeline list taken in onCreate; its size is the baseline for counting
	 * added pages.
	 */
	private ArrayList<TimelineBase> orgtimelines = new ArrayList<TimelineBase>();
	private boolean isSearchMemo = false;
	private String dialogSelectNotebook;
	private String dialogSelectTag;
	/**
	 * User search results written by the loadProcess worker thread and read by changeListView on
	 * the UI thread after the handler's message.
	 */
	private ResponseList<User> friendsList = null;
	private boolean saveMode = false;
	private AccountEntity selectAccount;
	/**
	 * Request codes for startActivityForResult; onActivityResult handles SEARCH_MEMO.
	 */
	public static final int POST = 100;
	public static final int SEARCH_MEMO = 110;
	private MultiReplyUtil multiReplyUtil = null;
	/**
	 * Tracks whether the menu button area is shown, so the mode button can toggle it.
	 */
	private boolean menuMode = false;
	private FrameLayout gl;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Copies the entries one by one, so later additions to the global list do not change the
		// baseline used on back.
		Iterator<TimelineBase> ite = Soicha.self.timelines.iterator();
		while (ite.hasNext()) {
			TimelineBase temp = ite.next();
			orgtimelines.add(temp);
		}
		// A window feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the override below, which records the root view in m_contentView.
		setContentView(R.layout.search_timeline_main);

		// Captures the starting index only once per instance, before any search timeline is
		// selected.
		if (!isIndexMemory) {
			oldTimelineIndex = Soicha.self.currentTimelineIndex;
			isIndexMemory = true;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gl = (FrameLayout) findViewById(R.id.search_timeline_frame);
		View v = inflater.inflate(R.layout.pull_to_refresh_timeline, null);
		gl.addView(v);
		v.setVisibility(View.VISIBLE);

		String serchWordExtras = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			serchWordExtras = extras.getString(SearchMainActivity.EXTRAS_SEARCH_WORD_KEY);
			// The search type extra is read, but its value is not kept.
			extras.getInt(SearchMainActivity.EXTRAS_SEARCH_TYPE_KEY);
		}
		
		// マルチリプライユーティリティ
		multiReplyUtil = new MultiReplyUtil(
				findViewById(R.id.search_timeline_ReplyLinearLayout),
				(TextView)findViewById(R.id.search_timeline_ReplyTextView));
		// Static flag read by shared code; onResume sets it again each time the screen returns.
		MultiReplyUtil.multiReplyEnableFlg = true;


		// メモ
		findViewById(R.id.search_timeline_BtnMemo).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						moveSearchMemo();
					}
				});

		// 入力ボックス
		final EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
		// Key events from the search box: ACTION_DOWN (0) is forwarded to onKeyDown so back-key
		// handling still applies while typing. ACTION_UP (1) of KEYCODE_ENTER (66) runs a search
		// when the box is not empty and hides the soft keyboard. Any other action returns false,
		// so the EditText handles it itself.
		word.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int i, KeyEvent keyevent) {
				boolean z = true;
				if (keyevent.getAction() == 0) {
					z = onKeyDown(i, keyevent);
				} else if (keyevent.getAction() == 1 && i == 66) {
					EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
					if (word != null) {
						if (word.length() != 0) {
							searchTwitter();
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						}
					}
				} else {
					z = false;
				}
				return z;
			}
		});

		// 投稿ボタン
		findViewById(R.id.search_timeline_TweetSend).setOnClickListener(
				new View.OnClickListener() {
					// In user search mode this button runs the search again; otherwise it opens
					// the tweet compose screen.
					public void onClick(View arg0) {
						if (showMode) {
							searchTwitter();
						} else {
							timelineTweet();
						}
					}
				});

		// 検索ボタン
		findViewById(R.id.search_timeline_BtnSearch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						// Each menu action first halts any scroll of the current timeline.
						if (Soicha.self.currentTimeline != null) {
							Soicha.self.currentTimeline.stopScrolling();
						}
						EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
						if(word != null){
							if (word.length() != 0) {
								searchTwitter();
								InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);								
							}
						}
					}
				});


		// evernoteへのクリップ
		findViewById(R.id.search_timeline_evernote_menu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null) {
							Soicha.self.currentTimeline.stopScrolling();
						}
						// Clipping applies only to keyword results. When the config asks for it,
						// the notebook/tag dialog collects the values first. Otherwise both are
						// nulled so the clip runs without them.
						if (!showMode) {
							SoichaConfig config = new SoichaConfig();
							if (config.getChkClipDialog(Soicha.self.account.userid)) {
								showDialog(EVERNOTE_CLIP_DIALOG);
							} else {
								dialogSelectNotebook = null;
								dialogSelectTag = null;
								clipEvernote();
							}
						}
					}
				});
		ChangeBackgroundListener
				.setTouchListenerCustom(
						findViewById(R.id.search_timeline_evernote_menu),
						R.drawable.background_popup_menu_area,
						R.drawable.background_popup_menu_area_tap);

		
		
		// ページ追加
		findViewById(R.id.search_timeline_page_add_menu).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null) {
							Soicha.self.currentTimeline.stopScrolling();
						}
						// Picks the account that will own the saved page: a chooser when there are
						// several accounts, otherwise the only one.
						if (!showMode) {
							AccountDao adao = new AccountDao(getApplicationContext());
							final ArrayList<AccountEntity> accountList = adao.getAllAccount();
							if (accountList.size() > 1) {
								showDialog(SELECT_USER);

							} else {
								selectAccount = accountList.get(0);
								// Clearing this keeps the displayed search timeline in the global
								// list when the user leaves, instead of removing it.
								isNeedDelete = false;
								addSearchPage(searchWord);

							}

						}
					}
				});
		ChangeBackgroundListener
				.setTouchListenerCustom(
						findViewById(R.id.search_timeline_page_add_menu),
						R.drawable.background_popup_menu_area,
						R.drawable.background_popup_menu_area_tap);

		
		
		// Twitterに登録
		findViewById(R.id.search_timeline_twitter_add_menu)
				.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null) {
							Soicha.self.currentTimeline.stopScrolling();
						}
						if (!showMode) {
							addTwitterSearch(searchWord);
						}
					}
				});
		ChangeBackgroundListener
				.setTouchListenerCustom(
						findViewById(R.id.search_timeline_twitter_add_menu),
						R.drawable.background_popup_menu_area,
						R.drawable.background_popup_menu_area_tap);

		
		
		// メニュー表示切替ボタン
		findViewById(R.id.search_timeline_ImgMode).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null) {
							Soicha.self.currentTimeline.stopScrolling();
						}
						// Toggles the menu area between VISIBLE and GONE and keeps menuMode in
						// step.
						if (!menuMode) {
							((LinearLayout) findViewById(R.id.search_timeline_menu_button_area)).setVisibility(View.VISIBLE);
							menuMode = true;
						} else {
							((LinearLayout) findViewById(R.id.search_timeline_menu_button_area)).setVisibility(View.GONE);
							menuMode = false;
						}
					}
				});


		// マルチリプライボタン
		findViewById(R.id.search_timeline_ReplyOKButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						multiReplyExec();
					}
				});
		findViewById(R.id.search_timeline_ReplyCancelButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						multiReplyCancel();
					}
				});
		
		// ヘッダーボタン
		LinearLayout timeline_button = (LinearLayout) findViewById(R.id.search_timeline_header);
		// Tapping the header scrolls the current timeline to its top.
		timeline_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Soicha.self.currentTimeline.timelineTop();
			}
		});

		// A word passed in the intent fills the box and is searched at once, with the soft
		// keyboard kept hidden.
		if (serchWordExtras != null && serchWordExtras.length() > 0){
			EditText word2 = (EditText) findViewById(R.id.search_timeline_EditKeyword);
			word2.setText(serchWordExtras);
			searchTwitter();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
	}

	/**
	 * Opens the compose screen; its result comes back through onActivityResult with code POST.
	 */
	public void timelineTweet() {
		Intent intent = new Intent(getApplicationContext(), PostTweetActivity.class);
		startActivityForResult(intent, POST);
	}

	/**
	 * Builds the managed dialogs. Android creates each id once and reuses it on later showDialog
	 * calls until removeDialog is called, so the account list in SELECT_USER is read on its first
	 * showing.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		SoichaConfig config = new SoichaConfig();
		if (id == PAGE_MOVE) {
			dialog = new AlertDialog.Builder(this).setTitle("ページ内移動")
				.setItems(R.array.page_move,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item positions 0, 1 and 2 jump to the top, the newest tweet and the
							// bottom of the current timeline.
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
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);
			final EditText notebookEditText = (EditText) dialog
			.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			// Prefills the notebook and tag fields with the values saved for the current account.
			notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));
			final EditText tagEditText = (EditText) dialog
			.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));
			dialog.findViewById(R.id.evernote_clip_dialog_ok)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// Stores the edited values in fields that the clip worker thread
							// reads, so they must be set before clipEvernote starts it.
							dialogSelectNotebook = notebookEditText.getText()
											.toString();
							dialogSelectTag = tagEditText.getText()
											.toString();
							clipEvernote();
							SearchMainActivity.this
									.dismissDialog(EVERNOTE_CLIP_DIALOG);
						}
					});
			dialog.findViewById(R.id.evernote_clip_dialog_cancel)
					.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					SearchMainActivity.this.dismissDialog(EVERNOTE_CLIP_DIALOG);
				}
			});

		} else if (id == PROGRESS_EVERNOTE_CLIP) {
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog
					.setMessage(getString(R.string.evernote_progress_evernote_clip));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			dialog = loadingDialog;
		} else if (id == SUCCESS_EVERNOTE_CLIP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.evernote_success_message_title);
			builder.setMessage(getString(R.string.evernote_success_message));
			builder.setPositiveButton(R.string.evernote_success_message_ok,
					null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (id == PROGRESS_LOAD) {
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getText(R.string.reading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			dialog = loadingDialog;
		} else if (id == SELECT_USER) {
			try {
				AccountDao adao = new AccountDao(getApplicationContext());
				final ArrayList<AccountEntity> accountList = adao.getAllAccount();

				int listLength = accountList.size();
				CharSequence[] test = new CharSequence[listLength];
				
				for (int i = 0; i < listLength; i++) {
					test[i] = accountList.get(i).screen_name;
				}

				dialog = new AlertDialog.Builder(this).setTitle("アカウント選択")
						.setItems(test, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// which is always below the list size here, because the items come
								// from the same list, so the modulo leaves it unchanged: which 1
								// with 3 accounts gives index 1.
								int nextIndex = (which) % (accountList.size());
								selectAccount = accountList.get(nextIndex);
								Log.d("Soicha", "select index is "
										+ selectAccount.screen_name);
								addSearchPage(searchWord);

							}
						}).create();
			} catch (Exception e) {
				dialog = super.onCreateDialog(id);
			}
		} else if (id == SELECT_SAVE) {

			AccountDao adao = new AccountDao(getApplicationContext());
			final ArrayList<AccountEntity> accountList = adao.getAllAccount();

			try {
				CharSequence[] test = new CharSequence[2];
				test[0] = getString(R.string.scnot_title_save_page);
				test[1] = getString(R.string.scnot_title_save_twitter);
				
				// The chosen item is not inspected. Any pick goes on to account selection, or
				// straight to addSearchPage when only one account exists.
				dialog = new AlertDialog.Builder(this).setTitle(
						getString(R.string.scnot_title_save_select))
						.setItems(test,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										if (accountList.size() > 1) {
											showDialog(SELECT_USER);

										} else {
											selectAccount = accountList.get(0);
											addSearchPage(searchWord);

										}

									}

								}).create();
			} catch (Exception e) {
				dialog = super.onCreateDialog(id);
			}

		} else if (id == SELECT_SAVE_TWITTER) {

			try {
				CharSequence[] test = new CharSequence[2];
				test[0] = getString(R.string.scnot_title_save_page);
				test[1] = getString(R.string.scnot_title_save_twitter);
				
				dialog = new AlertDialog.Builder(this).setTitle(
						getString(R.string.scnot_title_save_select))
						.setItems(test,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										// Any pick in this chooser saves the current searchWord to
										// Twitter.
										addTwitterSearch(searchWord);

									}

								}).create();
			} catch (Exception e) {
				dialog = super.onCreateDialog(id);
			}

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	/**
	 * Clips may overlap. The counter, changed only on the UI thread, lets the handler keep one
	 * progress dialog until the last clip reports back.
	 */
	private void clipEvernote() {
		// The progress dialog is shown before the thread starts and is removed by the thread's
		// handler once every running clip has ended.
		evernoteClipRunningCount++;
		showDialog(PROGRESS_EVERNOTE_CLIP);
		new Thread(everNoteClipRunnable).start();
	}

	/**
	 * KEYCODE_BACK (4) first leaves multi-reply mode if it is active and consumes the key.
	 * Otherwise it removes the temporary search timeline, restores the original selection and
	 * closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case 4:
			if (multiReplyUtil.multiReplyExecFlg) {
				multiReplyCancel();
				return true;
			} else {
				if(isNeedDelete){
					Soicha.removeTimeline(userTimelineIndex);
					isNeedDelete = false;
				}
				
				
				// Restores the selection before pausing, so onPauseTimeline runs on the original
				// timeline and not on the removed search one.
				Soicha.selectTimeline(oldTimelineIndex);
				if (addPage) {
					Soicha.self.isTimelineAdd = true;
					// Counts the timelines added while this screen was open. Example: 3 at start
					// and 4 now, because a kept search page stayed in the list, gives addPageCnt
					// 1.
					Soicha.self.addPageCnt = Soicha.self.timelines.size()
							- orgtimelines.size();
					
					Soicha.self.currentTimeline.onPauseTimeline();
					addPage = false;
				} else {
					Soicha.self.currentTimeline.onPauseTimeline();
				}
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private Runnable everNoteClipRunnable = new Runnable() {

		// Created when the activity is constructed on the UI thread, so handleMessage runs there.
		// arg1 carries an error string id, and 0 means success.
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				evernoteClipRunningCount--;
				int errorMessageId = msg.arg1;
				// Skips the dialogs when the activity is finishing. Example: with two clips
				// running, the first reply leaves count 1 and the progress stays up, and the
				// second brings it to 0 and removes it.
				if (!SearchMainActivity.this.isFinishing()) {
					if (evernoteClipRunningCount <= 0) {
						SearchMainActivity.this.removeDialog(PROGRESS_EVERNOTE_CLIP);
					}
					if (errorMessageId != 0) {

						evernoteErrorDialog(errorMessageId);
					} else {
						showDialog(SUCCESS_EVERNOTE_CLIP);
					}
				}
			}
		};

		// Runs on a worker thread and clips the items of the current list only when its adapter is
		// a SearchlineAdaptor. Any other adapter leaves the id at 0, which the handler reports as
		// success.
		public void run() {
			int errorMessageId = 0;
			Adapter adapter = Soicha.self.currentTimeline.getListView()
					.getAdapter();
			if (adapter instanceof SearchlineAdaptor) {
				Log.d("Soicha", "SearchMainActivity EvernoteClip Start");
				EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
				errorMessageId = EvernoteUtil.clipEvernote(Soicha.self.account.userid,((SearchlineAdaptor) adapter).getItemElements(),
						((SpannableStringBuilder) word.getText()).toString(),
						dialogSelectNotebook, dialogSelectTag);
			}
			// Puts the error id in arg1 of the message.
			handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}
	};

	/**
	 * Opens the saved search memo list; a chosen word comes back through onActivityResult under
	 * SEARCH_MEMO.
	 */
	private void moveSearchMemo() {
		Intent intent = new Intent(getApplicationContext(),
				SearchMemoActivity.class);
		startActivityForResult(intent, SEARCH_MEMO);
	}

	@Override
	protected void onPause() {
		if (Soicha.self.currentTimeline != null) {
			Soicha.self.currentTimeline.stopScrolling();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Without a logged-in account the screen closes itself as soon as it resumes.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
		} else {
			MultiReplyUtil.multiReplyEnableFlg = true;
			super.onResume();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// マルチリプライの処理
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().getBoolean("multi_reply_mode_flg_key")) {
			multiReplyUtil.changeMultiReplyMode(true, intent);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// モードOFF
			multiReplyUtil.changeMultiReplyMode(false, null);
		}

		switch (requestCode) {
		case SEARCH_MEMO:
			if (intent != null && intent.getStringExtra("SEARCH_WORD") != null) {
				// Blank memo words are ignored. A real word is searched in keyword mode.
				if (intent.getStringExtra("SEARCH_WORD").trim().length() > 0) {
					EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
					word
							.setText(intent
									.getStringExtra("SEARCH_WORD"));
					showMode = false;
					searchTwitter();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Keyword mode builds a search timeline from the box text and makes it current; user mode
	 * hands over to loadProcess.
	 */
	private void searchTwitter() {
		if (!showMode) {
			TimelineBase timeline = null;
			ListView lv = null;
			try {
				// 入力ボックス
				EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
				Query searchQuery = new Query();
				searchQuery.setQuery(((SpannableStringBuilder) word.getText()).toString());
				// Saved for the page-add and Twitter-save actions, which run later from the menu.
				searchWord = ((SpannableStringBuilder) word.getText()).toString();

				// The timeline title is the search label, a colon and the query text.
				timeline = TimelineFactory
						.createTimeLine(
								this,
								Soicha.self.account,
								TimelineFactory.TYPE_SEARCH,
								getString(R.string.tmlin_title_twitter_search)
										+ ":"
										+ ((SpannableStringBuilder) word
												.getText()).toString(),
								searchQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout gl = (FrameLayout) findViewById(R.id.search_timeline_frame);

			// Only one search timeline from this screen stays in the global list: the previous one
			// is removed and the frame cleared before the new list is built.
			if (isNeedDelete) {
				Soicha.removeTimeline(userTimelineIndex);
				isNeedDelete = false;
				gl.removeAllViews();
			}

			lv = TimelineFactory.makeTimelineListView(null, inflater, gl, timeline, 0);

			((PullToRefreshListView) lv)
					.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						// Pull-to-refresh reloads only when the current timeline already holds
						// elements.
						public void onRefresh() {
							if (Soicha.self.currentTimeline.getElementCount() != 0) {
								Log.d("Soicha", "getElementCount:"
										+ Soicha.self.currentTimeline
												.getElementCount());

								timelineReload();
							}
						}
					});
			ProgressIndicator.init(this);
			// Makes the new timeline follow multi-reply mode if it is already active.
			timeline.changeMultiReplyMode(multiReplyUtil.multiReplyExecFlg);
			Soicha.addTimeline(timeline);
			isNeedDelete = true;
			// The timeline was appended, so its index is the last one. Example: 3 timelines before
			// means index 3.
			userTimelineIndex = Soicha.self.timelines.size() - 1;
			Soicha.selectTimeline(userTimelineIndex);
			timelineReload();
		} else {
			loadProcess();
		}
	}

	/**
	 * Shows a progress dialog and searches users on a worker thread. The handler, created here on
	 * the calling UI thread, removes the dialog and then shows either an error toast or the result
	 * list.
	 */
	public void loadProcess() {
		showDialog(PROGRESS_LOAD);
		new Thread(new Runnable() {
			// Set by the worker thread before it sends its message; the handler reads it after
			// receiving that message.
			int errorMessageId = 0;
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!SearchMainActivity.this.isFinishing()) {
						SearchMainActivity.this.removeDialog(PROGRESS_LOAD);

						if (errorMessageId != 0) {
							Toast.makeText(getApplicationContext(),
									errorMessageId, Toast.LENGTH_LONG).show();
						} else {
							changeListView();
						}

					}
				}
			};
			public void run() {
				ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
				ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
				UserInfo userInfo = UserInfo.getInstance();

				try {
					EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
					// Fetches the first page of users matching the box text through twitter4j.
					ResponseList<User> dispList = Soicha.self.account.twitter
							.searchUsers((((SpannableStringBuilder) word
									.getText()).toString()), 1);
					Log.d("Soicha", "dispList size is " + dispList.size());

					friendsList = dispList;

					userInfo.insertReplaceEntityList(getApplicationContext(),
							insertEntityList, replaceEntityList);

					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessageId = R.string.usrsc_get_user_error;
					handler.sendEmptyMessage(0);
				}

			}
		}).start();
	}

	/**
	 * Replaces the frame content with a plain list of users from friendsList, so it must run only
	 * after loadProcess has filled that field.
	 */
	private void changeListView() {

		ArrayList<UserElement> dataList = new ArrayList<UserElement>();
		UserElement el = null;

		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
		UserInfo userInfo = UserInfo.getInstance();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout gl = (FrameLayout) findViewById(R.id.search_timeline_frame);
		View v = inflater.inflate(R.layout.timeline, null);
		gl.removeAllViews();
		gl.addView(v);
		v.setVisibility(View.VISIBLE);
		ListView lv = (ListView) v.findViewById(R.id.timelineBody);

		for (User user : friendsList) {
			el = new UserElement();
			el.userId = user.getId();
			el.protectedFlg = user.isProtected();
			el.fllst_element_TxtUserId = user.getScreenName();
			el.fllst_element_TxtUserName = user.getName();
			el.fllst_element_TxtUserInfo = getApplicationContext().getString(
					R.string.fllst_count_follow)
					+ "："
					+ user.getFriendsCount()
					+ "　"
					+ getApplicationContext().getString(
							R.string.fllst_count_follower)
					+ "："
					+ user.getFollowersCount()
					+ "　"
					+ getApplicationContext().getString(
							R.string.fllst_count_tweet)
					+ "："
					+ user.getStatusesCount();
			dataList.add(el);

			// Users that UserInfo accepts as new go to the insert list; the others go to the
			// replace list.
			if (userInfo.add(user)) {
				insertEntityList.add(new UserEntity(user));
			} else {
				replaceEntityList.add(new UserEntity(user));
			}

		}

		UserAdapter userAdapter = new UserAdapter(this,
				R.layout.user_element, dataList);

		lv.setAdapter(userAdapter);
	}

	/**
	 * Reloads the timeline at userTimelineIndex, the search timeline this screen added.
	 */
	private void timelineReload() {
		Soicha.self.currentTimeline.updateTimeLine(this, userTimelineIndex,
				2);
	}

	/**
	 * Shown directly, not as a managed dialog, so a new dialog is built for each error.
	 */
	private void evernoteErrorDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.evernote_error_title);
		builder.setMessage(getString(messageId));
		builder.setPositiveButton(R.string.evernote_error_message_ok,
				null);
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Without saveMode, adds a search page row to the database for selectAccount. With saveMode,
	 * the word goes to Twitter instead.
	 */
	private void addSearchPage(String word) {
		if (!saveMode) {
			TimelineDao tDao = new TimelineDao(getApplicationContext());

			// The new page gets a display number one past the account's current highest. Example:
			// highest 4 gives 5, so the page sorts last.
			int tmpId = tDao.findMaxDispNoByAccountId(selectAccount.accountid);

			TimelineFactory.insertTimelineEntity(tDao, selectAccount.accountid,
					tmpId + 1, TimelineFactory.TYPE_SEARCH, "",
					word, "","", 0L);

			Toast.makeText(getApplicationContext(), "Search " + word + "を追加しました", Toast.LENGTH_SHORT).show();

			// When the page belongs to the account on screen, the displayed search timeline is
			// kept rather than removed on back, and addPage flags the change for the main screen.
			if (selectAccount.accountid == Soicha.self.account.account_id) {

				isNeedDelete = false;
				addPage = true;
			}
		} else {
			addTwitterSearch(word);
		}

	}

	/**
	 * The handler is created on the calling thread, which must be the UI thread, so the toasts
	 * appear there.
	 */
	private void addTwitterSearch(final String word) {
		// The search is saved on a worker thread and the toast is shown on the UI thread.
		new Thread(new Runnable() {
			// Written by the worker before it sends the message; null means the saved search was
			// created.
			TwitterException error = null;
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (error == null) {
						Toast.makeText(getApplicationContext(), "Search " + word + "をTwitterに保存しました", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "エラー：" + error.getMessage(), Toast.LENGTH_LONG)
								.show();
					}
				}
			};

			public void run() {
				try {

					Soicha.self.account.twitter.createSavedSearch(word);
				} catch (TwitterException e) {
					error = e;
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	public boolean isSearchMemo() {
		return isSearchMemo;
	}

	public void setSearchMemo(boolean isSearchMemo) {
		this.isSearchMemo = isSearchMemo;
	}

	/**
	 * Opens the post screen with the collected reply targets and leaves multi-reply mode;
	 * onActivityResult decides the mode again from the returned intent.
	 */
	public void multiReplyExec() {
		Intent intent = multiReplyUtil.getExecIntent(getApplicationContext());
		startActivityForResult(intent, POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	/**
	 * Also goes through the post screen, using the cancel intent, before multi-reply mode is
	 * switched off here.
	 */
	private void multiReplyCancel() {
		Intent intent = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(intent, POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	/**
	 * Both delegate to MultiReplyUtil, which collects the reply targets.
	 */
	public void multiReplyAddUser(String userName) {
		multiReplyUtil.multiReplyAddUser(userName);
	}

	public void multiReplyAddTweet(String userName, long TweetId) {
		multiReplyUtil.multiReplyAddTweet(userName, TweetId);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates without a parent, so layout attributes on the root element of the XML are not
		// applied. The result then goes through the View override to be recorded.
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
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases drawables under the recorded root and drops the reference before asking for
		// garbage collection.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
