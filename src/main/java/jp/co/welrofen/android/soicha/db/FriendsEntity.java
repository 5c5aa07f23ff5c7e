package jp.co.welrofen.android.soicha.db;

/**
 * One friend row: the surrogate key, the friend's id and the owning account.
 */
public class FriendsEntity
{
	public Long friendsid;
	public Long id;
	public int account_id;

	public String toString() {
		return "FriendsEntity {"
				+ " friendsid:" + this.friendsid
				+ " id:" + this.id
				+ " account_id:" + this.account_id
				+ " }";
	}

}
