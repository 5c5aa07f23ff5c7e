/*
 * Shows a Twitter user search screen: the user types a keyword or receives one through the
 * launching intent, a worker thread calls searchUsers, and a Handler built on the UI thread hides
 * the progress dialog and either toasts the error or rebuilds the list of matching users. onCreate
 * snapshots the shared Soicha timeline list and current timeline index so the Back key can restore
 * them or record how many pages were added. Dialogs are built lazily through showDialog and
 * onCreateDialog by integer id; the account picker adds a search page locally or saves the search
 * on Twitter. The Evernote dialog starts background clips, and a count of running clips decides
 * when the progress dialog goes away.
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
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.SearchlineAdaptor;
import jp.co.welrofen.android.soicha.adapter.UserAdapter;
import jp.co.welrofen.android.soicha.adapter.UserElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.EvernoteUtil;
import jp.co.welrofen.android.util.TwitterExceptionUtil;

import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * Activity whose state lives partly in its own fields and partly in the static Soicha.self object,
 * which it reads from both the UI thread and worker threads.
 */
public class UserSearchMainActivity extends Activity {

    /**
     * Index of the timeline that was current when the screen opened; Back selects it again unless
     * a page added for the current account should stay.
     */
    private int oldTimelineIndex;
    // タイムライン位置を記憶したかどうか
    private boolean isIndexMemory = false;

    // ページ内移動ダイアログID
    private static final int PAGE_MOVE = 1;
    
    // Evernoteクリップ関連
    private static final int PROGRESS_EVERNOTE_CLIP = 2;
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; each must differ from
     * PAGE_MOVE, PROGRESS_LOAD and SELECT_USER.
     */
    private static final int EVERNOTE_CLIP_DIALOG = 3;
	private static final int SUCCESS_EVERNOTE_CLIP = 4;
	
    /**
     * Notebook and tag typed into the Evernote dialog, written on the UI thread before the clip
     * thread starts and read by that thread.
     */
    private String dialogSelectNotebook;
    private String dialogSelectTag;
	
    public static final int SEARCH_MEMO = 110;
    // 検索キーワード・ユーザ
    public static final String EXTRAS_SEARCH_TYPE_KEY = "extras_search_type_key";
    public static final int TYPE_KEYWORD = 1;
    public static final int TYPE_USER = 2;
	
	// 検索ワード取得用キー
	public static final String EXTRAS_SEARCH_WORD_KEY = "extras_search_word_key";
	
	private static final int PROGRESS_LOAD = 5;
	
	// アカウント選択ダイアログID
	private static final int SELECT_USER = 6;
	
    // Evernoteクリップ処理スレッド
	private Runnable everNoteClipRunnable = new Runnable() {
		// Created while the activity is constructed, on the UI thread, so its messages are handled
		// there even though run executes on a worker thread.
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each finished clip lowers the count; with two clips running it goes 2 to 1 and
				// the progress dialog stays, then 1 to 0 and the dialog is removed.
				evernoteClipRunningCount--;
				int errorMessageId = msg.arg1;
				// No dialog work once the activity is finishing, because its window is going away.
				if (!isFinishing()) {
					if (evernoteClipRunningCount <= 0) {
						UserSearchMainActivity.this.removeDialog(PROGRESS_EVERNOTE_CLIP);
					}
					if (errorMessageId != 0) {
						UserSearchMainActivity.this.evernoteErrorDialog(errorMessageId);
					} else {
						UserSearchMainActivity.this.showDialog(SUCCESS_EVERNOTE_CLIP);
					}
				}
			}
		}; 
		
		@Override
		public void run() {
			int errorMessageId = 0;
			// Clips only when the current shared timeline's list holds search results; otherwise
			// errorMessageId stays 0 and the success dialog is shown.
			Adapter adapter = Soicha.self.currentTimeline.getListView().getAdapter();
			if (adapter instanceof SearchlineAdaptor) {
				Log.d("Soicha","SearchMainActivity EvernoteClip Start");
				EditText word = (EditText) findViewById(R.id.search_timeline_EditKeyword);
				errorMessageId = EvernoteUtil.clipEvernoteForSearch(Soicha.self.account.userid, ((SearchlineAdaptor) adapter).getItemElements(), ((SpannableStringBuilder) word.getText()).toString(), dialogSelectNotebook, dialogSelectTag);
			}
			// arg1 carries the error string resource id, with 0 meaning success.
			handler.sendMessage(handler.obtainMessage(0, errorMessageId, 0));
		}
	};

	
	/**
	 * Snapshot of the shared timeline list taken in onCreate; on Back its size is compared with
	 * the live list to count added pages.
	 */
	private ArrayList<TimelineBase> orgtimelines = new ArrayList<TimelineBase>();
	
	
	/**
	 * Index of an added timeline that Back removes when isNeedDelete or addPage calls for it.
	 */
	private int userTimelineIndex;
	
	// 新規タブ作成されたかどうかのフラグ
	private boolean isNeedDelete = false;
	
	private FrameLayout gl;
	
	private String searchWord = "";
	
	private boolean addPage = false;
	
    /**
     * Account chosen in the account picker; onKeyDown dereferences it whenever addPage is true,
     * which only addSearchPage sets after a choice.
     */
    private AccountEntity selectAccount;
    
	private boolean isSearchMemo = false;
	
	/**
	 * Latest search result, written by the search thread before it posts to its handler and read
	 * by changeListView on the UI thread.
	 */
	private ResponseList<User> friendsList = null;
	
	/**
	 * Chooses between storing a search page in the local timeline table (false) and saving the
	 * search on Twitter (true).
	 */
	private boolean saveMode = false;
	
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		// Copies references into the snapshot, so later removals from the shared list do not
		// change it.
		for (Iterator<TimelineBase> ite = Soicha.self.timelines.iterator(); ite
				.hasNext();) {
			TimelineBase timeline = ite.next();
			orgtimelines.add(timeline);
		}
		// タイトルの表示を停止する
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature must come before setContentView, which here goes through the
		// override that records the root view.
		setContentView(R.layout.search_user_main);
		
		// Records the starting timeline index once per instance so Back can restore it.
		if(!isIndexMemory){
			oldTimelineIndex = Soicha.self.currentTimelineIndex;
			isIndexMemory = true;
		}
		
        // タイムラインレイアウトを生成して登録
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gl = (FrameLayout) findViewById(R.id.search_user_frame);

		// Placeholder timeline layout shown until changeListView replaces the frame's content with
		// search results.
		View v = inflater.inflate(R.layout.timeline, null);
		
		gl.addView(v);
		v.setVisibility(View.VISIBLE);
		
        Bundle extras = getIntent().getExtras();
		String serchWordExtras = null;
        if (extras != null) {
    		serchWordExtras = extras.getString(EXTRAS_SEARCH_WORD_KEY);
    		extras.getInt(EXTRAS_SEARCH_TYPE_KEY);
        }
		
        // Multi-reply is turned off for this screen; onResume repeats this on each return.
        MultiReplyUtil.multiReplyEnableFlg = false;
        
        // 実行ボタン設定
		((EditText)findViewById(R.id.search_user_EditKeyword)).setOnKeyListener(new View.OnKeyListener() {

			// Key-downs go to onKeyDown so Back works while the field has focus; Enter acts at
			// key-up, and any other key-up is reported unhandled.
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				boolean brtn = true;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					brtn = onKeyDown(keyCode, event);
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& KeyEvent.KEYCODE_ENTER == keyCode) {
					EditText word = (EditText) findViewById(R.id.search_user_EditKeyword);
					// An empty field starts no search and leaves the keyboard shown.
					if (word == null || word.length() == 0) {
						// 非同期実行の必要なし
					} else {
						// searchTwitter returns at once after showing the progress dialog and
						// starting the thread, so the keyboard is hidden while the search runs.
						searchTwitter();
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), 0);
					}
				} else {
					brtn = false;
				}

				return brtn;
			}
		});

		// Same rule as Enter: search only when the field holds text.
		findViewById(R.id.search_user_BtnSearch)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						EditText word = (EditText) findViewById(R.id.search_user_EditKeyword);
						if (word == null || word.length() == 0) {
							// 非同期実行の必要なし
						} else {
							searchTwitter();
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(), 0);
						}
					}

				});
        
        // A word passed in the intent fills the field and is searched right away, with the
        // keyboard kept hidden.
        if (serchWordExtras != null && serchWordExtras.length() > 0) {
    		((EditText)findViewById(R.id.search_user_EditKeyword)).setText(serchWordExtras);
        	searchTwitter();
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        
	}
	
    
	/**
	 * Opens the tweet screen without passing any data.
	 */
	public void timelineTweet() {
		// ツイート画面へ
		Intent i = new Intent(getApplicationContext(), PostTweetActivity.class);
		startActivity(i);
	}

	/**
	 * Called once per id by showDialog; ids released with removeDialog are rebuilt on the next
	 * showDialog, which is how the Evernote dialog picks up freshly stored values.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		SoichaConfig config = new SoichaConfig();
		Dialog dialog = null;
		if (id == PAGE_MOVE) {
			dialog = new AlertDialog.Builder(this)
					.setTitle("ページ内移動")
					.setItems(R.array.page_move,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int item) {
									// Positions follow R.array.page_move: 0 top, 1 newest tweets,
									// 2 bottom; any other position does nothing.
									switch (item) {
									case 0:
										// 先頭へ移動
										Soicha.self.currentTimeline.timelineTop();
										break;

									case 1:
										// 新着ツイートへ移動
										Soicha.self.currentTimeline.timelineNewTweet();
										break;
										
									case 2:
										// 末尾へ移動
										Soicha.self.currentTimeline.timelineBottom();
										break;
										
									}
								}
							})
					.create();
		} else if (id == EVERNOTE_CLIP_DIALOG) {
			dialog = new Dialog(this);
    		dialog.setContentView(R.layout.evernote_clip_dialog);
    		dialog.setTitle(R.string.evernote_clip_dialog_title);
    		
    		final EditText notebookEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_notebook);
    		notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
    		// Pre-filled with the notebook and tag stored for the current account.
    		notebookEditText.setText(config.getEvernoteNotebook(Soicha.self.account.userid));

    		final EditText tagEditText = (EditText)dialog.findViewById(R.id.evernote_cilp_dialog_tag);
    		tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
    		tagEditText.setText(config.getEvernoteTag(Soicha.self.account.userid));

    		dialog.findViewById(R.id.evernote_clip_dialog_ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Values are copied to fields before clipEvernote starts the thread that reads
					// them.
					dialogSelectNotebook = notebookEditText.getText().toString();
					dialogSelectTag = tagEditText.getText().toString();
					clipEvernote();
					// removeDialog rather than dismiss drops the cached dialog so it is built
					// again next time.
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});

    		dialog.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeDialog(EVERNOTE_CLIP_DIALOG);
				}
			});
		} else if (id == PROGRESS_EVERNOTE_CLIP) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.evernote_progress_evernote_clip));
			progress.setIndeterminate(true);
			// Cancelable, so the user can hide it while the clip thread keeps running; the
			// handler's removeDialog still clears it afterwards.
			progress.setCancelable(true);
			dialog = progress;
		} else if (id == SUCCESS_EVERNOTE_CLIP) {
			AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.evernote_success_message_title);
			alertDialogBuilder.setMessage(getString(R.string.evernote_success_message));
			alertDialogBuilder.setPositiveButton(R.string.evernote_success_message_ok, null);
			alertDialogBuilder.setCancelable(true);
			dialog = alertDialogBuilder.create();
		} else if (id == PROGRESS_LOAD) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getText(R.string.reading));
			progress.setIndeterminate(true);
			progress.setCancelable(true);
			dialog = progress;
		} else if (id == SELECT_USER) {
			try {
				// Names are listed in the same order as accountList, so the clicked position
				// indexes it directly.
				final ArrayList<AccountEntity> accountList = new AccountDao(getApplicationContext()).getAllAccount();
				int listLength = accountList.size();
				CharSequence[] accountNames = new CharSequence[listLength];
				for (int i = 0; i < listLength; i++) {
					accountNames[i] = accountList.get(i).screen_name;
				}
				dialog = new AlertDialog.Builder(this)
				.setTitle("アカウント選択")
				.setItems(
						accountNames,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int index) {
								// The click position is already below the list size, so the modulo
								// leaves it unchanged, e.g. 2 % 3 = 2.
								index = index % accountList.size();
								selectAccount = accountList.get(index);
								Log.d("Soicha", "select index is "
										+ selectAccount.screen_name);
								isNeedDelete = false;
								// Passes the searchWord field, which starts as an empty string.
								addSearchPage(searchWord);
							}
						}).create();
			} catch (Exception e) {
				// Any failure reading accounts falls back to the default Activity behaviour, which
				// yields no dialog.
				dialog = super.onCreateDialog(id);
			}
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		// super.onResume is called in both branches because Android requires it; with no signed-in
		// account the screen closes.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
		} else {
			MultiReplyUtil.multiReplyEnableFlg = false;
			super.onResume();
		}

	}
	
    /** 実行中のEverNoteクリップ数(UIスレッドのみで更新) */
    private int evernoteClipRunningCount = 0;

    /**
     * Evernoteクリップ
     */
    private void clipEvernote() {
    	// The progress dialog is shown before the thread starts, so the handler always has a
    	// dialog to remove once every running clip has ended.
    	evernoteClipRunningCount++;
    	showDialog(PROGRESS_EVERNOTE_CLIP);
    	new Thread(everNoteClipRunnable).start();
    }
    
	/**
	 * Also called directly from the keyword field's key listener for every key-down.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean brtn = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// バックキーを押すとタイムライン選択の場合元のタイムラインに復帰
			if (isNeedDelete) {
				// Removes an added timeline before deciding which timeline to return to.
				Soicha.removeTimeline(userTimelineIndex);
				isNeedDelete = false;
			}
			if (addPage) {
				// A page added for the current account is kept and counted as live size minus
				// snapshot size, e.g. 5 now and 4 at start gives 1; a page added for another
				// account is removed and the starting timeline selected again.
				if (selectAccount.accountid == Soicha.self.account.account_id) {
					Soicha.self.isTimelineAdd = true;
					Soicha.self.addPageCnt = Soicha.self.timelines.size()
							- orgtimelines.size();
					Soicha.self.currentTimeline.onPauseTimeline();
				} else {
					// 追加タイムライン削除
					Soicha.removeTimeline(userTimelineIndex);
					isNeedDelete = false;
					Soicha.selectTimeline(oldTimelineIndex);
					Soicha.self.currentTimeline.onPauseTimeline();
				}
				addPage = false;
			} else {
				Soicha.selectTimeline(oldTimelineIndex);
				Soicha.self.currentTimeline.onPauseTimeline();
			}
			finish();
			// Returns false after finishing, reporting the key as not consumed.
			brtn = false;
			break;
		default:

			brtn = super.onKeyDown(keyCode, event);
			break;
		}

		return brtn;

	}

	/**
	 * Search処理
	 */
	private void searchTwitter() {
		loadProcess();
	}	

    /**
     * Shows the progress dialog before starting the thread, so the handler always has one to
     * remove.
     */
    public void loadProcess() {
    	showDialog(PROGRESS_LOAD);

		new Thread(new Runnable() {
			int errorMessageId = 0;
			String errorMessage = null;
			
			// Built in the Runnable's field initializer, which runs on the UI thread that calls
			// loadProcess, so handleMessage runs there.
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!isFinishing()) {
						removeDialog(PROGRESS_LOAD);
						// errorMessageId takes priority over errorMessage; with neither set, the
						// fresh friendsList is displayed.
						if (errorMessageId != 0) {
							Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
						} else if (errorMessage != null){
							Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
						} else {
							changeListView();
						}
					}
				}
			}; 
			public void run() {
				// DBインサート用リスト
    			ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
    			// Replaceリスト
				ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
				UserInfo userInfo = UserInfo.getInstance();
				
				// Reads the field from the worker thread; the cast below requires the EditText to
				// hold its text as a SpannableStringBuilder.
				EditText word = (EditText) findViewById(R.id.search_user_EditKeyword);

				try {
					// Requests only page 1 of matching users.
					ResponseList<User> dispList = Soicha.self.account.twitter.searchUsers(((SpannableStringBuilder) word.getText()).toString(), 1);
					Log.d("Soicha", "dispList size is " + dispList.size());
					friendsList = dispList;
					// DB設定
					userInfo.insertReplaceEntityList(getApplicationContext(), insertEntityList, replaceEntityList);
					handler.sendEmptyMessage(0);
				} catch (TwitterException e) {
					// The Twitter error becomes a message string that the handler shows as a
					// toast.
					errorMessage = TwitterExceptionUtil.toMessage(e);
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					// Other exceptions are only printed; no message is posted to the handler for
					// them.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Replaces the frame's content with a newly inflated timeline layout rather than reusing the
	 * old one, then fills its list with one row per user in friendsList.
	 */
	private void changeListView() {
    	ArrayList<UserElement> dataList = new ArrayList<UserElement>();
    	// DBインサート用リスト
		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		// Replaceリスト
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
    	UserInfo userInfo = UserInfo.getInstance();
		
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		FrameLayout gl = (FrameLayout) findViewById(R.id.search_user_frame);

		View v = inflater.inflate(R.layout.timeline, null);
		gl.removeAllViews();
		gl.addView(v);
		v.setVisibility(View.VISIBLE);
		ListView lv = (ListView) v.findViewById(R.id.timelineBody);
		
    	for (User user : friendsList) {
    		UserElement el = new UserElement();
    		el.userId = user.getId();
    		el.protectedFlg = user.isProtected();
    		el.fllst_element_TxtUserId = user.getScreenName();
    		el.fllst_element_TxtUserName = user.getName();
    		el.fllst_element_TxtUserInfo = new StringBuilder(getApplicationContext().getString(R.string.fllst_count_follow)).append("：").append(user.getFriendsCount()).append("　")
										.append(getApplicationContext().getString(R.string.fllst_count_follower)).append("：").append(user.getFollowersCount()).append("　")
										.append(getApplicationContext().getString(R.string.fllst_count_tweet)).append("：").append(user.getStatusesCount()).toString();

    		// After the row is added, userInfo.add returning true puts the user in the insert
    		// list, otherwise in the replace list.
    		dataList.add(el);
    		
    		// キャッシュ用
    		if (userInfo.add(user)) {
    			insertEntityList.add(new UserEntity(user));
    		} else {
    			replaceEntityList.add(new UserEntity(user));
    		}
    	}

    	UserAdapter userAdapter = new UserAdapter(this, R.layout.user_element, dataList);
		
		lv.setAdapter(userAdapter);
	}

	/**
	 * With saveMode off, the word becomes a search timeline row for the chosen account numbered
	 * one past its highest display number, e.g. 3 gives 4, and addPage is set so Back keeps or
	 * removes the page.
	 */
	private void addSearchPage(String word) {
		if (!saveMode) {
			TimelineDao tDao = new TimelineDao(getApplicationContext());
			int tmpId = tDao.findMaxDispNoByAccountId(selectAccount.accountid);
			TimelineFactory.insertTimelineEntity(tDao, selectAccount.accountid,
					tmpId + 1, TimelineFactory.TYPE_SEARCH, "",
					word, "", "", 0L);
			Toast.makeText(getApplicationContext(),
					"Search " + word + "を追加しました", Toast.LENGTH_SHORT).show();
			addPage = true;
		} else {
			addTwitterSearch(word);
		}
	}
	
	/**
	 * Twitter検索文字列作成
	 */
	private void addTwitterSearch(final String word) {
		// The search is saved on a worker thread and the toast is shown on the UI thread.
		new Thread(new Runnable() {
			TwitterException error = null;
			// error is set on the worker before sendEmptyMessage, so handleMessage sees it when
			// choosing which toast to show.
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (error == null) {
						Toast.makeText(getApplicationContext(),
								"Search " + word + "をTwitterに保存しました", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								"エラー：" + error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			};

			public void run() {
				try {
			        // 検索文字列をTwitterに反映
					Soicha.self.account.twitter.createSavedSearch(word);
				} catch (TwitterException e) {
					error = e;
				}
				// Posted on success and on failure alike.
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
	 * Shown directly rather than through showDialog, so each error builds a new dialog.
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
    
	/** メインビュー */
    private ViewGroup m_contentView = null;
    
    /**
     * Inflates with no parent and routes through the View overload so the root is recorded; a root
     * that is not a ViewGroup fails the cast.
     */
    @Override
    public void setContentView(final int layoutResID) {
            final ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
            setContentView(mainView);
    }
    @Override
    public void setContentView(final View view) {
            super.setContentView(view);
            m_contentView = (ViewGroup)view;
    }
    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
            super.setContentView(view, params);
            m_contentView = (ViewGroup)view;
    }
    /**
     * After super, releases drawables under the root recorded by setContentView and drops the
     * reference.
     */
    @Override
    protected void onDestroy() {
            super.onDestroy();
            SoichaUtil.nullViewDrawablesRecursive(m_contentView);
            m_contentView = null;
            System.gc();
    }

}
