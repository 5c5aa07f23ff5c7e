/*
 * Shows one user's profile. The user is loaded by id or by screen name on a worker thread, and the
 * result is kept in the shared UserEntity field ue. The screen is then filled from ue and its
 * buttons are wired to open other screens. For another user, a second worker fetches the
 * friendship relation with the logged-in account; the follow and block slots change from a spinner
 * to the matching action. For the logged-in user, those slots open the retweets-of-me timeline and
 * profile editing. Follow, unfollow, block and unblock each run through a confirmation dialog, a
 * progress dialog and a worker thread, and each reloads the profile on success.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.HashTagClickableSpan;
import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.UserClickableSpan;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;
import jp.co.welrofen.android.util.ConvertTweetMessage;
import jp.co.welrofen.android.util.UrlNormalizer;

import twitter4j.Relationship;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.User;

public class ProfileDetailActivity extends Activity {
	/**
	 * Intent extra keys. Their values are the same literals that onCreate reads, so callers can
	 * use either the constants or the plain strings.
	 */
	public static final String SCREEN_NAME = "screenName";
	public static final String USER_ID = "userId";
	/**
	 * Request codes for startActivityForResult. onActivityResult does not branch on them; it looks
	 * only at a flag in the returned intent.
	 */
	public static final int POST_TWEET = 1000;
	public static final int POST_DM = 1001;
	public static final int SEARCH = 1002;
	public static final int PROFILE_DETAIL = 1003;
	public static final int RELATED_TIMELINE = 1004;
	public static final int USER_TIMELINE = 1005;
	public static final int FOLLOW_FOLLOWER = 1006;
	public static final int LIST = 1007;
	public static final int FAVORITE = 1008;
	public static final int RETWEET_TIMELINE = 1009;

	/**
	 * Profile being shown. It is set by the loader thread or restored from the retained instance,
	 * and every button handler reads it at click time. It must be non-null before changeView runs.
	 */
	private UserEntity ue;
	/**
	 * Written by the relationship worker before it posts to its handler. It is read only in
	 * changeViewRelationship.
	 */
	private Relationship relation;

	/**
	 * Id of the logged-in account, captured once when the activity object is built, or 0 when no
	 * account exists. Comparing it with ue.id decides whether the own-profile layout is used.
	 */
	final long userId;

	/**
	 * Runs before onCreate, so the account's id is read at the time the instance is created, not
	 * later.
	 */
	public ProfileDetailActivity() {
		userId = Soicha.self.account != null ? Soicha.self.account.userid
				: 0l;
	}
	/**
	 * Root view recorded by the setContentView overrides, so that onDestroy can release the
	 * drawables in the whole tree.
	 */
	private ViewGroup m_contentView = null;

	/**
	 * Dialog ids used with showDialog. onCreateDialog builds a dialog for each id it has a branch
	 * for; any other id goes to the superclass.
	 */
	private final int PROGRESS_LOAD = 1;
	private final int PROGRESS_FOLLOW = 2;
	private final int PROGRESS_UNFOLLOW = 3;
	private final int PROGRESS_BLOCK = 4;
	private final int PROGRESS_UNBLOCK = 5;
	private final int SELECT_RETWEET_TIMELINE = 6;
	private final int CONFIRM_BLOCK = 7;
	private final int CONFIRM_UNBLOCK = 8;
	private final int CONFIRM_FOLLOW = 9;
	private final int CONFIRM_UNFOLLOW = 10;

	/**
	 * 多返信機能のフラグ（このアクティビティ独自のもの）
	 */
	private boolean localMultiReplyFlg = false;

	/**
	 * インテント起動フラグ
	 */
	private boolean execIntentFlg = false;

	/**
	 * インテント起動（二重起動防止用処理）
	 */
	@Override
	public void startActivityForResult(Intent intent,int requestCode){
		// Only the first request gets through. Later calls are dropped silently until onResume
		// clears the flag, so a double tap opens one sub-screen, not two. Every move method below
		// launches through here.
		if(!execIntentFlg){
			execIntentFlg = true;
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A window feature has to be requested before content is set; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Goes through the override below, which inflates the layout and records its root in
		// m_contentView.
		this.setContentView(R.layout.profiledetail);

		// 画像郡の消し込み
		ImageView imgheartmark = (ImageView)findViewById(R.id.profl_ImgHeartMark);
		// The heart mark stays empty until changeViewRelationship finds a mutual follow.
		imgheartmark.setImageBitmap(null);

		// ユーザIDとログイン名の受取
		Bundle extras = getIntent().getExtras();
		// A missing userId extra reads as 0, which makes the loader look the user up by screen
		// name instead.
		loadProcess(extras.getLong("userId"), extras.getString("screenName"));

		// 多返信機能のフラグ設定。
		localMultiReplyFlg = MultiReplyUtil.multiReplyEnableFlg;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the returned dialog until removeDialog
		// drops it. That is why each worker handler calls removeDialog rather than dismiss.
		Dialog dialog;
		ProgressDialog proDialog;
		// Progress dialogs can be cancelled, but that only hides them. The worker thread keeps
		// running, and its handler still removes the dialog and acts on the result.
		if (id == PROGRESS_LOAD) {
			dialog = proDialog = new ProgressDialog(this);
			proDialog.setMessage(getText(R.string.profl_dialog_loading));
			proDialog.setIndeterminate(true);
			proDialog.setCancelable(true);
		} else if (id == PROGRESS_FOLLOW) {
			dialog = proDialog = new ProgressDialog(this);
			proDialog.setMessage(
					getText(R.string.profl_progress_follow));
			proDialog.setIndeterminate(true);
			proDialog.setCancelable(true);
		} else if (id == PROGRESS_UNFOLLOW) {
			dialog = proDialog = new ProgressDialog(this);
			proDialog.setMessage(getText(R.string.profl_progress_unfollow));
			proDialog.setIndeterminate(true);
			proDialog.setCancelable(true);
		} else if (id == PROGRESS_BLOCK) {
			dialog = proDialog = new ProgressDialog(this);
			proDialog.setMessage(getText(R.string.profl_progress_block));
			proDialog.setIndeterminate(true);
			proDialog.setCancelable(true);
		} else if (id == PROGRESS_UNBLOCK) {
			dialog = proDialog = new ProgressDialog(this);
			proDialog.setMessage(getText(R.string.profl_progress_unblock));
			proDialog.setIndeterminate(true);
			proDialog.setCancelable(true);
		} else if (id == CONFIRM_BLOCK) {
			// For each confirmation dialog, the positive button starts the matching worker
			// process. The negative listeners are empty; the button press itself dismisses the
			// dialog.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.profl_block_comfirm_title)
			.setMessage(R.string.profl_block_comfirm_message)
			.setPositiveButton(R.string.profl_block_comfirm_message_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					blockProcess();
				}
			})
			.setNegativeButton(R.string.profl_block_comfirm_message_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
		} else if (id == CONFIRM_UNBLOCK) {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.profl_unblock_comfirm_title)
			.setMessage(R.string.profl_unblock_comfirm_message)
			.setPositiveButton(R.string.profl_unblock_comfirm_message_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					unblockProcess();
				}
			})
			.setNegativeButton(R.string.profl_unblock_comfirm_message_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
		} else if (id == CONFIRM_FOLLOW) {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.profl_follow_comfirm_title)
			.setMessage(R.string.profl_follow_comfirm_message)
			.setPositiveButton(R.string.profl_follow_comfirm_message_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					followProcess();
				}
			})
			.setNegativeButton(R.string.profl_follow_comfirm_message_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
		} else if (id == CONFIRM_UNFOLLOW) {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.profl_unfollow_comfirm_title)
			.setMessage(R.string.profl_unfollow_comfirm_message)
			.setPositiveButton(R.string.profl_unfollow_comfirm_message_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					unfollowProcess();
				}
			})
			.setNegativeButton(R.string.profl_unfollow_comfirm_message_cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
		} else {
			// Any id without a branch here falls to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * サブアクティビティの戻り値処理。
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent){
		// requestCode and resultCode are not used. If a returned intent's extras hold true under
		// "multi_reply_mode_flg_key", that intent is passed unchanged to this screen's caller and
		// this screen closes. A missing key reads as false, so the screen stays open.
		super.onActivityResult(requestCode,resultCode, intent);
		// 返信画面より遷移した場合は一覧に処理を返さず、前画面（一覧）を閉じる。
		if(intent != null){
			if(intent.getExtras() != null){
				if(intent.getExtras().getBoolean("multi_reply_mode_flg_key")){
					setResult(RESULT_OK,intent);
					finish();
					return;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Android requires super.onResume on both branches. Without a logged-in account the screen
		// closes. Otherwise, the multi-reply flag saved in onCreate is put back, and the launch
		// gate is reopened.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
		} else {
			// 戻ってきた際は、アプリケーションが保持している多返信機能のフラグを元に戻す。
			MultiReplyUtil.multiReplyEnableFlg = localMultiReplyFlg;
			// 戻ってきたらインテント起動フラグを戻す。
			execIntentFlg = false;
			super.onResume();
		}
	}

	/**
	 * Called from onCreate and again after each successful follow, unfollow, block or unblock.
	 * When a retained UserEntity is present, it is shown at once with isFirst false and no network
	 * call. Otherwise a progress dialog is shown and the user is fetched on a worker thread.
	 */
	private void loadProcess(final long paramUserId, final String paramScreenName) {
		if (Soicha.self.account == null) {
			finish();
		} else {
			Object data = getLastNonConfigurationInstance();
			if (data == null) {
				showDialog(PROGRESS_LOAD);

				// The Runnable, and so its Handler, is built here on the UI thread. As a result,
				// handleMessage runs on the main looper and may touch views. Exactly one message
				// is sent, on either the success path or the error path.
				new Thread(new Runnable() {
					int errorMessageId = 0;
					private Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							// Once the activity is finishing, the result is ignored, so no dialog
							// or view is touched.
							if (!isFinishing()) {
								removeDialog(PROGRESS_LOAD);
								// A failed load leaves nothing to show, so a toast is shown and
								// the screen closes.
								if (errorMessageId != 0) {
									Toast.makeText(getApplicationContext(),
											errorMessageId, Toast.LENGTH_LONG)
											.show();
									finish();
								} else {
									changeView(true);
								}
							}
						}
					};

					@Override
					public void run() {
						UserInfo userInfo = UserInfo.getInstance();
						try {
							User user;
							// An id of 0 selects lookup by screen name. Reloads after follow or
							// block pass ue.id with a null name, so they always go by id.
							if(paramUserId != 0l){
								user = Soicha.self.account.twitter.showUser(paramUserId);
							}else{
								user = Soicha.self.account.twitter.showUser(paramScreenName);
							}

							// The fetched user is stored in the shared UserInfo cache. ue is then
							// read back from that cache by id, so it is the cached entity and not
							// the raw User.
							userInfo.add(user);
							ue = userInfo.get(user.getId());
						} catch (TwitterException e) {
							// errorMessageId is set before the message is sent, so the handler
							// sees the error.
							errorMessageId = R.string.profl_get_user_error;
							handler.sendEmptyMessage(0);
							return;
						}
						// アイコン画像のキャッシュをクリア
						Avatar.getInstance().clearCache(ue.id);

						handler.sendEmptyMessage(0);
					}
				}).start();
			} else {
				// Restores the entity that onRetainNonConfigurationInstance returned before a
				// configuration change.
				ue = (UserEntity) data;
				changeView(false);
			}
		}
	}

	/**
	 * Fills the screen from ue and wires every button. isFirst is true after a network load, which
	 * turns the follow and block slots into spinners for other users' profiles; the relationship
	 * load replaces them. On a restore, those slots are left as the layout gives them. Listeners
	 * are set again on each call.
	 */
	private void changeView(final boolean isFirst) {
		TextView textUserName = (TextView) findViewById(R.id.profl_TxtUserName);
		textUserName.setText("@" + ue.screen_name);

		TextView textUserId = (TextView) findViewById(R.id.profl_TxtUserId);
		textUserId.setText(ue.name);

		TextView textUserAddress = (TextView) findViewById(R.id.profl_TxtUserAddress);
		textUserAddress.setText(ue.location);

		TextView textTopCntTimeline = (TextView) findViewById(R.id.profl_TxtTopCntTimeline);
		textTopCntTimeline.setText(String.valueOf(ue.statuses_count));

		TextView textTopCntFollow = (TextView) findViewById(R.id.profl_TxtTopCntFollow);
		textTopCntFollow.setText(String.valueOf(ue.friends_count));

		TextView textTopCntFollower = (TextView) findViewById(R.id.profl_TxtTopCntFollower);
		textTopCntFollower.setText(String.valueOf(ue.followers_count));

		//ログインしているユーザＩＤとプロフ画面のユーザＩＤが同じ
		//自分のユーザ情報が異なった場合の更新処理
		if(this.userId == ue.id.longValue() && !Soicha.self.account.loginname.equals(ue.screen_name)){
			try {
				Soicha.self.account.loginname = ue.screen_name;
				Account.saveData(Soicha.self.account, getApplicationContext());
			} catch (Exception e) {
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.profl_TxtDescription);
		// The description is turned into HTML by ConvertTweetMessage, using the account's
		// mobilizer setting, and then parsed back into styled text.
		String msg = ConvertTweetMessage.toHtml(ue.description, new SoichaConfig().getMobilizer(userId));
		descriptionView.setText(Html.fromHtml(msg));

		Log.d("Soicha","toHtml[" + Html.fromHtml(msg) + "]");

		// The spans are added to a copy of the displayed text. Both matchers run over that same
		// text, so their offsets line up with the copy.
		SpannableString spannable = new SpannableString(descriptionView.getText());
		// userName 処理
		final Matcher userPatternMatcher = SoichaUtil.replyPattern.matcher(descriptionView.getText());
		// A reply match may begin with characters before '@', and the inner loop moves the span
		// start onto the '@'. For example, a match " @abc" at offset 10 gives blankCount 1. The
		// span then covers offsets 11 to 15, and the name passed on is "abc", since \W removes the
		// space and '@'.
		while (userPatternMatcher.find()) {
			int blankCount = 0;
			while (descriptionView.getText().length() > userPatternMatcher.start() + blankCount
					&& descriptionView.getText().charAt(userPatternMatcher.start() + blankCount) != '@') {
				blankCount++;
			}
			spannable.setSpan(new UserClickableSpan(ProfileDetailActivity.this, userPatternMatcher.group().replaceAll("\\W", ""), descriptionView),
					userPatternMatcher.start() + blankCount, userPatternMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// hashTag処理
		final Matcher hashtagPatternMatcher = SoichaUtil.hashtagPattern.matcher(descriptionView.getText());
		// Same adjustment as for replies, with '#' as the anchor. The tag is rebuilt as "#" plus
		// the word characters, so " #tag" becomes "#tag".
		while (hashtagPatternMatcher.find()) {
			int blankCount = 0;
			while (descriptionView.getText().length() > hashtagPatternMatcher.start() + blankCount
					&& descriptionView.getText().charAt(hashtagPatternMatcher.start() + blankCount) != '#') {
				blankCount++;
			}
			spannable.setSpan(new HashTagClickableSpan(ProfileDetailActivity.this, "#" + hashtagPatternMatcher.group().replaceAll("\\W", ""), descriptionView),
					hashtagPatternMatcher.start() + blankCount, hashtagPatternMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		descriptionView.setText(spannable);
		// Without LinkMovementMethod, the clickable spans would not receive taps.
		descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

		// Users without a URL get an empty label and no click listener. The listener reads the
		// label at click time rather than capturing url.
		String url = "";
		TextView textUserUrl = (TextView) findViewById(R.id.profl_TxtUserUrl);
		if (ue.url != null) {
			url = ue.url.toString();

			textUserUrl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					TextView textUserUrl = (TextView) findViewById(R.id.profl_TxtUserUrl);
					Intent browseTag = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), textUserUrl.getText().toString());
					startActivity(browseTag);
				}
			});
		}
		textUserUrl.setText(url);

		ImageView imgUserImage = (ImageView) findViewById(R.id.profl_ImgUserImage);

		Avatar.getInstance().setBitmap(ue.id.longValue(), imgUserImage);

		imgUserImage.setOnClickListener(new View.OnClickListener() {

			// Deletes any saved full-size copy so the viewer loads it again. The full-size address
			// is built by removing "_normal" just before the extension: ".../abc_normal.png"
			// becomes ".../abc.png". An address without that suffix passes through unchanged.
			public void onClick(View arg0) {
				// フルサイズ画像ファイルがあれば、削除する。
				Image.deleteFile("fullsize_" + ue.id + ".png");

				Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);
				final String fullImageUrl = UrlNormalizer.encode(ue.profile_image_url.toString()).replaceFirst("_normal(\\.\\w+)$", "$1");
				intent.putExtra("image_url_key", fullImageUrl);
				intent.putExtra("original_url_key", fullImageUrl);
				intent.putExtra("file_name_key", ue.id + ".png");
				startActivity(intent);
			}
		});

		// This slot has three cases. On the own profile it opens the retweets-of-me timeline. On
		// another user's first display it shows a spinner until changeViewRelationship sets follow
		// or unfollow. On a restore it is left as is.
		View proflFollowing= findViewById(R.id.profl_Following);
		TextView txttopmsgfollowing = (TextView) findViewById(R.id.profl_TxtTopMsgFollowing);
		txttopmsgfollowing.setVisibility(View.VISIBLE);
		ImageView imgfollowing = (ImageView) findViewById(R.id.profl_ImgFollowing);
		ProgressBar prgfollowing = (ProgressBar) findViewById(R.id.profl_ImgFollowing_waitbar);
		TextView txtbuttommsgfollowing = (TextView) findViewById(R.id.profl_TxtButtomMsgFollowing);
		if (userId == ue.id.longValue()) {
			// 自分の画面のときに対応
			txttopmsgfollowing.setText(null);
			txttopmsgfollowing.setVisibility(View.GONE);
			txtbuttommsgfollowing.setText(getText(R.string.profl_title_retweet_timeline));
			imgfollowing.setImageResource(R.drawable.ofclrt);
			imgfollowing.setVisibility(View.VISIBLE);
			prgfollowing.setVisibility(View.GONE);
			proflFollowing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0){
					retweetTimeline(TimelineFactory.TYPE_RETWEETS_OF_ME);
				}
			});
			ChangeBackgroundListener.setTouchListenerCustom(proflFollowing,
					R.drawable.profl_background_button,
					R.drawable.profl_background_button_tap);
		} else if(isFirst){
			// 初回表示時はとりあえず読込み中表示にしておく。
			txttopmsgfollowing.setText(null);
			txtbuttommsgfollowing.setText(null);
			imgfollowing.setVisibility(View.GONE);
			prgfollowing.setVisibility(View.VISIBLE);
		}


		//プロフィールの表示画像のリンクボタン
		View proflTimeline = findViewById(R.id.profl_Timeline);
		// The buttons from here on are the same for any profile. Each gets a click action and the
		// pressed-background touch effect.
		TextView textTitleTimeline = (TextView) findViewById(R.id.profl_TxtTitleTimeline);
		textTitleTimeline.setText(R.string.profl_title_timeline);
		ImageView imgTimeline = (ImageView) findViewById(R.id.profl_ImgTimeline);
		imgTimeline.setImageResource(R.drawable.timeline);

		proflTimeline.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				userTimeline();
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflTimeline,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflFollow = findViewById(R.id.profl_Follow);
		TextView textTitlefollow = (TextView) findViewById(R.id.profl_TxtTitle_follow);
		textTitlefollow.setText(R.string.profl_title_follow);
		ImageView imgFollow = (ImageView) findViewById(R.id.profl_ImgFollow);
		imgFollow.setImageResource(R.drawable.followlist);

		proflFollow.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// dispMode 1 comes from this follow-list button, and 2 comes from the follower
				// button below.
				moveFollowFollowerActivity(1);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflFollow,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflFollower = findViewById(R.id.profl_Follower);
		TextView textTitleFollower = (TextView) findViewById(R.id.profl_TxtTitleFollower);
		textTitleFollower.setText(R.string.profl_title_follower);
		ImageView imgFollower = (ImageView) findViewById(R.id.profl_ImgFollower);
		imgFollower.setImageResource(R.drawable.followerlist);

		proflFollower.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveFollowFollowerActivity(2);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflFollower,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflAddList = findViewById(R.id.profl_AddList);
		TextView textTitleAddList = (TextView) findViewById(R.id.profl_TxtTitleAddlist);
		textTitleAddList.setText(R.string.profl_title_addlist);
		ImageView imgAddList = (ImageView) findViewById(R.id.profl_ImgAddList);
		imgAddList.setImageResource(R.drawable.addlist);

		proflAddList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Screen mode 1 is used by this add-to-list button, and 2 by the lists button
				// further down.
				moveListSelectActivity(1);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflAddList,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflTweet = findViewById(R.id.profl_Tweet);
		TextView textTitleTweet = (TextView) findViewById(R.id.profl_TxtTitleTweet);
		textTitleTweet.setText(R.string.profl_title_tweet);
		ImageView imgTweet = (ImageView) findViewById(R.id.profl_ImgTweet);
		imgTweet.setImageResource(R.drawable.sendtweet);

		proflTweet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						PostTweetActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The tweet is prefilled with "@name ", and its length is passed as
				// tweet_selection_key. For "@abc " that value is 5, just past the space.
				final String tweetSentence = "@" + ue.screen_name + " ";

				final StatusUpdate su = new StatusUpdate(tweetSentence);
				i.putExtra("tweet",su);
				i.putExtra("tweet_selection_key", tweetSentence.length());
				startActivityForResult(i,POST_TWEET);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflTweet,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflMessage = findViewById(R.id.profl_Message);
		TextView textTitleMessage = (TextView) findViewById(R.id.profl_TxtTitleMessage);
		textTitleMessage.setText(R.string.profl_title_message);
		ImageView imgMessage = (ImageView) findViewById(R.id.profl_ImgMessage);
		imgMessage.setImageResource(R.drawable.dm);

		proflMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), PostDirectMessageActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("loginname",ue.screen_name);
				i.putExtra("userid",ue.id);
				startActivityForResult(i,POST_DM);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflMessage,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflFavorites = findViewById(R.id.profl_Favorites);
		TextView textTitleFavorites = (TextView) findViewById(R.id.profl_TxtTitleFavorites);
		textTitleFavorites.setText(R.string.profl_title_favorites);
		ImageView imgFavorites = (ImageView) findViewById(R.id.profl_ImgFavorites);
		imgFavorites.setImageResource(R.drawable.fav);

		proflFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveFavoritesActivity();
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflFavorites,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflLists = findViewById(R.id.profl_Lists);
		TextView textTitleList = (TextView) findViewById(R.id.profl_TxtTitleList);
		textTitleList.setText(R.string.profl_title_lists);
		ImageView imgLists = (ImageView) findViewById(R.id.profl_ImgLists);
		imgLists.setImageResource(R.drawable.list);

		proflLists.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveListSelectActivity(2);
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflLists,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflRelatedTweet = findViewById(R.id.profl_RelatedTweet);
		TextView textTitleRelatedTweet = (TextView) findViewById(R.id.profl_TxtTitleRelatedtweet);
		textTitleRelatedTweet.setText(R.string.profl_title_relatedtweet);
		ImageView imgRelatedTweet = (ImageView) findViewById(R.id.profl_ImgRelatedTweet);
		imgRelatedTweet.setImageResource(R.drawable.searchmention);

		proflRelatedTweet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveRelatedtweet();
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(proflRelatedTweet,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		View proflBlockEdit= findViewById(R.id.profl_Block_Edit);
		ImageView imgblock_edit = (ImageView) findViewById(R.id.profl_ImgBlock_Edit);
		TextView txtbuttomblock_edit = (TextView) findViewById(R.id.profl_TxtButtomBlock_Edit);
		ProgressBar prgblock_edit = (ProgressBar) findViewById(R.id.profl_ImgBlock_Edit_waitbar);
		// This slot opens profile editing on the own profile. For other users it is a spinner on
		// first display and is later set to block or unblock by changeViewRelationship.
		if (userId == ue.id.longValue()) {
			// 自分の画面のときに対応
			txtbuttomblock_edit.setText(getApplicationContext().getText(R.string.profl_title_edit));
			imgblock_edit.setImageResource(R.drawable.edit);
			prgblock_edit.setVisibility(View.GONE);
			proflBlockEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveProfileEdit();
				}
			});

			ChangeBackgroundListener.setTouchListenerCustom(proflBlockEdit,
					R.drawable.profl_background_button,
					R.drawable.profl_background_button_tap);
		} else if(isFirst){
			// 初回表示時はとりあえず読込み中表示にしておく。
			txtbuttomblock_edit.setText(null);
			imgblock_edit.setVisibility(View.GONE);
			prgblock_edit.setVisibility(View.VISIBLE);
		}

		// Relationship data is only fetched for other users. The own profile has already wired
		// both slots above.
		if (userId != ue.id.longValue()) {
			loadRelationshipProcess();
		}
	}



	/**
	 * Fetches how the logged-in account and the shown user relate, on a worker thread, using the
	 * same handler pattern as loadProcess. A failure here also closes the whole screen.
	 */
	private void loadRelationshipProcess() {
		if (Soicha.self.account == null) {
			finish();
		} else {
			new Thread(new Runnable() {
				int errorMessageId = 0;
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							if (errorMessageId != 0) {
								Toast.makeText(getApplicationContext(),
										errorMessageId, Toast.LENGTH_LONG)
										.show();
								finish();
							} else {
								changeViewRelationship();
							}
						}
					}
				};

				@Override
				public void run() {
					try {
						// relation is assigned before the success message is sent, so
						// changeViewRelationship reads the new value.
						relation = Soicha.self.account.twitter
								.showFriendship(userId, ue.id.longValue());
					} catch (TwitterException e) {
						errorMessageId = R.string.profl_get_relationship_error;
						handler.sendEmptyMessage(0);
						return;
					}

					handler.sendEmptyMessage(0);
				}

			}).start();
		}
	}

	/**
	 * The heart mark is set only when both users follow each other, and cleared otherwise. The
	 * following slot shows unfollow when the account already follows this user, and follow when it
	 * does not. Both block states use the same icon and differ only in label and in which
	 * confirmation dialog opens.
	 */
	private void changeViewRelationship() {
		if (relation.isSourceFollowingTarget() && relation.isSourceFollowedByTarget()) {
			ImageView imgHeartMark = (ImageView) findViewById(R.id.profl_ImgHeartMark);
			imgHeartMark.setImageResource(R.drawable.heartmark);
		}else{
			ImageView imgheartmark = (ImageView) findViewById(R.id.profl_ImgHeartMark);
			imgheartmark.setImageBitmap(null);
		}
		// フォローに関するボタンの対応
		View proflFollowing = findViewById(R.id.profl_Following);
		TextView txttopmsgfollowing = (TextView) findViewById(R.id.profl_TxtTopMsgFollowing);
		ImageView imgfollowing = (ImageView) findViewById(R.id.profl_ImgFollowing);
		TextView txtbuttommsgfollowing = (TextView) findViewById(R.id.profl_TxtButtomMsgFollowing);
		imgfollowing.setVisibility(View.VISIBLE);
		ProgressBar prgfollowing = (ProgressBar) findViewById(R.id.profl_ImgFollowing_waitbar);
		prgfollowing.setVisibility(View.GONE);
		if (relation.isSourceFollowingTarget()) {
			// フォローしているとき
			txttopmsgfollowing.setText(getApplicationContext().getText(R.string.profl_title_following));
			txtbuttommsgfollowing.setText(getApplicationContext().getText(R.string.profl_title_dontfollow));
			imgfollowing.setImageResource(R.drawable.unfollow);
			proflFollowing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(CONFIRM_UNFOLLOW);
				}
			});
		} else {
			// フォローしていないとき
			txttopmsgfollowing.setText(null);
			txtbuttommsgfollowing.setText(getApplicationContext().getText(R.string.profl_title_dofollow));
			imgfollowing.setImageResource(R.drawable.follow);
			proflFollowing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(CONFIRM_FOLLOW);
				}
			});
		}
		ChangeBackgroundListener.setTouchListenerCustom(proflFollowing,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

		// ブロックに関するボタンの対応
		View proflBlockEdit= findViewById(R.id.profl_Block_Edit);
		ImageView imgblock_edit = (ImageView) findViewById(R.id.profl_ImgBlock_Edit);
		TextView txtbuttomblock_edit = (TextView) findViewById(R.id.profl_TxtButtomBlock_Edit);
		imgblock_edit.setVisibility(View.VISIBLE);
		ProgressBar prgblock_edit = (ProgressBar) findViewById(R.id.profl_ImgBlock_Edit_waitbar);
		prgblock_edit.setVisibility(View.GONE);
		if (relation.isSourceBlockingTarget()) {
			// ブロックしているとき
			txtbuttomblock_edit.setText(getApplicationContext().getText(R.string.profl_title_dontblock));
			imgblock_edit.setImageResource(R.drawable.block);
			proflBlockEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(CONFIRM_UNBLOCK);
				}
			});
		} else {
			// ブロックしていないとき
			imgblock_edit.setImageResource(R.drawable.block);
			txtbuttomblock_edit.setText(getApplicationContext().getText(R.string.profl_title_doblock));
			proflBlockEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(CONFIRM_BLOCK);
				}
			});
		}
		ChangeBackgroundListener.setTouchListenerCustom(proflBlockEdit,
				R.drawable.profl_background_button,
				R.drawable.profl_background_button_tap);

	}

	/**
	 * type is forwarded as dispMode, along with the shown user's id.
	 */
	private void moveFollowFollowerActivity(int type) {
		Intent intent = new Intent(getApplication(), FollowFollowerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("dispMode", type);
		intent.putExtra("userId", ue.id);
		startActivityForResult(intent, FOLLOW_FOLLOWER);
	}
	/**
	 * Opens the editor for the logged-in user. It is only wired on the own profile.
	 */
	private void moveProfileEdit() {
		Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, PROFILE_DETAIL);
	}

	/**
	 * screenMode is forwarded as lstsv_screen_mode, together with the user's id and screen name.
	 */
	private void moveListSelectActivity(int screenMode) {
		Intent intent = new Intent(getApplication(), ListSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("lstsv_screen_mode", screenMode);
		intent.putExtra("lstsv_user_id", ue.id);
		intent.putExtra("lstsv_screen_name", ue.screen_name);
		startActivityForResult(intent, LIST);
	}

	private void moveRelatedtweet() {
		Intent intent = new Intent(getApplication(), SearchMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extras_search_word_key","@" + ue.screen_name);
		startActivityForResult(intent, SEARCH);

	}

	/**
	 * Passes the whole UserEntity as the userEntity extra.
	 */
	private void moveFavoritesActivity() {
		Intent i = new Intent(getApplicationContext(), FavoritesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("userEntity", ue);
		startActivityForResult(i,FAVORITE);
	}

	/**
	 * This extra carries a one-element list under userEntity, not the bare entity that the
	 * favorites screen gets.
	 */
	private void userTimeline() {
		ArrayList<UserEntity> userEntityList = new ArrayList<UserEntity>();
		userEntityList.add(ue);
		Intent i = new Intent(getApplicationContext(),
				UserTimelineActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("userEntity", userEntityList);
		startActivityForResult(i,USER_TIMELINE);
	}

	/**
	 * Only called with TimelineFactory.TYPE_RETWEETS_OF_ME, from the own-profile following slot.
	 */
	private void retweetTimeline(int retweetType) {
		Intent i = new Intent(getApplicationContext(),
				ReTweetTimelineActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("retweetType", retweetType);
		startActivityForResult(i,RETWEET_TIMELINE);
	}

	/**
	 * Runs after the follow confirmation. The worker sends one message whether or not the call
	 * failed. On failure, the handler shows a toast and keeps the screen. On success, it picks a
	 * toast by whether the account is protected, then reloads by id, which refreshes counts and
	 * the relationship.
	 */
	private void followProcess() {
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_FOLLOW);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_FOLLOW);
							if (errorMessageId != 0) {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												errorMessageId),
										Toast.LENGTH_LONG).show();
							} else {
								if(ue.protected_soicha){
									// 非公開アカウント
									// フォロー申請を行った旨のトーストを表示する。
									Toast.makeText(
											getApplicationContext(),
											getApplication().getString(
													R.string.profl_toast_follow_protect_success),
											Toast.LENGTH_LONG).show();
								}else{
									// 公開アカウント
									Toast.makeText(
											getApplicationContext(),
											getApplication().getString(
													R.string.profl_toast_follow_success),
											Toast.LENGTH_LONG).show();
								}
								// The reload passes a null screen name because a non-zero id is
								// always used for lookup.
								loadProcess(ue.id, null);
							}
						}
					}
				};

				public void run() {
					try {
						Soicha.self.account.twitter.createFriendship(ue.id
								.longValue());
					} catch (TwitterException e) {
						errorMessageId = R.string.profl_toast_follow_error;
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * Same flow as followProcess for unfollowing, with one success toast.
	 */
	private void unfollowProcess() {
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_UNFOLLOW);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_UNFOLLOW);
							if (errorMessageId != 0) {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												errorMessageId),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												R.string.profl_toast_unfollow_success),
										Toast.LENGTH_LONG).show();
								loadProcess(ue.id, null);
							}
						}
					}
				};

				public void run() {
					try {
						Soicha.self.account.twitter
								.destroyFriendship(ue.id.longValue());
					} catch (TwitterException e) {
						errorMessageId = R.string.profl_toast_unfollow_error;
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * Same flow as followProcess for blocking. Success reloads, which refreshes the block slot's
	 * label and dialog.
	 */
	private void blockProcess() {
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_BLOCK);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_BLOCK);
							if (errorMessageId != 0) {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												errorMessageId),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												R.string.profl_toast_block_success),
										Toast.LENGTH_LONG).show();
								loadProcess(ue.id, null);
							}
						}
					}
				};

				public void run() {
					try {
						Soicha.self.account.twitter.createBlock(ue.id
								.longValue());
					} catch (TwitterException e) {
						errorMessageId = R.string.profl_toast_block_error;
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * Same flow as followProcess for removing a block.
	 */
	private void unblockProcess() {
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_UNBLOCK);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_UNBLOCK);
							if (errorMessageId != 0) {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												errorMessageId),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												R.string.profl_toast_unblock_success),
										Toast.LENGTH_LONG).show();
								loadProcess(ue.id, null);
							}
						}
					}
				};

				public void run() {
					try {
						Soicha.self.account.twitter.destroyBlock(ue.id
								.longValue());
					} catch (TwitterException e) {
						errorMessageId = R.string.profl_toast_unblock_error;
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	// viewを取得して変数に保持する処理
	@Override
	public void setContentView(int layoutResID) {
		// With a null parent, the layout root's layout_ attributes are not applied. The inflated
		// view is passed to the View overload so its root gets recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(ProfileDetailActivity.this).inflate(layoutResID,null );
		this.setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The cast requires the root to be a ViewGroup; any other view throws ClassCastException.
		m_contentView = (ViewGroup)view;
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view,params);
		m_contentView = (ViewGroup)view;
	}

	@Override
    protected void onDestroy() {
		// Releases the drawables of the whole recorded tree after the framework has torn down,
		// drops the reference, then asks for a collection.
		super.onDestroy();
		// 画像リサイクル処理
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView=null;
		System.gc();
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		// ue may still be null here if the first load has not finished. The next instance then
		// sees no retained data and loads again.
		UserEntity saveEntity = ue;
		return saveEntity;
	}
}
