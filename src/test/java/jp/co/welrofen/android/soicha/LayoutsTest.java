package jp.co.welrofen.android.soicha;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/** Every layout the code uses inflates, with the app's own view classes in it. */
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Field f : R.layout.class.getFields()) {
			try {
				assertNotNull(inflater.inflate(f.getInt(null), new FrameLayout(activity), false));
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + f.getName(), e);
			}
		}
	}
}
