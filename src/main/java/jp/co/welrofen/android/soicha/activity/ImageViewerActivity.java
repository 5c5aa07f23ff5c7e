/*
 * A full-screen image viewer. It takes either a PhotoUploadContainer or, for a remote image, a
 * URL, an original URL and a file name, and can also take a tweet element to show below the image.
 * For a remote image, a worker thread downloads the full image and saves it as "fullsize_" plus
 * the file name, unless that file already exists. A Handler on the main thread then decodes bm
 * from that file or from the photo info, and calls initView. The rotation bars change rotate in
 * 90-degree steps, and refleshImage draws a rotated copy of bm. The menu saves the image to the
 * gallery with the current rotation, or opens the original URL in a browser. When the saved image
 * came from photo info, Back returns the new photo info as the activity result.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.SearchlineElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.PhotoUploadContainer;

/**
 * 画像の表示を行うクラス
 */
public class ImageViewerActivity extends Activity {
	/**
	 * 写真情報が渡される場合に使用
	 */
	public static final String PHOTO_INFO = "photo_info_key";
	/**
	 * Intent extra keys: the image to download, the page to open in the browser, the base file
	 * name, and a tweet element shown with the image.
	 */
	public static final String IMAGE_URL = "image_url_key";
	public static final String ORIGINAL_URL = "original_url_key";
	public static final String FILE_NAME = "file_name_key";
	public static final String TWEET_ELEMENT = "tweet_element_key";

	/**
	 * Unrotated full image, decoded on the main thread in the loader's handleMessage; every
	 * rotated view is made from it.
	 */
	private Bitmap bm;

	/**
	 * Rotated bitmap currently shown, if any.
	 */
	private Bitmap rotatedBm = null;

	/**
	 * Loading dialog shown from onCreate; dismissed at the latest in onDestroy.
	 */
	private ProgressDialog loadingDialog = null;

	private ViewGroup m_contentView = null;
	
	Handler handler = new Handler();

	private String imgUrl = null;

	/**
	 * When null, the browser entry is left out of the menu.
	 */
	private String orgUrl = null;

	/**
	 * Holds the "fullsize_" prefixed name once onCreate has run; it is used for the download
	 * check, the decode, and the gallery save.
	 */
	private String fileName = null;

	private Serializable tweetElement = null;
	
	private PhotoUploadContainer photoInfo = null;

	/**
	 * Set after a photo-info image is saved to the gallery; Back hands it back to the caller.
	 */
	private PhotoUploadContainer returnPhotoInfo = null;

	/**
	 * 画像に対する回転量
	 */
	private int rotate = 0;

	private final int MENU_DIALOG = 1;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.imageviewer);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Stretches the window to fill the screen in both directions.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(params);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			imgUrl = data.getString(IMAGE_URL);
			orgUrl = data.getString(ORIGINAL_URL);
			fileName = data.getString(FILE_NAME);
			tweetElement = data.getSerializable(TWEET_ELEMENT);
			Serializable sa = data.getSerializable(PHOTO_INFO);
			// PHOTO_INFO is used only when it really is a PhotoUploadContainer; anything else
			// leaves photoInfo null.
			if (sa != null && sa instanceof PhotoUploadContainer) {
				photoInfo = (PhotoUploadContainer) sa;
			}
		}

		// A valid launch needs either photo info or all three of URL, original URL and file name.
		// finish() does not end this method, so the dialog and worker below still start, and the
		// handler then returns on isFinishing().
		if (photoInfo == null && (imgUrl == null || orgUrl == null || fileName == null)) {
			Toast.makeText(getApplicationContext(), R.string.imgvi_get_image_error, Toast.LENGTH_LONG).show();
			finish();
		}

		// For example, "abc.jpg" becomes "fullsize_abc.jpg".
		if(fileName != null)
			fileName = "fullsize_" + fileName;

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.imgvi_dialog_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
		// Kept so onDestroy can dismiss it if the activity ends while loading.
		loadingDialog = dialog;

		new Thread(new Runnable() {
			int errorMessageId = 0;

			// Built on the UI thread during onCreate; this shadows the activity's handler field,
			// and handleMessage runs on the main looper.
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The dialog is cancelled before the finishing check, so it closes in every
					// case.
					dialog.cancel();

					if (isFinishing())
						return;

					if (errorMessageId != 0) {
						// エラー時発動
						Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
						finish();
						return;
					} else {
						// 完了時発動
						if (fileName != null) {
							bm = Image.getFilename2FullBitmap(fileName);
						} else if (photoInfo != null) {
							bm = Image.getFullImage(photoInfo, getContentResolver());
						}

						if (bm == null) {
							Toast.makeText(getApplicationContext(), R.string.imgvi_get_image_error, Toast.LENGTH_LONG).show();
							finish();
							return;
						} else {
							initView();
						}
					}
				}
			};

			@Override
			public void run() {
				try {
					// 保存済みでなければダウンロードして保存する
					if(fileName != null && !Image.IsFileExist(fileName)) {
						Bitmap saveBm = Image.getFullImage(imgUrl);
						if (saveBm != null) {
							Image.save(ImageViewerActivity.this,
									saveBm,
									fileName);

							// The downloaded copy is released after saving; bm is decoded from the
							// saved file later.
							if (!saveBm.isRecycled()) {
								saveBm.recycle();
							}
						} else {
							errorMessageId = R.string.imgvi_get_image_error;
							handler.sendEmptyMessage(0);
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
					errorMessageId = R.string.imgvi_get_image_error;
					handler.sendEmptyMessage(0);
				}

				// Sent in every case. After a failure the handler therefore gets two messages: the
				// first shows the error and finishes, and the second cancels the dialog again and
				// returns on isFinishing().
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Called only once bm is non-null; it binds bm and the click handlers, and fills the tweet
	 * area.
	 */
	private void initView() {

		// 画像viewer設定
		ImageView image = (ImageView) this.findViewById(R.id.imgvi_image);
		image.setImageBitmap(bm);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(MENU_DIALOG);
			}
		});

		// メニューボタン設定
		ImageView menuImg = (ImageView) this.findViewById(R.id.imgvi_menu);
		menuImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(MENU_DIALOG);
			}
		});

		// 左回転にアクセスするバー
		View leftRotateArea = this.findViewById(R.id.imgvi_left_rotate_area);
		leftRotateArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding 360 keeps the value non-negative before the modulo, for example 0 becomes
				// (0 + 270) % 360 = 270, and 90 becomes 0.
				rotate = (rotate + 360 - 90) % 360;
				refleshImage();
			}
		});

		// 右回転にアクセスするバー
		View rightRotateArea = this.findViewById(R.id.imgvi_right_rotate_area);
		rightRotateArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, 270 becomes (270 + 450) % 360 = 0.
				rotate = (rotate + 360 + 90) % 360;
				refleshImage();
			}
		});

		FrameLayout frame = (FrameLayout) this.findViewById(R.id.imgvi_image_frame);
		frame.setBackgroundResource(R.drawable.imgvi_background_default);

		// tweet表示
		LinearLayout tweetArea = (LinearLayout) this.findViewById(R.id.imgvi_tweet_area);
		if (tweetElement == null) {
			tweetArea.setVisibility(View.GONE);
		} else {
			tweetArea.setVisibility(View.VISIBLE);

			// Viewの取得
			ImageView userImage = (ImageView) this.findViewById(R.id.imgvi_user_image);
			TextView userName = (TextView) this.findViewById(R.id.imgvi_user_name);
			TextView tweetText = (TextView) this.findViewById(R.id.imgvi_tweet);
			TextView timeText = (TextView) this.findViewById(R.id.imgvi_time);

			// フォント設定
			SoichaConfig config = new SoichaConfig();
			// Needs Soicha.self.account to be set, because the font size is read per user id.
			float fontsize = config.getFontSize(Soicha.self.account.userid);
			tweetText.setTextSize(fontsize);

			// データ設定
			if (tweetElement instanceof TimelineElement) {
				TimelineElement element = (TimelineElement) tweetElement;
				Avatar.getInstance().setBitmap(element.userid, userImage);
				userName.setText(element.screenName);
				tweetText.setText(element.message);
				timeText.setText(element.date);
			} else if (tweetElement instanceof SearchlineElement) {
				SearchlineElement element = (SearchlineElement) tweetElement;
				Avatar.getInstance().setBitmap(element.loginname, element.iconurl, userImage);
				userName.setText(element.loginname);
				tweetText.setText(element.message);
				timeText.setText(element.date);
			}
		}
	}

	/**
	 * 画像を描きかえる
	 */
	private void refleshImage(){
		// Rotates bm by the absolute angle rotate each time, so turns do not accumulate error.
		ImageView image = (ImageView) this.findViewById(R.id.imgvi_image);

		// 回転処理
		Matrix mtx = new Matrix();
		mtx.postRotate(rotate);
		// Bitmap.createBitmap can return bm itself when no transform is needed, which is why the
		// recycling below never frees bm.
		Bitmap tempBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
		image.setImageBitmap(tempBm);
		// The previous rotated copy is freed only after the view has switched to the new one.
		if (rotatedBm != null && rotatedBm != bm && rotatedBm != tempBm && !rotatedBm.isRecycled()) {
			rotatedBm.recycle();
		}
		rotatedBm = tempBm;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == MENU_DIALOG) {

			ArrayList<String> dialogList = new ArrayList<String>();
			dialogList.add(getString(R.string.imgvi_menu_dialog_save));
			// The browser entry exists only when orgUrl is set, so which == 1 can only be chosen
			// with a non-null orgUrl.
			if (orgUrl != null)
				dialogList.add(getString(R.string.imgvi_menu_dialog_browser));

			AlertDialog switchDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.imgvi_menu_title)
					.setItems(dialogList.toArray(new String[dialogList.size()]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							boolean flg;
							switch (which) {
								case 0:
									if (photoInfo == null) {
										flg = Image.registrationGallery(getContentResolver(), fileName, rotate);
									} else {
										// Adds the photo's own orientation, for example rotate 90
										// with orientation 270 gives (90 + 270) % 360 = 0.
										int newRotate = (rotate + photoInfo.orientation) % 360;
										Uri uri = Image.registrationGallery(ImageViewerActivity.this, photoInfo, getContentResolver(), newRotate);

										if (uri != null) {
											flg = true;
											// Wraps the new gallery URI so Back can return it.
											returnPhotoInfo = new PhotoUploadContainer(photoInfo, getContentResolver(), uri);
										} else {
											flg = false;
										}
									}
									if (flg)
										Toast.makeText(getApplicationContext(), R.string.imgvi_save_image_success, Toast.LENGTH_LONG).show();
									else
										Toast.makeText(getApplicationContext(), R.string.imgvi_save_image_error, Toast.LENGTH_LONG).show();
									break;
								case 1:
									// The browser URL is the account's mobilizer prefix from
									// SoichaConfig with orgUrl appended.
									Intent accessIntent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), new SoichaConfig().getMobilizer(Soicha.self.account.userid) + orgUrl);
									startActivity(accessIntent);
									break;
								default:
									break;
							}
						}
					}).create();
			return switchDialog;
		} else {
			Dialog dialog = super.onCreateDialog(id);
			return dialog;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){

			case KeyEvent.KEYCODE_BACK:
				// With a saved photo, Back sets RESULT_OK with "new_photo_info" and finishes.
				// Otherwise control falls through to default, and the superclass handles Back
				// without setting a result.
				if (returnPhotoInfo != null) {
					Intent intent = new Intent();
					intent.putExtra("new_photo_info", returnPhotoInfo);
					this.setResult(RESULT_OK, intent);
					this.finish();
					return false;
				}
			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int i) {
		// Inflates without a parent and routes through setContentView(View), so m_contentView
		// records the root.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(i, null);
		setContentView(contentView);
	}

	/**
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup) view;
	}

	/**
	 * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutparams) {
		super.setContentView(view, layoutparams);
		m_contentView = (ViewGroup) view;
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The loading dialog is closed, the rotated copy is freed unless it is bm, and bm itself
		// is freed, all before super.onDestroy; drawables are then unbound from the recorded root
		// and a GC is requested.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (rotatedBm != null && rotatedBm != bm && !rotatedBm.isRecycled()) {
			rotatedBm.recycle();
		}
		rotatedBm = null;
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
		}

		super.onDestroy();

		// Unbinding application graphics
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;

		// memory free
		System.gc();
	}
}
