package jp.co.welrofen.android.soicha.db;

/**
 * TEMP_STATUS_V3テーブル
 */
public interface TempStatusSchema {

	/** テーブル名 */
	static final String TABLE_NAME = "TEMP_STATUS_V3";

	/** ステータス（プライマリー）ID */
	static final String STATUS_ID = "statusid";

	/** 書込日付 */
	static final String CREATED_AT = "created_at";

	/** 書込ID */
	static final String ID = "ID";

	/** 書込内容 */
	static final String TEXT = "TEXT";

	/** 書込元 */
	static final String SOURCE = "source";

	/** 打ち切りフラグ */
	static final String TRUNCATED = "truncated";

	/** 返信先ﾌﾟﾗｲﾏﾘｰｷｰ */
	static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";

	/** 返信先ﾕｰｻﾞｰID */
	static final String IN_REPLY_TO_USER_ID = "in_reply_to_user_id";

	/** お気に入りフラグ */
	static final String FAVORITED = "favorited";

	/** 返信先スクリーンネーム */
	static final String IN_REPLY_TO_SCREEN_NAME = "in_reply_to_screen_name";

	/** アカウントID */
	static final String ACCOUNT_ID = "account_id";

	/** ユーザID */
	static final String USER_ID = "user_id";

	/** 未読フラグ */
	static final String READMARK = "readmark";

	/** リツイート元ID */
	static final String RETWEET_ID = "retweet_id";

	/** 元ツイートユーザID */
	static final String RETWEET_USER_ID = "retweet_user_id";

	/** 元ツイートスクリーンネーム */
	static final String RETWEET_SCREEN_NAME = "retweet_screen_name";

	/** 元ツイート名 */
	static final String RETWEET_NAME = "retweet_name";

	/** 元ツイート提供URL */
	static final String RETWEET_PROFILE_IMAGE_URL = "retweet_profile_image_url";

	/** 緯度 */
	static final String LATITUDE = "latitude";

	/** 経度 */
	static final String LONGTITUDE = "longtitude";

	/** エレメント */
	static final String ENTITIES = "entites";

	/** 元テキスト */
	static final String ORG_TEXT = "org_text";

	/** スクリーンネーム */
	static final String SCREEN_NAME = "screen_name";

	/** ユーザー名 */
	static final String NAME = "name";

	/** 非公開フラグ */
	static final String IS_PROTECTED = "protected";

	/** ユーザーイメージURL */
	static final String PROFILE_IMAGE_URL = "profile_image_url";

}
