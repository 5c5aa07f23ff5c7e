/*
 * Shows the accounts a chosen user follows as a paged list. It fetches friend IDs from Twitter
 * through twitter4j and turns them into user profiles 100 at a time. onCreate places the list view
 * inside the frame, picks the account from the intent extra and calls loadProcess. loadProcess
 * does the network work on a background thread and posts back to a Handler, which closes the
 * progress dialog and calls changeListView to rebind the adapter. The fields friendsIdsCount,
 * friendsListNextCursor, beforetergetUserId and followfollowerIds carry the paging state from one
 * call to the next. Fetched users are also recorded through UserInfo.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.UserSelectAdapter;
import jp.co.welrofen.android.soicha.adapter.UserSelectElement;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.User;

public class UserSelectActivity extends Activity {

	/**
	 * Intent extra key holding an int account id; onCreate compares it with account_id of each
	 * entry in Soicha.self.accounts.
	 */
	public static final String USER_SELECT_ACCOUNT_ID = "user_select_account_id";

	private ViewGroup m_contentView = null;
	private FrameLayout gl;
	private ListView lv;

	/**
	 * Starts as the current account and is replaced only when the extra names a matching account;
	 * with no match this default stays.
	 */
	private Account userSelectAccount = Soicha.self.account;
	private ResponseList<User> friendsList = null;
	/**
	 * True while more users remain, either further 100-ID slices of the loaded page or another
	 * page behind the cursor; changeListView adds the footer row from it.
	 */
	private boolean friendsListhasNext;
	/**
	 * Cursor passed to getFriendsIDs; -1 requests the first page, and it becomes the next page's
	 * cursor once the last slice of the current page has been loaded.
	 */
	private long friendsListNextCursor = -1;
	/**
	 * List position set after each rebind; it stays 0 until a later slice is appended.
	 */
	private int friendsListSelection = 0;

	private final int PROGRESS_LOAD = 1;

	/**
	 * Index of the 100-ID slice of followfollowerIds being shown: slice n covers IDs n*100 to
	 * n*100+99.
	 */
	private int friendsIdsCount = 0;

	/**
	 * User id the loaded IDs belong to, compared on each load to detect a change of target.
	 */
	private long beforetergetUserId;

	private IDs followfollowerIds = null;

	@Override
	protected void onCreate(Bundle icicle) {				
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.user_select);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		gl = (FrameLayout) findViewById(R.id.usrsc_frame);
		View v = inflater.inflate(R.layout.timeline, null);
		gl.addView(v);
		v.setVisibility(View.VISIBLE);
		lv = ((ListView)(v.findViewById(R.id.timelineBody)));

		// アカウント取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra reads as 0 from getInt.
			int accountId = extras.getInt(USER_SELECT_ACCOUNT_ID);
			for (Account account : Soicha.self.accounts) {
				if (accountId == account.account_id) {
					userSelectAccount = account;
				}
			}
		}
		
		loadProcess();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == PROGRESS_LOAD) {
			ProgressDialog dialog_p = new ProgressDialog(this);
			dialog = dialog_p;
			dialog_p.setMessage(getText(R.string.usrsc_dialog_loading));
			dialog_p.setIndeterminate(true);
			dialog_p.setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void loadProcess(){
		// A list already shown means the footer asks for the next slice of 100 IDs.
		final boolean moreFlg = friendsList != null;
		if (moreFlg) {
			friendsIdsCount++;
		}
		showDialog(PROGRESS_LOAD);
		new Thread(new Runnable() {
			int errorMessageId = 0;
			// Built when loadProcess creates this Runnable, so handleMessage runs on the thread
			// that called loadProcess, which is the UI thread when called from onCreate.
			private Handler handler = new Handler(){
				public void handleMessage(Message msg){
					// Skips all UI work once the activity is closing.
					if(!isFinishing()) {
						removeDialog(PROGRESS_LOAD);
						if (errorMessageId != 0) {
							Toast.makeText(getApplicationContext(), errorMessageId,Toast.LENGTH_LONG).show();
						}
						// Rebuilt after an error too, so a footer left loading can be tapped again.
						changeListView();
					}
				}
			};
			public void run() {
				long[] longIds = null;
				ResponseList<User> getList = null;
				try {
					// Fetch IDs when none are loaded, restart from the first page when the target
					// user changed, or load the page at friendsListNextCursor when the slices of
					// the current page are used up.
					if (followfollowerIds == null || followfollowerIds.getIDs().length == 0){
						followfollowerIds = Soicha.self.account.twitter.getFriendsIDs(userSelectAccount.userid, friendsListNextCursor);
						beforetergetUserId = userSelectAccount.userid;
					}else if (beforetergetUserId != userSelectAccount.userid) {
						friendsListNextCursor = -1;
						friendsIdsCount = 0;
						followfollowerIds = Soicha.self.account.twitter.getFriendsIDs(userSelectAccount.userid, friendsListNextCursor);

						beforetergetUserId = userSelectAccount.userid;
					}else if(friendsIdsCount * 100 >= followfollowerIds.getIDs().length
							&& friendsListNextCursor >= 0){
						followfollowerIds = Soicha.self.account.twitter.getFriendsIDs(userSelectAccount.userid, friendsListNextCursor);
						
						beforetergetUserId = userSelectAccount.userid;
						friendsIdsCount = 0;
					}
					long[] allIds = followfollowerIds.getIDs();
					
					// Fewer than 100 IDs are sent whole, whatever friendsIdsCount is.
					if (allIds.length < 100) {
						longIds = allIds;
					}else {
						long[] smallIds = new long[allIds.length];
						// The slice is 100 long, or the remainder on the last slice: 250 IDs at
						// slice 2 give 250 - 200 = 50.
						if (allIds.length -  (friendsIdsCount * 100) >= 100) {
							longIds = new long[100];
						}else{
							longIds = new long[allIds.length -  (friendsIdsCount * 100)];
						}
						
						if ( friendsIdsCount * 100 < allIds.length) {
							longIds[0] = allIds[friendsIdsCount * 100];
							// Copies up to 100 IDs from offset friendsIdsCount*100 and stops at
							// the end of allIds.
							for (int cnt = 1; cnt < 100; cnt++) {
								if (cnt < allIds.length - (friendsIdsCount * 100)) {
									longIds[cnt] = allIds[(friendsIdsCount * 100) + cnt];
								}
							}
						}
					}
					// An empty slice skips lookupUsers and leaves getList null.
					if (longIds.length > 0) {
						getList = Soicha.self.account.twitter.lookupUsers(longIds);
					}
					
					// The first load replaces the list. Later slices are appended, and the old size
					// becomes the selection so the first new row is shown.
					if (!moreFlg) {
						friendsList = getList;
					}else{
						friendsListSelection = friendsList.size();
						friendsList.addAll(getList);
					}
					// With 250 IDs at slice 1, 200 < 250 keeps the footer; at slice 2, 300 < 250
					// fails, so the footer depends on whether the page has a next cursor.
					friendsListhasNext = (friendsIdsCount + 1) * 100 < allIds.length || followfollowerIds.hasNext();
					// The cursor moves on only when the current page's slices are used up, so the
					// next call fetches the new page.
					if (friendsListhasNext && (friendsIdsCount + 1) * 100 >= allIds.length) {
						friendsListNextCursor = followfollowerIds.getNextCursor();
					}
				} catch (Exception e) {
					// Undoes the increment made in loadProcess so the same slice is asked for
					// again next time.
					if (moreFlg) {
						friendsIdsCount--;
					}
					errorMessageId = R.string.usrsc_get_user_error;
					handler.sendEmptyMessage(0);
					return;
				}

				if (getList != null) {
					// アカウント情報の登録
					ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
					ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
					UserInfo userInfo = UserInfo.getInstance();
					for( twitter4j.User user : getList) {
						// UserInfo.add decides for each user whether it goes to the insert list or
						// the replace list for storage.
						if (userInfo.add(user)) {
							insertEntityList.add(new UserEntity(user));
						}else {
							replaceEntityList.add(new UserEntity(user));
						}
					}
					userInfo.insertReplaceEntityList(getApplicationContext(), insertEntityList, replaceEntityList);
				}

				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * Rebuilds the whole adapter from friendsList on every call; a null list binds an empty
	 * adapter.
	 */
	private void changeListView() {
		ArrayList<UserSelectElement> dataList = new ArrayList<UserSelectElement>();
		if (friendsList != null) {
			UserSelectElement el;
			for (User user : friendsList) {
				el = new UserSelectElement();
				el.userId = user.getId();
				el.usrsc_element_TxtUserId = user.getScreenName();
				el.usrsc_element_TxtUserName = user.getName();
				dataList.add(el);
			}
			if (friendsListhasNext) {
				el = new UserSelectElement();
				el.footerFlg = true;
				dataList.add(el);
			}

			UserSelectAdapter userSelectAdapter = new UserSelectAdapter(this,R.layout.user_select_element,dataList);
			lv.setAdapter(userSelectAdapter);
			// After a further load this keeps the first newly appended row in view.
			lv.setSelection(friendsListSelection);
		} else {
			UserSelectAdapter userSelectAdapter = new UserSelectAdapter(this,R.layout.user_select_element,new ArrayList<UserSelectElement>());
			lv.setAdapter(userSelectAdapter);
		}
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
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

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
