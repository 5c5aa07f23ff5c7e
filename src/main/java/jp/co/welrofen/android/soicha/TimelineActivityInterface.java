/*
 * Adds a user name, or a tweet plus reply-to id, to multi-reply.
 */
package jp.co.welrofen.android.soicha;

public interface TimelineActivityInterface {

	public void multiReplyAddUser(String username);
	
	public void multiReplyAddTweet(String tweet, long reply_to);
}
