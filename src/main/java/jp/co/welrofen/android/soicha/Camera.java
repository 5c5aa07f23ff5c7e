/*
 * Resolves where a camera capture ended up and prepares the temporary file handed to the camera.
 * getUri prefers the URI returned in the result intent and falls back to the temporary URI,
 * deleting the temporary file when the camera saved elsewhere. getTempCameraFile names the file by
 * the current time in milliseconds and places it in DCIM/Camera on external storage, or in the app
 * cache directory when that folder is not usable.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import jp.co.welrofen.android.soicha.util.SoichaUtil;

/**
 * カメラで撮影した写真のuri他処理のクラス
 * 
 */
public class Camera {
	
	/**
	 * Intent対応のdataかブランクでないURIに変換する
	 * @param data
	 * @param tempCameraUri
	 * @param tempCameraFileName テンポラリのファイル名 (tempCameraUriと違うタイプで返された時に削除)
	 * @return
	 */
	public static Uri getUri(Intent data, Uri tempCameraUri, String tempCameraFileName) {
		Uri ret = null;
		if (data != null) {
			ret = data.getData();
		}
		
		// A null intent, null data or empty path all fall back to tempCameraUri, which may itself
		// be null.
		if (ret == null || SoichaUtil.isEmpty(ret.getPath())) {
			ret = tempCameraUri;
		} else {
			if (tempCameraUri != null) {
				// The camera saved to another path, so the unused temporary file is deleted; for
				// example a result path "/x/1.jpg" against a temporary "/y/2.jpg" removes
				// tempCameraFileName.
				if (!ret.getPath().equals(tempCameraUri.getPath())) {
					File file = new File(tempCameraFileName);
					file.delete();
				}
			}
		}
		
		return ret;
	}

	/**
	 * テンポラリのカメラファイルの生成
	 * 
	 * @param context
	 * @return カメラのテンポラリファイル
	 */
	public static File getTempCameraFile(Context context) {
		return new File(Camera.getDirectory(context), Camera.getPhotoFileName());
	}

	/**
	 * 写真のディレクトリ(DCIM/Camera)を取得
	 * 使用できない場合はキャッシュディレクトリ
	 * 
	 * @return
	 */
	public static File getDirectory(Context context) {
		// Falls back to the cache directory when DCIM/Camera cannot be created or is not a
		// readable, writable directory.
		File ret = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

		if (!checkDir(ret)) {
			ret = context.getCacheDir();
		}

		return ret;
	}

	/**
	 * ディレクトリの存在チェック
	 * 
	 * @param file
	 * @return
	 */
	private static boolean checkDir(File file) {
		boolean ret = false;

		if (file != null) {
			// A missing directory counts as usable only if mkdirs succeeds; an existing one must
			// be a directory that can be read and written.
			if (!file.exists()) {
				ret = file.mkdirs();
			} else if (file.isDirectory() && file.canRead() && file.canWrite()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 写真ファイル名の生成(タイムスタンプ)
	 * 
	 * @return
	 */
	private static String getPhotoFileName() {
		// Millisecond timestamp plus ".jpg", such as 1234567890123.jpg, so two calls within one
		// millisecond give the same name.
		return new StringBuilder(String.valueOf(System.currentTimeMillis()))
				.append(".jpg").toString();
	}

}
