/*
 * Shows Twitter search results for one account as a pull-to-refresh list. Each update method
 * starts a GetSearchlineTask. Its background step runs updateScreenMain, which sets paging on the
 * shared Query and searches; its UI step hands the result to refleshTimeline, which merges tweets
 * into searchlineElements and repositions the list. Once filled, the list has the headerFooter
 * placeholder at index 0 (and 1 when SoichaUtil.isSoichaPro() is false) and at the end;
 * searchLineAlreadyRead, setSeparators and resizeTimelineAd depend on that layout. Paging state
 * (sinceid, maxid, gapCheckId) is read from the TimelineBase at the given index in
 * Soicha.self.timelines.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.SearchlineAdaptor;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.DateTimeUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.TwitterExceptionUtil;

import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.TwitterException;
import twitter4j.URLEntity;

@SuppressWarnings("unchecked")
public class SearchlineImpl extends TimelineBase {
	/**
	 * Backing list of the adapter: leading placeholder rows, tweets in the order they were merged,
	 * then one trailing placeholder.
	 */
	private ArrayList<TimelineElement> searchlineElements = new ArrayList<TimelineElement>();
	/**
	 * The one Query reused by every load; updateScreenMain changes its count, sinceId and maxId
	 * before each search.
	 */
	private Query targetSearchParam= null;
	/**
	 * A single element inserted at every placeholder position; if a load adds no tweets, maxid is
	 * taken from this row's messageid.
	 */
	private TimelineElement headerFooter = new TimelineElement();
	private SearchlineAdaptor searchlineAdapter;
	private Avatar avatar;
	/**
	 * Only the most recently started load is kept, so calcelTask cannot reach earlier ones.
	 */
	private GetSearchlineTask task = null;
	/**
	 * Serialises background loads, since they all mutate targetSearchParam.
	 */
	private Object objLock = new Object();
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FOOTER = 2;
	/**
	 * Static, so shared by all instances; time is overwritten for each tweet, and now is set once
	 * when the class loads.
	 */
	private static Calendar now = Calendar.getInstance();
	private static Calendar time = Calendar.getInstance();
	/**
	 * Written by the background step on a TwitterException and read by the failure toast in
	 * onPostExecute.
	 */
	private String twitterExceptionMessage = "";
	public Object[] parameter;
	
	public SearchlineImpl(Activity argActivity, Account argAccount, int argId, String argTitle, Object... argParams) throws Exception {
		account = argAccount;
		type = argId;
		title = argTitle;
		parameter = argParams;
		avatar = Avatar.getInstance();
		
		switch (argId) {
		case TimelineFactory.TYPE_SEARCH:
		case TimelineFactory.TYPE_NEARBY:
			// argParams[0] must be a Query; with no parameters this line throws
			// ArrayIndexOutOfBoundsException, and any other id falls to the default branch and
			// throws.
			if (!(argParams[0] instanceof Query)) {
				throw new Exception("TimeLine(TYPE_SEARCH) parameter0 type error :" + argParams[0].getClass().getName() + " for Query");				
			}
			targetSearchParam = (Query)argParams[0];
			searchlineAdapter = new SearchlineAdaptor(argActivity, R.layout.searchline_element, searchlineElements);
			searchlineAdapter.setOwner(argAccount.loginname);
			break;
		default: 
			throw new Exception(this.getClass().getName() + " cannot support ID : " + argId);
		}
	}

	@Override
	public Activity getActivity() {
		return (Activity)searchlineAdapter.getContext();
	}

	@Override
	public void setActivity(Activity activity) {
		searchlineAdapter.setContext(activity);
	}

	@Override
	public void onPauseTimeline() {
		// Drops the adapter's per-pause records and the list background while the timeline is not
		// shown.
		searchlineAdapter.clearUpdatedUserid();
		searchlineAdapter.clearUpdatedFileName();
		if (timelineView != null) {
			timelineView.setBackgroundDrawable(null);
		}
	}
		
	@Override
	public void setView(View argView) {
		// The adapter is attached here, so list operations elsewhere need setView to have run
		// first.
		timelineView = (ListView)argView.findViewById(R.id.pull_to_refresh_timeline_body);
		timelineView.setAdapter(searchlineAdapter);
	}
	
	@Override
	public void updateTimeLine(Activity activity, int timelineIndex) {
		// initSelection 1 lets refleshTimeline place the cursor according to the reload-cursor
		// setting.
		task = new GetSearchlineTask(activity, timelineIndex, TYPE_HEADER, 0, 1);
		task.execute();
	}

	@Override
	public void updateTimeLine(Activity activity, int timelineIndex, int initSelection) {
		task = new GetSearchlineTask(activity, timelineIndex, TYPE_HEADER, 0, initSelection);
		task.execute();
	}

	@Override
	public void updateTimeLineNew(Activity activity, int timelineIndex) {
		task = new GetSearchlineTask(activity, timelineIndex, TYPE_HEADER, 0, 1);
		searchlineAdapter.notifyDataSetChanged();
		task.execute();
	}

	@Override
	public int updateTimeLineAuto(Activity activity, int timelineIndex, List<?> timelines) {
		// initSelection 5 matches neither selection branch in refleshTimeline, so the list stays
		// at the position set just after the merge; 0 is always returned.
		task = new GetSearchlineTask(activity, timelineIndex, TYPE_HEADER, 0, 5);
		searchlineAdapter.notifyDataSetChanged();
		task.execute();
		return 0;
	}

	@Override
	public void updateTimeLineMore(Activity activity, int timelineIndex) {
		// A footer load fetches older tweets and appends them.
		task = new GetSearchlineTask(activity, timelineIndex, TYPE_FOOTER, 0, 1);
		searchlineAdapter.notifyDataSetChanged();
		task.execute();
	}

	@Override
	public void updateTimeLineGap(Activity activity, int timelineIndex, int gapPos) {
	}

	@Override
	public void resumeTimeline(TimelineBase tl, ArrayList<TimelineElement> elements) {
	}

	@Override
	public void calcelTask() {
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public void timelineTop() {
		((PullToRefreshListView)timelineView).timelineTop();
	}

	@Override
	public void timelineBottom() {
		// The last row is the trailing placeholder.
		int lastNo = timelineView.getCount() - 1;
		timelineView.setSelection(lastNo);
	}

	@Override
	public void timelineNewTweet() {
		timelineView.setSelection(newTweetNo);
	}

	
	
	/**
	 * Resets the reload button only when the pending reload belongs to this timeline's type, and
	 * removes every entry for timelineIndex from taskPageList.
	 */
	private void changeReloadButton(Activity activity, int timelineIndex ,TimelineBase timelineBase) {
		// 再読み込みボタンの表示を元に戻す
		if (timelineBase == null || activity == null || activity.isFinishing()) {
			return ;
		} else {
			if (Soicha.self.pageReloadType == timelineBase.type) {
				Soicha.self.pageReloadFlag = false;
				Soicha.self.pageReloadType = 0;
				ImageView reload = (ImageView)activity.findViewById(R.id.Reload);
				reload.setImageResource(R.drawable.reload);		
				for (int i = 0; i < Soicha.self.taskPageList.size(); i++){
					if (Soicha.self.taskPageList.get(i) == timelineIndex) {
						Soicha.self.taskPageList.remove(i);
						// Steps back after a removal so the element that shifted into slot i is
						// still checked.
						i--;
					}
				}				
			} else {
				return ;
			}		
		}
	}
	
	/**
	 * Runs off the UI thread; returns null on a TwitterException or when no search is issued,
	 * which onPostExecute treats as failure.
	 */
	private QueryResult updateScreenMain(Activity activity, int timelineIndex, int type, int gapPos){
		QueryResult qresult = null;

		TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);

		SoichaConfig conf = new SoichaConfig();
		// Page size comes from the logged-in account's settings.
		int loadsize = conf.getLoadTweetSize(Soicha.self.account.userid);

		//get new data
		QueryResult tmpResult = null;
		ProgressIndicator.enterProgressing();
		
		try {
			Log.d("Soicha","TL data download start");			
			targetSearchParam.setCount(loadsize);
				// Footer loads page backwards from the oldest loaded id, so the first result
				// repeats the row already shown, which refleshTimeline skips.
				if (type == TYPE_FOOTER) {
					targetSearchParam.setMaxId(checkBase.maxid);
				} else {
					if (checkBase.sinceid > 0) {
						// Since-id is exclusive, so the minus one brings back the newest known
						// tweet as well; e.g. sinceid 1000 sends 999 and tweet 1000 returns as the
						// stop marker.
						targetSearchParam.setSinceId(checkBase.sinceid - 1);
					} else {
						targetSearchParam.setMaxId(-1);
					}
				}
				// Only TYPE_SEARCH issues a request; for any other type tmpResult stays null.
				switch(this.type){
				case TimelineFactory.TYPE_SEARCH:
					tmpResult = account.twitter.search(targetSearchParam);
					break;
				default:
					break;
				}
				qresult = tmpResult;
			if (tmpResult != null) {
				checkBase.sinceid = tmpResult.getSinceId();
			}						
			Log.d("Soicha","TL data download start");
	

		} catch (TwitterException e) {
			twitterExceptionMessage = TwitterExceptionUtil.toMessage(e);
			e.printStackTrace();
		}
		ProgressIndicator.leaveProgressing();
		return qresult;
		
	}
	
	/**
	 * Runs on the UI thread after a load: strips the placeholders, marks old rows read, inserts
	 * new tweets, restores placeholders and separators, then places the cursor and may play a
	 * sound.
	 */
	private void refleshTimeline(Context context, QueryResult results, int timelineIndex, int type, int gapPos, int initSelection) {
		if (Soicha.self.timelines.size() <= timelineIndex || timelineView == null) {
			return ;
		}
		int loc = 0;
        int new_tweet_count=0;

        boolean refreshmoreFlg = false;
        boolean firstReadFlg = false;
        
        List<twitter4j.Status> statuses = results.getTweets();
        TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);
        // The first visible row and its pixel offset are captured before the list changes, so the
        // old view can be restored.
        int viewPos = 0;
        if (timelineView != null) {
        	viewPos = timelineView.getFirstVisiblePosition();
        }
		int viewPosY = 0;
        if (timelineView != null && timelineView.getChildAt(0) != null) {
        	viewPosY = timelineView.getChildAt(0).getTop();
        }
        
		if (searchlineElements.size() == 0) {
			firstReadFlg = true;
		}

		// Must run before any insert: it removes the placeholders so indices below refer to tweets
		// only.
		searchLineAlreadyRead();

		if (type != TYPE_FOOTER && !firstReadFlg && searchlineElements.size() > 0) {
			// The newest row already held becomes the boundary; header results at or below this id
			// end the merge.
			checkBase.gapCheckId = searchlineElements.get(0).messageid;			
		}
		
		searchlineElements.add(loc, headerFooter);
		loc++;

		if (!SoichaUtil.isSoichaPro()) {
			searchlineElements.add(loc, headerFooter);
			loc++;
		}

		for (twitter4j.Status tweet : statuses) {				
			// On a footer load the first tweet is dropped and loc jumps to the list end, so the
			// remaining older tweets are appended.
			if (type == TYPE_FOOTER && refreshmoreFlg == false)  {
				// 過去読み込みの場合は先頭の1件を読み飛ばし、末尾から追加する
				loc = searchlineElements.size() - 1;
				refreshmoreFlg = true;
				loc++;
			} else if (tweet.getId() > checkBase.gapCheckId || firstReadFlg || refreshmoreFlg)  {
				TimelineElement el = new TimelineElement();
				GeoLocation geoLocation = null;
				boolean twicppflg = false;
				el.messageid = tweet.getId();
				el.userid = tweet.getUser().getId();
				el.message = tweet.getText();
				el.imageUrlList = Image.createImageUrlList(el.message, geoLocation);
				el.source = tweet.getSource();
				// For a retweet, the original tweet's creation time is shown.
				if (tweet.getRetweetedStatus() != null && tweet.getRetweetedStatus().getCreatedAt() != null) {
					time.setTime(tweet.getRetweetedStatus().getCreatedAt());
				} else {
					time.setTime(tweet.getCreatedAt());
				}
				el.date = DateTimeUtil.buildDateString(time, now);
				// 新しく取得したデータは未読とする
				el.alreadyReadFlg = 0;
				el.favorited = tweet.isFavorited();
				el.in_reply_to_status_id = tweet.getInReplyToStatusId();
				el.screenName = tweet.getUser().getScreenName();
				el.name = tweet.getUser().getName();
				el.isProtected = tweet.getUser().isProtected();

				if (twicppflg) {
					el.latitude = geoLocation.getLatitude();
					el.longitude = geoLocation.getLongitude();
				}

				// URLの解析
				StringBuffer tmpMessage = new StringBuffer();
				String tmpAllMessage = tweet.getText();
				URLEntity[] urls = tweet.getURLEntities();
				MediaEntity[] medias = tweet.getMediaEntities();
				// Each short URL is replaced in the text by its expanded form, and the expanded
				// URLs are collected for image lookup.
				if (urls != null) {
			        for (URLEntity tmpMedia : urls) {
						if (tmpMedia.getExpandedURL() != null && tmpMedia.getExpandedURL().trim().length() > 0) {
					        tmpMessage.append(tmpMedia.getExpandedURL().toString()).append(" ");
					        tmpAllMessage = tmpAllMessage.replace(tmpMedia.getURL().toString(), tmpMedia.getExpandedURL().toString());
						}
						
			        }
				}
				
				if (medias != null) {
					ArrayList<String> imageItem = new ArrayList<String>();
			        for (MediaEntity tmpMedia : medias) {
						if (tmpMedia.getMediaURL() != null && tmpMedia.getMediaURL().trim().length() > 0) {
					        tmpMessage.append(tmpMedia.getMediaURL().toString()).append(" ");
					        // replaceAll treats the short URL as a regular expression, unlike the
					        // replace used for URL entities.
					        tmpAllMessage = tmpAllMessage.replaceAll(tmpMedia.getURL().toString(), "http://" + tmpMedia.getDisplayURL().toString());
						}
			        }
				}
				// If any URL was collected, the image list is rebuilt from those URLs and the
				// expanded text replaces the raw tweet.
				if(tmpMessage.toString().trim().length() > 0) {
			        el.imageUrlList = Image.createImageUrlList(tmpMessage.toString(), geoLocation);
			        el.message = tmpAllMessage;
				}

				// ミュート登録されていないか調べる
				if (!SoichaUtil.isMessageMutable(el.message, Soicha.self.account.userid, 100)
						&& !SoichaUtil.isUserMutable(el.screenName, Soicha.self.account.userid, 100)
						&& !SoichaUtil.isClientMutable(el.source, Soicha.self.account.userid, 100)) {				
					// Muted tweets are skipped without advancing loc or the new-tweet count.
					searchlineElements.add(loc, el);

					if (el.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, el.imageUrlList, null, el.screenName, el);
					}
					avatar.getBitmap(el.screenName, tweet.getUser().getProfileImageURL());

					new_tweet_count++;
					loc++;
				
				}
			} else {
				break;
			}
		}
		// The last row is the oldest tweet, which becomes the anchor for the next footer load.
		checkBase.maxid = searchlineElements.get(searchlineElements.size() - 1).messageid;		

		if (this.type != TimelineFactory.TYPE_USERS) {
	        // 終端ViewのList化
			searchlineElements.add(searchlineElements.size(), headerFooter);
		}
		
		// 区切り行を設定する
		setSeparators();
		
		if (type == TYPE_HEADER) {
			checkBase.timelineNewFlg = false;
		} else if (type == TYPE_FOOTER) {
			checkBase.timelineMoreFlg = false;
		}		
		
		// リストの表示を更新する
		searchlineAdapter.notifyDataSetChanged();
		// loc is the row after the last inserted tweet.
		timelineView.setSelectionFromTop(loc, 0);

		SoichaConfig conf = new SoichaConfig();
		int reloadCursorLocation = conf.getReloadCursorLocation(Soicha.self.account.userid);
		
		// With initSelection 1, a header load uses the cursor setting: 0 goes to the last new
		// tweet, 2 keeps the old view, anything else goes to row 1; a footer load keeps the old
		// view.
		if (initSelection == 1) {
			if (type != TYPE_FOOTER) {
				if (reloadCursorLocation == 0) {
					if (!SoichaUtil.isSoichaPro()) {
						setSelectionSearchline(loc - 1);
					} else {
						setSelectionSearchline(loc - 1);
					}
				} else if (reloadCursorLocation == 2) {
					if (new_tweet_count > 0 && viewPos > 0) {
						// The old view is shifted down by the rows inserted above it; e.g. first
						// visible row 3 with 4 new tweets becomes row 7 at the same pixel offset.
						timelineView.setSelectionFromTop(viewPos + new_tweet_count, viewPosY);
					} else {
						timelineView.setSelectionFromTop(viewPos, viewPosY);
					}
				} else {
					setSelectionSearchline(1);
				}
			} else {
				timelineView.setSelectionFromTop(viewPos, viewPosY);
			}
		} else if (initSelection == 2) {
			setSelectionSearchline(1);
		}
		// Index of the last inserted tweet, used by timelineNewTweet.
		checkBase.newTweetNo = loc - 1;
		conf = new SoichaConfig();
		int sound_setting = conf.getSoundSetting(Soicha.self.account.userid);
		
		// The sound plays only when a tweet was added and the sound setting is 0 or 1.
		if(new_tweet_count != 0 && (sound_setting == 0 || sound_setting == 1)){		
			float ringVol = SoichaUtil.ringVolume(context);
			if(sound_setting == 0 || sound_setting == 1){
				Soicha.self.soundPool.play(Soicha.self.soundIds[2],ringVol,ringVol,1,0,1.0f);
			}
		}

		Log.d("Soicha","end interpret");
		statuses.clear();
		Log.d("Soicha","reload end");
	}
	
	/**
	 * Removes the end placeholder first, then index 1, then index 0, so earlier removals do not
	 * shift later targets; assumes any non-empty list has the full placeholder layout.
	 */
	public void searchLineAlreadyRead() {
		if (searchlineElements.size() != 0) {
	        // ヘッダ・フッタ行を取り除く
			searchlineElements.remove(searchlineElements.size() - 1);
			if (!SoichaUtil.isSoichaPro()) {
				searchlineElements.remove(1);
			}
			searchlineElements.remove(0);
		}

		for (TimelineElement el : searchlineElements) {
			el.alreadyReadFlg = 1;
		}
	}

	/**
	 * Flags the placeholder rows as separators: index 0, index 1 when isSoichaPro() is false, and
	 * the current last index.
	 */
	private void setSeparators() {
		searchlineAdapter.mSeparatorsSet.clear();
		searchlineAdapter.addSeparatorItem(0);
		if (!SoichaUtil.isSoichaPro()) {
			searchlineAdapter.addSeparatorItem(1);
		}
        if (this.type != TimelineFactory.TYPE_USERS){
            searchlineAdapter.addSeparatorItem(searchlineElements.size() - 1);
        }
	}

	@Override
	public void destroyStatus(long messageid) throws TwitterException {
		TimelineElement removeObj = getSearchlineElement(messageid);
		if (removeObj != null) {			
			account.twitter.destroyStatus(removeObj.messageid);
		}
	}

	@Override
	public void removeElement(long messageid) {
		TimelineElement removeObj = getSearchlineElement(messageid);
		if (removeObj != null) {			
			searchlineElements.remove(removeObj);			
			setSeparators();
			searchlineAdapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Scans the whole list, so if several rows share the id, the last match is returned; null if
	 * none.
	 */
	private TimelineElement getSearchlineElement(long messageid) {
		TimelineElement result = null;
		for (TimelineElement searchlineElement: searchlineElements) {
			if (searchlineElement.messageid == messageid) {
				result = searchlineElement;
			}
		}
		return result;
	}

	@Override
	public void resumeAvater() {
	}

	@Override
	public void refrectSettingTimeline() {
		if (searchlineElements.size() != 0) {
	        searchlineAdapter.notifyDataSetChanged();
		}		
	}


	@Override
	public SoichaListElement getListParam() {
		return null;
	}
	
	@Override
	public Query getSearchQuery() {
		return targetSearchParam;
	}

	@Override
	public void clearTimelineCash() {
		searchlineElements.clear();
        searchlineAdapter.notifyDataSetChanged();
        sinceid = -1;
        maxid = -1;
        gapCheckId = -1;
        newTweetNo = 0;
	}


	@Override
	public void clearNotification(Context context, int timelineType) {
	}

	@Override
	public void changeMultiReplyMode(boolean multiReplyMode) {
		searchlineAdapter.changeMultiReplyMode(multiReplyMode);
	}
	
	public void setSelectionSearchline(int num) {
		((PullToRefreshListView)timelineView).setSelectionTimeline(num);
	}

	
	@Override
	public void checkAlreadyRead(Activity activity){
		boolean alreadyReadFlg= false;
		// The final row is the trailing placeholder and is skipped; any unread tweet row that is
		// not a separator or gap row keeps the notification.
		for (int i = 0; i < searchlineElements.size()-1; i++) {
			if (!searchlineAdapter.mSeparatorsSet.contains(i) && searchlineElements.get(i).gapFlg != 1 && searchlineElements.get(i).alreadyReadFlg == 0) {
				alreadyReadFlg = true;
			}
		}
		if (!alreadyReadFlg) {
			clearNotification(activity, Soicha.self.currentTimeline.type);
		}
	}

	@Override
	public long getSinceid() {
		return sinceid;
	}

	@Override
	public void setSinceid(long sinceid) {
		this.sinceid = sinceid;
	}

	@Override
	public int getElementCount() {
		return ((PullToRefreshListView)timelineView).getElementCount();
	}

	@Override
	public void resizeTimeline(Activity activity) {
	}

	@Override
	public void resizeTimelineAd(Activity activity) {
		// Removes the second leading row and moves the trailing separator to the new last index;
		// the separator at index 1 is left in place.
		if (searchlineElements.size() > 2) {

			 searchlineElements.remove(1);
			 searchlineAdapter.mSeparatorsSet.remove(searchlineAdapter.mSeparatorsSet.last());
	         searchlineAdapter.addSeparatorItem(searchlineElements.size()-1);
	         searchlineAdapter.notifyDataSetChanged();

		}
	}

	@Override
	public void resetAccountInfo(Account account) {
		this.account = account; 
		searchlineAdapter.setOwner(account.loginname);
		searchlineAdapter.notifyDataSetChanged();
	}
	
	private class GetSearchlineTask extends LimitedAsyncTask<Void, Void, QueryResult> {
		private Activity activity;
		private int timelineIndex;
		private int type;
		private int gapPos;
		private int initSelection;
		
		public GetSearchlineTask(Activity argActivity, int argTimelineIndex, int argType, int argGapPos, int argInitSelection) {
			activity = argActivity;
			timelineIndex = argTimelineIndex;
			type = argType;
			gapPos = argGapPos;
			initSelection = argInitSelection;
		}
		
		@Override
		public void onPreExecute() {
		}


		@Override
		public QueryResult doInBackground(Void... params) {
			QueryResult result = null;
			try {
				// The cancel check runs after the lock is taken, so a task cancelled while waiting
				// makes no request.
				synchronized(objLock) {
					if (!isCancelled()) {
						result = updateScreenMain(activity, timelineIndex, type, gapPos);
					}
				}
			} catch (Exception e) {
		    	e.printStackTrace();
			}
			return result;
		}

		@Override
		public void onPostExecute(QueryResult result) {
			// A null result means no search ran or it failed; the load's flag is reset and the
			// refresh spinner stopped without changing the list.
			if (result == null) {
				Toast.makeText(activity, "読み込み失敗：" + twitterExceptionMessage, Toast.LENGTH_SHORT).show();
				if (Soicha.self.timelines.size() <= timelineIndex) {
					return;
				}
		 		// Clearing the matching flag lets another load of that kind start.
		 		if (type == TYPE_HEADER){
		 			Soicha.self.timelines.get(timelineIndex).timelineNewFlg = false;
		 		} else if(type == TYPE_FOOTER){
		 			Soicha.self.timelines.get(timelineIndex).timelineMoreFlg = false;
		 		}
		 		searchlineAdapter.notifyDataSetChanged();
		 		changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
	 			((PullToRefreshListView)timelineView).onRefreshComplete();	
			} else {
				// The timeline may have been removed while loading, so the index is checked again
				// before the button and spinner are reset.
				refleshTimeline(activity.getApplicationContext(), result, timelineIndex, type, gapPos, initSelection);

				if(Soicha.self.timelines.size() > timelineIndex) {
					changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
					((PullToRefreshListView)timelineView).onRefreshComplete();				
				}
			}
		}
	}
}
