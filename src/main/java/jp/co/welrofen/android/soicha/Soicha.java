/*
 * Holds app-wide mutable state for the whole UI in one Application object reachable through the
 * static field self, which onCreate sets. Static helpers edit the account and timeline lists and
 * keep the selected index, selected object and user id in step; they all dereference self, so they
 * need onCreate to have run first. initCacheAndBitmap picks cache folders on external storage with
 * a fallback and loads the shared avatar bitmaps, initSound loads the sound resources into a
 * SoundPool, and loadAdView inflates ad rows when SoichaUtil.isSoichaPro() is false. The remaining
 * public fields are flags, counters and drag state read and written by other classes.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.SortableListView;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaAccount;
import jp.co.welrofen.android.soicha.util.SoichaColumn;
import jp.co.welrofen.android.soicha.util.SoichaFuncStatus;
import jp.co.welrofen.android.soicha.util.SoichaGeneral;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class Soicha extends Application {

	public static final String PREFSNAME_ACCOUNT = "userinfo";

	/**
	 * Null until onCreate runs; every static method here reads it, so calling one earlier throws
	 * NullPointerException.
	 */
	public static Soicha self;

	public DisplayMetrics metrics = new DisplayMetrics();


	/**
	 * currentAccountIndex, account and currentUid are set together by selectAccount; setAccounts,
	 * addAccount and clearAccount leave them untouched.
	 */
	public int currentAccountIndex;

	public Account account;

	public long currentUid;

	public ArrayList<Account> accounts = new ArrayList<Account>();


	/**
	 * Within this class only selectTimeline sets currentTimelineIndex and currentTimeline, always
	 * together; adding, replacing or removing timelines does not update them, so after
	 * removeTimeline the index can name a different timeline or lie past the end.
	 */
	public int currentTimelineIndex;

	public TimelineBase currentTimeline;

	public ArrayList<TimelineBase> timelines = new ArrayList<TimelineBase>();


	public Dialog dialogNewTweet = null;
	public Dialog dialogConfig = null;

	public GestureLibrary mGestureLibrary = null;

	public int tweetVisibleTop = 0;
	public int tweetVisibleCount = 0;

	public int addPageCnt = 0;

	public boolean isTimelineAdd = false;

	public TimelineBase addTimeline = null;

	// 本体設定Activityからの戻り値
	public boolean isPageSetupListSelected = false;
	public ArrayList<PageSetupTask> pageSetupTaskList = new ArrayList<PageSetupTask>();
	public boolean pageReloadFlag = false;
	public int pageReloadType = 0;
	public ArrayList<Integer> taskPageList = new ArrayList<Integer>();


	//ウィジェットからメール起動された場合にtrue
	public boolean widgetMailCall = false;
	public boolean widgetPageSet = false;
	public int widgetPageNo = 0;

	// 自動ロード新着数保持用
	public int homeGetCnt = 0;
	public int mentionGetCnt = 0;
	public int messageGetCnt = 0;


	// オートリロード中断時の一時保管
	public boolean skipAutoReload = false;

	public boolean isAutoReload = false;

	public boolean isReloadServiceStart = false;

	public boolean isBindService = false;

	public long homeSinceId = 0;
	public long mentionSinceId = 0;
	public long directSinceId = 0;

	public SoundPool soundPool;

	/**
	 * Parallel to soundResouces: soundIds[i] is the SoundPool id returned for soundResouces[i], so
	 * soundIds[3] plays R.raw.send.
	 */
	public int[] soundIds;

	public boolean isReloading = false;

	public boolean isCancel = false;


	/**
	 * The position of each resource in this array is its index in soundIds, so reordering it
	 * changes which id plays which sound.
	 */
	private static int[] soundResouces = {
		R.raw.flick,
		R.raw.mention2,
		R.raw.reload2,
		R.raw.send

	};


	public MotionEvent mActionDownEvent;

	public boolean isTweeted = false;



	public Bitmap mDragBitmap = null;		// ドラッグ中のイメージ

	public ImageView mDragImageView = null;	// ドラッグ中のImageView

	public SortableListView mListView = null;	// タイムラインビュー

	/**
	 * Starts at ListView.INVALID_POSITION, so no valid drag start position is held until one is
	 * set.
	 */
	public int mPositionFrom = ListView.INVALID_POSITION;	// ドラッグ開始位置

	public int mPositionFromPageNo = ListView.INVALID_POSITION;	// ドラッグ開始ページNo

	public boolean mSortable = false;	// ソート可能かを判断するフラグ


	/** Facebook通知の最新時刻 */
	public String maxFBNoticeTime = "";

	/** 汎用保持用Java変数群 */
	public SoichaGeneral soichaGeneral = new SoichaGeneral();

	/** 本体機能フラグ */
	public SoichaFuncStatus soichaFuncStatus = new SoichaFuncStatus();

	/** アカウント */
	public ArrayList<SoichaAccount> soichaAccountList = new ArrayList<SoichaAccount>();

	/** カラム */
	public ArrayList<SoichaColumn> soichaColumnList = new ArrayList<SoichaColumn>();

	/** 広告表示フラグ */
	public boolean isShowAd = false;

	/** 本体設定引き継ぎフラグ */
	public boolean isTranfered = false;

	/** 全データ削除フラグ */
	public boolean isAllDelData = false;


	/**
	 * Applicationが構築される際、呼び出されます
	 */
	public void onCreate(){
		super.onCreate();

		// Set after super.onCreate so the static helpers below can reach this instance.
		self = this;

	}

	/**
	 * Applicationが終了する際、呼び出されます
	 */
	public void onTerminate(){
		super.onTerminate();

	}

	/**
	 * Applicationが使用するメモリが開放されない場合、呼び出されます
	 */
	public void onLowMemory(){
		super.onLowMemory();

	}

	/**
	 * 構成（画面：縦、横等）が変更された際、呼び出されます
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);


	}

	/**
	 * Replaces the list object itself; account and currentAccountIndex keep referring to the old
	 * selection until selectAccount is called again.
	 */
	public static void setAccounts(ArrayList<Account> accounts) {
		self.accounts = accounts;
	}

	public static void addAccount(Account account) {
		self.accounts.add(account);
	}

	public static void clearAccount() {
		self.accounts.clear();
	}

	/**
	 * No bounds check: an index outside 0..size-1 throws IndexOutOfBoundsException from
	 * ArrayList.get after currentAccountIndex has already changed. With two accounts, index 1
	 * selects the second and copies its userid into currentUid.
	 */
	public static void selectAccount(int index) {
		self.currentAccountIndex = index;
		self.account = self.accounts.get(self.currentAccountIndex);
		self.currentUid = self.account.userid;
	}

	public static void setTimelines(ArrayList<TimelineBase> timelines) {
		self.timelines = timelines;
	}

	/**
	 * Only the upper bound is checked: with three timelines, index 3 is ignored and the selection
	 * stays, but a negative index passes the check and get throws.
	 */
	public static void selectTimeline(int index) {
		if (self.timelines.size() > index) {
			self.currentTimelineIndex = index;
			self.currentTimeline = self.timelines.get(self.currentTimelineIndex);
		}
	}

	public static void addTimeline(TimelineBase timeline) {
		self.timelines.add(timeline);
	}

	/**
	 * Swaps the element in place; currentTimeline still holds the old object if it sat at this
	 * index.
	 */
	public static void repalceTimeline(int index, TimelineBase timeline) {
		self.timelines.set(index, timeline);
	}

	/**
	 * Frees the timeline's cache and its list view before dropping it, and later timelines shift
	 * down one index; an index at or above size is ignored.
	 */
	public static void removeTimeline(int index) {
		if (self.timelines.size() > index) {
			self.timelines.get(index).clearTimelineCash();
			self.timelines.get(index).clearTimelineView();
			self.timelines.remove(index);
		}
	}

	/**
	 * Same as removeTimeline except that the timeline's list view is not cleared.
	 */
	public static void excludeTimeline(int index) {
		if (self.timelines.size() > index) {
			self.timelines.get(index).clearTimelineCash();
			self.timelines.remove(index);
		}
	}



	/**
	 * For each cache, a folder on external storage is tried first and cacheDir is used when the
	 * setter returns false. The avatar mask and default bitmaps are loaded only when not yet set,
	 * so repeated calls do not reload them.
	 */
	public static void initCacheAndBitmap(File cacheDir, Resources resources) {



		if (Avatar.setCacheDirectory(new File(Environment.getExternalStorageDirectory(),
			 	"data/SOICHA/icon")) == false) {
			Avatar.setCacheDirectory(cacheDir);
		}
		if (Image.setCacheDirectory(new File(Environment.getExternalStorageDirectory(),
			 	"data/SOICHA/image")) == false) {
			Image.setCacheDirectory(cacheDir);
		}
		if (Image.setSaveCacheDirectory(new File(Environment.getExternalStorageDirectory(),
		 	"data/SOICHA/save"), true) == false) {
			Image.setSaveCacheDirectory(cacheDir, true);
		}

		Log.d("Soicha", "Cache directory : " + Avatar.getCacheDirectory().getAbsolutePath());
		Log.d("Soicha", "Cache directory : " + Image.getCacheDirectory().getAbsolutePath());

		if (Avatar.getMaskBitmap() == null) {
			Avatar.setMaskBitmap(Image.load(resources, R.drawable.roundmask));
		}
		if (Avatar.getDefaultBitmap() == null) {
			Avatar.setDefaultBitmap(Image.load(resources, R.drawable.noimage48));
		}

	}

	/**
	 * Each call builds a new pool allowing 10 simultaneous streams on the ring stream and loads
	 * every resource with priority 1; the stored ids belong to this pool only.
	 */
	public static void initSound(Context context) {
		self.soundPool = new SoundPool(10, AudioManager.STREAM_RING, 0);
		self.soundIds = new int[soundResouces.length];
		for (int i = 0; i < soundResouces.length; i++) {
			self.soundIds[i] = self.soundPool.load(context, soundResouces[i], 1);
		}
	}


	/** 広告表示フラグ */
	public boolean isShowAd()
	{
		return isShowAd;
	}
	public void setShowAd(boolean isShowAd)
	{
		this.isShowAd = isShowAd;
	}

	public View adView;
	public View adViewSearch;

	/**
	 * Inflates two separate instances of the same ad layout only when SoichaUtil.isSoichaPro() is
	 * false; otherwise both fields keep their current value, null if never set.
	 */
	public static void loadAdView(LayoutInflater inflator, Activity activity) {



		if (SoichaUtil.isSoichaPro() == false) {

			self.adView = inflator.inflate(R.layout.list_element_ad, null);
			self.adViewSearch = inflator.inflate(R.layout.list_element_ad, null);
		}

	}


}
