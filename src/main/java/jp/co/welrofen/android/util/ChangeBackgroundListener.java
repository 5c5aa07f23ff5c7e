package jp.co.welrofen.android.util;

import jp.co.welrofen.android.soicha.R;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback: shows the pressed background while a finger is on the view and puts the normal
 * one back when it is lifted, cancelled or moved off. The listener returns false, so the click
 * listeners of the view still fire.
 */
public class ChangeBackgroundListener {

	/**
	 * Uses the row tap background as the pressed one.
	 */
	public static void setTouchListener(View v, int normalBgRes) {
		setTouchListenerCustom(v, normalBgRes, R.drawable.background_elementtap);
	}

	public static void setTouchListenerCustom(View v, final int normalBgRes, final int pressedBgRes) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					view.setBackgroundResource(pressedBgRes);
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					if (x < 0 || y < 0 || x > view.getWidth() || y > view.getHeight()) {
						view.setBackgroundResource(normalBgRes);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					view.setBackgroundResource(normalBgRes);
					break;
				}
				return false;
			}
		});
	}
}
