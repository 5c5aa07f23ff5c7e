/*
 * Shows one Facebook feed item, passed in through the intent extras as a serialized element: the
 * message with clickable links, the poster, an optional thumbnail and link block, a like summary
 * and the comment list. Liking, unliking, posting a comment and loading comments each run on a
 * worker thread that calls the Graph API through the account's facebook object. Each worker then
 * posts to a Handler that updates the views on the UI thread and pushes the refreshed element to
 * every Facebook timeline. The element field is the shared state: workers replace it or extend its
 * comment list, and the display methods read it again each time they run. Comment text comes back
 * from PostTweetActivity through onActivityResult, and imageViewMap ties commenter ids to avatar
 * views so that notifyCommentImage can fill in the bitmaps later.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.FacebookFeedImpl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.URLClickableSpan;
import jp.co.welrofen.android.soicha.adapter.FacebookCommentElement;
import jp.co.welrofen.android.soicha.adapter.FacebookFeedElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.soicha.util.UrlExpandUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;
import jp.co.welrofen.android.util.ConvertTweetMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebookフィード詳細画面
 *
 */
public class FacebookFeedDetailActivity extends Activity {
	/**
	 * Extras key under which the caller puts the serialized FacebookFeedElement; onCreate shows a
	 * toast and finishes when it is absent.
	 */
	public static final String FEED_ELEMENTS_KEY = "feed_elements_key";

	/**
	 * Request codes for startActivityForResult; onActivityResult only acts on POST_TWEET, whose
	 * result carries the comment text to send.
	 */
	public static final int POST_TWEET = 1000;
	public static final int USER_FEED = 1001;

	/**
	 * Root view recorded by the setContentView overrides so that onDestroy can release the
	 * drawables of the whole tree.
	 */
	private ViewGroup m_contentView = null;
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog; each worker
	 * removes the same id it showed.
	 */
	private final int PROGRESS_LOADMESSAGE = 1;
	private final int PROGRESS_SENDMESSAGE = 2;
	
	private final int ERROR_SEARCHWORD = 5;
	private final int PROGRESS_EXPANDURL = 15;
	
	/**
	 * Full opacity for ImageView.setAlpha(int), whose range is 0 to 255.
	 */
	private final int ENABLE_ALPHA_VALUE = 255;
	
	/** 表示フィード情報 */
	private FacebookFeedElement element = null;
	/**
	 * Shared Avatar instance, set in onCreate; comment rows use it for the base icon size and for
	 * loading the commenter bitmaps.
	 */
	private Avatar privateAvatarInstance;
	
	/**
	 * Account id captured when the activity object is built, or 0 when no account is set; it is
	 * the key for per-user settings and is used to recognise the user's own like.
	 */
	final long userId;
	
	/**
	 * Commenter id mapped to the avatar views still waiting for that user's bitmap;
	 * setCommentDisplay clears it and notifyCommentImage removes entries as it fills them.
	 */
	private HashMap<Long,ArrayList<ImageView>> imageViewMap;
	/** コンストラクタ */
	public FacebookFeedDetailActivity(){
		// Runs at instantiation, before onCreate, so it reads whatever account is current at that
		// moment.
		userId = Soicha.self.account != null? Soicha.self.account.userid : 0L;
		imageViewMap = new HashMap<Long,ArrayList<ImageView>>();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The no-title feature has to be requested before any content view is set, so this call
		// must stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the overridden setContentView(int), which inflates the layout and records
		// it in m_contentView.
		setContentView(R.layout.facebook_feed_detail_element);
		
		LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//loading xml

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			element = (FacebookFeedElement)extras.getSerializable(FEED_ELEMENTS_KEY);
		}

		// Without an element nothing below can run; the return stops onCreate right after finish
		// so no later line dereferences null.
		if (element == null) {
			Toast.makeText(getApplicationContext(),R.string.faced_param_notfound, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		privateAvatarInstance = Avatar.getInstance();
		SoichaConfig config = new SoichaConfig();
		// Per-user display settings, all keyed by the account id: font size, thumbnail size,
		// whether to keep line breaks, and the mobilizer prefix.
		float fontsize = config.getFontSize(userId);
		int thumbnailSize = config.getThumbnailSize(userId);
		boolean newLineFlg = config.getDispNewLine(userId);
		String mobilizer = config.getMobilizer(userId);
		// テキストの設定
		TextView message = (TextView)findViewById(R.id.faced_message);
		message.setTextSize(fontsize);
		if (SoichaUtil.isNotEmpty(element.message)) {
			if(newLineFlg){
				message.setText(element.message);
			}else{
				// With line breaks turned off, CR is dropped and LF becomes a space, so "a\r\nb"
				// becomes "a b".
				String newLineText = element.message;
				newLineText = newLineText.replace("\r", "");
				newLineText = newLineText.replace("\n", " ");
				message.setText(newLineText);
			}
			message.setVisibility(View.VISIBLE);
		} else {
			message.setText(null);
			message.setVisibility(View.GONE);
		}
	
		// Converts the message to HTML with anchors for its links, using the mobilizer setting, so
		// that Html.fromHtml yields URLSpan objects for the loop below.
		String msg = ConvertTweetMessage.toHtml(element.message, mobilizer);
		TextView messageview = (TextView)findViewById(R.id.faced_message);
		messageview.setText(Html.fromHtml(msg));
		Log.d("Soicha", "toHtml[" + Html.fromHtml(msg) + "]");
		
		// Copies the text into a SpannableString so that spans can be removed and added in place.
		SpannableString spannable = new SpannableString(messageview.getText());
		URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		boolean urlExpandFlg = config.getURLExpand(userId);
		boolean includeBrowserFlg = config.getIncludeBrowser(userId);
		// Each URLSpan is replaced at the same start and end offsets by a URLClickableSpan when
		// URL expansion or in-app browsing is enabled; otherwise the default URLSpan stays.
		for (URLSpan urlSpan : urlSpans) {
			String url = urlSpan.getURL();
			String noMobilizerUrl = url;
			if(SoichaUtil.isNotEmpty(mobilizer)){
				noMobilizerUrl.replace(mobilizer, "");
			}
			int s = spannable.getSpanStart(urlSpan);
			int e = spannable.getSpanEnd(urlSpan);

			boolean imageFlg = false;
			if (! imageFlg && (urlExpandFlg || includeBrowserFlg)) {
				spannable.removeSpan(urlSpan);
				spannable.setSpan(new URLClickableSpan(this,url,messageview,urlExpandFlg,includeBrowserFlg), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		messageview.setText(spannable);
		// LinkMovementMethod is what routes taps to the clickable spans; without it the links
		// render but do nothing.
		messageview.setMovementMethod(LinkMovementMethod.getInstance());

		// ユーザー名・画像の設定
		((TextView)findViewById(R.id.faced_date)).setText(element.createdTime);
		
		((TextView)findViewById(R.id.faced_name)).setText(element.userName);

		LinearLayout thumbnailArea = (LinearLayout)findViewById(R.id.thumbnail_area);
		// With a picture, the cached file "fb" plus feed id plus ".png" is shown directly when it
		// exists; otherwise a progress-bar placeholder for the same file name is added.
		if(SoichaUtil.isNotEmpty(element.picture)){
			thumbnailArea.setVisibility(View.VISIBLE);
			// Clears any earlier children so that only one thumbnail view is ever in the area.
			thumbnailArea.removeAllViewsInLayout();
			if (Image.IsFileExist("fb" + element.feedid + ".png")) {
				ImageView addImage = Image.getThumbnailImageView(getApplicationContext(), "fb" + element.feedid + ".png", null,null, thumbnailSize, null);
				thumbnailArea.addView(addImage);
			}else{
				View thumbnail = Image.getThumbnailProgressBar(vi, getApplicationContext(), "fb" + element.feedid + ".png",null,null,thumbnailSize,null);
				thumbnailArea.addView(thumbnail);
			}
		} else {
			thumbnailArea.setVisibility(View.GONE);
			thumbnailArea.removeAllViewsInLayout();
		}
		
		if(SoichaUtil.isNotEmpty(element.link)){
			// The tap target is the thumbnail area itself; the link opens with the account's
			// mobilizer prefix placed in front of it.
			final String url = element.link;
			LinearLayout link_area = (LinearLayout) findViewById(R.id.thumbnail_area);
			link_area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), (new SoichaConfig().getMobilizer(Soicha.self.account.userid))+url);
					startActivity(intent);
				}
			});
			// Swaps the area's background while it is touched, as tap feedback.
			ChangeBackgroundListener.setTouchListener(link_area, R.drawable.faced_background_detail);
		}
		
		TextView imageName = (TextView) findViewById(R.id.faced_image_name);
		// Name, caption and description are each hidden with GONE when empty, so they take no
		// space.
		if (SoichaUtil.isNotEmpty(element.name)) {
			imageName.setText(element.name);
			imageName.setVisibility(View.VISIBLE);
		} else {
			imageName.setText(null);
			imageName.setVisibility(View.GONE);
		}

		TextView caption = (TextView) findViewById(R.id.faced_caption);
		if (SoichaUtil.isNotEmpty(element.caption)) {
			caption.setText(element.caption);
			caption.setVisibility(View.VISIBLE);
		} else {
			caption.setText(null);
			caption.setVisibility(View.GONE);
		}

		TextView description = (TextView) findViewById(R.id.faced_description);
		if (SoichaUtil.isNotEmpty(element.description)) {
			description.setText(element.description);
			description.setVisibility(View.VISIBLE);
		} else {
			description.setText(null);
			description.setVisibility(View.GONE);
		}

		// Draws the like summary and binds the like button to the matching action.
		setLikeDisplay();
		// Comments are fetched from the network when no list is cached or its size differs from
		// commentCount; for example, a count of 5 with 2 cached entries triggers loadComments.
		setCommentDisplay(element.commentList == null || element.commentCount != element.commentList.size());

		View linearLayoutComment = findViewById(R.id.linearLayoutComment);
		ImageView replyImg = (ImageView) findViewById(R.id.ImgComment);
		TextView replyText = (TextView) findViewById(R.id.TxtBtnName01);
		// コメントボタン
		replyText.setText(R.string.faced_button_comment);
		// Shows the comment icon at full opacity.
		replyImg.setAlpha(ENABLE_ALPHA_VALUE);
		// Opens the comment editor; the text comes back through onActivityResult under POST_TWEET.
		linearLayoutComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startComment(false,false);
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(
				linearLayoutComment,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

		View linearLayoutBasic = findViewById(R.id.linearLayoutBasic);
		TextView faBasic = (TextView) findViewById(R.id.TxtBtnName02);
		// 基本データボタン
		faBasic.setText(R.string.faced_button_basic);
		linearLayoutBasic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//url生成
				//http://m.facebook.com/#!/profile.php?id=00000&v=info&refid=9
				String url = "http://m.facebook.com/#!/profile.php?id="+element.userid+"&v=info&refid=9";
				// Opens the poster's mobile profile info page, built from the element's userid.
				Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), url);
				startActivity(intent);
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(
				linearLayoutBasic,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

		View linearLayoutWall = findViewById(R.id.linearLayoutWall);
		TextView faWall = (TextView) findViewById(R.id.TxtBtnName03);
		// ウォールボタン
		faWall.setText(R.string.faced_button_wall);
		linearLayoutWall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the poster's wall with the name and id as extras; SINGLE_TOP reuses an
				// instance already on top instead of stacking a second one.
				Intent i = new Intent(getApplicationContext(), FacebookWallActivity.class);
				i.putExtra("userAccountName",element.userName);
				i.putExtra("userAccountId", element.userid);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, USER_FEED);
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(
				linearLayoutWall,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

		View linearLayoutShare = findViewById(R.id.linearLayoutShare);
		TextView faShare = (TextView) findViewById(R.id.TxtBtnName04);
		// 共有ボタン
		faShare.setText(R.string.faced_button_share);
		linearLayoutShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares only the plain message text, through a chooser titled with the app label.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, element.message);
				startActivity(Intent.createChooser(intent, getString(R.string.app_label)));
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(
				linearLayoutShare,
				R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for each id; unknown ids fall back to the superclass. The progress
		// dialogs can be dismissed with back, but that does not stop the worker thread, whose
		// handler still removes the dialog later.
		Dialog dialog = null;
		if (id == PROGRESS_LOADMESSAGE) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.faced_progress_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == PROGRESS_SENDMESSAGE) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.faced_progress_send_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == PROGRESS_EXPANDURL) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.twtdl_progress_expand_url));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
		} else if (id == ERROR_SEARCHWORD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.twtdl_searchword_error_title);
			builder.setMessage(R.string.twtdl_searchword_error_message);
			builder.setPositiveButton(R.string.twtdl_searchword_error_message_ok, null);
			builder.setCancelable(true);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Leaves the screen whenever it resumes without an account, since every network action
		// depends on Soicha.self.account.
		if (Soicha.self.account == null) {
			finish();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent, a missing extra or a whitespace-only comment is ignored; the "FB_COMMNT"
		// key has to match the one the posting screen sets.
		if (requestCode == POST_TWEET) {
			if (data != null) {
				String comStr = data.getStringExtra("FB_COMMNT");
				if (comStr != null && 0 < comStr.trim().length()) {
					commentProcess(comStr);
				}
			}
		}
	}
	
	/**
	 * いいね表示部を設定
	 */
	private void setLikeDisplay(){
		// Rereads element on every call, which lets the like worker refresh the screen after
		// replacing it; each call rebinds the button to the opposite action.
		ImageView likeImg = (ImageView) findViewById(R.id.faced_like_img);
		TextView likeTxt = (TextView) findViewById(R.id.faced_like_text);
		Button likeBtn = (Button) findViewById(R.id.faced_like_button);
		if(0 < element.likesCount){
			likeImg.setVisibility(View.VISIBLE);
			likeTxt.setVisibility(View.VISIBLE);
			likeTxt.setText(getLikeTextMessage());
		}else{
			likeImg.setVisibility(View.GONE);
			likeTxt.setText(null);
			likeTxt.setVisibility(View.GONE);
		}
		// The button becomes "cancel like" when the user's own id is among the likers, and "like"
		// otherwise.
		if(isOwnerLike()){
			likeBtn.setText(R.string.faced_like_cancel_button_text);
			likeBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					likeProcess(false);
				}
			});
		}else{
			likeBtn.setText(R.string.faced_like_button_text);
			likeBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					likeProcess(true);
				}
			});
		}
	}

	/**
	 * いいね処理
	 */
	private void likeProcess(boolean likeFlg){
		// Finishes instead of sending when the account is gone.
		if (Soicha.self.account == null) {
			finish();
		} else {
			// Shown before the worker starts; the handler removes it on both the success and the
			// failure paths.
			showDialog(PROGRESS_LOADMESSAGE);
			(new Thread(new Runnable() {
				// These fields are written by the worker before sendEmptyMessage and read by the
				// handler afterwards; errorMessageId 0 means success.
				JSONObject newElementJson;
				String result;
				int errorMessageId = 0;
				// Created while the Runnable is built on the UI thread, so the Handler is bound to
				// the main looper and handleMessage may touch views.
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Skips all view work once the activity is finishing.
						if (!isFinishing()) {
							removeDialog(PROGRESS_LOADMESSAGE);
							if (errorMessageId != 0) {
								Toast.makeText(getApplicationContext(),errorMessageId, Toast.LENGTH_LONG).show();
							} else {
								setLikeDisplay();
								// Pushes the refreshed element to each Facebook timeline so that
								// its list matches this screen.
								for(TimelineBase timeline:Soicha.self.timelines){
									if(timeline instanceof FacebookFeedImpl){
										((FacebookFeedImpl)timeline).updateElement(element);
									}
								}
							}
						}
					}
				};
				@Override
				public void run() {
					if(likeFlg){
						//likeを押す
						try {
							// POSTs to the object's likes edge; only the exact response body
							// "true" counts as success, and anything else shows the like error.
							result = Soicha.self.account.facebook.request(String.valueOf(element.objectid) + "/likes", new Bundle(), "POST");
						} catch (IOException e) {
							e.printStackTrace();
							errorMessageId = R.string.faced_like_error_message;
							handler.sendEmptyMessage(0);
							return;
						}
						if(!"true".equals(result)){
							errorMessageId = R.string.faced_like_error_message;
							handler.sendEmptyMessage(0);
							return;
						}
					}else{
						//likeをキャンセル
						try {
							// DELETE on the same edge removes the like; the success check is the
							// same one used for liking.
							result = Soicha.self.account.facebook.request(String.valueOf(element.objectid) + "/likes", new Bundle(), "DELETE");
						} catch (IOException e) {
							e.printStackTrace();
							errorMessageId = R.string.faced_like_cancel_error_message;
							handler.sendEmptyMessage(0);
							return;
						}
						if(!"true".equals(result)){
							errorMessageId = R.string.faced_like_cancel_error_message;
							handler.sendEmptyMessage(0);
							return;
						}
					}
					// facebookから更新後のフィードを取得
					try {
						// Fetches the object again and replaces element, so that like counts and
						// names come from the server; a JSON, Facebook or I/O error all map to one
						// message.
						newElementJson = Util.parseJson(Soicha.self.account.facebook.request(String.valueOf(element.objectid), new Bundle(), "GET"));
						element = new FacebookFeedElement(newElementJson);
					} catch (JSONException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (FacebookError e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					}
					handler.sendEmptyMessage(0);
				}
			})).start();
		}
	}

	/**
	 * 自分が「いいね」しているかを確認
	 */
	private boolean isOwnerLike(){
		//likes自体がないか、自分のidが含まれない場合はfalseを返して終了
		if((element.likes==null)||!(element.likes.containsKey(userId))){
			// likes maps liker ids to names; the result is false when the map is missing or lacks
			// the account id, and with no account userId is 0.
			return false;
		}else{
			return true;
		}
	}

	/**
	 * 「いいね」のメッセージを生成
	 * @return メッセージ
	 */
	private String getLikeTextMessage(){
		// Builds the like phrase. It is empty with no likes or no like map. With 1 like that is
		// the user's own, it is the "you like this" string. Under 3 likes it lists up to two
		// names, "you" first, then adds the others suffix. From 3 up it is the count followed by
		// the people and others strings.
		String resultText="";
		if(0==element.likesCount || element.likes==null || element.likes.size()==0){
			return resultText;
		}else if(element.likesCount<3){
			int nameCount=0;
			if(isOwnerLike()){
				if(element.likesCount==1){
					resultText = getString(R.string.faced_like_message_like_you);
					return resultText;
				}
				// Own like first, with nameCount at 1, so that only one other name fits before the
				// cap.
				resultText += getString(R.string.faced_like_message_you);
				nameCount++;
			}
			// HashMap key order is unspecified, so which other name appears is not fixed.
			Set<Long> userIdSet=element.likes.keySet();
			for(long likesUserId:userIdSet){
				//自分はすでに入ってるので処理を回さない
				if(likesUserId == userId){
					continue;
				}
				// The "and" joiner goes only between names; for example, with likesCount 2 made up
				// of the user and one other, the result is "you", then "and", then that name, then
				// the suffix.
				if(resultText.length()>0){
					resultText += getString(R.string.faced_like_message_and);
				}
				resultText +=  element.likes.get(likesUserId);
				nameCount++;
				// Stops after two names in total, whether or not one of them is "you".
				if(nameCount==2){
					break;
				}
			}
			resultText += getString(R.string.faced_like_message_like_others);
		}else if(element.likesCount>=3){
			// For example, 5 likes gives "5" followed by the people string and the others suffix.
			resultText = String.valueOf(element.likesCount)+getString(R.string.faced_like_message_people)+getString(R.string.faced_like_message_like_others);
		}
		return resultText;
	}
	
	/**
	 * コメント表示部を設定
	 */
	private void setCommentDisplay(boolean loadFlg){
		// The avatar map is cleared because every row is rebuilt. When commentCount is 0, the
		// comment area keeps whatever children it already has.
		imageViewMap.clear();
		if(0!= element.commentCount){
			final LinearLayout commentArea = (LinearLayout) findViewById(R.id.comment_area);
			commentArea.removeAllViews();
			SoichaConfig config = new SoichaConfig();
			float fontsize = config.getFontSize(userId);
			int iconSize = config.getIconSize(userId);
			boolean newLineFlg = config.getDispNewLine(userId);
			// The loading header goes first, above any cached comments, while loadComments runs.
			if(loadFlg){
				commentArea.addView(getProgressView());
			}
			if(element.commentList != null){
			for(FacebookCommentElement commentElement:element.commentList){
					View v = getCommentView(commentElement,fontsize,iconSize,newLineFlg);
					commentArea.addView(v);
				}
			}
			// Starts the fetch only after the cached rows are on screen; the fetch handler redraws
			// with false, which drops the header.
			if(loadFlg){
				loadComments();
			}
		}
	}
	
	/**
	 * コメント項目を生成
	 * @param commentElement
	 * @param fontsize
	 * @param iconSize
	 * @param newLineFlg
	 * @return コメント項目
	 */
	private View getCommentView(FacebookCommentElement commentElement, float fontsize ,int iconSize ,boolean  newLineFlg){
		LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh comment row on each call, with no parent.
		View v = vi.inflate(R.layout.facebook_comment_element, null);
		ImageView avater = (ImageView) v.findViewById(R.id.FBCElementUserIcon);
		TextView date = (TextView) v.findViewById(R.id.FBCElementDate);
		TextView userName = (TextView) v.findViewById(R.id.FBCElementName);
		TextView message = (TextView) v.findViewById(R.id.FBCElementMessage);
		// Comments by the same user share one list, so a single bitmap later fills every avatar of
		// that user.
		if(imageViewMap.containsKey(commentElement.comment_userid)){
			ArrayList<ImageView> imageList = imageViewMap.get(commentElement.comment_userid);
			imageList.add(avater);
			imageViewMap.put(commentElement.comment_userid, imageList);
		}else{
			ArrayList<ImageView> imageList = new ArrayList<ImageView>();
			imageList.add(avater);
			imageViewMap.put(commentElement.comment_userid, imageList);
		}
		message.setTextSize(fontsize);
		if (SoichaUtil.isNotEmpty(commentElement.message)) {
			if(newLineFlg){
				message.setText(commentElement.message);
			}else{
				// Same line-break flattening as the main message: CR dropped, LF turned into a
				// space.
				String newLineText = commentElement.message.replace("\r", "").replace("\n", " ");
				message.setText(newLineText);
			}
			message.setVisibility(View.VISIBLE);
		} else {
			message.setText(null);
			message.setVisibility(View.GONE);
		}
		// The side length is the Avatar base size plus 15 per icon-size step; for example, a base
		// of 48 and a setting of 2 give a 78-pixel square.
		avater.setLayoutParams(new FrameLayout.LayoutParams(privateAvatarInstance.iconSize + (iconSize*15), privateAvatarInstance.iconSize + (iconSize*15)));
		// Hands the commenter id, the view and this activity to the Avatar instance to load the
		// bitmap.
		privateAvatarInstance.setFacebookBitmap(commentElement.comment_userid,avater, this);
		date.setText(commentElement.created_time);
		userName.setText(commentElement.comment_user_name);
		return v;
	}

	/**
	 * ローディングバーを生成
	 * @return ローディングバー
	 */
	private View getProgressView(){
		LayoutInflater vi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the comment header layout, used here as the loading bar.
		View v = vi.inflate(R.layout.list_element_comment_header, null);
		return v;
	}
	
	
	/**
	 * 過去コメント取得
	 */
	private void loadComments(){
		// Finishes instead of fetching when the account is gone.
		if (Soicha.self.account == null) {
			finish();
		} else {
			(new Thread(new Runnable() {
				JSONObject commentsJSON;
				private int errorMessageId = 0;
				// URL of the next comments page; null means the first request still has to go
				// through the facebook object.
				String getPagingNext = null;
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// On error the comments are still redrawn without the header, using
						// whatever is now in element.commentList.
						if (!isFinishing()) {
							if (errorMessageId != 0) {
								Toast.makeText(getApplicationContext(),errorMessageId, Toast.LENGTH_LONG).show();
								setCommentDisplay(false);
							} else {
								if(element.commentList != null){
									// After a full fetch commentCount is set to the list size, so
									// onCreate's size check sees them as equal.
									element.commentCount = element.commentList.size();
								}
								setCommentDisplay(false);
								for(TimelineBase timeline:Soicha.self.timelines){
									if(timeline instanceof FacebookFeedImpl){
										((FacebookFeedImpl)timeline).updateElement(element);
									}
								}
							}
						}
					}
				};
				@Override
				public void run() {
					// facebookからフィードのコメントを取得
					try {
						// Pages through the comments: the first page comes from the object's
						// comments edge and replaces the list, and each later page is fetched from
						// paging.next and appended. Three pages mean three requests.
						do {
							if(getPagingNext != null){
								commentsJSON = Util.parseJson(Util.openUrl(getPagingNext, "GET", null));
							}else{
								commentsJSON = Util.parseJson(Soicha.self.account.facebook.request(String.valueOf(element.objectid)+"/comments", new Bundle(), "GET"));
							}
							if(commentsJSON.has("data")){
								ArrayList<FacebookCommentElement> feedCommentList = new ArrayList<FacebookCommentElement>();
								JSONArray commentDataArray = commentsJSON.getJSONArray("data");
								for(int i = 0;i < commentDataArray.length();i++){
									feedCommentList.add(new FacebookCommentElement((JSONObject) commentDataArray.get(i)));
								}
								if(getPagingNext != null){
									element.commentList.addAll(feedCommentList);
								}else{
									element.commentList = feedCommentList;
								}
							}
							// Reset before reading paging, so the loop ends whenever a response
							// has no next link.
							getPagingNext = null;
							if(commentsJSON.has("paging")){
								JSONObject pagingJSON = commentsJSON.getJSONObject("paging");
								if(pagingJSON.has("next")){
									getPagingNext = pagingJSON.getString("next");
								}
							}
						} while (getPagingNext != null);
					} catch (JSONException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_comment_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (FacebookError e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_comment_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_comment_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					}
					handler.sendEmptyMessage(0);
				}
			})).start();
		}
	}
	
	/**
	 * Gives every avatar view waiting on this user the bitmap, then drops the entry, so later
	 * calls for the same id change nothing until the rows are rebuilt; it changes views, so it has
	 * to run on the UI thread.
	 */
	public void notifyCommentImage(Long userId, Bitmap bitmap){
		if(imageViewMap.containsKey(userId)){
			ArrayList<ImageView> imageList = imageViewMap.get(userId);
			for(ImageView image : imageList){
				image.setImageBitmap(bitmap);
			}
			imageViewMap.remove(userId);
		}
	}
	
	/**
	 * コメント処理
	 */
	private void commentProcess(final String comment){
		// Finishes instead of posting when the account is gone.
		if (Soicha.self.account == null) {
			finish();
		} else {
			showDialog(PROGRESS_SENDMESSAGE);
			(new Thread(new Runnable() {
				JSONObject newElementJson;
				int errorMessageId = 0;
				private Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!isFinishing()) {
							// On success the handler redraws with true, which shows the loading
							// header and fetches all comments again.
							removeDialog(PROGRESS_SENDMESSAGE);
							if (errorMessageId != 0) {
								Toast.makeText(getApplicationContext(),errorMessageId, Toast.LENGTH_LONG).show();
							} else {
								// コメントの表示だけ更新
								setCommentDisplay(true);
								for(TimelineBase timeline:Soicha.self.timelines){
									if(timeline instanceof FacebookFeedImpl){
										((FacebookFeedImpl)timeline).updateElement(element);
									}
								}
							}
						}
					}
				};
				@Override
				public void run() {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("message", comment);
						// Posts the text as the "message" parameter; the response body is not
						// checked, and only an IOException counts as a send failure.
						Soicha.self.account.facebook.request(String.valueOf(element.objectid)+"/comments", bundle, "POST");
					} catch (IOException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_comment_send_error_message;
						handler.sendEmptyMessage(0);
						return;
					}
					// facebookから更新後のフィードを取得
					try {
						// Fetches the object again so the new element carries the updated comment
						// count; any failure here shows the update-info error.
						newElementJson = Util.parseJson(Soicha.self.account.facebook.request(String.valueOf(element.objectid), new Bundle(), "GET"));
						element = new FacebookFeedElement(newElementJson);
					} catch (JSONException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (FacebookError e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						errorMessageId = R.string.faced_get_update_info_error_message;
						handler.sendEmptyMessage(0);
						return;
					}
					handler.sendEmptyMessage(0);
				}
			})).start();
		}
	}

	/**
	 * Shows a dialog titled with the URL. Item 0 opens it in a browser; item 1 expands it on a
	 * worker thread and then asks for confirmation before opening the result; any other index does
	 * nothing.
	 */
	public void urlLinkExtendMethod(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(url);
		builder.setItems(R.array.twtdl_url_dialog_array,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					switch (which) {
					case 0:
						Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), url);
						startActivity(intent);
						break;
					case 1:
						showDialog(PROGRESS_EXPANDURL);
						(new Thread(new Runnable() {
							// An empty string is the failure marker tested in handleMessage; it is
							// also the value when expansion never ran.
							private String expandUrl = "";
							private Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (!isFinishing()) {
										removeDialog(PROGRESS_EXPANDURL);
										if (expandUrl.equals("")) {
											Toast.makeText(getApplicationContext(),R.string.twtdl_expand_url_error, Toast.LENGTH_LONG).show();
										} else {
											AlertDialog.Builder builder = new AlertDialog.Builder(FacebookFeedDetailActivity.this);
											builder.setTitle(R.string.twtdl_comfirm_expand_url_title);
											builder.setMessage(expandUrl);
											builder.setPositiveButton(R.string.twtdl_comfirm_expand_url_message_ok,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int whichButton) {
													Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), expandUrl);
													startActivity(intent);
												}
											});
											builder.setNegativeButton(R.string.twtdl_comfirm_expand_url_message_cancel,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// Cancel only dismisses the dialog.
													;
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
						})).start();
						break;
					}
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startComment(boolean replyAllFlg, boolean qtFlg) {
		Intent i = new Intent(getApplicationContext(), PostTweetActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Passes the feed message as the reply context and marks the editor as a Facebook comment;
		// the result returns under POST_TWEET.
		i.putExtra("in_reply_to_text_key", element.message);
		i.putExtra("facebook_comment", "comment");
		startActivityForResult(i, POST_TWEET);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent and hands the view to setContentView(View), so every path
		// records m_contentView.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The cast requires the root of any layout passed in to be a ViewGroup.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Strips the drawables from the recorded view tree after the superclass teardown, then
		// drops the reference.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
