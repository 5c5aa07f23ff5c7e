/*
 * Stores the app's settings in the application's default SharedPreferences, with one key-name
 * constant and one default-value constant for each setting. Most settings get three methods. A
 * getter reads the key with its default and parses numeric settings that are kept as text. A
 * setter writes the value and commits at once. An init method writes the default only when the key
 * is absent. initializePreferences runs those init methods in turn. A few paths differ: camera
 * URIs are packed into comma-joined strings, a stored provider number maps to a twitter4j
 * MediaProvider, and allDeleteSharedPreferences wipes every preference file. Every read and write
 * reaches the store through Soicha.self's application context, so that reference must be set
 * before any method here runs.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrofen.android.soicha.util.SoichaFuncStatus;

import twitter4j.media.MediaProvider;

/**
 * Instances keep no fields of their own, so all state lives in the preference store. Any number of
 * SoichaConfig objects therefore see and change the same values, and a value written through one
 * is read back through any other.
 */
public class SoichaConfig {
	/* Twitter OAuth consumer */
	public static final String authConsumerKey = "YOUR_CONSUMER_KEY";
	public static final String authConsumerSecret = "YOUR_CONSUMER_SECRET";
	
	/* read load_tweet_size_key */
	public static final String LoadTweetSizeKey = "load_tweet_size_key";
	/**
	 * Kept as text and turned into the number 50 by getLoadTweetSize. A stored value that is not a
	 * whole number, such as "50.5" or "", makes Integer.parseInt throw NumberFormatException at
	 * read time.
	 */
	public static final String LoadTweetSizeDefault = "50";
	
	/* update_timelines_key1 */
	public static final String UpdateTimelinesHomeKey = "update_timelines_key1";
	/**
	 * Boolean settings like this one are written with putBoolean, so they must always be read with
	 * getBoolean. Reading the same key as a string would throw ClassCastException.
	 */
	public static final boolean UpdateTimelinesHomeDefault = false;
	
	/* update_timelines_key2 */
	public static final String UpdateTimelinesMentionsKey = "update_timelines_key2";
	public static final boolean UpdateTimelinesMentionsDefault = true;
	
	/* update_timelines_key3 */
	public static final String UpdateTimelinesDMKey = "update_timelines_key3";
	public static final boolean UpdateTimelinesDMDefault = true;
	
	/* translation_key */
	public static final String TranslationKey = "translation_key";
	public static final boolean TranslationDefault = false;
	
	/* tl_font_size_key */
	public static final String FontSizeKey = "tl_font_size_key";
	/**
	 * getFontSize reads this through Float.valueOf, so "12" becomes 12.0f and a decimal such as
	 * "12.5" is accepted. The integer settings around it reject decimals.
	 */
	public static final String FontSizeDefault = "12";
	
	/* tl_icon_size_key */
	public static final String IconSizeKey = "tl_icon_size_key";
	public static final String IconSizeDefault = "0";
	
	/* tl_thumbnail_size_key */
	public static final String ThumbnailSizeKey = "tl_thumbnail_size_key";
	public static final String ThumbnailSizeDefault = "128";
	
	/* auto_scroll_speed_key */
	public static final String AutoScrollSpeedKey = "auto_scroll_speed_key";
	public static final String AutoScrollSpeedDefault = "46";
	
	/* timeline_mute_key */
	public static final String TimelineMuteKey = "timeline_mute_key";
	/**
	 * The mute texts default to the empty string rather than null. Their getters therefore return
	 * "" before anything is stored, and this class stores and returns the text as is, without
	 * splitting or checking it.
	 */
	public static final String TimelineMuteDefault = "";
	
	/* mute_home_timelines_key */
	public static final String MuteHomeTimelineKey = "mute_home_timelines_key";
	public static final String MuteHomeTimelineDefault = "";
	
	/* mute_mention_timelines_key */
	public static final String MuteMentionTimelineKey = "mute_mention_timelines_key";
	public static final String MuteMentionTimelineDefault = "";
	
	/* mute_dm_timelines_key */
	public static final String MuteDMTimelineKey = "mute_dm_timelines_key";
	public static final String MuteDMTimelineDefault = "";
	
	/* mute_lists_timelines_key */
	public static final String MuteListsTimelineKey = "mute_lists_timelines_key";
	public static final String MuteListsTimelineDefault = "";
	
	/* mute_search_timelines_key */
	public static final String MuteSearchTimelineKey = "mute_search_timelines_key";
	public static final String MuteSearchTimelineDefault = "";
	
	/* user_mute_key */
	public static final String UserMuteKey = "user_mute_key";
	public static final String UserMuteDefault = "";
	
	/* mute_home_user_key */
	public static final String MuteHomeUserKey = "mute_home_user_key";
	public static final String MuteHomeUserDefault = "";
	
	/* mute_mention_user_key */
	public static final String MuteMentionUserKey = "mute_mention_user_key";
	public static final String MuteMentionUserDefault = "";
	
	/* mute_dm_user_key */
	public static final String MuteDMUserKey = "mute_dm_user_key";
	public static final String MuteDMUserDefault = "";
	
	/* mute_lists_user_key */
	public static final String MuteListsUserKey = "mute_lists_user_key";
	public static final String MuteListsUserDefault = "";
	
	/* mute_search_user_key */
	public static final String MuteSearchUserKey = "mute_search_user_key";
	public static final String MuteSearchUserDefault = "";
	
	/* client_mute_key */
	public static final String ClientMuteKey = "client_mute_key";
	public static final String ClientMuteDefault = "";
	
	/* mute_home_client_key */
	public static final String MuteHomeClientKey = "mute_home_client_key";
	public static final String MuteHomeClientDefault = "";
	
	/* mute_mention_client_key */
	public static final String MuteMentionClientKey = "mute_mention_client_key";
	public static final String MuteMentionClientDefault = "";
	
	/* mute_dm_client_key */
	public static final String MuteDMClientKey = "mute_dm_client_key";
	public static final String MuteDMClientDefault = "";
	
	/* mute_lists_client_key */
	public static final String MuteListsClientKey = "mute_lists_client_key";
	public static final String MuteListsClientDefault = "";
	
	/* mute_search_client_key */
	public static final String MuteSearchClientKey = "mute_search_client_key";
	public static final String MuteSearchClientDefault = "";
	
	/* tl_thumbnail_visible_key */
	public static final String ThumbnailVisibleKey = "tl_thumbnail_visible_key";
	/**
	 * Parsed by getThumbnailVisible into the int 0. Any other whole number written as text is
	 * passed through unchanged.
	 */
	public static final String ThumbnailVisibleDefault = "0";
	
	/* tl_map_thumbnail_visible_key */
	public static final String MapThumbnailVisibleKey = "tl_map_thumbnail_visible_key";
	public static final String MapThumbnailVisibleDefault = "0";
	
	/* tl_disp_new_line_key */
	public static final String DispNewLineKey = "tl_disp_new_line_key";
	public static final boolean DispNewLineDefault = false;
	
	/* tl_reload_cursor_location_key */
	public static final String ReloadCursorLocationKey = "tl_reload_cursor_location_key";
	public static final String ReloadCursorLocationDefault = "0";
	
	/* tl_sound_setting_key */
	public static final String SoundSettingKey = "tl_sound_setting_key";
	/**
	 * getSoundSetting parses this default to 0, which equals SoundSettingAll further down. An
	 * untouched install therefore reads as the "all" sound setting.
	 */
	public static final String SoundSettingDefault = "0";
	
	/* tl_disp_chk_contribute_key */
	public static final String PostTweetComfirmKey = "tl_disp_chk_contribute_key";
	public static final boolean PostTweetComfirmDefault = true;
	
	/* tl_timeline_element_name_key */
	public static final String TimelineElementNameKey = "tl_timeline_element_name_key";
	public static final boolean TimelineElementNameDefault = true;
	
	/* tl_timeline_element_style_key */
	public static final String TimelineElementStyleKey = "tl_timeline_element_style_key";
	public static final String TimelineElementStyleDefault = "0";
	
	/* tl_timeline_header_style_key */
	public static final String TimelineHeaderStyleKey = "tl_timeline_header_style_key";
	public static final String TimelineHeaderStyleDefault = "0";
	
	/* tl_rapid_scroll_name_key */
	public static final String RapidScrollKey = "tl_rapid_scroll_name_key";
	public static final boolean RapidScrollDefault = true;
	
	/* chk_reload_after_tweet_key */
	public static final String ReloadAfterTweetKey = "chk_reload_after_tweet_key";
	public static final boolean ReloadAfterTweetDefault = false;
	
	/* page_change_reload_key */
	public static final String ChangePageReloadKey = "page_change_reload_key";
	public static final boolean ChangePageReloadDefault = true;
	
	/* edit_font_size_key */
	public static final String EditFontSizeKey = "edit_font_size_key";
	public static final String EditFontSizeDefault = "15";
	
	/* contribute_image_size_key */
	public static final int ContributeImageSelectIndex = 4;
	public static final String ContributeImageSizeKey = "contribute_image_size_key";
	/**
	 * Kept as text and parsed by getContributeImageSize, so the default reads back as the int 1.
	 */
	public static final String ContributeImageSizeDefault = "1";
	
	/* contribute_image_length_key */
	public static final String ContributeImageLengthKey = "contribute_image_length_key";
	/**
	 * Parsed by getContributeImageLength into 640. The value is returned without any range check.
	 */
	public static final String ContributeImageLengthDefault = "640";
	
	/* chk_quote_reply_key */
	public static final String ChkQuoteReplyKey = "chk_quote_reply_key";
	public static final boolean ChkQuoteReplyDefault = true;
	
	/* chk_quote_reply_format_key */
	public static final String ChkQuoteReplyFormatKey = "chk_quote_reply_format_key";
	public static final String ChkQuoteReplyFormatDefault = "0";
	
	/* image_contribute_svc_key */
	public static final String PhotoProviderKey = "image_contribute_svc_key";
	/**
	 * getPhotoProvider turns this "0" into MediaProvider.YFROG. That is a different provider from
	 * the one its switch falls back to for unknown numbers.
	 */
	public static final String PhotoProviderDefault = "0";
	
	/* facebook_access_token_key */
	public static final String FacebookAccessTokenKey = "facebook_access_token_key";
	/**
	 * The null default makes getFacebookAccessToken return null until a token is stored. Callers
	 * must check for null here, unlike most string settings in this class, whose defaults are "".
	 */
	public static final String FacebookAccessTokenDefault = null;
	
	/* facebook_expires_in_key */
	public static final String FacebookExpiresInKey = "facebook_expires_in_key";
	/**
	 * Read and written as a long. The setter's long parameter picks the putLong overload, which
	 * matches the getLong read.
	 */
	public static final long FacebookExpiresInDefault = 0;
	
	/* facebook_name_key */
	public static final String FacebookNameKey = "facebook_name_key";
	/**
	 * Like the access token, the name reads as null until one is stored or after clearFacebookName
	 * removes it.
	 */
	public static final String FacebookNameDefault = null;
	
	/* facebook_user_id_key */
	public static final String FacebookUserIdKey = "facebook_user_id_key";
	/**
	 * Zero is what getFacebookUserId returns both before a value is stored and after
	 * clearFacebookUserId.
	 */
	public static final long FacebookUserIdDefault = 0;
	
	/* evernote_notebook_key */
	public static final String EvernoteNotebookKey = "evernote_notebook_key";
	public static final String EvernoteNotebookDefault = "";
	
	/* evernote_tag_key */
	public static final String EvernoteTagKey = "evernote_tag_key";
	public static final String EvernoteTagDefault = "";
	
	/* evernote_req_token */
	public static final String EvernoteReqTokenKey = "evernote_req_token";
	public static final String EvernoteReqTokenDefault = "";
	
	/* evernote_note_store */
	public static final String EvernoteNoteStoreKey = "evernote_note_store";
	public static final String EvernoteNoteStoreDefault = "";
	
	/* evernote_user_id */
	public static final String EvernoteUserIDKey = "evernote_user_id";
	public static final String EvernoteUserIDDefault = "";
	
	/* chk_clip_dialog_key */
	public static final String ChkClipDialogKey = "chk_clip_dialog_key";
	public static final boolean ChkClipDialogDefault = true;
	
	/* google_mail_key */
	public static final String GoogleMailKey = "google_mail_key";
	public static final String GoogleMailDefault = "";
	
	/* google_password_key */
	public static final String GooglePasswordKey = "google_password_key";
	public static final String GooglePasswordDefault = "";
	
	/* google_cookie_info_key */
	public static final String GoogleCookieInfoKey = "google_cookie_info_key";
	public static final String GoogleCookieInfoDefault = "";
	
	/* google_token_key */
	public static final String GoogleTokenKey = "google_token_key";
	public static final String GoogleTokenDefault = "";
	
	/* google_auth_key */
	public static final String GoogleAuthKey = "google_auth_key";
	public static final String GoogleAuthDefault = "";
	
	/* chk_widget_reload_key */
	public static final String WidgetReloadCheckKey = "chk_widget_reload_key";
	public static final boolean WidgetReloadCheckDefault = true;
	
	/* chk_notification_statusbar_key */
	public static final String ChkNotificationStatusbarKey = "chk_notification_statusbar_key";
	public static final boolean ChkNotificationStatusbarDefault = true;
	
	/* chk_location_key */
	public static final String ChkLocationKey = "chk_location_key";
	public static final boolean ChkLocationDefault = false;
	
	/* geo_tag_key */
	public static final String GeoTagKey = "geo_tag_key";
	public static final boolean GeoTagDefault = false;
	
	/* post_tweet_geo_tag_on_off_key */
	public static final String PostTweetGeoTagOnOffKey = "post_tweet_geo_tag_on_off_key";
	public static final boolean PostTweetGeoTagOnOffDefault = false;
	
	/* auto_load_tweet_interval_key */
	public static final String AutoLoadTweetIntervalKey = "auto_load_tweet_interval_key";
	public static final String AutoLoadTweetIntervalDefault = "0";
	
	/* auto_update_timelines_key1 */
	public static final String AutoUpdateTimelinesHomeKey = "auto_update_timelines_key1";
	public static final boolean AutoUpdateTimelinesHomeDefault = false;
	
	/* auto_update_timelines_key2 */
	public static final String AutoUpdateTimelinesMentionsKey = "auto_update_timelines_key2";
	public static final boolean AutoUpdateTimelinesMentionsDefault = false;
	
	/* auto_update_timelines_key3 */
	public static final String AutoUpdateTimelinesDMKey = "auto_update_timelines_key3";
	public static final boolean AutoUpdateTimelinesDMDefault = false;
	
	/* mobilizer_key */
	public static final String MobilizerKey = "mobilizer_key";
	public static final String MobilizerDefault = "";
	
	/* url_expand_key */
	public static final String URLExpandKey = "url_expand_key";
	public static final boolean URLExpandDefault = true;
	
	/* include_browser_key */
	public static final String IncludeBrowserKey = "include_browser_key";
	public static final boolean IncludeBrowserDefault = false;
	
	/* ssl_use_key */
	public static final String SslUseKey = "ssl_use_key";
	/**
	 * The stored text is still parsed by getSslUse, so it must stay a whole number even though the
	 * parsed value does not change the result.
	 */
	public static final String SslUseDefault = "1";
	
	/* billed_key */
	public static final String BilledKey = "billed_key";
	/**
	 * Only the text "1" makes getBilled return true, so this "0" reads as false.
	 */
	public static final String BilledDefault = "0";
	
	/* now_version_key */
	public static final String nowVersionKey = "now_version_key";
	/**
	 * Returned by getNowVersion as plain text without parsing, so any string can be stored.
	 */
	public static final String nowVersionDefault = "0";
	
	/* temp_camera_uri_key */
	public static final String TempCameraUriSchemeKey = "temp_camera_uri_scheme_key";
	public static final String TempCameraUriAuthorityKey = "temp_camera_uri_authority_key";
	public static final String TempCameraUriPathKey = "temp_camera_uri_path_key";
	public static final String TempCameraUriFragmentKey = "temp_camera_uri_fragment_key";
	/**
	 * This one empty-string default serves all four component keys. An empty path string is what
	 * getTempCameraUri treats as "no URIs stored".
	 */
	public static final String TempCameraUriDefault = "";
	
	/* fb_notify_key */
	public static final String fbNotifyKey = "fb_notify_key";
	public static final String fbNotifyDefault = "0";
	
	/* soicha_token */
	public static final String SoichaToken = "soicha_token";
	public static final String SoichaTokenDefault = "";
	
	/* soicha_charges */
	public static final String SoichaCharges = "soicha_charges";
	public static final String SoichaChargesDefault = "";
	
	/* soicha_functions update date */
	public static final String SoichaFuncUpdateDate = "soicha_func_update_date";
	/**
	 * Holds milliseconds since the epoch from Calendar.getTimeInMillis. The default 0 stands for
	 * "never stamped" in getSoichaFuncUpdateDate.
	 */
	public static final long SoichaFuncUpdateDateDefault = 0;
	
	/* soicha_functions */
	public static final String SoichaFuncFaceBook = "soicha_func_facebook";
	/**
	 * All function flags default to false, so each getter reports false until setSoichaFunc stores
	 * a value, and again after clearSoichaToken removes the key.
	 */
	public static final boolean SoichaFuncFaceBookDefault = false;
	
	public static final String SoichaFuncGmail = "soicha_func_gmail";
	public static final boolean SoichaFuncGmailDefault = false;
	
	public static final String SoichaFuncSync = "soicha_func_sync";
	public static final boolean SoichaFuncSyncDefault = false;
	
	public static final String SoichaFuncMixi = "soicha_func_mixi";
	public static final boolean SoichaFuncMixiDefault = false;
	
	public static final String SoichaFuncGoogleReader = "soicha_func_google_reader";
	public static final boolean SoichaFuncGoogleReaderDefault = false;
	
	/* Sound Setting Type */
	public final static int SoundSettingAll = 0;
	public final static int SoundSettingNew = 1;
	public final static int SoundSettingMentionDM = 2;			// メンション--DM音
	public final static int SoundSettingMute = 3;				// 消音

	/**
	 * Looks up the default SharedPreferences on every call instead of holding a reference. Every
	 * getter therefore sees writes made by any instance.
	 */
	private SharedPreferences getPreferences(){
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		return sp;
	}
	
	/**
	 * Each setter overload opens its own editor and calls commit. commit writes to storage before
	 * returning, so a call on the UI thread waits for the write.
	 */
	private void setPreferences(String key, String value){
	    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * The Java type of value chooses putBoolean here. Reading the key later with a different
	 * getter type, such as getString, throws ClassCastException.
	 */
	private void setPreferences(String key, boolean value){
	    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * putLong variant, used by the Facebook expiry and user id setters and by the function update
	 * timestamp. Those keys are all read back with getLong.
	 */
	private void setPreferences(String key, long value){
	    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * putInt variant. Its key must be read with getInt, because getLong or getString on an int
	 * entry throws ClassCastException.
	 */
	private void setPreferences(String key, int value){
	    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Removing a key, rather than storing its default, makes contains() false. Getters then fall
	 * back to their defaults, and the matching init method would write the default again.
	 */
	private void clearPreferences(String key){
	    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
		final SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * 内部に保持している共有データをすべて削除します。(shared_prefs 配下すべて)
	 * @param context アプリケーションコンテキスト
	 */
	public void allDeleteSharedPreferences(Context context) {
		ApplicationInfo applicationInfo;
		try {
			// Flags 0 ask only for the basic ApplicationInfo of this app's own package. If the
			// lookup throws NameNotFoundException, control jumps to the catch and no file is
			// touched.
			applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			// The path ends with a separator so that each child name from list() can be appended
			// directly when building the file to delete.
			final String preferenceDirPath = applicationInfo.dataDir + File.separator + "shared_prefs" + File.separator;
			final File preferenceDir = new File(preferenceDirPath);
			// ディレクトリ存在チェック
			if (!preferenceDir.exists() || !preferenceDir.isDirectory()) {
				// Returning here also skips the editor clear below. The cached preference values
				// are left untouched when there is no directory to empty.
				return;
			}
			// 含有ファイルを削除
			for (String child : preferenceDir.list()) {
				// Deletes every file in the directory, not only the default preference file. The
				// boolean result of delete is not checked, so a file that cannot be removed simply
				// stays.
				new File(preferenceDirPath + child).delete();
			}
			
			// Manager保持情報削除
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Soicha.self.getApplicationContext());
			final SharedPreferences.Editor editor = prefs.edit();
			// Deleting the files does not empty the SharedPreferences instance already held in
			// memory, which would keep returning the old values. clear followed by commit empties
			// that instance and writes the empty state.
			editor.clear();
			editor.commit();
			
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is only printed, and the method then returns normally with nothing
			// deleted.
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * preference設定：共通データ初期化
	 */
	public void initializePreferences(long userid){
		// Each init call writes its default only when its key is missing, so running this again
		// keeps values the user already chose. Every write is a separate commit, so the defaults
		// reach storage one key at a time.
		initLoadTweetSize(userid);
		initUpdateTimelinesHome(userid);
		initUpdateTimelinesMentions(userid);
		initUpdateTimelinesDM(userid);
		initTranslation(userid);
		initFontSize(userid);
		initIconSize(userid);
		initThumbnailSize(userid);
		initAutoScrollSpeed(userid);
		initThumbnailVisible(userid);
		initMapThumbnailVisible(userid);
		initDispNewLine(userid);
		initReloadCursorLocation(userid);
		initSoundSetting(userid);
		initTimelineElementStyle(userid);
		initTimelineElementName(userid);
		initTimelineHeaderStyle(userid);
		initPostTweetComfirm(userid);
		initEditFontSize(userid);
		initContributeImageSize(userid);
		initContributeImageLength(userid);
		initChkQuoteReply(userid);
		initChkQuoteReplyFormat(userid);
		initPhotoProvider(userid);
		initFacebookAccessToken(userid);
		initFacebookExpiresIn(userid);
		initFacebookName(userid);
		initFacebookUserId(userid);
		initEvernoteNotebook(userid);
		initEvernoteTag(userid);
		initEvernoteReqToken(userid);
		initEvernoteNoteStore(userid);
		initEvernoteUserID(userid);
		initGoogleMail(userid);
		initGooglePassword(userid);
		initGoogleCookieInfo(userid);
		initGoogleToken(userid);
		initChkClipDialog(userid);
		initWidgetReloadCheck(userid);
		initChkNotificationStatusbar(userid);
		initChkLocation(userid);
		initGeoTag(userid);
		initPostTweetGeoTagOnOff(userid);
		initAutoLoadTweetInterval(userid);
		initAutoUpdateTimelinesHome(userid);
		initAutoUpdateTimelinesMentions(userid);
		initAutoUpdateTimelinesDM(userid);
		initMobilizer(userid);
		initURLExpand(userid);
		initIncludeBrowser(userid);
		// The init methods from here to initFbNotify take no user id, and their getters likewise
		// read without one.
		initSslUse();
		// Unlike the other init calls, initTempCameraUri always empties the stored camera URIs.
		// Each run of initializePreferences therefore discards any URIs saved earlier.
		initTempCameraUri();
		initNowVersion();
		initFbNotify();
		initReloadAfterTweet(userid);
		initChangePageReload();
		iniRapidScroll();
		initTimelineMute(userid);
		initMuteHomeTimeline(userid);
		initMuteMentionTimeline(userid);
		initMuteDMTimeline(userid);
		initMuteListsTimeline(userid);
		initMuteSearchTimeline(userid);
		initUserMute(userid);
		initMuteHomeUser(userid);
		initMuteMentionUser(userid);
		initMuteDMUser(userid);
		initMuteListsUser(userid);
		initMuteSearchUser(userid);
		initClientMute(userid);
		initMuteHomeClient(userid);
		initMuteMentionClient(userid);
		initMuteDMClient(userid);
		initMuteListsClient(userid);
		initMuteSearchClient(userid);
	}
	
	/** read load_tweet_size_key */
	public int getLoadTweetSize(long userid) {
		// Parses the stored text on every call. The default gives 50, and a stored "100" gives
		// 100.
		int num = Integer.parseInt(getPreferences().getString(LoadTweetSizeKey,LoadTweetSizeDefault));
		return num;
	}
	
	public void setLoadTweetSize(long userid, String value) {
		setPreferences(LoadTweetSizeKey,value);
	}

	public void initLoadTweetSize(long userid) {
		SharedPreferences prefs = getPreferences();
		// The check is on presence, not value. A stored value, even one equal to the default, is
		// never overwritten here.
		if(!prefs.contains(LoadTweetSizeKey)){
			setLoadTweetSize(userid, LoadTweetSizeDefault);
		}
	}
	
	/** update_timelines_key1 */
	public boolean getUpdateTimelinesHome(long userid) {
		// Before and after initUpdateTimelinesHome the result is the same, false, because
		// getBoolean falls back to the same default the init would store.
		boolean ret = getPreferences().getBoolean(UpdateTimelinesHomeKey,UpdateTimelinesHomeDefault);
		return ret;
	}

	public void setUpdateTimelinesHome(long userid, boolean value) {
		setPreferences(UpdateTimelinesHomeKey,value);
	}

	public void initUpdateTimelinesHome(long userid) {
		// The same presence check as the other init methods, written without a local variable.
		if(!getPreferences().contains(UpdateTimelinesHomeKey)){
			setUpdateTimelinesHome(userid, UpdateTimelinesHomeDefault);
		}
	}
	
	/** update_timelines_key2 */
	public boolean getUpdateTimelinesMentions(long userid) {
		// Returns true by default, so mentions are included until a false is stored.
		boolean ret = getPreferences().getBoolean(UpdateTimelinesMentionsKey, UpdateTimelinesMentionsDefault);
		return ret; 
	}
	
	public void setUpdateTimelinesMentions(long userid, boolean value) {
		setPreferences(UpdateTimelinesMentionsKey,value);
	}

	public void initUpdateTimelinesMentions(long userid) {
		if(!getPreferences().contains(UpdateTimelinesMentionsKey)){
			setUpdateTimelinesMentions(userid, UpdateTimelinesMentionsDefault);
		}
	}
	
	/** update_timelines_key3 */
	public boolean getUpdateTimelinesDM(long userid) {
		// Like the mentions flag, this defaults to true.
		boolean ret = getPreferences().getBoolean(UpdateTimelinesDMKey, UpdateTimelinesDMDefault);
		return ret;
	}
	
	public void setUpdateTimelinesDM(long userid, boolean value) {
		setPreferences(UpdateTimelinesDMKey,value);
	}

	public void initUpdateTimelinesDM(long userid) {
		if(!getPreferences().contains(UpdateTimelinesDMKey)){
			setUpdateTimelinesDM(userid, UpdateTimelinesDMDefault);
		}
	}
	
	/** translation_key */
	public boolean getTranslation(long userid) {
		// Reads as false until setTranslation stores true.
		boolean ret = getPreferences().getBoolean(TranslationKey, TranslationDefault);
		return ret;
	}
	
	public void setTranslation(long userid, boolean checked) {
		setPreferences(TranslationKey,checked);
	}
	
	public void initTranslation(long userid) {
		if(!getPreferences().contains(TranslationKey)){
			setTranslation(userid, TranslationDefault);
		}
	}
	
	/** tl_font_size_key */
	public float getFontSize(long userid) {
		// Float.valueOf yields a boxed Float, which is unboxed on return. A non-numeric stored
		// string throws NumberFormatException.
		float fontSize = Float.valueOf(getPreferences().getString(FontSizeKey, FontSizeDefault));
		return fontSize;
	}
	
	public void setFontSize(long userid, String value) {
		setPreferences(FontSizeKey,value);
	}
	
	public void initFontSize(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(FontSizeKey)){
			setFontSize(userid, FontSizeDefault);
		}
	}
	
	/** tl_icon_size_key */
	public int getIconSize(long userid) {
		// The default text "0" parses to 0. The number is returned as is, without mapping to a
		// pixel size.
		int iconSize = Integer.parseInt(getPreferences().getString(IconSizeKey,IconSizeDefault));
		return iconSize;
	}
	
	public void setIconSize(long userid, String value) {
		setPreferences(IconSizeKey,value);
	}
	
	public void initIconSize(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(IconSizeKey)){
			setIconSize(userid, IconSizeDefault);
		}
	}
	
	/** tl_thumbnail_size_key */
	public int getThumbnailSize(long userid) {
		// Default "128" parses to 128. Any whole number stored as text is accepted, including zero
		// or a negative value.
		int size = Integer.parseInt(getPreferences().getString(ThumbnailSizeKey,ThumbnailSizeDefault));
		return size;
	}
	
	public void setThumbnailSize(long userid, String value) {
		setPreferences(ThumbnailSizeKey,value);
	}

	public void initThumbnailSize(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ThumbnailSizeKey)){
			setThumbnailSize(userid, ThumbnailSizeDefault);
		}
	}
	
	/** auto_scroll_speed_key */
	public int getAutoScrollSpeed(long userid) {
		// Default "46" parses to 46. The value is not clamped to any range.
		int speed = Integer.parseInt(getPreferences().getString(AutoScrollSpeedKey,AutoScrollSpeedDefault));
		return speed;
	}
	
	public void setAutoScrollSpeed(long userid, String value) {
		setPreferences(AutoScrollSpeedKey,value);
	}

	public void initAutoScrollSpeed(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(AutoScrollSpeedKey)){
			setAutoScrollSpeed(userid, AutoScrollSpeedDefault);
		}
	}
	
	/** timeline_mute_key */
	public String getTimelineMute(long userid) {
		// Returns the raw stored text, "" when unset, without splitting it into separate entries.
		String mute = getPreferences().getString(TimelineMuteKey, TimelineMuteDefault);
		return mute;
	}
	
	public void setTimelineMute(long userid, String value) {
		setPreferences(TimelineMuteKey,value);
	}

	public void initTimelineMute(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(TimelineMuteKey)){
			setTimelineMute(userid, TimelineMuteDefault);
		}
	}
	
	/** mute_home_timelines_key */
	public String getMuteHomeTimeline(long userid) {
		// Each timeline mute setting has its own key, so the value for the home timeline is
		// independent of the mentions, DM, lists and search values below.
		String mute = getPreferences().getString(MuteHomeTimelineKey, MuteHomeTimelineDefault);
		return mute;
	}
	
	public void setMuteHomeTimeline(long userid, String value) {
		setPreferences(MuteHomeTimelineKey,value);
	}

	public void initMuteHomeTimeline(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteHomeTimelineKey)){
			setMuteHomeTimeline(userid, MuteHomeTimelineDefault);
		}
	}
	
	/** mute_mention_timelines_key */
	public String getMuteMentionTimeline(long userid) {
		String mute = getPreferences().getString(MuteMentionTimelineKey, MuteMentionTimelineDefault);
		return mute;
	}
	
	public void setMuteMentionTimeline(long userid, String value) {
		setPreferences(MuteMentionTimelineKey,value);
	}

	public void initMuteMentionTimeline(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteMentionTimelineKey)){
			setMuteMentionTimeline(userid, MuteMentionTimelineDefault);
		}
	}
	
	/** mute_dm_timelines_key */
	public String getMuteDMTimeline(long userid) {
		String mute = getPreferences().getString(MuteDMTimelineKey, MuteDMTimelineDefault);
		return mute;
	}
	
	public void setMuteDMTimeline(long userid, String value) {
		setPreferences(MuteDMTimelineKey,value);
	}

	public void initMuteDMTimeline(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteDMTimelineKey)){
			setMuteDMTimeline(userid, MuteDMTimelineDefault);
		}
	}
	
	/** mute_lists_timelines_key */
	public String getMuteListsTimeline(long userid) {
		String mute = getPreferences().getString(MuteListsTimelineKey, MuteListsTimelineDefault);
		return mute;
	}
	
	public void setMuteListsTimeline(long userid, String value) {
		setPreferences(MuteListsTimelineKey,value);
	}

	public void initMuteListsTimeline(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteListsTimelineKey)){
			setMuteListsTimeline(userid, MuteListsTimelineDefault);
		}
	}
	
	/** mute_search_timelines_key */
	public String getMuteSearchTimeline(long userid) {
		String mute = getPreferences().getString(MuteSearchTimelineKey, MuteSearchTimelineDefault);
		return mute;
	}
	
	public void setMuteSearchTimeline(long userid, String value) {
		setPreferences(MuteSearchTimelineKey,value);
	}

	public void initMuteSearchTimeline(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteSearchTimelineKey)){
			setMuteSearchTimeline(userid, MuteSearchTimelineDefault);
		}
	}
	
	/** user_mute_key */
	public String getUserMute(long userid) {
		// User mute texts follow the same pattern: stored verbatim, "" by default.
		String mute = getPreferences().getString(UserMuteKey, UserMuteDefault);
		return mute;
	}
	
	public void setUserMute(long userid, String value) {
		setPreferences(UserMuteKey,value);
	}

	public void initUserMute(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(UserMuteKey)){
			setUserMute(userid, UserMuteDefault);
		}
	}
	
	/** mute_home_user_key */
	public String getMuteHomeUser(long userid) {
		String mute = getPreferences().getString(MuteHomeUserKey, MuteHomeUserDefault);
		return mute;
	}
	
	public void setMuteHomeUser(long userid, String value) {
		setPreferences(MuteHomeUserKey,value);
	}

	public void initMuteHomeUser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteHomeUserKey)){
			setMuteHomeUser(userid, MuteHomeUserDefault);
		}
	}
	
	/** mute_mention_user_key */
	public String getMuteMentionUser(long userid) {
		String mute = getPreferences().getString(MuteMentionUserKey, MuteMentionUserDefault);
		return mute;
	}
	
	public void setMuteMentionUser(long userid, String value) {
		setPreferences(MuteMentionUserKey, value);
	}

	public void initMuteMentionUser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteMentionUserKey)){
			setMuteMentionUser(userid, MuteMentionUserDefault);
		}
	}
	
	/** mute_dm_user_key */
	public String getMuteDMUser(long userid) {
		String mute = getPreferences().getString(MuteDMUserKey, MuteDMUserDefault);
		return mute;
	}
	
	public void setMuteDMUser(long userid, String value) {
		setPreferences(MuteDMUserKey, value);
	}

	public void initMuteDMUser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteDMUserKey)){
			setMuteDMUser(userid, MuteDMUserDefault);
		}
	}
	
	/** mute_lists_user_key */
	public String getMuteListsUser(long userid) {
		String mute = getPreferences().getString(MuteListsUserKey, MuteListsUserDefault);
		return mute;
	}
	
	public void setMuteListsUser(long userid, String value) {
		setPreferences(MuteListsUserKey, value);
	}

	public void initMuteListsUser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteListsUserKey)){
			setMuteListsUser(userid, MuteListsUserDefault);
		}
	}
	
	/** mute_search_user_key */
	public String getMuteSearchUser(long userid) {
		String mute = getPreferences().getString(MuteSearchUserKey, MuteSearchUserDefault);
		return mute;
	}
	
	public void setMuteSearchUser(long userid, String value) {
		setPreferences(MuteSearchUserKey, value);
	}

	public void initMuteSearchUser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteSearchUserKey)){
			setMuteSearchUser(userid, MuteSearchUserDefault);
		}
	}
	
	/** client_mute_key */
	public String getClientMute(long userid) {
		// Client mute texts follow the same pattern as the timeline and user mute texts above.
		String mute = getPreferences().getString(ClientMuteKey, ClientMuteDefault);
		return mute;
	}
	
	public void setClientMute(long userid, String value) {
		setPreferences(ClientMuteKey,value);
	}

	public void initClientMute(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ClientMuteKey)){
			setClientMute(userid, ClientMuteDefault);
		}
	}
	
	/** mute_home_client_key */
	public String getMuteHomeClient(long userid) {
		String mute = getPreferences().getString(MuteHomeClientKey, MuteHomeClientDefault);
		return mute;
	}
	
	public void setMuteHomeClient(long userid, String value) {
		setPreferences(MuteHomeClientKey, value);
	}

	public void initMuteHomeClient(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteHomeClientKey)){
			setMuteHomeClient(userid, MuteHomeClientDefault);
		}
	}
	
	/** mute_mention_client_key */
	public String getMuteMentionClient(long userid) {
		String mute = getPreferences().getString(MuteMentionClientKey, MuteMentionClientDefault);
		return mute;
	}
	
	public void setMuteMentionClient(long userid, String value) {
		setPreferences(MuteMentionClientKey, value);
	}

	public void initMuteMentionClient(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteMentionClientKey)){
			setMuteMentionClient(userid, MuteMentionClientDefault);
		}
	}
	
	/** mute_dm_client_key */
	public String getMuteDMClient(long userid) {
		String mute = getPreferences().getString(MuteDMClientKey, MuteDMClientDefault);
		return mute;
	}
	
	public void setMuteDMClient(long userid, String value) {
		setPreferences(MuteDMClientKey, value);
	}

	public void initMuteDMClient(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteDMClientKey)){
			setMuteDMClient(userid, MuteDMClientDefault);
		}
	}
	
	/** mute_lists_client_key */
	public String getMuteListsClient(long userid) {
		String mute = getPreferences().getString(MuteListsClientKey, MuteListsClientDefault);
		return mute;
	}
	
	public void setMuteListsClient(long userid, String value) {
		setPreferences(MuteListsClientKey, value);
	}

	public void initMuteListsClient(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteListsClientKey)){
			setMuteListsClient(userid, MuteListsClientDefault);
		}
	}
	
	/** mute_search_client_key */
	public String getMuteSearchClient(long userid) {
		String mute = getPreferences().getString(MuteSearchClientKey, MuteSearchClientDefault);
		return mute;
	}
	
	public void setMuteSearchClient(long userid, String value) {
		setPreferences(MuteSearchClientKey, value);
	}

	public void initMuteSearchClient(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MuteSearchClientKey)){
			setMuteSearchClient(userid, MuteSearchClientDefault);
		}
	}
	
	/** tl_thumbnail_visible_key */
	public int getThumbnailVisible(long userid) {
		// Parses the stored visibility text. The default gives 0, and a non-numeric value throws
		// NumberFormatException.
		int visible = Integer.parseInt(getPreferences().getString(ThumbnailVisibleKey,ThumbnailVisibleDefault));
		return visible;
	}

	public void setThumbnailVisible(long userid, String value) {
		setPreferences(ThumbnailVisibleKey,value);
	}

	public void initThumbnailVisible(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ThumbnailVisibleKey)){
			setThumbnailVisible(userid, ThumbnailVisibleDefault);
		}
	}
	
	/** tl_map_thumbnail_visible_key */
	public int getMapThumbnailVisible(long userid) {
		// Same parsing as getThumbnailVisible, but on its own key, so the two visibility settings
		// change independently.
		int visible = Integer.parseInt(getPreferences().getString(MapThumbnailVisibleKey,MapThumbnailVisibleDefault));
		return visible;
	}

	public void setMapThumbnailVisible(long userid, String value) {
		setPreferences(MapThumbnailVisibleKey,value);
	}

	public void initMapThumbnailVisible(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MapThumbnailVisibleKey)){
			setMapThumbnailVisible(userid, MapThumbnailVisibleDefault);
		}
	}
	
	/** tl_disp_new_line_key */
	public boolean getDispNewLine(long userid) {
		// Defaults to false until setDispNewLine stores true.
		boolean ret = getPreferences().getBoolean(DispNewLineKey,DispNewLineDefault);
		return ret;
	}
	public void setDispNewLine(long userid, boolean value) {
		setPreferences(DispNewLineKey,value);
	}
	public void initDispNewLine(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(DispNewLineKey)){
			setDispNewLine(userid, DispNewLineDefault);
		}
	}
	
	/** tl_rapid_scroll_name_key */
	public boolean getRapidScroll() {
		// Unlike most getters, this takes no user id. It defaults to true.
		boolean ret = getPreferences().getBoolean(RapidScrollKey,RapidScrollDefault);
		return ret;
	}
	
	public void setRapidScroll(boolean value) {
		setPreferences(RapidScrollKey,value);
	}
	
	/**
	 * initializePreferences calls this without arguments. Like the other init methods, it writes
	 * the default only when the key is absent.
	 */
	public void iniRapidScroll() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(RapidScrollKey)){
			setRapidScroll(RapidScrollDefault);
		}
	}
	
	/** tl_reload_cursor_location_key */
	public Integer getReloadCursorLocation(long userid) {
		// Integer.parseInt returns an int, which is boxed into the Integer return value. The
		// default text "0" gives 0.
		String location = getPreferences().getString(ReloadCursorLocationKey, ReloadCursorLocationDefault);
		return Integer.parseInt(location);
	}
	
	public void setReloadCursorLocation(long userid, String value) {
		setPreferences(ReloadCursorLocationKey,value);
	}
	
	public void initReloadCursorLocation(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ReloadCursorLocationKey)){
			setReloadCursorLocation(userid, ReloadCursorLocationDefault);
		}
	}
	
	/** tl_sound_setting_key */
	public Integer getSoundSetting(long userid) {
		String setting = getPreferences().getString(SoundSettingKey, SoundSettingDefault);
		// Compare the result with the SoundSetting constants of this class. For example, a stored
		// "3" gives SoundSettingMute.
		return Integer.parseInt(setting);
	}
	
	public void setSoundSetting(long userid, String value) {
		setPreferences(SoundSettingKey,value);
	}
	public void initSoundSetting(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(SoundSettingKey)){
			setSoundSetting(userid, SoundSettingDefault);
		}
	}
	
	/** tl_timeline_element_style_key */
	public Integer getTimelineElementStyle() {
		// This overload and the one taking a user id read the same key with the same default, so
		// they always return the same number.
		String style = getPreferences().getString(TimelineElementStyleKey, TimelineElementStyleDefault);
		return Integer.parseInt(style);
	}
	
	public Integer getTimelineElementStyle(long userid) {
		String style = getPreferences().getString(TimelineElementStyleKey, TimelineElementStyleDefault);
		return Integer.parseInt(style);
	}
	
	public void setTimelineElementStyle(long userid, String value) {
		setPreferences(TimelineElementStyleKey,value);
	}
	
	public void initTimelineElementStyle(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(TimelineElementStyleKey)){
			setTimelineElementStyle(userid, TimelineElementStyleDefault);
		}
	}
	
	/** tl_timeline_element_name_key */
	public boolean getTimelineElementName(long userid) {
		boolean ret = getPreferences().getBoolean(TimelineElementNameKey,TimelineElementNameDefault);
		return ret;
	}
	public void setTimelineElementName(long userid, boolean value) {
		setPreferences(TimelineElementNameKey,value);
	}
	public void initTimelineElementName(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(TimelineElementNameKey)){
			setTimelineElementName(userid, TimelineElementNameDefault);
		}
	}
	
	/** tl_timeline_header_style_key */
	public Integer getTimelineHeaderStyle() {
		// Both header style overloads read one key, just as the element style overloads do.
		String style = getPreferences().getString(TimelineHeaderStyleKey, TimelineHeaderStyleDefault);
		return Integer.parseInt(style);
	}
	
	public Integer getTimelineHeaderStyle(long userid) {
		String style = getPreferences().getString(TimelineHeaderStyleKey, TimelineHeaderStyleDefault);
		return Integer.parseInt(style);
	}
	
	public void setTimelineHeaderStyle(long userid, String value) {
		setPreferences(TimelineHeaderStyleKey,value);
	}
	
	public void initTimelineHeaderStyle(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(TimelineHeaderStyleKey)){
			setTimelineHeaderStyle(userid, TimelineHeaderStyleDefault);
		}
	}
	
	/** tl_disp_chk_contribute_key */
	public boolean getPostTweetComfirm(long userid) {
		// Defaults to true until setPostTweetComfirm stores false.
		boolean comfirm = getPreferences().getBoolean(PostTweetComfirmKey, PostTweetComfirmDefault);
		return comfirm;
	}
	
	public void setPostTweetComfirm(long userid, boolean value) {
		setPreferences(PostTweetComfirmKey,value);
	}
	
	public void initPostTweetComfirm(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(PostTweetComfirmKey)){
			setPostTweetComfirm(userid, PostTweetComfirmDefault);
		}
	}
	
	/** chk_reload_after_tweet_key */
	public boolean getReloadAfterTweet(long userid) {
		// Defaults to false.
		boolean reload = getPreferences().getBoolean(ReloadAfterTweetKey, ReloadAfterTweetDefault);
		return reload;
	}
	
	public void setReloadAfterTweet(long userid, boolean value) {
		setPreferences(ReloadAfterTweetKey,value);
	}

	public void initReloadAfterTweet(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ReloadAfterTweetKey)){
			setReloadAfterTweet(userid, ReloadAfterTweetDefault);
		}
	}
	
	/** page_change_reload_key */
	public boolean getChangePageReload() {
		// Takes no user id. It defaults to true, and initChangePageReload writes that default when
		// the key is absent.
		boolean reload = getPreferences().getBoolean(ChangePageReloadKey, ChangePageReloadDefault);
		return reload;
	}
	
	public void setChangePageReload(boolean value) {
		setPreferences(ChangePageReloadKey,value);
	}
	
	public void initChangePageReload() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChangePageReloadKey)){
			setChangePageReload(ChangePageReloadDefault);
		}
	}
	
	/** edit_font_size_key */
	public int getEditFontSize(long userid) {
		String size = getPreferences().getString(EditFontSizeKey, EditFontSizeDefault);
		// Uses Integer.parseInt, unlike getFontSize, so a decimal text such as "15.5" throws
		// NumberFormatException here. The default gives 15.
		return Integer.parseInt(size);
	}
	
	public void setEditFontSize(long userid, String value) {
		setPreferences(EditFontSizeKey,value);
	}
	
	public void initEditFontSize(long userid) {
		if(!getPreferences().contains(EditFontSizeKey)){
			setEditFontSize(userid, EditFontSizeDefault);
		}
	}
	
	/** contribute_image_size_key */
	public int getContributeImageSize(long userid) {
		String size = getPreferences().getString(ContributeImageSizeKey, ContributeImageSizeDefault);
		// The default "1" parses to 1.
		return Integer.parseInt(size);
	}
	
	public void setContributeImageSize(long userid, String value) {
		setPreferences(ContributeImageSizeKey,value);
	}

	public void initContributeImageSize(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ContributeImageSizeKey)){
			setContributeImageSize(userid, ContributeImageSizeDefault);
		}
	}
	
	/** contribute_image_length_key */
	public int getContributeImageLength(long userid) {
		String length = getPreferences().getString(ContributeImageLengthKey, ContributeImageLengthDefault);
		// The default "640" parses to 640.
		return Integer.parseInt(length);
	}
	
	public void setContributeImageLength(long userid, String value) {
		setPreferences(ContributeImageLengthKey,value);
	}

	public void initContributeImageLength(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ContributeImageLengthKey)){
			setContributeImageLength(userid, ContributeImageLengthDefault);
		}
	}
	
	/** chk_quote_reply_key */
	public boolean getChkQuoteReply(long userid) {
		// Defaults to true.
		boolean reply = getPreferences().getBoolean(ChkQuoteReplyKey, ChkQuoteReplyDefault);
		return reply;
	}
	
	public void setChkQuoteReply(long userid, boolean value) {
		setPreferences(ChkQuoteReplyKey,value);
	}

	public void initChkQuoteReply(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChkQuoteReplyKey)){
			setChkQuoteReply(userid, ChkQuoteReplyDefault);
		}
	}
	
	/** chk_quote_reply_format_key */
	public int getChkQuoteReplyFormat(long userid) {
		String format = getPreferences().getString(ChkQuoteReplyFormatKey, ChkQuoteReplyFormatDefault);
		// The default "0" parses to 0. The number is returned as is to the caller.
		return Integer.parseInt(format);
	}
	
	public void setChkQuoteReplyFormat(long userid, String value) {
		setPreferences(ChkQuoteReplyFormatKey,value);
	}

	public void initChkQuoteReplyFormat(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChkQuoteReplyFormatKey)){
			setChkQuoteReplyFormat(userid, ChkQuoteReplyFormatDefault);
		}
	}
	
	/** image_contribute_svc_key */
	public MediaProvider getPhotoProvider(long userid) {
		String provider = getPreferences().getString(PhotoProviderKey, PhotoProviderDefault);
		// A non-numeric stored text throws NumberFormatException here, before the switch runs.
		int provider_int = Integer.parseInt(provider);
		
		MediaProvider ret;
		// Each listed number picks one provider. For example, "2" gives TWIPPLE and "3" gives
		// TWITTER, while any other number, such as "7" or "-1", falls to TWITPIC. The stored
		// default "0" maps to YFROG instead.
		switch(provider_int) {
			case 0:
				ret = MediaProvider.YFROG;
				break;
			case 1:
				ret = MediaProvider.TWITPIC;
				break;
			case 2:
				ret =  MediaProvider.TWIPPLE;
				break;
			case 3:
				ret =  MediaProvider.TWITTER;
				break;
			default:
				ret =  MediaProvider.TWITPIC;
				break;
		}
		return ret;
	}
	
	public void setPhotoProvider(long userid, String value) {
		setPreferences(PhotoProviderKey,value);
	}

	public void initPhotoProvider(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(PhotoProviderKey)){
			setPhotoProvider(userid, PhotoProviderDefault);
		}
	}
	
	/** facebook_access_token_key */
	public String getFacebookAccessToken(long userid) {
		SharedPreferences prefs = getPreferences();
		// Uses a null default, so the result is null when no token has been stored or after
		// clearFacebookAccessToken.
		String token = prefs.getString(FacebookAccessTokenKey, FacebookAccessTokenDefault);
		return token;
	}
	
	public void setFacebookAccessToken(long userid, String value) {
		setPreferences(FacebookAccessTokenKey,value);
	}

	public void initFacebookAccessToken(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(FacebookAccessTokenKey)){
			// The value written here is the null default.
			setFacebookAccessToken(userid, FacebookAccessTokenDefault);
		}
	}
	
	public void clearFacebookAccessToken(long userid) {
		// Removes the key outright. The getter then returns null, and contains() is false for the
		// next init.
		clearPreferences(FacebookAccessTokenKey);
	}
	
	/** facebook _expires_in_key */
	public long getFacebookExpiresIn(long userid) {
		// Returns 0 when nothing is stored.
		long expiresIn = getPreferences().getLong(FacebookExpiresInKey, FacebookExpiresInDefault);
		return expiresIn;
	}
	
	public void setFacebookExpiresIn(long userid, long value) {
		setPreferences(FacebookExpiresInKey,value);
	}

	public void initFacebookExpiresIn(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(FacebookExpiresInKey)){
			setFacebookExpiresIn(userid, FacebookExpiresInDefault);
		}
	}
	
	public void clearFacebookExpiresIn(long userid) {
		// After removal the getter falls back to 0, the same as on a fresh install.
		clearPreferences(FacebookExpiresInKey);
	}
	
	/** facebook username_key */
	public String getFacebookName(long userid) {
		SharedPreferences prefs = getPreferences();
		String name = prefs.getString(FacebookNameKey, FacebookNameDefault);
		return name;
	}
	
	public void setFacebookName(long userid, String value) {
		setPreferences(FacebookNameKey,value);
	}

	public void initFacebookName(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(FacebookNameKey)){
			setFacebookName(userid, FacebookNameDefault);
		}
	}
	
	public void clearFacebookName(long userid) {
		// After removal getFacebookName returns null again.
		clearPreferences(FacebookNameKey);
	}
	
	/** facebook userid_key */
	public long getFacebookUserId(long userid) {
		// Returns 0 when unset or after clearFacebookUserId.
		long userId = getPreferences().getLong(FacebookUserIdKey, FacebookUserIdDefault);
		return userId;
	}
	
	public void setFacebookUserId(long userid, long value) {
		setPreferences(FacebookUserIdKey,value);
	}

	public void initFacebookUserId(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(FacebookUserIdKey)){
			setFacebookUserId(userid, FacebookUserIdDefault);
		}
	}
	
	public void clearFacebookUserId(long userid) {
		clearPreferences(FacebookUserIdKey);
	}
	
	/** evernote_notebook_key */
	public String getEvernoteNotebook(long userid) {
		// Returns "" until a notebook name is stored.
		String notebook = getPreferences().getString(EvernoteNotebookKey, EvernoteNotebookDefault);
		return notebook;
	}
	
	public void setEvernoteNotebook(long userid, String value) {
		setPreferences(EvernoteNotebookKey,value);
	}
	
	public void initEvernoteNotebook(long userid) {
		if(!getPreferences().contains(EvernoteNotebookKey)){
			setEvernoteNotebook(userid, EvernoteNotebookDefault);
		}
	}
	
	/** evernote_tag_key */
	public String getEvernoteTag(long userid) {
		String tag = getPreferences().getString(EvernoteTagKey, EvernoteTagDefault);
		return tag;
	}
	
	public void setEvernoteTag(long userid, String value) {
		setPreferences(EvernoteTagKey,value);
	}
	
	public void initEvernoteTag(long userid) {
		if(!getPreferences().contains(EvernoteTagKey)){
			setEvernoteTag(userid, EvernoteTagDefault);
		}
	}
	
	/** evernote_req_token */
	public String getEvernoteReqToken(long userid) {
		// Returns "" when unset. The value is stored and returned as plain text.
		String token = getPreferences().getString(EvernoteReqTokenKey, EvernoteReqTokenDefault);
		return token;
	}
	
	public void setEvernoteReqToken(long userid, String value) {
		setPreferences(EvernoteReqTokenKey,value);
	}
	
	public void initEvernoteReqToken(long userid) {
		if(!getPreferences().contains(EvernoteReqTokenKey)){
			setEvernoteReqToken(userid, EvernoteReqTokenDefault);
		}
	}
	
	/** evernote_note_store */
	public String getEvernoteNoteStore(long userid) {
		String noteStore = getPreferences().getString(EvernoteNoteStoreKey, EvernoteNoteStoreDefault);
		return noteStore;
	}
	
	public void setEvernoteNoteStore(long userid, String value) {
		setPreferences(EvernoteNoteStoreKey,value);
	}
	
	public void initEvernoteNoteStore(long userid) {
		if(!getPreferences().contains(EvernoteNoteStoreKey)){
			setEvernoteNoteStore(userid, EvernoteNoteStoreDefault);
		}
	}
	
	/** evernote_user_id */
	public String getEvernoteUserID(long userid) {
		String noteStore = getPreferences().getString(EvernoteUserIDKey, EvernoteUserIDDefault);
		return noteStore;
	}
	
	public void setEvernoteUserID(long userid, String value) {
		setPreferences(EvernoteUserIDKey,value);
	}
	
	public void initEvernoteUserID(long userid) {
		if(!getPreferences().contains(EvernoteUserIDKey)){
			setEvernoteUserID(userid, EvernoteUserIDDefault);
		}
	}
	
	/** chk_clip_dialog_key */
	public boolean getChkClipDialog(long userid) {
		// Defaults to true.
		boolean dialog = getPreferences().getBoolean(ChkClipDialogKey, ChkClipDialogDefault);
		return dialog;
	}
	
	public void setChkClipDialog(long userid, boolean value) {
		setPreferences(ChkClipDialogKey,value);
	}

	public void initChkClipDialog(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChkClipDialogKey)){
			setChkClipDialog(userid, ChkClipDialogDefault);
		}
	}
	
	/** google mail */
	public String getGoogleMail(long userid) {
		// Returns "" until a value is stored.
		String mailAddress = getPreferences().getString(GoogleMailKey, GoogleMailDefault);
		return mailAddress;
	}
	
	public void setGoogleMail(long userid, String value) {
		setPreferences(GoogleMailKey,value);
	}
	
	public void initGoogleMail(long userid) {
		if(!getPreferences().contains(GoogleMailKey)){
			setGoogleMail(userid, GoogleMailDefault);
		}
	}	
	
	/** google password */
	public String getGooglePassword(long userid) {
		String password = getPreferences().getString(GooglePasswordKey, GooglePasswordDefault);
		return password;
	}
	
	public void setGooglePassword(long userid, String value) {
		setPreferences(GooglePasswordKey,value);
	}
	
	public void initGooglePassword(long userid) {
		if(!getPreferences().contains(GooglePasswordKey)){
			setGooglePassword(userid, GooglePasswordDefault);
		}
	}
	
	/** google cookie info */
	public String getGoogleCookieInfo(long userid) {
		String cookieInfo = getPreferences().getString(GoogleCookieInfoKey, GoogleCookieInfoDefault);
		return cookieInfo;
	}
	
	public void setGoogleCookieInfo(long userid, String value) {
		setPreferences(GoogleCookieInfoKey,value);
	}
	
	public void initGoogleCookieInfo(long userid) {
		if(!getPreferences().contains(GoogleCookieInfoKey)){
			setGoogleCookieInfo(userid, GoogleCookieInfoDefault);
		}
	}
	
	/** google token */
	public String getGoogleToken(long userid) {
		// Returns "" when unset, like the other Google strings.
		String googleToken = getPreferences().getString(GoogleTokenKey, GoogleTokenDefault);
		return googleToken;
	}
	
	public void setGoogleToken(long userid, String value) {
		setPreferences(GoogleTokenKey,value);
	}
	
	public void initGoogleToken(long userid) {
		if(!getPreferences().contains(GoogleTokenKey)){
			setGoogleToken(userid, GoogleTokenDefault);
		}
	}
	
	/** google auth */
	public String getGoogleAuth(long userid) {
		String googleAuth = getPreferences().getString(GoogleAuthKey, GoogleAuthDefault);
		return googleAuth;
	}
	
	public void setGoogleAuth(long userid, String value) {
		setPreferences(GoogleAuthKey,value);
	}
	
	/**
	 * Writes the "" default only when the key is absent.
	 */
	public void initGoogleAuth(long userid) {
		if(!getPreferences().contains(GoogleAuthKey)){
			setGoogleAuth(userid, GoogleAuthDefault);
		}
	}
	
	/** chk_widget_reload_key */
	public boolean getWidgetReloadCheck(long userid) {
		// Defaults to true.
		boolean check = getPreferences().getBoolean(WidgetReloadCheckKey, WidgetReloadCheckDefault);
		return check;
	}
	
	public void setWidgetReloadCheck(long userid, boolean value) {
		setPreferences(WidgetReloadCheckKey,value);
	}

	public void initWidgetReloadCheck(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(WidgetReloadCheckKey)){
			setWidgetReloadCheck(userid, WidgetReloadCheckDefault);
		}
	}
	
	/** chk_notification_statusbar_key */
	public boolean getChkNotificationStatusbar(long userid) {
		// Defaults to true.
		boolean check = getPreferences().getBoolean(ChkNotificationStatusbarKey, ChkNotificationStatusbarDefault);
		return check;
	}
	
	public void setChkNotificationStatusbar(long userid, boolean value) {
		setPreferences(ChkNotificationStatusbarKey,value);
	}

	public void initChkNotificationStatusbar(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChkNotificationStatusbarKey)){
			setChkNotificationStatusbar(userid, ChkNotificationStatusbarDefault);
		}
	}
	
	/** chk_location_key */
	public boolean getChkLocation(long userid) {
		// Defaults to false. The location flag and the two geo tag flags below use separate keys
		// and are stored independently.
		boolean check = getPreferences().getBoolean(ChkLocationKey, ChkLocationDefault);
		return check;
	}
	
	public void setChkLocation(long userid, boolean value) {
		setPreferences(ChkLocationKey,value);
	}

	public void initChkLocation(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(ChkLocationKey)){
			setChkLocation(userid, ChkLocationDefault);
		}
	}
	
	/** geo_tag_key */
	public boolean getGeoTag(long userid) {
		boolean check = getPreferences().getBoolean(GeoTagKey, GeoTagDefault);
		return check;
	}
	
	public void setGeoTag(long userid, boolean value) {
		setPreferences(GeoTagKey,value);
	}

	public void initGeoTag(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(GeoTagKey)){
			setGeoTag(userid, GeoTagDefault);
		}
	}
	
	/** post_tweet_geo_tag_on_off_key */
	public boolean getPostTweetGeoTagOnOff(long userid) {
		// Defaults to false.
		boolean check = getPreferences().getBoolean(PostTweetGeoTagOnOffKey, PostTweetGeoTagOnOffDefault);
		return check;
	}
	
	public void setPostTweetGeoTagOnOff(long userid, boolean value) {
		setPreferences(PostTweetGeoTagOnOffKey,value);
	}

	public void initPostTweetGeoTagOnOff(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(PostTweetGeoTagOnOffKey)){
			setPostTweetGeoTagOnOff(userid, PostTweetGeoTagOnOffDefault);
		}
	}
	
	/** auto_load_tweet_interval_key */
	public int getAutoLoadTweetInterval() {
		// Starts at 0, so the method returns 0 when the preferences object or the read string is
		// null. The default "0" also gives 0, so an unset interval and an explicit zero read the
		// same.
		int autoLoadTweetInterval = 0;
		SharedPreferences prefs = getPreferences();
		if(prefs != null) {
			String prefvalue = prefs.getString(AutoLoadTweetIntervalKey, AutoLoadTweetIntervalDefault);
			if(prefvalue != null) {
				// A non-numeric stored text still throws NumberFormatException here, because the
				// null checks do not cover parse failures.
				autoLoadTweetInterval = Integer.parseInt(prefvalue);
			}
		}
		return autoLoadTweetInterval;
	}
	
	public void setAutoLoadTweetInterval(long userid, String value) {
		setPreferences(AutoLoadTweetIntervalKey,value);
	}
	
	public void initAutoLoadTweetInterval(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(AutoLoadTweetIntervalKey)){
			setAutoLoadTweetInterval(userid, AutoLoadTweetIntervalDefault);
		}
	}
	
	/** auto_update_timelines_key1 */
	public boolean getAutoUpdateTimelinesHome(long userid) {
		// The three auto-update flags all default to false, while the plain update flags above
		// mostly default to true. The two groups are read from different keys.
		boolean ret = getPreferences().getBoolean(AutoUpdateTimelinesHomeKey, AutoUpdateTimelinesHomeDefault);
		return ret; 
	}
	
	public void setAutoUpdateTimelinesHome(long userid, boolean value) {
		setPreferences(AutoUpdateTimelinesHomeKey,value);
	}

	public void initAutoUpdateTimelinesHome(long userid) {
		if(!getPreferences().contains(AutoUpdateTimelinesHomeKey)){
			setAutoUpdateTimelinesHome(userid, AutoUpdateTimelinesHomeDefault);
		}
	}

	/** auto_update_timelines_key2 */
	public boolean getAutoUpdateTimelinesMentions(long userid) {
		boolean ret = getPreferences().getBoolean(AutoUpdateTimelinesMentionsKey, AutoUpdateTimelinesMentionsDefault);
		return ret; 
	}
	
	public void setAutoUpdateTimelinesMentions(long userid, boolean value) {
		setPreferences(AutoUpdateTimelinesMentionsKey,value);
	}

	public void initAutoUpdateTimelinesMentions(long userid) {
		if(!getPreferences().contains(AutoUpdateTimelinesMentionsKey)){
			setAutoUpdateTimelinesMentions(userid, AutoUpdateTimelinesMentionsDefault);
		}
	}

	/** auto_update_timelines_key3 */
	public boolean getAutoUpdateTimelinesDM(long userid) {
		boolean ret = getPreferences().getBoolean(AutoUpdateTimelinesDMKey, AutoUpdateTimelinesDMDefault);
		return ret; 
	}
	
	public void setAutoUpdateTimelinesDM(long userid, boolean value) {
		setPreferences(AutoUpdateTimelinesDMKey,value);
	}

	public void initAutoUpdateTimelinesDM(long userid) {
		if(!getPreferences().contains(AutoUpdateTimelinesDMKey)){
			setAutoUpdateTimelinesDM(userid, AutoUpdateTimelinesDMDefault);
		}
	}
	
	/** mobilizer_key */
	public String getMobilizer(long userid) {
		// Returns "" until a value is stored.
		String mobilizer = getPreferences().getString(MobilizerKey, MobilizerDefault);
		return mobilizer;
	}
	
	public void setMobilizer(long userid, String value) {
		setPreferences(MobilizerKey,value);
	}

	public void initMobilizer(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(MobilizerKey)){
			setMobilizer(userid, MobilizerDefault);
		}
	}
	
	/** url_expand_key */
	public boolean getURLExpand(long userid) {
		// Defaults to true.
		boolean expand = getPreferences().getBoolean(URLExpandKey, URLExpandDefault);
		return expand;
	}
	
	public void setURLExpand(long userid, boolean value) {
		setPreferences(URLExpandKey,value);
	}

	public void initURLExpand(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(URLExpandKey)){
			setURLExpand(userid, URLExpandDefault);
		}
	}
	
	/** include_browser_key */
	public boolean getIncludeBrowser(long userid) {
		// Defaults to false.
		boolean browser = getPreferences().getBoolean(IncludeBrowserKey, IncludeBrowserDefault);
		return browser;
	}
	
	public void setIncludeBrowser(long userid, boolean value) {
		setPreferences(IncludeBrowserKey,value);
	}

	public void initIncludeBrowser(long userid) {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(IncludeBrowserKey)){
			setIncludeBrowser(userid, IncludeBrowserDefault);
		}
	}
	
	/** ssl_use_key (stored value is parsed, but SSL is always used) */
	public boolean getSslUse() {
		Integer.parseInt(getPreferences().getString(SslUseKey,SslUseDefault));
		return true;
	}
	
	public void setSslUse(String value) {
		setPreferences(SslUseKey,value);
	}

	public void initSslUse() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(SslUseKey)){
			setSslUse(SslUseDefault);
		}
	}
	
	/** billed_key 1 のとき true */
	public boolean getBilled() {
		// Only an exact parsed 1 gives true. "0" or "2" give false, and non-numeric text throws
		// NumberFormatException before the comparison.
		int billed = Integer.parseInt(getPreferences().getString(BilledKey,BilledDefault));
		if(billed == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setBilled(String value) {
		setPreferences(BilledKey,value);
	}

	public void initBilled() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(BilledKey)){
			// Writes "0" only when the key is absent, so a stored "1" survives later calls.
			setBilled(BilledDefault);
		}
	}
	
	/** カメラ撮影用一時Uri取得 */
	public ArrayList<Uri> getTempCameraUri() {
		ArrayList<Uri> tempCameraUriList = new ArrayList<Uri>();
		String scheme;
		String authority;
		String path;
		String fragment;
		
		SharedPreferences prefs = getPreferences();
		// The four component strings are read together. They are decoded by position, so the Nth
		// piece of each string belongs to the Nth URI.
		scheme = prefs.getString(TempCameraUriSchemeKey, TempCameraUriDefault);
		authority = prefs.getString(TempCameraUriAuthorityKey, TempCameraUriDefault);
		path = prefs.getString(TempCameraUriPathKey, TempCameraUriDefault);
		fragment = prefs.getString(TempCameraUriFragmentKey, TempCameraUriDefault);
		
		// An empty path string means nothing is stored, for example after initTempCameraUri. In
		// that case the method returns an empty list, never null.
		if(!path.equals("")) {
			String[] schemeSplit = scheme.split(",");
			String[] authoritySplit = authority.split(",");
			String[] pathSplit = path.split(",");
			String[] fragmentSplit = fragment.split(",");
			Uri.Builder uriBuilder;
			
			// The loop count comes from the path pieces, and the other three arrays are indexed
			// with the same i. This relies on setTempCameraUri writing all four strings with equal
			// piece counts.
			for(int i = 0; i < pathSplit.length; i++) {
				uriBuilder = new Uri.Builder();
				uriBuilder.scheme(schemeSplit[i].equals(" ")? "":schemeSplit[i]);
				uriBuilder.authority(authoritySplit[i].equals(" ")? "":authoritySplit[i]);
				uriBuilder.path(pathSplit[i].equals(" ")? "":pathSplit[i]);
				uriBuilder.fragment(fragmentSplit[i].equals(" ")? "":fragmentSplit[i]);
				// Each URI is built fresh, with its four components taken only from its own index.
				tempCameraUriList.add(uriBuilder.build());
			}
		}
		return tempCameraUriList;
	}
	
	/** カメラ撮影用一時Uri保存（各要素をカンマ区切り、空要素は半角スペース） */
	public void setTempCameraUri(ArrayList<Uri> tempCameraUriList) {
		String scheme = "";
		String authority = "";
		String path = "";
		String fragment = "";
		
		if(tempCameraUriList != null) {
			for(Uri tempCameraUri: tempCameraUriList) {
				// path doubles as a "not the first entry" flag. Every URI adds at least one
				// character to it, so commas are added only between entries, never before the
				// first.
				if(!path.equals("")) {
					scheme += ",";
					authority += ",";
					path += ",";
					fragment += ",";
				}
				
				// A null or empty component is stored as one space, so every URI adds a piece to
				// every string and split keeps the positions aligned. The format relies on no
				// component containing a comma, because a comma would split into extra pieces on
				// read.
				scheme += (tempCameraUri.getScheme() == null || tempCameraUri.getScheme().equals(""))? " ":tempCameraUri.getScheme();
				authority += (tempCameraUri.getAuthority() == null || tempCameraUri.getAuthority().equals(""))? " ":tempCameraUri.getAuthority();
				path += (tempCameraUri.getPath() == null || tempCameraUri.getPath().equals("") )? " ":tempCameraUri.getPath();
				fragment += (tempCameraUri.getFragment() == null || tempCameraUri.getFragment().equals(""))? " ":tempCameraUri.getFragment();
			}
			// An empty list leaves path as "", so nothing is written and any previously stored
			// URIs stay in place.
			if(!path.equals("")) {
				setPreferences(TempCameraUriSchemeKey,scheme);
				setPreferences(TempCameraUriAuthorityKey,authority);
				setPreferences(TempCameraUriPathKey,path);
				setPreferences(TempCameraUriFragmentKey,fragment);
			}
		}else {
			// A null list clears all four keys to "", which getTempCameraUri reads back as an
			// empty list.
			setPreferences(TempCameraUriSchemeKey,"");
			setPreferences(TempCameraUriAuthorityKey,"");
			setPreferences(TempCameraUriPathKey,"");
			setPreferences(TempCameraUriFragmentKey,"");
		}
	}
	
	/** カメラ撮影用一時Uri初期化 */
	public void initTempCameraUri() {
		// Passing null takes the clearing branch of setTempCameraUri. Unlike the other init
		// methods, this runs whether or not the keys already exist.
		setTempCameraUri(null);
	}
	
	/** now_version_key */
	public String getNowVersion() {
		// Returned as text, "0" when unset, without parsing.
		String version = getPreferences().getString(nowVersionKey, nowVersionDefault);
		return version;
	}
	
	public void setNowVersion(String value) {
		setPreferences(nowVersionKey,value);
	}
	
	public void initNowVersion() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(nowVersionKey)){
			setNowVersion(nowVersionDefault);
		}
	}
	
	/** fb_notify_key */
	public String getFbNotify() {
		// Returned as text, "0" by default. The value is not parsed.
		String notify = getPreferences().getString(fbNotifyKey, fbNotifyDefault);
		return notify;
	}
	
	public void setFbNotify(String value) {
		setPreferences(fbNotifyKey,value);
	}
	
	public void initFbNotify() {
		SharedPreferences prefs = getPreferences();
		if(!prefs.contains(fbNotifyKey)){
			setFbNotify(fbNotifyDefault);
		}
	}
	
	/** soicha_token */
	public String getSoichaToken() {
		// Returns "" until setSoichaToken stores a token, and again after clearSoichaToken.
		String value = getPreferences().getString(SoichaToken, SoichaTokenDefault);
		return value;
	}
	
	/** soicha_charges */
	public String getSoichaCharges() {
		String value = getPreferences().getString(SoichaCharges, SoichaChargesDefault);
		return value;
	}
	
	public void setSoichaToken(String soicha_token, String soicha_charges) {
		// The token and the charges are written in two separate commits, one key each, rather than
		// as one combined write.
		setPreferences(SoichaToken, soicha_token);
		setPreferences(SoichaCharges, soicha_charges);
	}
	
	public void clearSoichaToken() {
		// Removes the token and charges together with four function flags, each in its own commit.
		// The removed flags then read as their false defaults.
		clearPreferences(SoichaToken);
		clearPreferences(SoichaCharges);
		clearPreferences(SoichaFuncFaceBook);
		clearPreferences(SoichaFuncGmail);
		clearPreferences(SoichaFuncSync);
		clearPreferences(SoichaFuncGoogleReader);
	}
	
	/** soichaFunc */
	public boolean getSoichaFuncSync() {
    	// Reads false until setSoichaFunc stores a value.
    	return getPreferences().getBoolean(SoichaConfig.SoichaFuncSync, SoichaConfig.SoichaFuncSyncDefault);
	}
	
	/** soichaFuncFaceBook */
	public boolean getSoichaFuncFaceBook() {
    	return getPreferences().getBoolean(SoichaConfig.SoichaFuncFaceBook, SoichaConfig.SoichaFuncFaceBookDefault);
	}
	
	/** soichaFuncGmail */
	public boolean getSoichaFuncGmail() {
    	return getPreferences().getBoolean(SoichaConfig.SoichaFuncGmail, SoichaConfig.SoichaFuncGmailDefault);
	}
	
	/** soichaFuncMixi */
	public boolean getSoichaFuncMixi() {
    	return getPreferences().getBoolean(SoichaConfig.SoichaFuncMixi, SoichaConfig.SoichaFuncMixiDefault);
	}
	
	/** soichaFuncGoogleReader */
	public boolean getSoichaFuncGoogleReader() {
    	return getPreferences().getBoolean(SoichaConfig.SoichaFuncGoogleReader, SoichaConfig.SoichaFuncGoogleReaderDefault);
	}
	
	/** soichaFuncUpdateDate */
	public long getSoichaFuncUpdateDate() {
		final SharedPreferences sp = getPreferences();
		// Returns 0 until setSoichaFuncUpdateDate or setSoichaFunc stamps the time.
		long date = sp.getLong(SoichaConfig.SoichaFuncUpdateDate, SoichaConfig.SoichaFuncUpdateDateDefault);
    	
    	return date;
	}

	/** soichaFuncUpdateDate */
	public void setSoichaFuncUpdateDate() {
		Calendar nowTime = Calendar.getInstance();
		// getTimeInMillis gives milliseconds since the epoch for the current moment. The value
		// goes through the long overload, so getSoichaFuncUpdateDate can read it with getLong.
		long date = nowTime.getTimeInMillis();
		setPreferences(SoichaConfig.SoichaFuncUpdateDate, date);
	}

	public void setSoichaFunc(SoichaFuncStatus status){
		// Each flag goes to its own key in its own commit, and the update time is stamped only
		// after all five flags are written.
		setPreferences(SoichaConfig.SoichaFuncSync, status.syncSettingStatus);
		setPreferences(SoichaConfig.SoichaFuncFaceBook, status.faceBookStatus);
		setPreferences(SoichaConfig.SoichaFuncGmail, status.gmailStatus);
		setPreferences(SoichaConfig.SoichaFuncMixi, status.mixiStatus);
		setPreferences(SoichaConfig.SoichaFuncGoogleReader, status.googleReaderStatus);
		
		// The same stamping as setSoichaFuncUpdateDate, so a later read of the update date
		// reflects when these flags were last stored.
		Calendar nowTime = Calendar.getInstance();
		long date = nowTime.getTimeInMillis();
		setPreferences(SoichaConfig.SoichaFuncUpdateDate, date);
	}

}
