/*
 * Shows the Facebook notifications for this timeline's account in a pull-to-refresh list. Each
 * update method builds a GetTimelineTask. Its background step holds objLock and calls
 * updateScreenMain, which fetches either a stored paging URL or an FQL query and wraps the JSON in
 * a FacebookNotificationObject. onPostExecute then either reports a failure or hands the result to
 * refleshTimeline. That method strips the old header rows, marks existing items read, inserts the
 * new items after fresh header rows, updates the stored last-notified time, moves the list and may
 * post a status-bar notification. facebookElements is shared by the adapter and these steps, and
 * pagingPrevious and pagingNext carry state from one fetch to the next.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.welrofen.android.soicha.activity.TimeLineActivity;
import jp.co.welrofen.android.soicha.adapter.FacebookNotificationAdaptor;
import jp.co.welrofen.android.soicha.adapter.FacebookNotificationElement;
import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Query;
import twitter4j.TwitterException;

/**
 * クラス： FacebookNotificationImpl 
 * ＜処理概要＞ Facebookのお知らせタイムラインのImpl
 */
public class FacebookNotificationImpl extends TimelineBase {
	/** ADapter */
	private FacebookNotificationAdaptor facebookNotificationAdaptor;
	/** Facebook Feed Elementリスト */
	private ArrayList<FacebookNotificationElement> facebookElements = new ArrayList<FacebookNotificationElement>();
	
	/** Facebook Object */
	private Facebook facebook;
	
	/** アバター */
	private Avatar avatar;
	
	/** ターゲットユーザID */
	private long targetUserId = 0;
	
	/** ターゲットリストID */
	private int targetListId = 0;

	/** Header Footer */
	private static final int TYPE_HEADER = 1;
	/**
	 * TYPE_FOOTER is also the fetch type for past items in GetTimelineTask, so an older-page
	 * fetch takes the footer paths in updateScreenMain and refleshTimeline.
	 */
	private static final int TYPE_FOOTER = 2;
	

	/** ページングに使うURL */
	private String pagingPrevious = null;
	/**
	 * URL of the next older page. It is taken from the first non-empty newer result, replaced
	 * after each non-empty older-page fetch, and reset to null together with pagingPrevious when a
	 * task runs with clearFlg.
	 */
	private String pagingNext = null;
	
	/** 取得済みの最新作成日時 */
	private long newCreatedTime = 0;
	
	/**
	 * One shared placeholder element, inserted at index 0 (and also at index 1 when not Pro) as
	 * header rows. setSeparators marks those same indexes, and timelineAlreadyRead removes them
	 * before each refresh.
	 */
	private FacebookNotificationElement headerFooter = new FacebookNotificationElement();
	
	/** Task */
	private GetTimelineTask task = null; 
	/** ロック */
	private Object objLock = new Object();

	public Object[] parameter;

	/**
	 * コンストラクタ
	 * @param context
	 * @param account account
	 * @param type タイムラインの種類
	 * @param title タイムラインのタイトル
	 */
	FacebookNotificationImpl(Context context, Account account, int type, String title, Object... parameter) throws Exception {
		super();
		this.account = account;
		this.type = type;
		this.title = title;
		this.parameter = parameter;
		// The Facebook client comes from Soicha.self.account, not from the account argument.
		avatar = Avatar.getInstance();
		facebook = Soicha.self.account.facebook;
			
		// Adapter initialize
		facebookNotificationAdaptor = new FacebookNotificationAdaptor(
				context,
				R.layout.timeline_element,
				facebookElements);
		
		// setAdapterOwner reads account.userid, so it must run after the account field is
		// assigned.
		setAdapterOwner();
	}
	
	@Override
	public void setView(View view) {
		// Later methods cast this view to PullToRefreshListView, so the layout must supply that
		// type under this id.
		timelineView = (ListView)view.findViewById(R.id.pull_to_refresh_timeline_body);
		timelineView.setAdapter(facebookNotificationAdaptor);
	}
	
	@Override
	public void onPauseTimeline() {
		facebookNotificationAdaptor.clearUpdatedUserid();
		facebookNotificationAdaptor.clearUpdatedFileName();
	}
	
	@Override
	public void updateTimeLine(Activity activity, int timelineIndex) {
		// An initSelection of 1 makes refleshTimeline choose the final position from the reload
		// cursor setting.
		task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 1, false); 
		task.execute();
	}
	
	@Override
	public void updateTimeLine(Activity activity, int timelineIndex, int initSelection) {
		task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, initSelection, false); 
		task.execute();
	}
	
	public void updateTimeLineReflesh(Activity activity, int timelineIndex) {
		// clearFlg true resets both paging URLs before the fetch and empties the list only once a
		// result arrives. An initSelection of 2 selects position 1 afterwards.
		task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 2, true); 
		facebookNotificationAdaptor.notifyDataSetChanged();
		task.execute();
	}

	@Override
	public int updateTimeLineAuto(Activity activity, int timelineIndex, List<?> list) {
		// Automatic updates are not supported here; this always returns 0.
		return 0;
	}
	
	@Override
	public void updateTimeLineNew(Activity activity, int timelineIndex) {
		task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 1, false); 
		facebookNotificationAdaptor.notifyDataSetChanged();
		task.execute();
	}

	@Override
	public void updateTimeLineMore(Activity activity, int timelineIndex) {
		// TYPE_FOOTER makes updateScreenMain request pagingNext, the older page.
		task = new GetTimelineTask(activity, timelineIndex, TYPE_FOOTER, 1, false); 
		facebookNotificationAdaptor.notifyDataSetChanged();
		task.execute();
	}

	@Override
	public void updateTimeLineGap(Activity activity, int timelineIndex, int timelineNo) {

	}

	@Override
	public Activity getActivity() {
		// The cast requires that the adapter's context, set in the constructor or by setActivity,
		// is an Activity.
		return (Activity)facebookNotificationAdaptor.getContext();
	}

	@Override
	public void setActivity(Activity activity) {
		facebookNotificationAdaptor.setContext(activity);
	}

	@Override
	public void calcelTask() {
		// doInBackground checks isCancelled only once, before it starts the fetch.
		if(task != null) task.cancel(true);
	}

	/**
	 * changeReloadButton
	 */
	private void changeReloadButton(Activity activity, int timelineIndex, TimelineBase checkBase) {
		// Acts only when the pending reload type matches this timeline's type. It resets the
		// reload flag and icon, then removes every taskPageList entry equal to timelineIndex. ii
		// is decremented after each removal so the element shifted into that slot is checked too.
		if(checkBase == null || activity == null || activity.isFinishing()) return;
		if(Soicha.self.pageReloadType == checkBase.type) {
			Soicha.self.pageReloadFlag = false;
			Soicha.self.pageReloadType = 0;
			ImageView button = (ImageView)activity.findViewById(R.id.Reload);
			button.setImageResource(R.drawable.reload);
			for(int ii=0; ii<Soicha.self.taskPageList.size(); ii++) {
				if(Soicha.self.taskPageList.get(ii) == timelineIndex) {
					Soicha.self.taskPageList.remove(ii);
					ii--;
				}
			}
		}
	}

	/**
	 * updateScreenMain
	 * 
	 * ＜処理概要＞ updateScreenMain処理
	 */
	private FacebookNotificationObject updateScreenMain(Activity activity, int timelineIndex, int type){
		// Returns null on a JSON, Facebook or IO error, or when no paging URL is set and this.type
		// is not TYPE_FACEBOOK_NOTIFY. leaveProgressing sits after the catch blocks, so it also
		// runs after any of those handled errors.
		FacebookNotificationObject obj = null;
		ProgressIndicator.enterProgressing();
		try{
			Log.d("Soicha", "Facebook data download start" + new Date().toGMTString() + " ");
			
			JSONObject jsonObject;

			// Older pages are read straight from pagingNext.
			if(type == TYPE_FOOTER){
				jsonObject = Util.parseJson(Util.openUrl(pagingNext, "GET", null));
				obj = new FacebookNotificationObject(jsonObject);
			}
			else if(pagingPrevious != null){
				jsonObject = Util.parseJson(Util.openUrl(pagingPrevious, "GET", null));
				obj = new FacebookNotificationObject(jsonObject);
			}
			else{
				Bundle params;
				String jsonString;
				// Switches on the field this.type, the timeline kind, not on the fetch-type
				// parameter of the same name.
				switch (this.type){
					case TimelineFactory.TYPE_FACEBOOK_NOTIFY:
						params = new Bundle();
						params.putString("method", "fql.query");
						Log.d("SoiService", "Facebook Account_id is " + account.userid);
						String strQuery = "SELECT notification_id, sender_id, object_id, title_text, body_text, href, created_time, is_unread, updated_time FROM notification WHERE recipient_id=" + account.userid + " AND is_hidden = 0";
						params.putString("query", strQuery);
						jsonString = facebook.request(params);
						Log.d("SoiService", "Facebook notification is " + jsonString);
						// FQL returns a bare JSON array, and a length of 2 or less is treated as
						// "[]". The array is wrapped under "data" so FacebookNotificationObject
						// finds the list. An empty result is parsed as an empty data array.
						if (jsonString.trim().length() > 2) {
							jsonObject = Util.parseJson("{\"data\":" + jsonString + "}");
							obj = new FacebookNotificationObject(jsonObject);
						} else {
							jsonObject = Util.parseJson("{\"data\":[]}");
							obj = new FacebookNotificationObject(jsonObject);
						}
						break;
					default:
						break;
				}				
			}
			
			// Paging URLs change only when the result has items, so an empty page keeps the old
			// URLs. An FQL response has no "paging" key, so both of its URLs are null:
			// pagingPrevious becomes null, and the next newer fetch runs the query again.
			if(obj != null){
				if(obj.facebookNotificationElementList.size() !=0){
					if(type == TYPE_FOOTER){
						pagingNext = obj.pagingNext;
					}
					else{
						pagingPrevious = obj.pagingPrevious;
						// On newer fetches pagingNext is set only once, so older paging continues
						// from the oldest point reached so far.
						if(pagingNext == null){
							pagingNext = obj.pagingNext;
						}
					}
				}
			}

			Log.d("Soicha", "Facebook data download end" + new Date().toGMTString() + " ");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ProgressIndicator.leaveProgressing();
		
		return obj;
	}

	/**
	 * リフレッシュのメインメソッド
	 * @param activity
	 * @param obj
	 * @param timelineIndex
	 * @param type
	 * @param initSelection
	 */
	private void refleshTimeline(Activity activity, FacebookNotificationObject obj, int timelineIndex, int type, int initSelection){
		// The scroll position and top offset are captured before the list changes; reload cursor
		// mode 2 restores them.
		if(Soicha.self.timelines.size() <= timelineIndex) return;
		int loc = 0;
		boolean refreshmoreFlg = false;
		TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex); 
		SoichaConfig soichaConfig = new SoichaConfig();
		int viewPos = timelineView.getFirstVisiblePosition();
		int viewPosY = 0;
		if(timelineView.getChildAt(0) != null) {
			viewPosY = timelineView.getChildAt(0).getTop();
		}
		
		// Must run first. It removes the header rows so index 0 below is the newest real item, and
		// it marks every existing item read.
		timelineAlreadyRead(type);

		
		// 既存要素の最新更新日時を取得する。
		String maxupdate = "";
		// maxupdate is the newest existing updatedTime, trying indexes 0, 1 and 2 in turn while
		// the value is blank. It stays "" for an empty list.
		if (facebookElements != null){
			if(facebookElements.size() > 0) {
				maxupdate = facebookElements.get(0).updatedTime;
				// POSITION0が無い時はPOSITION1を取得
				if(maxupdate.trim().length() == 0 && facebookElements.size() > 1) maxupdate = facebookElements.get(1).updatedTime;
				if(maxupdate.trim().length() == 0 && facebookElements.size() > 2) maxupdate = facebookElements.get(2).updatedTime;
			}		
		}
		Soicha.self.maxFBNoticeTime = maxupdate;
		long tmpMaxUpdate = 0;

		// Header rows go back on top. loc then points just after them, and because each new item
		// is inserted at an increasing loc, the items keep their API order.
		facebookElements.add(loc, this.headerFooter);
		loc++;
		
		if(!SoichaUtil.isSoichaPro()) {
			facebookElements.add(loc, this.headerFooter);
			loc++;
		}
		int new_tweet_count = 0;
		// A snapshot of the previous newest time, so items in this batch are compared with it
		// rather than with a value raised during the loop. For example, with a prior value of 500
		// and items at 600 and 400, 600 stays unread and 400 is marked read.
		long compareNewCreatedTime = newCreatedTime;
		for(FacebookNotificationElement element: obj.facebookNotificationElementList) {
			// For an older page the first item repeats the last listed one and is not added; loc
			// moves to the end, so the rest are appended below the listed items.
			if(type == TYPE_FOOTER && !refreshmoreFlg){
				loc = facebookElements.size() - 1;
				refreshmoreFlg = true;
			}
			else{
				if(compareNewCreatedTime >= element.createdTimeLong) element.alreadyReadFlg = true;
				
				// 取得済みの最新作成日時を更新する
				if(newCreatedTime <= element.createdTimeLong){					
					newCreatedTime = element.createdTimeLong;
				}

				// The picture is saved under the name "fb" plus feedid. element.userid must parse
				// as a long.
				if(SoichaUtil.isNotEmpty(element.picture)){
					ArrayList<ImageUrl> imageUrlList = new ArrayList<ImageUrl>();
					ImageUrl imageUrl = new ImageUrl();
					imageUrl.fileName = "fb" + element.feedid;
					imageUrl.thumbnailURL = element.picture;
					imageUrlList.add(imageUrl);
					Image image = new Image();
					image.saveImageBitmap(checkBase, imageUrlList, Long.valueOf(element.userid), "", null);
				}
				// When the list already has an update time, only strictly newer items are
				// inserted, except on an older page. For example, with maxupdate "1000", an item at
				// 1000 is skipped and one at 1001 is added.
				if(maxupdate.trim().length() > 0 && !refreshmoreFlg) {
					// Every comparison here parses updatedTime as a long, so a non-numeric value
					// throws.
					if (Long.parseLong(element.updatedTime) > Long.parseLong(maxupdate)) {
						facebookElements.add(loc, element);
						avatar.getFacebookBitmap(element.userid);
						// new_tweet_count counts inserted items newer than the stored FbNotify
						// time, or every inserted item when nothing is stored.
						if(soichaConfig.getFbNotify().trim().length() > 0 && Long.parseLong(element.updatedTime) > Long.parseLong(soichaConfig.getFbNotify())) new_tweet_count++ ;
						else if(soichaConfig.getFbNotify().trim().length() == 0) new_tweet_count++;
					}
				} else {
					facebookElements.add(loc, element);
					avatar.getFacebookBitmap(element.userid);
					if(soichaConfig.getFbNotify().trim().length() > 0 && Long.parseLong(element.updatedTime) > Long.parseLong(soichaConfig.getFbNotify())) new_tweet_count++ ;
					else if(soichaConfig.getFbNotify().trim().length() == 0) new_tweet_count++;					
				}
				// tmpMaxUpdate takes the largest updatedTime in the batch, including items skipped
				// as not newer. The one exception is the first item of an older page, which
				// bypasses this whole branch.
				if(Long.parseLong(element.updatedTime) > tmpMaxUpdate) tmpMaxUpdate = Long.parseLong(element.updatedTime);
			}
			loc++;
		}
		// maxupdate becomes the larger of itself and the stored FbNotify, and tmpMaxUpdate is
		// stored only if it exceeds that. For example, with maxupdate "1000", FbNotify "1200" and
		// a batch maximum of 1100, maxupdate becomes "1200" and nothing is written. If both are
		// empty, tmpMaxUpdate is written even when it is 0.
		if(soichaConfig.getFbNotify().trim().length() > 0) {
			if(maxupdate.trim().length() > 0 && Long.parseLong(soichaConfig.getFbNotify()) > Long.parseLong(maxupdate)) {
				maxupdate = soichaConfig.getFbNotify();
			} else if(maxupdate.trim().length() == 0) {
				maxupdate = soichaConfig.getFbNotify();
			}
		}
		if(maxupdate.trim().length() > 0) {
			if(tmpMaxUpdate > Long.parseLong(maxupdate)) {
				soichaConfig.setFbNotify(Long.toString(tmpMaxUpdate));
			}
		} else {
			soichaConfig.setFbNotify(Long.toString(tmpMaxUpdate));
		}

		// Separators are rebuilt after the header rows are re-added at indexes 0 and 1.
		setSeparators();
		
		if(type == TYPE_HEADER){
			checkBase.timelineNewFlg = false;
		}
		else if(type == TYPE_FOOTER){
			checkBase.timelineMoreFlg = false;
		}
		facebookNotificationAdaptor.notifyDataSetChanged();
		// After the loop, loc is the index just past the last inserted item (or past the list end
		// for an older page).
		timelineView.setSelectionFromTop(loc, 0);
		int reloadCursorLocation = soichaConfig.getReloadCursorLocation(Soicha.self.account.userid);
		// Cursor setting 0 selects the last new item (loc-1). Setting 2 keeps the previous view,
		// shifted down by new_tweet_count rows. Any other value selects position 1. An older page
		// selects loc-5.
		if(initSelection == 1){
			if(type != TYPE_FOOTER){
				if(reloadCursorLocation == 0){
					if(!SoichaUtil.isSoichaPro()) setSelectionTimeline(loc-1);
					else setSelectionTimeline(loc-1);
				} else if(reloadCursorLocation == 2) {
					if(new_tweet_count > 0) {
						timelineView.setSelectionFromTop(viewPos + new_tweet_count, viewPosY);
					} else {
						timelineView.setSelectionFromTop(viewPos, viewPosY);
					}
				} else {
					setSelectionTimeline(1);
				}
			}else{
				setSelectionTimeline(loc-5);
			}
		}
		else if(initSelection == 2) {
			setSelectionTimeline(1);
		}

		// Saved as the position that timelineNewTweet scrolls to.
		checkBase.newTweetNo = loc - 1;
		
		Log.d("Soicha", "end interpret" + new Date().toGMTString() + " ");
	
		SoichaConfig sConf = new SoichaConfig();
		
		// Statusbarに通知
		if(sConf.getChkNotificationStatusbar(account.userid) && (new_tweet_count != 0)){
			Notification n = new Notification();
			n.icon = R.drawable.icon;
			n.tickerText = "Facebookのお知らせがあります。";
			n.number = new_tweet_count;
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
			
			Intent i = new Intent(activity.getApplicationContext(), TimeLineActivity.class);
			//表示するタイムラインを設定
			i.putExtra("timeline_no", 0);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pend = PendingIntent.getActivity(activity.getApplicationContext(), 0, i,  PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(activity.getApplicationContext(), "お知らせ " + new_tweet_count + "件", "Facebookの新着件数", pend );
			
			NotificationManager mManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			mManager.notify(checkBase.type, n);
		}

		Log.d("Soicha", "reload end" + new Date().toGMTString() + " ");
	}

	@Override
	public void resumeTimeline(TimelineBase oldTimeline, ArrayList<TimelineElement> oldElements) {}

	@Override
	public void resumeAvater() {}

	@Override
	public void timelineTop() {
		((PullToRefreshListView)timelineView).timelineTop();
	}
	
	@Override
	public void timelineBottom(){
		timelineView.setSelection(timelineView.getCount() - 1);
	}

	@Override
	public void timelineNewTweet() {
		// newTweetNo is set at the end of refleshTimeline.
		timelineView.setSelection(newTweetNo);
	}

	@Override
	public void destroyStatus(long messageid) throws TwitterException {}

	@Override
	public void removeElement(long messageid) {
		// Matches by feedid. If several elements share the id, the last one found is removed.
		FacebookNotificationElement removeObj = getFacebookFeedElement(messageid);
		if(removeObj != null){
			facebookElements.remove(removeObj);
			facebookNotificationAdaptor.notifyDataSetChanged();
			setSeparators();
		}
	}

	/**
	 * Assumes the header rows sit at index 0 (and 1 when not Pro) whenever the list is non-empty.
	 * Index 1 is removed before index 0 so that it still points at the second header.
	 */
	public void timelineAlreadyRead(int type) {
		if(facebookElements.size() != 0){
			// リスト先頭のヘッダーを取り除く
			if(!SoichaUtil.isSoichaPro())facebookElements.remove(1);
			facebookElements.remove(0);
		}
		
		// 既存要素をすべて既読にする
		for(FacebookNotificationElement el: facebookElements) {
			el.alreadyReadFlg = true;
		}
	}
	
	public void updateElement(FacebookNotificationElement element){
		// Only comment and like fields are copied onto the first element with the same feedid;
		// other fields keep their old values.
		FacebookNotificationElement updateObj = getFacebookElement(element.feedid);
		
		if(updateObj != null){
			// TODO とりあえず今は　いいね　およびコメントのみ
			updateObj.commentCount = element.commentCount;
			updateObj.commentList = element.commentList;
			updateObj.likesCount = element.likesCount;
			updateObj.likes = element.likes;
			facebookNotificationAdaptor.notifyDataSetChanged();
		}
	}
	
	/**
	 * このクラスのFacebookElementを取得
	 *
	 * @param feedid
	 * @return FacebookElement
	 */
	private FacebookNotificationElement getFacebookElement(long feedid){
		FacebookNotificationElement facebookElement;
		// Returns the first match, while getFacebookFeedElement returns the last.
		for (Iterator<FacebookNotificationElement> iterator = facebookElements.iterator(); iterator.hasNext(); ) {
			facebookElement = iterator.next();
			if(facebookElement.feedid == feedid){
				return facebookElement;
			}
		}
		return null;
	}

	
	/**
	 * セパレータとヘッダーをセットにします。
	 */
	private void setSeparators() {
		// The separator set is rebuilt from scratch so it always matches the header rows at the
		// top.
		facebookNotificationAdaptor.mSeparatorsSet.clear();
		facebookNotificationAdaptor.addSeparatorItem(0);
		if(!SoichaUtil.isSoichaPro()) facebookNotificationAdaptor.addSeparatorItem(1);
	}

	/**
	 * エレメントを取得します
	 *
	 * @param messageid
	 * @return
	 */
	private FacebookNotificationElement getFacebookFeedElement(long messageid) {
		FacebookNotificationElement result = null;
		for (FacebookNotificationElement facebookElement : facebookElements) {
			if(facebookElement.feedid == messageid) {
				result = facebookElement;
			}
		}
		return result;
	}
	
	/**
	 * setAdapterOwner
	 */
	private void setAdapterOwner(){
		SoichaConfig soichaConfig = new SoichaConfig();
		// The adapter owner is the Facebook user id stored in config for this account.
		facebookNotificationAdaptor.setOwner(soichaConfig.getFacebookUserId(account.userid));
	}

	@Override
	public void refrectSettingTimeline() {
		if(facebookElements.size() != 0){
			facebookNotificationAdaptor.notifyDataSetChanged();
		}
	}


	/**
	 * GetTimelineTask
	 *
	 * 対応する処理：Timelineを取得する。
	 */
	private class GetTimelineTask extends LimitedAsyncTask<Void, Void, FacebookNotificationObject> {
		/**
		 * type is 1 for newer items (TYPE_HEADER) and 2 for older ones (TYPE_FOOTER).
		 */
		private Activity activity;
		private int timelineIndex;
		private int type;
		private int initSelection;
		private boolean clearFlg = false;
		
		/**
		 * コンストラクタ
		 *
		 * 引数：type：1=新着取得、2=過去分取得
		 * 引数：clearFlg：リストを消去してから取得するか否かのフラグ
		 */
		public GetTimelineTask(Activity activity, int timelineIndex,  int type, int initSelection, boolean clearFlg) {
			this.activity = activity;
			this.timelineIndex = timelineIndex;
			this.type = type;
			this.initSelection = initSelection;
			this.clearFlg = clearFlg;
		}
		
		/**
		 * doInBackground Override
		 */
		@Override
		public FacebookNotificationObject doInBackground(Void... params) {
			// The lock makes concurrent tasks fetch one at a time and guards the paging fields.
			// refleshTimeline runs later in onPostExecute, outside the lock.
			synchronized (objLock) {

				// キャンセルチェック
				if(this.isCancelled()){
					return null;
				}

				// Clearing both URLs makes updateScreenMain fall back to the FQL query.
				if(clearFlg){
					pagingPrevious = null;
					pagingNext = null;
				}

				return updateScreenMain(activity, timelineIndex, type);
			}
		}
		/**
		 * onPostExecute Override
		 */
		@Override
		public void onPostExecute(FacebookNotificationObject result) {
			// On failure the old items stay, the new or more flag is reset and the pull-to-refresh
			// state ends.
			if (result == null) {
	        	Toast.makeText(activity, "Reload failed", Toast.LENGTH_SHORT).show();
	        	if (Soicha.self.timelines.size() <= timelineIndex) return;
	            if (type == TYPE_HEADER) {
                	Soicha.self.timelines.get(timelineIndex).timelineNewFlg = false;
	            } else if (type == TYPE_FOOTER) {
                	Soicha.self.timelines.get(timelineIndex).timelineMoreFlg = false;
	            }
	            facebookNotificationAdaptor.notifyDataSetChanged();
	        	changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
				((PullToRefreshListView)timelineView).onRefreshComplete();
				return;
			}

			// リロードタイプにより処理しわけ
			if(clearFlg) {
				// リストを前消去
				clearTimelineCash();
			}
			
			// リフレッシュする
			refleshTimeline(activity, result, timelineIndex, type, initSelection);
			// refleshTimeline returns early when the index is out of range, so the same guard is
			// repeated here.
			if (Soicha.self.timelines.size() > timelineIndex) { 
	        	changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
				((PullToRefreshListView)timelineView).onRefreshComplete();
			}
		}

	}
	@Override
	public SoichaListElement getListParam() {
		SoichaListElement el = new SoichaListElement();
		el.list_name = title;
		// targetUserId and targetListId are assigned only by their initializers in this class, so
		// both are 0 here.
		el.list_uid = targetUserId;
		el.list_id = targetListId;
		return el;
	}

	@Override
	public Query getSearchQuery() {
		return null;
	}

	@Override
	public void clearTimelineCash() {
		facebookElements.clear();
		facebookNotificationAdaptor.notifyDataSetChanged();
		// Resets the base class's id markers and the new-item position along with the list.
		sinceid = -1;
		maxid   = -1;
		gapCheckId = -1;
        newTweetNo = 0;
		
	}

	@Override
	public void clearNotification(Context context, int type){
		// Cancels the notification whose id is type, matching the id refleshTimeline posts under.
		NotificationManager mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mManager.cancel(type);
	}
	
	@Override
	public void resizeTimeline(Activity activity) {
		
	}
	
	@Override
	public void resizeTimelineAd(Activity activity) {
		
	}

	@Override
	public void checkAlreadyRead(Activity activity) {}

	@Override
	public void changeMultiReplyMode(boolean flg) {
		
	}
	
	/**
	 * Timelineを任意の位置に移動する。
	 */
	public void setSelectionTimeline(int position){
		((PullToRefreshListView)timelineView).setSelectionTimeline(position);
		// The pull-to-refresh view is told the position before the list selection is moved.
		timelineView.setSelection(position);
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
	public void resetAccountInfo(Account account) {
		// Only the account reference changes; the Facebook client and the adapter owner keep their
		// constructor values.
		this.account = account;
	}

}
