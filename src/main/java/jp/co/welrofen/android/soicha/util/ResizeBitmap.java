/*
 * Helpers that turn images into bytes and files. getBitmapFromUri decodes a content URI at a
 * reduced size through this activity's ContentResolver, so it needs an activity instance with a
 * context. chngBmpToData compresses a Bitmap into an in-memory byte array, and saveDataToStorage
 * writes such bytes to a file path; both are static and need no instance.
 */
package jp.co.welrofen.android.soicha.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * 写真をリサイズするクラス.
 *
 * @see android.graphics.Bitmap
 */
public class ResizeBitmap extends Activity {

	/**
	 * Uriから指定したサンプルサイズで縮小したBitmapを生成するメソッド.
	 */
	public Bitmap getBitmapFromUri(Uri imageUri, int sampleSize)
			throws IOException {
		// BitmapFactory.Optionsの設定
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 縮小するサイズ
		opts.inSampleSize = sampleSize;

		ContentResolver conReslv = getContentResolver();
		// An unreadable or missing URI throws FileNotFoundException, which is an IOException and
		// reaches the caller.
		InputStream iStream = conReslv.openInputStream(imageUri);

		Bitmap resizeBitmap;

		// Bitmapの生成
		resizeBitmap = BitmapFactory.decodeStream(iStream, null, opts);
		iStream.close();

		// The result is null when the data cannot be decoded; with sampleSize 4, a 4000x3000 photo
		// comes back as 1000x750.
		return resizeBitmap;
	}

	/**
	 * Bitmapのデータを取得するメソッド. 圧縮してbyte[]を得る
	 */
	public static byte[] chngBmpToData(Bitmap src, Bitmap.CompressFormat format,
			int quality) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// quality runs from 0 to 100 and is ignored by lossless formats such as PNG.
		src.compress(format, quality, output);
		return output.toByteArray();
	}

	/**
	 * データを指定したパスのファイルに保存するメソッド.
	 * 書き込み時の例外は呼び出し元へ送出される
	 */
	public static void saveDataToStorage(byte[] data, String dataName)
			throws Exception {
		FileOutputStream fileOutputStream = null;
		try {
			// dataName is a file path, and an existing file is overwritten. Open, write and close
			// errors propagate to the caller.
			fileOutputStream = new FileOutputStream(dataName);
			fileOutputStream.write(data);

		} catch (Exception e) {
			throw e;
		} finally {
			// The stream stays null if the constructor threw, so close is only attempted on a
			// stream that was actually opened.
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

}
