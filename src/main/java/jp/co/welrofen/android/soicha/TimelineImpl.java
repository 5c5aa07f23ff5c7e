/*
 * Backs one timeline page: it downloads statuses or direct messages through twitter4j, stores them
 * through the DAO classes and merges them into timelineElements, which a TimelineAdaptor shows in
 * a PullToRefreshListView. Each update method starts a GetTimelineTask. Its doInBackground calls
 * updateScreenMain under objLock, and its onPostExecute calls refleshTimeline on the UI thread.
 * refleshTimelineAuto does the same merge for a list that the caller has already fetched. The list
 * is framed by the shared headerFooter object: one header row at index 0, plus a second at index 1
 * unless isSoichaPro() is true, and a footer as the last row, with gap rows marking ranges not yet
 * loaded. Paging state (sinceid, maxid, gapCheckId) lives on the TimelineBase at timelineIndex in
 * Soicha.self.timelines, and the download updates it before the merge reads it.
 */
package jp.co.welrofen.android.soicha;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.welrofen.android.soicha.activity.TimeLineActivity;
import jp.co.welrofen.android.soicha.adapter.PullToRefreshListView;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.db.DirectMessageDao;
import jp.co.welrofen.android.soicha.db.DirectMessageEntity;
import jp.co.welrofen.android.soicha.db.HomeDao;
import jp.co.welrofen.android.soicha.db.HomeEntity;
import jp.co.welrofen.android.soicha.db.ListsDao;
import jp.co.welrofen.android.soicha.db.ListsEntity;
import jp.co.welrofen.android.soicha.db.MentionsDao;
import jp.co.welrofen.android.soicha.db.MentionsEntity;
import jp.co.welrofen.android.soicha.db.StatusDao;
import jp.co.welrofen.android.soicha.db.StatusEntity;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.DateTimeUtil;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.TwitterExceptionUtil;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * One page object per timeline kind, chosen by the type code that TimelineFactory passes in; most
 * behaviour below branches on that code and on whether the page has header and footer rows.
 */
public class TimelineImpl extends TimelineBase {
	/**
	 * Both Calendars are static, so every instance and the static row builders share them. time is
	 * overwritten by each date conversion just before buildDateString reads it, and now is set
	 * once when the class loads and is only read in this file.
	 */
	private static Calendar now = Calendar.getInstance();
	private static Calendar time = Calendar.getInstance();
	/**
	 * These are load-kind codes carried by GetTimelineTask into updateScreenMain and
	 * refleshTimeline, separate from the TimelineFactory timeline types held in the type field.
	 */
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FOOTER = 2;
	private static final int TYPE_GAP = 3;
	/**
	 * The adapter is built over this very list, so each change to it must be followed by
	 * notifyDataSetChanged and, when rows move, by setSeparators.
	 */
	private ArrayList<TimelineElement> timelineElements = new ArrayList<TimelineElement>();
	private TimelineAdaptor timelineAdapter;
	/**
	 * These three fields are set only for TYPE_LIST and are handed back through getListParam.
	 */
	private String targetLoginName = null;
	private long targetUserId = 0;
	private long targetListId = 0;
	private int favaritesPage = 1;
	/**
	 * Rebuilt by each merge whose result is a ResponseList, and shown in a toast by the merge and
	 * by changeReloadButton.
	 */
	private StringBuilder apiCount = new StringBuilder();
	/**
	 * One shared object stands for every header, footer and reply-chain marker row, so code
	 * removes those rows by index, not by searching for them.
	 */
	private TimelineElement headerFooter = new TimelineElement();
	private Avatar avatar;
	/**
	 * Scratch entity, replaced before each conversion; the value from setUserObjectTest is what
	 * goes into the user insert and replace batches.
	 */
	private UserEntity userEntity = new UserEntity();
	/**
	 * Holds only the latest task, because each update call overwrites it; calcelTask can therefore
	 * reach only that one.
	 */
	private GetTimelineTask task = null;
	/**
	 * Serializes updateScreenMain across this page's tasks, so two downloads do not read and
	 * advance sinceid, maxid and gapCheckId at the same moment.
	 */
	private Object objLock = new Object();
	/**
	 * Constructor arguments by type: a Long user id (TYPE_USER, optionally TYPE_FAVORITE), an
	 * ArrayList of Long ids (TYPE_USERS), a numeric String plus a Long list id (TYPE_LIST), or a
	 * Long status id (TYPE_IN_REPLY_TO). updateScreenMain overwrites the last of these as it walks
	 * the reply chain.
	 */
	public Object[] parameter;
	/**
	 * Written on the worker thread when the API throws, and read by onPostExecute for the failure
	 * toast; it keeps the last message until the next failure replaces it.
	 */
	private String twitterExceptionMessage = "";

	/**
	 * Stores the account, type, title and parameters, then builds the adapter for the known types;
	 * wrong parameter types throw an Exception naming the class found. A type matched by no case
	 * leaves timelineAdapter unset, and setView and the update methods need it.
	 */
	TimelineImpl(Activity activity, Account account, int type, String title,
			Object... parameter) throws Exception {
		this.account = account;
		this.type = type;
		this.title = title;
		this.parameter = parameter;
		this.avatar = Avatar.getInstance();

		switch (type) {
		case TimelineFactory.TYPE_PUBLIC:
		case TimelineFactory.TYPE_HOME:
		case TimelineFactory.TYPE_MENTIONS:
		case TimelineFactory.TYPE_FAVORITE:
		case TimelineFactory.TYPE_RETWEETED_BY_ME:
		case TimelineFactory.TYPE_RETWEETED_TO_ME:
		case TimelineFactory.TYPE_RETWEETS_OF_ME:
			this.timelineAdapter = new TimelineAdaptor(activity,
					R.layout.timeline_element, this.timelineElements);
			this.setTimelineAdapterOwner();
			break;
		case TimelineFactory.TYPE_DIRECT:
			// direct messages
			this.timelineAdapter = new TimelineAdaptor(activity,
					R.layout.timeline_element, this.timelineElements);
			// Same adapter and layout as the status types, but flagged for direct messages, which
			// the merge builds through getTimelineElementDM.
			this.timelineAdapter.setDmFlag(true);
			this.setTimelineAdapterOwner();
			break;
		case TimelineFactory.TYPE_USER:
		case TimelineFactory.TYPE_USERS:
			// Either a Long or an ArrayList passes for both types; a kind that does not fit the
			// type is only logged later by updateScreenMain. An empty parameter array throws
			// ArrayIndexOutOfBoundsException, and a null first element throws NullPointerException
			// while the message is built.
			if ((parameter[0] instanceof Long)
					|| (parameter[0] instanceof ArrayList<?>)) {
				this.timelineAdapter = new TimelineAdaptor(activity,
						R.layout.timeline_element, this.timelineElements);
				this.setTimelineAdapterOwner();
			} else {
				throw new Exception(
						"TimeLine(TYPE_USER or TYPE_USERS) parameter type error :"
								+ parameter[0].getClass().getName()
								+ " for Integer or ArrayList");
			}
			break;
		case TimelineFactory.TYPE_LIST:
			// The first parameter must be a String of decimal digits: it is kept as
			// targetLoginName and parsed into targetUserId, so "12345" gives 12345, while a
			// non-numeric string throws NumberFormatException from the Long constructor.
			if (parameter[0] instanceof String) {
				this.targetLoginName = (String) parameter[0];
				this.targetUserId = new Long((String) parameter[0]);
			} else {
				throw new Exception(
						"TimeLine(TYPE_LIST) parameter0 type error :"
								+ parameter[0].getClass().getName()
								+ " for String");
			}

			// The list id must be a Long; updateScreenMain narrows it to int for
			// getUserListStatuses.
			if (parameter[1] instanceof Long) {
				this.targetListId = (Long) parameter[1];
			} else {
				throw new Exception(
						"TimeLine(TYPE_LIST) parameter1 type error :"
								+ parameter[1].getClass().getName()
								+ " for Integer");
			}
			this.timelineAdapter = new TimelineAdaptor(activity,
					R.layout.timeline_element, this.timelineElements);
			this.setTimelineAdapterOwner();
			break;

		case TimelineFactory.TYPE_IN_REPLY_TO:
			// The starting status id must be a Long. This type gets no header rows
			// (addHeaderCheck) and no footer (addFooterCheck), so its list holds only the chain
			// plus an end marker while the chain continues.
			if (!(parameter[0] instanceof Long)) {
				throw new Exception(
						"TimeLine(In Reply To) parameter type error :"
								+ parameter[0].getClass().getName()
								+ " for Long");
			}
			this.timelineAdapter = new TimelineAdaptor(activity,
					R.layout.timeline_element, this.timelineElements);
			this.setTimelineAdapterOwner();
			break;

		default:
			break;
		}
	}

	@Override
	public void setView(View v) {

		// Must run before any merge, because refleshTimeline positions the list through
		// timelineView. The view found here is cast to PullToRefreshListView elsewhere, so the
		// layout must supply that class under this id.
		this.timelineView = (ListView) v
				.findViewById(R.id.pull_to_refresh_timeline_body);
		this.timelineView.setAdapter(this.timelineAdapter);
	}

	@Override
	public void onPauseTimeline() {
		// Drops the adapter's per-row caches of updated user ids and file names and the list
		// background while the page is paused; the next merge or redraw builds them again.
		this.timelineAdapter.clearUpdatedUserid();
		this.timelineAdapter.clearUpdatedFileName();
		if (this.timelineView != null) {
			this.timelineView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Posts synchronously on the calling thread and reports success as a boolean; a
	 * TwitterException is printed and gives false. The page's rows are not touched.
	 */
	public boolean updateStatus(String msg) {
		try {
			this.account.twitter.updateStatus(msg);
			return true;
		} catch (TwitterException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * GetTimelineTask takes elementType, gapPos and initSelection. elementType TYPE_HEADER loads
	 * newer statuses, TYPE_FOOTER older ones, and TYPE_GAP fills the gap at gapPos.
	 */
	@Override
	public void updateTimeLine(Activity activity, int timelineIndex) {
		// Plain reload of newer statuses; initSelection 1 lets reloadCursorLocation in the merge
		// decide where the list lands.
		this.task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 0, 1);
		this.task.execute();
	}

	@Override
	public void updateTimeLine(Activity activity, int timelineIndex,
			int initSelection) {
		// Same reload, but the caller picks the cursor rule; the reply chain passes 4 so that each
		// merge can request the next parent.
		this.task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 0,
				initSelection);
		this.task.execute();
	}

	@Override
	public void updateTimeLineNew(Activity activity, int timelineIndex) {
		this.task = new GetTimelineTask(activity, timelineIndex, TYPE_HEADER, 0, 1);
		// Redraws the current rows before the download starts; the new rows arrive later in
		// onPostExecute.
		this.timelineAdapter.notifyDataSetChanged();
		this.task.execute();
	}

	@Override
	public int updateTimeLineAuto(Activity activity, int timelineIndex,
			List<?> result) {
		// Runs no task: the caller supplies the fetched list, the merge runs at once on this
		// thread, and the number of inserted rows is returned. initSelection 5 keeps the visible
		// row in place and ends the pull-to-refresh state.
		this.timelineAdapter.notifyDataSetChanged();
		return refleshTimelineAuto(activity, result, timelineIndex, TYPE_HEADER, 0, 5);
	}

	@Override
	public void updateTimeLineMore(Activity activity, int timelineIndex) {
		// Loads statuses older than maxid and appends them above the footer.
		this.task = new GetTimelineTask(activity, timelineIndex, TYPE_FOOTER, 0, 1);
		this.timelineAdapter.notifyDataSetChanged();
		this.task.execute();
	}

	@Override
	public void updateTimeLineGap(Activity activity, int timelineIndex,
			int gapPos) {
		// Fills the gap row at gapPos, an index in timelineElements that includes the header rows;
		// initSelection 3 picks the gap-fill cursor rules.
		this.task = new GetTimelineTask(activity, timelineIndex, TYPE_GAP, gapPos, 3);
		this.timelineAdapter.notifyDataSetChanged();
		this.task.execute();
	}

	/**
	 * @return the activity
	 */
	@Override
	public Activity getActivity() {
		// The adapter holds the activity context, so this cast holds only while setActivity or the
		// constructor supplied an Activity.
		return (Activity) this.timelineAdapter.getContext();
	}

	/**
	 * @param activity
	 *            the activity to set
	 */
	@Override
	public void setActivity(Activity activity) {
		// Lets a recreated activity take over the adapter without rebuilding the rows.
		this.timelineAdapter.setContext(activity);
	}

	@Override
	public void calcelTask() {
		if (this.task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Resets the global reload indicator only when the reload in progress belongs to this page's
	 * type: it clears the flag and type, restores the reload icon, drops this page's index from
	 * taskPageList and shows the rate-limit toast.
	 */
	private void changeReloadButton(Activity activity, int timelineIndex,
			TimelineBase base) {
		// Nothing is done when the page or activity is gone or the activity is finishing, since
		// the toast and view lookups need a live activity.
		if ((base == null) || (activity == null) || (activity.isFinishing())) {

		} else if (Soicha.self.pageReloadType == base.type) {
			Soicha.self.pageReloadFlag = false;
			Soicha.self.pageReloadType = 0;
			if (activity.findViewById(R.id.Reload) != null) {
				((ImageView) activity.findViewById(R.id.Reload))
						.setImageResource(R.drawable.reload);
			}
			// Removes every occurrence of timelineIndex; the i-- keeps the loop from skipping the
			// element that shifts into the removed slot, so for [2, 2, 3] and index 2 both entries
			// go.
			for (int i = 0; i < Soicha.self.taskPageList.size(); i++) {
				if (Soicha.self.taskPageList.get(i) == timelineIndex) {
					Soicha.self.taskPageList.remove(i);
					i--;
				}
			}
			Toast.makeText(activity, this.apiCount, Toast.LENGTH_LONG).show();
		} else {
			return;
		}
	}

	/**
	 * Downloads the statuses of this timeline and stores them in the database.
	 * elementType: TYPE_HEADER = newer statuses, TYPE_FOOTER = older statuses, TYPE_GAP = fill a gap.
	 */
	private List<?> updateScreenMain(Context context, int timelineIndex,
			int elementType, int gapPos) {
		// Stays null when a type's branch assigns nothing or the API throws before the assignment;
		// callers read null as a failed load.
		List<?> statuses = null;
		// The paging state is read from the registered TimelineBase at timelineIndex rather than
		// from this object's own fields, and is also written back there.
		TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);
		int accountId = Soicha.self.account.account_id;
		long userId = Soicha.self.account.userid;
		SoichaConfig soichaConfig = new SoichaConfig();
		// Number of statuses per request, set per account in SoichaConfig.
		int loadsize = soichaConfig.getLoadTweetSize(userId);
		// Paired with leaveProgressing in the finally block, so the progress indicator is released
		// on every exit, including exceptions.
		ProgressIndicator.enterProgressing();
		try {
			Log.d("Soicha", "TL data download start"
					+ new Date().toGMTString() + " ");

			Paging pg = new Paging().count(loadsize);

			// Exactly one paging bound is set. FOOTER with a known maxid pages backwards, GAP
			// pages backwards from the gap row, and everything else, including FOOTER with maxid
			// 0, asks for statuses after sinceid.
			if ((elementType == TYPE_FOOTER) && (checkBase.maxid != 0)) {
				// For older statuses maxid is the id of the last shown row, so the first returned
				// status repeats it. refleshTimeline skips the first item for TYPE_FOOTER.
				pg.maxId(checkBase.maxid);
			} else if (elementType == TYPE_GAP) {
				// A gap row carries the messageid of the row just above it, so this request
				// returns that row again first; it is dropped after the switch.
				pg.maxId(this.timelineElements.get(gapPos).messageid);
			} else if (checkBase.sinceid > 0) {
				// Subtracting one makes the old newest status come back too. With sinceid 100 the
				// request starts after 99, so 100 is the last item returned, and the merge stops
				// on it to show that nothing is missing between old and new. A sinceid of 0 or -1
				// sets no bound and fetches the latest page.
				pg.sinceId(checkBase.sinceid - 1);
			}

			switch (type) {
			case TimelineFactory.TYPE_HOME:
				statuses = account.twitter.getHomeTimeline(pg);
				break;
			case TimelineFactory.TYPE_MENTIONS:
				statuses = account.twitter.getMentionsTimeline(pg);
				break;
			case TimelineFactory.TYPE_DIRECT:
				// Received and sent messages come from two calls with the same paging and are
				// merged into the first response list.
				statuses = account.twitter.getDirectMessages(pg);
				((ResponseList<twitter4j.DirectMessage>) statuses)
						.addAll(account.twitter.getSentDirectMessages(pg));
				// The comparator orders by ascending id and reverseOrder flips it, so the merged
				// messages run newest first like the status timelines; for ids 5, 9, 7 the result
				// is 9, 7, 5.
				Collections.sort(
						((ResponseList<twitter4j.DirectMessage>) statuses),
						Collections
								.reverseOrder(new Comparator<twitter4j.DirectMessage>() {
									@Override
									public int compare(
											twitter4j.DirectMessage object1,
											twitter4j.DirectMessage object2) {
										return object1.getId() > object2.getId() ? 1
												: (object1.getId() == object2
														.getId() ? 0 : -1);
									}
								}));
				break;
			case TimelineFactory.TYPE_FAVORITE:
				if (elementType == TYPE_FOOTER) {
					favaritesPage++;
				}
				// A Long first parameter selects that user's favorites; with no parameters the
				// account's own favorites are fetched.
				if ((this.parameter.length > 0)
						&& (this.parameter[0] instanceof Long)) {
					long userid = (Long) this.parameter[0];
					statuses = account.twitter.getFavorites(userid, pg);
				} else {
					statuses = account.twitter.getFavorites(pg);
				}
				break;
			case TimelineFactory.TYPE_USER:
				// A non-Long parameter is only logged, which leaves statuses null and ends in the
				// failure path.
				if (this.parameter[0] instanceof Long) {
					long userid = (Long) this.parameter[0];
					statuses = account.twitter.getUserTimeline(userid, pg);
				} else {
					Log.e("Soicha",
							"TimeLine(TYPE_USER) parameter type error :"
									+ this.parameter[0].getClass().getName()
									+ " for Integer");
				}
				break;
			case TimelineFactory.TYPE_USERS:
				// One request per user with the same paging; the later responses are appended to
				// the first one, so up to loadsize times the number of users come back, sorted
				// newest first. An empty id list leaves statuses null.
				if (this.parameter[0] instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<Long> useridList = (ArrayList<Long>) this.parameter[0];
					for (Iterator<Long> it = useridList.iterator(); it
							.hasNext();) {
						long userid = it.next();
						ResponseList<twitter4j.Status> tempStatuses = account.twitter
								.getUserTimeline(userid, pg);
						if (statuses == null) {
							statuses = tempStatuses;
						} else {
							((ResponseList<twitter4j.Status>) statuses)
									.addAll(tempStatuses);
						}
					}
					Collections.sort((ResponseList<twitter4j.Status>) statuses,
							Collections
									.reverseOrder(new Comparator<twitter4j.Status>() {
										@Override
										public int compare(
												twitter4j.Status object1,
												twitter4j.Status object2) {
											return object1.getId() > object2
													.getId() ? 1 : (object1
													.getId() == object2.getId() ? 0
													: -1);
										}
									}));
				} else {
					Log.e("Soicha",
							"TimeLine(TYPE_USERS) parameter type error :"
									+ this.parameter[0].getClass().getName()
									+ " for ArrayList");
				}
				break;
			case TimelineFactory.TYPE_LIST:
				// The long list id is cast to int, so an id above Integer.MAX_VALUE wraps before
				// it is sent.
				statuses = account.twitter.getUserListStatuses((int) targetListId, pg);
				break;
			case TimelineFactory.TYPE_IN_REPLY_TO:
				// follows the in-reply-to chain one status at a time
				Long statusId = (Long) this.parameter[0];
				// The local status table is tried first. A stored status is returned alone as a
				// StatusEntity, and parameter[0] moves to its parent unless the parent id is -1;
				// otherwise the status is fetched with showStatus and treated the same way. Each
				// call yields one item, and the merge with initSelection 4 asks again while the
				// chain goes on.
				StatusDao statusDao = new StatusDao(context);
				StatusEntity entity = statusDao.findById(statusId);
				if (entity.statusid != null) {
					ArrayList<StatusEntity> inReplyToStatus = new ArrayList<StatusEntity>();
					inReplyToStatus.add(entity);
					if (entity.in_reply_to_status_id != -1) {
						this.parameter[0] = entity.in_reply_to_status_id;
						statuses = inReplyToStatus;
						break;
					}
					statuses = inReplyToStatus;
					break;
				}
				ArrayList<twitter4j.Status> inReplyToStatus = new ArrayList<twitter4j.Status>();
				twitter4j.Status status = account.twitter.showStatus(statusId);
				inReplyToStatus.add(status);
				if (status.getInReplyToStatusId() != -1) {
					this.parameter[0] = status.getInReplyToStatusId();
					statuses = inReplyToStatus;
					break;
				}
				statuses = inReplyToStatus;
				break;
			case TimelineFactory.TYPE_RETWEETED_BY_ME:
				// These two types only clamp the page size to 100 here and assign no result.
				if (pg.getCount() > 100) {
					pg.setCount(100);
				}
				break;

			case TimelineFactory.TYPE_RETWEETED_TO_ME:
				if (pg.getCount() > 100) {
					pg.setCount(100);
				}
				break;

			case TimelineFactory.TYPE_RETWEETS_OF_ME:
				if (pg.getCount() > 100) {
					pg.setCount(100);
				}
				// Page size is capped at 100 before the request.
				statuses = account.twitter.getRetweetsOfMe(pg);
				break;

			default:
				break;
			}

			// For TYPE_PUBLIC and any type whose branch assigns nothing, statuses.size() throws
			// here; GetTimelineTask catches it and onPostExecute shows the matching failure toast.
			// An empty response changes no paging state and stores nothing.
			if (statuses.size() != 0) {
				Object status = statuses.get(0);
				// FOOTER changes no ids here. For GAP the repeated row is removed, and gapCheckId
				// becomes the id of the row below the gap: with rows 300, gap, 120, the gap
				// request returns 300, 299 and so on, 300 is dropped, and the merge stops on
				// reaching 120.
				if ((elementType == TYPE_FOOTER) || (elementType == TYPE_GAP)) {
					if (elementType == TYPE_GAP) {
						statuses.remove(0);
						checkBase.gapCheckId = this.timelineElements.get(
								gapPos + 1).messageid;
					}
				} else {
					// For a newer load the old top id becomes gapCheckId and the newest returned
					// id becomes sinceid: with sinceid 100 and a response 150..100, gapCheckId is
					// 100 and sinceid is 150. Home, mentions and direct pages also publish the new
					// id to the app-wide fields.
					checkBase.gapCheckId = checkBase.sinceid;
					if (status instanceof twitter4j.Status) {
						checkBase.sinceid = ((twitter4j.Status) status).getId();
						if (checkBase.type == TimelineFactory.TYPE_HOME) {
							Soicha.self.homeSinceId = ((twitter4j.Status) status)
									.getId();
						} else if (checkBase.type == TimelineFactory.TYPE_MENTIONS) {
							Soicha.self.mentionSinceId = ((twitter4j.Status) status)
									.getId();
						}
					} else if (status instanceof DirectMessage) {
						checkBase.sinceid = ((DirectMessage) status).getId();
						if (checkBase.type == TimelineFactory.TYPE_DIRECT) {
							Soicha.self.directSinceId = ((DirectMessage) status)
									.getId();
						}
					} else if (status instanceof StatusEntity) {
						// A status from the local table updates sinceid, but gapCheckId is
						// overwritten above, and nothing is stored again.
						checkBase.sinceid = ((StatusEntity) status).id;
					}
				}

				// Only network results are written: first the per-timeline key rows, then full
				// status or message rows; the type used is this page's timeline type, not the load
				// kind.
				if (!(status instanceof StatusEntity)) {
					statusKeyTablesInsert(context, type, statuses,
							checkBase.title, accountId);

					if (status instanceof twitter4j.Status) {
						insertStatusEntityList(context, statuses, accountId);
					} else if (status instanceof DirectMessage) {
						insertDirectMessageList(context, statuses, accountId,
								userId);
					}
				}

			}
			Log.d("Soicha", "TL data download end" + new Date().toGMTString()
					+ " ");

		} catch (TwitterException e1) {
			// The readable message is kept for the failure toast; statuses keeps whatever was
			// assigned before the throw.
			twitterExceptionMessage = TwitterExceptionUtil.toMessage(e1);
			e1.printStackTrace();
		} finally {
			ProgressIndicator.leaveProgressing();
		}

		return statuses;
	}

	/**
	 * Merges a downloaded list into the page on the UI thread. It strips the frame, marks and
	 * stores the old rows as read, re-adds the header rows, inserts new rows from loc, decides on
	 * a gap row, records maxid, adds the footer, builds the rate-limit text and separators, clears
	 * the in-progress flag, positions the cursor, then plays a sound and posts a notification.
	 */
	private void refleshTimeline(Activity activity, List<?> statuses,
			int timelineIndex, int elementType, int gapPos, int initSelection) {
		// The page list may have shrunk while the download ran; a stale index abandons the merge.
		if (Soicha.self.timelines.size() <= timelineIndex) {
			return;
		}
		// loc is where the next row goes and ends just past the last inserted row; new_tweet_count
		// counts rows actually inserted, and for direct messages only received ones.
		int loc = 0, new_tweet_count = 0;
		boolean gapFlg = false;
		boolean refreshmoreFlg = false;
		boolean gapBreakFlg = false;
		boolean firstReadFlg = false;
		long maxStatId = 0;
		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();

		TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);

		SoichaConfig soichaConfig = new SoichaConfig();
		// The first visible row and its pixel offset are captured before anything moves, so later
		// rules can keep the same row on screen: first visible row 3 at offset -20 with 5 rows
		// inserted above gives row 8 at -20.
		int viewPos = 0;
		if (timelineView != null) {
			viewPos = timelineView.getFirstVisiblePosition();
		}
		int viewPosY = 0;
		if ((timelineView != null) && (timelineView.getChildAt(0) != null)) {
			viewPosY = timelineView.getChildAt(0).getTop();
		}

		// A first load never gets a gap row at its end. A page whose loads brought no rows yet
		// holds only its header and footer rows, so those do not count.
		if (this.timelineElements.size() == Collections.frequency(this.timelineElements, headerFooter)) {
			firstReadFlg = true;
		}

		// Header pages go through timelineAlreadyRead, which strips the gap row for GAP, the
		// footer and the header rows, and marks every row read. The reply chain has no header, so
		// only its trailing marker row is dropped and loc points at the end, which makes new rows
		// append.
		if (addHeaderCheck(this.type)) {
			timelineAlreadyRead(gapPos, elementType);
		} else {
			if (this.timelineElements.size() != 0) {
				loc = this.timelineElements.size() - 1;
				this.timelineElements.remove(loc);
				loc = this.timelineElements.size();
			}
			for (TimelineElement el : this.timelineElements) {
				el.alreadyReadFlg = 1;
			}
		}

		// Every row present before this merge now has alreadyReadFlg 1, and those ids are written
		// to the matching table.
		if (type == TimelineFactory.TYPE_DIRECT) {
			updateDirectMessageReadMark(activity, timelineElements);
		} else {
			updateStatusEntityReadMark(activity, timelineElements);
		}

		// Headers go back at the top and loc moves past them, so a newer load inserts above the
		// old rows, directly under the headers.
		if (addHeaderCheck(this.type)) {
			this.timelineElements.add(loc, headerFooter);
			loc++;
			if (!SoichaUtil.isSoichaPro()) {
				this.timelineElements.add(loc, headerFooter);
				loc++;
			}
		}

		// After the frame is stripped and re-added, the row that sat below the gap row is at
		// gapPos, so filled rows go in just above it.
		if (elementType == TYPE_GAP) {
			loc = gapPos;
		}
		// Only pull-to-refresh merges use this. It takes the messageid of row 0, falling back to
		// row 1 and then row 2 while the value is 0, so prebuilt rows at or below the current top
		// are left out.
		if (initSelection == 5) {
			maxStatId = timelineElements.get(0).messageid;
			if ((maxStatId == 0)&& timelineElements.size() > 1){
				maxStatId = timelineElements.get(1).messageid;
			}
			if ((maxStatId == 0)&& timelineElements.size() > 2){
				maxStatId = timelineElements.get(2).messageid;
			}
		}
		// Items arrive newest first and each one goes in at loc before loc++, so response order is
		// kept from top to bottom.
		for (Object obj : statuses) {
			if (obj instanceof twitter4j.Status) {
				// The first item of an older load only moves loc to the last row; the loc++ at the
				// end of the loop puts later items after it. gapBreakFlg blocks a gap row after
				// older rows.
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {

					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					twitter4j.Status status = (twitter4j.Status) obj;
					// An id at or below gapCheckId is already on screen (the old top for a newer
					// load, the row under the gap for a fill), so the loop ends and no gap row is
					// needed. The reply chain never stops here.
					if ((status.getId() <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)
							&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
						gapBreakFlg = true;
						break;
					}
					String message = null;
					String retweetScreenName = "";
					long retweetUserId = 0;
					User user = null;
					boolean protectedFlg = false;
					userEntity = new UserEntity();

					// For a retweet the text and the shown user come from the original status,
					// while the retweeter goes into the retweet name and id.
					if (status.getRetweetedStatus() != null) {
						message = status.getRetweetedStatus().getText();
						retweetScreenName = status.getUser().getScreenName();
						retweetUserId = status.getUser().getId();
						user = status.getRetweetedStatus().getUser();
						protectedFlg = status.getRetweetedStatus().getUser()
								.isProtected();
					} else {
						message = status.getText();
						user = status.getUser();
						protectedFlg = status.getUser().isProtected();
					}

					MediaEntity[] entityList = status.getMediaEntities();
					for (int i = 0; i < entityList.length; i++) {
						MediaEntity tmpEntity = entityList[i];
						tmpEntity.getDisplayURL();
						tmpEntity.getURL();
					}
					
					// The old cache entry is read before add, so the avatar loader can compare the
					// old and new user. add returning true sends the user to the insert batch,
					// otherwise to the replace batch; both batches are written once after the
					// loop.
					UserEntity checkUser = UserInfo.getInstance().get(user.getId());
					if (UserInfo.getInstance().add(user)) {
						insertEntityList.add(userEntity.setUserObjectTest(user));
					} else {
						replaceEntityList.add(userEntity.setUserObjectTest(user));
					}

					TimelineElement el = getTimelineElement(status, user,
							message, protectedFlg, retweetScreenName,
							retweetUserId);
					int timelineType = checkBase.type;
					
					// A muted status still updates the user cache above, but loc-- cancels the
					// loop's loc++, so it takes no slot and is not counted.
					if (SoichaUtil.isMessageMutable(message,
							Soicha.self.account.userid, timelineType)) {
						loc--;
					} else if (SoichaUtil.isUserMutable(
							user.getScreenName(), Soicha.self.account.userid,
							timelineType)) {
						loc--;
					} else if (SoichaUtil.isClientMutable(status.getSource(),
							Soicha.self.account.userid, timelineType)) {
						loc--;
					} else {

						// Images are saved with the element itself passed along, before the row is
						// inserted.
						if (el.imageUrlList.size() != 0) {
							Image image = new Image();
							image.saveImageBitmap(checkBase, el.imageUrlList,
									el.userid, "", el);
						}
						this.timelineElements.add(loc, el);

						this.avatar.getBitmap(user,checkUser);
						new_tweet_count++;

					}
				}
			} else if (obj instanceof DirectMessage) {
				// Direct messages use the same first-item rule for older loads and the same stop
				// at gapCheckId.
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {

					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					DirectMessage status = (DirectMessage) obj;
					if ((status.getId() <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)) {
						gapBreakFlg = true;
						break;
					}
					userEntity = new UserEntity();
					User user = null;
					String screenName = "";
					long user_id = 0;
					// A message the account sent shows the sender as user and the account id, with
					// the recipient's screen name behind a prefix; only received messages raise
					// new_tweet_count and so trigger sound and notification.
					if (status.getSenderId() == account.userid) {
						User receiveUser = status.getRecipient();
						user = status.getSender();
						user_id = account.userid;
						screenName = " \u2192 " + receiveUser.getScreenName();
					} else {
						user = status.getSender();
						user_id = user.getId();
						screenName = user.getScreenName();
						new_tweet_count++;
					}
					if (UserInfo.getInstance().add(user)) {
						insertEntityList.add(userEntity.setUserObjectTest(user));
					} else {
						replaceEntityList.add(userEntity.setUserObjectTest(user));
					}
					TimelineElement el = getTimelineElementDM(status, user,
							user_id, screenName);
					if (el.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, el.imageUrlList,
								el.userid, "", el);
					}
					UserEntity checkUser = UserInfo.getInstance().get(el.userid);
					this.timelineElements.add(loc, el);
					this.avatar.getBitmap(user,checkUser);
				}
			} else if (obj instanceof TimelineElement) {
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {

					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					TimelineElement status = (TimelineElement) obj;
					if (status.messageid > maxStatId){
						Log.d("Soicha","messageid is " + status.messageid);

						if ((status.messageid <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)) {
						gapBreakFlg = true;
						break;
					}
					userEntity = new UserEntity();

					if (status.retweet_screen_name != null) {
						status.retweet_screen_name.trim().length();
					}
					UserInfo.getInstance().get(status.userid);
					if (status.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, status.imageUrlList,
								status.userid, "", status);
					}
					int timelineType = checkBase.type;
					if (SoichaUtil.isMessageMutable(status.message,
							Soicha.self.account.userid, timelineType)) {
						loc--;
					} else if (SoichaUtil.isUserMutable(status.screenName,
							Soicha.self.account.userid, timelineType)) {
						loc--;
					} else if (SoichaUtil.isClientMutable(status.source,
							Soicha.self.account.userid, timelineType)) {
						loc--;
					} else {
						this.timelineElements.add(loc, status);
						new_tweet_count++;
					}
					}
				}
			} else if (obj instanceof StatusEntity) {
				StatusEntity entity = (StatusEntity) obj;
				TimelineElement el = new TimelineElement();
				el.messageid = entity.id;
				el.message = entity.text;
				String imageUrl = entity.text;
				// org_text holds the media URLs gathered by insertStatusEntityList, so when it is
				// present it takes priority over the text for image detection.
				if ((entity.org_text != null)
						&& (entity.org_text.trim().length() > 0)) {
					imageUrl = entity.org_text;
				}
				el.imageUrlList = Image.createImageUrlList(imageUrl,
						entity.latitude, entity.longitude);
				el.source = entity.source;

				time.setTime(entity.created_at);
				el.date = DateTimeUtil.buildDateString(time, now);
				el.alreadyReadFlg = entity.readmark ? 1 : 0;
				el.favorited = entity.favorited;
				el.in_reply_to_status_id = entity.in_reply_to_status_id;
				// For a stored retweet the entity keeps the retweeter in user_id and screenName
				// and the author in retweet_*; this swaps them back so that the row shows the
				// author, as getTimelineElement does for network statuses.
				if (SoichaUtil.isNotEmpty(entity.retweet_screen_name)) {
					el.userid = entity.retweet_user_id;
					el.screenName = entity.retweet_screen_name;
					el.name = entity.retweet_name;
					el.retweet_user_id = entity.user_id;
					el.retweet_screen_name = entity.screenName;
					el.profile_image_url = entity.retweet_profile_image_url;
				} else {
					el.userid = entity.user_id;
					el.screenName = entity.screenName;
					el.name = entity.name;
					el.profile_image_url = entity.profile_image_url;
				}
				el.isProtected = entity.isProtected;
				el.latitude = entity.latitude;
				el.longitude = entity.longitude;
				int timelineType = checkBase.type;
				if (SoichaUtil.isMessageMutable(el.message,
						Soicha.self.account.userid, timelineType)) {
					loc--;
				} else if (SoichaUtil.isUserMutable(el.screenName,
						Soicha.self.account.userid, timelineType)) {
					loc--;
				} else if (SoichaUtil.isClientMutable(el.source,
						Soicha.self.account.userid, timelineType)) {
					loc--;
				} else {
					this.timelineElements.add(loc, el);
					this.avatar.getBitmap(el.userid);
				}
			}
			loc++;
		}
		// Users seen in this merge are written in one batch after the loop.
		UserInfo.getInstance().insertReplaceEntityList(activity.getApplicationContext(),insertEntityList,replaceEntityList);

		// A non-empty response that never reached a known id, on a page that already had rows, may
		// leave older statuses unseen. With loadsize 200 and 250 new statuses, only the newest 200
		// arrive, none is at or below gapCheckId, and a gap row goes below them.
		if ((gapBreakFlg == false) && (firstReadFlg == false)
				&& (type != TimelineFactory.TYPE_USERS)
				&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
			if (statuses.size() != 0) {
				gapFlg = true;
			}
		}

		// A pull-to-refresh that inserted fewer rows than loadsize is treated as complete:
		// loadsize 50 and 12 inserted means no gap row.
		if ((initSelection == 5)
				&& (new_tweet_count < soichaConfig
						.getLoadTweetSize(Soicha.self.account.userid))) {
			gapFlg = false;
		}
		// The gap row copies the id of the row above it, which is why a later gap request with
		// that maxId returns that row first and updateScreenMain drops it.
		if (gapFlg) {
			if (this.timelineElements.size() != 0) {
				TimelineElement el = new TimelineElement();
				el.messageid = this.timelineElements.get(loc - 1).messageid;
				el.gapFlg = 1;
				this.timelineElements.add(loc, el);
			}
		}
		// Recorded before the footer is added, so the next older load pages from the last real or
		// gap row.
		checkBase.maxid = this.timelineElements.get(this.timelineElements
				.size() - 1).messageid;

		if (addFooterCheck(this.type)) {
			this.timelineElements.add(this.timelineElements.size(),
					headerFooter);
		}
		// Only network responses carry rate limits; lists from the local table or from showStatus
		// skip this. The text is three resource strings around the minutes until reset and the
		// remaining calls.
		if (statuses instanceof ResponseList<?>) {
			RateLimitStatus rl = ((ResponseList<?>) statuses)
					.getRateLimitStatus();
			this.apiCount = new StringBuilder();
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_1));
			this.apiCount.append(DateTimeUtil.buildMinutes(rl
					.getSecondsUntilReset()));
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_2));
			this.apiCount.append(rl.getRemaining());
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_3));
			ProgressIndicator.updateStatus(apiCount.toString());

			// Checked before the in-progress flags are cleared below, so the toast appears only
			// for a load the user started or for a gap fill.
			if ((checkBase.timelineNewFlg) || (checkBase.timelineMoreFlg)
					|| (elementType == TYPE_GAP)) {
				Toast.makeText(activity, this.apiCount, Toast.LENGTH_LONG)
						.show();
			}
		}

		// Runs after every insert, because header, gap and footer positions have all moved.
		this.setSeparators();

		// Pages without a footer get a marker row when the last row is still a reply (parent id
		// not -1); on the reply chain the next merge drops that marker again.
		if ((!addFooterCheck(this.type))
				&& (this.timelineElements.get(this.timelineElements.size() - 1).in_reply_to_status_id != -1)) {
			this.timelineElements.add(this.timelineElements.size(),
					headerFooter);
			this.timelineAdapter
					.addSeparatorItem(this.timelineElements.size() - 1);
		}

		// Clears the in-progress state of the kind of load that just finished.
		if (elementType == TYPE_HEADER) {
			checkBase.timelineNewFlg = false;
		} else if (elementType == TYPE_FOOTER) {
			checkBase.timelineMoreFlg = false;
		} else if (elementType == TYPE_GAP) {
			checkBase.gapSet.remove(gapPos);
		}
		this.timelineAdapter.notifyDataSetChanged();
		// A default position that the initSelection rules below may override.
		this.timelineView.setSelectionFromTop(loc, 0);
		int reloadCursorLocation = soichaConfig
				.getReloadCursorLocation(Soicha.self.account.userid);

		// With initSelection 1 and a non-older load, reloadCursorLocation 0 selects the last
		// inserted row, 2 keeps the previously visible row in place, and other values go to the
		// top. Older loads keep the current position.
		if (initSelection == 1) {
			if (elementType != TYPE_FOOTER) {
				if (reloadCursorLocation == 0) {
					if (!SoichaUtil.isSoichaPro()) {
						setSelectionTimeline(loc - 1);
					} else {
						setSelectionTimeline(loc - 1);
					}
				} else if (reloadCursorLocation == 2) {
					if (new_tweet_count > 0) {
						this.timelineView.setSelectionFromTop(viewPos
								+ new_tweet_count, viewPosY);
					} else {
						this.timelineView.setSelectionFromTop(viewPos, viewPosY);
					}
				} else {
					setSelectionTimeline(1);
				}
			} else {
				this.timelineView.setSelectionFromTop(viewPos, viewPosY);
			}
		} else if (initSelection == 2) {
			setSelectionTimeline(1);
		} else if (initSelection == 3) {
			if (reloadCursorLocation == 0) {
				if (new_tweet_count > 0) {
					this.timelineView.setSelectionFromTop(viewPos
							+ new_tweet_count, viewPosY);
				} else {
					this.timelineView.setSelectionFromTop(viewPos, viewPosY);
				}
			} else if (reloadCursorLocation == 1) {
				this.timelineView.setSelectionFromTop(viewPos, viewPosY);
			} else if (reloadCursorLocation == 2) {
				this.timelineView.setSelectionFromTop(viewPos, viewPosY);
			}
		} else if (initSelection == 5) {
			if (new_tweet_count > 0) {
				this.timelineView.setSelectionFromTop(viewPos
						+ new_tweet_count, viewPosY);
			} else {
				this.timelineView.setSelectionFromTop(viewPos, viewPosY);
			}
		} else if (initSelection == 4) {
			// keep loading while the last status is still a reply
			if (timelineElements.get(timelineElements.size() - 1).in_reply_to_status_id != -1){
				// updateScreenMain has already moved parameter[0] to the parent id, so this
				// request through the visible page fetches the next status up the chain; the list
				// is cleared first.
				statuses.clear();
				Soicha.self.currentTimeline.updateTimeLine(activity,
						Soicha.self.currentTimelineIndex, 4);
			}
		}
		// The last inserted row, where timelineNewTweet jumps to.
		checkBase.newTweetNo = loc - 1;
		Log.d("Soicha", "end interpret" + new Date().toGMTString() + " ");
		// Empties the caller's list, so the result cannot be reused after the merge.
		statuses.clear();
		Log.d("Soicha", "reload end" + new Date().toGMTString() + " ");
		// Sound settings: 0 plays both sounds, 1 only the non-mention sound, 2 only the mention
		// and direct sound, and 3 neither. Mentions and direct messages use soundIds[1], every
		// other type soundIds[2].
		if ((new_tweet_count != 0)
				&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
			int sound_setting = new SoichaConfig()
					.getSoundSetting(Soicha.self.account.userid);
			if (((type == TimelineFactory.TYPE_MENTIONS) || (type == TimelineFactory.TYPE_DIRECT))
					&& (sound_setting != 1) && (sound_setting != 3)) {
				float ringVol = SoichaUtil.ringVolume(activity);
				Soicha.self.soundPool.play(Soicha.self.soundIds[1], ringVol,
						ringVol, 1, 0, 1f);
			} else if ((type != TimelineFactory.TYPE_MENTIONS) && (type != TimelineFactory.TYPE_DIRECT)) {
				if ((sound_setting == 0) || (sound_setting == 1)) {
					float ringVol = SoichaUtil.ringVolume(activity);
					Soicha.self.soundPool.play(Soicha.self.soundIds[2],
							ringVol, ringVol, 1, 0, 1f);
				}
			}
		}

		// Notifies only for newer loads with new rows on home, mentions or direct pages when the
		// setting is on. The id is the type, so each type has one notification that later loads
		// replace and checkAlreadyRead cancels.
		if ((soichaConfig.getChkNotificationStatusbar(Soicha.self.account.userid))
				&& (new_tweet_count != 0)
				&& (elementType == TYPE_HEADER)
				&& ((type == TimelineFactory.TYPE_HOME) || (type == TimelineFactory.TYPE_MENTIONS) || (type == TimelineFactory.TYPE_DIRECT))) {

			Notification n = new Notification();
			n.icon = R.drawable.icon;
			// The ticker is the page title followed by a fixed message; number carries the count
			// of new rows.
			n.tickerText = new StringBuilder(String.valueOf(title)).append(
					"\u306b\u65b0\u7740\u30c4\u30a4\u30fc\u30c8\u304c\u3042\u308a\u307e\u3059")
					.toString();
			n.number = new_tweet_count;
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
			// The notification opens TimeLineActivity on this page index. Using the index as
			// request code keeps one PendingIntent per page, and FLAG_UPDATE_CURRENT replaces its
			// extras.
			Intent i = new Intent(activity.getApplicationContext(),
					TimeLineActivity.class);
			i.putExtra("timeline_no", timelineIndex);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pend = PendingIntent.getActivity(activity,
					timelineIndex, i, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(activity.getApplicationContext(),
					"新着ツイート " + new_tweet_count + "件", new StringBuilder(
							String.valueOf(title)).append("の新着件数")
							.toString(), pend);

			NotificationManager mManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mManager.notify(type, n);
		}

		// Ends the pull-to-refresh spinner for merges called directly.
		if (initSelection == 5) {
			((PullToRefreshListView) this.timelineView).onRefreshComplete();
		}
	}

	/**
	 * Same merge for a list the caller fetched, returning the count of inserted rows. Status and
	 * stored rows are not filtered for mutes, a sent direct message shows the recipient as user,
	 * no notification is posted, and the cursor rules differ. timelineView is used without a null
	 * check, so setView must have run.
	 */
	private int refleshTimelineAuto(Activity activity, List<?> statuses,
			int timelineIndex, int elementType, int gapPos, int initSelection) {
		if (Soicha.self.timelines.size() <= timelineIndex) {
			return 0;
		}
		int loc = 0, new_tweet_count = 0;
		boolean gapFlg = false;
		boolean refreshmoreFlg = false;
		boolean gapBreakFlg = false;
		boolean firstReadFlg = false;
		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();

		TimelineBase checkBase = Soicha.self.timelines.get(timelineIndex);

		SoichaConfig soichaConfig = new SoichaConfig();
		// Unlike refleshTimeline, there is no null guard on the view here.
		int viewPos = timelineView.getFirstVisiblePosition();
		int viewPosY = 0;
		if (timelineView.getChildAt(0) != null) {
			viewPosY = timelineView.getChildAt(0).getTop();
		}

		// As in the Reload, a page holding only its header and footer rows is read for the first time.
		if (this.timelineElements.size() == Collections.frequency(this.timelineElements, headerFooter)) {
			firstReadFlg = true;
		}

		// The frame is stripped and rows are marked read exactly as in refleshTimeline, so that
		// the insert positions line up.
		if (addHeaderCheck(this.type)) {
			timelineAlreadyRead(gapPos, elementType);
		} else {
			if (this.timelineElements.size() != 0) {
				loc = this.timelineElements.size() - 1;
				this.timelineElements.remove(loc);
				loc = this.timelineElements.size();
			}
			for (TimelineElement el : this.timelineElements) {
				el.alreadyReadFlg = 1;
			}
		}

		if (type == TimelineFactory.TYPE_DIRECT) {
			updateDirectMessageReadMark(activity, timelineElements);
		} else {
			updateStatusEntityReadMark(activity, timelineElements);
		}

		if (addHeaderCheck(this.type)) {
			this.timelineElements.add(loc, headerFooter);
			loc++;
			if (!SoichaUtil.isSoichaPro()) {
				this.timelineElements.add(loc, headerFooter);
				loc++;
			}	
		}

		// Fills start at the row that used to sit below the gap.
		if (elementType == TYPE_GAP) {
			loc = gapPos;
		}
		// Same choice of the top id as in refleshTimeline, used to skip prebuilt rows.
		long maxStatId = 0;
		if (initSelection == 5) {
			maxStatId = timelineElements.get(0).messageid;
			if ((maxStatId == 0)&& timelineElements.size() > 1){
				maxStatId = timelineElements.get(1).messageid;
			}
			if ((maxStatId == 0)&& timelineElements.size() > 2){
				maxStatId = timelineElements.get(2).messageid;
			}
		}
		for (Object obj : statuses) {
			if (obj instanceof twitter4j.Status) {
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {
					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					// Status items follow the same stop rule as refleshTimeline but are inserted
					// without the mute checks.
					twitter4j.Status status = (twitter4j.Status) obj;
					if ((status.getId() <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)
							&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
						gapBreakFlg = true;
						break;
					}
					String message = null;
					String retweetScreenName = "";
					long retweetUserId = 0;
					User user = null;
					boolean protectedFlg = false;
					userEntity = new UserEntity();

					if (status.getRetweetedStatus() != null) {
						message = status.getRetweetedStatus().getText();
						retweetScreenName = status.getUser().getScreenName();
						retweetUserId = status.getUser().getId();
						user = status.getRetweetedStatus().getUser();
						protectedFlg = status.getRetweetedStatus().getUser()
								.isProtected();
					} else {
						message = status.getText();
						user = status.getUser();

						protectedFlg = status.getUser().isProtected();
					}
					// The cached user is read before add, so the avatar loader can compare old and
					// new.
					UserEntity checkUser = UserInfo.getInstance().get(user.getId());	
					if (UserInfo.getInstance().add(user)) {
						insertEntityList.add(userEntity.setUserObjectTest(user));
					} else {
						replaceEntityList.add(userEntity.setUserObjectTest(user));
					}

					TimelineElement el = getTimelineElement(status, user,
							message, protectedFlg, retweetScreenName,
							retweetUserId);
					
					if (el.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, el.imageUrlList,
								el.userid, "", el);
					}
					this.timelineElements.add(loc, el);
					this.avatar.getBitmap(user,checkUser);
					new_tweet_count++;
				}

			} else if (obj instanceof DirectMessage) {
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {

					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					DirectMessage status = (DirectMessage) obj;
					if ((status.getId() <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)) {
						gapBreakFlg = true;
						break;
					}
					userEntity = new UserEntity();
					User user = null;
					String screenName = "";
					long user_id = 0;
					// A sent message shows the recipient as its user here, with the account id and
					// a prefixed recipient name; only received messages are counted.
					if (status.getSenderId() == account.userid) {
						user = status.getRecipient();
						user_id = account.userid;
						screenName = " \u2192 " + user.getScreenName();
					} else {
						user = status.getSender();
						user_id = user.getId();
						screenName = user.getScreenName();
						new_tweet_count++;
					}
					if (UserInfo.getInstance().add(user)) {
						insertEntityList.add(userEntity.setUserObjectTest(user));
					} else {
						replaceEntityList.add(userEntity.setUserObjectTest(user));
					}
					TimelineElement el = getTimelineElementDM(status, user,
							user_id, screenName);
					if (el.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, el.imageUrlList,
								el.userid, "", el);
					}
					UserEntity checkUser = UserInfo.getInstance().get(el.userid);
					this.timelineElements.add(loc, el);
					this.avatar.getBitmap(user,checkUser);

				}
			} else if (obj instanceof TimelineElement) {
				if ((elementType == TYPE_FOOTER) && (!refreshmoreFlg)) {

					loc = this.timelineElements.size() - 1;
					gapBreakFlg = true;
					refreshmoreFlg = true;
				} else {
					TimelineElement status = (TimelineElement) obj;

					// Rows not newer than the current top are not inserted.
					if (status.messageid > maxStatId){
						Log.d("Soicha","messageid is " + status.messageid);
					if ((status.messageid <= checkBase.gapCheckId)
							&& (!refreshmoreFlg)) {
						gapBreakFlg = true;
						break;
					}
					userEntity = new UserEntity();

					if (status.retweet_screen_name != null) {
						status.retweet_screen_name.trim().length();
					}
					UserInfo.getInstance().get(status.userid);
					if (status.imageUrlList.size() != 0) {
						Image image = new Image();
						image.saveImageBitmap(checkBase, status.imageUrlList,
								status.userid, "", status);
					}
					this.timelineElements.add(loc, status);
					new_tweet_count++;
					}
				}
			} else if (obj instanceof StatusEntity) {
				// Stored rows are rebuilt the same way as in refleshTimeline, but are always
				// inserted.
				StatusEntity entity = (StatusEntity) obj;
				TimelineElement el = new TimelineElement();
				el.messageid = entity.id;
				el.message = entity.text;
				String imageUrl = entity.text;
				if ((entity.org_text != null)
						&& (entity.org_text.trim().length() > 0)) {
					imageUrl = entity.org_text;
				}
				el.imageUrlList = Image.createImageUrlList(imageUrl,
						entity.latitude, entity.longitude);
				el.source = entity.source;
				time.setTime(entity.created_at);
				el.date = DateTimeUtil.buildDateString(time, now);
				el.alreadyReadFlg = entity.readmark ? 1 : 0;
				el.favorited = entity.favorited;
				el.in_reply_to_status_id = entity.in_reply_to_status_id;
				if (SoichaUtil.isNotEmpty(entity.retweet_screen_name)) {
					el.userid = entity.retweet_user_id;
					el.screenName = entity.retweet_screen_name;
					el.name = entity.retweet_name;
					el.retweet_user_id = entity.user_id;
					el.retweet_screen_name = entity.screenName;
					el.profile_image_url = entity.retweet_profile_image_url;
				} else {
					el.userid = entity.user_id;
					el.screenName = entity.screenName;
					el.name = entity.name;
					el.profile_image_url = entity.profile_image_url;
				}
				el.isProtected = entity.isProtected;
				el.latitude = entity.latitude;
				el.longitude = entity.longitude;
				this.timelineElements.add(loc, el);
				this.avatar.getBitmap(el.userid);
			}
			loc++;
		}
		UserInfo.getInstance().insertReplaceEntityList(activity.getApplicationContext(),insertEntityList,replaceEntityList);

		// Same gap-row rule as refleshTimeline: only a non-first load that never met a known id
		// gets one.
		if ((gapBreakFlg == false) && (firstReadFlg == false)
				&& (type != TimelineFactory.TYPE_USERS)
				&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
			if (statuses.size() != 0) {
				gapFlg = true;
			}
		}

		if ((initSelection == 5)
				&& (new_tweet_count < soichaConfig
						.getLoadTweetSize(Soicha.self.account.userid))) {
			gapFlg = false;
		}
		if (gapFlg) {
			if (this.timelineElements.size() != 0) {
				TimelineElement el = new TimelineElement();
				el.messageid = this.timelineElements.get(loc - 1).messageid;
				el.gapFlg = 1;
				this.timelineElements.add(loc, el);
			}
		}
		// maxid comes from the last row before the footer is added.
		checkBase.maxid = this.timelineElements.get(this.timelineElements
				.size() - 1).messageid;

		if (addFooterCheck(this.type)) {
			this.timelineElements.add(this.timelineElements.size(),
					headerFooter);
		}
		// The rate-limit text is built only for network responses.
		if (statuses instanceof ResponseList<?>) {
			RateLimitStatus rl = ((ResponseList<?>) statuses)
					.getRateLimitStatus();
			this.apiCount = new StringBuilder();
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_1));
			this.apiCount.append(DateTimeUtil.buildMinutes(rl
					.getSecondsUntilReset()));
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_2));
			this.apiCount.append(rl.getRemaining());
			this.apiCount
					.append(activity
							.getString(R.string.tmlin_toast_api_limits_text_3));
			ProgressIndicator.updateStatus(apiCount.toString());

			if ((checkBase.timelineNewFlg) || (checkBase.timelineMoreFlg)
					|| (elementType == TYPE_GAP)) {
				Toast.makeText(activity, this.apiCount, Toast.LENGTH_LONG)
						.show();
			}
		}
		// Separators are rebuilt after all inserts.
		this.setSeparators();
		if ((!addFooterCheck(this.type))
				&& (this.timelineElements.get(this.timelineElements.size() - 1).in_reply_to_status_id != -1)) {
			this.timelineElements.add(this.timelineElements.size(),
					headerFooter);
			this.timelineAdapter
					.addSeparatorItem(this.timelineElements.size() - 1);
		}

		if (elementType == TYPE_HEADER) {
			checkBase.timelineNewFlg = false;
		} else if (elementType == TYPE_FOOTER) {
			checkBase.timelineMoreFlg = false;
		} else if (elementType == TYPE_GAP) {
			checkBase.gapSet.remove(gapPos);
		}
		this.timelineAdapter.notifyDataSetChanged();
		this.timelineView.setSelectionFromTop(loc, 0);
		int reloadCursorLocation = soichaConfig
				.getReloadCursorLocation(Soicha.self.account.userid);

		// For initSelection 1, reloadCursorLocation 0 selects the last inserted row, 2 keeps the
		// loc position set just above, and others go to row 1. An older load selects five rows
		// above loc: with loc 100, row 95. initSelection 3 also keeps the loc position.
		if (initSelection == 1) {
			if (elementType != TYPE_FOOTER) {
				if (reloadCursorLocation == 0) {
					if (!SoichaUtil.isSoichaPro()) {
						setSelectionTimeline(loc - 1);
					} else {
						setSelectionTimeline(loc - 1);
					}
				} else if (reloadCursorLocation == 2) {

				} else {
					setSelectionTimeline(1);
				}
			} else {
				setSelectionTimeline(loc - 5);
			}
		} else if (initSelection == 2) {
			setSelectionTimeline(1);
		} else if (initSelection == 3) {

		} else if (initSelection == 5) {
			if (new_tweet_count > 0) {
				this.timelineView.setSelectionFromTop(viewPos
						+ new_tweet_count, viewPosY);
			} else {
				this.timelineView.setSelectionFromTop(viewPos, viewPosY);
			}
		} else if (initSelection == 4) {
			if (timelineElements.get(timelineElements.size() - 1).in_reply_to_status_id != -1){
				statuses.clear();
				Soicha.self.currentTimeline.updateTimeLine(activity,
						Soicha.self.currentTimelineIndex, 4);
			}
		}
		// newTweetNo records the last inserted row for timelineNewTweet.
		checkBase.newTweetNo = loc - 1;
		Log.d("Soicha", "end interpret" + new Date().toGMTString() + " ");
		statuses.clear();
		Log.d("Soicha", "reload end" + new Date().toGMTString() + " ");
		// Same sound table as refleshTimeline.
		if ((new_tweet_count != 0)
				&& (type != TimelineFactory.TYPE_IN_REPLY_TO)) {
			int sound_setting = new SoichaConfig()
					.getSoundSetting(Soicha.self.account.userid);
			if (((type == TimelineFactory.TYPE_MENTIONS) || (type == TimelineFactory.TYPE_DIRECT))
					&& (sound_setting != 1) && (sound_setting != 3)) {
				float ringVol = SoichaUtil.ringVolume(activity);
				Soicha.self.soundPool.play(Soicha.self.soundIds[1], ringVol,
						ringVol, 1, 0, 1f);
			} else if ((type != TimelineFactory.TYPE_MENTIONS) && (type != TimelineFactory.TYPE_DIRECT)) {
				if ((sound_setting == 0) || (sound_setting == 1)) {
					float ringVol = SoichaUtil.ringVolume(activity);
					Soicha.self.soundPool.play(Soicha.self.soundIds[2],
							ringVol, ringVol, 1, 0, 1f);
				}
			}
		}

		if (initSelection == 5) {
			((PullToRefreshListView) this.timelineView).onRefreshComplete();
		}
		// The count drives the caller; sent direct messages and skipped rows are not in it.
		return new_tweet_count;
	}

	/**
	 * Rebuilds the page from a saved element list. It expects the current list to be empty or
	 * framed by header rows and a footer, and elementList to be non-empty, since row 0 gives
	 * sinceid and the last row gives maxid.
	 */
	@Override
	public void resumeTimeline(TimelineBase timelineBase,
			ArrayList<TimelineElement> elementList) {
		int loc = 0;
		if (this.timelineElements.size() != 0) {
			int bottom = this.timelineElements.size() - 1;
			this.timelineElements.remove(bottom);
			if (!SoichaUtil.isSoichaPro()) {
				// The second header is removed before the first, since removing index 0 first
				// would shift it down to 0 and a content row would go instead.
				this.timelineElements.remove(1);
			}
			this.timelineElements.remove(0);
		}
		this.timelineElements.add(loc, headerFooter);
		loc++;
		if (!SoichaUtil.isSoichaPro()) {
			this.timelineElements.add(loc, headerFooter);
			loc++;
		}
		// The saved top row becomes this page's sinceid, and home, mentions and direct pages also
		// publish it app-wide.
		sinceid = elementList.get(0).messageid;
		if (timelineBase.type == TimelineFactory.TYPE_HOME) {
			Soicha.self.homeSinceId = elementList.get(0).messageid;
		} else if (timelineBase.type == TimelineFactory.TYPE_MENTIONS) {
			Soicha.self.mentionSinceId = elementList.get(0).messageid;
		} else if (timelineBase.type == TimelineFactory.TYPE_DIRECT) {
			Soicha.self.directSinceId = elementList.get(0).messageid;
		}
		this.timelineElements.addAll(elementList);

		for (TimelineElement element : elementList) {
			this.avatar.getBitmapResume(element.userid, element.profile_image_url);
			if (element.imageUrlList.size() != 0) {
				// Any one image file not yet on disk triggers a single save of the element's whole
				// image list, then the check moves on.
				for (ImageUrl imageUrl : element.imageUrlList) {
					if (!Image
							.IsFileExist(new StringBuilder(String
									.valueOf(imageUrl.fileName)).append(".png")
									.toString())) {
						Image image = new Image();
						image.saveImageBitmap(timelineBase,
								element.imageUrlList, element.userid, "",
								element);
						break;
					}
				}
			}
		}

		maxid = elementList.get(elementList.size() - 1).messageid;
		this.timelineElements.add(this.timelineElements.size(), headerFooter);
		// Separators are set to the fixed frame positions only, so gap rows in the saved list are
		// not registered here.
		this.timelineAdapter.mSeparatorsSet.clear();
		this.timelineAdapter.addSeparatorItem(0);

		if (!SoichaUtil.isSoichaPro()) {
			this.timelineAdapter.addSeparatorItem(1);
		}
		this.timelineAdapter.addSeparatorItem(this.timelineElements.size() - 1);

		this.timelineAdapter.notifyDataSetChanged();
		this.timelineView.setSelectionFromTop(loc, 0);
		if (!SoichaUtil.isSoichaPro()) {
			// The cursor lands on the first content row: 2 with two header rows, otherwise 1.
			setSelectionTimeline(2);
		} else {
			setSelectionTimeline(1);
		}
		// newTweetNo points at the last header row.
		newTweetNo = loc - 1;
	}

	@Override
	public void resumeAvater() {
		// Starts the avatar downloads queued by getBitmapResume.
		avatar.downloadAveterEntityList();
	}

	/**
	 * Public builder for one status. With retweetEnableFlg false a retweet is shown as the wrapper
	 * status; a non-null paramMessage replaces the text. The user is added to UserInfo, and
	 * whether it was new is ignored.
	 */
	public static TimelineElement getTimelineElement(twitter4j.Status status,
			boolean retweetEnableFlg, String paramMessage) {
		String message = null;
		User user = null;
		String retweetScreenName = "";
		long retweetUserId = 0;
		boolean protectedFlg = false;
		if ((status.getRetweetedStatus() != null) && (retweetEnableFlg)) {
			message = status.getRetweetedStatus().getText();
			retweetScreenName = status.getUser().getScreenName();
			retweetUserId = status.getUser().getId();
			user = status.getRetweetedStatus().getUser();
			protectedFlg = status.getRetweetedStatus().getUser().isProtected();
		} else {
			message = status.getText();
			user = status.getUser();
			protectedFlg = status.getUser().isProtected();
		}

		if (paramMessage != null) {
			message = paramMessage;
		}

		UserInfo.getInstance().add(user);
		return getTimelineElement(status, user, message, protectedFlg,
				retweetScreenName, retweetUserId);
	}

	/**
	 * Builds a row from a status, with the shown user and text already chosen, then swaps short
	 * links for their expanded form and rebuilds the image list from the links and media found.
	 */
	private static TimelineElement getTimelineElement(twitter4j.Status status,
			User user, String message, boolean protectedFlg,
			String retweet_screen_name, long retweet_user_id) {
		TimelineElement el = new TimelineElement();
		GeoLocation location = status.getGeoLocation();
		URLEntity[] urls = status.getURLEntities();
		MediaEntity[] medias = status.getMediaEntities();

		el.messageid = status.getId();
		el.userid = user.getId();
		el.message = message;

		// A first image list from the wrapper's own text, kept only when no entity adds a link
		// below.
		el.imageUrlList = Image.createImageUrlList(status.getText(), location);

		// A retweet takes its time from the original and its source from the original when set, or
		// else from the wrapper.
		if ((status.getRetweetedStatus() != null)
				&& (status.getRetweetedStatus().getCreatedAt() != null)) {
			time.setTime(status.getRetweetedStatus().getCreatedAt());
			if (status.getRetweetedStatus().getSource() != null) {
				el.source = status.getRetweetedStatus().getSource();
			} else {
				el.source = status.getSource();
			}
		} else {
			time.setTime(status.getCreatedAt());
			el.source = status.getSource();
		}
		// date and absdate get the same string from buildDateString, relative to the static now.
		el.date = DateTimeUtil.buildDateString(time, now);
		el.absdate = DateTimeUtil.buildDateString(time, now);
		el.alreadyReadFlg = 0;
		el.favorited = status.isFavorited();
		el.in_reply_to_status_id = status.getInReplyToStatusId();
		el.retweet_screen_name = retweet_screen_name;
		el.retweet_user_id = retweet_user_id;
		el.screenName = user.getScreenName();
		el.name = user.getName();
		el.isProtected = protectedFlg;
		if (location != null) {
			el.latitude = location.getLatitude();
			el.longitude = location.getLongitude();
		}

		// replace shortened links in the text with their expanded form
		StringBuffer tmpMessage = new StringBuffer();
		String tmpAllMessage = message;
		// Each non-blank expanded URL is added to the link list with a trailing space and
		// literally replaces its short form in the text: short form S with expansion E turns text
		// "see S" into "see E".
		if (urls != null) {
			for (URLEntity tmpMedia : urls) {
				if (tmpMedia.getExpandedURL() != null) {
					if (tmpMedia.getExpandedURL().trim().length() > 0) {
						tmpMessage.append(
								tmpMedia.getExpandedURL().toString()).append(
								" ");
						tmpAllMessage = tmpAllMessage.replace(tmpMedia
								.getURL().toString(), tmpMedia
								.getExpandedURL().toString());
					}
				}
			}
		}
		if (medias != null) {
			ArrayList<ImageUrl> imageUrlList = new ArrayList<ImageUrl>();
			for (MediaEntity tmpMedia : medias) {
				if (tmpMedia.getDisplayURL() != null) {
					if (tmpMedia.getDisplayURL().trim().length() > 0) {
						tmpMessage.append(
								tmpMedia.getMediaURL().toString()).append(" ");
						tmpAllMessage = tmpAllMessage.replaceAll(tmpMedia
								.getURL().toString(), "http://"
								+ tmpMedia.getDisplayURL().toString());
					}
				}
			}
		}
		// When no entity contributed, the raw text and the first image list stay.
		if (tmpMessage.toString().trim().length() > 0) {
			el.imageUrlList = Image.createImageUrlList(tmpMessage.toString(), location);
			el.message = tmpAllMessage;
		}
		return el;
	}

	/**
	 * Direct-message rows have no location, so the image list comes from the text alone. user_id
	 * is the account's own for sent messages, and screenName arrives already prefixed.
	 */
	private static TimelineElement getTimelineElementDM(DirectMessage status,
			User user, long user_id, String screenName) {
		TimelineElement el = new TimelineElement();

		el.messageid = status.getId();
		el.userid = user_id;
		el.message = status.getText();
		el.imageUrlList = Image.createImageUrlList(status.getText(), null);
		time.setTime(status.getCreatedAt());
		el.date = DateTimeUtil.buildDateString(time, now);
		el.alreadyReadFlg = 0;
		el.screenName = screenName;
		el.name = user.getName();
		el.isProtected = user.isProtected();
		return el;
	}

	@Override
	public void timelineTop() {
		((PullToRefreshListView) this.timelineView).timelineTop();
	}

	@Override
	public void timelineBottom() {
		// The last row is the footer on pages that have one.
		this.timelineView.setSelection(this.timelineView.getCount() - 1);
	}

	@Override
	public void timelineNewTweet() {
		// Jumps to the row recorded at the end of the last merge.
		this.timelineView.setSelection(this.newTweetNo);
	}

	/**
	 * Deletes on the server synchronously on the calling thread, picking the direct-message call
	 * for direct pages; a message not in the list is ignored, and the row itself is removed only
	 * by removeElement.
	 */
	@Override
	public void destroyStatus(long messageid) throws TwitterException {
		TimelineElement removeObj = getTimelineElement(messageid);
		if (removeObj != null) {
			if (type == TimelineFactory.TYPE_DIRECT) {
				account.twitter.destroyDirectMessage(removeObj.messageid);
			} else {
				account.twitter.destroyStatus(removeObj.messageid);
			}
		}
	}

	@Override
	public void removeElement(long messageid) {

		// After removal, sinceid and maxid are taken again from the first and last non-zero ids,
		// so the next loads page from the rows that remain.
		TimelineElement removeObj = getTimelineElement(messageid);
		if (removeObj != null) {
			this.timelineElements.remove(removeObj);
			this.timelineAdapter.notifyDataSetChanged();
			setSeparators();
			this.sinceid = getSinceID();
			this.maxid = getMaxID();
		}
	}

	/**
	 * Updates the heart state of a shown status; on the favorites page an unfavorite also removes
	 * the row and recomputes the paging ids. Direct pages are left alone.
	 */
	public void updateFavorite(long messageid, boolean favorite) {
		if (type != TimelineFactory.TYPE_DIRECT) {
			TimelineElement updateObj = getTimelineElement(messageid);
			if (updateObj != null) {
				updateObj.favorited = favorite;
				if ((type == TimelineFactory.TYPE_FAVORITE) && (!favorite)) {
					this.timelineElements.remove(updateObj);
					this.timelineAdapter.notifyDataSetChanged();
					setSeparators();
					this.sinceid = getSinceID();
					this.maxid = getMaxID();
				}
				this.timelineAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The second parameter is the load kind and shadows the type field. For GAP the gap row at
	 * gapPos goes first, then the footer, then the header rows from the top; every remaining row
	 * is marked read.
	 */
	public void timelineAlreadyRead(int gapPos, int type) {
		if (type == TYPE_GAP) {
			this.timelineElements.remove(gapPos);
		}
		if (this.timelineElements.size() != 0) {
			int loc_tmp = this.timelineElements.size() - 1;
			this.timelineElements.remove(loc_tmp);
			if (!SoichaUtil.isSoichaPro()) {
				// Index 1 goes before index 0 so that the second header is the row removed.
				this.timelineElements.remove(1);
			}
			this.timelineElements.remove(0);
		}
		for (TimelineElement el : this.timelineElements) {
			el.alreadyReadFlg = 1;
		}
	}

	/**
	 * Rebuilds the separator positions from the frame and from each gap row, and stores each gap
	 * row's current index in its gapPos field. With two headers, rows 2..51, a gap at 52, rows
	 * 53..80 and a footer at 81, the set is {0, 1, 52, 81}.
	 */
	private void setSeparators() {
		this.timelineAdapter.mSeparatorsSet.clear();
		if (addHeaderCheck(this.type)) {
			this.timelineAdapter.addSeparatorItem(0);
			if (!SoichaUtil.isSoichaPro()) {
				this.timelineAdapter.addSeparatorItem(1);
			}
		}
		if (this.timelineElements.size() != 0) {
			for (int i = 0; i < this.timelineElements.size(); i++) {
				if (this.timelineElements.get(i).gapFlg == 1) {
					this.timelineElements.get(i).gapPos = i;
					this.timelineAdapter.addSeparatorItem(i);
				}
			}
		}
		if (addFooterCheck(this.type))
			this.timelineAdapter.addSeparatorItem(this.timelineElements.size() - 1);
	}

	/**
	 * Returns the last row with that id, or null when none matches.
	 */
	private TimelineElement getTimelineElement(long messageid) {
		TimelineElement result = null;
		for (TimelineElement timelineElement : this.timelineElements) {
			if (timelineElement.messageid == messageid) {
				result = timelineElement;
			}
		}
		return result;
	}

	/**
	 * The first non-zero id from the top, which skips frame rows left at 0; 0 when the list has
	 * none.
	 */
	private long getSinceID() {
		long sinceID = 0;
		for (TimelineElement timelineElement : this.timelineElements) {
			if (timelineElement.messageid != 0) {
				sinceID = timelineElement.messageid;
				break;
			}
		}
		return sinceID;
	}

	/**
	 * The first non-zero id from the bottom, or 0.
	 */
	private long getMaxID() {
		long maxID = 0;
		for (int i = this.timelineElements.size() - 1; i >= 0; i--) {
			if (this.timelineElements.get(i).messageid != 0) {
				maxID = this.timelineElements.get(i).messageid;
				break;
			}
		}

		return maxID;
	}

	/**
	 * Stores the status ids of the home, mentions and list timelines.
	 */
	private static void statusKeyTablesInsert(Context context, int type,
			List<?> statuses, String list_title, int accountId) {
		ArrayList<HomeEntity> entityHomeList;
		HomeDao homeDao;
		ArrayList<MentionsEntity> entityMentionsList;
		MentionsDao mentionsDao;
		ArrayList<ListsEntity> entityListsList;
		ListsDao listsDao;
		// Each item is cast to twitter4j.Status, so only status lists may reach the home, mentions
		// and list cases; every other type, including direct pages, writes no key rows. List rows
		// also store the page title as the list name.
		switch (type) {
		case TimelineFactory.TYPE_HOME:
			entityHomeList = new ArrayList<HomeEntity>();
			homeDao = new HomeDao(context);
			for (Object obj : statuses) {
				twitter4j.Status status = (twitter4j.Status) obj;
				HomeEntity entityHome = new HomeEntity();
				entityHome.status_id = status.getId();
				entityHome.account_id = accountId;
				entityHomeList.add(entityHome);
			}
			homeDao.insertHomeEntity(entityHomeList);
			break;
		case TimelineFactory.TYPE_MENTIONS:
			entityMentionsList = new ArrayList<MentionsEntity>();
			mentionsDao = new MentionsDao(context);
			for (Object obj : statuses) {
				twitter4j.Status status = (twitter4j.Status) obj;
				MentionsEntity entityMentions = new MentionsEntity();
				entityMentions.status_id = status.getId();
				entityMentions.account_id = accountId;
				entityMentionsList.add(entityMentions);
			}
			mentionsDao.insertMentionsEntity(entityMentionsList);
			break;
		case TimelineFactory.TYPE_LIST:
			entityListsList = new ArrayList<ListsEntity>();
			listsDao = new ListsDao(context);
			for (Object obj : statuses) {
				twitter4j.Status status = (twitter4j.Status) obj;
				ListsEntity entityLists = new ListsEntity();
				entityLists.status_id = status.getId();
				entityLists.account_id = accountId;
				entityLists.list_full_name = list_title;
				entityListsList.add(entityLists);
			}
			listsDao.insertListsEntity(entityListsList);
			break;
		}
	}

	/**
	 * Converts each status into a StatusEntity and inserts the batch. For a retweet, text, time,
	 * source, protection and the retweet_* fields come from the original, while user_id,
	 * screenName, name and profile_image_url stay the retweeter's; refleshTimeline swaps them back
	 * when it reads them. A malformed profile URL leaves that field unset.
	 */
	private static void insertStatusEntityList(Context context,
			List<?> statuses, int accountId) {
		ArrayList<StatusEntity> entityList = new ArrayList<StatusEntity>();
		StatusDao statusDao = new StatusDao(context);
		for (Object obj : statuses) {
			twitter4j.Status status = (twitter4j.Status) obj;
			URLEntity[] urls = status.getURLEntities();
			MediaEntity[] medias = status.getMediaEntities();

			StatusEntity entityStatus = new StatusEntity();
			entityStatus.created_at = status.getCreatedAt();
			entityStatus.id = status.getId();
			entityStatus.source = status.getSource();
			entityStatus.truncated = status.isTruncated();
			entityStatus.in_reply_to_status_id = status
					.getInReplyToStatusId();
			entityStatus.in_reply_to_user_id = status.getInReplyToUserId();
			entityStatus.favorited = status.isFavorited();
			entityStatus.in_reply_to_screen_name = status
					.getInReplyToScreenName();
			entityStatus.account_id = accountId;
			entityStatus.user_id = status.getUser().getId();
			entityStatus.readmark = false;

			if (status.getRetweetedStatus() != null) {
				entityStatus.text = status.getRetweetedStatus().getText();
				entityStatus.retweet_id = status.getRetweetedStatus()
						.getId();
				entityStatus.retweet_user_id = status.getRetweetedStatus()
						.getUser().getId();
				entityStatus.retweet_screen_name = status.getRetweetedStatus()
						.getUser().getScreenName();
				entityStatus.retweet_name = status.getRetweetedStatus()
						.getUser().getName();
				try {
					entityStatus.retweet_profile_image_url = new URL(status
							.getRetweetedStatus().getUser()
							.getProfileImageURL());
				} catch (MalformedURLException e) {
				}
				entityStatus.isProtected = status.getRetweetedStatus()
						.getUser().isProtected();
				entityStatus.created_at = status.getRetweetedStatus()
						.getCreatedAt();
				if (status.getRetweetedStatus().getSource() != null) {
					entityStatus.source = status.getRetweetedStatus()
							.getSource();
				} else {
					entityStatus.source = status.getSource();
				}
			} else {
				entityStatus.text = status.getText();
				entityStatus.isProtected = status.getUser().isProtected();
				entityStatus.created_at = status.getCreatedAt();
				entityStatus.source = status.getSource();
			}

			if (status.getGeoLocation() != null) {
				entityStatus.latitude = status.getGeoLocation()
						.getLatitude();
				entityStatus.longitude = status.getGeoLocation()
						.getLongitude();
			}
			// Both start empty; org_text is filled only by the media pass below.
			entityStatus.entities = "";
			entityStatus.org_text = "";
			entityStatus.screenName = status.getUser().getScreenName();
			entityStatus.name = status.getUser().getName();
			try {
				entityStatus.profile_image_url = new URL(status
						.getUser().getProfileImageURL());
			} catch (MalformedURLException e) {
			}
			// Expanded URLs literally replace their short forms in the stored text, but only when
			// at least one expansion is non-blank.
			if (urls != null) {
				StringBuffer tmpMessage = new StringBuffer();
				String tmpAllMessage = entityStatus.text;
				for (URLEntity tmpMedia : urls) {
					if (tmpMedia.getExpandedURL() != null) {
						if (tmpMedia.getExpandedURL().trim().length() > 0) {
							tmpMessage.append(tmpMedia.getExpandedURL()
									.toString());
							tmpAllMessage = tmpAllMessage.replace(
									tmpMedia.getURL().toString(), tmpMedia
											.getExpandedURL().toString());
						}
					}
				}
				if (tmpMessage.toString().trim().length() > 0) {
					entityStatus.text = tmpAllMessage;
				}
			}
			// When both URL and media entities exist, the media pass continues from the result of
			// the URL pass.
			if (medias != null) {
				StringBuffer tmpMessage = new StringBuffer();
				String tmpAllMessage = entityStatus.text;
				for (MediaEntity tmpMedia : medias) {
					if (tmpMedia.getMediaURL() != null) {
						if (tmpMedia.getMediaURL().trim().length() > 0) {
							tmpMessage.append(tmpMedia.getMediaURL()
									.toString());
							tmpAllMessage = tmpAllMessage.replaceAll(
									tmpMedia.getURL().toString(), "http://"
											+ tmpMedia.getDisplayURL()
													.toString());
						}
					}
				}
				if (tmpMessage.toString().trim().length() > 0) {
					entityStatus.org_text = tmpMessage.toString();
					entityStatus.text = tmpAllMessage;
				}
			}
			entityList.add(entityStatus);
		}
		statusDao.insertStatusEntity(entityList);
	}

	/**
	 * Sends one id-only entity per row flagged read, which after the frame is stripped is every
	 * row still in the list, and writes their read marks in one call.
	 */
	private static void updateStatusEntityReadMark(Activity activity,
			ArrayList<TimelineElement> timelineElements) {
		ArrayList<StatusEntity> entityList = new ArrayList<StatusEntity>();
		StatusDao statusDao = new StatusDao(
				activity.getApplicationContext());
		for (TimelineElement element : timelineElements) {
			if (element.alreadyReadFlg == 1) {
				StatusEntity entityStatus = new StatusEntity();
				entityStatus.id = element.messageid;
				entityList.add(entityStatus);
			}
		}
		statusDao.updateStatusEntityReadMark(entityList);
	}

	/**
	 * Stores direct messages as unread, not sent from this device. A message the account sent
	 * keeps the sender's name and protection but the recipient's prefixed screen name and image; a
	 * malformed image URL leaves that field unset.
	 */
	private static void insertDirectMessageList(Context context,
			List<?> statuses, int accountId, long userId) {
		ArrayList<DirectMessageEntity> entityList = new ArrayList<DirectMessageEntity>();
		DirectMessageDao directMessageDao = new DirectMessageDao(context);
		for (Object obj : statuses) {
			DirectMessage status = (DirectMessage) obj;

			DirectMessageEntity entityDM = new DirectMessageEntity();
			entityDM.id = status.getId();
			entityDM.sender_id = status.getSenderId();
			entityDM.text = status.getText();
			entityDM.recipient_id = status.getRecipientId();
			entityDM.created_at = status.getCreatedAt();
			entityDM.sender_screen_name = status.getSenderScreenName();
			entityDM.recipient_screen_name = status.getRecipientScreenName();
			entityDM.account_id = accountId;
			entityDM.send_flg = false;
			entityDM.readmark = false;
			if (status.getSenderId() == Soicha.self.account.userid) {
				entityDM.screenName = " \u2192 "
						+ status.getRecipient().getScreenName();
				entityDM.name = status.getSender().getName();
				entityDM.isProtected = status.getSender().isProtected();
				try {
					entityDM.profile_image_url = new URL(status
							.getRecipient().getProfileImageURL());
				} catch (MalformedURLException e) {
				}
			} else {
				entityDM.screenName = status.getSender().getScreenName();
				entityDM.name = status.getSender().getName();
				entityDM.isProtected = status.getSender().isProtected();
				try {
					entityDM.profile_image_url = new URL(status
							.getSender().getProfileImageURL());
				} catch (MalformedURLException e) {
				}
			}
			entityList.add(entityDM);
		}
		directMessageDao.insertDirectMessageEntity(entityList);
	}

	/**
	 * Direct-message counterpart of updateStatusEntityReadMark: every row flagged read gets its
	 * read mark stored.
	 */
	private static void updateDirectMessageReadMark(Activity activity,
			ArrayList<TimelineElement> timelineElements) {
		ArrayList<DirectMessageEntity> entityList = new ArrayList<DirectMessageEntity>();
		DirectMessageDao directMessageDao = new DirectMessageDao(
				activity.getApplicationContext());
		for (TimelineElement element : timelineElements) {
			if (element.alreadyReadFlg == 1) {
				DirectMessageEntity entityDM = new DirectMessageEntity();
				entityDM.id = element.messageid;
				entityList.add(entityDM);
			}
		}
		directMessageDao.updateDirectMessageEntityReadMark(entityList);
	}

	/**
	 * TYPE_USERS and the reply chain get no footer row.
	 */
	private static boolean addFooterCheck(int type) {
		return (type != TimelineFactory.TYPE_USERS)
				&& (type != TimelineFactory.TYPE_IN_REPLY_TO);
	}

	/**
	 * Only the reply chain has no header rows.
	 */
	private static boolean addHeaderCheck(int type) {
		return (type != TimelineFactory.TYPE_IN_REPLY_TO);
	}

	private void setTimelineAdapterOwner() {
		timelineAdapter.setOwner(account.loginname, account.userid);
	}

	@Override
	public void refrectSettingTimeline() {
		if (timelineElements.size() != 0)
			timelineAdapter.notifyDataSetChanged();
	}

	@Override
	public SoichaListElement getListParam() {
		SoichaListElement el = new SoichaListElement();
		el.list_name = this.title;
		el.list_uid = targetUserId;
		el.list_id = targetListId;
		return el;
	}

	@Override
	public Query getSearchQuery() {
		// These page types run no search, so no query exists.
		return null;
	}

	@Override
	public void clearTimelineCash() {
		timelineElements.clear();
		this.timelineAdapter.notifyDataSetChanged();
		sinceid = -1;
		maxid = -1;
		gapCheckId = -1;
		newTweetNo = 0;
	}

	@Override
	public void clearNotification(Context context, int type) {
		NotificationManager mManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mManager.cancel(type);
	}

	@Override
	public void changeMultiReplyMode(boolean multiReplyFlg) {
		this.timelineAdapter.changeMultiReplyMode(multiReplyFlg);
	}

	/**
	 * Sets the position both in the pull-to-refresh view and through plain ListView selection.
	 */
	public void setSelectionTimeline(final int position) {
		((PullToRefreshListView) this.timelineView)
				.setSelectionTimeline(position);
		timelineView.setSelection(position);
	}

	@Override
	public void checkAlreadyRead(Activity activity) {
		if ((Soicha.self.currentTimeline.type == TimelineFactory.TYPE_HOME)
				|| (Soicha.self.currentTimeline.type == TimelineFactory.TYPE_MENTIONS)
				|| (Soicha.self.currentTimeline.type == TimelineFactory.TYPE_DIRECT)) {
			boolean alreadyReadFlg = false;
			for (int i = 0; i < timelineElements.size() - 1; i++) {
				if (!this.timelineAdapter.mSeparatorsSet.contains(i)) {
					if (timelineElements.get(i).gapFlg != 1) {
						if (timelineElements.get(i).alreadyReadFlg == 0) {
							alreadyReadFlg = true;
						}
					}
				}
			}
			if (!alreadyReadFlg) {
				clearNotification(activity, Soicha.self.currentTimeline.type);
			}
		}
	}

	@Override
	public long getSinceid() {
		return this.sinceid;
	}

	@Override
	public void setSinceid(long sinceid) {
		this.sinceid = sinceid;
	}
	@Override
	public int getElementCount(){
		return ((PullToRefreshListView) this.timelineView).getElementCount();
	}
	@Override
	public void resizeTimeline(Activity activity){
		int max = timelineElements.size() -2;
		Log.d("Soicha","max size:" + max);
		for (int i = max; i > 2003 ;i--){
			timelineElements.remove(i);
		}
		maxid = timelineElements.get(timelineElements.size() - 2).messageid;
		timelineAdapter.mSeparatorsSet.remove(timelineAdapter.mSeparatorsSet.last());
		timelineAdapter.addSeparatorItem(timelineElements.size() - 1);
		timelineAdapter.notifyDataSetChanged();
	}
	@Override
	public void resizeTimelineAd(Activity activity){
		if (timelineElements.size() > 2){
			timelineElements.remove(1);
			timelineAdapter.mSeparatorsSet.remove(timelineAdapter.mSeparatorsSet.last());
			timelineAdapter.addSeparatorItem(timelineElements.size() - 1);
			timelineAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void resetAccountInfo(Account account) {
		this.account = account;
		this.timelineAdapter.setOwner(account.loginname, account.userid);
		this.timelineAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads the timeline in the background and shows the result.
	 */
	private class GetTimelineTask extends LimitedAsyncTask<Void, Void, List<?>> {
		/**
		 * The activity is used both for the application context on the worker thread and for the
		 * toasts and views after the load.
		 */
		private Activity activity;
		private int timelineIndex;
		/**
		 * Holds the elementType (TYPE_HEADER newer, TYPE_FOOTER older, TYPE_GAP gap), not the
		 * timeline type. Inside this class it shadows the outer type field, so the checks on type
		 * in onPostExecute test the kind of load.
		 */
		private int type;
		private int gapPos;
		private int initSelection;

		/**
		 * Captures the page index, load kind, gap position and cursor rule that onPostExecute
		 * passes to the merge.
		 */
		public GetTimelineTask(Activity activity, int timelineIndex, int type,
				int gapPos, int initSelection) {
			this.activity = activity;
			this.timelineIndex = timelineIndex;
			this.type = type;
			this.gapPos = gapPos;
			this.initSelection = initSelection;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public List<?> doInBackground(Void... params) {
			List<?> list = null;
			try {
				synchronized (objLock) {
					if (!isCancelled()) {
						list = updateScreenMain(
								activity.getApplicationContext(),
								timelineIndex, type, gapPos);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		public void onPostExecute(List<?> result) {
			if (result == null) {
				if (Soicha.self.timelines.size() > timelineIndex) {
					// A public timeline always gets its own toast here, since updateScreenMain
					// assigns no result for it.
					if (Soicha.self.timelines.get(timelineIndex).type == TimelineFactory.TYPE_PUBLIC) {
						Toast.makeText(
								activity,
								"PublicTimelineは利用できません \n "
										+ twitterExceptionMessage,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, "読み込み失敗 \n "
								+ twitterExceptionMessage, Toast.LENGTH_SHORT)
								.show();
					}
					if (type == TYPE_HEADER) {
						Soicha.self.timelines.get(timelineIndex).timelineNewFlg = false;
					} else if (type == TYPE_FOOTER) {
						Soicha.self.timelines.get(timelineIndex).timelineMoreFlg = false;
					} else if (type == TYPE_GAP) {
						Soicha.self.timelines.get(timelineIndex).gapSet
								.remove(gapPos);
					}
					changeReloadButton(activity, timelineIndex,
							Soicha.self.timelines.get(timelineIndex));
					timelineAdapter.notifyDataSetChanged();
					((PullToRefreshListView) timelineView)
							.onRefreshComplete();
				}
			} else {
				// The merge checks the page index itself; the guard below covers the reload button
				// and the spinner.
				refleshTimeline(activity, result, timelineIndex, type, gapPos,
						initSelection);
				if (Soicha.self.timelines.size() > timelineIndex) {
					changeReloadButton(activity, timelineIndex,
							Soicha.self.timelines.get(timelineIndex));
					((PullToRefreshListView) timelineView)
							.onRefreshComplete();
				}
				// Only TimeLineActivity refreshes its screen name after a load.
				if (activity instanceof TimeLineActivity) {
					((TimeLineActivity) activity).resetScreenName();
				}
			}
		}
	}
}
