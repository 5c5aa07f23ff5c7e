/*
 * A serializable row model for UploadListAdapter, pairing a list position with the
 * PhotoUploadContainer that the adapter sizes, thumbnails and hands to the image viewer.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

import jp.co.welrofen.android.util.PhotoUploadContainer;

public class UploadListElement implements Serializable{
	private static final long serialVersionUID = 1;
	
    ////////////////////////////////////////////////////////////////////////
    //  フィールド
    ////////////////////////////////////////////////////////////////////////
    /** リスト内位置       */
    public int position;
    public PhotoUploadContainer container;
 
    
    ////////////////////////////////////////////////////////////////////////
    //  コンストラクタ
    ////////////////////////////////////////////////////////////////////////
    public UploadListElement(){
        
    }
    
    /**
     * position is the value a row click passes to the activity, whether for removal or for the
     * viewer.
     */
    public UploadListElement(int position, PhotoUploadContainer container){
    	this.position = position;
        this.container = container;
    }
    
}
