/*
 * Composes a status for the selected account and publishes it to Twitter, to Facebook, or to both.
 * initView reads intent extras, saved state and per-user settings, then builds the editor and its
 * buttons. Images picked from the camera, the gallery or another app pass through setPhotoInfo
 * into photoInfoList. The Update button leads to uploadAndPost, which may return a Facebook
 * comment to the caller, ask whether to use TwitLonger, or start UploadAndPostTask; that task
 * uploads images in the background and then calls postTweet and sendTweet. The shared state is
 * tweetAccount, tweetInfo, photoInfoList and facebookPostParam, and location updates are live only
 * between onResume and onPause.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.Camera;
import jp.co.welrofen.android.soicha.MultiReplyUtil;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.HashtaglistElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DraftDao;
import jp.co.welrofen.android.soicha.db.DraftEntity;
import jp.co.welrofen.android.soicha.db.HashtagDao;
import jp.co.welrofen.android.soicha.db.HashtagEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.Bitly;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.PhotoUploadContainer;
import jp.co.welrofen.android.util.TwitLongerUtil;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.media.MediaProvider;

/**
 * ツイート編集画面
 *
 */
public class PostTweetActivity extends Activity {

	/**
	 * Root view recorded by every setContentView override, so that onDestroy can strip the
	 * drawables of the whole tree.
	 */
	private ViewGroup m_contentView = null;

	// ツイートアカウント
	private Account tweetAccount = Soicha.self.account;

	/**
	 * Template for the update. postTweet never sends it directly: it copies the reply id,
	 * location, place id and display-coordinates flag from it into a fresh StatusUpdate. initView
	 * leaves it non-null on every path.
	 */
	private StatusUpdate tweetInfo;		// ツイート時のInfo

	/**
	 * Read from config only for accounts with a Twitter client. When true, the geo button toggles
	 * the per-user geotag setting. When false, the button appends a map link to the text instead.
	 */
	private boolean isGeoTagEnableFlg = false;		// GeoTagの対応の有無(Soicha内の部分的な対応を処理するフラグ)

	/**
	 * Per-user location permission from config, forced to false for accounts without a Twitter
	 * client. It gates listener registration in onResume and onPause, and getCurrentLocation
	 * returns null while it is false.
	 */
	private boolean isEnableLocation = true;		// 位置情報取得可能／不可フラグ

	/**
	 * Non-null only after uploadAndPost(true). It carries the message captured at that moment, is
	 * passed to Image.uploadImage, and is posted to me/feed by sendTweet.
	 */
	private Bundle	facebookPostParam = null;		// Facebookにpostする為のbundle

	/**
	 * Set in onCreate when a bundle exists, so initView does not add the shared image a second
	 * time: the restored photoInfoList already contains it.
	 */
	private boolean restoredFromState = false;		// True when onCreate received a saved state

	/**
	 * Alpha values on the 0 to 255 scale of ImageView.setAlpha; 100 dims buttons that are
	 * unavailable to accounts without Twitter.
	 */
	private static final int DISABLE_ALPHA_VALUE = 100;
	private static final int ENABLE_ALPHA_VALUE = 255;

	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Best fix from the listener. An accuracy of Float.MAX_VALUE, set in enableLocationListener,
	 * marks that no fix has been accepted yet. getCurrentLocation returns this same object, not a
	 * copy.
	 */
	private Location lastLocation = new Location("");
	/**
	 * Set when a provider reports AVAILABLE; both flags are cleared each time the listener is
	 * enabled or disabled.
	 */
	private boolean gotLocationGPS = false;
	private boolean gotLocationNetwork = false;

	/**
	 * One image waiting for a choice in the quality dialog. The dialog and
	 * onRetainNonConfigurationInstance both check it before tempImageUriList.
	 */
	private Uri tempImageUri = null;						// 一時的に利用するUri(マルチリプライの利用のとき利用される)
	/**
	 * Several images waiting for the quality dialog. It is used only when tempImageUri is null,
	 * and onCreate sets it from the retained non-configuration instance.
	 */
	private ArrayList<Uri> tempImageUriList = null;			// 一時的に利用するUri(マルチリプライの利用のとき利用される)

	/**
	 * Images queued for upload; each one costs 30 characters in getTweetCount. setPhotoInfo clears
	 * it first for accounts without Twitter, so those accounts hold at most one image.
	 * UploadAndPostTask empties it after uploading.
	 */
	private ArrayList<PhotoUploadContainer> photoInfoList = new ArrayList<PhotoUploadContainer>();		// アップロードする写真の情報

	/**
	 * Output target handed to the camera intent. Only the File is saved in the bundle; onCreate
	 * rebuilds the Uri from it.
	 */
	private Uri tempCameraUri = null;
	private File tempCameraFile = null;

	/**
	 * Extras read by initView: a plain text to post, or an image Uri shared from another app. The
	 * text wins if both are present.
	 */
	public static final String TACIT_EXTRA_TEXT_KEY = "tacit_extra_text_key";	// テキスト処理として投稿する
	public static final String TACIT_EXTRA_URI_KEY = "tacit_extra_uri_key";			// 写真として処理して投稿する

	public static final String TWEET_SELECTION_KEY = "tweet_selection_key";

	public static final String TWEET_MESSAGE_KEY = "tweet_message_key";

	public static final String TWEET_PHOTOINFO_KEY = "tweet_photoinfo_key";

	public static final String IN_REPLY_TO_TEXT_KEY = "in_reply_to_text_key";

	public static final String TWEET_FACEBOOK_COMMENT_KEY = "facebook_comment";

	public static final String SELECTED_HASHTAGS = "selected_hashtags";

	public static final String SELECTED_USER = "selected_user";

	/**
	 * Request codes passed to startActivityForResult and told apart in onActivityResult.
	 */
	public static final int REQUEST_PICK_IMAGE = 1001;
	public static final int REQUEST_CAMERA = 1002;

	public static final int HASHTAG_SELECT_ACTIViTY = 1003;

	public static final int DRAFT_SELECT_ACTIViTY = 1004;

	public static final int USER_SELECT_ACTIViTY = 1005;

	public static final int UPLOAD_LIST_ACTIViTY = 1006;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_PHOTO_INFO_LIST = "save_photo_info_list";

	private static final String SAVE_TEMP_CAMERA_FILE = "save_temp_camera_file";

	/**
	 * Text of the status being replied to, or of a restored draft. setInReplyToText shows it, and
	 * Twitter drafts store it.
	 */
	private String extraInReplyToText;

	/**
	 * True when the caller passed a non-blank Facebook comment. In that mode Update returns the
	 * text under FB_COMMNT instead of posting, and the in-reply title is hidden.
	 */
	private boolean facebookCommentFlg = false;

	/**
	 * Ids for showDialog and onCreateDialog. A managed dialog is built once and reused until
	 * removeDialog, so the account list and texts are fixed when first shown.
	 */
	private static final int selectImageQuality = 1;			// 画像の品質選択ダイアログID
	private static final int selectAccount = 2;					// アカウント選択ダイアログID
	private static final int imgUploadDialog = 3;				// 画像アップロード中ダイアログID
	private static final int progressAccountLoad = 4;			// アカウント読み込み中のダイアログ
	private static final int twitLongerConfirm = 5;				// TwitLonger確認ダイアログ
	private static final int postImageError = 6;				// 投稿時の画像エラー通知ダイアログダイアログID
	private static final int fileNotFoundError = 7;				// 投稿時の画像ファイルなしエラー通知ダイアログID
	private static final int progressTweetPost = 8;				// 通常のツイート時のProgressダイアログ

	/**
	 * Created while the activity is constructed on the UI thread, so posts and messages sent to it
	 * run on the main thread. It is used for the keyboard and for the text edits made by
	 * UploadAndPostTask.
	 */
	Handler handler = new Handler();

    /**
     * onCreate restores the photo list and the camera file before initView so that initView sees
     * them. It also takes any URIs that were still waiting for the quality dialog when the
     * configuration changed.
     */
    @Override
	public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	// アプリ復旧の時
        if(icicle != null) {
        	restoredFromState = true;
        	// 写真の情報の保存
        	Object savePhotoInfoListObject = icicle.get(SAVE_PHOTO_INFO_LIST);
        	// The instanceof test rejects other values stored under the key; the element type of
        	// the list is not checked.
        	if(savePhotoInfoListObject != null && savePhotoInfoListObject instanceof ArrayList<?>) {
        		photoInfoList = (ArrayList<PhotoUploadContainer>) savePhotoInfoListObject;
        	}
        	// 写真から選択時の情報の保存
        	Object tempCameraFileObject = icicle.get(SAVE_TEMP_CAMERA_FILE);
        	if(tempCameraFileObject != null && tempCameraFileObject instanceof File) {
        		tempCameraFile = (File)tempCameraFileObject;
        		tempCameraUri = Uri.fromFile(tempCameraFile);
        	}
        }

        // Value returned by onRetainNonConfigurationInstance before a configuration change; null
        // on a fresh start.
        ArrayList<Uri> saveArray = (ArrayList<Uri>) getLastNonConfigurationInstance();
    	if(saveArray != null) {
    		// Clearing the single Uri makes the quality dialog fall through to the restored list.
    		tempImageUri = null;
    		tempImageUriList = saveArray;
    	}

    	initView();
	}

	/**
	 * initView builds the whole screen. It resolves the account, adopts a status, photos and
	 * cursor from the extras, and sets the text, counters and reply preview. It then registers the
	 * location listener object and the click handlers for media, geo, shorten, draft, hashtag,
	 * user, update, avatar and multi-reply. The order matters: setPhotoInfo may run here before
	 * setContentView, which is why caracterCount checks that the view exists.
	 */
	@SuppressWarnings("unchecked")
	private void initView() {
    	Bundle extras = this.getIntent().getExtras();
		int tweet_selection = 0;
		String extrasMessage = null;

		SoichaConfig soichaConfig = new SoichaConfig();

        // When no global account is set, the accounts are loaded from the database and the one
        // whose userid equals the stored "userid" preference is selected. Exceptions in loading
        // are ignored, and tweetAccount keeps whatever value was reached.
        if(tweetAccount == null) {
        	tweetAccount = Soicha.self.account;
        	Log.d("SoiService","tweetAccount is " + tweetAccount);
        	// アプリが最初から実行されたとき
        	if(tweetAccount == null) {
        		SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                // A missing preference yields 0.
                long userID = settings.getLong("userid",0);
                ArrayList<AccountEntity> allAccount = (new AccountDao(getApplicationContext())).getAllAccount();
                // selectAccount receives a position in the loaded list, so index advances for
                // every account, not only for matches.
                int index = 0;
                try {
					ArrayList<Account> accounts = Account.loadData(allAccount);
					Soicha.setAccounts(accounts);
					// このときTwitterのみ対応
					for(Account account : accounts) {
						if(userID == account.userid) {
							Soicha.selectAccount(index);
							tweetAccount = Soicha.self.account;
						}
						index++;
					}
				} catch (Exception e) {
				}
        	}
        }

    	Log.d("SoiService","tweetAccount is " + tweetAccount);
    	isEnableLocation = soichaConfig.getChkLocation(tweetAccount.userid);

    	if(extras != null) {
    		Serializable su = extras.getSerializable("tweet");
			if(su != null && su instanceof StatusUpdate) {
	    		su = (StatusUpdate)su;
				tweetInfo = (StatusUpdate)su;
			}
			// getInt returns 0 when the key is absent, so the cursor defaults to the start.
			tweet_selection = extras.getInt(TWEET_SELECTION_KEY);					// テキストカーソル位置の指定
			extraInReplyToText = extras.getString(IN_REPLY_TO_TEXT_KEY);				// InReplyToTextの指定

			extrasMessage = extras.getString(TWEET_MESSAGE_KEY);						// Tweetのメッセージ
			// Both checks read the extra separately; a value of only whitespace does not switch to
			// comment mode.
			if(extras.getString(TWEET_FACEBOOK_COMMENT_KEY) != null && extras.getString(TWEET_FACEBOOK_COMMENT_KEY).trim().length() > 0) {
				facebookCommentFlg = true;
			}

			// 写真アップロード情報の取得
			ArrayList<PhotoUploadContainer> extraPhotoInfoList = (ArrayList<PhotoUploadContainer>)extras.getSerializable(TWEET_PHOTOINFO_KEY);
			if(extraPhotoInfoList != null) {
				photoInfoList = extraPhotoInfoList;
			}

    		// Shared text replaces any status from the "tweet" extra. A shared image starts an
    		// empty status. Both turn multi-reply off for the whole app because the flag is
    		// static.
    		String extraText = extras.getString(TACIT_EXTRA_TEXT_KEY);				// 画像とは関係のないテキストを受け取ったとき
    		Uri extraUri = extras.getParcelable(TACIT_EXTRA_URI_KEY);				// ほかの画像処理アプリから選択された画像を受け取ったとき
    		if(extraText != null) {
    			tweetInfo = new StatusUpdate(extraText);
    			MultiReplyUtil.multiReplyEnableFlg = false;
    		} else if(extraUri != null) {
    			tweetInfo = new StatusUpdate("");
    			MultiReplyUtil.multiReplyEnableFlg = false;

    			int contributeImageSize = soichaConfig.getContributeImageSize(tweetAccount.userid);
    			MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);
        		// After a restart the restored photo list already holds this image, so adding it
        		// again would duplicate it.
        		if(restoredFromState) {
        			// The photo list restored in onCreate already holds this image.
        		} else if((new SoichaConfig().getContributeImageSize(tweetAccount.userid)) == 4) {
    				// 画像の画質選択
   					tempImageUri = extraUri;
   					showDialog(selectImageQuality);
        		} else {
		    		setPhotoInfo(extraUri, mediaProvider, contributeImageSize);
        		}
    		}
    	}

    	// Only Twitter accounts get prefilled hashtags and a geotag flag. Other accounts get an
    	// empty status, and location is switched off for them.
    	if(tweetAccount.twitter != null) {
			if(tweetInfo == null) {
				String initTweet = "";
				// ハッシュタグ情報の処理
				HashtagDao db = new HashtagDao(getApplicationContext());
				// Saved hashtags are appended through returnHashtagMsg, which adds a leading space
				// and skips tags already present. For example, "#a" then "#b" gives " #a #b".
				for(HashtagEntity hashtagEntity : db.findByAccountId(tweetAccount.account_id, true)) {
					initTweet = returnHashtagMsg(initTweet, hashtagEntity.hashtag);
				}
				tweetInfo = new StatusUpdate(initTweet);
			}

			isGeoTagEnableFlg = soichaConfig.getGeoTag(tweetAccount.userid);
    	} else {
    		tweetInfo = new StatusUpdate("");
    		isEnableLocation = false;
    	}

		// アクティビティ表示
    	this.setContentView(R.layout.newtweet);

		// ツイートのメッセージ表示
    	EditText et = (EditText) this.findViewById(R.id.tweet_PostTweetMessage);
		// An explicit message extra takes precedence over the text of tweetInfo.
		if(extrasMessage != null){
			// 指定のメッセージがある場合
			et.setText(extrasMessage);
		} else {
			// ない場合
			et.setText(tweetInfo.getStatus());
		}

		// ツイート編集時のフォントサイズ設定
		et.setTextSize(soichaConfig.getEditFontSize(tweetAccount.userid));

		et.setHint(R.string.tweet_post_tweet_hint);

		// テキストの変化に対する処理
		et.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	caracterCount();
            }});

    	// テキストの全選択
    	et.setSelection(0, et.getText().length());
		// テキストの選択情報のリセット
		et.setSelection(tweet_selection);

		// キャラクターカウントのセット
    	TextView caracterCount = (TextView)this.findViewById(R.id.tweet_CharacterCount);
    	caracterCount.setTextColor(Color.WHITE);
    	caracterCount();

    	// Draftの記事のカウント
    	draftCount();

    	// InReplyToTextの設定
    	setInReplyToText();

		// Stretches the window to fill the screen; the layout may otherwise be shown at dialog
		// size.
		Window activity = this.getWindow();
		WindowManager.LayoutParams lp = activity.getAttributes();
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = ViewGroup.LayoutParams.FILL_PARENT;
		activity.setAttributes(lp);

		// The listener records which providers became available and keeps the best fix. A fix is
		// kept when its accuracy is under 20 m or no worse than the current best. Example: with a
		// best of 35 m, a 40 m fix is dropped and a 15 m fix is kept.
		this.locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d("Soicha","Location Status changed : " + provider + " [" + status + "]");
				if(status == LocationProvider.AVAILABLE) {
					if(provider.equals(LocationManager.GPS_PROVIDER)) {
						gotLocationGPS = true;
					} else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
						gotLocationNetwork = true;
					}
				}
			}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
			public void onLocationChanged(Location location) {
				// 一定精度よりも高い、もしくはLastLocationよりも高精度の取得
				if(location.getAccuracy() < 20 || location.getAccuracy() <= lastLocation.getAccuracy()) {
					lastLocation.set(location);
					Log.d("Soicha","Location Changed : (" + location.getLongitude() + "," + location.getLatitude() + ")");
					ProgressIndicator.updateStatus("現在地 : (" + location.getLongitude() + "," + location.getLatitude() + ")");
				}
			}
		};

    	// メディアアップロードボタンをクリック
		ImageView mediaButton = (ImageView)findViewById(R.id.tweet_Media);
		// Items are matched by position: 0 is the camera, 1 is the gallery, 2 is the upload list.
		mediaButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// ダイアログでアクションを選択
                ArrayList<String> imageDialogList = new ArrayList<String>();
                imageDialogList.add(getString(R.string.tweet_post_image_select_camera));
                imageDialogList.add(getString(R.string.tweet_post_image_select_library));
                imageDialogList.add(getString(R.string.tweet_post_image_select_image_list));

                final AlertDialog mediaDialog = new AlertDialog.Builder(PostTweetActivity.this)
                .setTitle(R.string.tweet_post_image_select_title)
                .setItems(imageDialogList.toArray(new String[imageDialogList.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	SoichaConfig soichaconfig = new SoichaConfig();
                      	switch(which){
                            case 0:
                            	// カメラへ飛ぶ
                            	InputMethodManager imm0 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            					// Hides the keyboard before leaving; getCurrentFocus must return a
            					// view here.
            					imm0.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                                // The camera writes its image to tempCameraUri. Camera.getUri
                                // reconciles the returned data with this target later.
                                final Intent cameraintent = new Intent();
                                cameraintent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraintent.putExtra("return-data", true);
                                tempCameraFile = Camera.getTempCameraFile(getApplicationContext());
                                tempCameraUri = Uri.fromFile(tempCameraFile);
                                cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraUri);

                                // 一時Uri情報の保持領域
                				soichaconfig.initTempCameraUri();

                				// 一時Uri情報を取得
                				ArrayList<Uri> saveUriListCamera = new ArrayList<Uri>();
        						// Each container is turned back into a Uri from its scheme,
        						// authority, path and fragment.
        						for(PhotoUploadContainer photoInfo: photoInfoList) {
        							Uri.Builder b = new Uri.Builder();
        							b.scheme(photoInfo.scheme);
        							b.authority(photoInfo.authority);
        							b.path(photoInfo.path);
        							b.fragment(photoInfo.fragment);
        							saveUriListCamera.add(b.build());
        						}

        						saveUriListCamera.add(tempCameraUri);

        						// 上記一時Uriの記載情報をもとに一時Uriを記録(カメラ)
        						soichaconfig.setTempCameraUri(saveUriListCamera);

        						startActivityForResult(cameraintent, PostTweetActivity.REQUEST_CAMERA);
                                break;
                            case 1:
                            	// ギャラリーへ飛ぶ
                            	InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            					imm1.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                            	final Intent intent = new Intent(Intent.ACTION_PICK);
                				intent.setType("image/*");

                				// 一時Uri情報の保持領域
                				soichaconfig.initTempCameraUri();

                				// The gallery path saves only the existing queue; the picked Uri
                				// arrives later in the result data.
                				final ArrayList<Uri> saveUriListPick = new ArrayList<Uri>();

        						for(PhotoUploadContainer photoInfo: photoInfoList) {
        							Uri.Builder b = new Uri.Builder();
        							b.scheme(photoInfo.scheme);
        							b.authority(photoInfo.authority);
        							b.path(photoInfo.path);
        							b.fragment(photoInfo.fragment);
        							saveUriListPick.add(b.build());
        						}

        						// 上記一時Uriの記載情報をもとに一時Uriを記録(ピック)
        						soichaconfig.setTempCameraUri(saveUriListPick);

                				startActivityForResult(intent, PostTweetActivity.REQUEST_PICK_IMAGE);
                                break;
                            case 2:
            					// The upload list opens only when at least one image is queued,
            					// and it returns the edited list under the same key.
            					if(photoInfoList != null && photoInfoList.size() > 0) {
                				final Intent listIntent = new Intent(getApplicationContext(),UploadListActivity.class);
                				listIntent.putExtra("photo_info_list", photoInfoList);
                				startActivityForResult(listIntent, UPLOAD_LIST_ACTIViTY);
            					}
            					break;
                        }
                    }
                }).create();

                mediaDialog.show();			// ダイアログを表示
            }
        });

    	// Facebookの場合はグレーアウトさせる
    	setFacebookDisabledImage(mediaButton);

    	// GEOボタン
        ImageView geoButton = (ImageView)findViewById(R.id.tweet_Geo);

        // 位置情報取得を行わない場合
        if(!isEnableLocation) {
        	// With location disabled, the button stays dimmed and gets no click listener.
        	geoButton.setImageResource(R.drawable.geo);
        	geoButton.setAlpha(DISABLE_ALPHA_VALUE);
        } else {
        	geoButton.setAlpha(ENABLE_ALPHA_VALUE);

            // The yellow icon shows that geotagging is on for this user.
            if(isGeoTagEnableFlg && soichaConfig.getPostTweetGeoTagOnOff(tweetAccount.userid)) {
            	geoButton.setImageResource(R.drawable.geo_yellow);
            } else {
            	geoButton.setImageResource(R.drawable.geo);
            }

            // ボタンを押した処理
            geoButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	// 対応アカウントの場合
                	if(isGeoTagEnableFlg) {
                		SoichaConfig soichaConfig = new SoichaConfig();
                		// 判定
                		if(soichaConfig.getPostTweetGeoTagOnOff(tweetAccount.userid)) {
                			// on.offに
                			soichaConfig.setPostTweetGeoTagOnOff(tweetAccount.userid, false);
                			ImageView imageView = (ImageView)findViewById(R.id.tweet_Geo);
                			imageView.setImageResource(R.drawable.geo);
                		} else {
                			// off.onに
                			soichaConfig.setPostTweetGeoTagOnOff(tweetAccount.userid, true);
                			ImageView imageView = (ImageView)findViewById(R.id.tweet_Geo);
                			imageView.setImageResource(R.drawable.geo_yellow);
                		}
                	// 未対応アカウントの場合
                	} else {
                		// GoogleMapsへのジャンプ
                		Location loc = getCurrentLocation();
                		if(loc == null) {
                			Toast.makeText(getApplicationContext(),R.string.tweet_post_location_error_message,Toast.LENGTH_SHORT).show();
                		} else {
                    		EditText tv = (EditText) findViewById(R.id.tweet_PostTweetMessage);
                    		tv.setText(tv.getText().toString() + " http://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude());
            		    	caracterCount();
                		}
                	}
                }
            });
        }

    	// Facebookの場合はグレーアウトさせる
    	setFacebookDisabledImage(geoButton);

    	// URL短縮ボタンをクリック
		findViewById(R.id.tweet_URLShoten).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				EditText tv = (EditText) findViewById(R.id.tweet_PostTweetMessage);
				if(tweetAccount.twitter != null) {
					Iterator<PhotoUploadContainer> photoIter = photoInfoList.iterator();
					while(photoIter.hasNext()) {
						PhotoUploadContainer nextContainer = photoIter.next();
						nextContainer.urlShotenFlg = true;
					}
				}
				tv.setText(Bitly.getShotenMessage(tv.getText().toString()));
		    	caracterCount();
			}
        });

    	// 下書きボタンをクリック
		findViewById(R.id.tweet_Draft).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				draftSelect();
			}
        });

    	// ハッシュタグボタン
		ImageView tweetHush = (ImageView)findViewById(R.id.tweet_Hush);
		tweetHush.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				hashtagSelect();
			}
        });

    	// Facebookの場合はグレーアウトさせる
    	setFacebookDisabledImage(tweetHush);

    	// ユーザーボタン
		ImageView tweetUser = (ImageView)findViewById(R.id.tweet_User);
		tweetUser.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				userSelect();
			}
        });

    	// Facebookの場合はグレーアウトさせる
    	setFacebookDisabledImage(tweetUser);

    	// アップデートボタンをクリック
		findViewById(R.id.tweet_Update).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
        		// Facebookへの同時投稿確認
            	Facebook facebook = SoichaUtil.createFacebook(tweetAccount.userid);

            	// Twitter、Facebookのアカウントの両方がある場合
            	if(tweetAccount.twitter != null && facebook.isSessionValid()) {
            		// 選択ダイアログを表示する
            		String facebookAleartMessage = getString(R.string.tweet_post_tweet_facebook_comfirm_message) + "\nTwitter：" + tweetAccount.loginname;
            		String facebookAccountName = (new SoichaConfig()).getFacebookName(tweetAccount.userid);
            		if(SoichaUtil.isNotEmpty(facebookAccountName)) {
            			facebookAleartMessage += "\nFacebook：" + facebookAccountName;
            		}
        			new AlertDialog.Builder(PostTweetActivity.this)
        				.setTitle(R.string.tweet_post_tweet_facebook_comfirm_title)
        				.setMessage(facebookAleartMessage)
        				.setPositiveButton(R.string.tweet_post_tweet_facebook_comfirm_message_both, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        						// 投稿処理へ
        						uploadAndPost(true);
        					}
        				})
        				.setNeutralButton(R.string.tweet_post_tweet_facebook_comfirm_message_twitter, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        						// ツイート処理へ
        						uploadAndPost(false);
        					}
        				})
        				.setNegativeButton(R.string.tweet_post_tweet_facebook_comfirm_message_cancel, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        						// 何もしない
        					}
        				})
        				.create().show();
            	} else {
                	SoichaConfig sc = new SoichaConfig();
                	if(sc.getPostTweetComfirm(tweetAccount.userid)) {
            			new AlertDialog.Builder(PostTweetActivity.this)
            				.setTitle(R.string.tweet_post_tweet_comfirm_title)
            				.setMessage(tweetAccount.loginname + getString(R.string.tweet_post_tweet_comfirm_message))
            				.setPositiveButton(R.string.tweet_post_tweet_comfirm_message_ok, new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						// ツイート処理へ
            						if(tweetAccount.twitter != null) {
                						uploadAndPost(false);
            						} else {
                						uploadAndPost(true);
            						}
            					}
            				})
            				.setNegativeButton(R.string.tweet_post_tweet_comfirm_message_cancel, new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int whichButton) {
            						// 何もしない
            					}
            				})
            				.create().show();
                	} else {
                		// ツイート処理へ
                		if(tweetAccount.twitter != null) {
                    		uploadAndPost(false);
    					} else {
                    		uploadAndPost(true);
    					}
                	}
            	}
			}
        });

    	// MyImage
		ImageView myImage = (ImageView)findViewById(R.id.tweet_MyImage);
		// The avatar opens the managed account-selection dialog.
		myImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
    			// ダイアログの表示->投稿アカウント選択
				showDialog(selectAccount);
			}
        });

		// The avatar is shown only for accounts with Twitter.
		if(tweetAccount.twitter != null) {
			myImage.setVisibility(ImageView.VISIBLE);
			Avatar.getInstance().setBitmap(tweetAccount.userid, myImage);
		} else {
			myImage.setVisibility(ImageView.INVISIBLE);
		}

		// マルチリプライ使用時
		View pullDown = findViewById(R.id.tweet_PullDown);
		// In multi-reply mode the editor closes with RESULT_OK and hands back the current text,
		// status, photos and reply text. The caller then continues in multi-reply mode.
		if(MultiReplyUtil.multiReplyEnableFlg && tweetAccount.twitter != null) {
			pullDown.setVisibility(ImageView.VISIBLE);
			pullDown.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String tweetMessage = ((EditText) findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
					String InReplyToText = ((TextView) findViewById(R.id.tweet_InReplyToText)).getText().toString();

					// 編集画面を閉じる
					// マルチモードへ移行する
					Intent intent = new Intent();
					intent.putExtra("multi_reply_mode_flg_key", true);
					intent.putExtra("multi_reply_mode_message_key", tweetMessage);
					intent.putExtra("multi_reply_mode_tweetinfo_key", tweetInfo);
					intent.putExtra("multi_reply_mode_photoinfo_key", photoInfoList);
					intent.putExtra("multi_reply_mode_in_reply_to_text_key", InReplyToText);
					setResult(RESULT_OK, intent);

					finish();
				}
			});
		} else {
			pullDown.setVisibility(ImageView.INVISIBLE);
		}
    }

    /**
     * When the message field gains window focus, the keyboard request is queued through the
     * handler. It therefore runs on a later pass of the message loop, after the focus change has
     * been handled.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus && (this.findViewById(R.id.tweet_PostTweetMessage) == this.getCurrentFocus())) {
			Message m = Message.obtain(handler, new Runnable() {
					public void run() {
		                InputMethodManager mgr = (InputMethodManager) PostTweetActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		                mgr.showSoftInput(PostTweetActivity.this.findViewById(R.id.tweet_PostTweetMessage), InputMethodManager.SHOW_IMPLICIT);
					}
				});
			handler.sendMessage(m);
		}
    }

    /**
     * Back with a non-empty message asks whether to save a draft. Saving, discarding and
     * cancelling all finish the activity, and the key is consumed. An empty message falls through
     * to the default behaviour.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
		    	String msg = ((EditText) PostTweetActivity.this.findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
				if(msg != null && msg.length() > 0) {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setTitle(R.string.tweet_registration_draft_comfirm_title);
			    	builder.setMessage(R.string.tweet_registration_draft_comfirm_message);
			    	builder.setCancelable(true);		// 下書きに保存とキャンセル
			    	builder.setPositiveButton(R.string.tweet_registration_draft_comfirm_message_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
	            			// 下書きに保存
	            			registrationDraft();
	            			Toast.makeText(getApplicationContext(),R.string.tweet_registration_draft_message,Toast.LENGTH_LONG).show();
	            			PostTweetActivity.this.finish();
						}
			    	});
			    	builder.setNegativeButton(R.string.tweet_registration_draft_comfirm_message_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PostTweetActivity.this.finish();
						}
			    	});
			    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							PostTweetActivity.this.finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					handled = true;
				}
				break;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Registration here and removal in onPause are guarded by the same flag, which is set only in
	 * initView, so each registration is matched by a removal.
	 */
	@Override
	protected void onResume() {
		// Location許可設定の状態に合わせる
		if(isEnableLocation) {
			enableLocationListener();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Location許可成功時に停止させる
		if(isEnableLocation) {
			disableLocationListener();
		}
		super.onPause();
	}

	/**
	 * Image results add pictures to the queue, either directly or through the quality dialog. A
	 * cancelled result can re-add the images saved in config. Hashtag, draft, user and upload-list
	 * results edit the text, the reply target or the queue and then refresh the counters.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_CAMERA) {
			SoichaConfig soichaConfig = new SoichaConfig();
			if (resultCode == RESULT_OK) {
				Uri tempUri = null;
				ArrayList<Uri> tempList = null;
				SoichaConfig soichaconfig = new SoichaConfig();

				if(requestCode == REQUEST_PICK_IMAGE) {
					// Gallery result: the picked content Uri.
					tempUri = data.getData();

					// An empty queue suggests the activity was recreated. The saved list from
					// config is then restored and the pick is appended, so every saved image goes
					// through the multi-image path.
					if(photoInfoList == null || photoInfoList.size() == 0) {
						// 一時Uriの書き戻しが可能な場合はそれを行う
						//	「写真から選択」=>「キャンセル」=>カメラ起動と一時Uri書き戻しの順番のときはこちらの処理になる
						ArrayList<Uri> prefUriList = soichaconfig.getTempCameraUri();
						if(prefUriList.size() > 0) {
							prefUriList.add(tempUri);
							tempList = prefUriList;
							tempUri = null;
						}
					}
				} else {
					// With both camera fields null, the state holding the camera target was lost.
					// The saved config list already ends with that target, so it is used as a
					// whole.
					if(tempCameraUri == null && tempCameraFile == null) {
						tempList = soichaconfig.getTempCameraUri();
					} else {
						tempUri = Camera.getUri(data, tempCameraUri, tempCameraFile.getPath());
						// Only the Uri is cleared after use; tempCameraFile stays set for later
						// captures.
						tempCameraUri = null;
					}
				}

				int contributeImageSize = soichaConfig.getContributeImageSize(tweetAccount.userid);
				MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);
        		// Quality mode stores what was received and defers adding it until the user picks
        		// a quality.
        		if((new SoichaConfig().getContributeImageSize(tweetAccount.userid)) == 4) {
    				// 画像の画質選択
   					tempImageUri = tempUri;
   					tempImageUriList = tempList;
   					showDialog(selectImageQuality);
        		} else if (tempUri != null) {
		    		setPhotoInfo(tempUri, mediaProvider, contributeImageSize);
        		} else if(tempList != null) {
        			Iterator<Uri> uriIter = tempList.iterator();
        			while(uriIter.hasNext()) {
        				tempUri = uriIter.next();
        				setPhotoInfo(tempUri, mediaProvider, contributeImageSize);
        			}
        		}
			} else {
				// On cancel, previously saved images are re-added if the queue is empty. For a
				// camera request the last entry is the unused capture target and is skipped.
				// Example: saved [a, b, target] gives listSize 2, so a and b are added. Quality
				// mode is replaced by size 1 here.
				if(photoInfoList == null || photoInfoList.size() == 0) {
					// 一時Uriの書き戻しが可能な場合はそれを行う
					ArrayList<Uri> prefUriList = soichaConfig.getTempCameraUri();

					if(prefUriList != null) {
						int listSize = prefUriList.size();
						// カメラ起動のときはListからは引かない
						if(requestCode == REQUEST_CAMERA) {
							listSize--;
						}
						if(listSize > 0) {
							int contributeImageSize = soichaConfig.getContributeImageSize(tweetAccount.userid);
							MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);
		            		if(contributeImageSize == 4) {		// 画質選択の指定のときは固定の画質にする
		            			contributeImageSize = 1;
		            		}

		            		for(int listIndex = 0; listIndex < listSize; listIndex++) {
		            			Uri tempUri = prefUriList.get(listIndex);
		            			setPhotoInfo(tempUri, mediaProvider, contributeImageSize);
		            		}
		            	}
					}
				}
			}
			// The saved list is cleared after every image result, whether it succeeded or was
			// cancelled.
			soichaConfig.initTempCameraUri();
		} else if(requestCode == HASHTAG_SELECT_ACTIViTY) {
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<HashtaglistElement> hashtagList = (ArrayList<HashtaglistElement>) data.getSerializableExtra(SELECTED_HASHTAGS);
				Iterator<HashtaglistElement> hashtagIter = hashtagList.iterator();
				while(hashtagIter.hasNext()) {
					HashtaglistElement nextHashtag = hashtagIter.next();
					// ハッシュタグの付加
					addHashtag(nextHashtag.hashtag);
				}
		    	// キャラクターカウントのセット
		    	caracterCount();
			}
		} else if(requestCode == DRAFT_SELECT_ACTIViTY) {
			if (resultCode == RESULT_OK) {
				// A missing id yields 0. A found draft replaces the text, reply id (-1 when none),
				// photos and reply text. The draft row is deleted whether or not it was found.
				int draftId = data.getIntExtra("selected_draft_id", 0);
				DraftDao draftDao = new DraftDao(getApplicationContext());
				DraftEntity entity = draftDao.findById(draftId);
				if(entity != null) {
					EditText tv = (EditText) findViewById(R.id.tweet_PostTweetMessage);
					tv.setText(entity.text);
					tv.setSelection(0, tv.getText().length());
					tv.setSelection(tv.getText().length());
					Long inReplyToStatusId = entity.in_reply_to_status_id;
					if(inReplyToStatusId == null) {
						tweetInfo.inReplyToStatusId(-1);
					} else {
						tweetInfo.inReplyToStatusId(inReplyToStatusId);
					}
					photoInfoList = entity.photoInfoList;
					extraInReplyToText = entity.in_reply_to_text;
					setInReplyToText();
				}
				// Draft DBからのデータの削除
				draftDao.delete(draftId);
		    	// キャラクターカウントのセット
		    	caracterCount();
		    	draftCount();
			} else if(resultCode == RESULT_CANCELED) {
				draftCount();
			}
		} else if(requestCode == USER_SELECT_ACTIViTY) {
			if (resultCode == RESULT_OK) {
				String userText = data.getStringExtra(SELECTED_USER);
				// テキストカウントの増加
				EditText tv = (EditText)findViewById(R.id.tweet_PostTweetMessage);
				// The mention is prepended and the cursor moved to the end.
				tv.setText("@" + userText + " " + tv.getText().toString());
				// テキストの選択情報のリセット
				tv.setSelection(0, tv.getText().length());
				tv.setSelection(tv.getText().length());
		    	// キャラクターカウントのセット
		    	caracterCount();
			}
		} else if(requestCode == UPLOAD_LIST_ACTIViTY) {
			if (resultCode == RESULT_OK) {
				// The upload-list screen returns the whole edited queue, which replaces the
				// current one.
				photoInfoList = (ArrayList<PhotoUploadContainer>)data.getSerializableExtra("photo_info_list");

                // キャラクタカウント数の設定
				caracterCount();
			}
		}
	}

	/**
	 * Builds each managed dialog by id. The account choice, TwitLonger confirmation and quality
	 * choice carry their own click logic; the others are progress or error notices.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch(id) {
			case imgUploadDialog:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.tweet_post_tweet_upload_message));
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				result = dialog;
				break;
			case selectAccount:
				AccountDao accountDb = new AccountDao(getApplicationContext());
				// The list comes from the database when the dialog is first built. The preselected
				// row follows the global Soicha.self.account, not tweetAccount.
				final ArrayList<AccountEntity> accountList = accountDb.getAllAccount();
				int list_length = accountList.size();
				int select = 0;
				CharSequence[] items = new CharSequence[list_length];
				for (int i = 0; i < list_length; i++) {
					items[i] = accountList.get(i).screen_name;
					if (Soicha.self.account.account_id == accountList.get(i).accountid) {
						select = i;
					}
				}
				result = new AlertDialog.Builder(PostTweetActivity.this)
						.setTitle(R.string.tweet_post_select_account_title)
						.setSingleChoiceItems(items, select,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// The modulo keeps the index inside the list. The chosen
										// account is looked up in Soicha.self.accounts; with no
										// match tweetAccount keeps its value.
										int selecnum = which % accountList.size();
										int accountId = accountList.get(selecnum).accountid;
										for (Account account : Soicha.self.accounts) {
											if (account.account_id == accountId) {
												tweetAccount = account;
											}
										}
										Avatar.getInstance().setBitmap(tweetAccount.userid, (ImageView)findViewById(R.id.tweet_MyImage));
										draftCount();
										dialog.cancel();
									}
						}).create();
				break;
			case progressAccountLoad:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getText(R.string.reading));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				result = progressDialog;
			    break;
			case twitLongerConfirm:
				result = new AlertDialog.Builder(PostTweetActivity.this)
					.setTitle(R.string.tweet_post_twitlonger_comfirm_title)
					.setMessage(R.string.tweet_post_twitlonger_comfirm_message)
					.setPositiveButton(R.string.tweet_post_twitlonger_comfirm_message_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// TwitLongerへの書き込み処理
							execUploadAndPostTask();
						}
					})
					.setNegativeButton(R.string.tweet_post_twitlonger_comfirm_message_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 何もしない
						}
					})
					.create();
			    break;
			// The item position is passed as the image size, so the order of
			// select_contribute_image_size_entries must match the size values setPhotoInfo
			// expects.
			case selectImageQuality:
				result = new AlertDialog.Builder(PostTweetActivity.this)
					.setTitle(R.string.tweet_post_tweet_select_image_quality_title)
					.setItems(R.array.select_contribute_image_size_entries, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					        SoichaConfig soichaConfig = new SoichaConfig();
							MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);
							if(tempImageUri != null) {
								setPhotoInfo(tempImageUri, mediaProvider, which);
							} else if(tempImageUriList != null) {
		            			Iterator<Uri> uriIter = tempImageUriList.iterator();
		            			while(uriIter.hasNext()) {
		            				Uri tempUri = uriIter.next();
		            				setPhotoInfo(tempUri, mediaProvider, which);
		            			}
							}
						}
					})
					.create();
			    break;
			case postImageError:
				result = new AlertDialog.Builder(PostTweetActivity.this)
					.setTitle(R.string.tweet_post_image_post_error_title)
					.setMessage(getString(R.string.tweet_post_image_post_error_message))
					.setPositiveButton(R.string.tweet_post_image_post_error_ok,null)
					.create();
			    break;
			case fileNotFoundError:
				result = new AlertDialog.Builder(PostTweetActivity.this)
					.setTitle(R.string.tweet_post_image_notfound_error_title)
					.setMessage(getString(R.string.tweet_post_image_notfound_error_message))
					.setPositiveButton(R.string.tweet_post_image_notfound_error_ok,null)
					.create();
			    break;
			case progressTweetPost:
				// プログレスダイアログを表示
				ProgressDialog tweetDialog = new ProgressDialog(this);
				tweetDialog.setMessage(getText(R.string.tweet_post_tweet_progress_message));
				tweetDialog.setIndeterminate(true);
				tweetDialog.setCancelable(true);
				result = tweetDialog;
			    break;
		}
		return result;
	}

	/**
	 * setInReplyToText shows the reply text on one line, dropping CRs and turning LFs into spaces
	 * ("a\r\nb" becomes "a b"). An empty or null text hides the panel.
	 */
	private void setInReplyToText() {
	   	TextView inReplyToText = (TextView)findViewById(R.id.tweet_InReplyToText);
	   	LinearLayout inReplyTo_LinearLayout = (LinearLayout)findViewById(R.id.inReplyTo_LinearLayout);
	   	TextView titleInReplyTo = (TextView)findViewById(R.id.tweet_InReplyTo);
		if(extraInReplyToText != null && extraInReplyToText.length() > 0) {
			inReplyTo_LinearLayout.setVisibility(View.VISIBLE);
			inReplyToText.setText(extraInReplyToText.replaceAll("\r", "").replaceAll("\n", " "));
			if(facebookCommentFlg) {
				titleInReplyTo.setVisibility(View.GONE);
			}
		} else {
			inReplyTo_LinearLayout.setVisibility(View.GONE);
			inReplyToText.setText(null);
		}
	}

	// imgUriから必要な情報を取得し、それを利用し、写真アップロード情報のRegistrationを行う
	private void setPhotoInfo(Uri imgUri, MediaProvider mediaProvider, int contributeImageSize) {
		// Twitterではない場合はまずClearする
		if(tweetAccount.twitter == null) {
			// Accounts without Twitter keep a single image, so each new image replaces the
			// previous one.
			photoInfoList.clear();
		}

		PhotoUploadContainer container = new PhotoUploadContainer(getContentResolver(), imgUri, mediaProvider, contributeImageSize, false);

		// 対応する回転を指定する
		Bitmap tempBmp = null;
		// Bitmapを取得する
		try {
			// The full bitmap is decoded only to read its size. ARGB_4444 uses half the memory of
			// ARGB_8888. On an IOException tempBmp stays null and orientation keeps the
			// container's default.
			FileInputStream stream = new FileInputStream(container.path);
			// OutOfMemoryError対策
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPurgeable = true;
			option.inPreferredConfig = Bitmap.Config.ARGB_4444;		// 必要メモリ量を1/2にする

			tempBmp = BitmapFactory.decodeStream(stream, null, option);
			stream.close();
		} catch (IOException e) {}

		if(tempBmp != null) {
			int bmpWidth = tempBmp.getWidth();
			int bmpHeight = tempBmp.getHeight();

			// 端末の向きと写真の向きが異なる場合に以下の処理
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(bmpHeight > bmpWidth) {
					container.orientation = 90;
				} else {
					container.orientation = 0;
				}
			} else {
				if(bmpWidth > bmpHeight) {
					container.orientation = 90;
				} else {
					container.orientation = 0;
				}
			}
			if(tempBmp != null) {
				// 領域の開放処理
				tempBmp.recycle();
			}
		}
		// The container is queued even when decoding failed.
		photoInfoList.add(container);

		// 文字カウント数の設定
        caracterCount();
	}

	// イメージのアップロード／ツイート投稿起動処理
	private void uploadAndPost(boolean facebookPostFlg) {
		// The Facebook bundle captures the text at tap time. An over-limit Twitter post asks about
		// TwitLonger first. Comment mode returns the text to the caller; any other case starts the
		// upload task directly.
		if(facebookPostFlg) {
			// Facebookの投稿をするためのBundleを生成する
			facebookPostParam = new Bundle();
			facebookPostParam.putString("message", ((EditText)findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
		} else {
			facebookPostParam = null;
		}

		// Example: 120 characters and one photo give 140 - 120 - 30 = -10, which triggers the
		// TwitLonger dialog.
		if(getTweetCount() < 0 && tweetAccount.twitter != null) {
			// ダイアログの表示
			showDialog(twitLongerConfirm);
		} else if(facebookCommentFlg) {
			Intent data = new Intent();
			data.putExtra("FB_COMMNT", ((EditText) findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
			setResult(RESULT_OK, data);
			finish();
		} else {
			execUploadAndPostTask();
		}
	}

	private void execUploadAndPostTask() {
		UploadAndPostTask task = new UploadAndPostTask(this);
		task.execute();
	}

	// 通常のツイートポストの場合
	private void postTweet(String twitLongerText) {
    	// postTweet sends either the editor text or the prepared TwitLonger text as a fresh
    	// update, copying the reply and location fields from tweetInfo. With geotagging on, the
    	// current position overrides the copied location. With no position, the user confirms
    	// posting without one, and cancelling does nothing.
    	SoichaConfig soichaConfig = new SoichaConfig();

		String msg;
		if(twitLongerText == null) {
			msg = ((EditText)findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
		} else {
			msg = twitLongerText;
		}

    	StatusUpdate su = new StatusUpdate(msg);
    	su.setInReplyToStatusId(tweetInfo.getInReplyToStatusId());		// InReplyTo情報がある場合
		su.setLocation(tweetInfo.getLocation());
		su.setPlaceId(tweetInfo.getPlaceId());
		su.setDisplayCoordinates(tweetInfo.isDisplayCoordinates());

		// geoタグを利用する設定が行われている場合
		if(isEnableLocation && soichaConfig.getPostTweetGeoTagOnOff(tweetAccount.userid)) {
			Location loc = getCurrentLocation();
			if(loc != null){
				su.setLocation(new GeoLocation(loc.getLatitude(),loc.getLongitude()));
				sendTweet(su);
			} else {
				final StatusUpdate localStatus = su;
			  	AlertDialog geoTagErrorConfirm = new AlertDialog.Builder(PostTweetActivity.this)
			  		.setTitle(R.string.tweet_post_location_error_title)
			  		.setMessage(R.string.tweet_post_location_error_comfirm_message)
			  		.setPositiveButton(R.string.tweet_post_location_error_comfirm_message_ok, new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int whichButton) {
			  				sendTweet(localStatus);
			  			}
			  		})
			  		.setNegativeButton(R.string.tweet_post_location_error_comfirm_message_cancel, new DialogInterface.OnClickListener() {
			  			public void onClick(DialogInterface dialog, int whichButton) {
			  				// 何もしない
			  			}
			  		})
			  		.create();
			  	geoTagErrorConfirm.show();
			}
		} else {
			sendTweet(su);
		}
	}

	/**
	 * sendTweet shows a progress dialog and posts on a new thread. The handler is built in the
	 * Runnable's field initializer, which runs on the UI thread, so handleMessage runs there. A
	 * Twitter failure returns before the Facebook step. Either failure saves a draft and shows an
	 * error; success sets RESULT_OK, plays a sound and finishes.
	 */
	private void sendTweet(final StatusUpdate su) {
		showDialog(progressTweetPost);

		Log.d("Soicha","Tweet as : " + su.toString());

		new Thread(new Runnable() {
			private boolean tweetErrorFlg = false;
			private boolean facebookErrorFlg = false;
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// No UI work is done once the activity is finishing.
					if(!isFinishing()) {
						PostTweetActivity.this.removeDialog(progressTweetPost);
						if(tweetErrorFlg) {
							// 失敗したときは下書きに保存する
							registrationDraft();
							draftCount();

							AlertDialog.Builder builder = new AlertDialog.Builder(PostTweetActivity.this);
							builder.setTitle(R.string.tweet_post_tweet_error_title);
							builder.setMessage(getString(R.string.tweet_post_tweet_error_message));
							builder.setPositiveButton(R.string.tweet_post_tweet_error_ok,null);
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} else if(facebookErrorFlg) {
							// 失敗したときは下書きに保存する
							registrationDraft();
							draftCount();

							AlertDialog.Builder builder = new AlertDialog.Builder(PostTweetActivity.this);
							builder.setTitle(R.string.tweet_post_facebook_error_title);
							builder.setMessage(getString(R.string.tweet_post_facebook_error_message));
							builder.setPositiveButton(R.string.tweet_post_facebook_error_ok,null);
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} else {
							setResult(RESULT_OK);
							Toast.makeText(getApplicationContext(), R.string.tweet_post_tweet_success_message, Toast.LENGTH_LONG).show();
							float ringVol = SoichaUtil.ringVolume(PostTweetActivity.this);
							int sound_setting = (new SoichaConfig()).getSoundSetting(Soicha.self.account.userid);
							if(sound_setting == 0){
								// The sound plays only when the sound setting is 0, at the ring
								// volume.
								Soicha.self.soundPool.play(Soicha.self.soundIds[3],ringVol,ringVol,1,0,1.0f);
							}
							// 成功したことをマークする
							Soicha.self.isTweeted = true;
							PostTweetActivity.this.finish();
						}
					}
				}
			};

			public void run() {
				// Twitterへの投稿
				if(tweetAccount.twitter != null) {
					try {
						tweetAccount.twitter.updateStatus(su);
					} catch (TwitterException e) {
						tweetErrorFlg = true;
						handler.sendEmptyMessage(0);
						return;
					}
				}
				// Facebookへの投稿
				if(facebookPostParam != null) {
					Facebook facebook = SoichaUtil.createFacebook(tweetAccount.userid);
					// 投稿
					if(facebook.isSessionValid()) {
						try {
							facebook.request("me/feed", facebookPostParam, "POST");
						} catch (FileNotFoundException e) {
							facebookErrorFlg = true;
							e.printStackTrace();
						} catch (MalformedURLException e) {
							facebookErrorFlg = true;
							e.printStackTrace();
						} catch (IOException e) {
							facebookErrorFlg = true;
							e.printStackTrace();
						}
					}
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * In the upload task, the background step uploads queued images and, for some providers,
	 * appends the returned URL to the text through the main handler. It also prepares TwitLonger
	 * text when the message exceeds 140 characters. onPostExecute then shows an error, finishes
	 * after an upload-only post, asks to confirm the TwitLonger text, or calls postTweet(null).
	 */
	private class UploadAndPostTask extends LimitedAsyncTask<Void, Void, Void> {
		// TwitLonger利用のときに使用するメッセージ　NULLの場合通常通りの利用　NULLの半段のときTwitLongerエラーの表示を行う
		private String twitLongerText = null;
		private boolean twitLongerFlg = false;
		// 画像のポスト中にエラーが出たかどうかの判定
		private boolean imagePostErrorFlg = false;
		private boolean imageNotFoundFlg = false;
		/**
		 * Set when the upload itself counts as the post: either the provider is TWITTER, no URL
		 * came back, or the account has no Twitter client.
		 */
		private boolean officialImageUpFlg = false;

		/**
		 * Kept to check isFinishing before touching dialogs in onPostExecute.
		 */
		private Activity activity;

		public UploadAndPostTask(Activity activity) {
			this.activity = activity;
		}

		/**
		 * The upload dialog appears only when there are images or a TwitLonger post is coming.
		 */
		protected void onPreExecute() {
			// 通知カウントが0以下の場合は、TwitLonger利用になるのでProgressDialogを表示する
			if((photoInfoList != null && photoInfoList.size() > 0) || (getTweetCount() < 0 && tweetAccount.twitter != null)){
				showDialog(imgUploadDialog);
			}
			super.onPreExecute();
		}

		protected Void doInBackground(Void... params) {
			try{
				// Uploadの際は最初にこちらを実行する
				if(photoInfoList != null && photoInfoList.size() > 0) {
					String tweetMessage = ((EditText) findViewById(R.id.tweet_PostTweetMessage)).getText().toString();

					final String uploadurl = Image.uploadImage(getApplicationContext(), photoInfoList, getContentResolver(),
									tweetAccount, tweetMessage, facebookPostParam);
					// The URL is appended only when the upload returned one, the account has
					// Twitter, and the configured provider is not TWITTER.
					if(uploadurl != null && tweetAccount.twitter != null && !(new SoichaConfig()).getPhotoProvider(tweetAccount.userid).equals(MediaProvider.TWITTER)) {
						// アップロード先のURLを本文に追加する
						PostTweetActivity.this.handler.post(new Runnable() {
							public void run() {
				            	EditText tv = (EditText)findViewById(R.id.tweet_PostTweetMessage);
				            	String msg = tv.getText().toString();
				            	msg = msg + " " + uploadurl;
				            	tv.setText(msg);
								// テキストの選択情報のリセット
								tv.setSelection(0, tv.getText().length());
								tv.setSelection(0);

								// TwitLongerの投稿時のURLが140字に含まれているかどうかのチェックを行う
								// Twitter
								if(tweetAccount.twitter != null) {
									String dispTweetMessage = ((EditText) findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
									// The tail starting at "(cont)" from TwitLongerUtil is kept,
									// and the message is cut so that prefix plus tail totals 130.
									// Example: a 30-character tail keeps the first 100 characters.
									if(dispTweetMessage.length() > 140) {
										twitLongerFlg = true;
										String longText = TwitLongerUtil.updateMessage(dispTweetMessage, tweetAccount.loginname, tweetInfo.getInReplyToStatusId());
										String longText2 = longText.substring(longText.indexOf("(cont)"));
										int longerLen = longText2.length();
										twitLongerText = dispTweetMessage.substring(0, 130 - longerLen) + longText2;
									}
								}
							}
						});
					} else {
						// 公式アップロード、またはURLを付けない場合は投稿済みとして扱う
						officialImageUpFlg = true;
					}
					// Memoryの解放
					photoInfoList.clear();
				} else {
					if(tweetAccount.twitter != null) {
						String dispTweetMessage = ((EditText) findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
						if(dispTweetMessage.length() > 140) {
							twitLongerFlg = true;
							String longText = TwitLongerUtil.updateMessage(dispTweetMessage, tweetAccount.loginname, tweetInfo.getInReplyToStatusId());
							// Relies on "(cont)" being in the returned text; here any exception is
							// caught below and reported as an image post error.
							String longText2 = longText.substring(longText.indexOf("(cont)"));
							int longerLen = longText2.length();
							twitLongerText = dispTweetMessage.substring(0, 130 - longerLen) + longText2;
						}
					}
				}
			} catch(Exception e) {
				imagePostErrorFlg = true;
			}
			// 現状返すことはなし
			return null;
		}

		/**
		 * The checks run in order: upload error, missing file, upload-only success, TwitLonger
		 * confirmation, and finally a normal post.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!activity.isFinishing()) {
				PostTweetActivity.this.removeDialog(imgUploadDialog);

				// 文字カウントの更新
				PostTweetActivity.this.caracterCount();

				// 画像のポスト中にエラーが出た場合
				if(imagePostErrorFlg) {
					PostTweetActivity.this.showDialog(postImageError);
				} else if(imageNotFoundFlg) {
					// ファイルが見つからない場合
					PostTweetActivity.this.showDialog(fileNotFoundError);
				} else if(officialImageUpFlg) {
					// 画像の投稿だけのとき
					setResult(RESULT_OK);
					Toast.makeText(getApplicationContext(), R.string.tweet_post_tweet_success_message, Toast.LENGTH_LONG).show();
					float ringVol = SoichaUtil.ringVolume(PostTweetActivity.this);
					int sound_setting = (new SoichaConfig()).getSoundSetting(Soicha.self.account.userid);
					if(sound_setting == 0){
						Soicha.self.soundPool.play(Soicha.self.soundIds[3],ringVol,ringVol,1,0,1.0f);
					}
					// 成功したことをマークする
					Soicha.self.isTweeted = true;
					PostTweetActivity.this.finish();
				} else {
					// The confirmation dialog shows the shortened text that will actually be
					// posted.
					if(twitLongerFlg) {
						if(twitLongerText != null && twitLongerText.length() > 0) {
							AlertDialog twitLongerTextComfirm = new AlertDialog.Builder(PostTweetActivity.this)
								.setTitle(R.string.tweet_post_twitlonger_text_comfirm_title)
								.setMessage(twitLongerText)
								.setPositiveButton(R.string.tweet_post_twitlonger_text_comfirm_message_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										PostTweetActivity.this.postTweet(twitLongerText);
									}
								})
								.setNegativeButton(R.string.tweet_post_twitlonger_text_comfirm_message_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// 何もしない
									}
								})
								.create();
							twitLongerTextComfirm.show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.tweet_post_twitlonger_post_error_message, Toast.LENGTH_LONG).show();
						}
					} else {
						//通常のツイート
						PostTweetActivity.this.postTweet(null);
					}
				}
			}
		}
	}

	// 投稿内容の下書き、自動保存処理
	private void registrationDraft() {
    	// Only non-empty text is saved. Twitter drafts are type 1 and keep the account id, reply
    	// id, reply text and any current location. Others are type 3 with account id 0, matching
    	// the types used by draftCount and draftSelect.
    	String msg = ((EditText)findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
		if(msg != null && msg.length() > 0) {
			DraftEntity draftEntity = new DraftEntity();

			draftEntity.text = msg;
			draftEntity.create_at = new Date();
			draftEntity.to_screen_name = null;
			draftEntity.photoInfoList = photoInfoList;

			if(tweetAccount.twitter != null) {
				draftEntity.accountid = tweetAccount.account_id;
				draftEntity.type = 1;
				draftEntity.in_reply_to_status_id = tweetInfo.getInReplyToStatusId();
				draftEntity.in_reply_to_text = extraInReplyToText;

				Location loc = getCurrentLocation();
				if(loc != null){
					draftEntity.latitude = loc.getLatitude();
					draftEntity.longitude = loc.getLongitude();
				}
			} else {
				draftEntity.accountid = 0;
				draftEntity.type = 3;
			}

			DraftDao draftDao = new DraftDao(getApplicationContext());
			draftDao.insert(draftEntity);
		}
	}

	// 文字数のカウント
	private void caracterCount() {
		// The field does not exist yet when setPhotoInfo runs from initView before setContentView,
		// so the whole update is skipped then.
		if(this.findViewById(R.id.tweet_PostTweetMessage) != null) {
	    	int chrCount = getTweetCount();
	    	TextView caracterCount = (TextView)this.findViewById(R.id.tweet_CharacterCount);
	    	caracterCount.setText(String.valueOf(chrCount));
	    	// The counter is hidden for accounts without Twitter; for Twitter it turns red when
	    	// negative.
	    	if(tweetAccount.twitter == null) {
	    		caracterCount.setVisibility(TextView.GONE);
	    	} else {
	        	caracterCount.setVisibility(TextView.VISIBLE);
		    	if(chrCount < 0){
			    	caracterCount.setTextColor(Color.RED);
		    	} else {
			    	caracterCount.setTextColor(Color.WHITE);
		    	}
	    	}

			// カウントの表示
			TextView imageCount = (TextView)this.findViewById(R.id.tweet_ImageCount);
			if(photoInfoList != null && photoInfoList.size() > 0) {
				imageCount.setVisibility(TextView.VISIBLE);
				imageCount.setText(String.valueOf(photoInfoList.size()));
			} else {
				imageCount.setVisibility(TextView.GONE);
			}
		}
	}

	// 下書きのカウント
	private void draftCount() {
    	// The draft badge counts the account's drafts of type 1 for Twitter or type 3 otherwise,
    	// and is hidden at zero.
    	int draftCount = 0;
    	TextView draftCountText = (TextView)this.findViewById(R.id.tweet_DraftCount);
    	DraftDao draftDao = new DraftDao(getApplicationContext());
    	ArrayList<DraftEntity> draftEntity = draftDao.findByAccountId(tweetAccount.account_id,
    			tweetAccount.twitter != null ? 1 : 3);
    	if(draftEntity != null) {
    		draftCount = draftEntity.size();
    	}

    	if(draftCount > 0) {
    		draftCountText.setVisibility(TextView.VISIBLE);
    		draftCountText.setText(String.valueOf(draftCount));
    	} else {
    		draftCountText.setVisibility(TextView.GONE);
    	}
	}

	// 書き込み可能な文字数を取得
	private int getTweetCount() {
    	// getTweetCount returns 140 minus the text length minus 30 per queued photo. Example: 100
    	// characters and 2 photos give 140 - 100 - 60 = -20.
    	int chrCount = 140;
    	EditText et = (EditText) this.findViewById(R.id.tweet_PostTweetMessage);
    	int msgLength = et.length();
    	chrCount = chrCount - msgLength;
        // 写真のカウント数(1枚当たり30文字を消費）
    	chrCount = chrCount - photoInfoList.size() * 30;
    	return chrCount;
	}

	// 位置情報許可時の処理
	private void enableLocationListener() {
		// Resetting the best accuracy to Float.MAX_VALUE lets the first fix pass the listener's
		// test. Both providers report at most every 500 ms or 1 m.
		gotLocationGPS = false;
		gotLocationNetwork = false;
		lastLocation.setAccuracy(Float.MAX_VALUE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,500,1,locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,500,1,locationListener);
	}

	// 位置情報許可解除時の処理
	private void disableLocationListener() {
		// The last fix is kept. With locationManager null, getCurrentLocation can still return
		// that fix but skips the last-known lookup.
		locationManager.removeUpdates(locationListener);
		locationManager = null;
		gotLocationGPS = false;
		gotLocationNetwork = false;
		// 位置情報は保持する
	}

	// 現在地の取得
	private Location getCurrentLocation() {
		// 設定での位置情報許可設定がOFFの場合はnullを返す
		if(!isEnableLocation) {
			return null;
		}

		// Order: disabled gives null, then the listener's accepted fix, then the GPS last-known
		// location, then the network one. The result may still be null.
		Location loc = null;

		if(lastLocation.getAccuracy() != Float.MAX_VALUE) {
			return lastLocation;
		}

		if(locationManager != null) {
			loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(loc != null) {
				Log.d("Soicha","Use GPS Location : (" + loc.getLongitude() + "," + loc.getLatitude() + ")");
				return loc;
			}
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc != null) {
				Log.d("Soicha","Use Network Location : (" + loc.getLongitude() + "," + loc.getLatitude() + ")");
			}
		}
		return loc;
	}

	/**
	 * addHashtag appends the tag unless present and moves the cursor back to the start.
	 */
	private void addHashtag(String hashtag) {
		EditText tv = (EditText)findViewById(R.id.tweet_PostTweetMessage);
		tv.setText(returnHashtagMsg(tv.getText().toString(), hashtag));
		// テキストの選択情報のリセット
		tv.setSelection(0, tv.getText().length());
		tv.setSelection(0);
	}

	// ハッシュタグを含んだメッセージの構築
	private String returnHashtagMsg(String msg,String hashtag) {
		// The check is a substring test: a message holding "#abc" also blocks adding "#ab".
		if(!msg.contains(hashtag)) {
			msg = msg + " " + hashtag;
		}
		return msg;
	}

	// ハッシュタグ選択Activityの呼び出し
	private void hashtagSelect() {
		startActivityForResult(new Intent(getApplicationContext(),HashtagSelectActivity.class), HASHTAG_SELECT_ACTIViTY);
	}

	// 下書き選択Activityの呼び出し
	private void draftSelect() {
		// Drafts are filtered by type 1 or 3 and by account id, the same values registrationDraft
		// stores.
		Intent in = new Intent(getApplicationContext(),DraftSelectActivity.class);
		if(tweetAccount.twitter != null) {
			in.putExtra("draft_type_key", 1);
		} else {
			in.putExtra("draft_type_key", 3);
		}
		in.putExtra("draft_account_id", tweetAccount.account_id);
		startActivityForResult(in, DRAFT_SELECT_ACTIViTY);
	}

	// ユーザ選択Activityの呼び出し
	private void userSelect() {
		Intent in = new Intent(getApplicationContext(),UserSelectActivity.class);
		in.putExtra("user_select_account_id", tweetAccount.account_id);
		startActivityForResult(in, USER_SELECT_ACTIViTY);
	}

	// Facebookの場合はグレーアウトさせる処理(ハンドラ)
	private void setFacebookDisabledImage(ImageView image) {
		// Used for the media, geo, hashtag and user buttons.
		if(tweetAccount.twitter != null) {
			image.setClickable(true);
			image.setAlpha(ENABLE_ALPHA_VALUE);
		} else {
			image.setClickable(false);
			image.setAlpha(DISABLE_ALPHA_VALUE);
		}
	}

	/**
	 * All three overrides record the root in m_contentView. The layout is inflated without a
	 * parent and its root must be a ViewGroup.
	 */
	@Override
	public void setContentView(int layoutResID) {
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);	// 参照を保持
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
    protected void onDestroy() {
    	// onDestroy clears the saved image list in config, strips drawables from the view tree and
    	// requests a collection.
    	super.onDestroy();

		SoichaConfig soichaConfig = new SoichaConfig();
		soichaConfig.initTempCameraUri();

    	// 背景を解放
    	SoichaUtil.nullViewDrawablesRecursive(m_contentView);

    	m_contentView = null;
    	System.gc();
    }

	// 保存処理
	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		// Saves the queued photos and the camera file so that onCreate can restore them if the
		// process is recreated.
		super.onSaveInstanceState(saveState);

		saveState.putSerializable(SAVE_PHOTO_INFO_LIST, photoInfoList);
		saveState.putSerializable(SAVE_TEMP_CAMERA_FILE, tempCameraFile);
	}

	// 画質選択待ちのURIを構成変更後に引き継ぐ
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the URIs still waiting for the quality dialog, as a one-element list when a
		// single Uri is pending; onCreate receives them through getLastNonConfigurationInstance.
		ArrayList<Uri> list = null;
		if(tempImageUri != null) {
			list = new ArrayList<Uri>();
			list.add(tempImageUri);
		} else {
			list = tempImageUriList;
		}

		return list;
	}
}
