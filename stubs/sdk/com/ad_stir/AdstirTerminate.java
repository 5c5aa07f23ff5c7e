/*
 * Stand-in for the AdStir ad SDK (not the real SDK; ads are not rebuilt). TimeLineActivity calls
 * init(Activity) when it is destroyed for a non-Pro user; there are no ads to release here.
 */
package com.ad_stir;

import android.app.Activity;

public class AdstirTerminate {

	public static void init(Activity activity) {
	}
}
