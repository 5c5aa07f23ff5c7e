/*
 * Shared helpers: URL, reply and hashtag patterns, mute decisions from per-account SoichaConfig
 * settings, the Pro check, view drawable cleanup, the browser intent, Facebook setup and calls to
 * the Soicha web service. The four service calls all go through serviceRequest, which POSTs a form
 * and parses a JSON body. On status 200 each caller stores its results in SoichaConfig or in
 * fields of Soicha.self. On other statuses serviceRequest itself stores the error details in
 * Soicha.self.soichaGeneral. isSoichaPro reads the token and charge count that soichaLogin and
 * getFuncList save, and checkSoichaPro keeps its last answer in a static field to spot a change.
 */
package jp.co.welrofen.android.soicha.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.activity.SoichaWebviewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.android.Facebook;

/**
 * アプリ共通の処理（文字列判定、ミュート判定、Pro判定、Soichaサービス通信など）
 */
public class SoichaUtil {

	/** URL（グループ1がURL全体） */
	public static final Pattern urlPattern = Pattern.compile("(https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)");

	// "@"の次が[a-zA-Z0-9_]の文字列の場合
	public static final Pattern replyPattern = Pattern.compile("@([0-9A-Za-z_]{3,15}+)");
	/**
	 * The hashtag needs a non-word character or the start of the text before '#', and a word
	 * boundary after it. Because {3,40}+ is possessive, a 41-character tag takes 40, fails the
	 * boundary and is not linked at all. Tags of 2 characters are not linked either, and neither
	 * is "a#abc".
	 */
	public static final Pattern hashtagPattern = Pattern.compile("(?:\\W|^)#([0-9A-Za-z_]{3,40}+)\\b");

	/** Facebookアプリケーションの App ID */
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/** Yahoo! JAPAN アプリケーションID */
	private static final String YAHOO_APPLICATION_ID = "YOUR_YAHOO_APPLICATION_ID";

	/** Yahoo!検索の fr パラメータ */
	private static final String YAHOO_FR_TAG = "YOUR_YAHOO_FR_TAG";

	/** ミュートの種類 */
	private static final int MUTE_WORD = 0;
	private static final int MUTE_USER = 1;
	private static final int MUTE_CLIENT = 2;

	/** 前回checkSoichaProした時のPro状態（未チェックはnull） */
	private static Boolean checkedSoichaPro = null;

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * 本文がミュート対象か（timelineTypeのページでチェックされたミュートワードを含む）
	 */
	public static boolean isMessageMutable(String text, long userid, int timelineType) {
		return isMutable(text, userid, timelineType, MUTE_WORD);
	}

	/**
	 * ユーザ（スクリーン名、@なし）がミュート対象か
	 */
	public static boolean isUserMutable(String screenName, long userid, int timelineType) {
		return isMutable(screenName, userid, timelineType, MUTE_USER);
	}

	/**
	 * クライアント（sourceのタグを除いた名前）がミュート対象か
	 */
	public static boolean isClientMutable(String source, long userid, int timelineType) {
		return isMutable(source, userid, timelineType, MUTE_CLIENT);
	}

	/**
	 * ミュート一覧（カンマ区切り）と、同じ位置のページ別フラグ一覧（"1"/"0"）で判定する。
	 * 1:ホーム 2:@関連 3:DM 7:リスト 100:検索 以外のページは対象外。
	 */
	private static boolean isMutable(String target, long userid, int timelineType, int muteType) {
		// A null target never matches, so a row without text, name or source is never muted.
		if (target == null) {
			return false;
		}
		SoichaConfig config = new SoichaConfig();
		String flags;
		switch (timelineType) {
		case TimelineFactory.TYPE_HOME:
			// The nested conditionals pick the word, user or client setting for this page; any
			// muteType other than MUTE_WORD or MUTE_USER falls to the client setting.
			flags = muteType == MUTE_WORD ? config.getMuteHomeTimeline(userid) : muteType == MUTE_USER ? config.getMuteHomeUser(userid) : config.getMuteHomeClient(userid);
			break;
		case TimelineFactory.TYPE_MENTIONS:
			flags = muteType == MUTE_WORD ? config.getMuteMentionTimeline(userid) : muteType == MUTE_USER ? config.getMuteMentionUser(userid) : config.getMuteMentionClient(userid);
			break;
		case TimelineFactory.TYPE_DIRECT:
			flags = muteType == MUTE_WORD ? config.getMuteDMTimeline(userid) : muteType == MUTE_USER ? config.getMuteDMUser(userid) : config.getMuteDMClient(userid);
			break;
		case TimelineFactory.TYPE_LIST:
			flags = muteType == MUTE_WORD ? config.getMuteListsTimeline(userid) : muteType == MUTE_USER ? config.getMuteListsUser(userid) : config.getMuteListsClient(userid);
			break;
		case TimelineFactory.TYPE_SEARCH:
			flags = muteType == MUTE_WORD ? config.getMuteSearchTimeline(userid) : muteType == MUTE_USER ? config.getMuteSearchUser(userid) : config.getMuteSearchClient(userid);
			break;
		default:
			return false;
		}
		// With no '1' anywhere, no entry is on for this page, so the entry list is not read at
		// all.
		if (flags.indexOf('1') < 0) {
			return false;
		}
		String entries = muteType == MUTE_WORD ? config.getTimelineMute(userid) : muteType == MUTE_USER ? config.getUserMute(userid) : config.getClientMute(userid);
		if (muteType == MUTE_CLIENT) {
			// Tags are stripped so that a source such as <a href="...">Client</a> compares as
			// Client.
			target = target.replaceAll("<[^<>]+>", "");
		}
		// Both lists are paired by position up to the shorter one; for entries "foo,,bar" with
		// flags "1,1,0", foo is checked, the empty entry is skipped and bar is off.
		String[] entryList = entries.split(",");
		String[] flagList = flags.split(",");
		for (int i = 0; i < entryList.length && i < flagList.length; i++) {
			String entry = entryList[i];
			// An empty entry would match every text under contains, so it is skipped.
			if (!"1".equals(flagList[i]) || entry.length() == 0) {
				continue;
			}
			// Words match as case-sensitive substrings, so "abc" mutes "xabcx". Screen names match
			// whole and ignoring case, so "Foo" mutes "foo". Clients match whole and
			// case-sensitively.
			if (muteType == MUTE_WORD ? target.contains(entry) : muteType == MUTE_USER ? target.equalsIgnoreCase(entry) : target.equals(entry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Proユーザか。購入済み（billed_key）か、Soichaサービスが支払い済みの課金を報告している場合true。
	 * タイムラインの行ごとに呼ばれるため、設定値の読み取りだけで判定する。
	 */
	public static boolean isSoichaPro() {
		SoichaConfig config = new SoichaConfig();
		if (config.getBilled()) {
			return true;
		}
		// A token and a positive count are both needed: with a token and charges "2" the answer is
		// true, but charges "" or "x" count as 0 and give false.
		return isNotEmpty(config.getSoichaToken()) && getPaidChargeCount(config.getSoichaCharges()) > 0;
	}

	/**
	 * Soichaサービスが報告した支払い済み課金の件数（soicha_charges）
	 */
	private static int getPaidChargeCount(String charges) {
		if (isEmpty(charges)) {
			return 0;
		}
		try {
			// Surrounding spaces are allowed, so " 3 " gives 3; "-1" parses but is not above 0 in
			// isSoichaPro.
			return Integer.parseInt(charges.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 前回のチェックから非Pro→Proに変わった場合のみtrue
	 */
	public static synchronized boolean checkSoichaPro(Context context) {
		boolean pro = isSoichaPro();
		// The first call only records the state and returns false, because checkedSoichaPro is
		// still null. synchronized keeps the read, compare and write of the static field together.
		boolean changed = checkedSoichaPro != null && !checkedSoichaPro.booleanValue() && pro;
		checkedSoichaPro = Boolean.valueOf(pro);
		return changed;
	}

	/**
	 * ViewにsetされているBackgroundのDrawableをnullにする（子Viewも含む）。nullは無視。
	 */
	public static void nullViewDrawablesRecursive(ViewGroup viewGroup) {
		if (viewGroup == null) {
			return;
		}
		// Children are cleared before the group's own background, down to every leaf.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				nullViewDrawablesRecursive((ViewGroup) child);
			} else {
				nullViewDrawables(child);
			}
		}
		nullViewDrawables(viewGroup);
	}

	@SuppressWarnings("deprecation")
	private static void nullViewDrawables(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			// Clearing the callback first drops the drawable's reference back to the view.
			background.setCallback(null);
			view.setBackgroundDrawable(null);
		}
	}

	/**
	 * 非表示にしたViewの描画キャッシュを解放する（再表示されるため背景などは残す）
	 */
	public static void nullViewDrawable(View view) {
		if (view == null) {
			return;
		}
		// Only the cache is released, and the recursion covers every descendant.
		view.destroyDrawingCache();
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				nullViewDrawable(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * URLを開くIntent（内蔵ブラウザ設定ならSoichaWebviewActivity）
	 */
	public static Intent getUrlBrowsingIntent(Context context, String url) {
		// With no account signed in, the browser setting is read for userid 0.
		long userid = Soicha.self.account == null ? 0 : Soicha.self.account.userid;
		Intent intent;
		if (new SoichaConfig().getIncludeBrowser(userid)) {
			intent = new Intent(context, SoichaWebviewActivity.class);
			intent.putExtra(SoichaWebviewActivity.URL, url);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// NEW_TASK lets callers holding a plain Context rather than an Activity start the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 保存済みのアクセストークンを設定したFacebook（nullは返さない）
	 */
	public static Facebook createFacebook(long userid) {
		SoichaConfig config = new SoichaConfig();
		Facebook facebook = new Facebook(FACEBOOK_APP_ID);
		facebook.setAccessToken(config.getFacebookAccessToken(userid));
		facebook.setAccessExpires(config.getFacebookExpiresIn(userid));
		return facebook;
	}

	public static String getYahooApplicationId() {
		return YAHOO_APPLICATION_ID;
	}

	public static String getYahooFRtag() {
		return YAHOO_FR_TAG;
	}

	/**
	 * Soichaサービスにログインし、トークンと課金情報を保存する
	 * @return HTTPステータス（200が成功、通信できなければ0）
	 */
	public static int soichaLogin(String mail, String password) {
		ServiceResponse res = serviceRequest("/login", "mail", mail, "password", password);
		if (res.status == 200) {
			// optString gives "" for a missing token or charges, so a 200 without them saves empty
			// values, which isSoichaPro treats as non-Pro.
			new SoichaConfig().setSoichaToken(res.body.optString("token"), res.body.optString("charges"));
		}
		return res.status;
	}

	/**
	 * 機能一覧を取得し、機能フラグと課金情報を保存する
	 */
	public static int getFuncList(String token) {
		ServiceResponse res = serviceRequest("/functions", "token", token);
		if (res.status == 200) {
			// A function missing from the answer keeps whatever a new SoichaFuncStatus starts
			// with; an unknown func_id is ignored.
			SoichaFuncStatus status = new SoichaFuncStatus();
			JSONArray functions = res.body.optJSONArray("functions");
			// A missing functions array is treated as empty.
			for (int i = 0; functions != null && i < functions.length(); i++) {
				JSONObject o = functions.optJSONObject(i);
				SoichaFunc func = new SoichaFunc();
				func.func_id = o.optString("func_id");
				func.func_name = o.optString("func_name");
				func.status = o.optBoolean("status");
				if ("sync".equals(func.func_id)) {
					status.syncSettingStatus = func.status;
				} else if ("facebook".equals(func.func_id)) {
					status.faceBookStatus = func.status;
				} else if ("gmail".equals(func.func_id)) {
					status.gmailStatus = func.status;
				} else if ("mixi".equals(func.func_id)) {
					status.mixiStatus = func.status;
				} else if ("google_reader".equals(func.func_id)) {
					status.googleReaderStatus = func.status;
				}
			}
			Soicha.self.soichaFuncStatus = status;
			SoichaConfig config = new SoichaConfig();
			// The token is saved again with the new charges so that isSoichaPro follows the latest
			// report.
			config.setSoichaToken(token, res.body.optString("charges"));
			config.setSoichaFunc(status);
		}
		return res.status;
	}

	/**
	 * サービスに登録されたアカウント一覧を取得する（Soicha.self.soichaAccountList）
	 */
	public static int getAccounts(String token) {
		ServiceResponse res = serviceRequest("/accounts", "token", token);
		if (res.status == 200) {
			// The old list is replaced only on success; on failure Soicha.self keeps the previous
			// one.
			ArrayList<SoichaAccount> accountList = new ArrayList<SoichaAccount>();
			JSONArray accounts = res.body.optJSONArray("accounts");
			for (int i = 0; accounts != null && i < accounts.length(); i++) {
				JSONObject o = accounts.optJSONObject(i);
				SoichaAccount account = new SoichaAccount();
				// optInteger keeps a JSON null or a missing key as null rather than 0.
				account.account_type = optInteger(o, "account_type");
				account.user_id = optString(o, "user_id");
				account.oauth_token = optString(o, "oauth_token");
				account.oauth_token_secret = optString(o, "oauth_token_secret");
				account.user_name = optString(o, "user_name");
				accountList.add(account);
			}
			Soicha.self.soichaAccountList = accountList;
		}
		return res.status;
	}

	/**
	 * アカウントのカラム一覧を取得する（Soicha.self.soichaColumnList）
	 */
	public static int getColumns(String token, Integer accountType, String userId) {
		ServiceResponse res = serviceRequest("/columns", "token", token, "account_type", String.valueOf(accountType), "user_id", userId);
		if (res.status == 200) {
			ArrayList<SoichaColumn> columnList = new ArrayList<SoichaColumn>();
			JSONArray columns = res.body.optJSONArray("columns");
			for (int i = 0; columns != null && i < columns.length(); i++) {
				JSONObject o = columns.optJSONObject(i);
				SoichaColumn column = new SoichaColumn();
				column.position = optInteger(o, "position");
				column.column_type = optInteger(o, "column_type");
				column.parameter = optString(o, "parameter");
				columnList.add(column);
			}
			Soicha.self.soichaColumnList = columnList;
		}
		return res.status;
	}

	/** The ring volume as the 0.0 to 1.0 fraction that SoundPool.play takes. */
	public static float ringVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The cast binds to the current volume before the division, so it is a float division;
		// volume 5 of maximum 7 gives about 0.714 rather than 0.
		return (float) audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}

	/** Reads the stream to its end as UTF-8 text, and closes it. */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads 4096-byte chunks until read returns -1.
			for (int n = in.read(b); n > 0; n = in.read(b)) {
				buf.write(b, 0, n);
			}
			// Decoding once at the end keeps multibyte characters that are split across chunks
			// intact.
			return buf.toString("UTF-8");
		} finally {
			// The stream is closed on every path, including a failed read.
			in.close();
		}
	}

	private static Integer optInteger(JSONObject o, String name) {
		// isNull is true for a missing key as well as JSON null; optInt gives 0 for a value that
		// is not a number.
		return o.isNull(name) ? null : Integer.valueOf(o.optInt(name));
	}

	private static String optString(JSONObject o, String name) {
		return o.isNull(name) ? null : o.optString(name);
	}

	/** Soichaサービスの応答 */
	private static class ServiceResponse {
		int status;
		/**
		 * The body starts as an empty object so callers can call opt methods on it after a
		 * failure.
		 */
		JSONObject body = new JSONObject();
	}

	/**
	 * Soichaサービスへフォーム形式でPOSTし、JSONの応答を受け取る。
	 * 200以外の場合はエラー情報をSoicha.self.soichaGeneralに設定する。
	 */
	private static ServiceResponse serviceRequest(String path, String... params) {
		ServiceResponse res = new ServiceResponse();
		HttpURLConnection con = null;
		try {
			StringBuilder form = new StringBuilder();
			// Arguments are name, value pairs: an odd trailing name is ignored, a null value is
			// sent empty, and only values are encoded. For example, ("mail","x@y","password","p
			// w") gives mail=x%40y&password=p+w.
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (form.length() != 0) {
					form.append('&');
				}
				form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			// The system property soicha.service.url replaces the base that path is appended to.
			con = (HttpURLConnection) new URL(System.getProperty("soicha.service.url", "http://www.service.example/api") + path).openConnection();
			// A connect wait over 10 s or a read wait over 30 s throws an IOException, which
			// leaves status 0.
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = con.getResponseCode();
			// Bodies of statuses of 400 and above come from the error stream, which may be null;
			// the body is then "".
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			String body = in != null ? readText(in) : "";
			try {
				// A blank body keeps the empty object.
				if (body.trim().length() != 0) {
					res.body = new JSONObject(body);
				}
			} catch (JSONException e) {
				Log.e("Soicha", "soicha service: invalid response " + path + " " + e);
				// An unparsable body on 200 returns with status 0, so callers see a failed call
				// and store nothing. On other statuses the status is still recorded with the empty
				// body.
				if (status == 200) {
					return res;
				}
			}
			res.status = status;
			if (status != 200) {
				SoichaGeneral general = new SoichaGeneral();
				general.gen_cls = optInteger(res.body, "gen_cls");
				// gen_code falls back to the HTTP status, so a 503 answer without gen_code gives
				// 503.
				general.gen_code = res.body.isNull("gen_code") ? Integer.valueOf(status) : Integer.valueOf(res.body.optInt("gen_code"));
				general.gen_msg = optString(res.body, "gen_msg");
				general.gen_res = optString(res.body, "gen_res");
				Soicha.self.soichaGeneral = general;
			}
		} catch (IOException e) {
			// Any IOException leaves status 0 and leaves soichaGeneral as it was, because the
			// status is set only after the body is read.
			Log.e("Soicha", "soicha service: " + path + " " + e);
		} finally {
			if (con != null) {
				// Runs on every path, including the early return for an invalid 200 body.
				con.disconnect();
			}
		}
		return res;
	}
}
