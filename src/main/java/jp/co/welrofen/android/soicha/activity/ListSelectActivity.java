/*
 * Shows Twitter lists tied to a screen name: the user's own lists, the lists they subscribe to, or
 * the lists they are a member of, and lets a new list be created. onCreate reads the screen mode
 * and user id from the intent, picks the screen name and starts an AsyncAppTask for the own-lists
 * tab. Each tab tap cancels the running task, starts a new one and restyles the tabs through
 * changeListView. AsyncAppTask pages through the API on a background thread, maps each UserList to
 * a SoichaListElement and gives the rows to a SoichaListAdapter in onPostExecute. Returning from
 * ListInputActivity reloads the own lists.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.SoichaListAdapter;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

/**
 * リスト選択クラス
 */
public class ListSelectActivity extends Activity {

	/**
	 * 画面のモード
	 */
	public static final String SCREEN_MODE = "lstsv_screen_mode";

	/**
	 * ユーザID
	 */
	public static final String USER_ID = "lstsv_user_id";

	/**
	 * ユーザ名
	 */
	public static final String SCREEN_NAME = "lstsv_screen_name";

	/**
	 * リスト選択画面のモード(自リスト)
	 */
	public static final int IMAGE_KEY_VISIBEL = 1;

	/**
	 * リスト選択画面のモード(他リスト)
	 */
	public static final int IMAGE_KEY_GONE = 2;

	/**
	 * オリジナル画面のモード(プロフィール画面の追加リスト)
	 */
	public static final int ORG_PLOFILE_BTN_ADDLIST = 1;

	/**
	 * オリジナル画面のモード(プロフィール画面のリスト)
	 */
	public static final int ORG_PLOFILE_BTN_LIST = 2;

	/**
	 * オリジナル画面のモード(ページ設定画面のリスト)
	 */
	public static final int ORG_PAGESETUPDETAIL_BTN_LIST = 3;

	/**
	 * モード(自リスト)
	 */
	private final int MY_USER = 1;

	/**
	 * モード(他リスト)
	 */
	private final int OTHERS_USER = 2;

	/**
	 *  リスト選択(自リスト)
	 */
	private final int SELECT_MYLIST = 1;

	/**
	 *  リスト選択(フォロー)
	 */
	private final int SELECT_FOLLOW = 2;

	/**
	 *  リスト選択(フォロワー)
	 */
	private final int SELECT_FOLLOWER = 3;

	/**
	 * 画面モード
	 */
	private int intScreenMode = 0;

	/**
	 * 自ユーザID
	 */
	private long intUserId = 0;

	/**
	 * 自ユーザ名
	 */
	private String strScreenName = null;

	/**
	 * ユーザタイプ
	 */
	private int intUserType = 0;

	/**
	 * セレクトタイプ
	 */
	private int intSelectBtn = 0;

	/**
	 * アイコンメニューフラグ
	 */
	private boolean menuMode = false;

	/**
	 *  リストビュー
	 */
	private ListView lv;

	/**
	 *  タイムライン画面
	 */
	private FrameLayout gl;

	/**
	 * プログレスダイアログ用定数(読み込み)
	 */
	private final int PROGRESS_LOAD = 1;

	/**
	 * プログレスダイアログ用定数(チェックボックス)
	 */
	private final int PROGRESS_CHECKBOX = 2;

	/**
	 * リスト新規追加定数
	 */
	public static final int MAKE_NEW_LIST = 110;

	/**
	 * オブジェクトの子にぶら下がる画像を破棄するためのviewGroup
	 */
	private ViewGroup m_contentView = null;

	/**
	 * This holds only the most recent task. A tab tap cancels the earlier task before starting
	 * a new one, so only the selected tab sets the adapter.
	 */
	private AsyncAppTask TaskGetList;
	/**
	 * 画面生成
	 * @param icicle
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウト設定
		setContentView(R.layout.list_select);

		// タイムライン
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The timeline layout is inflated into the lstsv_frame container, and its timelineBody
		// ListView is reused to show the lists.
		gl = (FrameLayout)findViewById(R.id.lstsv_frame);
		View v = inflater.inflate(R.layout.timeline, null);
		gl.addView(v);
		v.setVisibility(View.VISIBLE);

		// リストビュー
		lv = (ListView)v.findViewById(R.id.timelineBody);
		lv.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// On every scroll, writes the first visible position and the visible row count into
			// the shared Soicha.self state.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				Soicha.self.tweetVisibleTop = firstVisibleItem;
				Soicha.self.tweetVisibleCount = visibleItemCount;
			}
		});

		//パラメータの取得
		Bundle extras = getIntent().getExtras();
		// Both extras are read before the account check. intScreenMode decides where the screen
		// name comes from and how the tabs are laid out. intUserId is compared with the logged-in
		// account id and is used later for membership checks.
		this.intScreenMode = extras.getInt(SCREEN_MODE);
		this.intUserId = extras.getLong(USER_ID);

		// Without a logged-in account there is no Twitter client, so the screen closes before any
		// request is made.
		if (Soicha.self.account == null) {
			//ユーザ情報がない場合は終了
			finish();
			return;
		}
		// In mode 1 (MY_USER) the account's own login name is used. Any other mode takes
		// SCREEN_NAME from the extras, which is null if the caller did not supply it.
		if (this.intScreenMode == MY_USER) {
			this.strScreenName = Soicha.self.account.loginname;
		} else {
			this.strScreenName = extras.getString(SCREEN_NAME);
		}
		//ユーザタイプの取得
		if (Soicha.self.account.userid == this.intUserId) {
			//自リスト
			this.intUserType = MY_USER;
		} else {
			//他リスト
			this.intUserType = OTHERS_USER;
		}

		//最初に洗濯されているのは自リスト
		TaskGetList = new AsyncAppTask(this.intSelectBtn);
		// The task is built with the previous intSelectBtn (0 here) before the field is updated.
		// The mode it actually loads comes from the execute argument, which doInBackground reads
		// as params[0], not from its constructor value.
		this.intSelectBtn = SELECT_MYLIST;

		//リスト取得
		TaskGetList.execute(this.intSelectBtn);

		//リスト変更
		changeListView(this.intScreenMode, this.intUserType, this.intSelectBtn);

		//自リスト
		findViewById(R.id.lstsv_TxtMyLists).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (TaskGetList != null) TaskGetList.cancel(true);
				// execute runs onPreExecute at once and shows PROGRESS_LOAD. changeListView then
				// installs an empty adapter, so the old tab's rows disappear while the new request
				// runs.
				TaskGetList = new AsyncAppTask(intSelectBtn);
				intSelectBtn = SELECT_MYLIST;

				//リスト取得
				TaskGetList.execute(intSelectBtn);

				//リスト変更
				changeListView(intScreenMode, intUserType, intSelectBtn);

			}
		});

		//フォロー
		findViewById(R.id.lstsv_TxtFollow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (TaskGetList != null) TaskGetList.cancel(true);
				TaskGetList = new AsyncAppTask(intSelectBtn);
				intSelectBtn = SELECT_FOLLOW;

				//リスト取得
				TaskGetList.execute(intSelectBtn);

				//リスト変更
				changeListView(intScreenMode, intUserType, intSelectBtn);

			}
		});

		//フォロワー
		findViewById(R.id.lstsv_TxtFollower).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (TaskGetList != null) TaskGetList.cancel(true);
				TaskGetList = new AsyncAppTask(intSelectBtn);
				intSelectBtn = SELECT_FOLLOWER;

				//リスト取得
				TaskGetList.execute(intSelectBtn);

				//リスト変更
				changeListView(intScreenMode, intUserType, intSelectBtn);
			}
		});

		findViewById(R.id.lstsv_ImgMode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// menuMode mirrors whether lstsv_menu_button_area is visible, so each tap on the
				// icon flips both.
				if (!menuMode) {
					((LinearLayout)findViewById(R.id.lstsv_menu_button_area)).setVisibility(View.VISIBLE);
					menuMode = true;
				} else {
					((LinearLayout)findViewById(R.id.lstsv_menu_button_area)).setVisibility(View.GONE);
					menuMode = false;
				}
			}
		});

		findViewById(R.id.lstsv_add_menu).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveListInput();
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(findViewById(R.id.lstsv_add_menu), R.drawable.background_popup_menu_area, R.drawable.background_popup_menu_area_tap);
	}

	/**
	 * 一覧表示
	 * List<SoichaListElement>
	 * @param org_mode ( セメ画面　ホーム画面、プロフィール画面、ページ設定画面　)
	 * @param user_type (セメユーザタイプ　自ユーザ画面、他ユーザ画面　)
	 * @param select_mode (セレクトタイプ　自リスト、フォロー、フォロワー　)
	 */
	private void changeListView(int org_mode,int user_type,int select_mode) {

		// dataList stays empty: this method only restyles the tabs and clears the list, leaving
		// the real rows to AsyncAppTask.
		ArrayList<SoichaListElement> dataList = new ArrayList<SoichaListElement>();

		TextView txtMyLists = (TextView)findViewById(R.id.lstsv_TxtMyLists);
		TextView txtFollow = (TextView)findViewById(R.id.lstsv_TxtFollow);
		TextView txtFollower = (TextView)findViewById(R.id.lstsv_TxtFollower);
		ImageView imgMenu = (ImageView)findViewById(R.id.lstsv_ImgMode);

		//リストの追加、削除
		if (org_mode == IMAGE_KEY_VISIBEL) {
			// org_mode is the screen mode from the intent. With value 1 (the same value as
			// MY_USER), the three tabs and the change area are hidden and only the menu icon is
			// shown. Any other mode shows the tabs and hides the icon.
			txtMyLists.setVisibility(View.GONE);
			txtFollow.setVisibility(View.GONE);
			txtFollower.setVisibility(View.GONE);
			imgMenu.setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.lstsv_change_area)).setVisibility(View.GONE);
		} else {
			txtMyLists.setVisibility(View.VISIBLE);
			txtFollow.setVisibility(View.VISIBLE);
			txtFollower.setVisibility(View.VISIBLE);
			imgMenu.setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.lstsv_change_area)).setVisibility(View.VISIBLE);

			// Only the selected tab gets the active background and text color. SELECT_FOLLOWER and
			// any other value fall into the default case, which highlights the follower tab.
			switch (select_mode) {
			case SELECT_MYLIST:
				txtMyLists.setBackgroundResource(R.drawable.lstsv_background_textview);
				txtMyLists.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview));

				txtFollow.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtFollow.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));

				txtFollower.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtFollower.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));
				break;

			case SELECT_FOLLOW:
				txtMyLists.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtMyLists.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));

				txtFollow.setBackgroundResource(R.drawable.lstsv_background_textview);
				txtFollow.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview));

				txtFollower.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtFollower.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));
				break;

			default:
				txtMyLists.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtMyLists.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));

				txtFollow.setBackgroundResource(R.drawable.lstsv_background_textview_dis);
				txtFollow.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview_dis));

				txtFollower.setBackgroundResource(R.drawable.lstsv_background_textview);
				txtFollower.setTextColor(getResources().getColor(R.drawable.lstsv_textcolor_textview));
				break;
			}
		}
		SoichaListAdapter hogeAdapter = new SoichaListAdapter(ListSelectActivity.this, R.layout.list_element, dataList);
		lv.setAdapter(hogeAdapter);
	}

	/**
	 * リスト新規作成画面表示
	 */
	private void moveListInput() {
		// The request code MAKE_NEW_LIST routes the return to the reload branch of
		// onActivityResult.
		Intent intent = new Intent(getApplicationContext(), ListInputActivity.class);
		startActivityForResult(intent, MAKE_NEW_LIST);
	}

	/**
	 * 結果取得
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any resultCode triggers the reload, so closing ListInputActivity refreshes the own-lists
		// view whether or not a list was created.
		switch(requestCode) {
		case MAKE_NEW_LIST:
			//パラメータの取得
			Bundle extras = getIntent().getExtras();
			// The extras come from this activity's own intent, not from the returned one, so the
			// same screen mode and user id are restored before reloading.
			this.intScreenMode = extras.getInt(SCREEN_MODE);
			this.intUserId = extras.getLong(USER_ID);

			if (this.intScreenMode == MY_USER) {
				this.strScreenName = Soicha.self.account.loginname;
			} else {
				this.strScreenName = extras.getString(SCREEN_NAME);
			}
			//ユーザタイプの取得
			if (Soicha.self.account.userid == this.intUserId) {
				//自リスト
				this.intUserType = MY_USER;
			} else {
				//他リスト
				this.intUserType = OTHERS_USER;
			}

			//最初に洗濯されているのは自リスト
			TaskGetList = new AsyncAppTask(SELECT_MYLIST);
			// Here the task is built with SELECT_MYLIST directly, and the view goes back to the
			// own-lists tab even if another tab was selected before.
			this.intSelectBtn = SELECT_MYLIST;

			//リスト取得
			TaskGetList.execute(this.intSelectBtn);

			//リスト変更
			changeListView(this.intScreenMode, this.intUserType, this.intSelectBtn);
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * プログレスダイアログ
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		/* プログレスダイアログの作成  */
		if (id == this.PROGRESS_LOAD){
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getText(R.string.lstsv_dialog_loading));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
		}else if (id == this.PROGRESS_CHECKBOX) {
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getText(R.string.lstsv_checkbox_dialog_loading));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
		}else{
			// Ids other than the two progress dialogs go to the base implementation.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Repeats the onCreate check on every resume and closes the screen whenever
		// Soicha.self.account is null.
		if (Soicha.self.account == null){
			finish();
		}
	}

	/**
	 * リスト
	 */
	private class AsyncAppTask extends AsyncTask<Integer, Void, ArrayList<SoichaListElement>> {
		//エラーコード
		private int errTwitterException = 0;
		//セレクトタイプ
		private int selectButton = 0;

		public AsyncAppTask(int SelectBtn) {
			this.selectButton = SelectBtn;
		}

		/**
		 * onPreExecute shows the PROGRESS_LOAD dialog, which onPostExecute removes.
		 */
		@Override
		protected void onPreExecute() {

			//プログレスダイアログの表示
			showDialog(PROGRESS_LOAD);
		}

		/**
		 * Runs on a worker thread and returns every row gathered across pages. Errors set
		 * errTwitterException instead of being thrown, so onPostExecute decides between showing
		 * the rows and showing a toast.
		 */
		@Override
		protected ArrayList<SoichaListElement> doInBackground(Integer... params) {

			//モード
			Integer select_mode = params[0];

			//リストデータ
			ArrayList<SoichaListElement> dataList = new ArrayList<SoichaListElement>();

			//Twitter4JのUserList
			PagableResponseList<UserList> t4jUserList = null;

			// getUserLists returns an unpaged list, so SELECT_MYLIST is handled by the else branch
			// below after a single request, while t4jUserList stays null.
			ResponseList<UserList> t4jUserListNonPageable = null;

			//リストフラグ
			boolean twiListsFlg = true;

			//カーソル
			long cursor = -1;

			// twiListsFlg is cleared at the start of each pass and set again only when another
			// page should be fetched, and cursor -1 asks for the first page. Example:
			// subscriptions spread over two pages load page one with cursor -1 and store its next
			// cursor. Page two is then loaded, its hasNext is false, and the loop ends.
			while (twiListsFlg){

				try {
					//Twitter取得
					twiListsFlg = false;
					Twitter twitter = Soicha.self.account.twitter;

					//リスト取得
					switch (select_mode){
					case SELECT_MYLIST:
						t4jUserListNonPageable = twitter.getUserLists(strScreenName);
						break;
					case SELECT_FOLLOW:
						t4jUserList = twitter.getUserListSubscriptions(strScreenName, cursor);
						break;
					// Every mode other than SELECT_MYLIST and SELECT_FOLLOW reads list
					// memberships.
					default:
						t4jUserList = twitter.getUserListMemberships(strScreenName, cursor);
					}

					//リストが存在する
					if ((t4jUserList != null) && (t4jUserList.size() > 0)){

						// Paging continues only for subscriptions. Memberships stop after the
						// first page even when hasNext is true.
						if ((select_mode != SELECT_FOLLOWER) && (t4jUserList.hasNext())) {
							twiListsFlg = true;
							cursor = t4jUserList.getNextCursor();
						}

						for (UserList userlist : t4jUserList) {
							SoichaListElement el = new SoichaListElement();
							//リスト名
							el.list_name = userlist.getFullName();
							//リスト名下の情報
							el.list_info = getApplicationContext().getString(R.string.lstsv_title_list_members)
									+ userlist.getMemberCount()
									+ getApplicationContext().getString(R.string.lstsv_title_list_follower)
									+ userlist.getSubscriberCount();
							//リストの人数
							el.user_count = userlist.getMemberCount();
							//リストのフォロー人数
							el.subscriber_count = userlist.getSubscriberCount();
							//リストの説明文
							el.list_description = userlist.getDescription();
							//リストの公開鍵、非公開鍵
							if (userlist.isPublic()) {
								// list_public_key is 2 for public lists and 1 for private ones.
								el.list_public_key = 2;
							}
							else  {
								el.list_public_key = 1;
							}
							//リってuserのユーザID
							el.list_uid = userlist.getUser().getId();
							//リストのID
							el.list_id = userlist.getId();
							//リスト選択フラグ
							if (intScreenMode == MY_USER) {
								try {
									// In mode 1 each list costs one more request, which checks
									// whether intUserId belongs to the list. list_select is true
									// only when a user with a screen name comes back. A
									// TwitterException from this check only clears the flag and
									// does not fail the whole load.
									User user = twitter.showUserListMembership(userlist.getId(), intUserId);
									// ユーザが取得できた場合、そのユーザを含んだリストとする
									if ((user != null) && (user.getScreenName() != null)) {
										Log.d("Soicha", "user list is NOT null!!");
										el.list_select = true;
									}else{
										Log.d("Soicha", "user list is null!!");
										el.list_select = false;
									}
								} catch (TwitterException e) {
									// リスト含まれてない場合に例外がくるっぽいのでcatchする
									// リスト含まれて無い場合はfalse
									el.list_select = false;
								}
							}
							//追加
							dataList.add(el);
						}
					}else {
						// Reached for SELECT_MYLIST and for an empty page. In the paged modes
						// t4jUserListNonPageable is null, so an empty page adds nothing.
						if ((t4jUserListNonPageable != null) && (t4jUserListNonPageable.size() > 0)){

							// Builds each row the same way as the paged branch above, including
							// the membership check.
							for (UserList userlist : t4jUserListNonPageable) {
								SoichaListElement el = new SoichaListElement();
								//リスト名
								el.list_name = userlist.getFullName();
								//リスト名下の情報
								el.list_info = getApplicationContext().getString(R.string.lstsv_title_list_members)
										+ userlist.getMemberCount()
										+ getApplicationContext().getString(R.string.lstsv_title_list_follower)
										+ userlist.getSubscriberCount();
								//リストの人数
								el.user_count = userlist.getMemberCount();
								//リストのフォロー人数
								el.subscriber_count = userlist.getSubscriberCount();
								//リストの説明文
								el.list_description = userlist.getDescription();
								//リストの公開鍵、非公開鍵
								if (userlist.isPublic()) {
									el.list_public_key = 2;
								}
								else  {
									el.list_public_key = 1;
								}
								//リってuserのユーザID
								el.list_uid = userlist.getUser().getId();
								//リストのID
								el.list_id = userlist.getId();
								//リスト選択フラグ
								if (intScreenMode == MY_USER) {
									try {
										User user = twitter.showUserListMembership(userlist.getId(), intUserId);
										// ユーザが取得できた場合、そのユーザを含んだリストとする
										if ((user != null) && (user.getScreenName() != null)) {
											Log.d("Soicha", "user list is NOT null!!");
											el.list_select = true;
										}else{
											Log.d("Soicha", "user list is null!!");
											el.list_select = false;
										}
									} catch (TwitterException e) {
										// リスト含まれてない場合に例外がくるっぽいのでcatchする
										// リスト含まれて無い場合はfalse
										el.list_select = false;
									}
								}
								//追加
								dataList.add(el);
							}
						}
					}
				} catch (TwitterException e) {
					// A failed list request stops paging at once. The rows already gathered are
					// returned, but onPostExecute discards them and shows the error toast.
					errTwitterException = -1;
					break;
				}
			}

			return dataList;
		}

		@Override
		protected void onPostExecute(ArrayList<SoichaListElement> result) {

			//プログレスダイアログの消滅
			removeDialog(PROGRESS_LOAD);

			//エラー無し
			if (errTwitterException == 0) {
				// A result with no rows still installs an adapter, which leaves the list empty
				// with no message.
				SoichaListAdapter hogeAdapter = new SoichaListAdapter(ListSelectActivity.this, R.layout.list_element, result);
				lv.setAdapter(hogeAdapter);
			}else{
				//errTwitterException == -1 TwitterExceptionエラー
				Toast.makeText(getApplicationContext(), R.string.lstsv_errmsg_twitter, Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Public, so code holding this activity can show and remove the PROGRESS_CHECKBOX dialog.
	 */
	public void dispCheckBoxDialog(){
		this.showDialog(this.PROGRESS_CHECKBOX);
	}

	public void removeCheckBoxDialog(){
		this.removeDialog(this.PROGRESS_CHECKBOX);
	}

	/**
	 * Values set through these accessors are read by AsyncAppTask's membership check until
	 * onActivityResult resets them from the intent extras.
	 */
	public int getIntScreenMode() {
		return intScreenMode;
	}

	public void setIntScreenMode(int intScreenMode) {
		this.intScreenMode = intScreenMode;
	}

	public long getIntUserId() {
		return intUserId;
	}

	public void setIntUserId(long intUserId) {
		this.intUserId = intUserId;
	}

	/**
	 * Inflating here without a parent lets the root ViewGroup be recorded through
	 * setContentView(View).
	 */
	public void setContentView(int layoutResID) {
		final ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup)view;
	}
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup)view;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the base class is destroyed, releases drawables below the recorded root, then
		// drops the reference and asks for a garbage collection.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
