/*
 * Runs a screen for writing and sending a direct message, with optional attached photos, a
 * location link, hashtags, a picked recipient and saved drafts. Buttons start child screens with
 * startActivityForResult, and onActivityResult merges what they return into the message box, the
 * To box or photoInfoList. Sending goes from the update button, through an optional confirmation,
 * to uploadAndPost, which checks the recipient and length; then UploadAndPostTask uploads any
 * photos and appends the returned address, and postDirectMessage hands the text to a worker thread
 * in sendDirectMessage. photoInfoList is shared by the picker, the character count, drafts and the
 * upload. Before the camera or picker is launched, the chosen image URIs are copied into
 * SoichaConfig so they can be rebuilt when the screen returns.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.Camera;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.HashtaglistElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DraftDao;
import jp.co.welrofen.android.soicha.db.DraftEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.ProgressIndicator;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.Bitly;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.PhotoUploadContainer;

import twitter4j.TwitterException;
import twitter4j.media.MediaProvider;

/**
 * The request codes below are matched in onActivityResult, so each must stay distinct from the
 * others.
 */
public class PostDirectMessageActivity extends Activity {

	public static final int REQUEST_PICK_IMAGE = 1001;
	public static final int REQUEST_CAMERA = 1002;
	public static final int HASHTAG_SELECT_ACTIViTY = 1003;
	public static final int DRAFT_SELECT_ACTIViTY = 1004;
	public static final int USER_SELECT_ACTIViTY = 1005;
	public static final int UPLOAD_LIST_ACTIViTY = 1006;

	public static final String EXTRA_LOGINNAME = "loginname";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_USERID = "userid";
	
	/**
	 * Root view recorded by the setContentView overrides, so that onDestroy can release its
	 * drawables.
	 */
	private ViewGroup m_contentView = null;
	
	// 投稿 Account 情報
	// =====================================
	private Account tweetAccount = Soicha.self.account;

	// 選択した写真情報リスト
	// =====================================
	private Uri tempImageUri  = null;
	/**
	 * Picked image URIs held while the quality dialog is open; onRetainNonConfigurationInstance
	 * carries them across a configuration change.
	 */
	private ArrayList<Uri> tempImageUriList  = null;
	// データを保存するKey値定義
	private static final String SAVE_PHOTO_INFO_LIST = "save_photo_info_list";
	// 選択した写真情報リスト（保存用）
	private ArrayList<PhotoUploadContainer> photoInfoList  = new ArrayList<PhotoUploadContainer>();
	
	// カメラで使用するファイル
	// =====================================
	private static final String SAVE_TEMP_CAMERA_FILE = "save_temp_camera_file";
	/**
	 * Output target handed to the camera; onActivityResult reads it back when the camera returns.
	 */
	private Uri tempCameraUri = null;
	/**
	 * Saved in onSaveInstanceState and rebuilt in onCreate, so the camera output path survives the
	 * activity being recreated.
	 */
	private File tempCameraFile = null;
	
	// 写真投稿用の定数
	// =====================================
	private static final int fileNotFoundError = 5;
	/**
	 * Dialog ids for showDialog and onCreateDialog; the values 1, 4, 3, 5 below, together with
	 * selectAccount 2 and progressTweetPost 8, must stay distinct from each other.
	 */
	private static final int selectImageQuality = 1;
	private static final int postImageError = 4;
	private static final int imgUploadDialog = 3;
	
	// 下書き用の定数
	// =====================================
	private static final int draftType = 2 ;	// 下書きタイプ (2:DM)

	// その他のボタン定義
	// =====================================
	private static final int selectAccount = 2;
	
	/**
	 * Dialog id of the spinner shown while sendDirectMessage's thread is running.
	 */
	private static final int progressTweetPost = 8;
	
	String uploadurl = null;
	
	/**
	 * Set from the EXTRA_USERID extra in onCreate.
	 */
	private long send_userid = 0;
	
	
	/**
	 * Created on the thread that builds the activity, so Runnables posted to it can touch the
	 * views.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Goes through the overridden setContentView(int), which inflates the layout and records
		// the root in m_contentView.
		setContentView(R.layout.directtweet);

		// Restores the attached photos and the camera file after the process or activity was
		// recreated; the instanceof checks leave the defaults in place when a key holds something
		// else.
		if (icicle != null) {
			Object obj;
			obj = icicle.get(SAVE_PHOTO_INFO_LIST);
			if (obj != null) {
				if (obj instanceof ArrayList<?>) {
					photoInfoList = (ArrayList<PhotoUploadContainer>) obj;					
				}
			}
			obj = icicle.get(SAVE_TEMP_CAMERA_FILE);
			if (obj != null) {
				if (obj instanceof File) {
					tempCameraFile = (File)obj;
					tempCameraUri = Uri.fromFile(tempCameraFile);
				}
			}
		}
		
		// Non-null only when onRetainNonConfigurationInstance returned a list before a
		// configuration change; a single pending URI comes back as a one-item list, which the
		// quality dialog also handles.
		final ArrayList<Uri> saveArray = (ArrayList<Uri>)getLastNonConfigurationInstance();
		if (saveArray != null) {
			tempImageUri = null;
			tempImageUriList = saveArray;
		}
		
		SoichaConfig soichaConfig = new SoichaConfig();		
		Intent intent = getIntent();
		
		// Optional extras prefill the recipient and message when another screen opens this one.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// LoginName
			String loginname;
			loginname = extras.getString(EXTRA_LOGINNAME);
			if (loginname != null) {
				EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
				tv.setText(loginname);
			}

			String msg;
			msg = extras.getString(EXTRA_MESSAGE);
			if (msg != null) {
				EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
				tv.setText(msg);
			}
			
			Long userid;
			// getLong returns 0 when the extra is absent. The message is sent to the user named in
			// the To field.
			userid = extras.getLong(EXTRA_USERID);
			send_userid = userid;
			
		}
		
		Window window = getWindow();
		LayoutParams params = window.getAttributes();
		// Stretches the window to the full screen in both directions; getAttributes returns
		// WindowManager.LayoutParams, so the cast back succeeds.
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.FILL_PARENT;
		window.setAttributes((WindowManager.LayoutParams) params);

		// Location Setting
		//============================================================
		locationListener = new LocationListener() {
			// Registered for both network and GPS updates in enableLocationListener; it keeps the
			// best fix in lastLocation, which getCurrentLocation reads.
			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				Log.d("Soicha","Location Status changed : " + provider + " ["
								+ status + "]");
				if (status == LocationProvider.AVAILABLE) {
					if (provider.equals(LocationManager.GPS_PROVIDER)) {
						gotLocationGPS = true;
					} else if (provider
							.equals(LocationManager.NETWORK_PROVIDER)) {
						gotLocationNetwork = true;
					}
				}
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onLocationChanged(Location location) {
				// Accepts a fix that is under 20 m accurate or no worse than the one held.
				// enableLocationListener resets the held accuracy to Float.MAX_VALUE, so the first
				// fix after resume is always taken: a fix of 50 m replaces MAX_VALUE, and a later
				// 60 m fix is then rejected.
				if (location.getAccuracy() < 20
						|| location.getAccuracy() <= lastLocation.getAccuracy()) {
					lastLocation.set(location);
					Log.d("Soicha", 
							"Location Changed : (" + location.getLongitude() + ","
							+ location.getLatitude() + ")");
					ProgressIndicator
							.updateStatus("現在地 : (" + location.getLongitude() + ","
									+ location.getLatitude() + ")");
				}
			}
		};

		// 設定がおかしい場合はデータベースから情報を取得する
		if (tweetAccount == null){
			// When the shared account is missing, the user id stored in preferences is used to
			// reload every account from the database and select the one with the same id.
			tweetAccount = Soicha.self.account;
			if (tweetAccount == null) {
				SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", Soicha.MODE_PRIVATE);
				final long userID = settings.getLong("userid", 0);
				AccountDao settingDao = new AccountDao(getApplicationContext());
				ArrayList<AccountEntity> accountList = settingDao.getAllAccount();
				try {
					ArrayList<Account> accounts = Account.loadData(accountList);
					Soicha.setAccounts(accounts);
					int listindex = 0;
					for (Iterator iterator = accounts.iterator(); iterator
							.hasNext();) {
						Account account = (Account) iterator.next();
						// The account is selected by its position in the loaded list and then read
						// back from Soicha.self.account; if no id matches, tweetAccount stays
						// null.
						if (userID == account.userid){
							Soicha.selectAccount(listindex);
							tweetAccount = Soicha.self.account;
						}
						listindex++;
					}
				} catch (Exception ignore) {
				}
			}
		}

		// Location use is a per-account setting; it decides whether the geo button works and
		// whether onResume and onPause start and stop updates.
		isEnableLocation = soichaConfig.getChkLocation(tweetAccount.userid);
		
		EditText directTweetMessage = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
		directTweetMessage.setTextSize( soichaConfig.getEditFontSize(tweetAccount.userid) );
		directTweetMessage.setHint(R.string.dmtwt_direct_tweet_hint);
		directTweetMessage.requestFocus();
        // Each edit recomputes the remaining character count and the image badge.
        directTweetMessage.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				caracterCount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        
        TextView caracterCount = (TextView) findViewById(R.id.dmtwt_CharacterCount);
		caracterCount.setTextColor(Color.WHITE);
        // First call shows the starting count before any typing happens.
        caracterCount();

		// 下書きカウント設定
		draftCount();
		
		// 自分の画像取得処理
		Avatar.getInstance().setBitmap(tweetAccount.userid, (ImageView) findViewById(R.id.dmtwt_myImage));
		
		// Offers camera, library and, when photos are already attached, the attached list; the
		// index of the chosen item picks the case in the switch below.
		findViewById(R.id.dmtwt_Media).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ArrayList<String> imageDialogList = new ArrayList<String>();
				imageDialogList.add(getString(R.string.dmtwt_image_select_camera));
				imageDialogList.add(getString(R.string.dmtwt_image_select_library));
				
				if (photoInfoList != null && photoInfoList.size() > 0) {
					imageDialogList.add(getString(R.string.dmtwt_image_select_image_list));
				}
				
				AlertDialog mediaDialog = new AlertDialog.Builder(PostDirectMessageActivity.this)
				.setTitle(R.string.dmtwt_image_select_title)
				.setItems(imageDialogList.toArray(new String[imageDialogList.size()]), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SoichaConfig soichaconfig = new SoichaConfig();
						switch (which) {
						// Existing attachments are rebuilt as URIs from their scheme, authority,
						// path and fragment, and the camera target is appended last.
						// onActivityResult relies on that last position when the camera is
						// cancelled.
						case 0: // カメラ
							 ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							
							Intent cameraIntent = new Intent();
							cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.putExtra("return-data", true);
							
							// カメラ画像を一時保存するファイル名を取得
							tempCameraFile = Camera.getTempCameraFile(getApplicationContext());
							// The camera is asked to write its picture to this file via
							// EXTRA_OUTPUT, so the result can be read back from the same path.
							tempCameraUri = Uri.fromFile(tempCameraFile);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraUri);
							
							soichaconfig.initTempCameraUri();
							ArrayList<Uri> saveUriList = new ArrayList<Uri>();
							for (Iterator iterator = photoInfoList.iterator(); iterator
									.hasNext();) {
								PhotoUploadContainer photoInfo = (PhotoUploadContainer) iterator
										.next();
								Uri.Builder builder = new Uri.Builder();
								builder.scheme(photoInfo.scheme);
								builder.authority(photoInfo.authority);
								builder.path(photoInfo.path);
								builder.fragment(photoInfo.fragment);
								saveUriList.add(builder.build());
							}
							saveUriList.add(tempCameraUri);
							soichaconfig.setTempCameraUri(saveUriList);
							
							startActivityForResult(cameraIntent, REQUEST_CAMERA);
							break;
						// Same saving of existing attachments as the camera case, but with no
						// extra entry; the picked URI is appended on return.
						case 1: // フォトライブラリ
							 ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
							
							Intent in = new Intent(Intent.ACTION_PICK);
							in.setType("image/*");
							
							soichaconfig.initTempCameraUri();
							ArrayList<Uri> saveUriListPick = new ArrayList<Uri>();
							for (Iterator iterator = photoInfoList.iterator(); iterator
									.hasNext();) {
								PhotoUploadContainer photoInfo = (PhotoUploadContainer) iterator
										.next();
								Uri.Builder builder = new Uri.Builder();
								builder.scheme(photoInfo.scheme);
								builder.authority(photoInfo.authority);
								builder.path(photoInfo.path);
								builder.fragment(photoInfo.fragment);
								saveUriListPick.add(builder.build());
							}
							soichaconfig.setTempCameraUri(saveUriListPick);
							
							startActivityForResult(in, REQUEST_PICK_IMAGE);
							break;
						// Only reachable when the third item was added, that is when photoInfoList
						// is not empty; the list screen returns the edited list under the same
						// key.
						case 2:
							Intent uploadListIntent = new Intent(getApplicationContext(), UploadListActivity.class);
							uploadListIntent.putExtra("photo_info_list", photoInfoList);
							startActivityForResult(uploadListIntent, UPLOAD_LIST_ACTIViTY);
							break;
						}
					}
				})
				.create();
				mediaDialog.show();            	
			}
		});
		
		// 位置情報設定機能の取得
		ImageView geoButton = (ImageView) findViewById(R.id.dmtwt_Geo);
		
		// With location off, the button is dimmed and given no click handler at all.
		if (!isEnableLocation) {
			geoButton.setAlpha(DISABLE_ALPHA_VALUE);
		} else {
			geoButton.setAlpha(ENABLE_ALPHA_VALUE);
			geoButton.setOnClickListener(new OnClickListener() {
				// 位置情報取得処理
				@Override
				public void onClick(View v) {
					Location loc = getCurrentLocation();

					if (loc != null) {
						EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
						String msg = tv.getText().toString();
						// Appends a map query with latitude then longitude, for example
						// 35.0,139.0, after a space, and recounts because the text grew.
						msg += " http://maps.google.com/maps?q="
								+ loc.getLatitude() + "," + loc.getLongitude();
						tv.setText(msg);
						caracterCount();
					} else {
						Toast.makeText(
								getApplicationContext(),
								R.string.dmtwt_post_location_error_title,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		// URL短縮機能の取得
		findViewById(R.id.dmtwt_URLShoten).setOnClickListener(new OnClickListener() {
			// URL短縮処理
			@Override
			public void onClick(View v) {
				// Every attachment is flagged for URL shortening, then the message text is
				// replaced by what Bitly.getShotenMessage returns.
				EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
				
				for (PhotoUploadContainer phuc : photoInfoList) {
					phuc.urlShotenFlg = true;
				}
				String msg = tv.getText().toString();
				msg = Bitly.getShotenMessage(msg);
				tv.setText(msg);
				caracterCount();
			}
		});
		
		// 下書きの取得
		findViewById(R.id.dmtwt_Draft).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				draftSelect();
			}
		});

		// Hashtag Select
		findViewById(R.id.dmtwt_Hush).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hashtagSelect();
			}
		});
		
		// User Select
		findViewById(R.id.dmtwt_User).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userSelect();
			}
		});

		// Update Button
		findViewById(R.id.dmtwt_update).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// つぶやき投稿確認

						SoichaConfig SoichaConfig = new SoichaConfig();
						// The per-account confirm setting decides between asking first and sending
						// at once; the negative button does nothing, so the message stays in the
						// box.
						if (SoichaConfig.getPostTweetComfirm(tweetAccount.userid)) {
							new AlertDialog.Builder(PostDirectMessageActivity.this)
									.setTitle(R.string.tweet_post_tweet_comfirm_title)
									.setMessage(tweetAccount.loginname + getString(R.string.dmtwt_direct_tweet_comfirm_message))
									.setPositiveButton(
											R.string.dmtwt_direct_tweet_comfirm_message_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													uploadAndPost();
												}
											})
									.setNegativeButton(
											R.string.dmtwt_direct_tweet_comfirm_message_cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
												}
											})
									.create()
									.show();
						} else {
							uploadAndPost();
						}
					}
				});

		// アカウント選択
		findViewById(R.id.dmtwt_myImage).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(selectAccount);
					}
				});
		
	}
	/**
	 * Alpha values on a 0 to 255 scale for the geo button: dimmed when location is off, opaque
	 * when it is on.
	 */
	private  final static int DISABLE_ALPHA_VALUE = 100;
	private  final static int ENABLE_ALPHA_VALUE = 255;
	@Override
	protected void onResume() {
		// Location updates run only while the screen is in the foreground; onPause removes them.
		if (isEnableLocation) {
			enableLocationListener();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (isEnableLocation) {
			disableLocationListener();
		}
		super.onPause();
	}
	
	/**
	 * The keyboard request is posted through handler so it runs after the focus change has been
	 * dispatched, and it is shown for whichever of the two text boxes holds focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus && 
				(findViewById(R.id.dmtwt_DirectTweetMessage) == getCurrentFocus() 
			|| 	findViewById(R.id.dmtwt_DirectTweetTo) == getCurrentFocus())) {
			Message message = Message.obtain(handler, new Runnable() {
				@Override
				public void run() {
					InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (findViewById(R.id.dmtwt_DirectTweetMessage) == getCurrentFocus()) {
						im.showSoftInput(findViewById(R.id.dmtwt_DirectTweetMessage), InputMethodManager.SHOW_IMPLICIT);
					} else {
						im.showSoftInput(findViewById(R.id.dmtwt_DirectTweetTo), InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Back with text in the box asks whether to save a draft; the yes, no and cancel paths all
	 * finish the activity. super is not called there, so the default back action does not run. An
	 * empty message falls through to the normal back handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlg = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
		        EditText etTweet = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
		        final String msg = etTweet.getText().toString();
		        
		        if (msg != null && msg.length() > 0) {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setTitle(R.string.dmtwt_registration_draft_comfirm_title);
		    		builder.setMessage(R.string.dmtwt_registration_draft_comfirm_message);
		    		builder.setCancelable(true);
		    		builder.setPositiveButton(R.string.dmtwt_registration_draft_comfirm_message_ok, 
		    				new DialogInterface.OnClickListener() {						
			    				@Override
			    				public void onClick(DialogInterface dialog, int whichButton) {
			    					registrationDraft();
					    			Toast.makeText(getApplicationContext(), R.string.dmtwt_registration_draft_message, Toast.LENGTH_LONG).show();
			    					finish();
			    	    		}
		    				}
		    		);
		    		builder.setNegativeButton(R.string.dmtwt_registration_draft_comfirm_message_cancel, 
		    				new DialogInterface.OnClickListener() {						
			    				@Override
			    				public void onClick(DialogInterface dialog, int whichButton) {
			    					finish();
			    	    		}
		    				}
		    		);
		    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		    		AlertDialog alertDialog = builder.create();
		    		alertDialog.show();
		    		returnFlg = false;	// 終了確認をするので阻害
		        } else {
		        	returnFlg = super.onKeyDown(keyCode, event);
		        }
			break;
		default:
			returnFlg = super.onKeyDown(keyCode, event);
		}
		return returnFlg;
	}
	
	/**
	 * Every result is dropped and the screen closed when the shared account is gone, since the
	 * account settings read below depend on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// アカウントの情報を取得していなかったら、処理終了
		if (Soicha.self.account == null) {
			finish();
			return;
		}
		
		if (requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_CAMERA) {
			SoichaConfig soichaConfig = new SoichaConfig();
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = null;
				ArrayList<Uri> uriList = null;
				SoichaConfig soichaconfig = new SoichaConfig();
				// If this instance holds no attachments, the list saved to SoichaConfig before
				// launching the picker is reloaded and the picked URI appended, so earlier photos
				// come back too. With 2 saved URIs, the 3 resulting URIs are all added.
				if (requestCode == REQUEST_PICK_IMAGE) {
					uri = data.getData();
					if (photoInfoList == null || photoInfoList.size() == 0) {
						ArrayList<Uri> prefUriList = soichaconfig.getTempCameraUri();
						if (prefUriList.size() > 0) {
							prefUriList.add(uri);
							uriList = prefUriList;
							uri = null;
						}
					}
				} else {
					// When the camera file is known, the result URI is worked out from the intent
					// and the file path; otherwise the saved list, whose last entry is the camera
					// target, is used as it stands.
					if (tempCameraUri != null || tempCameraFile != null)
					{
						uri = Camera.getUri(data, tempCameraUri, tempCameraFile.getPath());
						tempCameraUri = null;
					} else {
						uriList = soichaconfig.getTempCameraUri();
					}
				}

				int contributeImageSize = soichaConfig.getContributeImageSize(tweetAccount.userid);
				MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);

				// A configured image size of 4 makes the user pick a size in the
				// selectImageQuality dialog; the pending URIs wait in tempImageUri or
				// tempImageUriList until then.
				if (new SoichaConfig().getContributeImageSize(tweetAccount.userid)  == 4) {
					tempImageUri = uri;
					tempImageUriList = uriList;
					showDialog(selectImageQuality);
				} else {
					if (uri != null) {
						setPhotoInfo(uri, mediaProvider, contributeImageSize);
					} else if (uriList != null) {
						for (Iterator iterator = uriList.iterator(); iterator
								.hasNext();) {
							Uri dat = (Uri) iterator.next();
							setPhotoInfo(dat, mediaProvider, contributeImageSize);
						}
					}
				}
			} else {
				// カメラにて戻って来た時は、以前に取得したUri情報がSoichaConfigに保持されているので、発行元からのIntentで復活させる
				if (photoInfoList == null || photoInfoList.size() == 0){
					// On cancel, earlier attachments are rebuilt from the saved list. For the
					// camera the last entry is the target of the picture that was not taken, so it
					// is skipped: 3 saved entries give 2 restored photos.
					ArrayList<Uri> uriList = soichaConfig.getTempCameraUri();
					if (uriList != null){
						int prefListSize = uriList.size();
						if (requestCode == REQUEST_CAMERA) {
							prefListSize = prefListSize - 1;
						}
						if (prefListSize > 0) {
							int contributeImageSize = soichaConfig.getContributeImageSize(tweetAccount.userid);
							MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);
							// A size of 4 would need the quality dialog, so here it is replaced by
							// 1 and no dialog is shown.
							contributeImageSize = contributeImageSize == 4 ? 1 : contributeImageSize;
							for (int i = 0;i < prefListSize; i++) {
								Uri uri = uriList.get(i);
								setPhotoInfo(uri, mediaProvider, contributeImageSize);
							}
						}
					}
				}
			}
			// The saved list is cleared after every camera or picker result, so a later return
			// cannot restore it a second time.
			soichaConfig.initTempCameraUri();
		} else if (requestCode == HASHTAG_SELECT_ACTIViTY && resultCode == Activity.RESULT_OK) {
			// Each selected hashtag goes through addHashtag, which skips tags already in the text.
			@SuppressWarnings("unchecked")
			ArrayList<HashtaglistElement> hashtagList = (ArrayList<HashtaglistElement>)data.getSerializableExtra("selected_hashtags");
			for (HashtaglistElement hle : hashtagList) {
				addHashtag(hle.hashtag);
			}
			caracterCount();
		} else if (requestCode == DRAFT_SELECT_ACTIViTY && resultCode == Activity.RESULT_OK) {
			// A chosen draft fills the message, the recipient and the attachments, and is then
			// deleted by id whether or not it was found, so it cannot be loaded twice.
			int id = data.getIntExtra("selected_draft_id", 0);
			DraftDao draftDao = new DraftDao(getApplicationContext());
			DraftEntity draftEntity = draftDao.findById(id);
			if (draftEntity != null) {
				EditText directTweetMessage = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
				if (draftEntity.text != null && draftEntity.text.length() > 0) {
					directTweetMessage.setText(draftEntity.text);
					directTweetMessage.setSelection(0, directTweetMessage.getText().length());
					// The first setSelection selects everything and this one collapses it, leaving
					// the cursor at the end of the text.
					directTweetMessage.setSelection(directTweetMessage.getText().length());
				} else {
					directTweetMessage.setText(null);
				}
				
				EditText directTweetTo = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
				if (draftEntity.to_screen_name != null && draftEntity.to_screen_name.length() > 0) {
					directTweetTo.setText(draftEntity.to_screen_name);
					directTweetTo.setSelection(0, directTweetTo.getText().length());
					directTweetTo.setSelection(directTweetTo.getText().length());
				} else {
					directTweetTo.setText(null);
				}
				
				// The draft's list object replaces the current attachments.
				photoInfoList = draftEntity.photoInfoList;				
			}
			draftDao.delete(id);

			caracterCount();
			draftCount();
		} else if (requestCode == USER_SELECT_ACTIViTY && resultCode == Activity.RESULT_OK) {
			// The chosen user's name replaces the To box, with the cursor left at the end.
			String stationName = data.getStringExtra("selected_user");
			EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
			tv.setText(stationName);
			tv.setSelection(0, tv.getText().length());
			tv.setSelection(tv.getText().length());
			caracterCount();
		} else if (requestCode == UPLOAD_LIST_ACTIViTY && resultCode == Activity.RESULT_OK) {
			// The list screen may have removed entries, so its returned list replaces the current
			// attachments and the badge is redrawn.
			photoInfoList = (ArrayList<PhotoUploadContainer>)data.getSerializableExtra("photo_info_list");
			caracterCount();
		}
	}
	
	
	/**
	 * Builds each dialog on first use by id; for ids it does not handle it returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case imgUploadDialog:
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			
			progressdialog.setTitle(R.string.dmtwt_direct_tweet_upload_title);
			progressdialog.setMessage(getString(R.string.dmtwt_direct_tweet_upload_message));
			progressdialog.setIndeterminate(false);
			progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		case progressTweetPost:
			ProgressDialog postProgressDialog = new ProgressDialog(this);
			dialog = postProgressDialog;
			postProgressDialog.setIndeterminate(true);
			postProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		case postImageError:
			dialog = new AlertDialog.Builder(PostDirectMessageActivity.this)
						.setTitle(R.string.dmtwt_direct_tweet_image_post_error_title)
						.setMessage(getString(R.string.dmtwt_direct_tweet_image_post_error_message))
						.setPositiveButton(R.string.dmtwt_direct_tweet_image_post_error_ok, null)
						.create();
			break;						
		case fileNotFoundError:
			dialog = new AlertDialog.Builder(PostDirectMessageActivity.this)
						.setTitle(R.string.dmtwt_direct_tweet_image_notfound_error_title)
						.setMessage(getString(R.string.dmtwt_direct_tweet_image_notfound_error_message))
						.setPositiveButton(R.string.dmtwt_direct_tweet_image_notfound_error_ok, null)
						.create();
			break;					
		// The tapped item index is passed on as the image size for every pending URI.
		case selectImageQuality:
			dialog = new AlertDialog.Builder(PostDirectMessageActivity.this)
						.setTitle(R.string.dmtwt_direct_tweet_select_image_quality_title)
						.setItems(R.array.select_contribute_image_size_entries, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				                SoichaConfig soichaConfig = new SoichaConfig();
				                MediaProvider mediaProvider = soichaConfig.getPhotoProvider(tweetAccount.userid);									
								if (tempImageUri != null){
									setPhotoInfo(tempImageUri, mediaProvider, which);
								} else if (tempImageUriList != null) {
									for (Iterator iterator = tempImageUriList.iterator(); iterator
											.hasNext();) {
										Uri uri = (Uri) iterator.next();
										setPhotoInfo(uri, mediaProvider, which);
									}
								}
							}
						})
						.create();
			break;
		// Lists every stored account by screen name and checks the one whose id matches the
		// current account. The activity keeps the dialog after its first creation, so the list and
		// the checked item are built once per activity.
		case selectAccount:
			int indexAcount = 0;
			ArrayList<AccountEntity> accountList = new AccountDao(getApplicationContext()).getAllAccount();
			int listLength;
			listLength = accountList.size();
			CharSequence[] accountNameList = new CharSequence[listLength];
			for (int i = 0; i < listLength; i++) {
				accountNameList[i] = accountList.get(i).screen_name;
				if (Soicha.self.account.account_id == accountList.get(i).accountid) {
					indexAcount = i;
				}
			}
			dialog = new AlertDialog.Builder(PostDirectMessageActivity.this)
					.setTitle(R.string.dmtwt_direct_tweet_select_account_title)
					.setSingleChoiceItems(accountNameList, indexAcount, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is always below the list size, so the modulo leaves it
							// unchanged.
							int nextIndex = which % (accountList.size());
							// Looks up the loaded Account with the same id; tweetAccount is
							// unchanged when none matches. The avatar and draft badge are then
							// refreshed for the account now in use.
							int accountId = accountList.get(nextIndex).accountid;
							for (Iterator iterator = Soicha.self.accounts.iterator(); iterator
									.hasNext();) {
								Account account = (Account) iterator.next();
								if (account.account_id == accountId){
									tweetAccount = account;
								}
							}
							// 自分の画像取得処理
							Avatar.getInstance().setBitmap(tweetAccount.userid, (ImageView) findViewById(R.id.dmtwt_myImage));					

							// 下書きカウント設定
							draftCount();
							
							// The dialog closes right after a choice, with no confirm button.
							dialog.cancel();
						}
					}).create();

			break;
			
		}
		return dialog;
	}

	// GPS取得関連
	// =====================================
	private LocationManager locationManager;
	private LocationListener locationListener;

	/**
	 * Starts both providers at once with 500 ms and 1 m minimums, after resetting the best fix so
	 * that the next update is accepted.
	 */
	private void enableLocationListener() {
		gotLocationGPS = false;
		gotLocationNetwork = false;
		lastLocation.setAccuracy(Float.MAX_VALUE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 500, 1, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				500, 1, locationListener);
	}

	private void disableLocationListener() {
		locationManager.removeUpdates(locationListener);
		// Dropped here and requested again in enableLocationListener on each resume.
		locationManager = null;
		gotLocationGPS = false;
		gotLocationNetwork = false;
	}

	private boolean gotLocationGPS = false;
	private boolean gotLocationNetwork = false;
	/**
	 * An accuracy of Float.MAX_VALUE marks that no fix has arrived since updates were started.
	 */
	private Location lastLocation = new Location("");
	private boolean isEnableLocation = true;

	/**
	 * Returns null when location is off. Otherwise it prefers the best fix from live updates, then
	 * the last known GPS fix, then the last known network fix, and returns null if none exists.
	 */
	private Location getCurrentLocation() {
		Location location = null;

		if (!isEnableLocation) {
			return null;
		}

		if (lastLocation.getAccuracy() != Float.MAX_VALUE) {
			location = lastLocation;
		} else {
			location = locationManager.getLastKnownLocation("gps");
			if (location != null) {
				Log.d("Soicha", 
						"Use GPS Location : (" + location.getLongitude() + ","
								+ location.getLatitude() + ")");
			} else {
				location = locationManager.getLastKnownLocation("network");

				if (location != null) {
					Log.d("Soicha", 
							"Use Network Location : (" + location.getLongitude()
									+ "," + location.getLatitude() + ")");
				}
			}
		}
		return location;
	}

	private void dispToast(int messageid){
		Toast.makeText(getApplicationContext(), messageid,
				Toast.LENGTH_LONG).show();
	}

	// カメラ、フォトライブラリで取得した写真の情報を保持する処理
	private void setPhotoInfo(Uri uri, MediaProvider mediaProvider, int contributeImageSize) {
		// Builds the upload record for the URI, then decodes the file only to compare its width
		// and height with the screen orientation before adding the record to photoInfoList.
		PhotoUploadContainer addContainer;
		addContainer = new PhotoUploadContainer(getContentResolver(), uri, mediaProvider, contributeImageSize, false);
		Bitmap bitmap = null;
		try {
			// A read failure leaves bitmap null, so the orientation is not set; the record is
			// still added.
			FileInputStream fis = new FileInputStream(addContainer.path);
			BitmapFactory.Options opt;
			opt = new BitmapFactory.Options();
			// Purgeable, low-colour decoding keeps memory use down, since only the dimensions are
			// used.
			opt.inPurgeable = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
			bitmap = BitmapFactory.decodeStream(fis, null, opt);
			fis.close();
		} catch (IOException e) {
			bitmap = null;
		}
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			int orientation = getResources().getConfiguration().orientation;
			
			// Orientation is set to 90 when the image's long side does not match the screen. On a
			// portrait screen an 800x600 image gets 90 and a 600x800 one gets 0; on a landscape
			// screen the reverse applies.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (height > width) {
					addContainer.orientation = 90;
				} else {
					addContainer.orientation = 0;
				}
			} else {
				if (width > height) {
					addContainer.orientation = 90;
				} else {
					// ロジックとしては、縦画像は回転しない
					addContainer.orientation = 0;
				}
			}
			// Freed right away because only the size was needed.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Appends even when decoding failed, then refreshes the count, which subtracts 30 per
		// photo.
		photoInfoList.add(addContainer);
		caracterCount();
	}
	
	// 「つぶやく」処理
	// =====================================
	// 画像の投稿＆テキストの投稿
	private void uploadAndPost() {
		// Refuses to start when the To box is empty or the remaining count is negative; otherwise
		// it runs the upload task, which sends the message when it finishes.
		EditText etDirectTweetTo = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
		String to = etDirectTweetTo.getText().toString();
		if (to == null || to.length() == 0) {
			dispToast(R.string.dmtwt_toast_no_addressed);
			return;
		}
		
		// For example 100 characters with 2 photos gives 140 - 100 - 60 = -20, so the toast is
		// shown and nothing is sent.
		if (getTweetCount() < 0) {
			dispToast(R.string.dmtwt_toast_long_message);
		} else {
	        UploadAndPostTask post = new UploadAndPostTask(PostDirectMessageActivity.this);
	        post.execute();
		}
		return;
	}
	// つぶやき内容をTwitterに送信
	private void postDirectMessage() {
		
		// Reads both boxes at send time, so the text includes any address the upload appended.
		EditText etDirectTweetTo = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
		String to = etDirectTweetTo.getText().toString();

		EditText etDirectTweet = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
		String msg = etDirectTweet.getText().toString();
		
		sendDirectMessage(to, msg);
	}

	// Twitterにメッセージ送信、成功・失敗の表示
	private void sendDirectMessage(final String to, final String msg) {
		// The spinner stays until the handler below removes it; the network call runs on a new
		// thread.
		showDialog(progressTweetPost);
		Log.d("Soicha","DM as : " + msg.toString());

		new Thread(new Runnable() {
			private boolean tweetErrorFlg = false;
			// The Runnable is built here on the calling thread, so this Handler is bound to it and
			// handleMessage runs there, where it can change the views.
			private Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// Nothing is shown when the activity is already closing.
					if (isFinishing() != true) {
						removeDialog(progressTweetPost);

						// On failure the text is saved as a draft and the badge is refreshed, so
						// the message is kept.
						if (tweetErrorFlg) {
							registrationDraft();
							draftCount();
							
							// メッセージ送信失敗表示
							AlertDialog.Builder builder = new AlertDialog.Builder(PostDirectMessageActivity.this);
							builder.setTitle(R.string.tweet_post_tweet_error_title);
							builder.setMessage(getString(R.string.tweet_post_tweet_error_message));
							builder.setPositiveButton(R.string.tweet_post_tweet_error_ok, null);
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} else {
							// 送信成功
							setResult(Activity.RESULT_OK);
							Toast.makeText(getApplicationContext(), R.string.tweet_post_tweet_success_message, Toast.LENGTH_LONG).show();
							// The success sound plays only when the account's sound setting is 0,
							// at the volume SoichaUtil.ringVolume gives.
							final float ringVol = SoichaUtil.ringVolume(PostDirectMessageActivity.this);

							int sound_setting = new SoichaConfig().getSoundSetting(
									Soicha.self.account.userid);

							if (sound_setting == 0) {
								Soicha.self.soundPool.play(
										Soicha.self.soundIds[3], ringVol, ringVol, 1, 0, 1);
							}
							// Flags a completed send on the shared object before the screen
							// closes.
							Soicha.self.isTweeted = true;
							PostDirectMessageActivity.this.finish();
						}
					}
				}
			};

			public void run() {
				// A missing twitter client counts as a failure without any network call.
				if (tweetAccount.twitter != null) {
					try {
						tweetAccount.twitter.sendDirectMessage(to, msg);
					} catch (TwitterException e) {
						tweetErrorFlg = true;
						// Returns early so that only one message reaches the handler.
						handler.sendEmptyMessage(0);
						return;
					}
				} else {
					tweetErrorFlg = true;
				}
				// Reached on success and when the client was missing; exactly one message is sent
				// per run.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	* 画像の投稿と、つぶやきの投稿のProcess定義
	*/
	private class UploadAndPostTask extends LimitedAsyncTask<Void, Void, Void> {
		/**
		 * At most one of the two flags decides the dialog in onPostExecute; when neither is set,
		 * the message is sent.
		 */
		private boolean imagePostErrorFlg = false;		// Image Upload処理でのエラー
		private boolean imageNotFoundFlg = false;		// Camera画像ファイル処理でのエラー(ないとかそういう系)
		/**
		 * Used to check isFinishing before touching dialogs after the work completes.
		 */
		private Activity activity;

		public UploadAndPostTask(Activity activity) {
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			// The progress dialog appears only when there are photos to upload.
			if (photoInfoList != null && photoInfoList.size() > 0) {
				showDialog(imgUploadDialog);
			}
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Without photos the body does nothing, and onPostExecute goes straight to sending
				// the text.
				if (photoInfoList != null && photoInfoList.size() > 0) {
					try {
						EditText etTweet = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
						String msg = etTweet.getText().toString();

						// Uploads every attached photo along with the message text and returns an
						// address, or null.
						String uploadurl = Image.uploadImage(
								PostDirectMessageActivity.this.getApplicationContext(),
								photoInfoList, 
								PostDirectMessageActivity.this.getContentResolver(), 
								tweetAccount, msg, null);
						if (uploadurl != null) {
							final String uploadurlRunnable = uploadurl;
							// The address is appended through handler, which belongs to the thread
							// that created the activity and its views.
							handler.post(new Runnable(){
								@Override
								public void run() {
									EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
									String msg = tv.getText().toString();				
									msg += " " + uploadurlRunnable;						
									tv.setText(msg);
									tv.setSelection(0, tv.getText().length());
									tv.setSelection(0);								
								}
							});
						}
					} catch (TwitterException e) {
						// Returning before the clear below keeps the attachments, so the user can
						// try again.
						imagePostErrorFlg = true;
						return null;
					} catch (FileNotFoundException e) {
						imageNotFoundFlg = true;
						return null;
					}
					// Cleared only after a successful upload, so the photos are not sent again.
					photoInfoList.clear();
				}
			} catch (Exception ignore) {
				// Any other failure is shown as an image post error.
				imagePostErrorFlg = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dialogs are not touched once the activity is finishing.
			if (activity.isFinishing() != true) {
				removeDialog(imgUploadDialog);
				
				if (imagePostErrorFlg) {
					// 写真アップロードエラー
					showDialog(postImageError);				
				} else if (imageNotFoundFlg) {
					// A missing image file stops the send and shows its own dialog.
					showDialog(fileNotFoundError);
				} else {
					// Sending starts only after a successful upload, or when there was nothing to
					// upload.
					postDirectMessage();
				}
			}
		}
	}

	// 文字カウント処理
	// =====================================
	private void caracterCount(){
		// Shows the remaining count in red once it drops below zero, and shows the number of
		// attached photos only when there is at least one.
		int chrCount = getTweetCount();

		TextView caracterCount = (TextView) findViewById(R.id.dmtwt_CharacterCount);
		caracterCount.setText(String.valueOf(chrCount));
		
		if (chrCount < 0) {
			caracterCount.setTextColor(Color.RED);
		} else {
			caracterCount.setTextColor(Color.WHITE);
		}
		
		TextView imageCount = (TextView) findViewById(R.id.dmtwt_ImageCount);
		if (photoInfoList != null && photoInfoList.size() > 0) {
			imageCount.setVisibility(View.VISIBLE);
			imageCount.setText(String.valueOf(photoInfoList.size()));
		} else {
			imageCount.setVisibility(View.GONE);
		}
	}
	
	// 下書きカウント処理
	// =====================================
	private void draftCount(){
		// Counts only this account's drafts of type 2; the badge is hidden when there are none.
		TextView draftCount = (TextView) findViewById(R.id.dmtwt_DraftCount);
		DraftDao draftDao = new DraftDao(getApplicationContext());
		// draftType 2 is also passed to DraftSelectActivity and stored by registrationDraft, so
		// the three places see the same drafts.
		ArrayList<DraftEntity> draftEntity = draftDao.findByAccountId(tweetAccount.account_id, draftType);
		if (draftEntity != null && draftEntity.size() > 0) {
			draftCount.setVisibility(View.VISIBLE);
			draftCount.setText(String.valueOf(draftEntity.size()));
		}else{
			draftCount.setVisibility(View.GONE);
		}
	}

	// つぶやきカウント処理
	// =====================================
	// 指定された文字のTweet文字数カウント
	private int getTweetCount() {
		// Starts from 140, removes the current text length, then 30 per attached photo; the result
		// can be negative.
		int chrCount = 140;

		EditText et = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
		// For example 40 characters and 1 photo gives 140 - 40 - 30 = 70.
		chrCount = chrCount - et.length() ;
		
		// 写真投稿分を引き算
		return chrCount - photoInfoList.size() * 30;
	}
	
	// 下書き処理
	// =====================================
	// 下書きの登録依頼のあった時の、登録作業
	private void registrationDraft(){
        // Saves a draft when the message or the recipient is non-empty; location and reply id are
        // always left null.
        EditText etDirectTweet = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
        String msg = etDirectTweet.getText().toString();
        
		EditText etTo = (EditText) findViewById(R.id.dmtwt_DirectTweetTo);
		String to_screen_name = etTo.getText().toString();
		
		if ((msg != null && msg.length() > 0) || (to_screen_name != null && to_screen_name.length() > 0)) {
			DraftEntity draftEntity = new DraftEntity();
			draftEntity.accountid = tweetAccount.account_id;
			draftEntity.type = draftType;
			draftEntity.text = msg;
			draftEntity.create_at = new Date();
			draftEntity.in_reply_to_status_id = null;
			draftEntity.to_screen_name = to_screen_name;
			draftEntity.latitude = null;
			draftEntity.longitude = null;
			// The draft keeps a reference to the current attachment list.
			draftEntity.photoInfoList = photoInfoList;

			DraftDao draftDao = new DraftDao(getApplicationContext());
			draftDao.insert(draftEntity);
		}		
	}

	// 各種選択用ボタンに対する処理定義
	// =====================================

	// Hashtag選択Activityの起動
	private void hashtagSelect() {
		// The result arrives in onActivityResult under HASHTAG_SELECT_ACTIViTY.
		startActivityForResult(new Intent(getApplicationContext(), HashtagSelectActivity.class), HASHTAG_SELECT_ACTIViTY);
	}
	// ハッシュタグを追加する
	private void addHashtag(String hasgtag){
		// Rewrites the whole message and moves the cursor to the start.
		EditText tv = (EditText) findViewById(R.id.dmtwt_DirectTweetMessage);
		String msg = tv.getText().toString();				
		msg = returnHashtagMsg(msg, hasgtag);
		tv.setText(msg);
		tv.setSelection(0, tv.getText().length());
		tv.setSelection(0);
	}
	// ハッシュタグの取得
	private String returnHashtagMsg(String msg , String hasgtag) {
		// Uses a plain substring test, so a tag inside a longer one counts as present: with the
		// text hi #abc, adding #ab changes nothing.
		if (!msg.contains(hasgtag)){
			msg += " "+ hasgtag ;
		}
		return msg;
	}


	// Draft選択Activityの起動
	private void draftSelect() {
		// Passes the draft type and the account so the chooser can filter on the same fields
		// draftCount uses.
		Intent in = new Intent(getApplicationContext(), DraftSelectActivity.class);
		in.putExtra("draft_type_key", draftType);
		in.putExtra("draft_account_id", tweetAccount.account_id);
		startActivityForResult(in, DRAFT_SELECT_ACTIViTY);
	}
	// User選択Activityの起動
	private void userSelect() {
		// The chosen name comes back under selected_user and replaces the To box.
		Intent in = new Intent(getApplicationContext(), UserSelectActivity.class);
		in.putExtra("user_select_account_id", tweetAccount.account_id);
		startActivityForResult(in, USER_SELECT_ACTIViTY);
	}
	
	@Override
	public void setContentView(int resId) {
		// Inflates with no parent and goes through the View overload, so the root is recorded.
		final ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(resId, null);
		this.setContentView(mainView);
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);		
	    // The cast requires a ViewGroup root.
	    m_contentView = (ViewGroup)view;
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);	
	    m_contentView = (ViewGroup)view;
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	SoichaConfig soichaConfig = new SoichaConfig();
    	// Clears the saved image URIs so a later screen does not restore them.
    	soichaConfig.initTempCameraUri();
    	
        // Walks the recorded root to release its drawables, then drops the reference.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;	        
        System.gc();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Both values are written as Serializable, and onCreate reads them back with instanceof
		// checks.
		state.putSerializable(SAVE_PHOTO_INFO_LIST, photoInfoList);
		state.putSerializable(SAVE_TEMP_CAMERA_FILE, tempCameraFile);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		ArrayList<Uri> saveArray = null;
		// A single pending URI is wrapped in a new list; otherwise the pending list is returned as
		// is, which may be null.
		if (tempImageUri != null) {
			saveArray = new ArrayList<Uri>();
			saveArray.add(tempImageUri);
		} else {
			saveArray = tempImageUriList;
		}
		return saveArray;
	}
}
