/*
 * Turns integer type codes into concrete timeline objects and rebuilds an account's page list from
 * stored TimelineEntity rows. loadData reads the rows through TimelineDao, maps each type to a
 * localized title and parameters, and calls createTimeLine, which picks the implementation class;
 * insertTimelineEntity and makeTimelineEntity produce rows of the same shape. makeTimelineListView
 * inflates a pull-to-refresh list for a timeline and wires refresh to whatever timeline
 * Soicha.self marks current when the pull happens.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.TimelineEntity;

import twitter4j.Query;

/**
 * タイムライン生成のファクトリークラスです。
 */

public class TimelineFactory {

	// 通常タイムライン
	public static final int TYPE_PUBLIC			= 0;
	/**
	 * Codes are grouped by range: 0 to 11 for standard timelines, 100s for search, 200s for
	 * Facebook and 300 for a further group; the same numbers are stored in TimelineEntity.type.
	 */
	public static final int TYPE_HOME			= 1;
	public static final int TYPE_MENTIONS		= 2;
	public static final int TYPE_DIRECT			= 3;
	public static final int TYPE_FAVORITE		= 4;

	public static final int TYPE_USER			= 5;
	public static final int TYPE_USERS			= 6;
	public static final int TYPE_LIST			= 7;

	public static final int TYPE_IN_REPLY_TO	= 8;

	// New Retweet API
	public static final int TYPE_RETWEETED_BY_ME	= 9;
	public static final int TYPE_RETWEETED_TO_ME	= 10;
	public static final int TYPE_RETWEETS_OF_ME		= 11;


	// 検索ライン
	public static final int TYPE_SEARCH			= 100;
	public static final int TYPE_NEARBY			= 101;


	// Facebookライン
	public static final int TYPE_FACEBOOK_NEWS_FEED	= 200;
	public static final int TYPE_FACEBOOK_WALL		= 201;
	public static final int TYPE_FACEBOOK_NOTIFY	= 202;
	public static final int TYPE_FACEBOOK_WALL_USER	= 203;


	// GoogleReader
	public static final int TYPE_GOOGLE_READER	= 300;


	/**
	 * The varargs parameter is passed on untouched, so each implementation decides how to read it;
	 * for example TYPE_LIST receives a login name and a list id from loadData. A code with no case
	 * here, such as 300, throws an Exception naming the id rather than returning null.
	 */
	public static TimelineBase createTimeLine(Activity activity, Account account, int type, String title, Object... parameter) throws Exception {
		TimelineBase result = null;

		switch(type){

		case TYPE_PUBLIC:
		case TYPE_HOME:
		case TYPE_MENTIONS:
		case TYPE_DIRECT:
		case TYPE_FAVORITE:
		case TYPE_USER:
		case TYPE_USERS:
		case TYPE_LIST:
		case TYPE_IN_REPLY_TO:
		case TYPE_RETWEETED_BY_ME:
		case TYPE_RETWEETED_TO_ME:
		case TYPE_RETWEETS_OF_ME:
			result = new TimelineImpl(activity, account, type, title, parameter);
			break;

		case TYPE_SEARCH:
		case TYPE_NEARBY:
			result = new SearchlineImpl(activity, account, type, title, parameter);
			break;

		case TYPE_FACEBOOK_NEWS_FEED:
		case TYPE_FACEBOOK_WALL:
		case TYPE_FACEBOOK_WALL_USER:
			result = new FacebookFeedImpl(activity, account, type, title, parameter);
			break;

		case TYPE_FACEBOOK_NOTIFY:
			result = new FacebookNotificationImpl(activity, account, type, title, parameter);
			break;

		default:
			throw new Exception("TimelineFactory cannot support ID : " + type);
		}

		return result;
	}

	public static TimelineBase getUserTimeLine(Activity activity, Account account, String title, long userid) throws Exception {
		// The long id is boxed to a Long as the single varargs element.
		return TimelineFactory.createTimeLine(activity, account, TimelineFactory.TYPE_USER, title, userid);
	}

	public static TimelineBase getUserTimeLine(Activity activity, Account account, String title, ArrayList<Long> useridList) throws Exception {
		// The whole list goes in as one varargs element and selects TYPE_USERS.
		return TimelineFactory.createTimeLine(activity, account, TimelineFactory.TYPE_USERS, title, useridList);
	}

	public static TimelineBase getFacebookWallUser(Activity activity, Account account, String title, long userid) throws Exception {
		return TimelineFactory.createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_WALL_USER, title, userid);
	}



	/**
	 * Returns a new list, never null. Codes with no case below, such as TYPE_USERS, TYPE_NEARBY or
	 * the retweet types, fall to default and produce no timeline, so the result can be shorter
	 * than the stored row list.
	 */
	public static ArrayList<TimelineBase> loadData(Activity activity, Account account) {
		ArrayList<TimelineBase> timelines = new ArrayList<TimelineBase>();

		TimelineDao timelineDao = new TimelineDao(activity);

		// An account with a facebook object is given the same three pages in fixed order, and the
		// database is not queried.
		if (account.facebook != null) {

			// One try covers all three: if the second creation throws, the first stays in the list
			// and the third is never attempted.
			try {
				timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_NEWS_FEED,
						activity.getString(R.string.tmlin_title_news_feed)));
				timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_WALL,
						activity.getString(R.string.tmlin_title_wall)));
				timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_NOTIFY,
						activity.getString(R.string.tmlin_title_notify)));
			} catch (Exception e){
				e.printStackTrace();
			}

		} else {
			// The order findByAccountId returns the rows in becomes the page order.
			ArrayList<TimelineEntity> entityList = timelineDao.findByAccountId(account.account_id);

			for (TimelineEntity entity: entityList) {
				// Per-row try: a failing row is logged and skipped while the remaining rows still
				// load.
				try {
					switch (entity.type) {
					case TimelineFactory.TYPE_HOME:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_HOME,
								activity.getString(R.string.tmlin_title_home)));
						break;
					case TimelineFactory.TYPE_MENTIONS:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_MENTIONS,
								activity.getString(R.string.tmlin_title_mentions)));
						break;
					case TimelineFactory.TYPE_DIRECT:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_DIRECT,
								activity.getString(R.string.tmlin_title_direct_messages)));
						break;
					case TimelineFactory.TYPE_PUBLIC:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_PUBLIC,
		    					activity.getString(R.string.tmlin_title_public)));
						break;
					case TimelineFactory.TYPE_FAVORITE:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FAVORITE,
								activity.getString(R.string.tmlin_title_favorites)));
						break;
					case TimelineFactory.TYPE_USER:
						// This case ignores the row's fields and builds a user line from a fixed
						// title and a fixed id.
						timelines.add(TimelineFactory.getUserTimeLine(activity, account, "User Sample", 6165242));
						break;
					case TimelineFactory.TYPE_LIST:
						// The list's full name becomes the title, followed by the login name and
						// list id as the two parameters.
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_LIST,
								entity.list_full_name, entity.list_login_name, entity.list_id));
						break;
					case TimelineFactory.TYPE_SEARCH:
						// The title joins the localized search label and the word with a colon, so
						// the word "android" gives "<label>:android"; the Query is built from the
						// same word.
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_SEARCH,
								activity.getString(R.string.tmlin_title_twitter_search) + ":" + entity.search_word,
								new Query(entity.search_word)));
						break;

					case TimelineFactory.TYPE_FACEBOOK_NEWS_FEED:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_NEWS_FEED,
								activity.getString(R.string.tmlin_title_news_feed)));
						break;
					case TimelineFactory.TYPE_FACEBOOK_WALL:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_WALL,
								activity.getString(R.string.tmlin_title_wall)));
						break;
					case TimelineFactory.TYPE_FACEBOOK_NOTIFY:
						timelines.add(createTimeLine(activity, account, TimelineFactory.TYPE_FACEBOOK_NOTIFY,
								activity.getString(R.string.tmlin_title_notify)));
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return timelines;
	}

	/**
	 * Copies every argument onto a new entity and inserts it right away; the assignments match
	 * makeTimelineEntity, so a new column must be added in both.
	 */
	public static void insertTimelineEntity(TimelineDao timelineDao, int account_id, int disp_no, int type,
			String usergroup_name, String search_word, String list_full_name, String list_login_name, long list_id) {

		TimelineEntity entity = new TimelineEntity();
		entity.account_id = account_id;
		entity.disp_no = disp_no;
		entity.type = type;
		entity.usergroup_name = usergroup_name;
		entity.search_word = search_word;
		entity.list_full_name = list_full_name;
		entity.list_login_name = list_login_name;
		entity.list_id = list_id;
		timelineDao.insert(entity);
	}

	/**
	 * Builds the same entity without writing it, leaving storage to the caller.
	 */
	public static TimelineEntity makeTimelineEntity(int account_id, int disp_no, int type,
			String usergroup_name, String search_word, String list_full_name, String list_login_name, long list_id) {
		
		TimelineEntity entity = new TimelineEntity();
		entity.account_id = account_id;
		entity.disp_no = disp_no;
		entity.type = type;
		entity.usergroup_name = usergroup_name;
		entity.search_word = search_word;
		entity.list_full_name = list_full_name;
		entity.list_login_name = list_login_name;
		entity.list_id = list_id;
		return entity;
	}


	public static ListView makeTimelineListView(Activity activity,LayoutInflater inflater, FrameLayout gl, TimelineBase timelineBase, int visible) {

		// Passes null for the view list, so the inflated root is held only by gl and the timeline.
		return makeTimelineListView(activity, inflater, gl, null, timelineBase, visible);
	}

	public static ListView makeTimelineListView(final Activity activity, LayoutInflater inflater, FrameLayout gl,
			ArrayList<View> list, TimelineBase timelineBase, int visible) {

		// The inflated root is attached to gl, optionally collected in list, and handed to
		// timelineBase.setView before its visibility is set; the ListView inside is then looked up
		// by id from that root.
		View v = inflater.inflate(R.layout.pull_to_refresh_timeline, null);
		gl.addView(v);

		if (list != null) {
			list.add(v);
		}

		timelineBase.setView(v);
		v.setVisibility(visible);

		ListView lv = (ListView) v.findViewById(R.id.pull_to_refresh_timeline_body);
		SoichaConfig config = new SoichaConfig();
		// Fast scrolling follows the rapid-scroll setting read from a fresh SoichaConfig.
		lv.setFastScrollEnabled(config.getRapidScroll());


		// With a null activity no refresh listener is attached, since onRefresh needs the activity
		// to start the load; the cast requires the layout to use PullToRefreshListView for this
		// id.
		if (activity != null) {
			((PullToRefreshListView)lv).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {


				public void onRefresh() {

					// Reads the current timeline at the time of the pull, not the timeline this
					// view was built for, and passes its index as the top argument.
					final int timelineIndex = Soicha.self.currentTimelineIndex;
					final TimelineBase currentTimeline = Soicha.self.currentTimeline;

					// The pull is ignored while a new-tweet load is marked in progress or when the
					// timeline has no elements.
					if (currentTimeline.timelineNewFlg == true || currentTimeline.getElementCount() == 0) {
						return;
					}

					Log.d("Soicha", "getElementCount:" + Soicha.self.currentTimeline.getElementCount());
					// The flag is set before the load starts, so further pulls are ignored until
					// something clears it.
					currentTimeline.timelineNewFlg = true;
					currentTimeline.updateTimeLineNew(activity, timelineIndex);
				}
		});
		}

		return lv;
	}
}
