/*
 * Runs the main timeline screen. onCreate turns the launching intent (share, a Twitter web URL, or
 * a widget command) into static pending-action flags. loadProcess then builds the account list on
 * a worker thread, and initProcess builds one list view per timeline and wires the header and
 * footer controls. Swipes, the page-jump dialog and the mention/DM button all change page the same
 * way: animate the two views, move the page indicator, select the timeline, then refresh the
 * button state. Shared state lives in the Soicha.self singleton, and timelineViews must stay
 * index-aligned with Soicha.self.timelines. An optional auto-reload service broadcasts to a
 * receiver that rereads Home, Mentions and DM rows from the database on a LimitedAsyncTask.
 */
package jp.co.welrofen.android.soicha.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad_stir.AdstirTerminate;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.FacebookFeedImpl;
import jp.co.welrofen.android.soicha.FacebookNotificationImpl;
import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.TimelineImpl;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DirectMessageDao;
import jp.co.welrofen.android.soicha.db.HomeDao;
import jp.co.welrofen.android.soicha.db.ListsDao;
import jp.co.welrofen.android.soicha.db.MentionsDao;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUncaughtExceptionHandler;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * The activity is also the TimelineActivityInterface that timelines call back into, to add users
 * or tweets to a pending multi-reply.
 */
public class TimeLineActivity extends Activity implements
		OnGesturePerformedListener, TimelineActivityInterface {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. TWEET_DETAIL
	 * and PROFILE_DETAIL share one branch there.
	 */
	public static final int POST = 100;
	public static final int DIRECT_MESSAGE = 101;
	public static final int TWEET_DETAIL = 102;
	public static final int PROFILE_DETAIL = 103;
	public static final int SOICHA_MENU = 104;
	public static final int ACCOUNT = 105;

	/**
	 * Boolean extras read from result intents. The first makes an ACCOUNT result open the menu,
	 * and the second makes a SOICHA_MENU result load the Facebook account instead of Twitter.
	 */
	public static final String ACCOUNT_MOVE_MENU_KEY = "accountMoveMenuKey";
	public static final String FACEBOOK_TIMELINE_FLG_KEY = "facebookTimelineFlgKey";

	// Page Menu
	private static final int PAGE_MOVE = 1;
	/**
	 * Dialog ids for showDialog and onCreateDialog. PAGE_JUMP is discarded with removeDialog
	 * whenever pages change, so the next showDialog rebuilds it with the current titles.
	 */
	private static final int PAGE_JUMP = 2;
	private static final int PROGRESS_LOAD = 3;
	private static final int SEARCH_SELECT = 4;

	/**
	 * Request codes for the two page-editing screens. Both apply Soicha.self.pageSetupTaskList in
	 * the same onActivityResult branch, and only PAGE_EASY_SETUP reloads afterwards.
	 */
	private static final int PAGE_SETUP = 1000;
	private static final int PAGE_EASY_SETUP = 1001;

	/**
	 * Root view recorded by every setContentView override, so onDestroy can null the drawables of
	 * the whole tree.
	 */
	private ViewGroup m_contentView = null;

	/**
	 * The four animations are loaded once in onCreate and reused for every page change, with a new
	 * listener set before each start. The left pair serves swipeTimelineNext, and the right pair
	 * serves the previous swipe, moveTimeline and the widget jump.
	 */
	private Animation exitLeft;

	private Animation enterLeft;

	private Animation exitRight;

	private Animation enterRight;

	/**
	 * One view per timeline: element i is the view of Soicha.self.timelines.get(i). Page add,
	 * remove, change and sort update both lists at the same index, and the swipe listeners and
	 * indicators look views up by that index.
	 */
	private ArrayList<View> timelineViews = new ArrayList<View>();

	/**
	 * Filled on the loadProcess worker thread and published with Soicha.setAccounts only when it
	 * holds at least one account.
	 */
	private ArrayList<Account> accounts;

	// アカウント設定フラグ
	private boolean accountSettingFlg = false;

	// マルチリプライワークオブジェクト
	private MultiReplyUtil multiReplyUtil = null;

	// メンションページ、DMページNo
	private Integer mentionPageNo;
	/**
	 * Page indexes found by setMentionDMPageNo, together with mentionPageNo above; null means no
	 * page of that type. If two pages share a type, the later index wins, because the scan
	 * overwrites.
	 */
	private Integer dmPageNo;
	private Integer notifyPageNo;

	// 有効、無効 Alpha値
	private final int ENABLE_ALPHA_VALUE = 255;
	/**
	 * Alpha out of 255 that dims the mention/DM button when tapping it would lead nowhere new.
	 */
	private final int DISABLE_ALPHA_VALUE = 100;

	/**
	 * Cached config value. onResume compares it with the current config and fully reloads the
	 * Twitter timelines when the element style has changed.
	 */
	private int timelineStyle = 0;

	/**
	 * Cached header style. 0 shows the page indicator row and the account name; any other value
	 * hides both. onResume reapplies it when the config differs.
	 */
	private int timelineHeaderStyle = 0;

	/**
	 * Set true at the end of initProcess unless easy setup was opened. onResume reloads a lost
	 * account only after this is true.
	 */
	private boolean alreadyInit = false;

	/**
	 * Argument values for loadProcess that choose whether a Twitter or a Facebook account is set
	 * up.
	 */
	private static final int TIMELINE_TYPE_TWITTER = 1;
	private static final int TIMELINE_TYPE_FACEBOOK = 2;

	/**
	 * Key in this activity's private preferences that restoreDatabase checks before asking billing
	 * to restore transactions.
	 */
	private static final String DB_INITIALIZED = "db_initialized";

	/**
	 * Pending handoff flags are static so they outlive an activity that finishes right after
	 * handing off. onCreate sets them, and each tacitIntent method clears its own. If no account
	 * was loaded yet, they stay set, and initProcess acts on them after loading.
	 */
	private static boolean tacitPostFlg = false;
	private static boolean tacitTweetDetailFlg = false;
	private static boolean tacitUserProfileFlg = false;
	private static boolean tacitSearchFlg = false;
	private static boolean tacitDataFlg = false;

	/**
	 * Share payload from ACTION_SEND or a tweet URL, consumed and cleared by tacitIntentPostTweet.
	 */
	private static String extraText = null;
	private static String extraTitle = null;
	private static Uri extraUri = null;

	/**
	 * Parts parsed from an ACTION_VIEW URL: a user name, a status id after "status"/"statuses", or
	 * a search word.
	 */
	private static String tacitUserName = null;
	private static String tacitStatusId = null;
	private static String tacitSearchWord = null;

	/**
	 * SSL setting at creation. onResume rebuilds accounts and timelines when the config value no
	 * longer matches.
	 */
	private boolean sslFlg;

	// Auto ReloadService
	private int MESSAGE_AUTO = 100;
	/**
	 * Lets the widget-triggered reload in initProcess run at most once per activity instance.
	 */
	private boolean isFirstWidget = true;
	/**
	 * True while this instance has registered the receiver and started and bound the service.
	 * Soicha.self.isAutoReload is the process-wide equivalent, which onStart checks.
	 */
	private boolean isAutoReloadStart = false;
	/**
	 * Action set on the service intent before startService.
	 */
	private String ACTION_EXECUTE = "Start";
	/**
	 * Created on first use inside setAutoReloadService and kept, so later stopService calls target
	 * the same component.
	 */
	private Intent autoServiceIntent;
	/**
	 * Set by serviceConnection on connect and cleared on disconnect. The stop paths unbind only
	 * when it is non-null.
	 */
	private SoichaAutoUpdateService autoUpdateService;
	/**
	 * Auto-reload interval in milliseconds, from a config value in minutes; 0 means auto reload is
	 * off.
	 */
	private int repeatTime = 0;
	/**
	 * Set when the configuration screen is opened from the menu, so onStart and onResume re-check
	 * the reload interval on return.
	 */
	private boolean isCallConfigration = false;
	/**
	 * Interval in minutes just before the configuration screen opened. onResume compares it with
	 * the new value.
	 */
	private int beforeReloadTime = 0;

	// 購入関連
	private SoichaBillingService mBillingService;
	/**
	 * Billing objects. isBilled holds the result of restoreTransactions and decides the value
	 * AppPurchaseObserver stores.
	 */
	private AppPurchaseObserver mDungeonsPurchaseObserver;
	private Handler mHandler;
	private boolean isBilled = false;

	// AutoReload用Receiver
	private final SoichaAutoReloadReceiver receiver = new SoichaAutoReloadReceiver();

	/**
	 * 自動更新タイマーのブロードキャストを受けて、DBからタイムラインを再読込する
	 */
	private class SoichaAutoReloadReceiver extends BroadcastReceiver {

		/**
		 * Reloads only when the current account has a Twitter client, because the task reads rows
		 * keyed by Soicha.self.account.
		 */
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Soicha.self.account != null
					&& Soicha.self.account.twitter != null) {
				Log.d("SoiService", "SoichaAutoReloadReceiver Call!!");
				// The context argument is only logged by the constructor. The task reads through
				// the activity and Soicha.self.
				DoReceiveAct task = new DoReceiveAct(getApplicationContext());
				task.execute();
			}
		}
	}

	/**
	 * Home、Mention、DMの各タイムラインをDBから読み込み、画面へ反映する
	 */
	private class DoReceiveAct extends LimitedAsyncTask<Void, Void, List<?>> {

		// 回収元のポジション指定
		private int homePos;
		/**
		 * Indexes into elmList of the lists for each type, recorded together with homePos as lists
		 * are appended in timeline order. Example: pages Home, List, Mentions give homePos 0 and
		 * mentionPos 1, since a List page appends nothing. onPostExecute uses them to give each
		 * timeline its list back.
		 */
		private int mentionPos;
		private int directPos;
		/**
		 * Result lists in the order they were read. Only Home, Mentions and DM pages add an entry.
		 */
		private List<ArrayList<TimelineElement>> elmList = new ArrayList<ArrayList<TimelineElement>>();

		public DoReceiveAct(Context context) {
			Log.d("SoiService", "SoichaAutoReloadReceiver DoReceiveAct Call!!");
		}

		@Override
		protected List<?> doInBackground(Void... params) {
			Log.d("SoiService", "SoichaAutoReloadReceiver doInBackGround Call!!");
			try {
				// Runs on the worker thread and reads only the database, up to the per-type counts
				// held in Soicha.self. An exception stops the loop, and the lists read so far are
				// still returned.
				for (int i = 0; i < Soicha.self.timelines.size(); i++) {
					Log.d("SoiService",
							"SoichaAutoReloadReceiver doInBackground() loop cnt is "
									+ i);
					TimelineBase timelineBase = Soicha.self.timelines.get(i);
					Log.d("SoiService",
							"SoichaAutoReloadReceiver doInBackground() timelineBase.type is "
									+ timelineBase.type);

					ArrayList<TimelineElement> elements = null;
					switch (timelineBase.type) {
					case TimelineFactory.TYPE_HOME:
						HomeDao homeDao = new HomeDao(
								TimeLineActivity.this.getApplicationContext());
						elements = homeDao.getHomeTimelineElements(
								Soicha.self.account.account_id,
								Soicha.self.homeGetCnt);
						// elmList上の位置を保持
						homePos = elmList.size();
						// The position is taken before the add, so it equals the new entry's
						// index.
						elmList.add(elements);
						Log.d("SoiService",
								"SoichaAutoReloadReceiver elmList size is "
										+ elmList.size());
						break;
					case TimelineFactory.TYPE_MENTIONS:
						MentionsDao mentionsDao = new MentionsDao(
								TimeLineActivity.this);
						elements = mentionsDao.getMentionsTimelines(
								Soicha.self.account.account_id,
								Soicha.self.mentionGetCnt);
						mentionPos = elmList.size();
						elmList.add(elements);
						Log.d("SoiService",
								"SoichaAutoReloadReceiver elmList size is "
										+ elmList.size());
						break;

					case TimelineFactory.TYPE_DIRECT:
						DirectMessageDao directMessageDao = new DirectMessageDao(
								TimeLineActivity.this);
						elements = directMessageDao.getDirectMessageTimeline(
								Soicha.self.account, Soicha.self.messageGetCnt);
						directPos = elmList.size();
						elmList.add(elements);
						Log.d("SoiService",
								"SoichaAutoReloadReceiver elmList size is "
										+ elmList.size());
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (elmList != null) {
				Log.d("SoiService",
						"SoichaAutoReloadReceiver elmList size is "
								+ elmList.size());
			} else {
				Log.d("SoiService", "SoichaAutoReloadReceiver elmList is null!");
			}

			return elmList;
		}

		@Override
		protected void onPreExecute() {
			Log.d("SoiService",
					"SoichaAutoReloadReceiver onPreExecute Call!!");
			// Marks a reload in progress before any work. The reload button and the page-move
			// dialog ignore taps while the flag is set, and onPostExecute clears it.
			Soicha.self.isReloading = true;
			ProgressIndicator.enterProgressing();
		}

		@Override
		protected void onPostExecute(List<?> result) {
			Log.d("SoiService",
					"SoichaAutoReloadReceiver onPostExecute Call!!");

			Log.d("SoiService",
					"SoichaAutoReloadReceiver homePos is " + homePos);
			Log.d("SoiService", "SoichaAutoReloadReceiver mentionPos is "
					+ mentionPos);
			Log.d("SoiService",
					"SoichaAutoReloadReceiver directPos is " + directPos);

			// 取得したリストを各タイムラインへ反映する
			if (result != null) {
				try {
					for (int i = 0; i < Soicha.self.timelines.size(); i++) {
						TimelineBase timelineBase = Soicha.self.timelines
								.get(i);

						// Runs on the UI thread. Each page picks its list by type, so two pages of
						// the same type both receive the list at that type's position.
						switch (timelineBase.type) {
						case TimelineFactory.TYPE_HOME:
							ArrayList<TimelineElement> elementsHome = (ArrayList<TimelineElement>) result
									.get(homePos);
							Log.d("SoiService",
									"SoichaAutoReloadReceiver elementsHome size is "
											+ elementsHome.size());
							timelineBase.updateTimeLineAuto(
									TimeLineActivity.this, i, elementsHome);
							break;
						case TimelineFactory.TYPE_MENTIONS:
							ArrayList<TimelineElement> elementsMention = (ArrayList<TimelineElement>) result
									.get(mentionPos);
							Log.d("SoiService",
									"SoichaAutoReloadReceiver elementsMention size is "
											+ elementsMention.size());
							timelineBase.updateTimeLineAuto(
									TimeLineActivity.this, i, elementsMention);
							break;
						case TimelineFactory.TYPE_DIRECT:
							ArrayList<TimelineElement> elementsDirect = (ArrayList<TimelineElement>) result
									.get(directPos);
							Log.d("SoiService",
									"SoichaAutoReloadReceiver elementsDirect size is "
											+ elementsDirect.size());
							timelineBase.updateTimeLineAuto(
									TimeLineActivity.this, i, elementsDirect);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The progress enter and leave calls stay paired, because an exception while applying
			// results is caught above.
			ProgressIndicator.leaveProgressing();
			Soicha.self.isReloading = false;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Returns true when the running-services list has an entry whose class name equals
	 * cls.getName(). The list is requested with Integer.MAX_VALUE so no running service is cut
	 * off.
	 */
	public boolean isServiceRunning(Context c, Class<?> cls) {
		ActivityManager manager = (ActivityManager) c
				.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isRunning = false;
		for (ActivityManager.RunningServiceInfo i : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (cls.getName().equals(i.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Order matters. Display metrics and the crash handler come first. Intent parsing may then
	 * hand off and finish before any layout exists. Only after that are the layout, gestures and
	 * animations set up, and the saved tokens decide between loading timelines and opening the
	 * account screen.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindowManager().getDefaultDisplay().getMetrics(Soicha.self.metrics);
		Context eContext = getApplicationContext();

		// Installed before any other work so a crash later in startup is still handled. onStart
		// shows a pending bug report.
		Thread
				.setDefaultUncaughtExceptionHandler(new SoichaUncaughtExceptionHandler(
						eContext));

		SoichaConfig config = new SoichaConfig();
		this.sslFlg = config.getSslUse();
		this.timelineStyle = config.getTimelineElementStyle();
		this.timelineHeaderStyle = config.getTimelineHeaderStyle();

		Soicha.initSound(getApplicationContext());
		// ACTION_SEND stores the shared text, subject and stream URI for a post. ACTION_VIEW
		// parses a Twitter web URL. With no action, EXTRA_TEXT carries a widget command.
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
				extraText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				extraTitle = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
				extraUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				tacitPostFlg = true;
			} else if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				// If URL decoding fails, the exception is swallowed and the raw data string is
				// parsed instead.
				String twitterUrl = getIntent().getDataString();
				try {
					twitterUrl = URLDecoder.decode(twitterUrl, "UTF-8");
				} catch (Exception e) {
				}
				Log.d("SOICHA", "OrgTwitterUrl=:" + twitterUrl);

				twitterUrl = twitterUrl.replaceAll(
						"(http|https)://(twitter.com|mobile.twitter.com)/", "");
				// Share and intent/tweet URLs open the post screen. Every other path is split on
				// "/" and scanned segment by segment.
				if (twitterUrl.indexOf("share?") < 0
						&& twitterUrl.indexOf("intent/tweet") < 0) {

					String[] splitTwitterUrl = twitterUrl.split("/");
					boolean statusTagFlg = false;
					boolean searchTagFlg = false;
					tacitUserName = null;
					tacitStatusId = null;
					tacitSearchWord = null;
					for (String param : splitTwitterUrl) {
						// Until a user name or search word is found, segments are classified.
						// Example: someuser/status/123 sets the user to someuser, "status" sets
						// statusTagFlg, and 123 becomes tacitStatusId. search?q=abc gives the
						// search word abc at once.
						if (tacitUserName == null && tacitSearchWord == null) {
							if (param.equals("search")) {
								searchTagFlg = true;
							} else if (searchTagFlg
									|| param.startsWith("search?q=")) {
								tacitSearchWord = param.replaceAll("search\\?q=",
										"");
								break;
							} else if (param.startsWith("user?")) {
								tacitUserName = param.replaceAll(
										"user\\?screen_name=", "");
							} else if (param.equals("#!")
									|| param.equals("intent")) {
								// do nothing
							} else {
								Log.d("SOICHA", "param=:" + param);
								tacitUserName = param;
							}
						} else {
							// The flag is tested before it is set, so only segments after "status"
							// or "statuses" are taken as the status id.
							if (statusTagFlg) {
								tacitStatusId = param;
							}
							if (param.equals("status") || param.equals("statuses")) {
								statusTagFlg = true;
							}
						}
					}

					// Priority is user plus status (tweet detail), then user alone (profile), then
					// search word.
					if (SoichaUtil.isNotEmpty(tacitUserName)
							&& SoichaUtil.isNotEmpty(tacitStatusId)) {
						tacitTweetDetailFlg = true;
					} else if (SoichaUtil.isNotEmpty(tacitUserName)) {
						tacitUserProfileFlg = true;
					} else if (SoichaUtil.isNotEmpty(tacitSearchWord)) {
						tacitSearchFlg = true;
					}

				} else {
					// Turns query text into post text. Example: intent/tweet?text=hi&url=u becomes
					// "hi u", because "&url=" is replaced by a space.
					if (twitterUrl.indexOf("intent/tweet") >= 0) {
						tacitPostFlg = true;
						extraText = twitterUrl.replaceAll("intent/tweet\\?", "")
								.replaceAll("text=", "").replaceAll("&url=", " ");
					} else {
						tacitPostFlg = true;
						extraText = twitterUrl.replaceAll("share\\?", "")
								.replaceAll("text=", "").replaceAll("&url=", " ");
					}
				}
			}
		} else if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
			// Widget commands: "tweet" opens the post screen, "soidata" opens data transfer, and
			// "Exit" kills the process at once.
			String widStr = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if (widStr.equals("tweet")) {
				tacitPostFlg = true;
			} else if (widStr.equals("soidata")) {
				tacitDataFlg = true;
			} else if (widStr.equals("Exit")) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		// If an account is already loaded in this process, the pending action starts directly and
		// this activity finishes without building its UI. Otherwise the flag stays set and
		// initProcess acts on it after loading. Data transfer needs no account.
		if (tacitPostFlg) {
			if (Soicha.self.account != null) {
				tacitIntentPostTweet();
				finish();
				return;
			}
		} else if (tacitTweetDetailFlg) {
			if (Soicha.self.account != null) {
				tacitIntentTweetDetail();
				finish();
				return;
			}
		} else if (tacitUserProfileFlg) {
			if (Soicha.self.account != null) {
				tacitIntentUserProfile();
				finish();
				return;
			}
		} else if (tacitSearchFlg) {
			if (Soicha.self.account != null) {
				tacitIntentSearch();
				finish();
				return;
			}
		} else if (tacitDataFlg) {
			tacitIntentDataTransfer();
			finish();
			return;
		}

		ProgressIndicator.init(this);
		// The Android window feature has to be requested before setContentView, which follows.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mainframe);

		// Binds the multi-reply helper to the reply bar views, whose OK and Cancel buttons
		// initProcess wires.
		multiReplyUtil = new MultiReplyUtil(
				findViewById(R.id.TimelineReplyLinearLayout),
				(TextView) findViewById(R.id.TimelineReplyTextView));

		// Gesture
		GestureOverlayView gov = (GestureOverlayView) findViewById(R.id.gestures);
		gov.addOnGesturePerformedListener(this);

		this.enterLeft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.activity_enter_left);
		this.exitLeft = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.activity_exit_left);
		this.enterRight = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.activity_enter_right);
		this.exitRight = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.activity_exit_right);

		// The "userinfo" preferences hold the Twitter tokens and the Facebook login flag. Both
		// tokens or the flag lead to loading; otherwise the account screen opens.
		SharedPreferences settings = Soicha.self.getSharedPreferences(
				"userinfo", MODE_PRIVATE);

		String atp = settings.getString("AccessTokenPublic", "");
		String ats = settings.getString("AccessTokenSecret", "");
		boolean face = settings.getBoolean("facebookLogin", false);
		if ((!atp.equals("") && !ats.equals("")) || face) {

			MultiReplyUtil.multiReplyEnableFlg = true;

			// Facebookログインフラグ
			boolean facebookLoginFlg = false;
			// Facebook counts as logged in only with a valid session in slot 0. Any exception
			// leaves it false and the Twitter path is used.
			try {
				if (settings.getBoolean("facebookLogin", false)) {
					if (SoichaUtil.createFacebook(0).isSessionValid()) {
						facebookLoginFlg = true;
					}
				}
			} catch (Exception e) {
			}

			// Compares the stored version code with the installed one. Example: stored "10" and
			// installed 11 sets isUpdate. If the stored value does not parse, the exception skips
			// setNowVersion and isUpdate stays false.
			String vName = config.getNowVersion();
			boolean isUpdate = false;
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(
						this.getPackageName(), PackageManager.GET_META_DATA);
				if (pi != null) {
					if (pi.versionCode > Integer.parseInt(vName)) {
						isUpdate = true;
					}
					config.setNowVersion(String.valueOf(pi.versionCode));
				}
			} catch (Exception e) {
			}

			// After an update, loading waits until the notice's OK button is pressed.
			if (isUpdate) {
				// Copied into a local that is never reassigned so the anonymous listener can
				// capture it.
				boolean updateFacebookFlg = facebookLoginFlg;
				config.getSoichaFuncUpdateDate();
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("Version1.1.4.6");
				String mesText;

				mesText = "・不具合の改修を行いました。\n";
				alertDialog.setMessage(mesText);
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (updateFacebookFlg) {
									loadProcess(2);
								} else {
									loadProcess(1);
								}
							}
						});
				alertDialog.create();
				alertDialog.show();
			} else if (facebookLoginFlg) {
				loadProcess(2);
			} else {
				loadProcess(1);
			}

		} else {
			// Setting the skip flag before the account screen keeps onStart from starting the
			// auto-reload service meanwhile.
			Soicha.self.skipAutoReload = true;
			startActivityForResult(new Intent(getApplicationContext(),
					AccountActivity.class), ACCOUNT);
		}
	}

	/**
	 * Checks DB_INITIALIZED in this activity's private preferences. While it is false, the billing
	 * service is asked to restore transactions and its result is kept in isBilled for
	 * AppPurchaseObserver.
	 */
	private void restoreDatabase() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		boolean initialized = pref.getBoolean(DB_INITIALIZED, false); // 既に初期化したかSharedPreferenceから取得
		if (!initialized) {
			// Synchronize the sync state with the server
			isBilled = mBillingService.restoreTransactions();
		}
	}

	/**
	 * Shows the progress dialog, builds accounts on a worker thread, then posts to a Handler. The
	 * handler dismisses the dialog and either shows the error and opens the account screen or
	 * calls initProcess. The Handler is created with the Runnable on the calling UI thread, so
	 * handleMessage runs on the main looper.
	 */
	private void loadProcess(final int timelineType) {
		showDialog(PROGRESS_LOAD);

		new Thread(new Runnable() {

			// 0 means success. The worker writes it, and the handler reads it after the message
			// arrives.
			int errorMessageId = 0;

			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					// A finishing activity gets no dialog change, toast or initProcess.
					if (TimeLineActivity.this.isFinishing()) {
						return;
					}

					removeDialog(PROGRESS_LOAD);

					if (errorMessageId != 0) {
						Toast.makeText(getApplicationContext(),
								errorMessageId, Toast.LENGTH_LONG).show();
						startActivityForResult(new Intent(getApplicationContext(),
								AccountActivity.class), ACCOUNT);
					} else {
						initProcess();

					}
				}
			};

			public void run() {

				// Accounts are rebuilt from the database only when no timeline is selected yet.
				// Otherwise the accounts field from an earlier load in this instance is reused.
				if (Soicha.self.currentTimeline == null) {
					// Facebookログインフラグ
					boolean face = Soicha.self.getSharedPreferences(
							"userinfo", MODE_PRIVATE).getBoolean(
							"facebookLogin", false);

					// DBからアカウント情報を取得
					AccountDao accountDao = new AccountDao(
							getApplicationContext());
					ArrayList<AccountEntity> accountList = accountDao
							.getAllAccount();

					// Accounts already shared in Soicha.self are reused by matching entity.user_id
					// with userid. Only entities with no match are loaded with a new Twitter
					// factory.
					if ((Soicha.self.accounts != null
							&& Soicha.self.accounts.size() != 0) || face) {
						// 共有のアカウントがあれば再利用し、なければAccountEntityから生成
						try {
							accounts = new ArrayList<Account>();
							for (AccountEntity entity : accountList) {

								Account account = null;
								for (Account soichaAccount : Soicha.self.accounts) {
									if (entity.user_id
											.equals(soichaAccount.userid)) {
										account = soichaAccount;
										break;
									}
								}

								if (account == null) {
									account = Account.loadData(entity,
											Account.getTwitterFactory());
								}

								if (account != null) {
									accounts.add(account);
								}
							}

						} catch (TwitterException e) {
							Log.d("Soicha", e.toString());
							errorMessageId = R.string.tmlin_error_read_account;
						}
					} else {
						// アカウントがなければ、AccountEntityからAccountを生成(Twitter関連)
						try {
							// With no shared accounts, every stored entity is turned into an
							// Account.
							accounts = Account.loadData(accountList);
						} catch (TwitterException e) {
							Log.d("Soicha", e.toString());
							errorMessageId = R.string.tmlin_error_read_account;
						}
					}

					// An empty list is an error only when Facebook is not logged in.
					if ((accounts == null || accounts.size() == 0) && !face) {
						errorMessageId = R.string.tmlin_error_read_account;
					}
				}
				if (accounts != null && accounts.size() > 0) {
					Soicha.setAccounts(accounts);
					// アカウント情報からタイムラインを生成
					if (timelineType == TIMELINE_TYPE_TWITTER) {
						// Selects the account whose userid equals the saved "userid". If none
						// matches, selectAccount is not called here.
						int accountIndex = 0;
						SharedPreferences settings = Soicha.self
								.getSharedPreferences("userinfo", MODE_PRIVATE);
						long userID = settings.getLong("userid", 0);
						for (Account account : accounts) {
							if (userID == account.userid) {
								Soicha.selectAccount(accountIndex);
							}
							accountIndex++;
						}
						// UserInfoクラス初期化を初期起動時とリジュームのときに区別
						UserInfo.getInstance().resume(
								getApplicationContext(),
								Soicha.self.account.account_id);

						// If the user is not cached, it is fetched over the network on this worker
						// thread. A TwitterException sets the user-fetch error, and the handler
						// then opens the account screen.
						if (UserInfo.getInstance().get(
								Soicha.self.account.userid) == null) {

							try {
								User user = Soicha.self.account.twitter
										.showUser(Soicha.self.account.userid);
								UserInfo.getInstance().addResumeUserInfo(
										getApplicationContext(), user);
							} catch (TwitterException e) {
								Log.d("Soicha", e.toString());
								errorMessageId = R.string.tmlin_error_get_user;
							}

						}

					} else if (timelineType == TIMELINE_TYPE_FACEBOOK) {
						// Facebook builds its account from config slot 0 and adds a null user
						// entry.
						SoichaConfig config = new SoichaConfig();
						Soicha.self.account = new Account(SoichaUtil
								.createFacebook(0), config
								.getFacebookUserId(0), config
								.getFacebookName(0));
						UserInfo.getInstance().addResumeUserInfo(
								getApplicationContext(), null);
					}
				} else {
					// With no accounts, Facebook still builds its account from slot 0. Twitter
					// tries again from the database, but nothing here publishes that list.
					if (timelineType == TIMELINE_TYPE_FACEBOOK) {
						SoichaConfig config = new SoichaConfig();
						Soicha.self.account = new Account(SoichaUtil
								.createFacebook(0), config
								.getFacebookUserId(0), config
								.getFacebookName(0));
						UserInfo.getInstance().addResumeUserInfo(
								getApplicationContext(), null);
					} else {
						// アカウントがなければ、AccountEntityからAccountを生成
						AccountDao accountDao = new AccountDao(
								getApplicationContext());
						ArrayList<AccountEntity> accountList = accountDao
								.getAllAccount();
						try {
							accounts = new ArrayList<Account>();
							for (AccountEntity entity : accountList) {

								Account account = null;
								for (Account soichaAccount : Soicha.self.accounts) {
									if (entity.user_id
											.equals(soichaAccount.userid)) {
										account = soichaAccount;
										break;
									}
								}

								if (account == null) {
									account = Account.loadData(entity,
											Account.getTwitterFactory());
								}

								if (account != null) {
									accounts.add(account);
								}
							}

						} catch (TwitterException e) {
							Log.d("Soicha", e.toString());
							errorMessageId = R.string.tmlin_error_read_account;
						}
					}
				}
				// Always signals the handler, both on success and when errorMessageId is set.
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Runs on the UI thread after loading. It creates the timelines, handles any pending handoff,
	 * builds the views and page indicators, fills them from the database, selects the start page,
	 * wires the footer, and may open easy setup. Later page changes depend on the index alignment
	 * built here.
	 */
	private void initProcess() {

		// Multiリプライ確認アクションリスナー
		findViewById(R.id.TimelineReplyOKButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						timelineTweet();
					}
				});

		// Multiリプライキャンセルアクションリスナー
		findViewById(R.id.TimelineReplyCancelButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						multiReplyCancel();
					}
				});

		// タイムラインインスタンス生成
		ArrayList<TimelineBase> timelines = TimelineFactory.loadData(this,
				Soicha.self.account);

		// An empty factory result leaves the previous Soicha timelines and selection in place.
		if (timelines.size() > 0) {
			Soicha.setTimelines(timelines);
			Soicha.selectTimeline(0);
		}

		Soicha.initCacheAndBitmap(getCacheDir(), getResources());

		// The gesture library is loaded once per process. If loading fails, a toast is shown and
		// the activity finishes.
		if (Soicha.self.mGestureLibrary == null) {
			// init Gesture
			Soicha.self.mGestureLibrary = GestureLibraries.fromRawResource(
					getApplicationContext(), R.raw.gestures);
			if (!Soicha.self.mGestureLibrary.load()) {
				Toast.makeText(getApplicationContext(),
						"Fail to load Gesture data", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// Pending handoffs from onCreate are handled here once an account exists. The ad view is
		// loaded first for detail, profile and search, but not for posting.
		if (tacitPostFlg) {
			if (Soicha.self.account != null) {
				tacitIntentPostTweet();
				finish();
				return;
			}
		} else if (tacitTweetDetailFlg) {
			if (Soicha.self.account != null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				Soicha.loadAdView(inflater,this);
				tacitIntentTweetDetail();
				finish();
				return;
			}
		} else if (tacitUserProfileFlg) {
			if (Soicha.self.account != null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				Soicha.loadAdView(inflater,this);
				tacitIntentUserProfile();
				finish();
				return;
			}
		} else if (tacitSearchFlg) {
			if (Soicha.self.account != null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				Soicha.loadAdView(inflater,this);
				tacitIntentSearch();
				finish();
				return;
			}
		}

		resetScreenName();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout gl = (FrameLayout) findViewById(R.id.timelineFrame);

		// Clears the view list and page indicators before rebuilding, so index i again matches
		// timeline i.
		timelineViews.clear();

		((LinearLayout) findViewById(R.id.NowPageLayout)).removeAllViews();

		Soicha.loadAdView(inflater,this);

		// Each timeline gets a list view in the frame, appended to timelineViews, and only the
		// current page is visible. Each indicator's id is the page index, so changePageLocation
		// can find it with findViewById(index). Page 0 starts marked on.
		for (int i = 0; i < Soicha.self.timelines.size(); i++) {

			int visible = (i == Soicha.self.currentTimelineIndex) ? View.VISIBLE
					: View.GONE;

			TimelineFactory.makeTimelineListView(this, inflater, gl,
					timelineViews, Soicha.self.timelines.get(i), visible);

			ImageView pageLocation = new ImageView(getApplicationContext());
			pageLocation.setId(i);
			if (i == 0) {
				pageLocation.setImageResource(R.drawable.page_indicate_on);
				pageLocation.setMinimumWidth(20);
			} else {
				pageLocation.setImageResource(R.drawable.page_indicate_off);
				pageLocation.setMinimumWidth(20);
			}
			((LinearLayout) findViewById(R.id.NowPageLayout)).addView(
					pageLocation, createParam(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			TimelineBase timelineBase = Soicha.self.timelines.get(i);
			// Loads up to 20 cached rows per Home, Mentions, DM or List page so content shows
			// before any network reload. Other page types get nothing here.
			ArrayList<TimelineElement> elements = null;
			switch (timelineBase.type) {
			case TimelineFactory.TYPE_HOME:
				HomeDao homeDao = new HomeDao(getApplicationContext());
				elements = homeDao.getHomeTimelineElements(
						Soicha.self.account.account_id, 20);
				break;
			case TimelineFactory.TYPE_MENTIONS:
				MentionsDao mentionsDao = new MentionsDao(
						getApplicationContext());
				elements = mentionsDao.getMentionsTimelines(
						Soicha.self.account.account_id, 20);
				break;
			case TimelineFactory.TYPE_DIRECT:
				DirectMessageDao directMessageDao = new DirectMessageDao(
						getApplicationContext());
				elements = directMessageDao.getDirectMessageTimeline(
						Soicha.self.account, 20);
				break;
			case TimelineFactory.TYPE_LIST:
				ListsDao listsDao = new ListsDao(getApplicationContext());
				elements = listsDao.getListsTimelineElements(
						Soicha.self.account.account_id, timelineBase.title, 20);
				break;
			default:
				break;
			}

			// A page is resumed only when rows exist, so an empty page keeps its state.
			if (elements != null && elements.size() != 0) {
				Soicha.self.timelines.get(i).resumeTimeline(timelineBase,
						elements);
			}

		}

		Soicha.self.currentTimeline.resumeAvater();

		// Extras carry "timeline_no" from a widget. The modulo keeps it in range; with 5 pages, 7
		// gives page 2. If the key is missing, getInt gives 0.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			int pageNo = extras.getInt("timeline_no");
			int nextIndex = pageNo % Soicha.self.timelines.size();
			this.exitRight.setAnimationListener(new SwipeExitAnimationListener(
					Soicha.self.currentTimelineIndex));
			timelineViews.get(Soicha.self.currentTimelineIndex).startAnimation(this.exitRight);
			this.enterRight.setAnimationListener(new SwipeEnterAnimationListener(
					nextIndex));
			timelineViews.get(nextIndex).startAnimation(this.enterRight);
			// タイムライン名表示変更
			changePageLocation(nextIndex);
			// タイムラインプロセス切り替え
			selectNewTimeline(nextIndex);

			Log.d("Soicha", "getBoolean(widget) is "
					+ extras.getBoolean("widget"));
			// A widget launch reloads once per instance, and only when the account's widget reload
			// setting is on.
			if (extras.getBoolean("widget") && isFirstWidget) {
				SoichaConfig config = new SoichaConfig();
				if (config.getWidgetReloadCheck(Soicha.self.account.userid)) {
					Soicha.self.currentTimeline.updateTimeLineNew(this,
							Soicha.self.currentTimelineIndex);
					isFirstWidget = false;
				}
			}

		} else {
			selectNewTimeline(Soicha.self.currentTimelineIndex);
		}

		// Facebook pages have no database cache, so they are reloaded at once.
		if (Soicha.self.account.facebook != null) {
			timelineReload();
		}

		// Discards the cached page-jump dialog so the next showDialog lists the current titles.
		removeDialog(PAGE_JUMP);
		onCreateDialog(PAGE_JUMP);

		if (timelineHeaderStyle == 0) {
			((LinearLayout) findViewById(R.id.NowPageLayout))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TimelineNameAdd))
					.setVisibility(View.VISIBLE);
		} else {
			((LinearLayout) findViewById(R.id.NowPageLayout))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.TimelineNameAdd))
					.setVisibility(View.GONE);
		}

		((LinearLayout) findViewById(R.id.TimelineHeader))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Soicha.self.currentTimeline.timelineTop();
					}
				});

		((LinearLayout) findViewById(R.id.TimelineTweetArea))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						timelineTweet();
					}
				});

		((LinearLayout) findViewById(R.id.ReloadArea))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// During a reload, a tap cancels the task of every page in taskPageList,
						// resets the reload state and restores the reload icon. Otherwise it
						// starts timelineReload, unless auto reload is running.
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						if (Soicha.self.pageReloadFlag) {
							for (int hoge: Soicha.self.taskPageList) {
								Soicha.self.timelines.get(hoge).calcelTask();
							}
							Soicha.self.pageReloadFlag = false;
							Soicha.self.pageReloadType = 0;
							Soicha.self.taskPageList.clear();
							((ImageView) findViewById(R.id.Reload))
									.setImageResource(R.drawable.reload);
						} else {
							if (!Soicha.self.isReloading) {
								((ImageView) findViewById(R.id.Reload))
										.setImageResource(R.drawable.close_center);
								timelineReload();
							}
						}
					}
				});

		((LinearLayout) findViewById(R.id.PageJumpArea))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();
						showDialog(PAGE_JUMP);
					}
				});

		((LinearLayout) findViewById(R.id.MentionDmButtonArea))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Soicha.self.currentTimeline != null)
							Soicha.self.currentTimeline.stopScrolling();

						// With both pages present, a tap cycles: from another page to mentions,
						// from mentions to DM, from DM to mentions, and the icon shows the next
						// target. With only one of them, or the Facebook notification page, the
						// tap jumps there and disables the button, and setMentionDMPageNo enables
						// it again once another page is shown.
						if (mentionPageNo != null && dmPageNo != null) {
							if (Soicha.self.currentTimelineIndex != mentionPageNo
									&& Soicha.self.currentTimelineIndex != dmPageNo) {
								moveTimeline(mentionPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.dm_tl);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(ENABLE_ALPHA_VALUE);
							} else if (Soicha.self.currentTimelineIndex == mentionPageNo) {
								moveTimeline(dmPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.mention_tl);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(ENABLE_ALPHA_VALUE);
							} else if (Soicha.self.currentTimelineIndex == dmPageNo) {
								moveTimeline(mentionPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.dm_tl);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(ENABLE_ALPHA_VALUE);
							}
						} else if (mentionPageNo != null && dmPageNo == null) {
							if (Soicha.self.currentTimelineIndex != mentionPageNo) {
								moveTimeline(mentionPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.dm_tl);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(DISABLE_ALPHA_VALUE);
								((LinearLayout) findViewById(R.id.MentionDmButtonArea))
										.setClickable(false);
							}

						} else if (mentionPageNo == null && dmPageNo != null) {
							if (Soicha.self.currentTimelineIndex != dmPageNo) {
								moveTimeline(dmPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.mention_tl);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(DISABLE_ALPHA_VALUE);
								((LinearLayout) findViewById(R.id.MentionDmButtonArea))
										.setClickable(false);
							}
						} else if (notifyPageNo != null) {
							if (Soicha.self.currentTimelineIndex != notifyPageNo) {
								moveTimeline(notifyPageNo);

								((ImageView) findViewById(R.id.MentionDmButton))
										.setImageResource(R.drawable.fb_notification);
								((ImageView) findViewById(R.id.MentionDmButton))
										.setAlpha(DISABLE_ALPHA_VALUE);
								((LinearLayout) findViewById(R.id.MentionDmButtonArea))
										.setClickable(false);
							}
						}
					}
				});

		// Sets the mention/DM button state for the start page.
		setMentionDMPageNo();

		Message message = new Message();
		message.what = MESSAGE_AUTO;
		// After a first account setup (accountSettingFlg, set by the ACCOUNT result), easy setup
		// opens with the last page index. Example: 3 pages passes 2. alreadyInit is left unchanged
		// on this path.
		if (accountSettingFlg && !Soicha.self.isTranfered) {
			Intent easySetupIntent = new Intent(getApplication(),
					PageEasySetupActivity.class);
			easySetupIntent.putExtra("page_max_disp_no",
					Soicha.self.timelines.size() - 1);

			startActivityForResult(easySetupIntent, PAGE_EASY_SETUP);

			accountSettingFlg = false;
		} else {
			// アカウント設定不要の場合は即初期化完了
			alreadyInit = true;
		}
	}

	/**
	 * ScreenName設定
	 */
	public void resetScreenName() {

		// Called from loadProcess callbacks and activity results, so it does nothing while
		// finishing.
		if (this.isFinishing()) {
			return;
		}

		TextView nameTextView = (TextView) findViewById(R.id.TimelineNameAdd);

		// Twitter shows "@" plus the login name, Facebook the plain name. With neither client, the
		// text is left as it was.
		if (Soicha.self.account != null && nameTextView != null) {
			if (Soicha.self.account.twitter != null) {
				nameTextView.setText("@" + Soicha.self.account.loginname);
			} else if (Soicha.self.account.facebook != null) {
				nameTextView.setText(Soicha.self.account.loginname);
			}
		}
	}

	/**
	 * A pending multi-reply sends its collected intent to the post screen and leaves multi-reply
	 * mode. Otherwise the DM page opens the direct-message screen under DIRECT_MESSAGE, and every
	 * other page opens the post screen under POST.
	 */
	public void timelineTweet() {

		if (multiReplyUtil.multiReplyExecFlg) {
			Intent i = multiReplyUtil
					.getExecIntent(getApplicationContext());
			startActivityForResult(i, POST);
			multiReplyUtil.changeMultiReplyMode(false, null);

		} else {
			// タイムライン種別に応じた投稿画面
			if (Soicha.self.currentTimeline.type == TimelineFactory.TYPE_FACEBOOK_NEWS_FEED
					|| Soicha.self.currentTimeline.type == TimelineFactory.TYPE_FACEBOOK_WALL) {
				startActivityForResult(new Intent(getApplicationContext(),
						PostTweetActivity.class), POST);
			} else if (Soicha.self.currentTimeline.type == TimelineFactory.TYPE_DIRECT) {
				startActivityForResult(new Intent(getApplicationContext(),
						PostDirectMessageActivity.class), DIRECT_MESSAGE);
			} else {
				startActivityForResult(new Intent(getApplicationContext(),
						PostTweetActivity.class), POST);
			}
		}

	}

	/**
	 * Reloads the current page and records the state the reload button uses to cancel:
	 * pageReloadFlag, the last started type, and each started page in taskPageList. A Facebook
	 * page refreshes every Facebook feed and notification page. A Home, Mentions or DM page also
	 * reloads the other types among them when the account's per-type setting allows it.
	 */
	public void timelineReload() {

		int currentTimelineType = Soicha.self.currentTimeline.type;
		if (currentTimelineType == TimelineFactory.TYPE_FACEBOOK_NEWS_FEED
				|| currentTimelineType == TimelineFactory.TYPE_FACEBOOK_WALL) {
			Soicha.self.pageReloadFlag = true;
			Soicha.self.pageReloadType = currentTimelineType;
			Soicha.self.taskPageList.add(Soicha.self.currentTimelineIndex);

			for (int i = 0; i < Soicha.self.timelines.size(); i++) {
				TimelineBase timelineBase = Soicha.self.timelines.get(i);
				if (timelineBase instanceof FacebookFeedImpl) {
					((FacebookFeedImpl) timelineBase).updateTimeLineReflesh(
							this, i);

					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);

				} else if (timelineBase instanceof FacebookNotificationImpl) {
					((FacebookNotificationImpl) timelineBase).updateTimeLineReflesh(
							this, i);

					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);

				} 
			}
			return;
		}

		Soicha.self.currentTimeline.updateTimeLine(this,
				Soicha.self.currentTimelineIndex);

		Soicha.self.pageReloadFlag = true;
		Soicha.self.pageReloadType = currentTimelineType;
		Soicha.self.taskPageList.add(Soicha.self.currentTimelineIndex);

		// List and other page types reload only themselves.
		if (currentTimelineType == TimelineFactory.TYPE_HOME
				|| currentTimelineType == TimelineFactory.TYPE_MENTIONS
				|| currentTimelineType == TimelineFactory.TYPE_DIRECT) {
			SoichaConfig soichaConfig = new SoichaConfig();
			for (int i = 0; i < Soicha.self.timelines.size(); i++) {
				TimelineBase timelineBase = Soicha.self.timelines.get(i);
				// Pages of the current type are skipped, including the current page itself, which
				// was started above.
				if (timelineBase.type == currentTimelineType) {
					continue;
				}
				switch (timelineBase.type) {
				case TimelineFactory.TYPE_HOME:
					if (soichaConfig
							.getUpdateTimelinesHome(Soicha.self.account.userid)) {
						timelineBase.updateTimeLine(this, i);
						Soicha.self.pageReloadType = timelineBase.type;
						Soicha.self.taskPageList.add(i);
					}
					break;

				case TimelineFactory.TYPE_MENTIONS:
					if (soichaConfig
							.getUpdateTimelinesMentions(Soicha.self.account.userid)) {
						timelineBase.updateTimeLine(this, i);
						Soicha.self.pageReloadType = timelineBase.type;
						Soicha.self.taskPageList.add(i);
					}
					break;

				case TimelineFactory.TYPE_DIRECT:
					if (soichaConfig
							.getUpdateTimelinesDM(Soicha.self.account.userid)) {
						timelineBase.updateTimeLine(this, i);
						Soicha.self.pageReloadType = timelineBase.type;
						Soicha.self.taskPageList.add(i);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Like timelineReload, but after posting the other Home and DM pages reload without checking
	 * the per-type settings, and Mentions pages are not reloaded.
	 */
	public void timelineReloadAfterTweet() {

		int currentTimelineType = Soicha.self.currentTimeline.type;
		if (currentTimelineType == TimelineFactory.TYPE_FACEBOOK_NEWS_FEED
				|| currentTimelineType == TimelineFactory.TYPE_FACEBOOK_WALL) {
			Soicha.self.pageReloadFlag = true;
			Soicha.self.pageReloadType = currentTimelineType;
			Soicha.self.taskPageList.add(Soicha.self.currentTimelineIndex);

			for (int i = 0; i < Soicha.self.timelines.size(); i++) {
				TimelineBase timelineBase = Soicha.self.timelines.get(i);
				if (timelineBase instanceof FacebookFeedImpl) {
					((FacebookFeedImpl) timelineBase).updateTimeLineReflesh(
							this, i);

					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);

				} else if (timelineBase instanceof FacebookNotificationImpl) {
					((FacebookNotificationImpl) timelineBase).updateTimeLineReflesh(
							this, i);

					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);

				} 
			}
			return;
		}

		Soicha.self.currentTimeline.updateTimeLine(this,
				Soicha.self.currentTimelineIndex);

		Soicha.self.pageReloadFlag = true;
		Soicha.self.pageReloadType = currentTimelineType;
		Soicha.self.taskPageList.add(Soicha.self.currentTimelineIndex);

		if (currentTimelineType == TimelineFactory.TYPE_HOME
				|| currentTimelineType == TimelineFactory.TYPE_MENTIONS
				|| currentTimelineType == TimelineFactory.TYPE_DIRECT) {
			for (int i = 0; i < Soicha.self.timelines.size(); i++) {
				TimelineBase timelineBase = Soicha.self.timelines.get(i);
				if (timelineBase.type == currentTimelineType) {
					continue;
				}
				switch (timelineBase.type) {
				case TimelineFactory.TYPE_HOME:
					timelineBase.updateTimeLine(this, i);
					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);
					break;

				case TimelineFactory.TYPE_DIRECT:
					timelineBase.updateTimeLine(this, i);
					Soicha.self.pageReloadType = timelineBase.type;
					Soicha.self.taskPageList.add(i);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * プルダウンリストのため、トリガ
	 */
	private void timelinePullNew() {
		// Pull-to-refresh fetches newer items only when the page is not already fetching them and
		// is not empty. The flag is set before the fetch starts and is not cleared in this class.
		boolean flag = Soicha.self.currentTimeline.timelineNewFlg;
		int elementCount = Soicha.self.currentTimeline.getElementCount();
		if (!flag && elementCount != 0) {
			Log.d("Soicha", "getElementCount:"
					+ Soicha.self.currentTimeline.getElementCount());
			Soicha.self.currentTimeline.timelineNewFlg = true;
			Soicha.self.currentTimeline.updateTimeLineNew(this,
					Soicha.self.currentTimelineIndex);
		}
	}

	private void timelineMyProfile() {
		Intent in = new Intent(getApplicationContext(),
				ProfileDetailActivity.class);
		in.putExtra("userId", Soicha.self.account.userid);
		startActivityForResult(in, PROFILE_DETAIL);
	}

	private void timelinePageSetUp() {
		startActivityForResult(new Intent(getApplicationContext(),
				PageSetupActivity.class), PAGE_SETUP);
	}

	/**
	 * Builds dialogs on request. PAGE_MOVE maps items 0, 1 and 2 to top, newest and bottom, and
	 * ignores taps during a reload. PAGE_JUMP lists the pages plus one extra last item for page
	 * editing; with 3 pages, items 0 to 2 jump and item 3 opens setup. SEARCH_SELECT chooses
	 * between tweet and user search.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case PAGE_MOVE:
			dialog = new AlertDialog.Builder(this).setTitle("ページ内移動")
					.setItems(R.array.page_move, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (Soicha.self.isReloading) {
								return;
							}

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
			break;
		case PAGE_JUMP:

			int listLength = Soicha.self.timelines.size();

			CharSequence[] test = new CharSequence[listLength + 1];
			for (int i = 0; i < listLength; i++) {
				// List pages are shown with the localized lists label as a prefix, matching the
				// header title.
				if (Soicha.self.timelines.get(i).type == TimelineFactory.TYPE_LIST) {
					test[i] = getString(R.string.tmlin_title_lists) + ":"
							+ Soicha.self.timelines.get(i).title;
				} else {
					test[i] = Soicha.self.timelines.get(i).title;
				}
			}

			test[listLength] = getString(R.string.tmlin_popup_page_edit_text);

			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.tmlin_popup_page_jump_title))
					.setSingleChoiceItems(test, Soicha.self.currentTimelineIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The extra last item has index timelines.size(), so any other
									// index is a page to jump to.
									if (which != Soicha.self.timelines.size()) {
										moveTimeline(which);
										dialog.cancel();
									} else {

										// Activity開始前に自動更新のスキップフラグを立てておく
										Soicha.self.skipAutoReload = true;

										timelinePageSetUp();
										dialog.cancel();
									}
								}
							}).create();
			break;
		case PROGRESS_LOAD:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getText(R.string.reading));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		case SEARCH_SELECT:

			final CharSequence[] searchGenre = new CharSequence[2];
			searchGenre[0] = getString(R.string.tmlin_popup_search_timeline_text);
			searchGenre[1] = getString(R.string.tmlin_popup_search_user_text);

			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.tmlin_popup_search_title))
					.setSingleChoiceItems(searchGenre, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// With two choices the modulo always gives 0 or 1; 0 is tweet
									// search and 1 is user search.
									int nextIndex = which % searchGenre.length;
									if (nextIndex == 0) {
										startActivity(new Intent(
												getApplicationContext(),
												SearchMainActivity.class));
										dialog.cancel();
									} else {
										startActivity(new Intent(
												getApplicationContext(),
												UserSearchMainActivity.class));
										dialog.cancel();
									}
								}
							}).create();
			break;
		}
		return dialog;
	}

	// onStartでの自動更新処理
	private Runnable setAutoReloadService = new Runnable() {

		// A field of this one shared Runnable, so once set it stays true, and later runs keep the
		// repeatTime already computed.
		private boolean isGetTime = false;

		// Runs on its own thread started by onStart or onResume. synchronized on the Runnable
		// keeps two such threads from starting the service together.
		public synchronized void run() {
			// Retries until the config read succeeds.
			while (!isGetTime) {
				try {
					// SoichaConfig上の値は現在分指定されているので
					// Milisec変換
					repeatTime = (new SoichaConfig().getAutoLoadTweetInterval()) * 60000;
					isGetTime = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// An interval of 0 turns auto reload off, so nothing is started.
			if (repeatTime > 0) {

				// Starts at most once per instance, and not while a child screen asked to skip it.
				// In that case the skip flag is cleared instead. Registering the receiver before
				// starting the service means no timer broadcast is missed.
				if (isAutoReloadStart == false && !Soicha.self.skipAutoReload) {
					Log.d("SoiService", "Handle Call!!");

					if (autoServiceIntent == null) {
						autoServiceIntent = new Intent(getApplicationContext(),
								SoichaAutoUpdateService.class);
					}
					autoServiceIntent.setAction(ACTION_EXECUTE);
					IntentFilter filter = new IntentFilter(
							"Soicha AutoReload Timer Service");
					registerReceiver(receiver, filter);
					startService(autoServiceIntent);
					bindService(autoServiceIntent, serviceConnection,
							BIND_AUTO_CREATE);
					isAutoReloadStart = true;
					Soicha.self.isAutoReload = true;
				} else {
					Soicha.self.skipAutoReload = false;
				}
			}
		}
	};

	/**
	 * Keeps the bound service instance. A non-null value means there is a binding to release.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			autoUpdateService = ((SoichaAutoUpdateService.SoichaAutoUpdateBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			autoUpdateService = null;
		}
	};

	/**
	 * Shows any saved bug report, starts the service thread if auto reload is not running in this
	 * process, and after a configuration visit stops the service when the interval became 0.
	 * Finally it clears the skip flag so the next start may run the service.
	 */
	@Override
	public void onStart() {
		Log.d("SoiService", "onStart Call");
		super.onStart();
		SoichaUncaughtExceptionHandler.showBugReportDialogIfExist(this);

		SoichaConfig sConf = new SoichaConfig();
		boolean isGetTime = false;

		Log.d("SoiService",
				"OnStart:isAutoReloadStart is " + Soicha.self.isAutoReload);

		if (!Soicha.self.isAutoReload) {
			Thread t = new Thread(null, setAutoReloadService,
					"AlarmService_Service");
			t.start();
		}

		if (isCallConfigration) {
			while (!isGetTime) {
				try {
					// SoichaConfig上の値は現在分指定されているので
					// Milisec変換
					repeatTime = (sConf.getAutoLoadTweetInterval()) * 60000;
					isGetTime = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Stopping clears the Home, Mentions and DM since-ids along with the running flags.
			if (sConf != null && repeatTime == 0 && Soicha.self.isAutoReload) {
				Log.d("SoiService", "OnUnbind call");
				if (autoUpdateService != null) {
					unbindService(serviceConnection);
				}
				isAutoReloadStart = false;
				try {
					unregisterReceiver(receiver);
					stopService(autoServiceIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Soicha.self.homeSinceId = 0;
				Soicha.self.mentionSinceId = 0;
				Soicha.self.directSinceId = 0;
				Soicha.self.isAutoReload = false;
			}
		}

		if (Soicha.self.skipAutoReload) {
			Soicha.self.skipAutoReload = false;
		}

	}

	/**
	 * Reconciles settings changed elsewhere. A lost account reloads, and a data wipe or transfer
	 * ends the process. Switching to Pro, or changing the element style or SSL setting, rebuilds
	 * the views and reloads. The function list refreshes after a day, added pages get views, and a
	 * new reload interval starts or stops the service. super.onResume is called last.
	 */
	@Override
	protected void onResume() {
		Log.d("SoiService", "onResume Call");
		SharedPreferences settings;
		SoichaConfig config = new SoichaConfig();

		settings = Soicha.self.getSharedPreferences("userinfo", MODE_PRIVATE);
		String atp = settings.getString("AccessTokenPublic", "");
		String ats = settings.getString("AccessTokenSecret", "");

		// アカウントが失われていれば再読込
		if (!atp.equals("") && !ats.equals("")
				&& Soicha.self.account == null && alreadyInit == true) {

			// GridLayout上のView全削除
			FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
			// Any rebuild first empties the frame and the view list, so initProcess can add views
			// again index by index.
			gl_remove.removeAllViews();
			// removeAll with the list itself empties it.
			timelineViews.removeAll(timelineViews);
			// Viewリスト削除

			loadProcess(TIMELINE_TYPE_TWITTER);
			Toast.makeText(getApplicationContext(), R.string.tmlin_error_account,
					Toast.LENGTH_LONG).show();

		}

		settings.getBoolean("facebookLogin", false);

		if (Soicha.self.isAllDelData) {

			Soicha.self.isAllDelData = false;
			// プロセス終了

			android.os.Process.killProcess(android.os.Process.myPid());

		}

		// Proユーザ切り替え
		if (SoichaUtil.checkSoichaPro(getApplicationContext())) {
			// The Pro check turns ads off and rebuilds every page.
			Soicha.self.setShowAd(false);
			// GridLayout上のView全削除
			FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
			gl_remove.removeAllViews();
			timelineViews.removeAll(timelineViews);
			// Viewリスト削除
			loadProcess(TIMELINE_TYPE_TWITTER);
		}

		// FunctionListUpdater
		if (SoichaUtil.isNotEmpty(config.getSoichaToken())
				&& config.getSoichaFuncUpdateDate() != 0) {
			// The function list is fetched again if the clock went backwards or at least 86400000
			// ms (one day) passed. Example: checked at 10:00 yesterday and now 10:00 today gives
			// exactly 86400000, so it refreshes.
			Calendar nowTime = Calendar.getInstance();
			boolean beforePro = SoichaUtil.isSoichaPro();
			long tmpTime = nowTime.getTimeInMillis();
			long checkedTime = config.getSoichaFuncUpdateDate();
			if ((tmpTime - checkedTime) < 0) {
				SoichaUtil.getFuncList(config.getSoichaToken());
			} else if ((tmpTime - checkedTime) >= 86400000) {
				SoichaUtil.getFuncList(config.getSoichaToken());
			}
			// If Pro was gained during this refresh, each page resizes its ad area.
			if (SoichaUtil.isSoichaPro() && !beforePro) {
				for (int adcnt = 0; adcnt < Soicha.self.timelines.size(); adcnt++) {
					TimelineBase base = Soicha.self.timelines.get(adcnt);
					base.resizeTimelineAd(this);
				}
			}
		} else if (SoichaUtil.isNotEmpty(config.getSoichaToken()) 
				&& config.getSoichaFuncUpdateDate() == 0) {
			SoichaUtil.getFuncList(config.getSoichaToken());
			Calendar cNow = Calendar.getInstance();
			long tmpTime = cNow.getTimeInMillis();
		} else if (!SoichaUtil.isNotEmpty(config.getSoichaToken())) {
			Calendar cNow = Calendar.getInstance();
			long tmpTime = cNow.getTimeInMillis();
		}

		MultiReplyUtil.multiReplyEnableFlg = true;

		// Pages added elsewhere get views only for the last addPageCnt timelines. Example: 5 pages
		// with addPageCnt 2 builds pages 3 and 4, with their indicators off.
		if (Soicha.self.isTimelineAdd) {

			int cnt = Soicha.self.timelines.size();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout gl = (FrameLayout) findViewById(R.id.timelineFrame);

			for (int x = 0; x < cnt; x++) {
				if (x >= cnt - Soicha.self.addPageCnt) {
					int i = (x == Soicha.self.currentTimelineIndex) ? View.VISIBLE
							: View.GONE;

					TimelineFactory.makeTimelineListView(this, inflater, gl,
							timelineViews, Soicha.self.timelines.get(x), i);

					ImageView pageLocation = new ImageView(
							getApplicationContext());
					pageLocation.setId(x);
					pageLocation.setImageResource(R.drawable.page_indicate_off);
					pageLocation.setMinimumWidth(20);
					((LinearLayout) findViewById(R.id.NowPageLayout)).addView(
							pageLocation, createParam(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}

			Soicha.self.isTimelineAdd = false;
			Soicha.self.addPageCnt = 0;

			setMentionDMPageNo();

			removeDialog(PAGE_JUMP);
			onCreateDialog(PAGE_JUMP);
		}

		// Timelineヘッダーのスタイル変更
		if (Soicha.self.account != null
				&& this.timelineHeaderStyle != new SoichaConfig()
						.getTimelineHeaderStyle().intValue()) {

			// Header style is reapplied only when the cached value differs from the config.
			timelineHeaderStyle = new SoichaConfig().getTimelineHeaderStyle();

			if (timelineHeaderStyle == 0) {
				((LinearLayout) findViewById(R.id.NowPageLayout))
						.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.TimelineNameAdd))
						.setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) findViewById(R.id.NowPageLayout))
						.setVisibility(View.GONE);
				((TextView) findViewById(R.id.TimelineNameAdd))
						.setVisibility(View.GONE);
			}
		}

		// A changed element style rebuilds all views, and only for Twitter accounts.
		if (Soicha.self.account != null
				&& Soicha.self.account.twitter != null
				&& this.timelineStyle != new SoichaConfig()
						.getTimelineElementStyle().intValue()) {
			this.timelineStyle = new SoichaConfig().getTimelineElementStyle();

			// GridLayout上のView全削除
			FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
			gl_remove.removeAllViews();
			timelineViews.removeAll(timelineViews);
			// Viewリスト削除

			loadProcess(TIMELINE_TYPE_TWITTER);
		}

		// After a data transfer the process is killed, so everything is rebuilt on the next start.
		if (Soicha.self.isTranfered) {
			// GridLayout上のView全削除
			FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
			gl_remove.removeAllViews();
			timelineViews.removeAll(timelineViews);
			// Viewリスト削除

			Soicha.self.isTranfered = false;

			android.os.Process.killProcess(android.os.Process.myPid());

		}

		for (int i = 0; i < Soicha.self.timelines.size(); i++) {
			Soicha.self.timelines.get(i).refrectSettingTimeline();
		}

		if (Soicha.self.widgetMailCall && Soicha.self.account != null) {
			Soicha.self.widgetMailCall = false;
			tacitIntentPostTweet();
		}

		// Handle Interval Time isCall
		if (isCallConfigration) {
			// Compared with the interval before the configuration screen. A positive value reruns
			// the start thread, and 0 stops the receiver, binding and service. The flag stays set
			// while the value is unchanged.
			int newReloadTime = config.getAutoLoadTweetInterval();
			if (newReloadTime != beforeReloadTime) {
				if (newReloadTime > 0) {
					Thread t = new Thread(null, setAutoReloadService,
							"AlarmService_Service");
					t.start();
				} else {
					if (Soicha.self.isAutoReload) {
						try {
							unregisterReceiver(receiver);
							if (autoUpdateService != null) {
								unbindService(serviceConnection);
							}
							stopService(autoServiceIntent);
						} catch (Exception e) {

						}
						Soicha.self.homeSinceId = 0;
						Soicha.self.mentionSinceId = 0;
						Soicha.self.directSinceId = 0;
						isAutoReloadStart = false;
						Soicha.self.isAutoReload = false;
					}
				}
				isCallConfigration = false;
			}
		}

		// SSL通信切り替え対応
		if (Soicha.self.account != null && Soicha.self.account.twitter != null) {
			// Nulling the current timeline and shared accounts makes loadProcess rebuild every
			// account from the database with the new setting.
			if (this.sslFlg != config.getSslUse()) {
				this.sslFlg = config.getSslUse();
				// Account選択状態リセット
				FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
				gl_remove.removeAllViews();
				timelineViews.removeAll(timelineViews);
				Soicha.self.currentTimeline = null;
				Soicha.self.accounts = null;
				loadProcess(TIMELINE_TYPE_TWITTER);
			}
		}
		// 切り替え後強制更新
		if (new SoichaConfig().getChangePageReload()) {
			// When reload on page change is set, an empty non-Facebook current page is fetched,
			// but only if views exist.
			if (Soicha.self.currentTimeline != null && !timelineViews.isEmpty()
					&& Soicha.self.currentTimeline.getElementCount() == 0
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_NEWS_FEED
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_NOTIFY
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_WALL
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_WALL_USER) {
				Soicha.self.currentTimeline.updateTimeLine(this,
						Soicha.self.currentTimelineIndex);
			}
		}

		super.onResume();
	}

	/**
	 * Inflates the layout itself so the root ViewGroup passes through setContentView(View) and is
	 * recorded for onDestroy.
	 */
	@Override
	public void setContentView(int layoutResID) {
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {

		Log.d("SoiService", "TimelineActivity onDestroy Call");

		// The receiver is unregistered and the service unbound here; stopService is not called.
		if (isAutoReloadStart) {
			try {
				unbindService(serviceConnection);
			} catch (Exception e) {
			}
			isAutoReloadStart = false;
		}
		if (Soicha.self.isAutoReload) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			Soicha.self.isAutoReload = false;
		}

		super.onDestroy();

		// Runs after super.onDestroy. Drawables are nulled across the recorded tree, then the main
		// containers are emptied so their children can be freed.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;

		FrameLayout timelineFrame = (FrameLayout) findViewById(R.id.timelineFrame);
		if (timelineFrame != null) {
			timelineFrame.removeAllViews();
		}

		LinearLayout timelineHeader = (LinearLayout) findViewById(R.id.TimelineHeader);
		if (timelineHeader != null) {
			timelineHeader.removeAllViews();
		}

		LinearLayout timelineReplyLinearLayout = (LinearLayout) findViewById(R.id.TimelineReplyLinearLayout);
		if (timelineReplyLinearLayout != null) {
			timelineReplyLinearLayout.removeAllViews();
		}

		LinearLayout mainframeFooterBorderLine = (LinearLayout) findViewById(R.id.mainframe_footer_border_line);
		if (mainframeFooterBorderLine != null) {
			mainframeFooterBorderLine.removeAllViews();
		}

		LinearLayout footerButtonLayout = (LinearLayout) findViewById(R.id.FooterButtonLayout);
		if (footerButtonLayout != null) {
			footerButtonLayout.removeAllViews();
		}

		LinearLayout timelineFooter = (LinearLayout) findViewById(R.id.TimelineFooter);
		if (timelineFooter != null) {
			timelineFooter.removeAllViews();
		}

		LinearLayout timelineFooterTop = (LinearLayout) findViewById(R.id.TimelineFooterTop);
		if (timelineFooterTop != null) {
			timelineFooterTop.removeAllViews();
		}

		timelineViews.removeAll(timelineViews);
		LimitedAsyncTask.shutdown();

		if (!SoichaUtil.isSoichaPro()) {
			AdstirTerminate.init(this);
		}
		System.gc();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		Soicha appBean = Soicha.self;
		if (appBean != null && gesture != null) {
			ArrayList<Prediction> predictions = appBean.mGestureLibrary
					.recognize(gesture);
			if (predictions.size() > 0 && predictions.get(0).score > 1.5) {
				String action = predictions.get(0).name;
				if ("move_right".equals(action)) {
					swipeTimelinePrevious();
				} else if ("move_left".equals(action)) {
					swipeTimelineNext();
				}
			}
		}
	}

	/**
	 * Search opens the search chooser for Twitter accounts only, and consumes the key with result
	 * false. Back cancels a pending multi-reply instead of leaving. Every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (Soicha.self.account != null
					&& Soicha.self.account.twitter != null) {
				showDialog(SEARCH_SELECT);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (multiReplyUtil != null && multiReplyUtil.multiReplyExecFlg) {
				multiReplyCancel();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}

	/**
	 * After Soicha.selectTimeline, currentTimeline is already the new page, so the title,
	 * onPauseTimeline and the empty-page reload all act on it. Facebook pages are never reloaded
	 * here.
	 */
	private void selectNewTimeline(int newIndex) {
		Log.d("Soicha", "Change TL " + Soicha.self.currentTimelineIndex + " -> "
				+ newIndex);

		Soicha.selectTimeline(newIndex);

		if (Soicha.self.currentTimeline.type == TimelineFactory.TYPE_LIST) {
			((TextView) findViewById(R.id.TimelineName))
					.setText(getString(R.string.tmlin_title_lists) + ":"
							+ Soicha.self.currentTimeline.title);
		} else {
			((TextView) findViewById(R.id.TimelineName))
					.setText(Soicha.self.currentTimeline.title);
		}

		Soicha.self.currentTimeline.onPauseTimeline();
		if (new SoichaConfig().getChangePageReload()) {
			if (Soicha.self.currentTimeline.getElementCount() == 0
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_NEWS_FEED
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_NOTIFY
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_WALL
					&& Soicha.self.currentTimeline.type != TimelineFactory.TYPE_FACEBOOK_WALL_USER) {
				Soicha.self.currentTimeline.updateTimeLine(this, newIndex);
			}
		}

	}

	/**
	 * Clears notifications and the drawing cache of the page being left, then wraps to the first
	 * page after the last. Example: page 3 of 4 goes to page 0.
	 */
	private void swipeTimelineNext() {
		Soicha.self.currentTimeline.clearNotification(
				getApplicationContext(), Soicha.self.currentTimeline.type);
		Soicha.self.currentTimeline.destroyDrawingCacheForTimelineView();

		int nextIndex = (Soicha.self.currentTimelineIndex + 1)
				% Soicha.self.timelines.size();

		this.exitLeft.setAnimationListener(new SwipeExitAnimationListener(
				Soicha.self.currentTimelineIndex));
		timelineViews.get(Soicha.self.currentTimelineIndex).startAnimation(
				this.exitLeft);
		this.enterLeft.setAnimationListener(new SwipeEnterAnimationListener(
				nextIndex));
		timelineViews.get(nextIndex).startAnimation(this.enterLeft);

		// フリック効果音切り替え
		flickSound();

		// タイムライン名表示変更
		changePageLocation(nextIndex);

		// タイムラインプロセス切り替え
		selectNewTimeline(nextIndex);

		// 移動先がDM、メンションタイムラインの場合の対処
		setMentionDMPageNo();
	}

	private void swipeTimelinePrevious() {
		Soicha.self.currentTimeline.clearNotification(
				getApplicationContext(), Soicha.self.currentTimeline.type);
		Soicha.self.currentTimeline.destroyDrawingCacheForTimelineView();

		// Adding the size before subtracting keeps the value positive. Example: page 0 of 4 gives
		// (0+4-1)%4 = 3.
		int nextIndex = (Soicha.self.currentTimelineIndex
				+ Soicha.self.timelines.size() - 1)
				% Soicha.self.timelines.size();
		this.exitRight.setAnimationListener(new SwipeExitAnimationListener(
				Soicha.self.currentTimelineIndex));
		timelineViews.get(Soicha.self.currentTimelineIndex).startAnimation(
				this.exitRight);
		this.enterRight.setAnimationListener(new SwipeEnterAnimationListener(
				nextIndex));
		timelineViews.get(nextIndex).startAnimation(this.enterRight);

		// フリック効果音切り替え
		flickSound();

		// タイムライン名表示変更
		changePageLocation(nextIndex);

		// タイムラインプロセス切り替え
		selectNewTimeline(nextIndex);

		// 移動先がDM、メンションタイムラインの場合の対処
		setMentionDMPageNo();
	}

	private void moveTimeline(int newIndex) {
		Soicha.self.currentTimeline.clearNotification(
				getApplicationContext(), Soicha.self.currentTimeline.type);
		Soicha.self.currentTimeline.destroyDrawingCacheForTimelineView();

		// The modulo keeps a page index in range; with 4 pages, 5 becomes 1.
		int nextIndex = newIndex % Soicha.self.timelines.size();

		this.exitRight.setAnimationListener(new SwipeExitAnimationListener(
				Soicha.self.currentTimelineIndex));
		timelineViews.get(Soicha.self.currentTimelineIndex).startAnimation(
				this.exitRight);
		this.enterRight.setAnimationListener(new SwipeEnterAnimationListener(
				nextIndex));
		timelineViews.get(nextIndex).startAnimation(this.enterRight);

		// フリック効果音切り替え
		flickSound();

		// タイムライン名表示変更
		changePageLocation(nextIndex);

		// プロセス切り替え
		selectNewTimeline(nextIndex);

		// 移動先がDM、メンションタイムラインの場合の対処
		setMentionDMPageNo();
	}

	/**
	 * Plays the first loaded sound at ring volume only when the account's sound setting is 0.
	 */
	private void flickSound() {

		float ringVol = SoichaUtil.ringVolume(this);
		SoichaConfig sconfig = new SoichaConfig();
		int sound_setting = sconfig
				.getSoundSetting(Soicha.self.account.userid);
		if (sound_setting == 0) {
			// サンプルサウンド再生
			Soicha.self.soundPool.play(Soicha.self.soundIds[0], ringVol,
					ringVol, 1, 0, 1.0f);

		}
	}

	/**
	 * Must run before selectNewTimeline, because it turns off the indicator at the old
	 * currentTimelineIndex. Indicators are found by id, and each id equals its page index.
	 */
	private void changePageLocation(int next) {

		((ImageView) findViewById(Soicha.self.currentTimelineIndex))
				.setImageResource(R.drawable.page_indicate_off);
		((ImageView) findViewById(next))
				.setImageResource(R.drawable.page_indicate_on);

	}

	/**
	 * メニュー アクション
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu items are inflated once; onPrepareOptionsMenu sets their visibility each time
		// the menu opens.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.timeline, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stops list scrolling, and hides search and profile for Facebook accounts.
		if (Soicha.self.currentTimeline != null)
			Soicha.self.currentTimeline.stopScrolling();

		if (Soicha.self.account != null && Soicha.self.account.facebook != null) {
			menu.findItem(R.id.menuTimelineSearch).setVisible(false);
			menu.findItem(R.id.menuTimelineProfile).setVisible(false);
		} else {
			menu.findItem(R.id.menuTimelineSearch).setVisible(true);
			menu.findItem(R.id.menuTimelineProfile).setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * メニューアクションのアクションリスナー
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Every item sets the skip flag first so the screen it opens does not trigger a service
		// start. The configuration and menu items clear the flag again.
		super.onMenuItemSelected(featureId, item);

		// Activity開始前に自動更新のスキップフラグを立てておく
		Soicha.self.skipAutoReload = true;

		switch (item.getItemId()) {
		case R.id.menuTimelineSearch:
			showDialog(SEARCH_SELECT);
			break;
		case R.id.menuTimelineProfile:
			timelineMyProfile();
			break;
		case R.id.menuTimelineHelp:
			Intent intent = SoichaUtil
					.getUrlBrowsingIntent(getApplicationContext(),
							"http://www.manual-site.example/android/Manual/ja/");
			startActivity(intent);
			break;
		case R.id.menuTimelineConfig:
			// Keeps the interval before configuration so onResume can tell whether it changed.
			beforeReloadTime = new SoichaConfig().getAutoLoadTweetInterval();
			Log.d("SoiService", "beforeReloadTime is " + beforeReloadTime);
			Soicha.self.skipAutoReload = false;
			isCallConfigration = true;
			startActivity(new Intent(getApplicationContext(),
					ConfigurationActivity.class));
			break;
		case R.id.menuTimelineMenu:
			moveMenu();
			Soicha.self.isCancel = true;
			break;
		// Exit stops auto reload, clears the since-ids, and deletes regular files in the app data
		// directory and in its sub-subdirectories; entries deeper than that are only logged. It
		// then kills the process.
		case R.id.menuTimelineEnd:

			if (Soicha.self.isAutoReload) {
				Log.d("SoiService", "OnUnbind call");
				if (receiver != null) {
					try {
						unregisterReceiver(receiver);
					} catch (Exception e) {
					}
				}
				if (autoUpdateService != null) {
					unbindService(serviceConnection);
				}
				isAutoReloadStart = false;
				try {
					stopService(autoServiceIntent);
				} catch (Exception e) {
				}
				Soicha.self.isAutoReload = false;
			}

			Soicha.self.homeSinceId = 0;
			Soicha.self.mentionSinceId = 0;
			Soicha.self.directSinceId = 0;

			String cachePath = getApplicationContext().getApplicationInfo().dataDir;
			cachePath = cachePath + "";
			File cfile = new File(cachePath);
			File[] cFiles = cfile.listFiles();
			for (int del = 0; del < cFiles.length; del++) {
				File delFiles = cFiles[del];
				if (delFiles.isFile()) {
					delFiles.delete();
				} else if (delFiles.isDirectory()) {
					File[] delcFiles = delFiles.listFiles();
					for (int deldel = 0; deldel < delcFiles.length; deldel++) {
						File deldelFiles = delcFiles[deldel];
						if (deldelFiles.isFile()) {

						} else if (deldelFiles.isDirectory()) {
							File[] deldelcFiles = deldelFiles.listFiles();
							for (int deldeldel = 0; deldeldel < deldelcFiles.length; deldeldel++) {
								File deldeldelFiles = deldelcFiles[deldeldel];
								if (deldeldelFiles.isFile()) {
									deldeldelFiles.delete();
								} else {
									Log.d("SoiService", "oteage!!");
								}
							}
						}
					}
				}
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Stops auto reload and clears the since-ids before opening the menu screen. Its result under
	 * SOICHA_MENU rebuilds every page.
	 */
	private void moveMenu() {

		if (Soicha.self.isAutoReload) {
			Log.d("SoiService", "OnUnbind call");
			if (receiver != null) {
				try {
					unregisterReceiver(receiver);
				} catch (Exception e) {
				}
			}
			if (autoUpdateService != null) {
				unbindService(serviceConnection);
			}
			isAutoReloadStart = false;
			try {
				stopService(autoServiceIntent);
			} catch (Exception e) {
			}
			Soicha.self.isAutoReload = false;
		}

		Soicha.self.homeSinceId = 0;
		Soicha.self.mentionSinceId = 0;
		Soicha.self.directSinceId = 0;

		Soicha.self.skipAutoReload = false;
		startActivityForResult(new Intent(getApplicationContext(),
				SoichaMenuActivity.class), SOICHA_MENU);
	}

	/**
	 * Activity戻り
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// If the result asks for multi-reply mode, the mode is entered and the reload is skipped.
		// Otherwise the mode is cleared, and a successful post reloads when the account's
		// reload-after-tweet setting is on.
		case (POST):
			// マルチリプライモード
			if (intent != null && intent.getExtras() != null
					&& intent.getExtras().getBoolean("multi_reply_mode_flg_key")) {
				multiReplyUtil.changeMultiReplyMode(true, intent);
				break;
			}

			multiReplyUtil.changeMultiReplyMode(false, null);

			// 通常モード
			if (resultCode == RESULT_OK
					&& new SoichaConfig()
							.getReloadAfterTweet(Soicha.self.account.userid)) {

				((ImageView) findViewById(R.id.Reload))
						.setImageResource(R.drawable.close_center);
				timelineReloadAfterTweet();
			}

			break;
		case (DIRECT_MESSAGE):
			if (resultCode == RESULT_OK
					&& new SoichaConfig()
							.getReloadAfterTweet(Soicha.self.account.userid)) {

				((ImageView) findViewById(R.id.Reload))
						.setImageResource(R.drawable.close_center);
				timelineReloadAfterTweet();
			}
			break;
		// Returning from the menu rebuilds everything. The Facebook flag selects the Facebook
		// account, and the Twitter path clears isCancel.
		case (SOICHA_MENU): {

			// GridLayout上のView全削除
			FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
			gl_remove.removeAllViews();
			timelineViews.removeAll(timelineViews);
			// Viewリスト削除
			boolean facebookFlg = false;
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					facebookFlg = extras.getBoolean(FACEBOOK_TIMELINE_FLG_KEY);
				}
			}
			if (facebookFlg) {
				loadProcess(TIMELINE_TYPE_FACEBOOK);
			} else {
				Soicha.self.isCancel = false;
				loadProcess(TIMELINE_TYPE_TWITTER);
			}
			break;
		}
		// Returning from the account screen: the menu flag opens the menu; with saved tokens, a
		// first setup shows the notice, sets accountSettingFlg so initProcess opens easy setup,
		// and loads on OK; after a transfer it loads at once. With no tokens the activity
		// finishes.
		case (ACCOUNT): {
			SharedPreferences settings = Soicha.self.getSharedPreferences(
					"userinfo", MODE_PRIVATE);
			String atp = settings.getString("AccessTokenPublic", "");
			String ats = settings.getString("AccessTokenSecret", "");
			boolean moveMenuFlg = false;
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					moveMenuFlg = extras.getBoolean(ACCOUNT_MOVE_MENU_KEY);
				}
			}

			if (moveMenuFlg) {
				moveMenu();
			} else if (!atp.equals("") && !ats.equals("")) {
				if (!Soicha.self.isTranfered) {
					accountSettingFlg = true;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("Version1.1.4.6");
					String mesText;

					mesText = "・不具合の改修を行いました。\n";
					alertDialog.setMessage(mesText);
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.setCancelable(true);
					alertDialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadProcess(TIMELINE_TYPE_TWITTER);
								}
							});
					alertDialog.create();
					alertDialog.show();
				}
				if (Soicha.self.isTranfered) {
					Soicha.self.isTranfered = false;
					loadProcess(TIMELINE_TYPE_TWITTER);
				}
			} else {
				finish();
			}

			break;
		}
		case (TWEET_DETAIL):
		case (PROFILE_DETAIL):
			// A profile opened for a URL handoff ends this activity on return.
			if (tacitUserProfileFlg) {
				tacitUserProfileFlg = false;
				finish();
				break;
			}
			if (intent != null && intent.getExtras() != null
					&& intent.getExtras().getBoolean("multi_reply_mode_flg_key")) {
				multiReplyUtil.changeMultiReplyMode(true, intent);
			} else {
				multiReplyUtil.changeMultiReplyMode(false, null);

				if (Soicha.self.isTweeted) {
					Soicha.self.isTweeted = false;
					if (new SoichaConfig()
							.getReloadAfterTweet(Soicha.self.account.userid)) {
						((ImageView) findViewById(R.id.Reload))
								.setImageResource(R.drawable.close_center);
						timelineReloadAfterTweet();
					}
				}
			}
			// Binds the progress indicator to this activity again and refreshes the name, since
			// the child screen may have changed either.
			ProgressIndicator.init(this);
			resetScreenName();
			break;
		case (PAGE_SETUP):
		case (PAGE_EASY_SETUP):
			// Tasks run in list order, so each task's index refers to the pages as earlier tasks
			// left them. Each branch changes the database, Soicha.self.timelines and timelineViews
			// together.
			if (resultCode == RESULT_OK) {
				TimelineDao tDao = new TimelineDao(getApplicationContext());

				for (PageSetupTask task : Soicha.self.pageSetupTaskList) {
					switch (task.page_setup_type) {
					// An added page is written to the database and appended, and its view is made
					// visible only if it is the current page.
					case PageSetupActivity.PAGE_SETUP_ADD:
						tDao.insert(task.page_setup_entity);
						Soicha.addTimeline(task.page_setup_base);

						// タイムラインViewを追加
						LayoutInflater inflater_add = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						FrameLayout gl_add = (FrameLayout) findViewById(R.id.timelineFrame);
						int x = Soicha.self.timelines.size() - 1;
						int i1 = (x == Soicha.self.currentTimelineIndex) ? View.VISIBLE
								: View.GONE;
						TimelineFactory.makeTimelineListView(this,
								inflater_add, gl_add, timelineViews,
								Soicha.self.timelines.get(x), i1);
						break;
					// The list title is read before removeTimeline shifts the indexes. The view is
					// removed at the same index, and then the display order is renumbered.
					case PageSetupActivity.PAGE_SETUP_REMOVE:
						tDao.delete(task.page_setup_account_id,
								task.page_setup_target_no);

						switch (task.page_setup_remove_type) {
						case TimelineFactory.TYPE_HOME:
							HomeDao homeDao = new HomeDao(
									getApplicationContext());
							homeDao.delete(task.page_setup_account_id);
							break;
						case TimelineFactory.TYPE_MENTIONS:
							MentionsDao mentionsDao = new MentionsDao(
									getApplicationContext());
							mentionsDao.delete(task.page_setup_account_id);
							break;
						case TimelineFactory.TYPE_DIRECT:
							DirectMessageDao directMessageDao = new DirectMessageDao(
									getApplicationContext());
							directMessageDao.delete(task.page_setup_account_id);
							break;
						case TimelineFactory.TYPE_LIST:
							ListsDao listsDao = new ListsDao(
									getApplicationContext());
							listsDao.delete(
									task.page_setup_account_id,
									Soicha.self.timelines
											.get(task.page_setup_target_no).title);
							break;
						}

						Soicha.removeTimeline(task.page_setup_target_no);

						// 該当View削除
						FrameLayout gl_remove = (FrameLayout) findViewById(R.id.timelineFrame);
						gl_remove.removeView(timelineViews
								.get(task.page_setup_target_no));
						// Viewリスト削除
						timelineViews.remove(task.page_setup_target_no);
						// 表示順番リオーダ
						TimelineDao timelineDao = new TimelineDao(
								getApplicationContext());
						timelineDao
								.replceDispNo(task.page_setup_account_id);
						break;
					// A changed page gets a new view at the same index in the frame and in
					// timelineViews, which relies on the frame's child order matching the list.
					// The pull-to-refresh listener is attached again because the view is new.
					case PageSetupActivity.PAGE_SETUP_CHANGE:
						tDao.updateProcessForPageEdit(task.page_setup_entity);
						Soicha.repalceTimeline(task.page_setup_target_no,
								task.page_setup_base);

						// タイムラインView再生成
						LayoutInflater inflater_change = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						FrameLayout gl_change = (FrameLayout) findViewById(R.id.timelineFrame);
						int pageNo = task.page_setup_target_no;
						View v_change = inflater_change.inflate(
								R.layout.pull_to_refresh_timeline, null);
						gl_change.removeView(timelineViews.get(pageNo));
						gl_change.addView(v_change, pageNo);
						timelineViews.remove(pageNo);
						timelineViews.add(pageNo, v_change);

						// バインド
						Soicha.self.timelines.get(pageNo).setView(v_change);
						v_change
								.setVisibility((pageNo == Soicha.self.currentTimelineIndex) ? View.VISIBLE
										: View.GONE);

						// Listener設定
						PullToRefreshListView lv = (PullToRefreshListView) v_change
								.findViewById(R.id.pull_to_refresh_timeline_body);
						lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
							@Override
							public void onRefresh() {
								if (!Soicha.self.isReloading) {
									timelinePullNew();
								}
							}
						});
						break;
					// Moves a page in timelines and views alike. Example: [A,B,C,D] from 0 to 2
					// removes A to give [B,C,D], then inserts it at 2 to give [B,C,A,D].
					case PageSetupActivity.PAGE_SETUP_SORT:
						int pageNoFrom = task.page_setup_sort_from;
						int pageNoTo = task.page_setup_sort_to;

						// View退避
						View pageToView = timelineViews.get(pageNoFrom);
						tDao.updateProcessForPageSort(
								Soicha.self.account.account_id, pageNoFrom,
								pageNoTo);
						TimelineBase base = Soicha.self.timelines
								.get(pageNoFrom);
						Soicha.excludeTimeline(pageNoFrom);
						Soicha.self.timelines.add(pageNoTo, base);

						// 該当View削除
						FrameLayout gl_sort = (FrameLayout) findViewById(R.id.timelineFrame);
						gl_sort.removeView(timelineViews.get(pageNoFrom));
						// Viewリスト削除
						timelineViews.remove(pageNoFrom);
						// 再度配置
						gl_sort.addView(pageToView, pageNoTo);
						timelineViews.add(pageNoTo, pageToView);
						pageToView
								.setVisibility((pageNoTo == Soicha.self.currentTimelineIndex) ? View.VISIBLE
										: View.GONE);
						break;
					default:
						break;
					}
				}

				((LinearLayout) findViewById(R.id.NowPageLayout))
						.removeAllViews();

				// Indicators are rebuilt with ids equal to page indexes, and page 0 is made
				// visible, brought to the front and selected.
				for (int i1 = 0; i1 < Soicha.self.timelines.size(); i1++) {

					ImageView pageLocation = new ImageView(
							getApplicationContext());
					pageLocation.setId(i1);
					if (i1 == 0) {
						pageLocation
								.setImageResource(R.drawable.page_indicate_on);
						pageLocation.setMinimumWidth(20);
						timelineViews.get(i1).setVisibility(View.VISIBLE);
						timelineViews.get(i1).bringToFront();
					} else {

						pageLocation
								.setImageResource(R.drawable.page_indicate_off);
						pageLocation.setMinimumWidth(20);
						timelineViews.get(i1).setVisibility(View.GONE);
					}
					((LinearLayout) findViewById(R.id.NowPageLayout)).addView(
							pageLocation, createParam(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));

				}

				// 初回取り込みページ設定
				selectNewTimeline(0);

				// デフォルトタイムラインがDM、メンションタイムラインだった場合の処理
				setMentionDMPageNo();

				// ページジャンプ用LISTクリア
				removeDialog(PAGE_JUMP);
				onCreateDialog(PAGE_JUMP);

				// Task初期化
				Soicha.self.pageSetupTaskList = new ArrayList<PageSetupTask>();

				// Only easy setup reloads straight away.
				if (requestCode == PAGE_EASY_SETUP) {
					timelineReload();
				}

				// Pages created elsewhere are attached to this activity so their callbacks reach
				// it.
				for (TimelineBase timeline : Soicha.self.timelines) {
					if (!(timeline.getActivity() instanceof TimeLineActivity)) {
						timeline.setActivity(this);
					}
				}

			}

			break;
		default:
			break;
		}
	}

	/**
	 * Creates layout params for the page indicator images.
	 */
	private LinearLayout.LayoutParams createParam(int w, int h) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
		return param;
	}

	/**
	 * Both callbacks post to the view, so visibility changes run on a later UI pass. The view is
	 * shown while it animates out, then hidden, and its drawables are nulled at the end.
	 */
	protected class SwipeExitAnimationListener implements Animation.AnimationListener {

		private int target;

		/** Constructor */
		public SwipeExitAnimationListener(int target) {
			this.target = target;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			timelineViews.get(target).post(new Runnable() {
				public void run() {
					timelineViews.get(target).setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			timelineViews.get(target).post(new Runnable() {
				public void run() {
					timelineViews.get(target).setVisibility(View.GONE);
					SoichaUtil.nullViewDrawable(timelineViews.get(target));
					System.gc();
				}
			});
		}
	}

	/**
	 * Shows the page as it animates in. At the end it brings the page to the front and sets
	 * currentTimelineIndex and the title to the target, agreeing with what selectNewTimeline set.
	 */
	protected class SwipeEnterAnimationListener implements Animation.AnimationListener {

		private int target;

		public SwipeEnterAnimationListener(int target) {
			this.target = target;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			timelineViews.get(target).post(new Runnable() {
				public void run() {
					timelineViews.get(target).setVisibility(View.VISIBLE);
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			timelineViews.get(target).post(new Runnable() {
				public void run() {
					timelineViews.get(target).bringToFront();
					Soicha.self.currentTimelineIndex = target;
					if (Soicha.self.timelines.get(Soicha.self.currentTimelineIndex).type == TimelineFactory.TYPE_LIST) {
						((TextView) findViewById(R.id.TimelineName))
								.setText(getString(R.string.tmlin_title_lists)
										+ ":"
										+ Soicha.self.timelines
												.get(Soicha.self.currentTimelineIndex).title);
					} else {
						((TextView) findViewById(R.id.TimelineName))
								.setText(Soicha.self.timelines
										.get(Soicha.self.currentTimelineIndex).title);
					}
				}
			});
		}
	}

	/**
	 * Text takes precedence over a URI. A subject becomes a prefix followed by a space; subject T
	 * and text x give "T x". All share fields are then cleared.
	 */
	private void tacitIntentPostTweet() {

		Intent in = new Intent(getApplicationContext(), PostTweetActivity.class);

		if (extraText != null) {
			// 件名がない場合は本文のみ
			String prefix = (extraTitle != null) ? extraTitle + " " : "";
			in.putExtra("tacit_extra_text_key", prefix + extraText);
		} else if (extraUri != null) {
			in.putExtra("tacit_extra_uri_key", extraUri);
		}
		startActivity(in);
		tacitPostFlg = false;
		extraText = null;
		extraTitle = null;
		extraUri = null;
	}

	/**
	 * Fetches the status over the network on the calling thread. Either way the detail flag and
	 * parsed parts are cleared, and a TwitterException shows a toast instead.
	 */
	private void tacitIntentTweetDetail() {
		try {
			Intent in = new Intent(getApplicationContext(),
					TweetDetailActivity.class);
			TimelineElement el = TimelineImpl.getTimelineElement(
					Soicha.self.account.twitter.showStatus(Long
							.valueOf(tacitStatusId)), true, null);
			in.putExtra("entity", el);
			startActivityForResult(in, TWEET_DETAIL);
			tacitTweetDetailFlg = false;
			tacitUserName = null;
			tacitStatusId = null;
		} catch (TwitterException e) {
			Toast.makeText(getApplicationContext(),
					R.string.tmlin_error_get_status, Toast.LENGTH_LONG).show();
			tacitTweetDetailFlg = false;
			tacitUserName = null;
			tacitStatusId = null;
		}
	}

	private void tacitIntentUserProfile() {
		Intent in = new Intent(getApplicationContext(),
				ProfileDetailActivity.class);
		// Opens the profile by screen name and clears the parsed URL parts.
		in.putExtra("screenName", tacitUserName);
		startActivityForResult(in, PROFILE_DETAIL);
		tacitUserProfileFlg = false;
		tacitUserName = null;
		tacitStatusId = null;
	}

	private void tacitIntentSearch() {

		Intent intent = new Intent(getApplicationContext(),
				SearchMainActivity.class);
		// The parsed search word is handed to the tweet search screen, then cleared.
		intent.putExtra("extras_search_word_key", tacitSearchWord);
		startActivity(intent);
		tacitSearchFlg = false;
		tacitSearchWord = null;

	}

	/**
	 * Data Transfer Activity
	 */
	private void tacitIntentDataTransfer() {

		// Starts data transfer without needing an account, then clears its flag.
		Intent intent = new Intent(getApplicationContext(),
				DataTransferActivity.class);
		startActivity(intent);
		tacitDataFlg = false;

	}

	/**
	 * メンション、DMのページ番号を設定(ページ移動、リロード完了の度に再設定)
	 */
	private void setMentionDMPageNo() {

		// Resets all three indexes and rescans, so removed pages leave no stale index.
		mentionPageNo = null;
		dmPageNo = null;
		notifyPageNo = null;

		for (int i = 0; i < Soicha.self.timelines.size(); i++) {
			if (Soicha.self.timelines.get(i).type == TimelineFactory.TYPE_MENTIONS) {
				mentionPageNo = i;
			} else if (Soicha.self.timelines.get(i).type == TimelineFactory.TYPE_DIRECT) {
				dmPageNo = i;
			} else if (Soicha.self.timelines.get(i).type == TimelineFactory.TYPE_FACEBOOK_NOTIFY) {
				notifyPageNo = i;
			}
		}

		// With both pages, the icon shows where a tap will go: mentions from any other page or
		// from DM, and DM from mentions. The button is enabled in every case, which undoes the
		// disabling done by the click handler.
		if (mentionPageNo != null && dmPageNo != null) {

			if (Soicha.self.currentTimelineIndex != mentionPageNo
					&& Soicha.self.currentTimelineIndex != dmPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.mention_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			} else if (Soicha.self.currentTimelineIndex == mentionPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.dm_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			} else if (Soicha.self.currentTimelineIndex == dmPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.mention_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			}
		} else if (mentionPageNo != null && dmPageNo == null) {

			// With mentions only: on that page the button is dimmed and disabled, and elsewhere it
			// shows mentions enabled. The DM-only case below mirrors this, and the Facebook
			// notification page works the same way with its own icon.
			if (Soicha.self.currentTimelineIndex == mentionPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.dm_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(DISABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(false);
			} else

			{
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.mention_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			}

		} else if (mentionPageNo == null && dmPageNo != null) {

			if (Soicha.self.currentTimelineIndex == dmPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.mention_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(DISABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(false);
			} else {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.dm_tl);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			}

		} else if (notifyPageNo != null) {
			if (Soicha.self.currentTimelineIndex == notifyPageNo) {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.fb_notification);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(DISABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(false);
			} else {
				((ImageView) findViewById(R.id.MentionDmButton))
						.setImageResource(R.drawable.fb_notification);
				((ImageView) findViewById(R.id.MentionDmButton))
						.setAlpha(ENABLE_ALPHA_VALUE);
				((LinearLayout) findViewById(R.id.MentionDmButtonArea))
						.setClickable(true);
			}
		} else {
			((ImageView) findViewById(R.id.MentionDmButton))
					.setImageResource(R.drawable.mention_tl);
			((ImageView) findViewById(R.id.MentionDmButton))
					.setAlpha(DISABLE_ALPHA_VALUE);
			((LinearLayout) findViewById(R.id.MentionDmButtonArea))
					.setClickable(false);
		}
	}

	// Multiリプライキャンセルメソッド
	private void multiReplyCancel() {
		// The cancel intent runs under POST, so its result takes the POST branch, which clears
		// multi-reply mode again.
		Intent i = multiReplyUtil.getCancelIntent(getApplicationContext());
		startActivityForResult(i, POST);
		multiReplyUtil.changeMultiReplyMode(false, null);
	}

	// マルチリプライ支援クラスへユーザ追加依頼
	@Override
	public void multiReplyAddUser(String userName) {
		// Timelines call this through the interface to add a user to the pending multi-reply.
		multiReplyUtil.multiReplyAddUser(userName);
	}

	// マルチリプライ支援クラスへツイート追加依頼
	@Override
	public void multiReplyAddTweet(String userName, long TweetId) {
		// Timelines call this through the interface to add a tweet and its author to the pending
		// multi-reply.
		multiReplyUtil.multiReplyAddTweet(userName, TweetId);
	}

	@Override
	protected void onPause() {
		// Stops list scrolling before the activity pauses.
		if (Soicha.self.currentTimeline != null)
			Soicha.self.currentTimeline.stopScrolling();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only onBillingSupported does work. When billing is supported, restoreDatabase may set
	 * isBilled, and "1" or "0" is stored in the config; when it is not supported, "0" is stored.
	 */
	private class AppPurchaseObserver extends SoichaBillingPurchaseObserver {

		public AppPurchaseObserver(Handler handler) {
			super(TimeLineActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// ここで決済サービスが利用可能かチェックできる
			if (supported) {
				restoreDatabase();
				if (isBilled == true) {
					new SoichaConfig().setBilled("1");
				} else {
					new SoichaConfig().setBilled("0");
				}
			} else {
				new SoichaConfig().setBilled("0");
			}
		}

		@Override
		public void onPurchaseStateChange(SoichaBillingConst.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

		}

		@Override
		public void onRequestPurchaseResponse(
				SoichaBillingService.RequestPurchase request,
				SoichaBillingConst.ResponseCode responseCode) {

		}

		@Override
		public void onRestoreTransactionsResponse(
				SoichaBillingService.RestoreTransactions request,
				SoichaBillingConst.ResponseCode responseCode) {
		}
	}
}
