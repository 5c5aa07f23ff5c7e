/*
 * A serializable row model for UserAdapter: a user id, a footer marker, a protected marker and
 * three display strings that the adapter puts into the row's text views. UserAdapter treats an
 * element as the footer only when it is the last one in the list the adapter was built with and
 * footerFlg is set, and protectedFlg shows the key icon on the row.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class UserElement implements Serializable{
	private static final long serialVersionUID = 1;
	
    ////////////////////////////////////////////////////////////////////////
    //  フィールド
    ////////////////////////////////////////////////////////////////////////
    /** ユーザーID         */
	public long userId;
	
	/** フッターフラグ      */
	public boolean footerFlg;
	/** 保護フラグ       	*/
	public boolean protectedFlg;
    /** ユーザーID        	*/
    public String fllst_element_TxtUserId;
    /** ユーザー名        	*/
    public String fllst_element_TxtUserName;
    /** ユーザー情報         */
    public String fllst_element_TxtUserInfo;
    
    ////////////////////////////////////////////////////////////////////////
    //  コンストラクタ
    ////////////////////////////////////////////////////////////////////////
    public UserElement(){
        
    }
    
    /**
     * Copies each argument unchanged; userId is what a row click passes to ProfileDetailActivity
     * and what the avatar update batches match against.
     */
    public UserElement(
			long userId,
			boolean footerFlg,
			boolean protectedFlg,
            String fllst_element_TxtUserId,
            String fllst_element_TxtUserName,
            String fllst_element_TxtUserInfo
           ){
        this.userId = userId;
        this.footerFlg = footerFlg;
        this.protectedFlg = protectedFlg;
        this.fllst_element_TxtUserId = fllst_element_TxtUserId;
        this.fllst_element_TxtUserName = fllst_element_TxtUserName;
        this.fllst_element_TxtUserInfo = fllst_element_TxtUserInfo;

    }
}
