/*
 * Holds what a photo upload needs: the image Uri split into string parts, the media provider, an
 * image size, a URL-shortening flag and the orientation. Both constructors split the Uri the same
 * way and read orientation through the content resolver. The second constructor copies the
 * provider, size and flag from an existing container but takes a new Uri.
 */
package jp.co.welrofen.android.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.Serializable;

import twitter4j.media.MediaProvider;

public class PhotoUploadContainer implements java.io.Serializable{
	private static final long serialVersionUID = 1L;
	public MediaProvider mediaProvider;
	public String scheme;
	public String authority;
	public String path;
	public String fragment;
	public String host;
	/**
	 * Stays 0 whenever the orientation query fails or returns no row.
	 */
	public int orientation = 0;
	public int contributeImageSize;
	public boolean urlShotenFlg;

	// public constructor
	public PhotoUploadContainer(ContentResolver contentResolver, Uri photoUri, MediaProvider mediaProvider, int contributeImageSize, boolean urlShotenFlg){
		scheme = photoUri.getScheme();
		authority = photoUri.getAuthority();
		path = photoUri.getPath();
		fragment = photoUri.getFragment();
		host = photoUri.getHost();
		this.mediaProvider = mediaProvider;
		this.contributeImageSize = contributeImageSize;
		this.urlShotenFlg = urlShotenFlg;

		// orientationの取得(ギャラリーの場合のみ有効)
		try{
			// A null cursor, an empty result (getInt with no current row) or any other exception
			// ends in the empty catch, so orientation lookup never aborts construction; the
			// finally closes a non-null cursor first.
			Cursor c = contentResolver.query(photoUri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			try{
	        c.moveToFirst();
	        orientation = c.getInt(0);
			}finally{
	        c.close();
			}
		}catch(Exception e){
		}
	}

	// public constructor
	public PhotoUploadContainer(PhotoUploadContainer container, ContentResolver contentResolver, Uri photoUri){
		scheme = photoUri.getScheme();
		authority = photoUri.getAuthority();
		path = photoUri.getPath();
		fragment = photoUri.getFragment();
		host = photoUri.getHost();
		this.mediaProvider = container.mediaProvider;
		this.contributeImageSize = container.contributeImageSize;
		this.urlShotenFlg = container.urlShotenFlg;

		// orientationの取得(ギャラリーの場合のみ有効)
		try{
			Cursor c = contentResolver.query(photoUri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			try{
	        c.moveToFirst();
	        orientation = c.getInt(0);
			}finally{
	        c.close();
			}
		}catch(Exception e){
		}
	}
}
