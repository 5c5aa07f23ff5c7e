/*
 * Fetches, masks and caches user avatar bitmaps for three sources: timeline users by numeric id,
 * search results by login name, and Facebook users by id. Each public getter or setter first
 * checks an in-memory LRU map; on a miss it hands back the placeholder bitmap and pushes a request
 * entity onto a matching PriorityHashStack, starting one background task only when the push
 * returns null. Each task pops one entity, looks for a PNG in the shared cache directory,
 * downloads and masks it on a miss, then tells the requesting timeline, view or adapter to
 * refresh. Callers must set the mask, default bitmap and cache directory before tasks run, because
 * the tasks and placeholders read those static fields.
 */
package jp.co.welrofen.android.soicha;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import jp.co.welrofen.android.soicha.activity.FacebookFeedDetailActivity;
import jp.co.welrofen.android.soicha.adapter.FacebookCommentAdaptor;
import jp.co.welrofen.android.soicha.adapter.FacebookFeedAdaptor;
import jp.co.welrofen.android.soicha.adapter.SearchlineAdaptor;
import jp.co.welrofen.android.soicha.adapter.SoichaListAdapter;
import jp.co.welrofen.android.soicha.adapter.SoichaMenuAdapter;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.adapter.UserAdapter;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.LruCacheMap;
import jp.co.welrofen.android.util.PriorityHashStack;
import jp.co.welrofen.android.util.UrlNormalizer;

import twitter4j.TwitterException;
import twitter4j.User;

public class Avatar {
	/**
	 * File whose presence marks the cache directory for the Android media scanner to skip, so
	 * cached icons do not appear in galleries.
	 */
	private static final String NOMEDIA = ".nomedia";
	/**
	 * Created when the class is first used, so the constructor's read of Soicha.self.metrics
	 * requires Soicha.self to be set before any static member of Avatar is touched.
	 */
	private static Avatar instance = new Avatar();
	private static Bitmap maskImage = null;
	private static Bitmap nullImage = null;
	private static File cachedir = null;
	private static boolean isCacheAvailable = false;

	/**
	 * Orders files oldest first by last-modified time; resizeCacheSize relies on this order to
	 * delete the oldest entries.
	 */
	Comparator<File> comparator = new Comparator<File>() {
		public int compare(File f1, File f2) {
			long m1 = f1.lastModified();
			long m2 = f2.lastModified();
			return m1 < m2 ? -1 : (m1 > m2 ? 1 : 0);
		}
	};

	/**
	 * Memory caches hold 150 timeline icons and 100 each for search and Facebook; the stacks queue
	 * pending requests keyed the same way, with the same sizes.
	 */
	private LruCacheMap<Long, Bitmap> timelineAvatarCache = new LruCacheMap<Long, Bitmap>(150);
	private PriorityHashStack<Long, AvatarEntity> taskStack = new PriorityHashStack<Long, AvatarEntity>(150);
	private LruCacheMap<String, Bitmap> searchlineAvatarCache = new LruCacheMap<String, Bitmap>(100);
	private PriorityHashStack<String, SearchAvatarEntity> searchTaskStack = new PriorityHashStack<String, SearchAvatarEntity>(100);
	private LruCacheMap<String, Bitmap> facebookAvatarCache = new LruCacheMap<String, Bitmap>(100);
	private PriorityHashStack<Long, FacebookAvatarEntity> facebookTaskStack = new PriorityHashStack<Long, FacebookAvatarEntity>(100);
	/**
	 * Requests collected by downloadBitmapTimelineResume wait here until downloadAveterEntityList
	 * starts them; checkSet keeps one entry per user id.
	 */
	private ArrayList<AvatarEntity> resumeAvaterEntityList = new ArrayList<AvatarEntity>();
	private TreeSet<Long> checkSet = new TreeSet<Long>();
	/**
	 * Replacement for "normal" in icon URLs, chosen together with iconSize in the constructor.
	 */
	private String iconNameSuffix;
	public int iconSize;

	private Avatar() {
		//DPIを取得して、最適なサイズのアイコン画像を指定する事
		if (Soicha.self.metrics.densityDpi >= 230) {
			//Large DPI の場合
			iconNameSuffix = "bigger";
			iconSize = 73;
		} else {
			//Small DPI の場合
			iconNameSuffix = "normal";
			iconSize = 48;
		}
		Log.d("Soicha", "densityDpi : " + Soicha.self.metrics.densityDpi);
		Log.d("Soicha", "icon size : " + iconSize);
		Log.d("Soicha", "icon suffix : " + iconNameSuffix);
	}

	public static Avatar getInstance() {
		return instance;
	}

	/**
	 * Resizes the mask to iconSize and sets DENSITY_NONE so it is drawn at its pixel size; every
	 * task copies this bitmap, so it must be set before any download completes.
	 */
	public static void setMaskBitmap(Bitmap b) {
		maskImage = b;
		maskImage = Image.resizeBitmap(maskImage, instance.iconSize);
		maskImage.setDensity(Bitmap.DENSITY_NONE);
	}

	public static Bitmap getMaskBitmap() {
		return maskImage;
	}

	/**
	 * Placeholder returned while downloads are pending, scaled the same way as the mask.
	 */
	public static void setDefaultBitmap(Bitmap b) {
		nullImage = b;
		nullImage = Image.resizeBitmap(nullImage, instance.iconSize);
		nullImage.setDensity(Bitmap.DENSITY_NONE);
	}

	public static Bitmap getDefaultBitmap() {
		return nullImage;
	}

	public static File getCacheDirectory() {
		// Returns null while the cache is unavailable, even though cachedir may still hold a path.
		return isCacheAvailable ? cachedir : null;
	}

	/**
	 * A null path disables the file cache. Otherwise the directory must exist or be creatable, and
	 * be readable and writable, and a .nomedia file must exist or be creatable; if any of these
	 * fails, the cache stays unavailable.
	 */
	public static boolean setCacheDirectory(File path) {
		if (path == null) {
			cachedir = null;
			isCacheAvailable = false;
			return isCacheAvailable;
		}
		isCacheAvailable = checkDir(path);
		cachedir = path;
		if (isCacheAvailable) {
			File nomedia = new File(path, NOMEDIA);
			if (nomedia.exists()) {
				return isCacheAvailable;
			}
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				isCacheAvailable = false;
			}
		}
		return isCacheAvailable;
	}

	/**
	 * Creates a missing directory with mkdirs; an existing path passes only if it is a readable,
	 * writable directory.
	 */
	private static boolean checkDir(File path) {
		boolean ret = false;
		if (path != null) {
			if (!path.exists()) {
				ret = path.mkdirs();
			} else {
				if (path.isDirectory() && path.canRead() && path.canWrite()) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean isCacheAvailable() {
		return isCacheAvailable;
	}

	public static void setCacheAvailable(boolean isCacheAvailable) {
		Avatar.isCacheAvailable = isCacheAvailable;
	}

	public Bitmap getCache(long userid) {
		return timelineAvatarCache.get(userid);
	}

	public Bitmap getCache(String loginname) {
		return searchlineAvatarCache.get(loginname);
	}
	
	/**
	 * Facebook entries are keyed "fb" plus the id, for example "fb42", which also matches the file
	 * name the Facebook task writes.
	 */
	public Bitmap getFacebookCache(long userid) {
		return facebookAvatarCache.get("fb"+userid);
	}

	/**
	 * Empties all three memory caches and pending stacks, then deletes each entry listed directly
	 * in cachedir.
	 */
	public void allClearCache() {
		timelineAvatarCache.clear();
		taskStack.clear();
		searchlineAvatarCache.clear();
		searchTaskStack.clear();
		facebookAvatarCache.clear();
		facebookTaskStack.clear();
		//ファイルキャッシュのクリア
		String[] children = cachedir != null ? cachedir.list() : null;
		for (int i = 0; children != null && i < children.length; i++) {
			new File(cachedir, children[i]).delete();
		}
	}

	/**
	 * Drops the memory entry and deletes the "<id>.png" file, so the next request downloads again.
	 */
	public void clearCache(long userid) {
		timelineAvatarCache.remove(userid);
		searchlineAvatarCache.remove(userid);
		//ファイルキャッシュ
		File f = new File(cachedir, getCacheFileName(userid));
		f.delete();
	}

	/**
	 * On a miss, the request is bound to the current timeline, so the result is dropped if the
	 * user switches timelines before the task runs.
	 */
	public Bitmap getBitmap(long userid) {
		Bitmap avatar = getCache(userid);
		if (avatar == null) {
			downloadBitmapTimeline(userid, Soicha.self.currentTimeline, null, null);
			return nullImage;
		}
		return avatar;
	}

	/**
	 * A matching stored URL serves the memory cache; a match with no cached bitmap returns the
	 * placeholder and queues nothing. A differing URL clears the old cached icon and file, then
	 * queues a fresh download.
	 */
	public Bitmap getBitmap(User newUser, UserEntity checkUser) {
		if (checkUser != null && checkUser.profile_image_url != null
				&& newUser.getProfileImageURL().equals(checkUser.profile_image_url)) {
			Bitmap ret = getCache(checkUser.id);
			if (ret != null)
				return ret;
		} else {
			if (checkUser != null)
				clearCache(checkUser.id);
			downloadBitmap(newUser, Soicha.self.currentTimeline, null);
			return nullImage;
		}
		return nullImage;
	}

	@SuppressLint("NewApi")
	private void downloadBitmap(User newUser, TimelineBase tl, ImageView view) {
		AvatarEntity ae = new AvatarEntity();
		ae.timeline = tl;
		ae.userid = newUser.getId();
		ae.view = view;
		ae.avatar = null;

		if (newUser.getProfileImageURL() != null)
			ae.srcurl = getIconRealUrl(UrlNormalizer.encode(newUser.getProfileImageURL().toString()), iconNameSuffix);
		// Only a null return from push starts a task; each task pops one entity, so tasks and
		// stacked entries stay paired.
		if (taskStack.push(newUser.getId(), ae) == null) {
			GetTimelineAvatarTask task = new GetTimelineAvatarTask();
			Log.d("Soicha", "Bitmap requested : " + ae.toString());
			task.execute();
		}
	}
	
	/**
	 * Queues the user only for a later flush by downloadAveterEntityList and always returns the
	 * placeholder.
	 */
	public Bitmap getBitmapResume(long userid, URL profile_image_url) {
		downloadBitmapTimelineResume(userid, Soicha.self.currentTimeline, null, null, profile_image_url);
		return nullImage;
	}

	private void downloadBitmapTimelineResume(long userid, TimelineBase tl, ImageView view, Adapter adapter,
			URL profile_image_url) {
		URL prof_url = profile_image_url;
		// The URL stored in UserInfo takes precedence; if it cannot be parsed, the URL passed in
		// is kept.
		UserEntity ue = UserInfo.getInstance().get(userid);
		if (ue != null) {
			try {
				prof_url = new URL(ue.profile_image_url);
			} catch (MalformedURLException e) {
				// 渡されたURLをそのまま使う
			}
		}
		AvatarEntity ae = new AvatarEntity();
		ae.timeline = tl;
		ae.userid = userid;
		ae.view = view;
		ae.avatar = null;
		ae.adapter = adapter;

		if (prof_url != null)
			ae.srcurl = getIconRealUrl(UrlNormalizer.encode(prof_url.toString()), iconNameSuffix);
		// Repeated calls for one user id before the next flush add nothing.
		if (!checkSet.contains(ae.userid)) {
			checkSet.add(ae.userid);
			resumeAvaterEntityList.add(ae);
		}
	}

	@SuppressLint("NewApi")
	public void downloadAveterEntityList() {
		checkSet.clear();
		for (AvatarEntity entity : resumeAvaterEntityList) {
			if (taskStack.push(entity.userid, entity) == null) {
				GetTimelineAvatarTask task = new GetTimelineAvatarTask();
				task.execute();
			}
		}
		resumeAvaterEntityList.clear();
	}

	public void setBitmap(long userid, ImageView view) {
		Bitmap avatar = getCache(userid);
		if (avatar != null) {
			view.setImageBitmap(avatar);
			return;
		}
		view.setImageBitmap(nullImage);
		// A null timeline means the result is never discarded on a timeline switch; onPostExecute
		// sets the bitmap straight onto the view.
		downloadBitmapTimeline(userid, null, view, null);
	}

	public Bitmap getBitmapUser(long userid, Adapter adapter) {
		Bitmap avatar = getCache(userid);
		if (avatar == null) {
			downloadBitmapTimeline(userid, null, null, adapter);
			return nullImage;
		}
		return avatar;
	}

	@SuppressLint("NewApi")
	private void downloadBitmapTimeline(long userid, TimelineBase tl, ImageView view, Adapter adapter) {
		// A user unknown to UserInfo gets a null srcurl, which makes the task fetch the user from
		// Twitter before downloading.
		UserEntity ue = UserInfo.getInstance().get(userid);

		AvatarEntity ae = new AvatarEntity();
		if (ue != null) {
			ae.srcurl = getIconRealUrl(UrlNormalizer.encode(ue.profile_image_url.toString()), iconNameSuffix);
		} else {
			ae.srcurl = null;
		}
		ae.timeline = tl;
		ae.userid = userid;
		ae.view = view;
		ae.avatar = null;
		ae.adapter = adapter;
		if (taskStack.push(userid, ae) == null) {
			GetTimelineAvatarTask task = new GetTimelineAvatarTask();
			Log.d("Soicha", "Bitmap requested : " + ae.toString());
			task.execute();
		}
	}

	/**
	 * Decodes at ARGB_4444 with inPurgeable to save memory. It returns null if the file is missing
	 * or cannot be decoded, and deletes the file on an I/O error so the next request downloads it
	 * again.
	 */
	public Bitmap file2bitmap(File path) {
		Bitmap avatar = null;
		if (path.exists()) {
			try {
				FileInputStream fis = null;
				fis = new FileInputStream(path);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
				opt.inPurgeable = true;
				avatar = BitmapFactory.decodeStream(fis, null, opt);
				fis.close();
			} catch (IOException e) {
				path.delete();
				avatar = null;
			}
		}
		return avatar;
	}

	public Bitmap getBitmap(String loginname, String url) {
		Bitmap avatar = getCache(loginname);
		if (avatar == null) {
			downloadBitmapSearch(loginname, url, Soicha.self.currentTimeline, null);
			return nullImage;
		}
		return avatar;
	}

	public void setBitmap(String loginname, String url, ImageView view) {
		Bitmap avatar = getCache(loginname);
		if (avatar != null) {
			view.setImageBitmap(avatar);
			return;
		}
		view.setImageBitmap(nullImage);
		downloadBitmapSearch(loginname, url, null, view);
	}

	/**
	 * Search avatars are keyed by login name and use the URL given by the caller, rewritten to the
	 * chosen size suffix.
	 */
	private void downloadBitmapSearch(String loginname, String url, TimelineBase tl, ImageView view) {
		SearchAvatarEntity ae = new SearchAvatarEntity();
		ae.timeline = tl;
		ae.loginname = loginname;
		ae.view = view;
		ae.avatar = null;

		ae.srcurl = getIconRealUrl(UrlNormalizer.encode(url), iconNameSuffix);
		if (searchTaskStack.push(loginname, ae) == null) {
			GetSearchlineAvatarTask task = new GetSearchlineAvatarTask();
			Log.d("Soicha", "Bitmap requested : " + ae.toString());
			task.execute();
		}
	}
	
	public Bitmap getFacebookBitmap(long userId){
		return getFacebookBitmapAdapter(userId, null);
	}
	
	public Bitmap getFacebookBitmapAdapter(long userId, Adapter adapter) {
		Bitmap avatar = getFacebookCache(userId);
		if (avatar == null) {
			// The URL is the base from the system property "soicha.facebook.graph" (falling back
			// to the Graph host) plus id and "/picture"; for id 42 it ends in "/42/picture", which
			// has no "_normal.ext", so getIconRealUrl leaves it unchanged.
			downloadBitmapFacebook(userId, System.getProperty("soicha.facebook.graph", "http://graph.facebook.com/") + userId + "/picture", Soicha.self.currentTimeline, null, adapter, null);
			return nullImage;
		}
		return avatar;
	}

	/**
	 * The activity is kept so that a FacebookFeedDetailActivity can be told the comment image has
	 * arrived.
	 */
	public void setFacebookBitmap(long userId, ImageView view, Activity activity) {
		Bitmap avatar = getFacebookCache(userId);
		if (avatar != null) {
			view.setImageBitmap(avatar);
			return;
		}
		view.setImageBitmap(nullImage);
		downloadBitmapFacebook(userId, System.getProperty("soicha.facebook.graph", "http://graph.facebook.com/") + userId + "/picture", null, view, null, activity);
	}

	private void downloadBitmapFacebook(long userId, String url, TimelineBase tl, ImageView view, Adapter adapter, Activity activity) {
		FacebookAvatarEntity ae = new FacebookAvatarEntity();
		ae.timeline = tl;
		ae.userId = userId;
		ae.view = view;
		ae.avatar = null;
		ae.srcurl = getIconRealUrl(UrlNormalizer.encode(url), iconNameSuffix);
		ae.adapter = adapter;
		ae.activity = activity;
		if (facebookTaskStack.push(userId, ae) == null) {
			GetFacebookAvatarTask task = new GetFacebookAvatarTask();
			Log.d("Soicha", "Bitmap requested : " + ae.toString());
			task.execute();
		}
	}

	private static String getIconRealUrl(String url, String suffix) {
		// Replaces only a trailing "_normal" followed by an extension: ".../abc_normal.png" with
		// suffix "bigger" becomes ".../abc_bigger.png". URLs without that ending are returned
		// unchanged.
		return url.replaceFirst("_normal(\\.\\w+)$", "_" + suffix + "$1");
	}

	/**
	 * Timeline file-cache name, for example 12345 gives "12345.png".
	 */
	private String getCacheFileName(long userId) {
		return new StringBuilder().append(userId).append(".png").toString();
	}

	/**
	 * A request and its result in one object: timeline, view or adapter says whom to notify, and
	 * avatar is filled in by the task. toString feeds the debug logs.
	 */
	private class AvatarEntity {
		public long userid;
		public String srcurl;
		public Adapter adapter;
		public TimelineBase timeline = null;
		public ImageView view = null;
		public Bitmap avatar = null;

		public String toString() {
			return (timeline != null) ? "TL : " + timeline.title + "  ID : " + userid + "  URL : " + srcurl : "TL : --  ID : " + userid + "  URL : "
					+ srcurl;
		}
	}

	private class SearchAvatarEntity {
		public String loginname;
		public String srcurl;
		public TimelineBase timeline = null;
		public ImageView view = null;
		public Bitmap avatar = null;

		public String toString() {
			return "ID : " + loginname + "  URL : " + srcurl;
		}
	}
	
	private class FacebookAvatarEntity {
		public long userId;
		public String srcurl;
		public Adapter adapter;
		public TimelineBase timeline = null;
		public ImageView view = null;
		public Bitmap avatar = null;
		public Activity activity = null;
	}

	/**
	 * Runs one timeline download per instance, taking whichever entity the stack pops rather than
	 * one handed to it.
	 */
	private class GetTimelineAvatarTask extends LimitedAsyncTask<Void, Void, AvatarEntity> {

		@SuppressLint("NewApi")
		@Override
		protected AvatarEntity doInBackground(Void... params) {
			try {
				AvatarEntity param = taskStack.pop();
				// A null pop means more tasks ran than entities were pushed, so there is nothing
				// to do.
				if (param == null) {
					Log.e("Soicha", "Bitmap compute OVERRUN : ");
					return null;
				}
				Bitmap avatar = null;
				// Requests bound to a timeline that is no longer current are discarded; a null
				// result makes onPostExecute do nothing.
				if (param.timeline != null && param.timeline != Soicha.self.currentTimeline) {
					Log.d("Soicha", "Bitmap compute canceled because TL changed : " + param.toString());
					param = null;
				} else {
					String fname = getCacheFileName(param.userid);
					File f = new File(cachedir, fname);
					try {
						avatar = file2bitmap(f);
						// A miss on the cached file falls through to the network.
						if (avatar == null) {
							if (param.srcurl != null) {
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
								avatar = Image.get(param.srcurl, opt);
							} else {
								// URLが不明な場合はユーザー情報から取得する
								if (UserInfo.getInstance().get(param.userid) == null) {
									// A failed lookup is ignored here; any failure in the
									// following line falls to the outer catch and yields null.
									try {
										User user = Soicha.self.account.twitter.showUser(param.userid);
										UserInfo.getInstance().add(user);
									} catch (TwitterException e) {
									}
								}
								UserEntity ue = UserInfo.getInstance().get(param.userid);
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
								avatar = Image.get(getIconRealUrl(UrlNormalizer.encode(ue.profile_image_url.toString()), iconNameSuffix), opt);
							}

							if (avatar != null) { // Bitmap Getに成功したら
								// The icon is scaled to iconSize and drawn at the origin onto a
								// mutable copy of the mask. The result has the mask's size and is
								// written to the file cache for later runs.
								avatar = Image.resizeBitmap(avatar, iconSize);
								Bitmap bim = maskImage.copy(Bitmap.Config.ARGB_4444, true);
								Canvas canvas = new Canvas(bim);
								Paint paint = new Paint();
								canvas.drawBitmap(avatar, 0.0f, 0.0f, paint);
								avatar = bim;
								Image.save(avatar, f);
							}
						}
					} catch (IOException e) {
						Log.d("Soicha", "Bitmap purge because I/O error : " + param.toString());
						f.delete();
						param = null;
					}
					if (param != null && avatar != null)
						param.avatar = avatar;
				}
				return param;
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(AvatarEntity result) {
			if (result == null) {
				Log.d("Soicha", "Avatar result NULL");
				return;
			}
			// Stores result.avatar even when no bitmap was obtained.
			timelineAvatarCache.put(result.userid, result.avatar);

			// Only one notification happens: a timeline-bound request refreshes the adapter of the
			// current list; otherwise a direct view is set; otherwise an adapter is told which
			// user changed.
			if (result.timeline != null) {
				if (Soicha.self.currentTimeline != null) {
					ListView lv = Soicha.self.currentTimeline.getListView();
					if (lv != null && lv.getAdapter() instanceof TimelineAdaptor) {
						TimelineAdaptor tla = (TimelineAdaptor) lv.getAdapter();
						tla.setUpdatedUserid(result.userid);
					} else if (lv != null && lv.getAdapter() instanceof SearchlineAdaptor) {
						SearchlineAdaptor sla = (SearchlineAdaptor) lv.getAdapter();
						sla.setUpdatedUserid(result.userid);
					}
				}
			} else if (result.view != null) {
				if (result.avatar != null)
					result.view.setImageBitmap(result.avatar);
			} else if (result.adapter != null) {
				if (result.adapter instanceof UserAdapter) {
					UserAdapter ua = (UserAdapter) result.adapter;
					ua.setUpdatedUserid(result.userid);
				} else if (result.adapter instanceof SoichaMenuAdapter) {
					SoichaMenuAdapter sma = (SoichaMenuAdapter) result.adapter;
					sma.setUpdatedUserid(result.userid);
				} else if (result.adapter instanceof SoichaListAdapter) {
					SoichaListAdapter sl = (SoichaListAdapter) result.adapter;
					sl.setUpdatedUserid(result.userid);
				}
			}
		}
	}

	/**
	 * Same pop-and-resolve pattern as the timeline task, keyed by login name. It always downloads
	 * without touching the file cache, and masks the result the same way.
	 */
	private class GetSearchlineAvatarTask extends LimitedAsyncTask<Void, Void, SearchAvatarEntity> {

		@Override
		protected SearchAvatarEntity doInBackground(Void... params) {
			try {
				SearchAvatarEntity param = searchTaskStack.pop();
				if (param == null) {
					Log.e("Soicha", "Bitmap compute OVERRUN on GetSearchlineAvatarTask class");
					return null;
				}
				Bitmap avatar = null;
				if (param.timeline != null && param.timeline != Soicha.self.currentTimeline) {
					Log.d("Soicha", "Bitmap compute canceled because TL changed : " + param.toString());
					param = null;
				} else {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
					opt.inPurgeable = true;
					avatar = Image.get(param.srcurl, opt); // URL指定のキャッシュアイコンは使わない
					if (avatar != null) { // Bitmap Getに成功したら
						avatar = Image.resizeBitmap(avatar, iconSize);
						Bitmap bim = maskImage.copy(Bitmap.Config.ARGB_4444, true);
						Canvas canvas = new Canvas(bim);
						Paint paint = new Paint();
						canvas.drawBitmap(avatar, 0.0f, 0.0f, paint);
						avatar = bim;
					}
					if (param != null && avatar != null)
						param.avatar = avatar;
				}
				return param;
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(SearchAvatarEntity result) {
			if (result == null) {
				Log.d("Soicha", "Avatar result NULL");
				return;
			}
			// The result is cached under the login name even if the download failed.
			searchlineAvatarCache.put(result.loginname, result.avatar);

			if (result != null && result.timeline != null) {
				if (Soicha.self.currentTimeline != null) {
					ListView lv = Soicha.self.currentTimeline.getListView();
					if (lv != null && lv.getAdapter() instanceof SearchlineAdaptor) {
						SearchlineAdaptor tla = (SearchlineAdaptor) lv.getAdapter();
						tla.setUpdatedLoginname(result.loginname);
					}
				}
			} else if (result != null && result.view != null) {
				result.view.setImageBitmap(result.avatar);
			}
		}
	}
	
	/**
	 * Same flow as the timeline task, using "fb<id>.png" files and Facebook keys. Unlike the other
	 * tasks, it has no catch-all around doInBackground.
	 */
	private class GetFacebookAvatarTask extends LimitedAsyncTask<Void, Void, FacebookAvatarEntity> {

		@Override
		protected FacebookAvatarEntity doInBackground(Void... params) {
			FacebookAvatarEntity param = facebookTaskStack.pop();
			if (param == null) {
				Log.e("Soicha", "Bitmap compute OVERRUN on GetFacebookAvatarTask class");
				return null;
			}
			Bitmap avatar = null;
			if (param.timeline != null && param.timeline != Soicha.self.currentTimeline) {
				Log.d("Soicha", "Bitmap compute canceled because TL changed : " + param.toString());
				param = null;
			} else {
				String fname = "fb"+param.userId+".png";
				File f = new File(cachedir, fname);
				try {
					avatar = file2bitmap(f);
					if (avatar == null) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
						avatar = Image.get(param.srcurl, opt);
						if (avatar != null) { // Bitmap Getに成功したら
							avatar = Image.resizeBitmap(avatar, iconSize);
							Bitmap bim = maskImage.copy(Bitmap.Config.ARGB_4444, true);
							Canvas canvas = new Canvas(bim);
							Paint paint = new Paint();
							canvas.drawBitmap(avatar, 0.0f, 0.0f, paint);
							avatar = bim;
							Image.save(avatar, f);
						}
					}
				} catch (IOException e) {
					Log.d("Soicha", "Bitmap purge because I/O error : " + param.toString());
					f.delete();
					param = null;
				}
				if (param != null && avatar != null)
					param.avatar = avatar;
			}
			return param;
		}

		@Override
		protected void onPostExecute(FacebookAvatarEntity result) {
			if (result == null) {
				Log.d("Soicha", "Avatar result NULL");
				return;
			}
			facebookAvatarCache.put("fb"+result.userId, result.avatar);
			
			// An adapter takes priority over a timeline here, the reverse of the timeline task's
			// order.
			if(result.adapter != null){
				if (result.adapter instanceof SoichaMenuAdapter) {
					SoichaMenuAdapter sma = (SoichaMenuAdapter) result.adapter;
					sma.setUpdatedUserid(result.userId);
				}
			}else if (result.timeline != null) {
				if (Soicha.self.currentTimeline != null) {
					ListView lv = Soicha.self.currentTimeline.getListView();
					if (lv != null && lv.getAdapter() instanceof FacebookFeedAdaptor) {
						FacebookFeedAdaptor fba = (FacebookFeedAdaptor) lv.getAdapter();
						fba.setUpdatedUserid(result.userId);
					} else if(lv != null && lv.getAdapter() instanceof FacebookCommentAdaptor) {
						FacebookCommentAdaptor fbc = (FacebookCommentAdaptor) lv.getAdapter();
						fbc.setUpdatedUserid(result.userId);
					}
				}
			} else if (result.view != null) {
				result.view.setImageBitmap(result.avatar);
				// Lets the detail screen pick up comment images once they arrive.
				if(result.activity != null && result.activity instanceof FacebookFeedDetailActivity ){
					FacebookFeedDetailActivity fdetail = (FacebookFeedDetailActivity)result.activity;
					fdetail.notifyCommentImage(result.userId, result.avatar);
				}
			}
		}
	}

	/**
	 * Trims the file cache to 1000 entries by deleting the oldest first; for example, 1005 entries
	 * causes the five oldest files to be deleted.
	 */
	public void resizeCacheSize() {
		String[] calist = cachedir != null ? cachedir.list() : null;
		if (calist != null && calist.length > 1000) {
			File[] files = cachedir.listFiles();
			ArrayList<File> flist = new ArrayList<File>();
			for (int fl = 0; fl < files.length; fl++) {
				flist.add(files[fl]);
			}
			Collections.sort(flist, comparator);
			for (int del = 0; del < calist.length - 1000; del++) {
				File delFile = flist.get(del);
				delFile.delete();
			}
		}
	}
}
