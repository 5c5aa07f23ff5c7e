/*
 * Holds one TEMP_STATUS_V3 row as public fields named after its columns, with no behaviour besides
 * a debug string. The Long fields can be null, while the boolean, int and double fields always
 * hold a value. When unset, those hold false, 0 or 0.0, so a missing flag or coordinate cannot be
 * told apart from a stored zero or false.
 */
package jp.co.welrofen.android.soicha.db;

import java.net.URL;
import java.util.Date;

/**
 * Temp_status_v3テーブルエンティティ
 *
 */
public class TempStatusEntity {

	/** ステータス（プライマリ）ID */
	public Long statusid;

	/** 書込日付 */
	public Date created_at;

	/** 書込ID */
	public Long id;

	/** 書込内容 */
	public String text;

	/** 書込元 */
	public String source;

	/** 打ち切りフラグ */
	public boolean truncated;

	/** 返信先ﾌﾟﾗｲﾏﾘｰｷｰ */
	public Long in_reply_to_status_id;

	/** 返信先ﾕｰｻﾞｰID */
	public Long in_reply_to_user_id;

	/** お気に入りフラグ */
	public boolean favorited;

	/** 返信先スクリーンネーム */
	public String in_reply_to_screen_name;

	/** アカウントID */
	public int account_id;

	/** ユーザID */
	public Long user_id;

	/** 未読フラグ */
	public boolean readmark;

	/** リツイート元ID */
	public Long retweet_id;

	/** 元ツイートユーザID */
	public Long retweet_user_id;

	/** 元ツイートスクリーンネーム */
	public String retweet_screen_name;

	/** 元ツイートユーザー名 */
	public String retweet_name;

	/** 元ツイート提供URL */
	public URL retweet_profile_image_url;

	/** 緯度 */
	public double latitude;

	/** 経度 */
	public double longitude;

	/** エレメント */
	public String entities;

	/** 元テキスト */
	public String org_text;

	/** スクリーンネーム */
	public String screenName;

	/** ユーザー名 */
	public String name;

	/** 非公開フラグ */
	public boolean isProtected;

	/** ユーザーイメージURL */
	public URL profile_image_url;

	/**
	 * debug用
	 *
	 * @return result
	 */
	@Override
	public String toString(){
		StringBuilder result = new StringBuilder();

		// Each field is appended as label:value after a StatusEntity heading. Null fields print as
		// null, and URLs and dates print through their own toString.
		result.append("StatusEntity")
			.append(" {")
			.append(" statusid:").append(statusid)
			.append(" created_at:").append(created_at)
			.append(" id:").append(id)
			.append(" text:").append(text)
			.append(" source:").append(source)
			.append(" truncated:").append(truncated)
			.append(" in_reply_to_status_id:").append(in_reply_to_status_id)
			.append(" in_reply_to_user_id:").append(in_reply_to_user_id)
			.append(" favorited:").append(favorited)
			.append(" account_id:").append(account_id)
			.append(" user_id:").append(user_id)
			.append(" readmark:").append(readmark)
			.append(" retweet_id:").append(retweet_id)
			.append(" retweet_user_id:").append(retweet_user_id)
			.append(" retweet_screen_name:").append(retweet_screen_name)
			.append(" retweet_name:").append(retweet_name)
			.append(" retweet_profile_image_url:").append(retweet_profile_image_url)
			.append(" latitude:").append(latitude)
			.append(" longitude:").append(longitude)
			.append(" entities:").append(entities)
			.append(" org_text:").append(org_text)
			.append(" screenName:").append(screenName)
			.append(" name:").append(name)
			.append(" isProtected:").append(isProtected)
			.append(" profile_image_url:").append(profile_image_url)
			.append(" }");

		return result.toString();
	}
}
