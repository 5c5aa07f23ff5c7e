/*
 * An activity that lets the user pick a new profile icon from the camera or the gallery, preview
 * it, and upload it through the account's twitter4j client. Tapping the icon opens a chooser
 * dialog, and the camera or gallery result comes back in onActivityResult. That method shows the
 * preview and stores the image URI in updateImageUri. The save button uploads only when
 * updateImageUri is set. The upload runs on a worker thread, and its outcome is passed to a
 * Handler on the main thread, which removes the progress dialog and then either shows an error
 * dialog or finishes the screen. For the camera, the output URI is kept both in fields and in
 * SoichaConfig, so a result that arrives after the fields were reset can still be read.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.Camera;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.TwitterException;

/**
 * アイコン変更画面の処理を行うクラス
 * 
 */
public class ImageEditActivity extends Activity {
	/**
	 * 暫定のカメラの保存先ファイル名
	 */
	public static final String TEMP_FILE_NAME = "ImageEditTemp.jpg";

	/**
	 * 画像クオリティ
	 */
	public static final int IMAGE_QUALITY = 80;

	/**
	 * イメージダイアログ
	 */
	private static final int IMAGE_BUTTON = 1;

	/**
	 * アップロードプログレス
	 */
	private static final int PROGRESS_UPLOAD = 2;

	/**
	 * カメラinstance
	 */
	public final static int REQUEST_CAMERA = 1001;

	/**
	 * ギャラリーinstance
	 */
	public final static int REQUEST_PICK_IMAGE = 1002;

	/**
	 * Root view recorded by the setContentView overrides, so onDestroy can strip drawables from
	 * the whole tree.
	 */
	private ViewGroup m_contentView = null;

	/**
	 * カメラから呼ばれた場合、ここに取得したuriが格納される。格納先ファイルもここに作成される。
	 */
	private Uri tempCameraUri = null;

	/**
	 * File the camera is asked to write into; its path is later passed to Camera.getUri, and it is
	 * not reset after the result.
	 */
	private File tempCameraFile = null;

	/**
	 * Set only by a successful pick or capture result; a non-null value is what allows the upload.
	 */
	private Uri updateImageUri = null;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Goes through the setContentView(int) override below, which inflates the layout and
		// records its root in m_contentView.
		setContentView(R.layout.image_edit);

		ImageView iconImage = (ImageView) findViewById(R.id.imged_icon);

		iconImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the dialog built in onCreateDialog for IMAGE_BUTTON.
				showDialog(IMAGE_BUTTON);
			}
		});

		// With no selected account, the shared state is rebuilt here. Accounts are loaded from the
		// database, and the one whose userid equals the "userid" stored in the "userinfo"
		// preferences (default 0) is selected.
		if (Soicha.self.account == null) {
			// ログイン処理

			long userID = Soicha.self.getSharedPreferences(
					"userinfo", 0).getLong("userid", 0);
			ArrayList<AccountEntity> accountList = new AccountDao(getApplicationContext()).getAllAccount();
			try {
			ArrayList<Account> parceList = Account.loadData(accountList);
				Soicha.setAccounts(parceList);

				// The loop does not break, so if several accounts share the id, the last match is
				// the one selected.
				for (int count = 0; count < parceList.size(); count++) {
					if (userID == parceList.get(count).userid) {
						Soicha.selectAccount(count);
					}
				}

			} catch (Exception e) {
			}

			// Runs even when account loading threw, because the catch above swallows every
			// exception; the icon view is not filled with an avatar on this branch.
			Soicha.initCacheAndBitmap(getCacheDir(), getResources());
			Soicha.initSound(getApplicationContext());
			UserInfo.getInstance().addResumeUserInfo(getApplicationContext(),
					null);
			Soicha.loadAdView(
					(LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE), this);
		} else {
			Avatar.getInstance().setBitmap(Soicha.self.account.userid,
					iconImage);
		}

		ImageView saveImage = (ImageView) findViewById(R.id.imged_save);

		saveImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// アイコンが更新されていなければ何もしない
				if (updateImageUri != null) {
					uploadProcess();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.imged_not_change, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;

		switch (id) {
			case IMAGE_BUTTON:
				AlertDialog switchDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.imged_image_edit_select_title)
						.setItems(R.array.imged_image_edit,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										switch (which) {
											// Item indices follow the order of
											// R.array.imged_image_edit: 0 opens the camera, 1
											// opens the gallery.
											case 0:
												// 端末カメラを起動する
												Intent intent = new Intent();
												intent.setAction("android.media.action.IMAGE_CAPTURE");
												intent.putExtra("return-data", true);
												SoichaConfig config;
												// 保存ファイルを作成
												tempCameraFile = Camera.getTempCameraFile(getApplicationContext());

												tempCameraUri = Uri.fromFile(tempCameraFile);
												// The "output" extra points the camera at the temp
												// file; the same URI is read back in
												// onActivityResult.
												intent.putExtra("output", tempCameraUri);
												config = new SoichaConfig();

												// 暫定値を削除する
												config.initTempCameraUri();

												ArrayList<Uri> saveUriListCamera = new ArrayList<Uri>();
												// uriを保持する
												saveUriListCamera.add(tempCameraUri);

												// The stored value is cleared first, then replaced
												// by a one-element list, so onActivityResult can
												// read index 0 as this capture's URI.
												config.setTempCameraUri(saveUriListCamera);

												startActivityForResult(
														intent, REQUEST_CAMERA);
												break;
											case 1:
												// 標準ギャラリーを起動する
												Intent i = new Intent(Intent.ACTION_PICK);
												i.setType("image/*");
												startActivityForResult(i,
														REQUEST_PICK_IMAGE);
												break;
											default:
												break;
										}
									}
								}).create();
				ret = switchDialog;
				break;
			case PROGRESS_UPLOAD:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getText(R.string.imged_dialog_upload));
				progressDialog.setIndeterminate(true);
				// Cancelling only hides the dialog; the upload thread keeps running, and its
				// handler still calls removeDialog.
				progressDialog.setCancelable(true);
				ret = progressDialog;
				break;
			default:
				break;
		}
		// Unknown ids give null.
		return ret;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri;
		SoichaConfig config = new SoichaConfig();
		// Cancelled or unrelated results skip this block and leave updateImageUri unchanged, but
		// the stored camera URI is still cleared at the end.
		if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_CAMERA)
				&& resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_PICK_IMAGE) {
				uri = data.getData();
				((ImageView) findViewById(R.id.imged_icon)).setImageURI(uri);
			} else {
				// Both fields being null means the instance fields were lost while the camera ran.
				// In that case the URI saved in SoichaConfig is used and the bitmap is decoded
				// directly.
				if (tempCameraUri == null
						&& tempCameraFile == null) {
					// カメラから呼び出された場合の処理
					// 保持しておいたuriを使用する
					uri = config.getTempCameraUri().get(0);
					// Fallback for when both fields are null: the bitmap is decoded from the URI
					// saved in SoichaConfig and shown directly.
					Bitmap bitmap = Image.getFullImage(uri,
							getContentResolver());
					((ImageView) findViewById(R.id.imged_icon))
							.setImageBitmap(bitmap);
				} else {
					// Camera.getUri receives the result intent, the requested URI and the file
					// path, and returns the URI used for the preview and the upload.
					uri = Camera.getUri(data, tempCameraUri,
							tempCameraFile.getPath());

					((ImageView) findViewById(R.id.imged_icon))
							.setImageURI(uri);

					Log.d("Soicha", "uri:" + uri.toString());
				}
				// Only the URI is reset; tempCameraFile keeps its value.
				tempCameraUri = null;
			}
			updateImageUri = uri;
		}

		// 暫定値を削除する
		config.initTempCameraUri();
	}

	/**
	 * アイコンの更新処理
	 */
	private void uploadProcess() {
		// Shown before the thread starts; the worker's Handler removes it when the outcome is
		// known.
		showDialog(PROGRESS_UPLOAD);

		new Thread(new Runnable() {
			// Written by the worker before it sends a message and read by handleMessage; 0 means
			// success.
			int errorMessageId = 0;

			// Created while the Runnable is constructed, on the thread that called uploadProcess
			// (the UI thread), so handleMessage runs on the main looper.
			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A finishing activity gets no dialog or toast.
					if (isFinishing()) {
						return;
					}

					removeDialog(PROGRESS_UPLOAD);

					// On error the screen stays open so the user can retry; on success a toast is
					// shown and the activity finishes.
					if (errorMessageId != 0) {
						// エラー時発動
						AlertDialog.Builder innerBuilder = new AlertDialog.Builder(
								ImageEditActivity.this);
						innerBuilder.setMessage(getString(errorMessageId));
						innerBuilder.setPositiveButton(
								R.string.imged_upload_error_ok, null);
						AlertDialog errorDialog = innerBuilder.create();
						errorDialog.show();

					} else {
						// 完了時発動
						Toast.makeText(getApplicationContext(),
								R.string.imged_upload_success, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			};

			@Override
			public void run() {

				// updateProfileImageへ渡す InputStream
				if (updateImageUri != null) {
					InputStream inputStream = null;
					try {
						inputStream = getContentResolver()
								.openInputStream(updateImageUri);
						// Streams the chosen image to updateProfileImage, then clears the Avatar
						// cache entry for this user id.
						Soicha.self.account.twitter
								.updateProfileImage(inputStream);

						Avatar.getInstance().clearCache(
								Soicha.self.account.userid);

					} catch (FileNotFoundException ffe) {
						// Each caught failure records its message, notifies the handler and
						// returns; the finally block still closes the stream.
						errorMessageId = R.string.imged_upload_get_image_error;
						handler.sendEmptyMessage(0);
						return;
					} catch (TwitterException tex) {
						errorMessageId = R.string.imged_upload_error;
						handler.sendEmptyMessage(0);
						return;
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException ioe) {
							}
						}
					}

					// Success message, sent with errorMessageId still 0.
					handler.sendEmptyMessage(0);
				} else {
					// imageUriがnull
					errorMessageId = R.string.imged_upload_get_image_error;
					handler.sendEmptyMessage(0);
					return;
				}

			}
		}).start();
	}

	/**
	 * @see android.app.Activity#setContentView(int)
	 */
	@Override
	public void setContentView(int i) {
		// Inflates the layout without a parent and routes it through setContentView(View), so the
		// root is recorded.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(i, null);
		setContentView(contentView);
	}

	/**
	 * @see android.app.Activity#setContentView(android.view.View)
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The cast requires the root to be a ViewGroup.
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
	 * Activity終了時の処理
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding application graphics
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;

		// memory free
		System.gc();
	}
}
