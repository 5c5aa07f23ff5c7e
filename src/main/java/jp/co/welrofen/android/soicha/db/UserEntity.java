/*
 * Holds one USER row: a Twitter user's profile plus the number of the account that stored it.
 * setUserObjectTest copies a twitter4j User into the fields and returns this, which lets the
 * constructor and callers chain it. getUserSummary and toString build text from the fields.
 */
package jp.co.welrofen.android.soicha.db;

import java.io.Serializable;
import java.util.Date;

import jp.co.welrofen.android.soicha.Soicha;

import twitter4j.User;

/**
 * USERテーブルの1行（Twitterユーザ情報）
 * Intentのextraで受け渡すためSerializable。
 */
public class UserEntity implements Serializable {

	/**
	 * A fixed value keeps instances serialized into Intent extras readable across builds, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * USERテーブルのID（nullの場合はSQLiteが採番）
	 */
	public Long userid;

	/**
	 * TwitterのユーザID
	 */
	public Long id;

	public String name;
	public String screen_name;
	public String location;
	public String description;
	public String profile_image_url;
	public String url;
	/**
	 * Filled from User.isProtected.
	 */
	public boolean protected_soicha;
	public int followers_count;
	public String profile_background_color;
	public String profile_text_color;
	public String profile_link_color;
	public String profile_sidebar_fill_color;
	public String profile_sidebar_border_color;
	public int friends_count;

	/**
	 * UserDaoはnullを保存できない
	 */
	public Date created_at = new Date(0);

	public int favourites_count;
	public int utc_offset;
	public String time_zone;
	public String profile_background_image_url;
	public boolean profile_background_tile;
	public int statuses_count;
	public boolean notifications;
	public boolean verified;
	public boolean following;
	public boolean geo_enabled;
	public boolean contributors_enabled;
	public boolean follow_request_sent;
	public int listed_count;
	public boolean show_all_inline_media;
	public boolean is_translator;

	/**
	 * アカウントID連番
	 */
	public int account_id;

	public UserEntity() {
	}

	public UserEntity(User user) {
		// account_id is taken from the account that is selected when the entity is built, not when
		// it is saved.
		setUserObjectTest(user);
	}

	/**
	 * twitter4jのUserの内容を設定して自身を返す。
	 * account_idは選択中のアカウントのもの。notificationsとfollowingはUserに無いためfalseのまま。
	 */
	public UserEntity setUserObjectTest(User user) {
		this.id = user.getId();
		this.name = user.getName();
		this.screen_name = user.getScreenName();
		this.location = user.getLocation();
		this.description = user.getDescription();
		this.profile_image_url = user.getProfileImageURL();
		this.url = user.getURL();
		this.protected_soicha = user.isProtected();
		this.followers_count = user.getFollowersCount();
		this.profile_background_color = user.getProfileBackgroundColor();
		this.profile_text_color = user.getProfileTextColor();
		this.profile_link_color = user.getProfileLinkColor();
		this.profile_sidebar_fill_color = user.getProfileSidebarFillColor();
		this.profile_sidebar_border_color = user.getProfileSidebarBorderColor();
		this.friends_count = user.getFriendsCount();
		// When getCreatedAt is null, the previous value is kept: the epoch for a new entity.
		if (user.getCreatedAt() != null) {
			this.created_at = user.getCreatedAt();
		}
		this.favourites_count = user.getFavouritesCount();
		this.utc_offset = user.getUtcOffset();
		this.time_zone = user.getTimeZone();
		this.profile_background_image_url = user.getProfileBackgroundImageUrl();
		this.profile_background_tile = user.isProfileBackgroundTiled();
		this.statuses_count = user.getStatusesCount();
		this.verified = user.isVerified();
		this.geo_enabled = user.isGeoEnabled();
		this.contributors_enabled = user.isContributorsEnabled();
		this.follow_request_sent = user.isFollowRequestSent();
		this.listed_count = user.getListedCount();
		this.show_all_inline_media = user.isShowAllInlineMedia();
		this.is_translator = user.isTranslator();
		// Soicha.self is checked too, so this also works before the application object is set.
		// Without a selected account, account_id keeps its old value, 0 for a new entity.
		if (Soicha.self != null && Soicha.self.account != null) {
			this.account_id = Soicha.self.account.account_id;
		}
		return this;
	}

	/**
	 * ユーザの概要（名前、スクリーン名、場所、自己紹介、URL、各件数）
	 */
	public String getUserSummary() {
		// Lines that are null are skipped. For example, name "Alice", screen_name "alice",
		// location null, description "hi", url null, with counts 3, 5, 10, 0 and 1, give "Alice
		// @alice\nhi\nfollow:3 follower:5 tweet:10 favorite:0 listed:1". A null name prints
		// "null".
		return name + " @" + screen_name + "\n"
				+ (location == null ? "" : location + "\n")
				+ (description == null ? "" : description + "\n")
				+ (url == null ? "" : url + "\n")
				+ "follow:" + friends_count + " follower:" + followers_count
				+ " tweet:" + statuses_count + " favorite:" + favourites_count
				+ " listed:" + listed_count;
	}

	/**
	 * オブジェクトの情報を文字列で出力する。
	 */
	public String toString() {
		// Only the identifying fields are printed.
		return "UserEntity { userid:" + userid + " id:" + id
				+ " screen_name:" + screen_name + " name:" + name
				+ " account_id:" + account_id
				+ " }";
	}
}
