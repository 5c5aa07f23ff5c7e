/*
 * Carries one hashtag record for list display, together with is_checked, a selection flag used
 * only by the view. It converts to and from HashtagEntity by copying id, accountid, userid,
 * hashtag and always_add_flag. is_checked is not part of the entity, so building from an entity
 * starts it at false and converting back drops it.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

import jp.co.welrofen.android.soicha.db.HashtagEntity;

/**
 * PocketListã®ã‚¢ã‚¤ãƒ†ãƒ ã‚’è¡¨ç¤ºã™ã‚‹ãŸã‚ã®å®šç¾©ç¾¤
 * 
 *
 */
public class HashtaglistElement implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The database id. The adapters match rows to elements by this value, and HashtagDao.delete
	 * receives it.
	 */
	public int id;

	public int accountid;
	
	public long userid;
	
	public String hashtag;
	
	public boolean always_add_flag;

	/* 
	 * ãƒªã‚¹ãƒˆè¡¨ç¤ºæ™‚ã«æ±ºå®šï¼ˆé¸æŠã•ã‚Œã¦ã„ã‚‹ã‹ã©ã†ã‹ï¼?
	 * */
	public boolean is_checked;
	
	/**
	 * ãƒ?ãƒ•ã‚©ãƒ«ãƒˆãƒ?ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 */
	public HashtaglistElement() {}
	
	/**
	 * ã‚¢ã‚¤ãƒ†ãƒ ã‚’ç”Ÿæˆã—ã¦è¡¨ç¤ºã™ã‚‹ãŸã‚ã«ä½¿ç”¨ã™ã‚‹ã‚³ãƒ³ã‚¹ãƒˆãƒ©ã‚¯ã‚¿
	 * 
	 * @param id
	 *            ã‚¢ã‚¤ãƒ†ãƒ ID
	 * @param accountid
	 *            ã©ã®?ãƒ?ãƒ†ãƒƒãƒˆã‹
	 * @param userid
	 *            ã©ã®Id
	 * @param hashtag
	 *            ãƒãƒƒã‚·ãƒ¥ã‚¿ã‚°åç§°
	 * @param always_add_flag
	 *            å¸¸ã«è¨˜å…¥ãƒ•ãƒ©ã‚°
	 */
	public HashtaglistElement(int id, int accountid,
			long userid, String hashtag, boolean always_add_flag, boolean is_checked) {
		this.id = id;
		this.accountid = accountid;
		this.userid = userid;
		this.hashtag = hashtag;
		this.always_add_flag = always_add_flag;
		this.is_checked = is_checked;
	}
	
	/**
	 * does not check
	 * @param Hash tag Entity
	 */
	public HashtaglistElement(HashtagEntity element){
		this.id = element.id;
		this.accountid = element.accountid;
		this.userid = element.userid;
		this.hashtag = element.hashtag;
		this.always_add_flag = element.always_add_flag;
		
		this.is_checked = false;
	}
	
	/**
	 * ã“ã®?ãƒ¬ãƒ¡ãƒ³ãƒˆã‚’Entityã¸
	 * @return
	 */
	public HashtagEntity ElementToEntity(){
		HashtagEntity result = new HashtagEntity();
		
		result.id = this.id;
		result.accountid = this.accountid;
		result.userid = this.userid;
		result.hashtag = this.hashtag;
		result.always_add_flag = this.always_add_flag;
		return result;
	}
	
	@Override
	public String toString() {
		// Text for logging. accountid and is_checked are left out of it.
		return "ID:"+id+" "+hashtag+" userid: "+userid+" add flag:"+always_add_flag;
	}
}
