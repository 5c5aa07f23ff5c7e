/*
 * Shows one tweet, search result or direct message and offers actions on it: replies, retweets,
 * DM, delete, favorite, conversation, profile, user timeline, sharing, Evernote clipping, word
 * search and muting. onCreate takes the element from the "entity" extra, restores the app-wide
 * account if it is missing, and hands a TimelineElement to initProcess. initProcess fills the
 * views, turns links, @names and #tags in the message into clickable spans, and wires each button,
 * disabling several when isDirectMessageFlg is set. Network actions run on a new thread and report
 * back through a Handler created on the UI thread, which removes the matching progress dialog and
 * then updates shared timelines, shows a toast or finishes. Fields such as telement, screen_name
 * and messageid are set in initProcess and read by every later action, so initProcess must finish
 * before any button handler runs.
 */
package jp.co.welrofen.android.soicha.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.HashTagClickableSpan;
import jp.co.welrofen.android.soicha.ImageClickableSpan;
import jp.co.welrofen.android.soicha.ImageUrl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.TimelineImpl;
import jp.co.welrofen.android.soicha.URLClickableSpan;
import jp.co.welrofen.android.soicha.UserClickableSpan;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.SearchlineElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DirectMessageDao;
import jp.co.welrofen.android.soicha.db.StatusDao;
import jp.co.welrofen.android.soicha.db.StatusEntity;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.soicha.util.UrlExpandUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;
import jp.co.welrofen.android.util.ConvertTweetMessage;
import jp.co.welrofen.android.util.EvernoteUtil;
import jp.co.welrofen.android.util.ExTextView;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * The API level 11 target is paired with runtime checks against Build.VERSION_CODES.HONEYCOMB, so
 * pre-Honeycomb devices take separate selection-clearing paths in the handlers below.
 */
@TargetApi(11)
public class TweetDetailActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not branch on them and
	 * instead looks at the "multi_reply_mode_flg_key" extra of the returned intent.
	 */
	public static final int POST_TWEET = 1000;
	public static final int POST_DM = 1001;
	public static final int SEARCH = 1002;
	public static final int PROFILE_DETAIL = 1003;
	public static final int SPEAK_TIMELINE = 1004;
	public static final int USER_TIMELINE = 1005;
	/**
	 * Static, so its value is shared by every instance of this activity. initProcess sets it from
	 * the current timeline type, onSaveInstanceState stores it and onCreate restores it; when
	 * Soicha.self.currentTimeline is null the restored or earlier value is kept.
	 */
	private static boolean isDirectMessageFlg;
	/**
	 * Root view recorded by the setContentView overrides, so onDestroy can walk it and release
	 * drawables.
	 */
	private ViewGroup m_contentView = null;

	public EditText edtInput;

	/* プログレスダイアログ */
	private final int PROGRESS_LOADMESSAGE = 1;
	/**
	 * Dialog ids from 1 to 18 are the keys for showDialog, onCreateDialog and removeDialog; each
	 * must stay distinct because onCreateDialog picks the dialog by value and the activity caches
	 * the built dialog under the same id until removeDialog drops it.
	 */
	private final int PROGRESS_EVERNOTE_CLIP = 2;
	/* Evernoteクリップダイアログ */
	private final int EVERNOTE_CLIP_DIALOG = 3;
	/* Evernoteクリップ成功ダイアログ */
	private final int SUCCESS_EVERNOTE_CLIP = 4;
	/* 検索結果からの表示か */
	boolean searchElementFlg = false;

	/* 検索文字エラーダイアログ */
	private final int ERROR_SEARCHWORD = 5;
	/* つぶやき削除の確認ダイアログ */
	private final int CONFIRM_DESTROY = 6;

	/**
	 * Progress shown while userTimeline looks up one or more users over the network.
	 */
	private final int PROGRESS_GET_USER = 7;

	/**
	 * Progress shown while destroyTweet deletes a status, retweet or direct message.
	 */
	private final int PROGRESS_DESTROY_TWEET = 8;

	// お気に入り解除対応
	private final int PROGRESS_DESTROY_FAVORITE = 9;

	// お気に入り登録対応
	private final int PROGRESS_CREATE_FAVORITE = 10;

	// 引用リプライ選択ダイアログ対応
	private final int SELECT_REPLY_FORMAT = 11;
	// 引用リプライ(リプライ全員)選択ダイアログ対応
	private final int SELECT_REPLY_ALL_FORMAT = 12;

	/* 公式RTの確認ダイアログ */
	private final int CONFIRM_OFFICIAL_RT = 13;

	/* プログレスダイアログ(公式RT) */
	private final int PROGRESS_OFFICIAL_RT = 14;

	/**
	 * Progress shown while urlLinkExtendMethod expands a shortened link on a worker thread.
	 */
	private final int PROGRESS_EXPANDURL = 15;
	/**
	 * Account chooser opened from the neutral button of the official RT confirmation, which exists
	 * only when more than one account is stored.
	 */
	private final int SELECT_OFFICIAL_RT_ACCOUNT = 16;
	/**
	 * Confirmation used when the viewer retweeted the status rather than wrote it; it also ends in
	 * destroyTweet.
	 */
	private final int CONFIRM_DESTROY_RT = 17;

	/* つぶやき選択文字検索ダイアログ */
	private final int SELECT_WORD_SEARCH = 18;

	/* ボタン有効時の透過値 */
	private final int ENABLE_ALPHA_VALUE = 255;

	/* ボタン無効時の透過値 */
	private final int DISABLE_ALPHA_VALUE = 100;

	/* スクリーンネーム */
	private String screen_name = "";

	/* メッセージID */
	private String messageid = "";
	/* クライアント名 */
	private String client_name = "";
	/**
	 * Set in onCreate before init runs; initProcess reads the author's icon from it by user id.
	 */
	private Avatar avatar;

	// ユーザID
	long userId = Soicha.self.account != null ? Soicha.self.account.userid : 0L;
	// ログイン名
	String loginname = Soicha.self.account != null ? Soicha.self.account.loginname : "";

	/* Evernoteの選択ノートブック名 */
	private String dialogSelectNotebook;

	/**
	 * Notebook and tag passed to EvernoteUtil by clipEvernote's worker thread; the clip dialog
	 * fills them from its fields, and both are set to null when the dialog is skipped.
	 */
	private String dialogSelectTag;

	/* 二重に開く事を防止する */
	private boolean execIntentFlg = false;

	/**
	 * Lets one launch through this overload per resume: the first call sets execIntentFlg, later
	 * calls are dropped, and onResume clears the flag when this activity comes back to the front.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A quick double tap on a button therefore opens a single child screen instead of two
		// stacked copies.
		if (execIntentFlg == false) {
			execIntentFlg = true;
			super.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Finishes with RESULT_OK when there is no extras bundle, no "entity" extra, an entity of an
	 * unknown type, or no account can be restored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the override below, which inflates the layout and records its root in
		// m_contentView.
		setContentView(R.layout.tweetdetail);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			setResult(RESULT_OK);
			finish();
		} else {
			Object obj = bundle.get("entity");
			if (obj == null) {
				setResult(RESULT_OK);
				finish();
			} else {
				/* アカウントが無い場合は復帰させる */
				if (Soicha.self.account == null) {
					// The "userinfo" preferences hold the id of the last selected account; the
					// default 0 selects nothing unless an account has that id.
					SharedPreferences preferences = Soicha.self.getSharedPreferences(
							"userinfo", Activity.MODE_PRIVATE);
					long userID = preferences.getLong("userid", 0);
					ArrayList<AccountEntity> dbLst = new AccountDao(getApplicationContext())
							.getAllAccount();
					try {
						ArrayList<Account> accounts = Account.loadData(dbLst);
						/* インスタンスにユーザを登録 */
						Soicha.setAccounts(accounts);
						// Index follows the list order so selectAccount receives the position of
						// the matching account; if several match, the last one stays selected.
						int accountIndex = 0;
						for (Account account : accounts) {
							if (userID == account.userid) {
								Soicha.selectAccount(accountIndex);
							}
							accountIndex++;
						}
					} catch (Exception e) {
						// 例外は実装上で対応できないので捨てる
					}

					// Runs whether or not loading accounts threw; the null check below decides
					// whether the screen can continue.
					Soicha.initCacheAndBitmap(getCacheDir(), getResources());
					Soicha.initSound(getApplicationContext());

					UserInfo.getInstance().addResumeUserInfo(getApplicationContext(), null);
					Soicha.loadAdView(
							(LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE),
							TweetDetailActivity.this);

					// Account loading failed or no stored account matched the saved id, so there
					// is nothing to act as.
					if (Soicha.self.account == null) {
						setResult(RESULT_OK);
						finish();
						return;
					}
					// The field initializers for userId and loginname ran while the account was
					// null and left 0 and ""; they are refreshed from the restored account here.
					userId = Soicha.self.account.userid;
					loginname = Soicha.self.account.loginname;
				}

				// Restores the DM flag saved by onSaveInstanceState; initProcess overwrites it
				// again when a current timeline exists.
				if (savedInstanceState != null) {
					isDirectMessageFlg = savedInstanceState.getBoolean("DIRECT_MESSAGE_FLG");
				}

				/* アバターの有効化 */
				avatar = Avatar.getInstance();
				// Timeline entries already carry user id, favorite state and reply target, so they
				// are shown as they are.
				if (obj instanceof TimelineElement) {
					TimelineElement el = (TimelineElement) obj;
					// 処理実行
					init(el);
				} else if (obj instanceof SearchlineElement) {
					// A search hit is copied into a TimelineElement with user id 0, not favorited
					// and no reply target, and its login name is used as both screen name and
					// display name.
					SearchlineElement searchElement = (SearchlineElement) obj;
					TimelineElement el = new TimelineElement();
					el.messageid = searchElement.messageid;
					el.userid = 0L;
					el.message = searchElement.message;
					el.source = searchElement.source;
					el.date = searchElement.date;
					el.favorited = false;
					el.in_reply_to_status_id = 0L;
					el.screenName = searchElement.loginname;
					el.name = searchElement.loginname;
					// searchElementFlg makes profile and timeline lookups go by screen name
					// instead of the zero user id, and keeps the conversation button enabled.
					searchElementFlg = true;

					// 処理実行
					init(el);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * つぶやき詳細表示のアクティビティから共通処理を行う。
	 *
	 * @param el つぶやき詳細
	 */
	private void init(TimelineElement el) {
		// Kept as a single entry point so both entity types in onCreate reach the same setup path.
		initProcess(el);
	}



	/**
	 * Builds the whole screen from el: header, message with clickable spans, date and client
	 * lines, then the handlers and enabled or disabled look of each action button.
	 */
	@SuppressWarnings("deprecation")
	private void initProcess(final TimelineElement el) {
		// The mobilizer is a per-user prefix that ConvertTweetMessage puts in front of links; it
		// is stripped again below before links are compared with image URLs.
		SoichaConfig config = new SoichaConfig();
		String mobilizer = config.getMobilizer(userId);

		// タイムライン種類判定
		if (Soicha.self.currentTimeline != null) {
			// Direct message timelines disable reply, reply-all, RT, favorite and official RT
			// further down.
			int type = Soicha.self.currentTimeline.type;
			// DMであれば
			if (type == TimelineFactory.TYPE_DIRECT) {
				isDirectMessageFlg = true;
			} else {
				isDirectMessageFlg = false;
			}
		}

		screen_name = el.screenName;

		if (el.source != null) {
			// Strips HTML tags from the client source, so an anchor-wrapped client name becomes
			// just its text; client_name is what the client mute option passes on.
			client_name = el.source.replaceAll("<[^<>]+>", "");
		}

		((TextView) findViewById(R.id.TxtUserName)).setText("@" + screen_name);

		((TextView) findViewById(R.id.TxtUserId)).setText(el.name);

		// For search results the user id is 0, so the bitmap returned is whatever the avatar cache
		// holds for that id.
		Bitmap tmpBitmap = avatar.getBitmap(el.userid);

		((ImageView) findViewById(R.id.TDElementUserIcon)).setImageBitmap(tmpBitmap);

		// Html.fromHtml turns the converted message into styled text whose links are URLSpans;
		// those spans are replaced below.
		String msg = ConvertTweetMessage.toHtml(el.message, mobilizer);
		TextView messageview = (TextView) findViewById(R.id.TxtDetailMessage);
		messageview.setText(Html.fromHtml(msg));
		// Logs the rendered text under the "Soicha" tag for debugging.
		Log.d("Soicha", "toHtml[" + Html.fromHtml(msg) + "]");

		// A SpannableString copy lets spans be removed and added freely; it is put back into the
		// view once all spans are set.
		SpannableString spannable = new SpannableString(messageview.getText());

		// 画像URLの一覧を取得
		ArrayList<ImageUrl> imageList = Image.createImageUrlList(el.message, null);
		// Image URLs already attached to the element take precedence over those parsed out of the
		// message text.
		if (el.imageUrlList != null && el.imageUrlList.size() > 0) {
			imageList = el.imageUrlList;
		}

		// Every link produced by fromHtml; each one ends up as an image span, a URLClickableSpan,
		// or stays a plain URLSpan.
		URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);

		// URL展開機能も内蔵ブラウザもOFFなら、URLのリンクはそのまま
		boolean urlExpandFlg = config.getURLExpand(userId);
		// When both URL expansion and the built-in browser are off, non-image links keep their
		// default URLSpan behavior.
		boolean includeBrowserFlg = config.getIncludeBrowser(userId);

		for (URLSpan s : urlSpans) {
			String url = s.getURL();
			// Removes every occurrence of the mobilizer string so the link can match
			// ImageUrl.originalURL, which is taken from the raw message.
			String noMobilizerUrl = url;
			if (SoichaUtil.isNotEmpty(mobilizer)) {
				noMobilizerUrl = noMobilizerUrl.replace(mobilizer, "");
			}

			// Bounds are read before removeSpan, because a removed span no longer has a start or
			// end in the text.
			int start = spannable.getSpanStart(s);
			int end = spannable.getSpanEnd(s);
			boolean imageFlg = false;
			// A link matching an image URL gets an ImageClickableSpan unless it points to YouTube,
			// so video links stay ordinary links.
			for (ImageUrl imageUrl : imageList) {
				if (imageUrl.originalURL.equals(noMobilizerUrl)
						&& imageUrl.originalURL.indexOf("youtube") < 0
						&& imageUrl.originalURL.indexOf("youtu.be") < 0) {
					spannable.removeSpan(s);
					spannable.setSpan(new ImageClickableSpan(this, imageUrl, el, messageview),
							start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					imageFlg = true;
					break;
				}
				// Any link containing pic.twitter.com is given an image span bound to the entry
				// under test, which is the first entry of imageList because the loop breaks at
				// once; with an empty list no image span is set.
				if (noMobilizerUrl.indexOf("pic.twitter.com") >= 0) {
					spannable.removeSpan(s);
					spannable.setSpan(new ImageClickableSpan(this, imageUrl, el, messageview),
							start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					imageFlg = true;
					break;
				}
			}
			// Non-image links get a URLClickableSpan carrying both settings, so a tap can expand
			// the URL or open it in the built-in browser as configured.
			if (!imageFlg && (urlExpandFlg || includeBrowserFlg)) {		//URL展開を行う方法を選択した場合
				spannable.removeSpan(s);
				spannable.setSpan(new URLClickableSpan(this, url, messageview, urlExpandFlg, includeBrowserFlg), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// ユーザ設定
		Matcher userPatternMatcher = SoichaUtil.replyPattern.matcher(messageview.getText());
		// replyPattern matches may start before the '@' character; the inner loop counts those
		// leading characters so the span starts at '@'. For a match " @abc" starting at 5,
		// blankCount becomes 1 and the span covers 6 to the match end.
		while (userPatternMatcher.find()) {
			int blankCount = 0;
			// The length check stops the scan at the end of the text if a match holds no '@'.
			while (messageview.getText().length() > userPatternMatcher.start() + blankCount
					&& messageview.getText().charAt(userPatternMatcher.start() + blankCount) != '@') {
				blankCount++;
			}
			// Removing non-word characters from the match leaves the bare name, so " @abc" is
			// passed to the span as "abc".
			spannable.setSpan(new UserClickableSpan(this,
					userPatternMatcher.group().replaceAll("\\W", ""), messageview),
					userPatternMatcher.start() + blankCount, userPatternMatcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// ハッシュタグ設定
		Matcher hashtagPatternMatcher = SoichaUtil.hashtagPattern.matcher(messageview.getText());
		// Same scan as for users, keyed on '#'; the '#' is added back to the tag because the
		// non-word filter removes it.
		while (hashtagPatternMatcher.find()) {
			int blankCount = 0;
			while (messageview.getText().length() > hashtagPatternMatcher.start() + blankCount
					&& messageview.getText().charAt(hashtagPatternMatcher.start() + blankCount) != '#') {
				blankCount++;
			}
			spannable.setSpan(new HashTagClickableSpan(this, "#"
					+ hashtagPatternMatcher.group().replaceAll("\\W", ""), messageview),
					hashtagPatternMatcher.start() + blankCount, hashtagPatternMatcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Puts the reworked spans back into the view; LinkMovementMethod is what makes the
		// clickable spans respond to taps.
		messageview.setText(spannable);
		messageview.setMovementMethod(LinkMovementMethod.getInstance());

		TextView detailDateTimeView = (TextView) findViewById(R.id.TxtDetailDateTime);
		detailDateTimeView.setText(el.date);
		// Stored as a string so the status page URL in the date handler can be concatenated from
		// it.
		messageid = String.valueOf(el.messageid);

		// Tapping the date opens the status page built from screen_name and messageid, either in
		// SoichaWebviewActivity or in an external browser through ACTION_VIEW.
		detailDateTimeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ツイートのURLをブラウザで開く
				SoichaConfig config = new SoichaConfig();
				// 内蔵ブラウザ使用か
				boolean includeBrowserFlg = config.getIncludeBrowser(userId);

				String strUrl = "https://twitter.com/" + screen_name + "/status/" + messageid;
				// The setting is read again at tap time, so a change made after the screen opened
				// is honored.
				if(includeBrowserFlg) {		//内蔵ブラウザ起動
					Intent intent = new Intent(TweetDetailActivity.this, SoichaWebviewActivity.class);
					intent.putExtra("url_key", strUrl);
					startActivity(intent);
				} else {
					Uri uri = Uri.parse(strUrl);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
			}
		});

		// Shows the client as "from " followed by the source with tags stripped; left untouched
		// when the source is null.
		TextView detailDateClientView = (TextView) findViewById(R.id.TxtDetailCliant);
		if (null != el.source) {
			detailDateClientView.setText("from " + el.source.replaceAll("<[^<>]+>", ""));
		}

		// Every handler wired below reads telement, so it must be assigned before any of them can
		// fire.
		telement = el;

		// プロフィールshow処理
		((RelativeLayout) findViewById(R.id.linearLayout001))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 再読み込み中は動かない
						if (Soicha.self.isReloading == false) {
							// Before Honeycomb the text selection is removed by hand before
							// leaving the screen.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
										.getText());
							}

							startProfileDetail();
						}
					}
				});
		// The pressed-state background is only installed if no reload is running at setup time;
		// the click handlers check isReloading again at tap time.
		if (Soicha.self.isReloading == false) {
			View linearLayoutProfile = findViewById(R.id.linearLayoutProfile);
			ChangeBackgroundListener.setTouchListenerCustom(linearLayoutProfile,
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		}

		// Evernoteクリップ処理
		ImageView evernoteImg = (ImageView) findViewById(R.id.ImgEvernote);
		// An empty token means no Evernote account is linked; the clip button is then hidden but
		// keeps its layout space because INVISIBLE is used.
		String everUserId = config.getEvernoteReqToken(userId);

		evernoteImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				SoichaConfig config = new SoichaConfig();
				// With the clip dialog option on, the user picks notebook and tag first; otherwise
				// both are cleared and the clip starts at once.
				if (config.getChkClipDialog(userId)) {
					showDialog(EVERNOTE_CLIP_DIALOG);
				} else {
					dialogSelectNotebook = null;
					dialogSelectTag = null;
					clipEvernote();
				}
			}
		});
		if (!everUserId.equals("")) {
			evernoteImg.setVisibility(View.VISIBLE);
			ChangeBackgroundListener.setTouchListener(findViewById(R.id.ImgEvernote),
					R.drawable.twtdl_background_profiledetail);
		} else {
			evernoteImg.setVisibility(View.INVISIBLE);
		}

		// ツイートワード選択処理用ボタン追加
		findViewById(R.id.ImgSearchWord).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search-word button works in two steps: the first tap enters selection mode;
				// a later tap with a non-empty selection opens the search menu, and with no
				// selection shows the error dialog.
				final ExTextView detailTextView = (ExTextView) findViewById(R.id.TxtDetailMessage);
				if (detailTextView.isSelectEnabled()) {
					int start = detailTextView.getSelectionStart();
					int end = detailTextView.getSelectionEnd();
					if (detailTextView.hasSelection() && start != end) {
						// onCreateDialog is called directly instead of showDialog, so a fresh menu
						// titled with the current selection is built each time rather than a
						// cached one holding an earlier word.
						AlertDialog wordSelectDialog = (AlertDialog) onCreateDialog(SELECT_WORD_SEARCH);
						wordSelectDialog.show();
					} else {
						showDialog(ERROR_SEARCHWORD);
					}
				} else {
					// テキストビューの選択を解除
					detailTextView.resetSelection();
					// Enters selection mode: the date and client lines are hidden and the close
					// button appears, and selectModeFinish undoes all three.
					detailTextView.setSelectEnabled(true);
					// テキストビューでの文字の選択を表示
					Toast.makeText(TweetDetailActivity.this, R.string.twtdl_searchmode_message,
							Toast.LENGTH_SHORT).show();
					((TextView) findViewById(R.id.TxtDetailDateTime)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.TxtDetailCliant)).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.twtbtn_select_close)).setVisibility(View.VISIBLE);
				}
			}
		});
		ChangeBackgroundListener.setTouchListener(findViewById(R.id.ImgSearchWord),
				R.drawable.twtdl_background_profiledetail);

		// ワード選択モード解除ボタン
		ImageView selectClose = (ImageView) findViewById(R.id.twtbtn_select_close);
		// Hidden until selection mode is entered by the search-word button.
		selectClose.setVisibility(View.GONE);
		selectClose.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				// Passing true makes selectModeFinish show the "mode closed" toast.
				selectModeFinish(true);
			}
		});
		ChangeBackgroundListener.setTouchListener(findViewById(R.id.twtbtn_select_close),
				R.drawable.twtdl_background_profiledetail);



		// リプライ
		View linearLayoutReply = findViewById(R.id.linearLayoutReply);

		ImageView replyImg = (ImageView) findViewById(R.id.ImgReply);

		// Replying is not offered for direct messages; the icon is dimmed and the click handler
		// removed.
		if (!isDirectMessageFlg) {
			replyImg.setAlpha(ENABLE_ALPHA_VALUE);
			linearLayoutReply.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// リプライ形式が有効になっている場合、リプライ形式を選択するダイアログを表示する
					SoichaConfig config = new SoichaConfig();
					// With quote replies enabled the user picks plain or quoted reply first;
					// otherwise a plain reply to the author opens directly.
					if (config.getChkQuoteReply(userId)) {
						showDialog(SELECT_REPLY_FORMAT);
					} else {
						startReplyTweet(false, false);
					}
				}
			});

			ChangeBackgroundListener.setTouchListenerCustom(linearLayoutReply,
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		} else {
			replyImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutReply.setOnClickListener(null);
		}

		// リプライ(全員)
		View linearLayoutReplyAll = findViewById(R.id.linearLayoutReplyAll);
		ImageView replyAllImg = (ImageView) findViewById(R.id.ImgReplyAll);
		// Reply-all is enabled only when the message holds at least one replyPattern match and the
		// screen is not showing a DM.
		Matcher patternMatcher = SoichaUtil.replyPattern.matcher(telement.message);
		if (!isDirectMessageFlg && (patternMatcher.find())) {
			replyAllImg.setAlpha(ENABLE_ALPHA_VALUE);
			linearLayoutReplyAll.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// リプライ形式が有効になっている場合、リプライ形式を選択するダイアログを表示する
					SoichaConfig config = new SoichaConfig();
					if (config.getChkQuoteReply(userId)) {
						showDialog(SELECT_REPLY_ALL_FORMAT);
					} else {
						startReplyTweet(true, false);
					}
				}
			});

			ChangeBackgroundListener.setTouchListenerCustom(findViewById(R.id.linearLayoutReplyAll),
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		} else {
			replyAllImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutReplyAll.setOnClickListener(null);
		}

		// RT
		View linearLayoutRT = findViewById(R.id.linearLayoutRT);
		ImageView RTImg = (ImageView) findViewById(R.id.ImgRT);
		if (!isDirectMessageFlg) {
			RTImg.setAlpha(ENABLE_ALPHA_VALUE);
			linearLayoutRT.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					Intent i = new Intent(getApplicationContext(), PostTweetActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Builds a classic quoted retweet: a tweet "hi" by "abc" becomes " RT @abc:
					// hi" in the compose screen, with a leading space.
					StatusUpdate su = new StatusUpdate(" RT @" + screen_name + ": " + telement.message);
					i.putExtra("tweet", su);
					startActivityForResult(i, POST_TWEET);
				}
			});

			ChangeBackgroundListener.setTouchListenerCustom(linearLayoutRT,
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		} else {
			RTImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutRT.setOnClickListener(null);
		}


		// DM
		View linearLayoutDM = findViewById(R.id.linearLayoutDM);
		// The DM button is wired whatever isDirectMessageFlg holds.
		linearLayoutDM.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// テキストビューの選択を解除
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
							.getText());
				}

				// スクリーンネームを渡す。
				Intent i = new Intent(getApplicationContext(),
						PostDirectMessageActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("loginname", screen_name);
				// For search results this sends user id 0 together with the login name.
				i.putExtra("userid", telement.userid);
				i.putExtra("message", "");
				startActivityForResult(i, POST_DM);
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(linearLayoutDM,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

		// Delete
		View linearLayoutTweetDelete = findViewById(R.id.linearLayoutTweetDelete);
		TextView tweetDeleteText = (TextView) findViewById(R.id.TxtBtnName05);
		ImageView tweetDeleteImg = (ImageView) findViewById(R.id.ImgTweetDelete);
		// Delete is offered for the viewer's own tweet, matched by non-zero user id or by screen
		// name; otherwise, when the viewer retweeted it (matched by retweet user id or retweet
		// screen name), the button deletes the retweet; in every other case it is disabled and
		// unlabeled.
		if (((el.userid != 0l ) && (el.userid == userId)) || el.screenName.equals(loginname)) {
			tweetDeleteText.setText(R.string.twtdl_delete_text);
			tweetDeleteImg.setAlpha(ENABLE_ALPHA_VALUE);
			linearLayoutTweetDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// 削除が出来る場合
					if (Soicha.self.isReloading == false) {
						showDialog(CONFIRM_DESTROY);
					}
				}
			});
			if (Soicha.self.isReloading == false) {
				ChangeBackgroundListener.setTouchListenerCustom(linearLayoutTweetDelete,
						R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
			}

		} else if (((el.userid != 0) && (el.retweet_user_id == userId))
				|| ((el.retweet_screen_name != null) && el.retweet_screen_name.equals(loginname))) {
			// ツイートした人じゃなくてもRTしているなら、可。
			tweetDeleteText.setText(R.string.twtdl_delete_rt_text);
			// The retweet branch opens its own confirmation but ends in the same destroyTweet call
			// as a normal delete.
			tweetDeleteImg.setAlpha(ENABLE_ALPHA_VALUE);
			linearLayoutTweetDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (Soicha.self.isReloading == false) {
						showDialog(CONFIRM_DESTROY_RT);
					}
				}
			});
			if (Soicha.self.isReloading == false) {
				ChangeBackgroundListener.setTouchListenerCustom(linearLayoutTweetDelete,
						R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
			}
		} else {
			// A null text clears the label so the disabled button shows only the dimmed icon.
			tweetDeleteText.setText(null);
			tweetDeleteImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutTweetDelete.setOnClickListener(null);
		}

		// プロフィール
		View linearLayoutProfile = findViewById(R.id.linearLayoutProfile);
		TextView profileTextText = (TextView) findViewById(R.id.TxtBtnName06);
		profileTextText.setText(R.string.twtdl_Profile_text);
		// The profile button does the same as tapping the header block, blocked while a reload
		// runs.
		linearLayoutProfile.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 再読み込み中は動かない
				if (Soicha.self.isReloading == false) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// テキストビューの選択を解除
						Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
								.getText());
					}
					startProfileDetail();
				}
			}
		});
		if (Soicha.self.isReloading == false) {
			ChangeBackgroundListener.setTouchListenerCustom(linearLayoutProfile,
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		}

		//TL
		View linearLayoutTimeline = findViewById(R.id.linearLayoutTimeline);
		TextView timelineText = (TextView) findViewById(R.id.TxtBtnName07);
		timelineText.setText(R.string.twtdl_timeline_text);
		// Opens a user timeline; when the message mentions others, userTimeline first asks which
		// user to show.
		linearLayoutTimeline.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 再読み込み中は動かない
				if (Soicha.self.isReloading == false) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// テキストビューの選択を解除
						Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
								.getText());
					}
					userTimeline();
				}
			}
		});
		if (Soicha.self.isReloading == false) {
			ChangeBackgroundListener.setTouchListenerCustom(linearLayoutTimeline,
					R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
		}


		// Favorite
		View linearLayoutFavorites = findViewById(R.id.linearLayoutFavorites);

		TextView favoritesText = (TextView) findViewById(R.id.TxtBtnName08);
		ImageView favoritesImg = (ImageView) findViewById(R.id.ImgFavorires);
		// Favorite is shown only outside DMs; the current favorited flag picks both the icon and
		// whether a tap removes or adds the favorite.
		if (!isDirectMessageFlg) {
			favoritesText.setText(R.string.twtdl_favorites_text);
			favoritesImg.setAlpha(ENABLE_ALPHA_VALUE);

			// お気に入り情報が存在する場合
			if (el.favorited == true) {
				// お気に入りアイコンを設定する
				favoritesImg.setImageResource(R.drawable.favon);
				linearLayoutFavorites.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.isReloading == false) {
							destroyFavarite();
						}
					}
				});
			}
			// お気に入り情報が存在しない場合
			else {
				// お気に入りアイコンを設定する
				favoritesImg.setImageResource(R.drawable.favoff);
				linearLayoutFavorites.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (Soicha.self.isReloading == false) {
							createFavarite();
						}
					}
				});
			}
			if (Soicha.self.isReloading == false) {
				ChangeBackgroundListener.setTouchListenerCustom(linearLayoutFavorites,
						R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
			}

		} else {
			favoritesText.setText(null);
			favoritesImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutFavorites.setOnClickListener(null);
		}

		// 公式RT
		View linearLayoutFormulaRT = findViewById(R.id.linearLayoutFormulaRT);
		TextView formulaRTText = (TextView) findViewById(R.id.TxtBtnName09);
		ImageView formulaRTImg = (ImageView) findViewById(R.id.ImgFormulaRT);
		if (!isDirectMessageFlg) {
			formulaRTText.setText(R.string.twtdl_formulaRT_text);
			formulaRTImg.setAlpha(ENABLE_ALPHA_VALUE);
			// Official RT goes through a confirmation, which may also offer choosing another
			// account.
			linearLayoutFormulaRT.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (Soicha.self.isReloading == false) {
						showDialog(CONFIRM_OFFICIAL_RT);
					}
				}
			});

			if (Soicha.self.isReloading == false) {
				ChangeBackgroundListener.setTouchListenerCustom(linearLayoutFormulaRT,
						R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
			}
		} else {
			formulaRTText.setText(null);
			formulaRTImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutFormulaRT.setOnClickListener(null);
		}


		// 会話を見る
		View linearLayoutConversation = findViewById(R.id.linearLayoutConversation);
		TextView conversationText = (TextView) findViewById(R.id.TxtBtnName10);
		ImageView conversationImg = (ImageView) findViewById(R.id.ImgConversation);
		// 返信先がある場合か検索結果の場合は有効
		if ((el.in_reply_to_status_id != 0 && el.in_reply_to_status_id != -1) || searchElementFlg == true) {
			// The conversation button is enabled when the tweet replies to another status (id not
			// 0 or -1) or came from a search result.
			conversationText.setText(R.string.twtdl_conversation_text);
			linearLayoutConversation.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (Soicha.self.isReloading == false) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							// テキストビューの選択を解除
							Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
									.getText());
						}

						startConversation();
					}
				}
			});
			if (Soicha.self.isReloading == false) {
				ChangeBackgroundListener.setTouchListenerCustom(linearLayoutConversation,
						R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
			}
		} else {
			conversationText.setText(null);
			conversationImg.setAlpha(DISABLE_ALPHA_VALUE);
			linearLayoutConversation.setOnClickListener(null);
		}

		View linearLayoutCommon = findViewById(R.id.linearLayoutCommon);
		TextView commonText = (TextView) findViewById(R.id.TxtBtnName11);
		commonText.setText(R.string.twtdl_common_text);
		linearLayoutCommon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// テキストビューの選択を解除
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
							.getText());
				}

				// 共有
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Shares the raw message text as plain text through the system chooser, titled
				// with the app label.
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, telement.message);
				startActivity(Intent.createChooser(intent, getString(R.string.app_label)));
			}
		});

		ChangeBackgroundListener.setTouchListenerCustom(linearLayoutCommon,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);


		// その他
		View linearLayoutOther = findViewById(R.id.linearLayout33);
		// "Other" opens the menu with user mute, client mute and key phrase search.
		linearLayoutOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// テキストビューの選択を解除
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
							.getText());
				}

				// 他
				otherAction();
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(linearLayoutOther,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);
	}

	/**
	 * The element on display; set at the end of initProcess's header setup and read by every
	 * action and worker thread.
	 */
	TimelineElement telement;
	/**
	 * Index of the last picked item, written by the user-select and other-action menus; in
	 * userTimeline the worker thread reads it after the click.
	 */
	int selectedItemIndex;

	/**
	 * ダイアログの生成
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final SoichaConfig config = new SoichaConfig();
		if (id == PROGRESS_LOADMESSAGE) {
			dialog = createDialog(getString(R.string.twtdl_progress_loadmessage));
		} else if (id == PROGRESS_EVERNOTE_CLIP) {
			dialog = createDialog(getString(R.string.evernote_progress_evernote_clip));
		} else if (id == PROGRESS_GET_USER) {
			dialog = createDialog(getString(R.string.twtdl_progress_get_user));
		} else if (id == PROGRESS_DESTROY_TWEET) {
			dialog = createDialog(getString(R.string.twtdl_progress_destroy_tweet));
		} else if (id == PROGRESS_DESTROY_FAVORITE) {
			dialog = createDialog(getString(R.string.twtdl_progress_destroy_favorite));
		} else if (id == PROGRESS_CREATE_FAVORITE) {
			dialog = createDialog(getString(R.string.twtdl_progress_create_favorite));
		} else if (id == PROGRESS_OFFICIAL_RT) {// 公式RTの進捗ダイアログ
			dialog = createDialog(getString(R.string.twtdl_progress_rt));
		} else if (id ==PROGRESS_EXPANDURL) { // URL展開の進捗ダイアログ
			dialog = createDialog(getString(R.string.twtdl_progress_expand_url));
		} else if (id == EVERNOTE_CLIP_DIALOG) {
			// The clip dialog is prefilled with the default notebook and tag from config; OK
			// copies the edited values into the fields that clipEvernote's worker thread reads.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.evernote_clip_dialog);
			dialog.setTitle(R.string.evernote_clip_dialog_title);
			final EditText notebookEditText = (EditText) dialog
					.findViewById(R.id.evernote_cilp_dialog_notebook);
			notebookEditText.setHint(R.string.evernote_clip_dialog_notebook_hint);
			notebookEditText.setText(config.getEvernoteNotebook(userId));
			final EditText tagEditText = (EditText) dialog.findViewById(R.id.evernote_cilp_dialog_tag);
			tagEditText.setHint(R.string.evernote_clip_dialog_tag_hint);
			tagEditText.setText(config.getEvernoteTag(userId));

			dialog.findViewById(R.id.evernote_clip_dialog_ok)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialogSelectNotebook = notebookEditText.getText().toString();
							dialogSelectTag = tagEditText.getText().toString();
							clipEvernote();

							// Removing rather than dismissing makes the next opening rebuild the
							// dialog with the config defaults again.
							removeDialog(EVERNOTE_CLIP_DIALOG);

						}
					});
			dialog.findViewById(R.id.evernote_clip_dialog_cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeDialog(EVERNOTE_CLIP_DIALOG);
						}
					});
		} else if (id == SUCCESS_EVERNOTE_CLIP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.evernote_success_message_title);
			builder.setMessage(getString(R.string.evernote_success_message));
			builder.setPositiveButton(R.string.evernote_success_message_ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (id == ERROR_SEARCHWORD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.twtdl_searchword_error_title);
			builder.setMessage(R.string.twtdl_searchword_error_message);
			builder.setPositiveButton(R.string.twtdl_searchword_error_message_ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else if (id == CONFIRM_DESTROY) {
			// Confirming calls destroyTweet; cancel does nothing.
			dialog = new AlertDialog.Builder(TweetDetailActivity.this)
					.setTitle(R.string.twtdl_destroy_tweet_comfirm_title)
					.setMessage(R.string.twtdl_destroy_tweet_comfirm_message)
					.setPositiveButton(R.string.twtdl_destroy_tweet_comfirm_message_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// OKの場合に呼び出す
									destroyTweet();
								}
							})
					.setNegativeButton(R.string.twtdl_destroy_tweet_comfirm_message_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// 何もしない
								}
							})
					.create();
		}else if (id == CONFIRM_DESTROY_RT) {
			dialog = new AlertDialog.Builder(TweetDetailActivity.this)
					.setTitle(R.string.twtdl_destroy_official_rt_comfirm_title)
					.setMessage(R.string.twtdl_destroy_official_rt_comfirm_message)
					.setPositiveButton(R.string.twtdl_destroy_official_rt_comfirm_message_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// OKの場合に呼び出す
									destroyTweet();
								}
							})
					.setNegativeButton(R.string.twtdl_destroy_official_rt_comfirm_message_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// 何もしない
								}
							})
					.create();
		} else if (id == SELECT_REPLY_FORMAT) {
			// リプライ引用形式の選択ダイアログ
			dialog = new AlertDialog.Builder(TweetDetailActivity.this)
					.setTitle(R.string.twtdl_reply_dialog_title)
					.setItems(R.array.twtdl_reply_dialog_array,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Index 0 of the reply format list is a plain reply and index
									// 1 a quoted one; any other index does nothing.
									if (which == 0) {
										// Soichaスタイルであれば引用無し
										startReplyTweet(false, false);
									} else if (which == 1) {
										// RTもしくは"＜"形式であれば引用有り
										startReplyTweet(false, true);
									}
								}
							}).create();
		} else if (id == SELECT_REPLY_ALL_FORMAT) {
			// リプ全引用形式の選択ダイアログ
			dialog = new AlertDialog.Builder(TweetDetailActivity.this)
					.setTitle(R.string.twtdl_replyall_dialog_title)
					.setItems(R.array.twtdl_reply_dialog_array,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == 0) {
										// Soichaスタイルの場合(普通にリプライ)
										startReplyTweet(true, false);
									} else if (which == 1) {
										// RTもしくは"＜"形式の場合(引用してリプライ)
										startReplyTweet(true, true);
									}
								}
							}).create();
		}else if (id == CONFIRM_OFFICIAL_RT) {
			// The stored account count is read when the dialog is built; because it is cached, an
			// account added later will not add the select button until the dialog is removed.
			ArrayList<AccountEntity> dbLst = new AccountDao(getApplicationContext()).getAllAccount();
			AlertDialog.Builder officialRtDialogBuilder = new AlertDialog.Builder(TweetDetailActivity.this)
					.setTitle(R.string.twtdl_rt_comfirm_title)
					.setMessage(R.string.twtdl_rt_comfirm_message)
					.setPositiveButton(R.string.twtdl_rt_comfirm_message_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// OKの場合に呼び出す
										officialReTweetProcess(Soicha.self.account);
									}
								})
					.setNegativeButton(R.string.twtdl_rt_comfirm_message_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// 何もしない
										}
									});
			// The neutral "select account" button appears only when more than one account is
			// stored.
			if (dbLst.size() > 1) {
				officialRtDialogBuilder.setNeutralButton(R.string.twtdl_rt_comfirm_message_select,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										showDialog(SELECT_OFFICIAL_RT_ACCOUNT);
									}
								});
			}
			dialog = officialRtDialogBuilder.create();
		} else if (id == SELECT_WORD_SEARCH) {
			// The selection may run backwards, so min and max give the substring bounds; this
			// dialog is built through the direct call in the search-word handler with the current
			// selection.
			final ExTextView detailTextView = ((ExTextView) findViewById(R.id.TxtDetailMessage));
			int start = detailTextView.getSelectionStart();
			int end = detailTextView.getSelectionEnd();
			final String searchWord = detailTextView.getText().toString()
					.substring(Math.min(start, end), Math.max(start, end));

			dialog = new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.twtdl_word_search_array_title) + ":\""
									+ searchWord + "\"")
					.setItems(R.array.twtdl_word_search_array,
							new DialogInterface.OnClickListener() {
								// Selection mode is ended without a toast before any search
								// starts.
								public void onClick(DialogInterface dialog, int which) {
									// ワード選択モード終了
									selectModeFinish(false);

									final Uri uri;
									try {
										// Item 0 searches tweets inside the app, items 1 to 3 open
										// web searches with the word URL-encoded as UTF-8, and
										// items 4 and 5 use Shift_JIS; URLEncoder turns "a b" into
										// "a+b" in either case.
										switch (which) {
											case 0:
												// ツイートを検索
												serchTwitter(searchWord);
												break;

											case 1:
												// ググる
												uri = Uri
														.parse("http://www.google.com/search?hl=ja&lr=lang_ja&ie=UTF-8&oe=UTH-8&q="
																+ URLEncoder.encode(searchWord,
																"UTF-8"));
												searchWord(uri);
												break;

											case 2:
												// ウィキペディア
												uri = Uri
														.parse("http://ja.wikipedia.org/wiki/"
																+ URLEncoder.encode(searchWord,
																"UTF-8"));
												searchWord(uri);

												break;
											case 3:
												// 辞書検索
												uri = Uri
														.parse("http://www.weblio.jp/content/"
																+ URLEncoder.encode(searchWord,
																"UTF-8"));
												searchWord(uri);
												break;
											case 4:
												// 価格.com検索
												uri = Uri.parse("http://kakaku.com/search_results/"
														+ URLEncoder.encode(searchWord, "Shift_JIS")
														+ "/");
												searchWord(uri);
												break;
											case 5:
												// Amazon検索
												uri = Uri
														.parse("http://www.amazon.co.jp/gp/search/?__mk_ja_JP=%83J%83%5E%83J%83i&url=search-alias%3Daps&field-keywords="
																+ URLEncoder.encode(searchWord,
																"Shift_JIS"));
												searchWord(uri);

												break;
										}
									} catch (UnsupportedEncodingException e) {
										Toast.makeText(
												TweetDetailActivity.this,
												R.string.twtdl_searchword_encode_error_title,
												Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
								}
							}).create();
		} else if (id == SELECT_OFFICIAL_RT_ACCOUNT) {
			// The list comes from the database, and the current account's row is preselected by
			// matching account ids.
			final ArrayList<AccountEntity> accountList = new AccountDao(getApplicationContext()).getAllAccount();

			int listLength = accountList.size();
			final CharSequence[] accountNameList = new CharSequence[listLength];
			int accountSelection = 0;
			for (int i = 0; i < listLength; i++) {
				accountNameList[i] = accountList.get(i).screen_name;
				if (Soicha.self.account.account_id == accountList.get(i).accountid) {
					accountSelection = i;
				}
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.twtdl_rt_select_account_title)
					.setSingleChoiceItems(accountNameList, accountSelection,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// which is always below the list size, so the modulo leaves it
									// unchanged: with three accounts, choosing the third gives 2 %
									// 3 = 2.
									int accountListIndex = which % accountList.size();
									int accountId = accountList.get(accountListIndex).accountid;

									Account rtAccount = null;
									// Maps the chosen database row to the loaded Account with the
									// same id; with no match, no confirmation opens and the
									// chooser just closes.
									for (Account a : Soicha.self.accounts) {
										if (a.account_id == accountId) {
											rtAccount = a;
										}
									}
									if (rtAccount != null) {
										final Account localRtAccount = rtAccount;
										AlertDialog rtConfirmDialog = new AlertDialog.Builder(
												TweetDetailActivity.this)
												.setTitle(R.string.twtdl_rt_comfirm_title)
												.setMessage(
														localRtAccount.loginname
																+ getString(R.string.twtdl_rt_comfirm_message_select_account))
												.setPositiveButton(
														R.string.twtdl_rt_comfirm_message_ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																// OKの場合に呼び出す
																officialReTweetProcess(localRtAccount);
																// Removing the chooser makes the next opening reload
																// accounts and preselect the current one again.
																removeDialog(SELECT_OFFICIAL_RT_ACCOUNT);
															}
														})
												.setNegativeButton(
														R.string.twtdl_rt_comfirm_message_cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																removeDialog(SELECT_OFFICIAL_RT_ACCOUNT);
															}
														})
												.setOnCancelListener(
														new OnCancelListener() {
															public void onCancel(
																	DialogInterface dialog) {
																removeDialog(SELECT_OFFICIAL_RT_ACCOUNT);
															}
														})
												.create();
										rtConfirmDialog.show();
									}
									// Closes the chooser right after a choice, whether or not a
									// confirmation was opened.
									dialog.cancel();
								}
							}).create();
		}else {
			// Unknown ids fall back to the platform default.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (intent !=null && intent.getExtras() !=null && intent.getExtras().getBoolean("multi_reply_mode_flg_key")) {
			setResult(RESULT_OK, intent);
			TweetDetailActivity.this.finish();
		}
	}

	/**
	 * ProgressDialogの生成
	 *
	 * @param message
	 * @return ProgressDialog
	 */
	private ProgressDialog createDialog(String message) {
		// Indeterminate and cancelable, so the user can back out while the worker keeps running;
		// the worker's handler removes the dialog by id when it finishes.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Finishes when the shared account has gone away while this screen was in the background;
		// otherwise the launch guard is cleared so buttons can start child screens again.
		if (Soicha.self.account == null) {
			super.onResume();
			finish();
		} else {
			execIntentFlg = false;
			super.onResume();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clears drawables across the recorded view tree so the header icon and backgrounds can be
		// collected, then drops the root and requests a garbage collection.
		super.onDestroy();
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}



	// 実行中のEverNoteクリップ数(UIスレッドのみで更新)
	private int evernoteClipRunningCount = 0;

	/**
	 * The counter lets overlapping clips share one progress dialog: with two clips running the
	 * count is 2, the first to finish drops it to 1 and leaves the dialog, and the second removes
	 * it.
	 */
	private void clipEvernote() {
		evernoteClipRunningCount++;
		showDialog(PROGRESS_EVERNOTE_CLIP);
		new Thread(new Runnable() {
			private int errorMessageId = 0;
			// The Handler is created in the Runnable's field initializer, which runs on the UI
			// thread that constructs it, so handleMessage runs on the main thread and may touch
			// views and the counter.
			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					evernoteClipRunningCount--;
					if (!isFinishing()) {
						// The count is lowered even when the activity is finishing, so it stays
						// balanced with the increments.
						if (evernoteClipRunningCount <= 0) {
							removeDialog(PROGRESS_EVERNOTE_CLIP);
						}
						// A non-zero result from EvernoteUtil is a string resource id for the
						// error message; zero means success.
						if (errorMessageId != 0) {
							evernoteErrorDialog(errorMessageId);
						} else {
							showDialog(SUCCESS_EVERNOTE_CLIP);
						}
					}
				}
			};

			@Override
			public void run() {
				errorMessageId = EvernoteUtil.clipEvernote(userId, telement, null,
						dialogSelectNotebook, dialogSelectTag);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Built and shown directly rather than through showDialog, so each error gets a new dialog
	 * with its own message.
	 */
	private void evernoteErrorDialog(int errorMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.evernote_error_title);
		builder.setMessage(getString(errorMessageId));
		builder.setPositiveButton(R.string.evernote_error_message_ok, null);
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Opens the search page in whichever app handles ACTION_VIEW for the URI.
	 */
	private void searchWord(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Passes the word to the in-app search screen; the launch guard in startActivityForResult
	 * applies.
	 */
	private void serchTwitter(final String searchWord) {
		Intent intent = new Intent(getApplicationContext(), SearchMainActivity.class);
		intent.putExtra("extras_search_word_key", searchWord);
		startActivityForResult(intent, SEARCH);
	}

	/**
	 *
	 * @param messageFlg
	 *            true:メッセージ表示する false:メッセージ表示しない
	 */
	private void selectModeFinish(boolean messageFlg) {
		// Older devices switch selection mode off through setSelectEnabled, newer ones through
		// setSelectEnabledWithNoSelectable after the reset.
		final ExTextView detailTextView = ((ExTextView) findViewById(R.id.TxtDetailMessage));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			detailTextView.setSelectEnabled(false);
		}
		detailTextView.resetSelection();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			detailTextView.setSelectEnabledWithNoSelectable(false);
		}
		// resetSelection turned textIsSelectable off, which drops the link movement method.
		detailTextView.setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) findViewById(R.id.TxtDetailDateTime)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.TxtDetailCliant)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.twtbtn_select_close)).setVisibility(View.GONE);
		// Only the close button asks for the toast; the word search menu closes the mode silently.
		if (messageFlg) {
			Toast.makeText(TweetDetailActivity.this, R.string.twtdl_searchmode_close_message,
					Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * 返信処理
	 */
	private void startReplyTweet(boolean replyAllFlg, boolean qtFlg) {
		// Builds the reply text and cursor start: for author "abc" and message "hi", format 0
		// gives "@abc  QT: hi" with the cursor at 5 and format 2 gives " QT @abc : hi" with the
		// cursor at 0; other format values leave the text unquoted.
		String tweetSentence;
		if (replyAllFlg) {
			// リプライで含まれるユーザを入れる
			tweetSentence = getReplyAllUserText();
		} else {
			tweetSentence = "@" + screen_name + " ";
		}
		// The cursor is placed right after the leading names unless format 2 moves it to the
		// start.
		int tweetSelection = tweetSentence.length();
		if (qtFlg) {
			// リプライ引用有りの場合

			SoichaConfig config = new SoichaConfig();
			int quoteReplyFormat = config.getChkQuoteReplyFormat(userId);

			switch (quoteReplyFormat) {
				case 0:
					// "QT:"形式
					tweetSentence += " QT: " + telement.message;
					break;
				case 1:
					// "＜"形式
					tweetSentence += " \uff1c " + telement.message;
					break;
				case 2:
					// 先頭に"QT"を置く形式、カーソルは先頭
					tweetSelection = 0;
					tweetSentence = " QT " + tweetSentence + ": " + telement.message;
					break;
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// テキストビューの選択を解除
			Selection.removeSelection((Spannable) ((TextView) findViewById(R.id.TxtDetailMessage))
					.getText());
		}

		Intent i = new Intent(getApplicationContext(), PostTweetActivity.class);
		// inReplyToStatusId marks the post as a reply to the displayed status, even for quoted and
		// reply-all forms.
		StatusUpdate su = new StatusUpdate(tweetSentence).inReplyToStatusId(telement.messageid);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("tweet", su);
		// 元ツイートをPostActivityに
		i.putExtra("in_reply_to_text_key", telement.message);
		// 開始カーソル位置の指定
		i.putExtra("tweet_selection_key", tweetSelection);

		startActivityForResult(i, POST_TWEET);
	}

	/**
	 * リプライユーザ一覧の作成処理
	 *
	 * @return
	 */
	private String getReplyAllUserText() {
		// Joins each name from getMentionAndReply except the viewer's own; for author "abc",
		// viewer "me" and a message where replyPattern finds "me" and "xyz", the result is "@abc
		// @xyz ".
		String replyAllText = new String();
		ArrayList<String> replyAllList = getMentionAndReply();
		for (String name : replyAllList) {
			if (!name.equals(loginname)) {
				replyAllText += "@" + name + " ";
			}
		}
		return replyAllText;
	}

	/**
	 * Starts with the author and adds each name matched in the message once, keeping order;
	 * reply-all and userTimeline both depend on the author being at index 0.
	 */
	final ArrayList<String> getMentionAndReply() {
		ArrayList<String> replyAllList = new ArrayList<String>();
		replyAllList.add(screen_name);
		Matcher patternMatcher = SoichaUtil.replyPattern.matcher(telement.message);
		while (patternMatcher.find()) {
			String replyToName = patternMatcher.group().replaceAll("\\W", "");
			if (!replyAllList.contains(replyToName)) {
				replyAllList.add(replyToName);
			}
		}
		return replyAllList;
	}

	/**
	 * Search results carry user id 0, so the profile screen is given the screen name instead.
	 */
	private void startProfileDetail() {
		Intent in = new Intent(getApplicationContext(), ProfileDetailActivity.class);
		if (searchElementFlg) {
			in.putExtra("screenName", telement.screenName);
		} else {
			in.putExtra("userId", telement.userid);
		}
		startActivityForResult(in, PROFILE_DETAIL);
	}


	/**
	 * 会話する
	 */
	private void startConversation() {
		// SpeakActivity receives the status id and builds the conversation from it.
		Intent in = new Intent(getApplicationContext(), SpeakActivity.class);
		in.putExtra("statusId", telement.messageid);
		startActivityForResult(in, SPEAK_TIMELINE);
	}

	/**
	 * 削除処理
	 */
	private void destroyTweet() {

		// Deletes through the current timeline when one exists, else through the account as a DM
		// or a status, then removes the local database row only if the call did not throw.
		showDialog(PROGRESS_DESTROY_TWEET);
		new Thread(new Runnable() {

			boolean errorFlg = false;
			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (!isFinishing()) {
						removeDialog(PROGRESS_DESTROY_TWEET);
						// On success the status is removed from every loaded timeline before this
						// screen closes; on failure a toast appears and the screen stays.
						if (!errorFlg) {
							for (TimelineBase timeline : Soicha.self.timelines) {
								timeline.removeElement(telement.messageid);
							}
							TweetDetailActivity.this.finish();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.twtdl_toast_delete_error, Toast.LENGTH_LONG).show();
						}
					}
				}
			};

			@Override
			public void run() {
				try {
					if (Soicha.self.currentTimeline != null) {
						Soicha.self.currentTimeline.destroyStatus(telement.messageid);
					} else if (isDirectMessageFlg) {
						Soicha.self.account.twitter.destroyDirectMessage(telement.messageid);
					} else {
						Soicha.self.account.twitter.destroyStatus(telement.messageid);
					}
				} catch (TwitterException e) {
					errorFlg = true;
				}
				if (!errorFlg) {
					if (isDirectMessageFlg) {
						new DirectMessageDao(getApplicationContext()).delete(telement.messageid);
					} else {
						new StatusDao(getApplicationContext()).deleteStatusAndKey(telement.messageid);
					}
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * TL参照処理
	 */
	private void userTimeline() {
		// With mentions present, a chooser lists each name plus a final "composite" entry; for
		// names [abc, xyz] the list is [abc, xyz, composite], and item 2 is not below the size 2,
		// so all users are loaded.
		ArrayList<String> replyAllList = getMentionAndReply();
		if (replyAllList.size() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.twtdl_user_select_dialog_title);

			ArrayList<String> dialogList = new ArrayList<String>();
			dialogList.addAll(replyAllList);
			dialogList.add(getString(R.string.twtdl_user_select_dialog_composite_timeline));

			builder.setItems(dialogList.toArray(new String[dialogList.size()]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The account may have gone away while the chooser was open, in which
							// case the screen closes.
							if (Soicha.self.account == null) {
								finish();
							} else {
								// Stored in a field so the worker thread started next can read the
								// chosen index.
								selectedItemIndex = item;
								showDialog(PROGRESS_GET_USER);
								new Thread(new Runnable() {

									private int errorMessageId = 0;
									private ArrayList<UserEntity> userEntityList = new ArrayList<UserEntity>();
									private boolean userNotFoundCompositeTimeline = false;

									private Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (!isFinishing()) {
												removeDialog(PROGRESS_GET_USER);
												// A composite timeline opens with whichever users
												// were found and also warns that some were missing;
												// an empty result gives only the not-found toast.
												if (!userEntityList.isEmpty()) {
													if (userNotFoundCompositeTimeline) {
														errorMessageId = R.string.twtdl_toast_user_notfound_composite;
													}
													startUserTimelineActivity(userEntityList);
												} else {
													errorMessageId = R.string.twtdl_toast_user_notfound;
												}
												if (errorMessageId != 0) {
													Toast.makeText(
															getApplicationContext(),
															getApplication().getString(
																	errorMessageId),
															Toast.LENGTH_LONG).show();
												}
											}
										}
									};

									@Override
									public void run() {

										// Recomputed from the same telement, so it matches the
										// list shown in the chooser.
										ArrayList<String> replyAllList = getMentionAndReply();
										// 複合タイムラインを指定
										if (replyAllList.size() <= selectedItemIndex) {
											for (String replyUserName : replyAllList) {
												try {
													final User user = Soicha.self.account.twitter
															.showUser(replyUserName);
													userEntityList.add(new UserEntity(user));
												} catch (TwitterException e) {
													userNotFoundCompositeTimeline = true;
												}
											}
										} else {
											try {
												final User user = Soicha.self.account.twitter
														.showUser(replyAllList
																.get(selectedItemIndex));
												userEntityList.add(new UserEntity(user));
											} catch (TwitterException e) {
												// エラーは処理しない
											}
										}
										handler.sendEmptyMessage(0);
									}
								}).start();
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// With only the author to show, a cached user is used directly when its id is known;
			// otherwise it is fetched by screen name for search results or by id.
			ArrayList<UserEntity> userEntityList = new ArrayList<UserEntity>();
			UserInfo userInfo = UserInfo.getInstance();
			if (telement.userid != 0l && userInfo.containsKey(telement.userid)) {
				userEntityList.add(UserInfo.getInstance().get(telement.userid));
				startUserTimelineActivity(userEntityList);
			} else {
				showDialog(PROGRESS_GET_USER);
				new Thread(new Runnable() {

					private int errorMessageId = 0;
					ArrayList<UserEntity> userEntityList = new ArrayList<UserEntity>();

					private Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (!isFinishing()) {
								removeDialog(PROGRESS_GET_USER);
								if (!userEntityList.isEmpty()) {
									startUserTimelineActivity(userEntityList);
								} else {
									errorMessageId = R.string.twtdl_toast_user_notfound;
								}
								if (errorMessageId != 0) {
									Toast.makeText(getApplicationContext(),
											getApplication().getString(errorMessageId),
											Toast.LENGTH_LONG).show();
								}
							}
						}
					};

					@Override
					public void run() {
						try {
							User user;
							if (searchElementFlg) {
								user = Soicha.self.account.twitter.showUser(telement.screenName);
							} else {
								user = Soicha.self.account.twitter.showUser(telement.userid);
							}
							userEntityList.add(new UserEntity(user));
						} catch (TwitterException e) {
							// エラーは処理しない
						}
						handler.sendEmptyMessage(0);
					}
				}).start();
			}

		}
	}

	/**
	 * The list is passed as one extra, so a composite timeline receives several users at once.
	 */
	final void startUserTimelineActivity(ArrayList<UserEntity> userEntityList) {
		Intent i = new Intent(getApplicationContext(), UserTimelineActivity.class);
		i.putExtra("userEntity", userEntityList);
		startActivityForResult(i, USER_TIMELINE);
	}

	/**
	 * お気に入り解除処理
	 */
	private void destroyFavarite() {
		// Removes the favorite remotely, then on success clears the flag in every TimelineImpl and
		// in the stored status row, whose null id means it is not in the database.
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_DESTROY_FAVORITE);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_DESTROY_FAVORITE);
							if (errorMessageId == 0) {
								for (TimelineBase timeline : Soicha.self.timelines) {
									if (timeline instanceof TimelineImpl) {
										((TimelineImpl) timeline).updateFavorite(telement.messageid,
												false);
									}
								}
								TweetDetailActivity.this.finish();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(errorMessageId),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				};

				@Override
				public void run() {
					try {
						Soicha.self.account.twitter.destroyFavorite(telement.messageid);
					} catch (TwitterException e) {
						errorMessageId = R.string.twtdl_toast_destroy_favorite_error;
					}
					StatusDao statusDao = new StatusDao(getApplicationContext());
					StatusEntity tmpEntity = statusDao.findById(telement.messageid);
					if (errorMessageId == 0 && tmpEntity.id != null) {
						tmpEntity.favorited = false;
						statusDao.replace(tmpEntity);
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * お気に入り登録処理
	 */
	private void createFavarite() {
		// Mirror of destroyFavarite that sets the favorited flag to true everywhere on success.
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_CREATE_FAVORITE);
			new Thread(new Runnable() {
				private int errorMessageId = 0;
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_CREATE_FAVORITE);
							if (errorMessageId == 0) {
								for (TimelineBase timeline : Soicha.self.timelines) {
									if (timeline instanceof TimelineImpl) {
										((TimelineImpl) timeline).updateFavorite(telement.messageid,
												true);
									}
								}
								TweetDetailActivity.this.finish();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(errorMessageId),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				};

				@Override
				public void run() {
					try {
						Soicha.self.account.twitter.createFavorite(telement.messageid);
					} catch (TwitterException e) {
						errorMessageId = R.string.twtdl_toast_create_favorite_error;
					}
					StatusDao statusDao = new StatusDao(getApplicationContext());
					StatusEntity tmpEntity = statusDao.findById(telement.messageid);
					if (errorMessageId == 0 && tmpEntity.id != null) {
						tmpEntity.favorited = true;
						statusDao.replace(tmpEntity);
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}


	/**
	 * 公式RT 処理
	 */
	private void officialReTweetProcess(final Account account) {
		// Requires an active account but retweets as the account passed in, which may be another
		// account picked in the chooser; the screen stays open and shows a toast for the result.
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_OFFICIAL_RT);// プログレスダイアログを表示

			new Thread(new Runnable() {
				private int errorMessageId = 0;

				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							removeDialog(PROGRESS_OFFICIAL_RT);
							if (errorMessageId != 0) {
								Toast.makeText(getApplicationContext(),
										getApplication().getString(errorMessageId),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getApplication().getString(
												R.string.twtdl_toast_rt_success), Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				};

				@Override
				public void run() {
					try {
						account.twitter.retweetStatus(telement.messageid);
					} catch (TwitterException e) {
						errorMessageId = R.string.twtdl_toast_rt_error;
					}
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * リンク文字短縮時のダイアログ表示制御
	 *
	 * @param url
	 */
	public void urlLinkExtendMethod(final String url) {
		// Offers two actions for a link: open it as is, or resolve its final URL on a worker
		// thread, where an empty result counts as failure, and confirm before opening.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(url);
		builder.setItems(R.array.twtdl_url_dialog_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which) {
				case 0:// 通常
					TweetDetailActivity.this.startActivity(SoichaUtil
							.getUrlBrowsingIntent(getApplicationContext(), url));
					break;
				case 1:// 完全拡張URL
					showDialog(PROGRESS_EXPANDURL);// プログレスダイアログを表示

					new Thread(new Runnable() {
						private String expandUrl = "";
						private Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (!isFinishing()) {
									removeDialog(PROGRESS_EXPANDURL);
									if (expandUrl.equals("")) {
										Toast.makeText(getApplicationContext(),
												R.string.twtdl_expand_url_error, Toast.LENGTH_LONG)
												.show();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												TweetDetailActivity.this);
										builder.setTitle(R.string.twtdl_comfirm_expand_url_title);
										builder.setMessage(expandUrl);
										builder.setPositiveButton(
												R.string.twtdl_comfirm_expand_url_message_ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														final ArrayList<ImageUrl> imageList = Image
																.createImageUrlList(
																		expandUrl, null);
														if (imageList.size() > 0) {
															// Each image URL found in the expanded link starts
															// its own activity: YouTube links open for browsing
															// and the rest open in ImageViewerActivity with the
															// displayed tweet.
															for (ImageUrl imageUrl : imageList) {
																if (imageUrl.originalURL
																		.indexOf("youtube") >= 0
																		|| imageUrl.originalURL
																				.indexOf("youtu.be") >= 0) {
																	TweetDetailActivity.this.startActivity(SoichaUtil
																			.getUrlBrowsingIntent(
																					getApplicationContext(),
																					expandUrl));
																} else {
																	final Intent intent = new Intent(
																			TweetDetailActivity.this,
																			ImageViewerActivity.class);
																	intent.putExtra(
																			"image_url_key",
																			imageUrl.fullImageURL);
																	intent.putExtra(
																			"original_url_key",
																			imageUrl.originalURL);
																	intent.putExtra(
																			"file_name_key",
																			imageUrl.fileName);
																	intent.putExtra(
																			"tweet_element_key",
																			telement);
																	TweetDetailActivity.this
																			.startActivity(intent);
																}
															}
														} else {
															// An expanded link with no image URL opens like any
															// other link.
															TweetDetailActivity.this.startActivity(SoichaUtil
																	.getUrlBrowsingIntent(
																			getApplicationContext(),
																			expandUrl));
														}
													}
												});
										builder.setNegativeButton(
												R.string.twtdl_comfirm_expand_url_message_cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														// 何もしない
													}
												});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
								}
							}
						};

						@Override
						public void run() {
							expandUrl = UrlExpandUtil.expandUrl(url);
							handler.sendEmptyMessage(0);
						}
					}).start();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the "other" menu in a fixed order; the item index decides the action, so the order of
	 * the adds must match the switch below.
	 */
	private void otherAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.twtdl_other_select_action);

		ArrayList<String> dialogList = new ArrayList<String>();
		dialogList.add(getString(R.string.twtdl_other_select_dialog_user_mute));
		dialogList.add(getString(R.string.twtdl_other_select_dialog_client_mute));
		dialogList.add(getString(R.string.yahoo_search_phrase));

		builder.setItems(dialogList.toArray(new String[dialogList.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (Soicha.self.account == null) {
							finish();
						} else {
							selectedItemIndex = item;

							Intent muteAddIntent = new Intent(TweetDetailActivity.this, SoichaMuteInputActivity.class);
							switch (selectedItemIndex) {
								case 0:			//ユーザミュート
									// INPUT_TYPE is the index plus 2, so user mute sends 2 with
									// the author's screen name and client mute sends 3 with the
									// stripped client name.
									muteAddIntent.putExtra("INPUT_TYPE",  (selectedItemIndex + 2));
									muteAddIntent.putExtra("DISP_MODE", 0);
									muteAddIntent.putExtra("MODIFY_STR", screen_name);
									muteAddIntent.putExtra("CHK_TARGET", "");
									startActivity(muteAddIntent);
									break;
								case 1:			//クライアントミュート
									muteAddIntent.putExtra("INPUT_TYPE",  (selectedItemIndex + 2));
									muteAddIntent.putExtra("DISP_MODE", 0);
									muteAddIntent.putExtra("MODIFY_STR", client_name);
									muteAddIntent.putExtra("CHK_TARGET", "");
									startActivity(muteAddIntent);
									break;
								case 2:			//キーフレーズ
									// The key phrase item hands the raw message text to
									// YahooSearchActivity.
									startActivity(new Intent(TweetDetailActivity.this, YahooSearchActivity.class)
											.putExtra(YahooSearchActivity.TWEET_MESSAGE_KEY, telement.message));
									break;
							}

						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return;
	}


	/**
	 *
	 * @param viewWidth 枠の幅
	 * @param textSize  元となるテキストサイズ
	 * @param text 枠の中に入れるテキスト
	 * @return 変更可能な文字サイズ
	 */
	private float resizeNameFontSize(final int viewWidth, final float textSize, final String text) {
		// Lowers the size one pixel at a time until the measured text fits: with a width of 300
		// and text measuring 360 at 30px, it tries 29, 28 and so on and returns the first size
		// whose width is at most 300.
		Paint paint = new Paint();
		float textSizeTemp = textSize;
		paint.setTextSize(textSizeTemp);
		// 現在の幅を取得するために使用
		float textWidth = paint.measureText(text);

		// 枠の大きさを超えない限りは文字サイズは変更しない
		while (viewWidth < textWidth) {
			textSizeTemp--;
			paint.setTextSize(textSizeTemp);
			textWidth = paint.measureText(text);
		}
		return textSizeTemp;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The room for the display name is the display width minus twice the icon width; the name
		// is shrunk only when its view is wider than that.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		int dispWidth = wm.getDefaultDisplay().getWidth();

		// 動的にサイズを変更
		int iconSize = ((ImageView) findViewById(R.id.TDElementUserIcon)).getWidth();
		int viewWidth = dispWidth - (iconSize * 2);

		// 文字サイズ取得
		float textSize = ((TextView) findViewById(R.id.TxtUserId)).getTextSize();
		final String text = ((TextView) findViewById(R.id.TxtUserId)).getText().toString();

		if (((TextView) findViewById(R.id.TxtUserId)).getWidth() > viewWidth) {
			float resizeTextSize = resizeNameFontSize(viewWidth, textSize, text);
			((TextView) findViewById(R.id.TxtUserId)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					resizeTextSize);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent and routes through the View overload so the root is recorded in
		// m_contentView.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saves the DM flag so onCreate can restore it after the activity is recreated.
		outState.putBoolean("DIRECT_MESSAGE_FLG", isDirectMessageFlg);
	}
}
