/*
 * Holds one row of the mute list as two public fields: the mute string and the label of timelines
 * it applies to, and is Serializable.
 */
package jp.co.welrofen.android.soicha.adapter;

import java.io.Serializable;

public class SoichaMuteElement implements Serializable{
	/**
	 * シリアライズID
	 */
	private static final long serialVersionUID = 1L;
	
	// ミュート対象文字列
	public String muteStr;

	// ミュート対象タイムライン
	public String muteTarget;
	
	/**
	 * コンストラクタ
	 */
	public SoichaMuteElement()
	{
	}
	
	public SoichaMuteElement(String muteStr,String muteTarget)
	{
		this.muteStr = muteStr;
		this.muteTarget = muteTarget;
	}

}
