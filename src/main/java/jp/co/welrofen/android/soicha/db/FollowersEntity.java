package jp.co.welrofen.android.soicha.db;

/**
 * One follower row: the surrogate key, the follower's id and the owning account.
 */
public class FollowersEntity
{
	public Long followersid;
	public Long id;
	public int account_id;

	public String toString() {
		return "FollowersEntity {"
				+ " followersid:" + this.followersid
				+ " id:" + this.id
				+ " account_id:" + this.account_id
				+ " }";
	}

}
