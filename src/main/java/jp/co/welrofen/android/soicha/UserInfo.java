/*
 * Keeps one process-wide cache of user entities, keyed by Twitter user ID and shared through
 * getInstance. addResumeUserInfo first reloads the cache from the database for the selected
 * account if the cache is empty. It then stores the given user and passes it to
 * insertReplaceEntityList, which inserts a new ID or replaces a known one through UserDao. resume
 * empties the cache before loading, so entries from any other account are dropped.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.welrofen.android.soicha.db.UserDao;
import jp.co.welrofen.android.soicha.db.UserEntity;

import twitter4j.User;

/**
 * Twitterユーザ情報のキャッシュ（プロセス全体で1つ、USERテーブルで永続化）
 * UIスレッドとワーカースレッドの両方から使われる。
 */
public class UserInfo {

	private static final UserInfo instance = new UserInfo();

	/** TwitterのユーザID → ユーザ情報 */
	private final ConcurrentHashMap<Long, UserEntity> users = new ConcurrentHashMap<Long, UserEntity>();

	private UserInfo() {
	}

	public static UserInfo getInstance() {
		return instance;
	}

	/**
	 * 未登録のユーザはnull
	 */
	public UserEntity get(long userId) {
		return users.get(userId);
	}

	public boolean containsKey(long userId) {
		return users.containsKey(userId);
	}

	/**
	 * ユーザを登録または更新する。
	 * @return 未登録のIDだった場合true（呼び出し元はinsert、falseならreplaceする）
	 */
	public boolean add(User user) {
		// put returns the previous value, so null means the ID was new. The fresh entity replaces
		// the cached one either way, and its userid is null.
		return users.put(user.getId(), new UserEntity(user)) == null;
	}

	/**
	 * ユーザ情報をDBへ保存する（UserDao側で非同期に実行）
	 */
	public void insertReplaceEntityList(Context context, ArrayList<UserEntity> insertEntityList, ArrayList<UserEntity> replaceEntityList) {
		UserDao dao = new UserDao(context);
		// A null or empty list causes no DAO call.
		if (insertEntityList != null && insertEntityList.size() != 0) {
			dao.insertUserEntity(insertEntityList);
		}
		if (replaceEntityList != null && replaceEntityList.size() != 0) {
			dao.replaceUserEntity(replaceEntityList);
		}
	}

	/**
	 * 選択中アカウントのユーザ情報をDBから読み直す
	 */
	public void resume(Context context, int accountId) {
		users.clear();
		for (UserEntity entity : new UserDao(context).findByAccountId(accountId)) {
			users.put(entity.id, entity);
		}
	}

	/**
	 * キャッシュが空ならDBから読み込み、ユーザが指定されていれば登録して保存する。
	 */
	public void addResumeUserInfo(Context context, User user) {
		// With no selected account, the cache stays empty, but the user is still added and saved.
		if (users.isEmpty() && Soicha.self.account != null) {
			resume(context, Soicha.self.account.account_id);
		}
		if (user != null) {
			ArrayList<UserEntity> insertEntityList = new ArrayList<UserEntity>();
			ArrayList<UserEntity> replaceEntityList = new ArrayList<UserEntity>();
			if (add(user)) {
				insertEntityList.add(users.get(user.getId()));
			} else {
				replaceEntityList.add(users.get(user.getId()));
			}
			insertReplaceEntityList(context, insertEntityList, replaceEntityList);
		}
	}
}
