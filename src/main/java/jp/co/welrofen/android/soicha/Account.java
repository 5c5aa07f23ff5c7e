/*
 * Represents one signed-in account, holding either a Twitter client or a Facebook handle together
 * with the user id, screen name and database account id. Constructors build it from a default
 * unauthorized client, an existing client, stored database values, an xAuth username and password,
 * or an OAuth request token with its verifier. loadData turns stored entities into accounts
 * through a factory from getTwitterFactory and drops entries whose tokens are empty or whose load
 * ends in a 401. saveData writes the access token to the database through AccountDao and mirrors
 * it, with the returned row id, into the "userinfo" preferences, which clearData resets.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.android.Facebook;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Account {
	/**
	 * Null for Facebook accounts; saveData reads the access token from it, so it must hold an
	 * authorized client there.
	 */
	public Twitter twitter;
	public String loginname = "";
	public long userid = 0;
	/**
	 * Database row id; stays 0 until the account is loaded from or saved to the database.
	 */
	public int account_id = 0;
	public Facebook facebook = null;
	
	
	/**
	 * Keys into the "userinfo" preferences that saveData writes and clearData resets.
	 */
	public static final String ACCESS_TOKEN_PUBLIC_KEY = "AccessTokenPublic";
	public static final String ACCESS_TOKEN_SECRET_KEY = "AccessTokenSecret";
	public static final String LOGIN_NAME_KEY = "loginname";
	public static final String USER_ID_KEY = "userid";
	  public static final String ACCOUNT_ID_KEY = "accountid";
	  public static final String FACEBOOK_LOGIN_KEY = "facebookLogin";
	
	public Account() {
		// Client from the shared default factory with no access token yet; loginname and userid
		// keep their defaults.
		this.twitter = Defaults.getTwitter();
	}

	/**
	 * UserID・ScreenNameをつめてインスタンス（主に読み込み用）
	 */
	public Account(Twitter twitter) throws TwitterException {
		this.twitter = twitter;
		// Both values are read from the client, so any TwitterException here reaches the caller
		// and no Account is built.
		this.loginname = twitter.getScreenName();
		this.userid = twitter.getId();
		
		Log.d("Soicha", "Login Name : " + loginname);
		  Log.d("Soicha", "User ID : " + this.userid);
	}
	
	/**
	 * UserIDＮｏ指定でインスタンス生成
	 * @param twitter
	 * @param loginname
	 * @param userid
	 * @param id
	 */
	public Account(Twitter twitter, long userid, String loginname, int id) throws TwitterException {
		// Copies stored values without querying the client; loadData builds accounts this way.
		this.twitter = twitter;
		this.userid = userid;
		this.loginname = loginname;
		this.account_id = id;
		
		Log.d("Soicha", "Login Name : " + this.loginname);
		  Log.d("Soicha", "User ID : " + this.userid);
	}

	/**
	  * Xauthでインスタンス生成
	  * @param username
	  * @param password
	  * @throws TwitterException
	  */
	public Account(String username, String password) throws TwitterException {
		Twitter twitter = Defaults.getTwitter();
		try {
			// Exchanges username and password for an access token, then reads name and id; any
			// failure is logged and rethrown, so no Account is produced.
			twitter.getOAuthAccessToken(username, password);
			this.loginname = twitter.getScreenName();
			this.userid = twitter.getId();
			this.twitter = twitter;
		} catch (TwitterException e) {
			Log.d("Soicha", e.toString());
			throw e;
		}

		Log.d("Soicha", "Login Name : " + this.loginname);
		Log.d("Soicha", "User ID : " + this.userid);
	}
	
	/**
	  * PIN等における認証後インスタンス生成
	  * @param requestToken
	  * @param verifier
	  * @throws TwitterException
	  */
	public Account(RequestToken requestToken, String verifier)
					throws TwitterException {
		try {
			Twitter twitter = Defaults.getTwitter();
			// Completes the OAuth flow with the verifier, such as a PIN, before reading name and
			// id from the now-authorized client.
			twitter.getOAuthAccessToken(requestToken, verifier);
			this.loginname = twitter.getScreenName();
			this.userid = twitter.getId();
			this.twitter = twitter;

			Log.d("Soicha", "Login Name : " + this.loginname);
			Log.d("Soicha", "User ID : " + this.userid);
		} catch (TwitterException e) {
			Log.d("Soicha", e.toString());
			throw e;
		}
	}

	/**
	 * Facebookアカウントでインスタンス生成
	 * @param fb
	 * @param user_id
	 * @param name
	 */
	public Account(Facebook fb, long user_id, String name) {
		this.facebook = fb;
		// A null twitter marks a Facebook account, and account_id 0 means it has no database row.
		this.twitter = null;
		this.userid = user_id;
		this.loginname = name;
		this.account_id = 0;
	}

	/**
	 * DBに保存してあったユーザー情報取得
	 * @param list
	 * @return
	 * @throws TwitterException 
	 */
	public static ArrayList<Account> loadData(ArrayList<AccountEntity> list) throws TwitterException {
		Account account;
		ArrayList<Account> result_list = new ArrayList<Account>();
		// Each entity gets a freshly built factory; null results are skipped, so the result can be
		// shorter than the input, and an empty input gives an empty list. A non-401
		// TwitterException aborts the whole load.
		for (AccountEntity ent : list) {
			//authorize
			account = Account.loadData(ent, Account.getTwitterFactory());
			if (account != null) {
				result_list.add(account);
			}
		}

		return result_list;
	}
	
	/**
	 * DBに保存してあったユーザー情報取得
	 * @param ent
	 * @param factory
	 * @return
	 * @throws TwitterException 
	 */
	public static Account loadData(AccountEntity ent, TwitterFactory factory) throws TwitterException {
		Account account;

		// Token and secret must both be non-null and non-empty; for example token "abc" with
		// secret "" yields null without building a client.
		if (ent.access_token != null && ent.access_token.length() != 0 && ent.access_secret != null && ent.access_secret.length() != 0) {
			Twitter tw = factory.getInstance(new AccessToken(ent.access_token, ent.access_secret));
			try {
				account = new Account(tw, ent.user_id, ent.screen_name, ent.accountid);
			} catch (TwitterException e) {
				// A 401 status turns into a null account after printing the trace; any other
				// status is rethrown.
				if (e.getStatusCode() == 401) {
					//認証が失敗した場合
					//null で返す
					e.printStackTrace();
					account = null;
				} else {
					//認証以外のエラーの時はエラーを発生
					throw e;
				}
			}
		} else {
			account = null;
		}

		return account;
	}

	public static TwitterFactory getTwitterFactory() {
		//application tokenをセット
		new SoichaConfig();
		// Unlike Defaults, this configuration sets timeouts and the async pool: 10000 ms to
		// connect, 40000 ms to read, two threads.
		ConfigurationBuilder confBuild = new ConfigurationBuilder();
		confBuild.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
		confBuild.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
		confBuild.setHttpConnectionTimeout(10000);	//10sec
		confBuild.setHttpReadTimeout(40000);	//40sec
		confBuild.setAsyncNumThreads(2);

		Configuration conf = confBuild.build();

		TwitterFactory factory = new TwitterFactory(conf);

		return factory;
	}

	/**
	 * ユーザー情報をDBに保存
	 * 実際にDBに保存されたアカウントIDを返す
	 * @param account
	 * @param context
	 * @return account_id
	 * @throws TwitterException 
	 */
	  public static int saveData(Account account, Context context) throws TwitterException {
	    // Get access token from twitter.
	    AccessToken accessToken = account.twitter.getOAuthAccessToken();

	    // Registration DB
	    AccountDao dao = new AccountDao(context);
	    // The row stores the token and secret read from the client above, so the account must hold
	    // an authorized Twitter client.
	    AccountEntity ent = new AccountEntity();

	    ent.screen_name = account.loginname;
	    ent.user_id = account.userid;
	    ent.access_token = accessToken.getToken();
	    ent.access_secret = accessToken.getTokenSecret();
	    ent.disp_no = dao.getMaxDispNo();	//末尾に追加
	    // The id returned by the DAO, not account.account_id, is what goes into the preferences
	    // and back to the caller.
	    int id = dao.insertOrReplace(ent);

	    // Set preferences
	    SharedPreferences prefs = Soicha.self.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // The preferences mirror the just-saved account as the current login, with the Facebook
	    // flag false.
	    editor.putString(ACCESS_TOKEN_PUBLIC_KEY, accessToken.getToken());
	    editor.putString(ACCESS_TOKEN_SECRET_KEY, accessToken.getTokenSecret());
	    editor.putLong(USER_ID_KEY, account.userid);
	    editor.putString(LOGIN_NAME_KEY, account.loginname);
	    editor.putInt(ACCOUNT_ID_KEY, id);
	    editor.putBoolean(FACEBOOK_LOGIN_KEY, false);
	    editor.commit();
	    
	    return id;
	  }

	/**
	 * ユーザー情報をプリファレンスから消去
	 */
	  public static void clearData() {
	    SharedPreferences prefs = Soicha.self.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Restores the same defaults the fields start with: empty strings, 0 and false; the
	    // database row is left as is.
	    editor.putString(ACCESS_TOKEN_PUBLIC_KEY, "");
	    editor.putString(ACCESS_TOKEN_SECRET_KEY, "");
	    editor.putLong(USER_ID_KEY, 0);
	    editor.putString(LOGIN_NAME_KEY, "");
	    editor.putInt(ACCOUNT_ID_KEY, 0);
	    editor.putBoolean(FACEBOOK_LOGIN_KEY, false);
	    editor.commit();
	  }

}
