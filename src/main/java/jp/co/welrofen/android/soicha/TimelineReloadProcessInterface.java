/*
 * Callbacks marking the start and end of a timeline reload.
 */
package jp.co.welrofen.android.soicha;

public interface TimelineReloadProcessInterface {

	
	public void startReload();
	
	public void endReload();
	
}
