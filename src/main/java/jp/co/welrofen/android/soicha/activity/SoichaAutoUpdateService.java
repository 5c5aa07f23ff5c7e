/*
 * Runs a periodic background refresh for the current account. Each pass fetches new home, mention
 * and direct-message items from Twitter for each enabled timeline, stores them in the local
 * database, and posts status-bar notifications with the count of new items. A Start intent only
 * schedules the first alarm. Each later Continue intent, fired by AlarmManager, runs the worker
 * thread, which fetches, optionally polls Facebook notifications, re-arms the alarm for the next
 * interval and stops the service. Progress lives in shared fields of Soicha.self, chiefly the
 * per-timeline since ids, which updateScreenMain advances after each fetch so the next pass asks
 * only for newer items.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.FacebookNotificationObject;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.FacebookNotificationElement;
import jp.co.welrofen.android.soicha.db.DirectMessageDao;
import jp.co.welrofen.android.soicha.db.DirectMessageEntity;
import jp.co.welrofen.android.soicha.db.HomeDao;
import jp.co.welrofen.android.soicha.db.HomeEntity;
import jp.co.welrofen.android.soicha.db.MentionsDao;
import jp.co.welrofen.android.soicha.db.MentionsEntity;
import jp.co.welrofen.android.soicha.db.StatusDao;
import jp.co.welrofen.android.soicha.db.StatusEntity;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.DirectMessage;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

public class SoichaAutoUpdateService extends Service{
	/**
	 * Action of the broadcast sent after each completed fetch pass, so receivers registered for it
	 * learn that a pass has finished.
	 */
	public static final String ACTION = "Soicha AutoReload Timer Service";
	private int MESSAGE_AUTO = 100;
	private SoichaConfig sConf;
	/**
	 * Chooses the branch in autoHandler: true means only schedule the first alarm and stop, false
	 * means fetch now. onStart and onBind set it from the intent action before starting the
	 * thread.
	 */
	private boolean isFirstAction = true;
	/**
	 * Intent actions understood by onStart and onBind: Start arms the first alarm, Continue runs a
	 * fetch pass, and Stop is accepted but does nothing.
	 */
	private String ACTION_EXECUTE = "Start";
	private String ACTION_STOP = "Stop";
	private String ACTION_CONTINUE = "Continue";
	/**
	 * Intent used only by the failure path of autoHandler to re-arm the alarm; it is created in
	 * onCreate because getApplicationContext needs the attached service.
	 */
	private Intent penIntent;
	/**
	 * Reload interval in milliseconds, recomputed at the start of each pass; zero or less means
	 * auto reload is off and the pass just stops the service.
	 */
	private int repeatTime = 0;
	/**
	 * Worker body, run on a new thread for each start. Its effects are database writes,
	 * notifications, the next alarm and stopSelf.
	 */
	private Runnable autoHandler = new Runnable() {
		// Account and user id are captured once per pass, so all three timelines are fetched for
		// the same account even if Soicha.self.account changes meanwhile.
		private long reloadUserId = 0l;
		private Account reloadAccout = null;

		public void run() {
			PowerManager.WakeLock wakeLock = null;
			boolean isGetTime = false;
			// Retries without pause until the config and Soicha.self.account can be read without
			// an exception, so the rest of the pass never sees unset values.
			while (!isGetTime) {
				try {
					// Converts minutes to milliseconds: an interval of 5 gives 5 * 60 * 1000 =
					// 300000.
					repeatTime = sConf.getAutoLoadTweetInterval() * 60 * 1000;
					reloadUserId = Soicha.self.account.userid;
					reloadAccout = Soicha.self.account;
					isGetTime = true;
				} catch (Exception e) {
				}
			}
			// Runs only when auto reload is on and the app has not cancelled; otherwise the
			// service stops without arming another alarm, which ends the cycle.
			if (repeatTime > 0 && !Soicha.self.isCancel) {
				// First run: nothing is fetched, the alarm is armed one interval ahead and the
				// service stops, so the first fetch happens when the alarm delivers Continue.
				if (isFirstAction) {
					isFirstAction = false;
					if (repeatTime > 0) {
						long now = System.currentTimeMillis();
						Intent penIntent = new Intent(getApplicationContext(), SoichaAutoUpdateService.class);
						penIntent.setAction(ACTION_CONTINUE);
						// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
						// every pass, so setting it again replaces the earlier alarm instead of
						// adding a second one.
						PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), 0, penIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						// RTC_WAKEUP fires at wall-clock time now plus the interval and wakes the
						// device if it is asleep.
						am.set(AlarmManager.RTC_WAKEUP, repeatTime + now, alarmSender);
					}
					stopSelf();
				}
				else {
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					// A partial wake lock keeps the CPU running through the network and database
					// work after the alarm wakes the device; it is released on both the success
					// and failure paths.
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoichaAutoReload");
					try {
						wakeLock.acquire();
						long sinceid = 0;
						// Walks every open timeline in order. Only home, mentions and direct types
						// whose auto-update switch is on for this user are fetched; other types
						// are skipped.
						for (int i = 0 ;i < Soicha.self.timelines.size(); i++) {
							TimelineBase timelineBase = Soicha.self.timelines.get(i);
							if (timelineBase.type == TimelineFactory.TYPE_HOME) {
								if (sConf.getAutoUpdateTimelinesHome(reloadUserId)) {
									// The since id is read before updateScreenMain, which
									// overwrites Soicha.self.homeSinceId with the newest fetched
									// id; resumeTimeline needs the old value to count what is new.
									sinceid = Soicha.self.homeSinceId;
									List<?> res = updateScreenMain(getApplicationContext(), i, TimelineFactory.TYPE_HOME, timelineBase.title, timelineBase, reloadAccout, reloadUserId);
									if (res != null) {
										Soicha.self.pageReloadType = timelineBase.type;
										// Records the page index and item count for this timeline;
										// a null result from a failed request leaves these
										// untouched.
										Soicha.self.taskPageList.add(i);
										Soicha.self.homeGetCnt = res.size();
										resumeTimeline(timelineBase, res, sinceid, reloadAccout);
									}
								}
							}
							else if (timelineBase.type == TimelineFactory.TYPE_MENTIONS) {
								if (sConf.getAutoUpdateTimelinesMentions(reloadUserId)) {
									sinceid = Soicha.self.mentionSinceId;
									List<?> res = updateScreenMain(getApplicationContext(), i, TimelineFactory.TYPE_MENTIONS, timelineBase.title, timelineBase, reloadAccout, reloadUserId);
									if (res != null) {
										Soicha.self.pageReloadType = timelineBase.type;
										Soicha.self.taskPageList.add(i);
										Soicha.self.mentionGetCnt = res.size();
										resumeTimeline(timelineBase, res, sinceid, reloadAccout);
									}
								}
							}
							else if (timelineBase.type == TimelineFactory.TYPE_DIRECT) {
								if (sConf.getAutoUpdateTimelinesDM(reloadUserId)) {
									sinceid = Soicha.self.directSinceId;
									List<?> res = updateScreenMain(getApplicationContext(), i, TimelineFactory.TYPE_DIRECT, timelineBase.title, timelineBase, reloadAccout, reloadUserId);
									if (res != null) {
										Soicha.self.pageReloadType = timelineBase.type;
										Soicha.self.taskPageList.add(i);
										Soicha.self.messageGetCnt = res.size();
										resumeTimeline(timelineBase, res, sinceid, reloadAccout);
									}
								}
							}
						}
						
						//フェイスブックのお知らせ更新
						if (sConf.getSoichaFuncFaceBook()) {
							// The session check uses a Facebook object built for id 0, while the
							// query itself uses the one built for the Facebook user id stored for
							// the current account.
							if (SoichaUtil.createFacebook(0).isSessionValid()) {
								try {
									long fbuid =  new SoichaConfig().getFacebookUserId(Soicha.self.account.userid);
									Facebook facebook = SoichaUtil.createFacebook(fbuid);
									
									Bundle myParams = new Bundle();
									myParams.putString("method", "fql.query");
									
									// FQL query for the user's notifications that are not hidden;
									// the response is a JSON array.
									String myFQL = "SELECT notification_id, sender_id, title_text, body_text, href, created_time, is_unread, updated_time FROM notification WHERE recipient_id=" + fbuid + " AND is_hidden = 0";
									myParams.putString("query", myFQL);
									
									String str_res = facebook.request(myParams);
									// A trimmed result of two characters or fewer, such as an
									// empty array [], is skipped. Otherwise the array is wrapped
									// as the data member of an object so Util.parseJson can read
									// it.
									if (str_res.trim().length() > 2) {
										String jsonStr = "{\"data\":" + str_res + "}";
										JSONObject jsonobj;
										jsonobj = Util.parseJson(jsonStr);
										FacebookNotificationObject facebookNotificationObject = new FacebookNotificationObject(jsonobj);
										
										// The highest updated time stored by earlier passes, as a
										// string; empty means none has been stored yet.
										String maxupdate = SoichaAutoUpdateService.this.sConf.getFbNotify();
										int new_tweet_count = 0;
										long tmpMaxUpdate = 0l;
										// Counts notifications newer than the stored mark and
										// finds the newest one. Example: mark 1000 and updated
										// times 900, 1200 and 1500 give a count of 2 and a new max
										// of 1500. With no mark stored, every entry counts.
										for (FacebookNotificationElement fe: facebookNotificationObject.facebookNotificationElementList) {
											if (maxupdate.trim().length() > 0) {
												if (Long.parseLong(fe.updatedTime) > Long.parseLong(maxupdate)) {
													new_tweet_count+=1;
												}
											}
											else {
												new_tweet_count+=1;
											}
											if (Long.parseLong(fe.updatedTime) > tmpMaxUpdate) {
												tmpMaxUpdate = Long.parseLong(fe.updatedTime);
											}
										}
										// The mark only moves forward: it is written when empty or
										// when the newest time exceeds it, so a later pass counts
										// only notifications updated since then.
										if (maxupdate.trim().length()  > 0) {
											if (tmpMaxUpdate > Long.parseLong(maxupdate)) {
												SoichaAutoUpdateService.this.sConf.setFbNotify(Long.toString(tmpMaxUpdate));
											}
										}
										else {
											SoichaAutoUpdateService.this.sConf.setFbNotify(Long.toString(tmpMaxUpdate));
										}
										// A fresh SoichaConfig, shadowing the field, is read here
										// to check the status-bar setting for the current account.
										SoichaConfig sConf = new SoichaConfig();
										if (sConf.getChkNotificationStatusbar(Soicha.self.account.userid) && new_tweet_count != 0) {
											// ステータスバーから起動された時の画面を指定する
											Notification n = new Notification();
											n.icon = R.drawable.icon;
											n.tickerText = "Facebookのお知らせがあります。";
											n.number = new_tweet_count;
											n.when = System.currentTimeMillis();
											n.flags = Notification.FLAG_AUTO_CANCEL;
													
											Intent i = new Intent(getApplicationContext(), TimeLineActivity.class);
											i.putExtra("timeline_no", 0);
											i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											PendingIntent pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
											n.setLatestEventInfo(getApplicationContext(), "お知らせ " + new_tweet_count + "件", "Facebookの新着件数",pend);
											
											NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
											// A fixed id, so each new Facebook notice replaces the
											// previous one instead of stacking.
											mManager.notify(202, n);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (FacebookError e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} 
							}
						}

						// Success path: broadcasts ACTION, then arms the next alarm one interval
						// from now, so the cycle continues until repeatTime becomes 0 or the app
						// cancels.
						if (repeatTime > 0) {
							sendBroadcast(new Intent(ACTION));
							isFirstAction = false;
							long now = System.currentTimeMillis();

							Intent penIntent = new Intent(getApplicationContext(), SoichaAutoUpdateService.class);
							penIntent.setAction(ACTION_CONTINUE);
							PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), 0, penIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							am.set(AlarmManager.RTC_WAKEUP, repeatTime + now, alarmSender);
						}
						wakeLock.release();
						// Stopping after the alarm is armed ends this run; the next alarm delivers
						// Continue as a new start.
						stopSelf();
					} catch (Exception e) {
						e.printStackTrace();
						isFirstAction = false;
						if (repeatTime > 0) {
							long now = System.currentTimeMillis();
							SoichaAutoUpdateService.this.penIntent.setAction(ACTION_CONTINUE);
							PendingIntent alarmSender = PendingIntent.getService(getApplicationContext(), 0, SoichaAutoUpdateService.this.penIntent, 0);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							am.set(AlarmManager.RTC_WAKEUP, repeatTime + now, alarmSender);
						}
						if (wakeLock != null) {
							wakeLock.release();
						}
						stopSelf();
					}
				}
			}
			else {
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Marks the service as bound in shared state; onUnbind clears it.
		Soicha.self.isBindService = true;
		Message message = new Message();
		message.what = MESSAGE_AUTO;
		// Uses the same dispatch as onStart, so binding with a Start or Continue action also
		// launches a pass; the binder is returned whatever the action.
		if(ACTION_EXECUTE.equals(intent.getAction())) {
			isFirstAction = true;
			Thread thr = new Thread(null, autoHandler,"AlarmService_Service");
			thr.start();
		} else if (ACTION_CONTINUE.equals(intent.getAction())) {
			isFirstAction = false;
			Thread thr = new Thread(null, autoHandler,"AlarmService_Service");
			thr.start();
		} else if (ACTION_STOP.equals(intent.getAction())) {
		}
		return new SoichaAutoUpdateBinder();
	}

	@Override
	public void onCreate() {
		// The config and the fallback intent are created here, before any start or bind call
		// reaches autoHandler, which depends on both.
		sConf = new SoichaConfig();
		penIntent = new Intent(getApplicationContext(), SoichaAutoUpdateService.class);
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Message message = new Message();
		message.what = MESSAGE_AUTO;
		// Each Start or Continue runs the worker on its own new thread, which reads the flag set
		// just before it.
		if(ACTION_EXECUTE.equals(intent.getAction())) {
			isFirstAction = true;
			Thread thr = new Thread(null, autoHandler,"AlarmService_Service");
			thr.start();
		} else if (ACTION_CONTINUE.equals(intent.getAction())) {
			isFirstAction = false;
			Thread thr = new Thread(null, autoHandler,"AlarmService_Service");
			thr.start();
		} else if (ACTION_STOP.equals(intent.getAction())) {
		}
	}

	@SuppressWarnings("unchecked")
	private List<?>updateScreenMain(final Context activity, int timelineIndex, int type, final String title,  TimelineBase timelineBase, Account reloadAccout, long reloadUserId) {
		List<?> statuses = null;
		int loadsize = new SoichaConfig().getLoadTweetSize(reloadAccout.userid);
		try  {
			Paging pg = new Paging().count(loadsize);
			switch (type) {
				case TimelineFactory.TYPE_HOME:
					// A since id of 0 means no earlier fetch, so the request has no lower bound
					// and returns the latest page.
					if (Soicha.self.homeSinceId > 0) {
						pg.setSinceId(Soicha.self.homeSinceId);
					}			
					statuses = reloadAccout.twitter.getHomeTimeline(pg);
					break;
				case TimelineFactory.TYPE_MENTIONS:
					if (Soicha.self.mentionSinceId > 0) {
						pg.setSinceId(Soicha.self.mentionSinceId);
					}
					statuses = reloadAccout.twitter.getMentionsTimeline(pg);
					break;
				case TimelineFactory.TYPE_DIRECT:
					if (Soicha.self.directSinceId > 0) {
						pg.setSinceId(Soicha.self.directSinceId);
					}			
					statuses = reloadAccout.twitter.getDirectMessages(pg);
					((ResponseList<DirectMessage>) statuses).addAll(reloadAccout.twitter.getSentDirectMessages(pg));
					// The comparator orders by ascending id and reverseOrder flips it, so the
					// newest message comes first; element 0 then gives the new since id, as it
					// does for the home and mention lists.
					Collections.sort((ResponseList<DirectMessage>) statuses, Collections.reverseOrder(
						new Comparator<DirectMessage>() {
						@Override
						public int compare(DirectMessage object1, DirectMessage object2) {
							return object1.getId() > object2.getId() ? 1 : (object1.getId() == object2.getId() ? 0: -1);
						}
						}
					));
					break;
			}
			// Nothing is stored or advanced for an empty result, so the since ids keep their old
			// values.
			if (statuses.size() != 0) {
				Object status = statuses.get(0);
				if (status instanceof Status) {
					timelineBase.setSinceid(((Status)status).getId());
					if (type == TimelineFactory.TYPE_HOME) {
						Soicha.self.homeSinceId = ((Status)status).getId();
					}
					else if (type == TimelineFactory.TYPE_MENTIONS) {
						Soicha.self.mentionSinceId = ((Status)status).getId();
					}
				}
				else if (status instanceof DirectMessage) {
					if (type == TimelineFactory.TYPE_DIRECT) {
						Soicha.self.directSinceId = ((DirectMessage)status).getId();
					}
					timelineBase.setSinceid(((DirectMessage)status).getId());
				}
				// Key rows are written before the full rows; for direct messages
				// statusKeyTablesInsert matches no case and writes nothing.
				statusKeyTablesInsert(getApplicationContext(), type, statuses, timelineBase.title, reloadAccout.account_id);
				// DBに書き込む(アクセスが重い処理。UIスレッドからは実行しないこと)
				if (status instanceof Status) {
					insertStatusEntityList(activity, statuses, reloadAccout.account_id);
				}
				else if (status instanceof DirectMessage) {
					insertDirectMessageList(activity, statuses, reloadUserId, reloadAccout.account_id);
				}
			}
		}	catch (TwitterException e1) {
			e1.printStackTrace();
		}
		return statuses;
	}

	/**
	 * Writes one key row, holding the status id and account id, per fetched status into the home
	 * or mentions table; the full status data goes to the status table through
	 * insertStatusEntityList.
	 */
	private static void statusKeyTablesInsert(Context activity, int type, List<?> statuses, String list_title, int accountId) {
		switch(type) {
		case TimelineFactory.TYPE_HOME:
			ArrayList<HomeEntity>entityHomeList = new ArrayList<HomeEntity>();
			HomeDao homeDao = new HomeDao(activity);
			HomeEntity entityHome = null;
			for (Object obj: statuses) {
				Status status = (Status)obj;
				entityHome = new HomeEntity();
				entityHome.status_id = status.getId();
				entityHome.account_id = accountId;
				entityHomeList.add(entityHome);
			}
			homeDao.insertHomeEntityForService(entityHomeList);
			break;
		case TimelineFactory.TYPE_MENTIONS:
			ArrayList<MentionsEntity>entityMentionsList = new  ArrayList<MentionsEntity>();
			MentionsDao mentionsDao = new MentionsDao(activity);
			MentionsEntity entityMentions = null;
			for (Object obj:statuses) {
				Status status = (Status)obj;
				entityMentions = new MentionsEntity();
				entityMentions.status_id = status.getId();
				entityMentions.account_id = accountId;
				entityMentionsList.add(entityMentions);
			}
			mentionsDao.insertMentionsEntityForService(entityMentionsList);
			break;
		}
	}

	/**
	 * Converts each Status into a StatusEntity and collects its user for the user table, then
	 * writes each list in one batch. Every row starts unread.
	 */
	private static void insertStatusEntityList(Context activity, List<?> statuses, int accountId) {
		ArrayList<StatusEntity>entityList = new ArrayList<StatusEntity>();
		StatusDao statusDao = new StatusDao(activity);
		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
		for (Object obj:statuses) {
			Status status = (Status)obj;
			URLEntity[] urls = status.getURLEntities();
			MediaEntity[] medias = status.getMediaEntities();
			
			StatusEntity entityStatus = new StatusEntity();
			entityStatus.created_at = status.getCreatedAt();
			entityStatus.id = status.getId();
			entityStatus.source = status.getSource();
			entityStatus.truncated = status.isTruncated();
			entityStatus.in_reply_to_status_id = status.getInReplyToStatusId();
			entityStatus.in_reply_to_user_id = status.getInReplyToUserId();
			entityStatus.favorited = status.isFavorited();
			entityStatus.in_reply_to_screen_name = status.getInReplyToScreenName();
			entityStatus.account_id = accountId;
			entityStatus.user_id = status.getUser().getId();
			entityStatus.readmark = false;

			// For a retweet, the text, source, creation time, protection flag and retweet fields
			// come from the original tweet, while user_id, screen name, name and profile image
			// stay those of the retweeting user.
			if (status.getRetweetedStatus() != null) {
				entityStatus.text = status.getRetweetedStatus().getText();
				entityStatus.retweet_id = status.getRetweetedStatus().getId();
				entityStatus.retweet_user_id = status.getRetweetedStatus().getUser().getId();
				entityStatus.retweet_screen_name = status.getRetweetedStatus().getUser().getScreenName();
				entityStatus.retweet_name = status.getRetweetedStatus().getUser().getName();
				try {
					entityStatus.retweet_profile_image_url = new URL(status.getRetweetedStatus().getUser().getProfileImageURL());
				}
				catch(MalformedURLException e){
				}
				entityStatus.isProtected = status.getRetweetedStatus().getUser().isProtected();
				entityStatus.source = status.getRetweetedStatus().getSource();
				entityStatus.created_at = status.getRetweetedStatus().getCreatedAt();
			}
			else {
				entityStatus.text = status.getText();
				entityStatus.isProtected = status.getUser().isProtected();
			}
			if (status.getGeoLocation() != null) {
				entityStatus.latitude = status.getGeoLocation().getLatitude();
				entityStatus.longitude = status.getGeoLocation().getLongitude();
			}
			// Empty defaults; org_text is set only when media URLs are found below.
			entityStatus.entities = "";
			entityStatus.org_text = "";
			
			entityStatus.screenName = status.getUser().getScreenName();
			entityStatus.name = status.getUser().getName();
			
			try {
				entityStatus.profile_image_url = new URL(status.getUser().getProfileImageURL());
			}
			catch(MalformedURLException e) {
			}
		
			StringBuffer tmpMessage;
			String tmpAllMessage;
			// The URL pass starts from the stored text, and the media pass continues from the
			// result of the URL pass.
			// The media pass uses the short URL as a regular-expression pattern by replaceAll.
			if (urls != null) {
				tmpMessage = new StringBuffer();
				tmpAllMessage = entityStatus.text;
				// Each short URL with a non-empty expanded form is replaced by that form; the text
				// is changed only if at least one such URL exists.
				for (URLEntity tmpMedia: urls) {
					if (tmpMedia.getExpandedURL() != null && tmpMedia.getExpandedURL().trim().length() > 0) {
						tmpMessage.append(tmpMedia.getExpandedURL().toString());
						tmpAllMessage = tmpAllMessage.replace(tmpMedia.getURL().toString(), tmpMedia.getExpandedURL().toString());
					}
				}
				if (tmpMessage.toString().trim().length() > 0) {
					entityStatus.text = tmpAllMessage;
				}
			}
			if (medias != null) {
				tmpMessage = new StringBuffer();
				tmpAllMessage = entityStatus.text;
				for (MediaEntity tmpMedia: medias) {
					if (tmpMedia.getMediaURL() != null && tmpMedia.getMediaURL().trim().length() > 0) {
						tmpMessage.append(tmpMedia.getMediaURL().toString());
						tmpAllMessage = tmpAllMessage.replaceAll(tmpMedia.getURL().toString(), "http://" + tmpMedia.getDisplayURL().toString());
					}
				}
				if (tmpMessage.toString().trim().length() > 0) {
					entityStatus.org_text = tmpMessage.toString();
					entityStatus.text = tmpAllMessage;
				}
			}
			entityList.add(entityStatus);
			
			// ユーザ情報を取得
			UserEntity userEntity = new UserEntity();
			User user = null;
			// The user saved is the original author for a retweet; otherwise it is the poster.
			if (status.getRetweetedStatus() != null) {
				user = status.getRetweetedStatus().getUser();
			}
			else {
				user = status.getUser();
			}
			// The result of UserInfo.add picks the list: true puts the user in the insert list and
			// false in the replace list. Both lists are written together after the loop.
			if (UserInfo.getInstance().add(user)) {
				insertEntityList.add(userEntity.setUserObjectTest(user));
			}
			else {
				replaceEntityList.add(userEntity.setUserObjectTest(user));
			}
		}
		UserInfo.getInstance().insertReplaceEntityList(activity, insertEntityList, replaceEntityList);
		statusDao.insertStatusEntityForService(entityList);
	}

	/**
	 * Converts each DirectMessage into a DirectMessageEntity that shows the other party of the
	 * conversation, and stores it along with that party's user data.
	 */
	private static void insertDirectMessageList(Context activity, List<?> statuses, long reloadUserId, int accountId) {
		ArrayList<DirectMessageEntity>entityList = new ArrayList<DirectMessageEntity>();
		ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
		ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
		DirectMessageDao directMessageDao = new DirectMessageDao(activity);
		for (Object obj:statuses) {
			DirectMessage status = (DirectMessage)obj;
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
			
			// A message sent by the reloading user is shown under the recipient, with an arrow
			// before the screen name; a received one is shown under the sender.
			if (status.getSenderId() == reloadUserId) {
				entityDM.screenName = " → " +status.getRecipient().getScreenName();
				entityDM.name = status.getRecipient().getName();
				entityDM.isProtected = status.getRecipient().isProtected();
				try {
					entityDM.profile_image_url = new URL(status.getRecipient().getProfileImageURL());
				}
				catch(MalformedURLException e) {
				}
			}
			else {
				entityDM.screenName = status.getSender().getScreenName();
				entityDM.name = status.getSender().getName();
				entityDM.isProtected = status.getSender().isProtected();
				try {
					entityDM.profile_image_url = new URL(status.getSender().getProfileImageURL());
				}
				catch(MalformedURLException e) {
				}
			}
			entityList.add(entityDM);

			// ユーザ情報を取得
			UserEntity userEntity = new UserEntity();
			User user = null;
			if (status.getSenderId() == reloadUserId) {
				user  = status.getRecipient();
			}
			else {
				user = status.getSender();
			}
			if (UserInfo.getInstance().add(user)) {
				insertEntityList.add(userEntity.setUserObjectTest(user));
			}
			else {
				replaceEntityList.add(userEntity.setUserObjectTest(user));
			}
		}
		UserInfo.getInstance().insertReplaceEntityList(activity, insertEntityList, replaceEntityList);
		directMessageDao.insertDirectMessageEntityForService(entityList);
	}

	/**
	 * Counts items whose id exceeds maxStatId, the since id held before the fetch, and posts a
	 * status-bar notification with that count when the setting is on. Example: maxStatId 100 and
	 * ids 105 and 103 give a count of 2; with maxStatId 0 every item counts.
	 */
	public void resumeTimeline(TimelineBase timelineBase, List<?>statuses, long maxStatId, Account reloadAccout) {
		int loc = 0;
		
		int new_tweet_count = 0;
		long maxid = 0;
		for (Object l: statuses) {
			if (l instanceof Status) {
				Status obj = (Status)l;
				if (obj.getId() > maxStatId) {
					if (obj.getId() > maxid) {
						maxid = obj.getId();
					}
					new_tweet_count+=1;
				}
				loc+=1;
			}
			else if (l instanceof DirectMessage) {
				DirectMessage obj = (DirectMessage)l;
				if (obj.getId() > maxStatId) {
					if (obj.getId() > maxid) {
						maxid = obj.getId();
					}
					new_tweet_count+=1;
				}
				loc+=1;
			}
		}
		SoichaConfig sConf = new SoichaConfig();
		if (sConf.getChkNotificationStatusbar(reloadAccout.userid) && new_tweet_count != 0) {
			// ステータスバーから起動された時の画面を指定する
			Notification n = new Notification();
			n.icon = R.drawable.icon;
			n.tickerText = timelineBase.title + "に新着ツイートがあります";
			n.number = new_tweet_count;
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
					
			Intent i = new Intent(getApplicationContext(), TimeLineActivity.class);
			// Tapping the notification opens TimeLineActivity at timeline 0; SINGLE_TOP reuses the
			// activity if it is already on top.
			i.putExtra("timeline_no", 0);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pend = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(getApplicationContext(), "新着ツイート " + new_tweet_count + "件", timelineBase.title + "の新着件数", pend);
			
			NotificationManager mManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
			// The timeline type is the notification id, so each type keeps one notification that
			// the next pass replaces.
			mManager.notify(timelineBase.type, n);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Clears the shared auto-reload and bound flags when the last client unbinds; alarms already
	 * armed are not cancelled here.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		//結合解除時にUnbindされる
		Soicha.self.isAutoReload = false;
		Soicha.self.isBindService = false;
		return super.onUnbind(intent);
	}

	/**
	 * Binder handed to bound clients; getService gives them this service instance.
	 */
	class SoichaAutoUpdateBinder extends Binder {
		SoichaAutoUpdateService getService() {
			return SoichaAutoUpdateService.this;
		}
	}

}
