/*
 * Abstract base for one timeline page: it holds the page's account, type, title, paging ids, gap
 * positions and ListView, and declares the loading, resuming, pausing and cleanup operations each
 * concrete timeline implements. The few concrete methods act on timelineView: clearTimelineView
 * detaches and drops it, destroyDrawingCacheForTimelineView frees the cached drawings of its rows,
 * and the scrolling helpers forward to it as a PullToRefreshListView.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;

import twitter4j.Query;
import twitter4j.TwitterException;

/**
 * タイムラインのベースクラス
 */

public abstract class TimelineBase {



	/**
	 * Values for the initmode argument of updateTimeLine.
	 */
	public static final int INIT_SELECTION_NEW		= 1;
	public static final int INIT_SELECTION_TOP		= 2;
	public static final int INIT_SELECTION_GAP		= 3;
	public static final int INIT_SELECTION_SPEAK	= 4;
	public static final int INIT_SELECTION_AUTO		= 5;


	public Account account;
	public int type;
	public String title;
	public int position;
	public boolean moreFlg = false;

	protected int newTweetNo;



	public boolean timelineNewFlg = false;
	public boolean timelineMoreFlg = false;



	/**
	 * The TreeSet keeps stored positions in ascending order and drops duplicates.
	 */
	public TreeSet<Integer> gapSet = new TreeSet<Integer>();

	public boolean scrollingFlg = false;
	public int scrollingPosition = 0;


	protected ListView timelineView;
	public ListView getListView(){
		return timelineView;
	}

	/** リスト名 */
	public abstract SoichaListElement getListParam();


	/**
	 * All three start at -1 before any load and are left to subclasses to maintain.
	 */
	protected long sinceid = -1;
	protected long maxid = -1;
	protected long gapCheckId = -1;



	abstract public void setActivity(Activity activity);
	abstract public Activity getActivity();


	abstract public void clearTimelineCash();



	abstract public void timelineTop();
	abstract public void timelineNewTweet();
	abstract public void timelineBottom();


	abstract public void updateTimeLine(Activity activity, int initmode);
	abstract public void updateTimeLine(Activity activity, int initmode, int top);
	abstract public void updateTimeLineNew(Activity activity, int top);
	abstract public void updateTimeLineGap(Activity activity, int top, int objectid);
	abstract public void updateTimeLineMore(Activity activity, int top);
	abstract public int updateTimeLineAuto(Activity activity, int top, List<?> synclist);


	abstract public void resumeTimeline(TimelineBase base, ArrayList<TimelineElement> list);


	abstract public void refrectSettingTimeline();

	abstract public void resizeTimeline(final Activity activity);
	abstract public void resizeTimelineAd(final Activity activity);

	/**
	 * Removes the adapter before the child views and nulls the field even when it was already
	 * null; afterwards getListView returns null and the scrolling helpers do nothing.
	 */
	public void clearTimelineView() {
		if (timelineView != null) {
			timelineView.setAdapter(null);
			timelineView.removeAllViewsInLayout();
		}
		timelineView = null;
	}


	abstract public void calcelTask();

	abstract public void onPauseTimeline();


	abstract public void setView(View view);


	/**
	 * Needs a non-null timelineView, so it must not run after clearTimelineView. Only LinearLayout
	 * rows have their drawing cache destroyed, then the list's own cache is destroyed.
	 */
	public void destroyDrawingCacheForTimelineView() {
		int childCount = timelineView.getChildCount();
		for (int index = 0; index < childCount; index++) {
			View child = timelineView.getChildAt(index);
			if (child instanceof LinearLayout) {
				((LinearLayout) child).destroyDrawingCache();
			}
		}
		timelineView.destroyDrawingCache();
	}

	abstract public void resetAccountInfo(Account account);

	abstract public void destroyStatus(long objectid) throws TwitterException;

	abstract public void removeElement(long objectid);

	/**
	 * A null view makes the three scrolling helpers no-ops; a view that is not a
	 * PullToRefreshListView throws ClassCastException.
	 */
	public void startScrollingUp() {
		if (timelineView != null) {
			((PullToRefreshListView) timelineView).startScrollingUp();
		}
	}
	public void startScrollingDown() {
		if (timelineView != null) {
			((PullToRefreshListView) timelineView).startScrollingDown();
		}
	}
	public void stopScrolling() {
		if (timelineView != null) {
			((PullToRefreshListView) timelineView).stopScrolling();
		}
	}



	abstract public void changeMultiReplyMode(boolean flag);


	abstract public void resumeAvater();




	/** 未読以外のリムーブ後を再設定 */
	abstract public void checkAlreadyRead(final Activity activity);


	abstract public void setSinceid(long sinceid);
	abstract public long getSinceid();


	abstract public void clearNotification(final Context context, int pageno);


	abstract public Query getSearchQuery();

	abstract public int getElementCount();


}
