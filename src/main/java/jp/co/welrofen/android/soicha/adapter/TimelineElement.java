/*
 * A serializable value object for one timeline message, with public fields filled either directly
 * after the no-argument constructor or through the full constructor. The full constructor copies
 * its arguments and derives the list of image URLs from the message text and coordinates through
 * Image.createImageUrlList. The no-argument constructor leaves every field at its default,
 * including a null image list. toString looks up the author in the UserInfo singleton by userid to
 * build a readable summary of the message.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.ImageUrl;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.Image;

public class TimelineElement implements Serializable{
	/**
	 * Fixed explicitly, so serialized instances carry the same version id whatever the compiler
	 * would otherwise compute for this class.
	 */
	private static final long serialVersionUID = 1;

    
    ////////////////////////////////////////////////////////////////////////
    //  フィールド
    ////////////////////////////////////////////////////////////////////////
    /** メッセージID         */
    public long messageid;
    /** ユーザーID           */
    public long userid;
	/** 本文          　	  */
	public String message;
	/** リツイートユーザー   */
	public long retweet_user_id;
    /** リツイートユーザー   */
    public String retweet_screen_name;
	/** メッセージ登録日      	*/
	public String date;
    /** メッセージ内表示登録日 */
    public String absdate;
	/** 既読FLG      */
	public int alreadyReadFlg;
	/** Gap強制挿入FLG   */
	public int gapFlg;
    /** Gap強制挿入 位置   */
    public int gapPos;
	/** 画像URL      */
	public ArrayList<ImageUrl> imageUrlList;
	/** メッセージソース(クライアントなど) */
	public String source;
	/** お気に入り    */
	public boolean favorited;
	/** スクリーン名  */
	public String screenName;
	/** 表示名       */
	public String name;
	/** 保護フラグ   */
	public boolean isProtected;
	/** プロフィール画像URL */
	public URL profile_image_url;
    /** 返信先ツィートID  */
    public long in_reply_to_status_id;
    /** 緯度  */
    public double latitude;
    /** 経度  */
    public double longitude;

	
    
    ////////////////////////////////////////////////////////////////////////
    //  コンストラクタ
    ////////////////////////////////////////////////////////////////////////
    public TimelineElement() {
    }
    
    public TimelineElement(
            long messageid,
            long userid,
            String message,
            long retweet_user_id,
            String retweet_screen_name,
            String date,
            String absdate,
            int alreadyReadFlg,
            int gapFlg,
            int gapPos,
            String source,
            boolean favorited,
            String screenName,
            String name,
            boolean isProtected,
            URL profile_image_url,
            long in_reply_to_status_id,
            double latitude,
            double longitude
 ) {
        this.messageid = messageid;
        this.userid = userid;
        this.message = message;
        this.retweet_user_id = retweet_user_id;
        this.retweet_screen_name = retweet_screen_name;
        this.date = date;
        this.absdate = absdate;
        this.alreadyReadFlg = alreadyReadFlg;
        this.gapFlg = gapFlg;
        this.gapPos = gapPos;
        // The image list is the only derived field; it is computed once here and does not follow
        // later changes to message, latitude or longitude.
        this.imageUrlList = Image.createImageUrlList(message,latitude,longitude);
        this.source = source; 
        this.favorited = favorited;     
        
    	this.screenName = screenName;
    	this.name = name;
    	this.isProtected = isProtected;
    	this.profile_image_url = profile_image_url; 
    	this.in_reply_to_status_id = in_reply_to_status_id;
    	this.latitude = latitude;
    	this.longitude = longitude;
   
    }

    @Override
	public String toString() {
    	// Author details come from UserInfo by userid at call time, not from the screen name and
    	// name stored in this object.
    	UserEntity ue = UserInfo.getInstance().get(userid);
        return "ID:"+this.messageid + " "+this.message +"\n"
        		+"at "+ date + "\n\n" + ue.getUserSummary()
        		;
    }
}
