/*
 * Turns links found in post text into thumbnail and full-size image URLs, downloads and decodes
 * those images, caches them as PNG files, and uploads local photos to a chosen media provider.
 * Static state ties it together: cachedir holds downloaded thumbnails, saveCachedir receives
 * copies registered with the media store, and isCacheAvailable gates getCacheDirectory.
 * createImageUrlList builds ImageUrl entries from the convertUrlListMap table.
 * SaveImageBitmapExecute then fetches each thumbnailURL through get and getInputStream and writes
 * it to cachedir as fileName plus ".png". getThumbnailImageView reads that file back by the same
 * name. A cache directory setter must run first, since most file methods resolve names against
 * cachedir or saveCachedir.
 */
package jp.co.welrofen.android.soicha.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.ImageUrl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.activity.ImageViewerActivity;
import jp.co.welrofen.android.soicha.adapter.FacebookFeedAdaptor;
import jp.co.welrofen.android.soicha.adapter.SearchlineAdaptor;
import jp.co.welrofen.android.soicha.adapter.TimelineAdaptor;
import jp.co.welrofen.android.util.Bitly;
import jp.co.welrofen.android.util.LimitedAsyncTask;
import jp.co.welrofen.android.util.PhotoUploadContainer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.GeoLocation;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class Image {
	/**
	 * Directory for downloaded thumbnails; getFilename2Bitmap, IsFileExist, deleteFile, save and
	 * getThumbnailImageView all resolve bare file names against it.
	 */
	public static File cachedir=null;
	/**
	 * Target directory for the copies that registrationGallery writes and inserts into the media
	 * store.
	 */
	public static File saveCachedir=null;
	private static final String NOMEDIA=".nomedia";
	/**
	 * Written by both setCacheDirectory and setSaveCacheDirectory, so getCacheDirectory reflects
	 * whichever of the two setters ran last.
	 */
	private static boolean isCacheAvailable=false;
	
	/**
	 * Table of link rules, tried in list order by createImageUrlList and uploadImage; the first
	 * pattern whose find() succeeds wins, so a more general pattern placed earlier would shadow
	 * later ones. Each entry gives replacement templates for the thumbnail, full image and file
	 * name, where $n refers to the pattern's groups.
	 */
	private static final List<imageConvertPattern> convertUrlListMap=Collections.unmodifiableList(
			new ArrayList<imageConvertPattern>(){
				private static final long serialVersionUID = 2113455552861904456L;
				{
					add(new imageConvertPattern(
							"http://twitpic[.]com/(\\w+)",
							"http://twitpic.com/show/thumb/$1",
							"http://twitpic.com/show/large/$1",
							"$1",R.string.imgut_client_twitpic));
					add(new imageConvertPattern(
							"http://yfrog[.]com/(\\w+)",
							"http://yfrog.com/$1.th.jpg",
							"http://yfrog.com/$1:iphone",
							"$1",R.string.imgut_client_yfrog));
					add(new imageConvertPattern(
							"http://movapic[.]com/pic/(\\w+)",
							"http://image.movapic.com/pic/t_$1.jpeg",
							"http://image.movapic.com/pic/m_$1.jpeg",
							"$1",R.string.imgut_client_keitai_hyakkei));
					add(new imageConvertPattern(
							"http://moby[.]to/(\\w+)",
							"http://mobypicture.com/?$1:square",
							"http://mobypicture.com/?$1:Orignal",
							"$1",R.string.imgut_client_mobypicture));
					add(new imageConvertPattern(
							"http://img[.]ly/(\\w+)",
							"http://img.ly/show/thumb/$1",
							"http://img.ly/show/full/$1",
							"$1",R.string.imgut_client_img_ly));
					add(new imageConvertPattern(
							"http://(?:www[.])?bcphotoshare[.]com/photos/\\d+/(\\d+)",
							"http://images.bcphotoshare.com/storages/$1/thumbnail.jpg",
							"http://images.bcphotoshare.com/storages/$1/large.jpg",
							"$1",R.string.imgut_client_photoshare));
					add(new imageConvertPattern(
							"http://ow[.]ly/i/(\\w+)",
							"http://static.ow.ly/photos/thumb/$1.jpg",
							"http://static.ow.ly/photos/normal/$1.jpg",
							"$1",R.string.imgut_client_ow_ly));
					add(new imageConvertPattern(
							"http://p[.]twipple[.]jp/(\\w+)",
							"http://p.twipple.jp/show/thumb/$1",
							"http://p.twipple.jp/show/orig/$1",
							"$1",R.string.imgut_client_twipple));
					// Group 1 is the host alternative, so the id is $2; the thumbnail template
					// appends "s" to the id, e.g. id "abc" gives ".../abcs.jpg".
					add(new imageConvertPattern(
							"http://(imgur|i[.]imgur)[.]com/(\\w+)[.](jpg|png|gif)",
							"http://i.imgur.com/$2s.jpg",
							"http://i.imgur.com/$2.jpg",
							"$2",R.string.imgut_client_imgur));
					add(new imageConvertPattern(
							"http://twitgoo[.]com/(\\w+)",
							"http://twitgoo.com/$1/thumb",
							"http://twitgoo.com/$1/img",
							"$1",R.string.imgut_client_Twitgoo));
					add(new imageConvertPattern(
							"http://instagr[.]am/p/([\\w\\-]+)/",
							"http://instagr.am/p/$1/media/?size=t",
							"http://instagr.am/p/$1/media/?size=l",
							"$1",R.string.imgut_client_instagram));
					// $1 is the whole user id, $2 its first character, $3 the full numeric id and
					// $4 its first eight digits, which the templates splice into a nested path.
					add(new imageConvertPattern(
							"http://f[.]hatena[.]ne[.]jp/(([\\w\\-])[\\w\\-]+)/((\\d{8})\\d+)",
							"http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3_120.jpg",
							"http://img.f.hatena.ne.jp/images/fotolife/$2/$1/$4/$3.jpg",
							"$3",R.string.imgut_client_hatena));
					// The full-image template is empty, so the resulting ImageUrl has an empty
					// fullImageURL and a tap on its thumbnail goes to the browser branch instead
					// of ImageViewerActivity.
					add(new imageConvertPattern(
							"http://(?:www[.]youtube[.]com/watch(?:\\?|#!)v=|youtu[.]be/|m[.]youtube[.]com/watch(?:\\?|#!)v=)([\\w\\-]+)(?:[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]*)",
							"http://i.ytimg.com/vi/$1/default.jpg",
							"",
							"$1",R.string.imgut_client_youtube));
					// createImageUrlList special-cases this rule and the two rules below by string
					// concatenation, so these templates are only applied by uploadImage when it
					// fills the thumbnail picture.
					add(new imageConvertPattern(
							"http://lockerz.com/[ps]/\\d+",
							"http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=thumbnail&url=$0",
							"http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url=$0",
							"",R.string.imgut_client_lockerz));
					add(new imageConvertPattern(
							"http://p.twimg.com/([\\w\\-]+)[.](jpg|png|gif)",
							"http://p.twimg.com/$0:thumb",
							"http://p.twimg.com/$0:large",
							"",R.string.imgut_client_twitter));
					add(new imageConvertPattern(
							"http://pbs.twimg.com/media/([\\w\\-]+)[.](jpg|png|gif)",
							"http://pbs.twimg.com/media/$0:thumb",
							"http://pbs.twimg.com/media/$0:large",
							"",R.string.imgut_client_twitter));
				}
			}
		);
	/* キャッシュフォルダを設定する */
	public static boolean setCacheDirectory(File path){
		// A null path disables the cache entirely, so getCacheDirectory returns null afterwards.
		if(path==null){
			Image.cachedir=null;
			isCacheAvailable=false;
			return isCacheAvailable;
		}
		// cachedir is assigned even when checkDir fails; only the flag records that the directory
		// is unusable.
		isCacheAvailable=checkDir(path);
		Image.cachedir=path;
		if(isCacheAvailable){
			// A ".nomedia" marker keeps media scanners from listing the cached thumbnails; if it
			// cannot be created the cache is reported unavailable.
			File nomedia=new File(path,NOMEDIA);
			if(nomedia!=null && nomedia.exists()){
				return isCacheAvailable;
			}
			try {
				nomedia.createNewFile();
			} catch (IOException e) {isCacheAvailable=false;}
		}
		return isCacheAvailable;
	}
	
	/* セーブキャッシュフォルダを設定する */
	public static boolean setSaveCacheDirectory(File path, boolean galleryFlg){
		if(path==null){
			Image.saveCachedir=null;
			isCacheAvailable=false;
			return isCacheAvailable;
		}
		isCacheAvailable=checkDir(path);
		Image.saveCachedir=path;
		if(isCacheAvailable){
			File nomedia=new File(path,NOMEDIA);
			// With galleryFlg set, an existing marker is deleted so saved images show up in the
			// gallery; without it the marker is created as in setCacheDirectory.
			if(galleryFlg){
				if(!nomedia.exists()){
					return isCacheAvailable;
				}
				nomedia.delete();
				return isCacheAvailable;
			}
			if(nomedia.exists()){
				return isCacheAvailable;
			}
			try {
				nomedia.createNewFile();
			} catch (IOException e) {isCacheAvailable=false;}
		}
		return isCacheAvailable;
	}
	
	/* ディレクトリの状態を確認し、使用可能にする */
	private static boolean checkDir(File path){
		boolean result=false;
		if(path!=null){
			if(!path.exists()){
				result=path.mkdirs();			
			}else if(path.isDirectory() && path.canRead() && path.canWrite()){
				result=true;
			}
		}
		return result;
	}
	
	public static File getCacheDirectory(){
		return (isCacheAvailable)? cachedir: null;
	}
	
	/**
	 * Always scales to a square of pixel by pixel, so the aspect ratio is not kept: a 96x64 bitmap
	 * with pixel 48 becomes 48x48. A bitmap already at that size is returned as is.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap,int pixel){
		int h=bitmap.getHeight();
		int w=bitmap.getWidth();
		
		if(h!=pixel || w!=pixel){
			Log.w("Soicha", "Change scale (" + w + "," + h + ")→(" + pixel + "," + pixel + ")");
			bitmap=Bitmap.createScaledBitmap(bitmap, pixel, pixel, true);
		}
		return bitmap;
	}

	public static Bitmap load(Resources res,int fileId){
		BitmapFactory.Options opt=new BitmapFactory.Options();
		// Disabling inScaled returns the resource at its stored pixel size instead of scaling it
		// for screen density.
		opt.inScaled=false;
		return BitmapFactory.decodeResource(res,fileId,opt);
	}
	
	public static boolean IsFileExist(String fileName){
		File file=new File(cachedir, fileName);
		return file.exists();
	}
	
	public static void deleteFile(String fileName){
		File file=new File(cachedir, fileName);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Copies a cached file into saveCachedir under a new name of the current time in milliseconds
	 * plus ".png", then inserts a media store row pointing at the copy with the given orientation.
	 * Returns false if the copy or the insert throws; closeQuietly in finally covers streams left
	 * open by an exception mid-copy.
	 */
	public static boolean registrationGallery(ContentResolver contentResolver,String fileName,int rotate){
		boolean result=false;
		InputStream input = null;
		OutputStream output = null;
		try {
			String newFile=new StringBuilder(String.valueOf(new java.util.Date().getTime())).append(".png").toString();
			input = new FileInputStream(cachedir + File.separator + fileName);
			output = new FileOutputStream(Image.saveCachedir + File.separator + newFile);
			int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			// Copies in 4 KB chunks until read returns -1 at end of file.
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			input.close();
			output.close();

			// pngレコードをcontentproviderに登録
			ContentValues values = new ContentValues();
			values.put(Images.Media.MIME_TYPE,"image/png");
			values.put(Images.Media.TITLE, newFile);
			values.put(Images.Media.DISPLAY_NAME,newFile);
			values.put(Images.Media.DATA, Image.saveCachedir + File.separator + newFile);
			values.put(Images.Media.ORIENTATION,rotate);
			contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			result=true;
		}catch (Exception e) { e.printStackTrace(); }
		finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		return result;
	}
	
	private static void closeQuietly(Closeable c){
		if(c!=null){
			try {
				c.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Resolves the photo's real file path, copies it into saveCachedir under a time-based name,
	 * registers the copy in the media store and returns its content URI, or null on any exception.
	 */
	public static Uri registrationGallery(Activity activity, PhotoUploadContainer container, ContentResolver contentResolver, int newRotate){
		Uri resultUri=null;
		InputStream input = null;
		OutputStream output = null;
		try {
			
			Uri.Builder builder=new Uri.Builder();
			builder.scheme(container.scheme);
			builder.authority(container.authority);
			builder.path(container.path);
			builder.fragment(container.fragment);
			
			Uri fileUri=builder.build();
			Log.d("SoiService","URI IS " + fileUri.getPath());
			// The URI's own path is the fallback when the content provider query returns no
			// cursor, e.g. for a plain file URI.
			String filepath=fileUri.getPath();
			
		    Cursor fileCursor = contentResolver.query(fileUri, null, null, null, null);
			if (fileCursor != null) {
				try {
					fileCursor.moveToFirst();
					// For a media store URI the DATA column holds the file path on disk, which
					// replaces the URI path.
					filepath=fileCursor.getString(fileCursor.getColumnIndex(Images.Media.DATA));
				} finally {
					fileCursor.close();
				}
			}

			String newFile=new StringBuilder(String.valueOf(new java.util.Date().getTime())).append(".png").toString();
			input = new FileInputStream(filepath);
			output = new FileOutputStream(Image.saveCachedir + File.separator + newFile);
			int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			input.close();
			output.close();

			// jpegレコードをcontentproviderに登録
			ContentValues values = new ContentValues();
			values.put(Images.Media.MIME_TYPE,"image/jpeg");
			values.put(Images.Media.TITLE, newFile);
			values.put(Images.Media.DATA, Image.saveCachedir + File.separator + newFile);
			values.put(Images.Media.ORIENTATION, newRotate);
			contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			// The row was just inserted, so looking up its DATA value yields the new row's id.
			resultUri=Image.fileStrToUri(contentResolver, Image.saveCachedir + File.separator + newFile);
			
		}catch (Exception e) { 
			e.printStackTrace();
			resultUri=null;
		}
		finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		return resultUri;
	}
	
	public static Uri fileStrToUri(ContentResolver contentResolver, String fileStr){
        Cursor resultCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{fileStr}, null);
        resultCursor.moveToFirst();
        String resultUriStr="content://media/external/images/media/"+resultCursor.getInt(resultCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
        resultCursor.close();
        return Uri.parse(resultUriStr);
	}
	
	public static Bitmap getFilename2Bitmap(String fileName){
		File f=new File(cachedir,fileName);
		return file2bitmap(f);
	}
	public static Bitmap getFilename2FullBitmap(String fileName){
		File f=new File(cachedir,fileName);
		return file2Fullbitmap(f);
	}
	/**
	 * Decodes a cached file with the 16-bit ARGB_4444 config to save memory; a missing file gives
	 * null, and a read error deletes the file so a later download can replace it.
	 */
	private static Bitmap file2bitmap(File path){
		Bitmap avatar=null;
		if(path.exists()){
			try {
				FileInputStream fis=new FileInputStream(path);
				BitmapFactory.Options bmo = new BitmapFactory.Options();
				bmo.inPurgeable = true;
				// ORIENTATIONがNORMAL以外のFlip、HFlip、Vflipには未対応仕様
				bmo.inPreferredConfig = Bitmap.Config.ARGB_4444;
				avatar=BitmapFactory.decodeStream(fis,null,bmo);
				fis.close();
			} catch (IOException e) {
				path.delete();
				avatar=null;
			}
		}
		return avatar;
	}
	/**
	 * Same as file2bitmap but decodes with ARGB_8888 for full colour quality.
	 */
	private static Bitmap file2Fullbitmap(File path){
		Bitmap avatar=null;
		if(path.exists()){
			try {
				FileInputStream fis=new FileInputStream(path);
				BitmapFactory.Options bmo = new BitmapFactory.Options();
				bmo.inPurgeable = true;
				bmo.inPreferredConfig = Bitmap.Config.ARGB_8888;
				avatar=BitmapFactory.decodeStream(fis,null,bmo);
				fis.close();
			} catch (IOException e) {

				path.delete();
				avatar=null;
			}
		}
		return avatar;
	}
	/**
	 * Builds a 48x48 preview for the upload list: the bounds pass gives the size, inSampleSize
	 * brings the decode near 128 pixels, resizeBitmap squares it, and a nonzero orientation
	 * rotates it. Returns null on any exception.
	 */
	public static Bitmap file2bitmapUploadList(PhotoUploadContainer container, ContentResolver conReslv){
		Bitmap bm=null;
		Uri.Builder builder=new Uri.Builder();
		builder.scheme(container.scheme);
		builder.authority(container.authority);
		builder.path(container.path);
		builder.fragment(container.fragment);
		Uri photoUri=builder.build();
		
		BitmapFactory.Options options=getImageInfo(photoUri,conReslv);
		final int imageLength=128;
		try {
			InputStream in = conReslv.openInputStream(photoUri);
			options.inPurgeable=true;
			Log.d("SOICHA","Width:"+options.outWidth+ " Height:"+options.outHeight);
			// Dividing by 128 and adding 1 keeps the decoded side at or under about 128: a
			// 3264x2448 photo gives 26 and 20, so the sample size is 26.
			int scaleW=options.outWidth/imageLength+1;
			int scaleH=options.outHeight/imageLength+1;
			int scale=Math.max(scaleW, scaleH);
			options.inSampleSize=scale;
			options.inJustDecodeBounds=false;
			bm=BitmapFactory.decodeStream(in, null, options);
			in.close();
			bm=Image.resizeBitmap(bm, 48);
			if(container.orientation!=0)
			{
				Matrix mtx = new Matrix();
				mtx.postRotate(container.orientation);
				bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
			}
		}catch (Exception e) { 
			e.printStackTrace();
			bm=null;
		}
		return bm;
	}
	
	/**
	 * Downloads twice, once for bounds and once for pixels; returns null when the bounds pass
	 * failed or either side exceeds 1024 pixels, so oversized images are never turned into
	 * thumbnails.
	 */
	public static Bitmap get(String uri,BitmapFactory.Options opt){
		BitmapFactory.Options options=getImageInfo(uri);
		Bitmap bm=null;
		if(options!=null){
			// 寸法が大きすぎる場合は、サムネイル変換せず、return null
			final int imgWidth=1024;
			final int imgHeight=1024;
			if(options.outHeight>imgHeight || options.outWidth>imgWidth){
				return null;
			}
			try{
				InputStream in=getInputStream(uri);
				// The caller's options object is reused and overwritten, so settings passed in for
				// purgeable or config are replaced here.
				in.available();
				if(opt==null){
					opt=new BitmapFactory.Options();
				}
				opt.inPurgeable=true;
				// ORIENTATIONがNORMAL以外のFlip、HFlip、Vflipには未対応仕様
				opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bm=BitmapFactory.decodeStream(in, null, opt);
				in.close();
			}catch (Exception e) { 
				e.printStackTrace();
				bm=null;
			}
		}
		return bm;
	}
	
	/**
	 * Downloads the image twice: getImageInfo reads the bounds from one connection and
	 * getInputStream opens a second one for decoding at up to about 1024 pixels per side.
	 */
	public static Bitmap getFullImage(String uri){
		BitmapFactory.Options options=getImageInfo(uri);
		Bitmap bm=null;
		final int imageLength=1024;
		try {
			InputStream in = getInputStream(uri);
			options.inPurgeable=true;
			bm=getFullImage(in, options, imageLength);
			in.close();
		}catch (Exception e) { 
			e.printStackTrace();
			bm=null;
		}
		return bm;
	}
	/**
	 * Loads a picked photo at up to about 1024 pixels per side and applies the container's
	 * rotation, returning null on any exception.
	 */
	public static Bitmap getFullImage(final PhotoUploadContainer container, ContentResolver conReslv){
		Bitmap bm=null;
		Uri.Builder builder=new Uri.Builder();
		builder.scheme(container.scheme);
		builder.authority(container.authority);
		builder.path(container.path);
		builder.fragment(container.fragment);
		Uri photoUri=builder.build();
		
		BitmapFactory.Options options=getImageInfo(photoUri,conReslv);
		final int imageLength=1024;
		try {
			InputStream in = conReslv.openInputStream(photoUri);
			bm=getFullImage(in, options, imageLength);
			in.close();
			if(container.orientation!=0)
			{
				Matrix mtx = new Matrix();
				mtx.postRotate(container.orientation);
				bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
			}
		}catch (Exception e) { 
			e.printStackTrace();
			bm=null;
		}
		return bm;
	}
	public static Bitmap getFullImage(Uri photoUri, ContentResolver conReslv){
		BitmapFactory.Options options=getImageInfo(photoUri,conReslv);
		Bitmap bm=null;
		final int imageLength=1024;
		try {
			InputStream in = conReslv.openInputStream(photoUri);
			bm=getFullImage(in, options, imageLength);
			in.close();
		}catch (Exception e) { 
			e.printStackTrace();
			bm=null;
		}
		return bm;
	}
	/**
	 * Requires options already filled by a bounds-only decode; it computes the sample size, turns
	 * bounds-only mode off and decodes. Sizes below 1024 give a sample size of 1, but a side of
	 * exactly 1024 gives 1024/1024+1 = 2 and halves the image.
	 */
	private static Bitmap getFullImage(InputStream in,BitmapFactory.Options options,int imageLength){
		Bitmap bm=null;
		Log.d("SOICHA","Width:"+options.outWidth+ " Height:"+options.outHeight);
		int scaleW=options.outWidth/imageLength+1;
		int scaleH=options.outHeight/imageLength+1;
		int scale=Math.max(scaleW, scaleH);
		options.inSampleSize=scale;
		options.inJustDecodeBounds=false;
		options.inPurgeable=true;
		// ORIENTATIONがNORMAL以外のFlip、HFlip、Vflipには未対応仕様
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bm=BitmapFactory.decodeStream(in,null,options);
		return bm;
	}
	/**
	 * Runs a bounds-only decode so the returned options carry outWidth and outHeight without
	 * allocating pixels. Returns null for a null uri or when opening the stream fails, because the
	 * options are created only after the stream opens.
	 */
	private static BitmapFactory.Options getImageInfo(String uri){
		InputStream input = null;
		BitmapFactory.Options opt=null;
		Bitmap bm = null;
		try{
			if(uri!=null){
				input = getInputStream(uri);
				opt=new BitmapFactory.Options();
				opt.inJustDecodeBounds=true;
				// ORIENTATIONがNORMAL以外のFlip、HFlip、Vflipには未対応仕様
				opt.inPurgeable = true;
				opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bm=BitmapFactory.decodeStream(input, null, opt);
			}
		}catch (IOException e) { 
		}finally{
			  if ( input != null )
			  {
			    try {
			      input.close();
			    } catch (IOException e) {
			    }
			  }
		}
		// In bounds-only mode the decoder normally returns no bitmap; any bitmap that does come
		// back is recycled since only the options are wanted.
		if(bm!=null)
		{
			bm.recycle();
		}
		return opt;
	}
	/**
	 * Content-resolver variant of getImageInfo with the same null rules: a null uri, or a failure
	 * to open the stream, gives null.
	 */
	private static BitmapFactory.Options getImageInfo(Uri uri,ContentResolver conReslv){
		InputStream input=null;
		BitmapFactory.Options opt=null;
		Bitmap bm=null;
		try{
			if(uri!=null){
				input=conReslv.openInputStream(uri);
				opt=new BitmapFactory.Options();
				opt.inJustDecodeBounds=true;
				// ORIENTATIONがNORMAL以外のFlip、HFlip、Vflipには未対応仕様
				opt.inPurgeable = true;
				opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
				bm=BitmapFactory.decodeStream(input, null, opt);
			}
		}catch (IOException e) { 
		}finally{
			  if ( input != null )
			  {
			    try {
			      input.close();
			    } catch (IOException e) {
			    }
			  }
		}
		if(bm!=null)
		{
			bm.recycle();
		}
		return opt;
	}
	
	private static InputStream getInputStream(String uri)throws IOException{
		// The host prefix can be redirected through the "soicha.twimg.url" system property;
		// without it the URL is unchanged.
		uri = uri.replaceFirst("^http://pbs[.]twimg[.]com", System.getProperty("soicha.twimg.url", "http://pbs.twimg.com"));
		HttpGet httpRequest = null;
		try{
			httpRequest=new HttpGet( new URI(uri) );
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		HttpClient httpclient = new DefaultHttpClient();
		InputStream input;
		try {
		HttpResponse response = httpclient.execute(httpRequest);
		HttpEntity entity = response.getEntity();
		// The whole response body is buffered in memory before the connection manager is shut down
		// in finally, which keeps the returned stream readable after the connection is closed.
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		input = bufHttpEntity.getContent();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return input;
	}
	
	public static void save(Activity activity,Bitmap bitmapToSave,String filename)throws IOException{
		save(activity,bitmapToSave,filename,Activity.MODE_WORLD_READABLE,Bitmap.CompressFormat.PNG,100);
	}

	/**
	 * Writes into cachedir with the given format and quality; the stream is closed only on
	 * success, so an exception from compress leaves it to be reclaimed later.
	 */
	private static void save(Activity activity,Bitmap bitmapToSave,String filename,int mode,Bitmap.CompressFormat format,int quality )throws IOException{
		FileOutputStream stream = new FileOutputStream(Image.cachedir + File.separator + filename);
		bitmapToSave.compress(format,quality,stream);
		FileChannel c=stream.getChannel();
		c.size();
		stream.close();
	}
	/**
	 * Saves as lossless PNG to an absolute path; quality 100 does not matter for PNG.
	 */
	public static void save(Bitmap bitmapToSave,String filename)throws IOException{
		FileOutputStream stream = new FileOutputStream(filename);
		bitmapToSave.compress(Bitmap.CompressFormat.PNG,100,stream);
		stream.close(); 
	}
	public static void save(Bitmap bitmapToSave,File file)throws IOException{
		FileOutputStream stream = new FileOutputStream(file);
		bitmapToSave.compress(Bitmap.CompressFormat.PNG,100,stream);
		stream.close(); 
	}
	
	/**
	 * A missing location is passed on as 0,0, which createImageUrlList treats as no location.
	 */
	public static ArrayList<ImageUrl> createImageUrlList(String message, GeoLocation geoLocation){
		if(geoLocation==null){
			return createImageUrlList(message, 0,0);
		}
		else{
			return createImageUrlList(message, geoLocation.getLatitude(), geoLocation.getLongitude());
		}
	}
	/**
	 * Extracts every URL in the message with SoichaUtil.urlPattern and maps each one through the
	 * first matching rule into an ImageUrl, so a URL matching no rule produces nothing. A nonzero
	 * location adds one extra map entry at the end. An empty message with no location gives an
	 * empty list, never null.
	 */
	public static ArrayList<ImageUrl> createImageUrlList(String message, double latitude, double longitude){
		ArrayList<ImageUrl> resultList=new ArrayList<ImageUrl>();
		ArrayList<String> urlList=null;
		// 文字列に含まれているデータURLを変換リストに追加する
		Pattern pattern=SoichaUtil.urlPattern;
		Matcher matcher = pattern.matcher(message);
		while(matcher.find()){
			if(urlList==null){
				urlList=new ArrayList<String>();
			}
			urlList.add(matcher.group());
		}

		if(urlList!=null){
			for(String url:urlList){
				for(imageConvertPattern convertPattern:convertUrlListMap){
					Matcher patternMatcher=convertPattern.pattern.matcher(url);
					if(patternMatcher.find()){
						ImageUrl imageUrl=new ImageUrl();
						if(convertPattern.clientNameStringId==R.string.imgut_client_lockerz
								|| convertPattern.clientNameStringId==R.string.imgut_client_twitter){
							if(convertPattern.clientNameStringId==R.string.imgut_client_lockerz){
								imageUrl.thumbnailURL="http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=thumbnail&url=" + url;
								imageUrl.fullImageURL="http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url=" + url;
								imageUrl.fileName=url.substring(url.lastIndexOf("/")+1);
								imageUrl.originalURL=url;
								imageUrl.type=ImageUrl.TYPE_IMAGE;
							}
							else{
								imageUrl.thumbnailURL=url + ":thumb";
								imageUrl.fullImageURL=url + ":large";
								imageUrl.fileName=url.substring(url.lastIndexOf("/")+1);
								imageUrl.originalURL=url;
								imageUrl.type=ImageUrl.TYPE_IMAGE;
							}
						}else{
							imageUrl.thumbnailURL=patternMatcher.replaceAll(convertPattern.thumbnailURL);
							imageUrl.fullImageURL=patternMatcher.replaceAll(convertPattern.fullImageURL);
							imageUrl.fileName=patternMatcher.replaceAll(convertPattern.fileName);
							imageUrl.originalURL=url;
							imageUrl.type=ImageUrl.TYPE_IMAGE;
						}
						resultList.add(imageUrl);
						// Stops at the first matching rule so each URL yields at most one entry.
						break;
					}
				}
			}
		}
		// Both coordinates must be nonzero, so a point exactly on the equator or the prime
		// meridian gets no map entry. The entry has an empty fullImageURL and a "geo:0,0?q="
		// originalURL, which getThumbnailImageView's click handler treats as a map link.
		if(latitude!=0 && longitude!=0){
			String geoText=String.valueOf(latitude)+","+String.valueOf(longitude);
			ImageUrl imageUrl=new ImageUrl();
			imageUrl.thumbnailURL="http://maps.google.com/maps/api/staticmap?center=" + geoText + "&markers=" + geoText + "&zoom=13&size=200x200&sensor=false";
			imageUrl.fullImageURL="";
			imageUrl.fileName=geoText;
			imageUrl.originalURL="geo:0,0?q=" + geoText;
			imageUrl.type=ImageUrl.TYPE_GEO;
			resultList.add(imageUrl);
		}
		return resultList;
	}
	
	/**
	 * Uploads each container's photo, downsampled to the account's configured length and
	 * JPEG-compressed, and returns the resulting URLs joined by single spaces. TwitterException
	 * and FileNotFoundException abort the whole call; other exceptions skip that photo and
	 * continue. Returns "" when no account has a Twitter client, and null when nothing was
	 * uploaded.
	 */
	public static String uploadImage(Context context, ArrayList<PhotoUploadContainer> containerList,ContentResolver conReslv, Account account, String message, Bundle facebookParam)throws TwitterException, FileNotFoundException{
		String uploadurl=null;
		SoichaConfig soichaConfig=new SoichaConfig();

		int imageLength=soichaConfig.getContributeImageLength(account.userid);
		for(PhotoUploadContainer container:containerList){
			Uri.Builder builder=new Uri.Builder();
			builder.scheme(container.scheme);
			builder.authority(container.authority);
			builder.path(container.path);
			builder.fragment(container.fragment);
			Uri photoUri=builder.build();
			
			if(photoUri!=null){
				try{
					int quality=0;
					// Maps the size setting to JPEG quality: 0 gives 60, 1 gives 80, 2 gives 90, 3
					// gives 100, and any other value falls back to 80.
					switch(container.contributeImageSize){
					case 0:
						quality=60;
						break;
					case 1:
						quality=80;
						break;
					case 2:
						quality=90;
						break;
					case 3:
						quality=100;
						break;
					default:
						quality=80;
						break;
					}
					Bitmap bm;
	
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inPurgeable=true;
					options.inJustDecodeBounds=true;
	
					InputStream iStreamTest=conReslv.openInputStream(photoUri);
					BitmapFactory.decodeStream(iStreamTest, null, options);
					iStreamTest.close();
					// Same sample-size rule as getFullImage: with a configured length of 800, a
					// 2400x1600 photo gives 4 and 3, so the sample size is 4.
					int scaleW=options.outWidth/imageLength+1;
					int scaleH=options.outHeight/imageLength+1;
					int scale=Math.max(scaleW, scaleH);
					options.inSampleSize=scale;
					options.inJustDecodeBounds=false;
	
					InputStream iStream=conReslv.openInputStream(photoUri);
					bm=BitmapFactory.decodeStream(iStream, null, options);
	
					if(container.orientation!=0)
					{
						Matrix mtx = new Matrix();
						mtx.postRotate(container.orientation);
						bm=Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
					}
	
					byte[] imgData=ResizeBitmap.chngBmpToData(bm, Bitmap.CompressFormat.JPEG, quality);
					iStream.close();
					
					Twitter twitter=account.twitter;
					// Without a client on the given account, the account whose id matches the
					// stored "userid" preference is used; the loop does not break, so the last
					// match wins. Failing that, the first account with any client is used.
					if(account.twitter==null){
				        SharedPreferences settings = Soicha.self.getSharedPreferences("userinfo", 0);
						long userID=settings.getLong("userid", 0);
						for(Account twitterAccount:Soicha.self.accounts){
							if(userID==twitterAccount.userid){
								twitter=twitterAccount.twitter;
							}
						}
						if(twitter==null){
							for(Account twitterAccount:Soicha.self.accounts){
								if(twitterAccount.twitter!=null){
									twitter=twitterAccount.twitter;
									break;
								}
							}
						}
						if(twitter==null){
							return "";
						}
					}
					
					ConfigurationBuilder configurationbuilder=new ConfigurationBuilder()
					.setOAuthConsumerKey(twitter.getConfiguration().getOAuthConsumerKey())
					.setOAuthConsumerSecret(twitter.getConfiguration().getOAuthConsumerSecret())
					.setOAuthAccessToken(twitter.getOAuthAccessToken().getToken())
					.setOAuthAccessTokenSecret(twitter.getOAuthAccessToken().getTokenSecret());
					
					if(container.mediaProvider.equals(MediaProvider.TWITPIC)){
						configurationbuilder.setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY");
					}

					ImageUpload imgUp=new ImageUploadFactory(configurationbuilder.build())
						.getInstance(container.mediaProvider);
					if( imgUp != null){
						String tempUploadurl=null;
						
						if(message != null && message.length() > 0){ 
							tempUploadurl=imgUp.upload("image",new ByteArrayInputStream(imgData), message);
						} else {
							tempUploadurl=imgUp.upload("image",new ByteArrayInputStream(imgData));
						}
						// Facebook post fields are filled only while "name" is still unset, so
						// only the first uploaded URL that matches a rule in convertUrlListMap
						// sets the link, caption, picture and name.
						if(facebookParam!=null && facebookParam.getString("name")==null){
							for(imageConvertPattern convertPattern:convertUrlListMap){
								Matcher patternMatcher=convertPattern.pattern.matcher(tempUploadurl);
								if(patternMatcher.find()){
									facebookParam.putString("description", facebookParam.getString("message"));
									facebookParam.putString("caption", "via SOICHA");
									facebookParam.putString("link", tempUploadurl);
									// The picture is the uploaded URL rewritten by the matching
									// rule's thumbnail template.
									facebookParam.putString("picture",patternMatcher.replaceAll(convertPattern.thumbnailURL));
									facebookParam.putString("name",new StringBuilder(
													String.valueOf(context.getString(convertPattern.clientNameStringId)))
													.append(" - ").append(account.loginname).append("'s photo").toString());
									break;
								}
							}
						}
						if(container.urlShotenFlg){
					    	// urlの短縮化が必要なユーザの場合はurlShortenerを通す
							String shortUrl=Bitly.shorten(tempUploadurl);
							// A null or empty shortening result keeps the unshortened URL.
							if(SoichaUtil.isNotEmpty(shortUrl)){
								tempUploadurl=shortUrl;
							}
					    }
						
						if(uploadurl==null){
							uploadurl=tempUploadurl;
						}else{
							uploadurl=new StringBuilder(String.valueOf(uploadurl)).append(" ").append(tempUploadurl).toString();
						}
						
						// The decoded bitmap is released only when an uploader was available.
						if(bm!=null && !bm.isRecycled()){
							bm.recycle();
						}
					}
				}catch (TwitterException e) { 
					e.printStackTrace();
					throw e;
				}catch (FileNotFoundException e) { 
					e.printStackTrace();
					throw e;
				} catch (IOException e) { 
					e.printStackTrace();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}else{
				uploadurl=null;
				break;
			}
		}
		return uploadurl;
	}
	
	/**
	 * Returns the byte count that available() reports on a freshly opened stream of the photo, or
	 * 0 on any exception.
	 */
	public static int getUploadFileSize(PhotoUploadContainer container, ContentResolver conReslv){
		int fileSize=0;
		try{
			Uri.Builder builder=new Uri.Builder();
			builder.scheme(container.scheme);
			builder.authority(container.authority);
			builder.path(container.path);
			builder.fragment(container.fragment);
			Uri photoUri=builder.build();
			final int imageLength=1024;

			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPurgeable=true;
			options.inJustDecodeBounds=true;

			InputStream iStreamTest=conReslv.openInputStream(photoUri);
			BitmapFactory.decodeStream(iStreamTest, null, options);
			iStreamTest.close();
			int scaleW=options.outWidth/imageLength+1;
			int scaleH=options.outHeight/imageLength+1;
			int scale=Math.max(scaleW, scaleH);
			options.inSampleSize=scale;
			options.inJustDecodeBounds=false;

			InputStream iStream=conReslv.openInputStream(photoUri);
			fileSize=iStream.available();
			iStream.close();
		}catch(Exception e){ e.printStackTrace(); }
		return fileSize;
	}
	/**
	 * Starts a background download of each entry's thumbnail into cachedir, then refreshes the
	 * timeline list's adapter.
	 */
	@SuppressLint("NewApi")
	public void saveImageBitmap(TimelineBase tlBase, ArrayList<ImageUrl> imageUrlList, Long userid, String loginname, Serializable element){
		SaveImageBitmapExecute task=new SaveImageBitmapExecute(tlBase, null, null, imageUrlList,userid,loginname,element);
	    task.execute();
	}

	/**
	 * Same download, but afterwards the first entry's thumbnail is shown in targetView.
	 */
	public void saveImageBitmap(Activity activity, ImageView targetView, ArrayList<ImageUrl> imageUrlList, Long userid, String loginname){
		SaveImageBitmapExecute task=new SaveImageBitmapExecute(null,activity, targetView, imageUrlList,userid,loginname,null);
    	task.execute();
	}
	
	/**
	 * Exactly one of tlBase or targetView is expected to be set; onPostExecute picks its branch by
	 * which is non-null.
	 */
	private class SaveImageBitmapExecute extends LimitedAsyncTask<Void, Void, Void>{
		TimelineBase tlBase;
		ArrayList<ImageUrl> imageUrlList;
		Activity activity;
		ImageView targetView;
		Serializable element;
	    public SaveImageBitmapExecute(TimelineBase tlBase, Activity activity, ImageView targetView, ArrayList<ImageUrl> imageUrlList,Long userid,String loginname,Serializable element){
	    	super();
	    	this.tlBase=tlBase;
	    	this.imageUrlList=imageUrlList;
	    	this.activity=activity;
	    	this.targetView=targetView;
	    	this.element=element;
	    }
		@Override
		public Void doInBackground(Void... params) {
			// Each file is saved as fileName plus ".png", the name getThumbnailImageView and the
			// adapters look up later. A failed or oversized image is skipped and the remaining
			// entries still download.
			for(ImageUrl url:imageUrlList){
				try {
					BitmapFactory.Options opt=new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
					opt.inPurgeable = true;
					Bitmap saveBitmap=Image.get(url.thumbnailURL,opt);
					if(saveBitmap!=null){
						Log.d("Soicha","save" + url.fileName + ".png");
						Image.save(
								saveBitmap,
								Image.cachedir+File.separator+url.fileName+".png");
					}
				} catch (IOException e) { e.printStackTrace();
				} catch (Exception e) { e.printStackTrace(); }
			}
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			Log.d("Soicha","Save Image Bitmap End");
			// Each adapter type is told every file name in the batch, including ones that failed
			// to download, so it can rebind rows showing them.
			if(tlBase!=null){
				ListView lv=tlBase.getListView();
				if(lv!=null){
					if(lv.getAdapter() instanceof TimelineAdaptor){
						TimelineAdaptor tla=(TimelineAdaptor)lv.getAdapter();
						for(ImageUrl url:imageUrlList){
							tla.setUpdatedFileName(url.fileName);
						}
					}else if(lv.getAdapter() instanceof SearchlineAdaptor){
						SearchlineAdaptor tla=(SearchlineAdaptor)lv.getAdapter();
						for(ImageUrl url:imageUrlList){
							tla.setUpdatedFileName(url.fileName);
						}
					}else if(lv.getAdapter() instanceof FacebookFeedAdaptor){
						FacebookFeedAdaptor fba=(FacebookFeedAdaptor)lv.getAdapter();
						for(ImageUrl url:imageUrlList){
							fba.setUpdatedFileName(url.fileName);
						}
					}
				}
			}else if(targetView!=null && activity!=null && imageUrlList.size()>0){
				ImageUrl url=imageUrlList.get(0);
		        SoichaConfig config=new SoichaConfig();
	    	    int thumbnailSize=config.getThumbnailSize(Soicha.self.account.userid);
				// Builds a full thumbnail view only to borrow its drawable, which loads the
				// just-saved file from cachedir.
				targetView.setImageDrawable(getThumbnailImageView(activity,url.fileName+".png",url.originalURL,url.fullImageURL,thumbnailSize,element).getDrawable());
			}
		}
	}

	/**
	 * Deletes each plain file in cachedir, including the ".nomedia" marker; subdirectories that
	 * are not empty remain.
	 */
	public void allClearCache(){
		String [] children=cachedir.list();
		for (int i=0; i < children.length; i++) {
			new File(cachedir, children[i]).delete();
		}
	}
	
    /**
     * Builds a fixed-size square ImageView from a cached thumbnail file; the bitmap is null when
     * the file is missing or unreadable. With a non-null originalURL, a tap opens
     * ImageViewerActivity when fullImageURL is non-empty, a map app for "geo:0,0" URLs, and
     * otherwise a browser on the original URL prefixed with the account's mobilizer setting.
     */
    public static ImageView getThumbnailImageView(
    		final Context context,
    		final String fileName,
    		final String originalURL,
    		final String fullImageURL,
    		int thumbnailSize, final Serializable tweetElement){
        File f=new File(cachedir,fileName);
        Bitmap testBitmap=file2bitmap(f);
    	final ImageView addImage = new ImageView(context);        	
    	if(originalURL!=null){
            addImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if(!SoichaUtil.isEmpty(fullImageURL)){
                        Intent intent = new Intent(context,ImageViewerActivity.class);
                        intent.putExtra("image_url_key", fullImageURL);
                        intent.putExtra("original_url_key", originalURL);
                        intent.putExtra("file_name_key", fileName);
                        intent.putExtra("tweet_element_key", tweetElement);
                        context.startActivity(intent);
                    }else{
                    	if(originalURL.startsWith("geo:0,0")){
                        	String url=originalURL;
                    		Uri uri=Uri.parse(url);
                    		Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                    		context.startActivity(intent);
                    	}else{
	                    	String url=(new StringBuilder())
	                    		.append(new SoichaConfig().getMobilizer(Soicha.self.account.userid))
	                    		.append(originalURL)
	                    		.toString();
	                        Intent intent=SoichaUtil.getUrlBrowsingIntent(context.getApplicationContext(), url);
	                        context.startActivity(intent);
                    	}
                    }
                }
            });
        }
    	
    	// The layout params fix the view at thumbnailSize pixels square, and FIT_XY stretches the
    	// bitmap to fill it.
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbnailSize,thumbnailSize);
    	lp.setMargins(5, 5, 5, 5);
        addImage.setPadding(3, 3, 3, 3);
        addImage.setBackgroundColor(Color.WHITE);
        addImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addImage.setLayoutParams(lp);
        addImage.setImageBitmap(testBitmap);

        return addImage;
    }
    /**
     * Inflates a gray placeholder of the same size and click behaviour as getThumbnailImageView,
     * for use while the thumbnail is still downloading.
     */
    public static View getThumbnailProgressBar(LayoutInflater inflater, final Context context,final String fileName,final String originalURL,final String fullImageURL, int thumbnailSize, final Serializable tweetElement){
    	
    	View thumbnail = inflater.inflate(R.layout.thumbnail_progress_bar,null);
    	if(originalURL!=null){
    		thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // As in getThumbnailImageView, a null or empty fullImageURL skips the
                    // viewer here.
                    if(!SoichaUtil.isEmpty(fullImageURL)){
    		    		Intent intent = new Intent(context,ImageViewerActivity.class);
    					intent.putExtra("image_url_key", fullImageURL);
    					intent.putExtra("original_url_key", originalURL);
                        intent.putExtra("file_name_key", fileName);
                        intent.putExtra("tweet_element_key", tweetElement);
    					context.startActivity(intent);
                    }else{
                    	if(originalURL.startsWith("geo:0,0")){
                        	String url=originalURL;
                    		Uri uri=Uri.parse(url);
                    		Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                    		context.startActivity(intent);
                    	}else{
	                    	String url=(new StringBuilder())
	                    		.append(new SoichaConfig().getMobilizer(Soicha.self.account.userid))
	                    		.append(originalURL)
	                    		.toString();
	                        // Unlike getThumbnailImageView, this passes the given context itself
	                        // rather than its application context.
	                        Intent intent=SoichaUtil.getUrlBrowsingIntent(context, url);
	                        context.startActivity(intent);
                    	}
                    }
                }
            });
        }
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbnailSize,thumbnailSize);
    	lp.setMargins(5, 5, 5, 5);
    	thumbnail.setPadding(3, 3, 3, 3);
    	thumbnail.setBackgroundColor(Color.GRAY);
    	thumbnail.setLayoutParams(lp);
    	
    	return thumbnail;
    }

    /**
     * One rule row of convertUrlListMap: a case-insensitive pattern, three replacement templates,
     * and a string resource id naming the service for Facebook post titles.
     */
    private static class imageConvertPattern{
    	public Pattern pattern;
    	public String thumbnailURL;
    	public String fullImageURL;
    	public String fileName;
    	public int clientNameStringId;
    	
    	public imageConvertPattern(String pattern,String thumbnailURL,String fullImageURL,String fileName,int clientNameStringId){
    		// CASE_INSENSITIVE lets links with upper-case hosts or paths still match the
    		// lower-case patterns.
    		this.pattern=Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
    		this.thumbnailURL=thumbnailURL;
    		this.fullImageURL=fullImageURL;
    		this.fileName=fileName;
    		this.clientNameStringId=clientNameStringId;
    	}
    }
}
