/*
 * Turns a TwitterException into a Japanese user message. Network problems are checked first;
 * otherwise the HTTP status code chooses the message, and unknown codes get a generic one.
 */
package jp.co.welrofen.android.util;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public class TwitterExceptionUtil {

	public static String toMessage(TwitterException e) {
		String result = null;
		RateLimitStatus rls = e.getRateLimitStatus();
		// -1 means no wait. Only the 400 and 420 cases can set it, and any value of 0 or more
		// appends a wait phrase built by DateTimeUtil.buildMinutes.
		int waits = -1;
		if (e.isCausedByNetworkIssue()) {
			result = "ネットワークエラーです。";
		} else {
			switch (e.getStatusCode()) {
			case (200):
			// 304 is reported the same way as 200.
			case (304):
				result = "(" + 200 + "成功)";
				break;
			case (400):
				result = "処理回数制限を超えました。";
				if (rls != null && e.exceededRateLimitation()) {
					waits = rls.getSecondsUntilReset();
				}
				break;
			case (401):
				result = "認証に失敗しました。";
				break;
			case (403):
				result = "権限がありません。";
				break;
			case (404):
				result = "(404" + "処理が見つかりません)";
				break;
			case (406):
				result = "パラメータ異常です。";
				break;
			case (420):
				result = "検索回数制限を超えました。";
				waits = e.getRetryAfter();
				break;
			case (500):
				result = "Twitterサーバ異常です。";
				break;
			case (502):
				result = "Twitterメンテナンス中です。";
				break;
			case (503):
				result = "Twitterアクセス集中により処理できません。";
				break;
			default:
				result = "不明なエラーです。";
				break;
			}
		}
		if (waits >= 0) {
			result += DateTimeUtil.buildMinutes(waits) + "お待ちください。";
		}

		return result;
	}

}
