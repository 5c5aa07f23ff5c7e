/*
 * Shows a paged list of the users a given account follows, or of its followers, with two tabs to
 * switch between the two modes. onCreate reads the user id and mode from the intent extras, builds
 * the list view, and calls refreshView, which clears the current mode's cache and then calls
 * loadProcess. loadProcess runs on a worker thread: it fetches a page of IDs by cursor, looks up
 * one slice of up to 100 users, stores them in the mode's list and in UserInfo and the DB, then
 * posts to a Handler that closes the progress dialog and rebuilds the list through changeListView.
 * Each mode keeps its own cursor, ID page, slice index, list and has-next flag, so switching tabs
 * reuses data that is already loaded.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.UserAdapter;
import jp.co.welrofen.android.soicha.adapter.UserElement;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.User;

public class FollowFollowerActivity extends Activity {

	/** フォロー/かフォロワー区分のキー */
	public final static String DISP_MODE_KEY = "dispMode";
	/** ユーザID */
	public final static String USER_ID_KEY = "userId";

	/** フォロー表示モード */
	public final static int DISP_MODE_FOLLOW = 1;
	/** フォロワー表示モード */
	public final static int DISP_MODE_FOLLOWER = 2;

	/** 現在のユーザID */
	private long tergetUserId;
	/** 変更前のユーザID */
	private long beforetergetUserId;
	/** 現在の表示モード */
	private int dispMode;

	private ListView lv;
	/**
	 * Root view saved by the setContentView overrides, so onDestroy can release the drawables
	 * under it.
	 */
	private ViewGroup m_contentView = null;

	// フォロー一覧のユーザ情報
	private ResponseList<User> followList = null;
	/**
	 * Cursor passed to the ID fetch; -1 asks for the first page, and refreshView resets it to -1.
	 */
	private long followListNextCursor = -1;
	/**
	 * Row to scroll to after a "more" load: the list size before appending, which is the first new
	 * row.
	 */
	private int followListSelection = 0;

	// フォロワー一覧のユーザ情報
	private ResponseList<User> followerList = null;
	private long followerListNextCursor = -1;
	private int followerListSelection = 0;

	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private final int PROGRESS_LOAD = 1;

	// フォロー一覧
	private int friendsIdsCount = 0;
	/**
	 * Current page of followed IDs; friendsIdsCount is the index of the 100-ID slice taken from
	 * it.
	 */
	private IDs followIds = null;
	// フォロワー一覧
	private int followersIdsCount = 0;
	private IDs followerIds = null;

	/**
	 * Decides whether a footer row is added: true while this page has more 100-ID slices or the
	 * API returned a positive next cursor.
	 */
	private boolean followListhasNext;
	private boolean followerListhasNext;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.follow_follower_list);

		// The extras must hold both keys; any mode other than DISP_MODE_FOLLOW takes the follower
		// branches throughout.
		Bundle extras = getIntent().getExtras();
		tergetUserId = extras.getLong(USER_ID_KEY);
		dispMode = extras.getInt(DISP_MODE_KEY);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout gl = (FrameLayout) findViewById(R.id.fllst_frame);
		// The shared timeline layout is inflated into the frame, and its timelineBody ListView is
		// reused for users.
		View v = inflater.inflate(R.layout.timeline, null);
		gl.addView(v);
		v.setVisibility(View.VISIBLE);

		// リスト生成処理
		lv = (ListView) v.findViewById(R.id.timelineBody);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 処理なし
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Publishes the visible range to shared Soicha state on every scroll.
				Soicha.self.tweetVisibleTop = firstVisibleItem;
				Soicha.self.tweetVisibleCount = visibleItemCount;
			}
		});

		// リロードボタン
		findViewById(R.id.fllst_ImgReload).setOnClickListener(
				new OnClickListener() {
					public void onClick(View view) {
						refreshView();
					}
				});

		// First load; with nothing cached, loadProcess always goes to the network here.
		refreshView();
	}

	/**
	 * createDialog時に呼び出される ダイアログの作成
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The dialog is cancelable, but dismissing it does not stop the worker thread; the handler
		// still runs when the thread finishes.
		if (id == PROGRESS_LOAD) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getText(R.string.fllst_dialog_loading));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// 画面表示開始時に呼ばれる
	protected void onResume() {
		// Loading needs Soicha.self.account.twitter, so without an account the screen closes at
		// once.
		if (Soicha.self.account == null) {
			// アカウントがない時は、画面を閉じる。
			super.onResume();
			finish();
		} else {
			// マルチリプライフラグをOFFとする。
			MultiReplyUtil.multiReplyEnableFlg = false;

			super.onResume();
		}
	}

	/**
	 * 表示するデータの更新
	 */
	private void refreshView() {
		// マルチリプライフラグをOFFとする。
		MultiReplyUtil.multiReplyEnableFlg = false;

		// Only the current mode's cache is cleared. A null list makes loadProcess fetch again,
		// while the other tab keeps its data.
		if (dispMode == DISP_MODE_FOLLOW) {
			followListNextCursor = -1;
			followList = null;
			followIds = null;
			friendsIdsCount = 0;
		} else {
			followerListNextCursor = -1;
			followerList = null;
			followerIds = null;
			followersIdsCount = 0;
		}
		// The list is still null at this point, so this shows an empty adapter while the fetch
		// runs.
		changeView(false);
		loadProcess(false);
	}

	/**
	 * データ読み込みを行う
	 *
	 * @param moreFlg
	 *            trueの場合「もっと読む」を押下した場合のみの処理
	 */
	public void loadProcess(boolean moreFlg) {
		// (もっと読むが押下された時は無条件に)読み込まない場合
		if (!moreFlg) {
			// 表示モードがフォロー一覧で、フォロー一覧が既に取得済みの場合
			// または、表示モードがフォロワー一覧で、フォロワー一覧が既に取得済みの場合
			// それ以外の場合、読み込みを行う
			if ((dispMode == DISP_MODE_FOLLOW && followList != null)
					|| (dispMode == DISP_MODE_FOLLOWER && followerList != null)) {
				// The list is already loaded for this mode, for example after switching tabs, so
				// it is redrawn without a network call.
				changeView(false);
				return;
			}
		} else {
			if (dispMode == DISP_MODE_FOLLOW) {
				// A "more" load moves to the next 100-ID slice; the catch block undoes this if the
				// load fails.
				friendsIdsCount++;
			} else {
				followersIdsCount++;
			}
		}

		// プログレスダイアログ表示
		showDialog(PROGRESS_LOAD);

		// スレッドの起動（ユーザ情報の読み込み）
		new Thread(new Runnable() {
			// Set on the worker thread and read by the handler once the worker posts its message.
			int errorMessageId = 0;

			public void run() {

				ResponseList<User> getList = null;

				if (dispMode == DISP_MODE_FOLLOW) {
					try {
						// No ID page is held yet, so the first one is fetched from the current
						// cursor.
						if (followIds == null
								|| followIds.getIDs().length == 0) {
							followIds = Soicha.self.account.twitter
									.getFriendsIDs(tergetUserId,
											followListNextCursor);
							beforetergetUserId = tergetUserId;
						} else {
							// The target user changed since the last fetch, so paging restarts
							// from the first cursor and slice 0.
							if (beforetergetUserId != tergetUserId) {
								followListNextCursor = -1;
								friendsIdsCount = 0;
								followIds = Soicha.self.account.twitter
										.getFriendsIDs(tergetUserId,
												followListNextCursor);
								beforetergetUserId = tergetUserId;
							} else if (friendsIdsCount * 100 >= followIds
									.getIDs().length
									&& followListNextCursor >= 0) {

								// The slice index has passed the end of this page and a next
								// cursor exists. Example: a page of 5000 IDs after 50 "more" taps
								// gives 50*100 >= 5000, so the next page is loaded and the slice
								// restarts at 0.
								followIds = Soicha.self.account.twitter
										.getFriendsIDs(tergetUserId,
												followListNextCursor);
								beforetergetUserId = tergetUserId;
								friendsIdsCount = 0;
							}
						}

						long ids[] = followIds.getIDs();

						long params[] = new long[ids.length];

						// With fewer than 100 IDs, the whole page is looked up at once.
						if (ids.length < 100) {
							params = ids;
						} else {
							// Slice size example: 250 IDs with slice 2 leaves 250-200=50, so
							// params gets 50 entries, ids[200..249]; slices 0 and 1 get 100.
							if ((ids.length - (friendsIdsCount * 100)) >= 100) {
								params = new long[100];
							} else {
								params = new long[(ids.length - (friendsIdsCount * 100))];
							}
							if ((friendsIdsCount * 100) < ids.length) {
								params[0] = ids[friendsIdsCount * 100];
								// Copies up to 99 more entries, and skips positions past the end
								// of ids so a short last slice stays in bounds.
								for (int cnt = 1; cnt < 100; cnt++) {
									if (cnt < (ids.length - (friendsIdsCount * 100))) {
										params[cnt] = ids[(friendsIdsCount * 100) + cnt];
									}
								}
							}
						}
						// ユーザ情報の取得
						getList = Soicha.self.account.twitter
								.lookupUsers(params);

						// A first load replaces the list; a "more" load appends to it and records
						// the old size for the scroll position.
						if (!moreFlg) {
							followList = getList;
						} else {
							followListSelection = followList.size();
							followList.addAll(getList);
						}
						followListhasNext = ((friendsIdsCount + 1) * 100) < ids.length
								|| followIds.getNextCursor() > 0;
						if (followListhasNext
								&& (friendsIdsCount + 1) * 100 >= ids.length) {
							followListNextCursor = followIds.getNextCursor();
						}
					} catch (Exception e) {
						// Undoing the increment makes a retry ask for the same slice; the handler
						// still rebuilds the list so the footer can be tapped again.
						if (moreFlg) {
							friendsIdsCount--;
						}
						errorMessageId = R.string.fllst_get_user_error;
						handler.sendEmptyMessage(0);
						return;
					}
				} else {
					// Follower branch, with the same steps as the follow branch but using the
					// follower cursor, ID page, slice count and list.
					try {
						if (followerIds == null
								|| followerIds.getIDs().length == 0) {
							followerIds = Soicha.self.account.twitter
									.getFollowersIDs(tergetUserId,
											followerListNextCursor);
							beforetergetUserId = tergetUserId;
						} else {
							if (beforetergetUserId != tergetUserId) {
								followerListNextCursor = -1;
								followersIdsCount = 0;
								followerIds = Soicha.self.account.twitter
										.getFollowersIDs(tergetUserId,
												followerListNextCursor);
								beforetergetUserId = tergetUserId;
							} else if (followersIdsCount * 100 >= followerIds
									.getIDs().length
									&& followerListNextCursor >= 0) {
								followerIds = Soicha.self.account.twitter
										.getFollowersIDs(tergetUserId,
												followerListNextCursor);
								beforetergetUserId = tergetUserId;
								followersIdsCount = 0;
							}
						}
						long ids[] = followerIds.getIDs();

						long params[] = new long[ids.length];

						if (ids.length < 100) {
							params = ids;
						} else {
							if ((ids.length - (followersIdsCount * 100)) >= 100) {
								params = new long[100];
							} else {
								params = new long[(ids.length - (followersIdsCount * 100))];
							}
							if ((followersIdsCount * 100) < ids.length) {
								params[0] = ids[followersIdsCount * 100];
								for (int cnt = 1; cnt < 100; cnt++) {
									if (cnt < (ids.length - (followersIdsCount * 100))) {
										params[cnt] = ids[(followersIdsCount * 100)
												+ cnt];
									}
								}
							}
						}
						// ユーザ情報の取得
						getList = Soicha.self.account.twitter
								.lookupUsers(params);

						if (!moreFlg) {
							followerList = getList;
						} else {
							followerListSelection = followerList.size();
							followerList.addAll(getList);
						}
						followerListhasNext = ((followersIdsCount + 1) * 100) < ids.length
								|| followerIds.getNextCursor() > 0;
						if (followerListhasNext
								&& (followersIdsCount + 1) * 100 >= ids.length) {
							followerListNextCursor = followerIds.getNextCursor();
						}
					} catch (Exception e) {
						if (moreFlg) {
							followersIdsCount--;
						}
						errorMessageId = R.string.fllst_get_user_error;
						handler.sendEmptyMessage(0);
						return;
					}
				}

				// ユーザデータの登録
				if (getList != null) {
					// Users that UserInfo reports as newly added are inserted, and users it
					// already holds are replaced, in one batched DB call.
					ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
					ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
					UserInfo userInfo = UserInfo.getInstance();

					for (User user : getList) {

						// ユーザ情報をシングルトンに登録
						if (userInfo.add(user)) {
							// まとめてDB登録する為、Insert用配列に格納
							insertEntityList.add(new UserEntity(user));
						} else {
							// 既にDB登録済みの場合、Replace用配列に格納
							replaceEntityList.add(new UserEntity(user));
						}
					}
					// DBに一括登録する。
					userInfo.insertReplaceEntityList(
							getApplicationContext(), insertEntityList,
							replaceEntityList);
				}
				// Reached only on success; failures post from their catch blocks and return early.
				handler.sendEmptyMessage(0);
			}

			// The Handler is built when the Runnable is constructed in loadProcess on the UI
			// thread, so handleMessage runs there and may update views.
			private Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// Skips UI work once the activity is closing, since the thread can finish
					// after the user leaves.
					if (isFinishing()) {
						return;
					}

					// プログレスダイアログを閉じる
					removeDialog(PROGRESS_LOAD);

					if (errorMessageId != 0) {
						Toast.makeText(getApplicationContext(),
								errorMessageId, Toast.LENGTH_LONG).show();
					}
					// リストの再作成（エラー時も、読み込み中のフッターを押せる状態に戻す）
					changeListView(moreFlg);
				}
			};
		}).start();
	}

	/**
	 * 表示する画面を再作成する
	 *
	 * @param moreFlg
	 *            trueの場合「もっと読む」を押下した場合のみの処理
	 */
	private void changeView(boolean moreFlg) {
		TextView txtfollow = (TextView) findViewById(R.id.fllst_TxtFollow);
		TextView txtfollower = (TextView) findViewById(R.id.fllst_TxtFollower);

		// The active tab is styled and loses its click listener. The other tab's listener switches
		// dispMode and loads, which redraws from cache if that tab is already loaded.
		if (dispMode == DISP_MODE_FOLLOW) {
			txtfollow.setBackgroundResource(R.drawable.fllst_background_textview);
			txtfollow.setTextColor(getResources().getColor(
					R.drawable.fllst_textcolor_textview));
			txtfollower
					.setBackgroundResource(R.drawable.fllst_background_textview_dis);
			txtfollower.setTextColor(getResources().getColor(
					R.drawable.fllst_textcolor_textview_dis));

			txtfollow.setOnClickListener(null);
			txtfollower.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dispMode = DISP_MODE_FOLLOWER;
					changeView(false);
					loadProcess(false);
				}
			});
		} else {
			txtfollow
					.setBackgroundResource(R.drawable.fllst_background_textview_dis);
			txtfollow.setTextColor(getResources().getColor(
					R.drawable.fllst_textcolor_textview_dis));
			txtfollower
					.setBackgroundResource(R.drawable.fllst_background_textview);
			txtfollower.setTextColor(getResources().getColor(
					R.drawable.fllst_textcolor_textview));

			txtfollow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dispMode = DISP_MODE_FOLLOW;
					changeView(false);
					loadProcess(false);
				}
			});
			txtfollower.setOnClickListener(null);
		}
		// moreFlg is passed through so a "more" redraw keeps its scroll position.
		changeListView(moreFlg);
	}

	/**
	 * リストを再作成する
	 *
	 * @param moreFlg
	 *            trueの場合「もっと読む」を押下した場合のみの処理
	 */
	private void changeListView(boolean moreFlg) {
		ArrayList<UserElement> dataList = new ArrayList<UserElement>();

		UserAdapter userAdapter;
		ResponseList<User> dispList;
		if (dispMode == DISP_MODE_FOLLOW) {
			dispList = followList;
		} else {
			dispList = followerList;
		}
		// A null list, meaning not loaded yet or cleared by refreshView, gives an empty adapter.
		if (dispList != null) {
			Iterator<User> ite = dispList.iterator();

			while (ite.hasNext()) {
				User user = ite.next();
				UserElement el = new UserElement();
				el.userId = user.getId();
				el.protectedFlg = user.isProtected();
				el.fllst_element_TxtUserId = user.getScreenName();
				el.fllst_element_TxtUserName = user.getName();
				// Info line built from the follow, follower and tweet counts, each after its
				// localized label.
				el.fllst_element_TxtUserInfo = new StringBuilder(
						getApplicationContext().getString(
								R.string.fllst_count_follow))
						.append("：")
						.append(user.getFriendsCount())
						.append("　")
						.append(getApplicationContext().getString(
								R.string.fllst_count_follower))
						.append("：").append(user.getFollowersCount())
						.append("　")
						.append(getApplicationContext().getString(
								R.string.fllst_count_tweet)).append("：")
						.append(user.getStatusesCount()).toString();
				dataList.add(el);
			}
			// 「もっと見る」ボタン付与
			if ((dispMode == DISP_MODE_FOLLOW && followListhasNext)
					|| (dispMode == DISP_MODE_FOLLOWER && followerListhasNext)) {
				// An empty element marked with footerFlg is appended as the last row.
				UserElement el = new UserElement();
				el.footerFlg = true;
				dataList.add(el);
			}
			// A new adapter is set on each redraw, so the view resets to the top unless the
			// position is restored below.
			userAdapter = new UserAdapter(this, R.layout.user_element, dataList);
			lv.setAdapter(userAdapter);

			if (moreFlg) {
				if (dispMode == DISP_MODE_FOLLOW) {
					lv.setSelection(followListSelection);
				} else {
					lv.setSelection(followerListSelection);
				}
			}
		} else {
			userAdapter = new UserAdapter(this, R.layout.user_element,
					new ArrayList<UserElement>());
			lv.setAdapter(userAdapter);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates the layout and hands it to the View overload so that m_contentView is captured.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
		this.setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// 処理対象になるViewをインスタンスに保持させる
		this.m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		// 処理対象になるViewをインスタンスに保持させる
		this.m_contentView = (ViewGroup) view;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Releases the drawables under the saved root, drops the reference and requests garbage
		// collection.
		super.onDestroy();

		// レイアウトのViewオブジェクトに設定しているDrawableインスタンスの関連付けを解除する
		SoichaUtil.nullViewDrawablesRecursive(this.m_contentView);
		this.m_contentView = null;
		System.gc();
	}

}
