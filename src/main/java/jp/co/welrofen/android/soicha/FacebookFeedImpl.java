/*
 * Loads a Facebook feed (news feed, own wall, notifications or another user's wall) in a
 * background task and merges it into a pull-to-refresh list. Each update method builds a
 * GetTimelineTask. Its background step holds objLock while updateScreenMain fetches a page and
 * stores the paging URLs. Its UI step calls refleshTimeline to splice the posts into
 * facebookElements between placeholder rows, then resets the shared reload state on Soicha.self.
 * After a merge the list has one placeholder row at the top (two when not Pro) and one at the end;
 * timelineAlreadyRead strips them before the next merge and setSeparators marks them after it.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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

import jp.co.welrofen.android.soicha.adapter.FacebookFeedAdaptor;
import jp.co.welrofen.android.soicha.adapter.FacebookFeedElement;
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

public class FacebookFeedImpl extends TimelineBase {

	/**
	 * Rows handed to the adapter: feed elements framed by placeholder rows.
	 */
	private ArrayList<FacebookFeedElement> facebookElements = new ArrayList<FacebookFeedElement>();
	
	private Avatar avatar;
    private FacebookFeedAdaptor facebookFeedAdaptor;
    private Facebook facebook;

	private long targetUserId = 0;
	private int  targetListId = 0;
	
	/**
	 * Paging URLs from earlier responses. Once set, header loads follow pagingPrevious and footer
	 * loads follow pagingNext. Both are reset when a task runs with its clear flag.
	 */
	private String pagingPrevious = null;
	private String pagingNext     = null;

	/**
	 * Largest createdTimeLong seen so far. Posts at or below it are marked read, and posts above
	 * it are counted as new.
	 */
	private long newCreatedTime   = 0;

	/**
	 * Task kinds: a header load fetches the newest page or follows pagingPrevious, and a footer
	 * load follows pagingNext.
	 */
	private final static int TYPE_HEADER =1;
	private final static int TYPE_FOOTER =2;
	
	/**
	 * One shared placeholder instance used for every header and footer row, so it can sit in the
	 * list several times at once.
	 */
	private FacebookFeedElement headerFooter = new FacebookFeedElement();

	/**
	 * The latest task, kept so calcelTask can cancel it. objLock makes the background steps of
	 * overlapping tasks run one at a time, so the paging fields are read and written by one task
	 * at a time.
	 */
	private GetTimelineTask task = null;
	private Object objLock = new Object();
	
	/**
	 * Extra constructor arguments. For the user-wall type, parameter[0] is read as the Long id of
	 * the wall owner.
	 */
	public Object[] parameter;
	


	/**
	 * The Facebook client comes from Soicha.self.account, not from the given account.
	 * setAdapterOwner runs last because it configures the adapter created just before it.
	 */
	FacebookFeedImpl(Context context, Account account, int type, String title, Object... params) throws Exception{
		this.account = account;
		this.type    = type;
		this.title   = title;
		this.parameter = params;
		avatar          = Avatar.getInstance();
		facebook        = Soicha.self.account.facebook;
		facebookFeedAdaptor = new FacebookFeedAdaptor(context, R.layout.timeline_element, facebookElements);
		setAdapterOwner();
	}
	

	
    // background execute
	private class GetTimelineTask extends LimitedAsyncTask<Void, Void, FacebookFeedObject> {

		private int timelineIndex;
		private int type;
		private Activity activity;
		private int initSelection;
		/**
		 * When true, the paging URLs are reset before the fetch and the list is cleared before the
		 * result is merged, which gives a full reload.
		 */
		private boolean clearFlg = false;
		
		public GetTimelineTask(Activity activity, int _index, int _type,
				int selection, boolean flg) {
			this.activity = activity;
			timelineIndex = _index;
			type = _type;
			this.initSelection = selection;
			this.clearFlg = flg;
		}

		/**
		 * Returns null if the task was cancelled before it took the lock. Otherwise it returns
		 * what updateScreenMain produced, which is null for unhandled types or when the request
		 * threw.
		 */
		@Override
		public FacebookFeedObject doInBackground(Void... params) {
			FacebookFeedObject facebookFeedObj = null;
			synchronized(objLock) {
				if ( isCancelled() ) {
					facebookFeedObj = null;
				} else {
					if ( clearFlg == true ) {
						pagingPrevious = null;
						pagingNext     = null;
					}
					facebookFeedObj = updateScreenMain(activity, timelineIndex, type);
				}
			}
			return facebookFeedObj;
  		}

		/**
		 * On failure, only the loading flag for this task's kind is cleared. The size check stops
		 * a timeline that was removed while the task ran from being indexed.
		 */
		@Override
		public void onPostExecute(FacebookFeedObject facebookFeedObj) {
			if (facebookFeedObj == null) {
				Toast.makeText(activity, "Reload failed", Toast.LENGTH_SHORT).show();
				if (Soicha.self.timelines.size() <= timelineIndex) {
					return;
				}
				if (type ==  TYPE_HEADER) {
					Soicha.self.timelines.get(timelineIndex).timelineNewFlg = false;
				} else if (type ==  TYPE_FOOTER) {
					Soicha.self.timelines.get(timelineIndex).timelineMoreFlg = false;
				}
				facebookFeedAdaptor.notifyDataSetChanged();
				changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
				((PullToRefreshListView)timelineView).onRefreshComplete();
			} else {
				// Old rows are dropped only once a new page has arrived, so a failed full reload
				// leaves the visible list unchanged.
				if ( clearFlg == true ) {
					clearTimelineCash();
				};
                refleshTimeline(activity, facebookFeedObj, timelineIndex, type, initSelection);
				// refleshTimeline checks the index itself; the check is repeated here because
				// changeReloadButton reads the timeline at that index.
				if (Soicha.self.timelines.size() > timelineIndex) {
					changeReloadButton(activity, timelineIndex, Soicha.self.timelines.get(timelineIndex));
					((PullToRefreshListView)timelineView).onRefreshComplete();
				}
			}
		}
	};    
	

	/**
	 * Must run before any task finishes, because the UI step uses timelineView. Several methods
	 * cast it to PullToRefreshListView, so the layout view has to be one.
	 */
	public void setView(View view) {
        timelineView = (ListView) view.findViewById(R.id.pull_to_refresh_timeline_body);
        timelineView.setAdapter(facebookFeedAdaptor);
	}
	
	
	public void onPauseTimeline() {
		facebookFeedAdaptor.clearUpdatedUserid();
		facebookFeedAdaptor.clearUpdatedFileName();
	}

	/**
	 * initSelection 1 lets refleshTimeline place the cursor according to the reload-cursor
	 * setting.
	 */
	public void updateTimeLine(Activity activity, int index) {
		task = new GetTimelineTask(activity, index, TYPE_HEADER,
				                   1, false );
		task.execute();
	}

	public void updateTimeLine(Activity activity, int index, int initSelection) {
		task = new GetTimelineTask(activity, index, TYPE_HEADER,
				                   initSelection, false );
		task.execute();
	}
	
	/**
	 * Full reload: the clear flag is set, and initSelection 2 puts the cursor on row 1 after the
	 * merge.
	 */
	public void updateTimeLineReflesh(Activity activity, int index) {
		task = new GetTimelineTask(activity, index, TYPE_HEADER,
                2, true );
		facebookFeedAdaptor.notifyDataSetChanged();
		task.execute();
	}

	public int updateTimeLineAuto(Activity activity, int index, List<?> list) {
		return 0;
		
	}
	
	public void updateTimeLineNew(Activity activity, int index ) {
		task = new GetTimelineTask(activity, index, TYPE_HEADER,
                                   1, false );
		facebookFeedAdaptor.notifyDataSetChanged();
		task.execute();
	}

	/**
	 * Footer load that follows pagingNext. After the merge, the footer branch of refleshTimeline
	 * selects row loc - 5.
	 */
	public void updateTimeLineMore(Activity activity, int index ) {
		task = new GetTimelineTask(activity, index, TYPE_FOOTER,
                                   1, false );
		facebookFeedAdaptor.notifyDataSetChanged();
		task.execute();
		
	}
	
	public void updateTimeLineGap(Activity activity, int index, int position ) {
	
	}	

	/**
	 * The adapter's context serves as the owning activity, and setActivity replaces it.
	 */
	public Activity getActivity() {
	    return (Activity) facebookFeedAdaptor.getContext();
	}
	
	public void setActivity(Activity activity) {
	    facebookFeedAdaptor.setContext((Context) activity);
	}	
	
	public void calcelTask() {
		if ( task != null ) {
			task.cancel(true);
		}
	}

	/**
	 * Resets the global reload indicator only when it belongs to this timeline's type and the
	 * activity is still alive. It then removes every entry for this timeline from the pending task
	 * list.
	 */
	private void changeReloadButton(Activity activity, int timelineIndex, TimelineBase base) {
		if ( base != null && activity != null && !activity.isFinishing()
				&& Soicha.self.pageReloadType == base.type ) {
			Soicha.self.pageReloadFlag = false;
			Soicha.self.pageReloadType = 0;
			((ImageView) activity.findViewById(R.id.Reload)).setImageResource(R.drawable.reload);
			for ( int i = 0; i < Soicha.self.taskPageList.size(); i++ ) {
				if ( Soicha.self.taskPageList.get(i).intValue() == timelineIndex ) {
					Soicha.self.taskPageList.remove(i);
					// Steps back after a removal so the entry that shifted into slot i is checked
					// too. For example, [3, 3] with index 3 removes both entries.
					i--;
				}
			}
		}
	}


    /**
     * Chooses the request from the task kind and the paging state: a footer load follows
     * pagingNext, a header load follows pagingPrevious once it is known, and otherwise the first
     * page for this timeline's type is fetched. JSON, Facebook and I/O errors are printed and
     * swallowed, and facebookFeedObj stays null if the request or the parse threw.
     */
    private FacebookFeedObject updateScreenMain(Activity activity, int position, int type) {

    	FacebookFeedObject facebookFeedObj = null;
		ProgressIndicator.enterProgressing();
		JSONObject responseJSON = null;
		try {
			Log.d("Soicha", "Facebook data download start" + new Date().toGMTString() + " ");
            if ( type == TYPE_FOOTER ) {
                responseJSON = Util.parseJson((Util.openUrl(pagingNext, "GET", null)));
                facebookFeedObj = new FacebookFeedObject(responseJSON);
            } else {
                // this.type, the timeline kind, is used only while no previous URL is stored. It
                // is separate from the task kind passed in as type.
                if ( pagingPrevious != null ){
                        responseJSON = Util.parseJson((Util.openUrl(pagingPrevious, "GET", null)));
                        facebookFeedObj = new FacebookFeedObject(responseJSON);
                } else {
                    // timeline kind of this page
        	        switch ( this.type ) {
        	            case TimelineFactory.TYPE_FACEBOOK_NEWS_FEED:
        					responseJSON = Util.parseJson(facebook.request("me/home", new Bundle(), "GET"));
        					facebookFeedObj = new FacebookFeedObject(responseJSON);
        	        	    break;
        	            case TimelineFactory.TYPE_FACEBOOK_WALL:
        					responseJSON = Util.parseJson(facebook.request("me/feed", new Bundle(), "GET"));
        					facebookFeedObj = new FacebookFeedObject(responseJSON);
        	        	    break;
        	            case TimelineFactory.TYPE_FACEBOOK_NOTIFY:
        					String query = "";
        					Bundle params = new Bundle();
        					params.putString("method", "fql.query");
        					Log.d("SoiService", "Facebook Account_id is "+ account.userid);
        					// The query uses the account's user id as recipient and leaves hidden
        					// notifications out.
        					query = "SELECT notification_id, sender_id, title_text, body_text, href, created_time, is_unread FROM notification WHERE recipient_id="+account.userid + " AND is_hidden = 0";
        					params.putString("query", query);
        					String ret = facebook.request(params);
        			        Log.d("SoiService", "Facebook notification is "+ ret);
        					// FQL returns a bare JSON array, so anything longer than "[]" is
        					// wrapped as {"data": ...} for FacebookFeedObject to parse. An empty
        					// result is parsed as an empty data array.
        					if ( ret.trim().length() > 2 ) {
        						responseJSON = Util.parseJson("{\"data\":"+ ret + "}");
                				facebookFeedObj = new FacebookFeedObject(responseJSON);
        					} else {
        						responseJSON = Util.parseJson("{\"data\":[]}");
        						facebookFeedObj = new FacebookFeedObject(responseJSON);
        					}
        	        	    break;
        	            case TimelineFactory.TYPE_FACEBOOK_WALL_USER:
        					// The wall owner's id comes from the first extra constructor argument.
        					long wall_id = (Long)parameter[0];
        					responseJSON = Util.parseJson(facebook.request(wall_id + "/feed",  new Bundle(), "GET"));
        					facebookFeedObj = new FacebookFeedObject(responseJSON);
        	        	    break;
        	            default:
        	            	break;
        	        }
                }
            }
            // Paging is stored only for non-empty pages, so an empty result keeps the earlier
            // URLs. A non-empty header page replaces pagingPrevious but sets pagingNext only while
            // it is null. A non-empty footer page moves pagingNext forward.
            if ( facebookFeedObj != null && facebookFeedObj.facebookFeedElementList.size() !=0 ) {
                if ( type == TYPE_FOOTER ) {
                    pagingNext     = facebookFeedObj.pagingNext;
                } else {
                    pagingPrevious = facebookFeedObj.pagingPrevious;
                    if ( pagingNext == null ) pagingNext = facebookFeedObj.pagingNext;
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
        // Also reached after the caught exceptions, so the progress indicator is left as often as
        // it was entered.
        ProgressIndicator.leaveProgressing();
	    return facebookFeedObj;
	}

    /**
     * Runs on the UI thread. It merges a fetched page into facebookElements, then either restores
     * the scroll position or moves the cursor.
     */
    private void refleshTimeline(Activity activity, FacebookFeedObject facebookFeedObj, int timelineIndex, int type, int initSelection) {

    	if( Soicha.self.timelines.size() > timelineIndex ) {
    	} else {
    		return;
    	}



	    int loc = 0;
	    boolean refreshmoreFlg = false;
	    TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);
	  SoichaConfig soichaConfig = new SoichaConfig();
	  // remember the current scroll position
	  int viewPos = timelineView.getFirstVisiblePosition();
	  // Pixel offset of the top visible row. Together with viewPos it restores the exact scroll
	  // position when the cursor setting is 2.
	  int viewPosY = 0;
	  if ( timelineView.getChildAt(0) != null ) {
          viewPosY = timelineView.getChildAt(0).getTop();
	  }
	
	// Strips the placeholder rows and marks every existing element read before new rows go in, so
	// loc counts from the top of the bare list.
	timelineAlreadyRead(type);

	// Header placeholder at row 0, plus a second one at row 1 when not Pro. loc ends just below
	// them, which is where header loads insert new posts.
	facebookElements.add(loc, headerFooter);
	loc++;


	if (!SoichaUtil.isSoichaPro()) {
        facebookElements.add(loc, headerFooter);
        loc++;
	}
	
	// Snapshot of the newest time before this page; the loop compares against it while
	// newCreatedTime rises. Example: snapshot 100 and posts at 120 and 90 give one new post, mark
	// the 90 post read, and leave newCreatedTime at 120.
	long compareNewCreatedTime = newCreatedTime;
	int new_tweet_count = 0;
    Iterator<FacebookFeedElement> iterator = facebookFeedObj.facebookFeedElementList.iterator();
    while (iterator.hasNext()) {
        FacebookFeedElement facebookFeedElement = iterator.next();
        // For a footer page, the first element only moves loc to size - 1 and is not inserted
        // itself; later elements go in from that position.
        if ( type == TYPE_FOOTER && refreshmoreFlg == false ) {
            loc = facebookElements.size() - 1;
            refreshmoreFlg = true;
        } else {
            if ( compareNewCreatedTime >= facebookFeedElement.createdTimeLong ) {
                facebookFeedElement.alreadyReadFlg = true;
            }
            if ( newCreatedTime <= facebookFeedElement.createdTimeLong ) {
                newCreatedTime = facebookFeedElement.createdTimeLong;
            }
            if ( compareNewCreatedTime < facebookFeedElement.createdTimeLong ) {
                ++new_tweet_count;
            }
            
            // A post with a picture has its thumbnail saved under a file name built from "fb" and
            // the feed id.
            if ( SoichaUtil.isNotEmpty(facebookFeedElement.picture) ) {
                ArrayList<ImageUrl> imageUrlList = new ArrayList<ImageUrl>();
                ImageUrl imageUrl = new ImageUrl();
                imageUrl.fileName  = "fb" + facebookFeedElement.feedid;
                imageUrl.thumbnailURL = facebookFeedElement.picture;
                imageUrlList.add(imageUrl);
                Image image = new Image();
                image.saveImageBitmap(checkBase, imageUrlList, Long.valueOf(facebookFeedElement.userid), "", null);
            }
            facebookElements.add(loc, facebookFeedElement);
            avatar.getFacebookBitmap(facebookFeedElement.userid);
        }
        // loc advances for every element, including the first footer element, so after the loop it
        // points just past the inserted block.
        ++loc;
    }

    // The trailing placeholder is always appended last.
    facebookElements.add(facebookElements.size(), headerFooter);
    // Separators are stored as row positions, so they must be recomputed whenever the shape of the
    // list changes.
    setSeparators();
	
    if ( type == TYPE_HEADER ) {
        checkBase.timelineNewFlg = false;
    } else if ( type == TYPE_FOOTER ) {
        checkBase.timelineMoreFlg = false;
    }
    facebookFeedAdaptor.notifyDataSetChanged();
    // By default, jump to the row just after the inserted block. The branches below may override
    // this.
    timelineView.setSelectionFromTop(loc,0);
	  
    // Setting 0 puts the cursor at the boundary after the new posts. Setting 2 keeps the reading
    // position, shifted down by the inserted count. Any other value goes to row 1. Example:
    // non-Pro with three new posts gives loc = 5 and selects row 4; Pro with three new posts gives
    // loc = 4 and selects row 3.
    int reloadCursolLocation = soichaConfig.getReloadCursorLocation(Soicha.self.account.userid);
   
            if ( initSelection == 1 ) {
                if ( type != TYPE_FOOTER ) {
                    if (reloadCursolLocation == 0) {
                        if ( !SoichaUtil.isSoichaPro() ) {
                            setSelectionTimeline(loc - 1);
                        } else {
                            setSelectionTimeline(loc - 1);
                        }
                    } else if (reloadCursolLocation == 2) {
                        if ( new_tweet_count > 0 ) {
                            timelineView.setSelectionFromTop(viewPos + new_tweet_count,viewPosY);
                        } else {
                            timelineView.setSelectionFromTop(viewPos,viewPosY);
                        }
                    } else {
                        setSelectionTimeline( 1 );
                    }
                } else {
                  // A footer load selects loc - 5, a few rows above the end of the appended page.
                  setSelectionTimeline( loc - 5 );
                }
            } else if ( initSelection == 2 ) {
                setSelectionTimeline( 1 );
            }
            
        // Stored on the timeline at this index; timelineNewTweet later jumps to this row.
        checkBase.newTweetNo = loc - 1;
    Log.d("Soicha", "end interpret" + new Date().toGMTString() + " ");      
                    
    Log.d("Soicha", "reload end" + new Date().toGMTString() + " ");
	      
	}

	@Override
	public void resumeTimeline(TimelineBase timeline,
			ArrayList<TimelineElement> readAlreadyList) {
	}

	public void resumeAvater() {
	}

	public void timelineTop() {
	    ((PullToRefreshListView)timelineView).timelineTop();
	}
	
	public void timelineBottom() {
	    timelineView.setSelection(timelineView.getCount() - 1);
	}
	
	/**
	 * Jumps to the row recorded in newTweetNo by the last merge.
	 */
	public void timelineNewTweet() {
	        timelineView.setSelection(newTweetNo);
    }

	public void destroyStatus(long message_id) throws TwitterException {
	}	
	
	public void removeElement(long feedid) {
		FacebookFeedElement removeElement = getFacebookFeedElement(feedid);
		if ( removeElement != null ) {
			facebookElements.remove(removeElement);
			facebookFeedAdaptor.notifyDataSetChanged();
			// Separator positions are recomputed because the trailing placeholder has moved up by
			// one row.
			setSeparators();
		}
	}
	
    /**
     * Relies on the placeholder layout built by refleshTimeline. It removes the last row, then row
     * 1 when not Pro, then row 0; removing row 1 before row 0 keeps the indexes valid. An empty
     * list skips the removal.
     */
    public void timelineAlreadyRead(int type) {
        if ( facebookElements.size() != 0 ) {
            int bottom = facebookElements.size() - 1;
            facebookElements.remove(bottom);
            if ( !SoichaUtil.isSoichaPro() ) facebookElements.remove(1);
            facebookElements.remove(0);
        }
        Iterator<FacebookFeedElement> iterator = facebookElements.iterator();
        while (iterator.hasNext()) {
            FacebookFeedElement element = iterator.next();
            element.alreadyReadFlg = true;
        }
    }
    
    /**
     * Copies only comment and like data onto the stored element with the same feed id. Nothing
     * happens if no element matches.
     */
    public void updateElement(FacebookFeedElement updateElement) {
    	FacebookFeedElement findElement = getFacebookElement(updateElement.feedid);
    	if ( findElement != null ){
    		findElement.commentCount  = updateElement.commentCount;
    		findElement.commentList   = updateElement.commentList;
    		findElement.likesCount    = updateElement.likesCount;
    		findElement.likes         = updateElement.likes;
    		facebookFeedAdaptor.notifyDataSetChanged();
    	}

    }

    /**
     * Returns the first element with this feed id, or null if none matches.
     */
    private FacebookFeedElement getFacebookElement(long feedid) {
        Iterator iterator = facebookElements.iterator();
        while (iterator.hasNext()) {
        	FacebookFeedElement element = (FacebookFeedElement) iterator.next();
            if (element.feedid == feedid) {
                return element;
            }
        }
        return null;
    }

    /**
     * Marks row 0, row 1 when not Pro, and the last row as separators, matching the placeholder
     * rows.
     */
    private void setSeparators() {
 	   facebookFeedAdaptor.mSeparatorsSet.clear();
 	   facebookFeedAdaptor.addSeparatorItem(0);
 	   if ( !SoichaUtil.isSoichaPro() ) {
         facebookFeedAdaptor.addSeparatorItem(1);
 	   }
 	   facebookFeedAdaptor.addSeparatorItem(facebookElements.size() - 1);
    }
    
    /**
     * Unlike getFacebookElement, this keeps scanning and returns the last match.
     */
    private FacebookFeedElement getFacebookFeedElement(long feedid) {
    	FacebookFeedElement ret = null;
        Iterator<FacebookFeedElement> iterator = facebookElements.iterator();
        while (iterator.hasNext()) {
        	FacebookFeedElement element = iterator.next();
            if (element.feedid == feedid) {
                ret = element;
            }
        }
        return ret;
    }
    
    private void setAdapterOwner() {
        SoichaConfig  soichaConfig  = new SoichaConfig();
        facebookFeedAdaptor.setOwner(soichaConfig.getFacebookUserId(account.userid));

    }
    
    public void refrectSettingTimeline() {
    	if (facebookElements.size() != 0 ) {
    		facebookFeedAdaptor.notifyDataSetChanged();
    	}
    }

	public SoichaListElement getListParam() {
    	SoichaListElement el = new SoichaListElement();
        el.list_name = title;
        el.list_uid  = targetUserId;
        el.list_id   = targetListId;
		return el;
	}
	
    public Query getSearchQuery() {
        return null;
    }

	/**
	 * Drops all rows and resets the inherited id markers. The paging URLs and newCreatedTime are
	 * kept, so read state carries over into the next merge.
	 */
	public void clearTimelineCash() {
		facebookElements.clear();
		facebookFeedAdaptor.notifyDataSetChanged();
		sinceid = -1;
		maxid = -1;
		gapCheckId = -1;
		newTweetNo = 0;
	}

    /**
     * The notification id cancelled is the given type value.
     */
    public void clearNotification(Context context, int type) {
    	NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mManager.cancel(type);
    }

	public void changeMultiReplyMode(boolean multiReplyFlg) {
		
	}
	
	/**
	 * Tells the pull-to-refresh view the position before selecting it on the list.
	 */
	public void setSelectionTimeline( int position ) {
	    ((PullToRefreshListView)timelineView).setSelectionTimeline(position);
		timelineView.setSelection( position );
	}

	public void checkAlreadyRead(Activity activity) {
	}
	
	public void setSinceid( long sinceid ) {
	    this.sinceid = sinceid;
	}
	
	public long getSinceid() {
	    return sinceid;
	}

    public int getElementCount() {
        return ((PullToRefreshListView)timelineView).getElementCount();
    }

	@Override
	public void resizeTimeline(Activity activity) {
	}

	@Override
	public void resizeTimelineAd(Activity activity) {
	}

	/**
	 * Only the account is swapped; the Facebook client and the adapter owner set in the
	 * constructor stay as they were.
	 */
	@Override
	public void resetAccountInfo(Account account) {
		this.account = account;
	}
}
