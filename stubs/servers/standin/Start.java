/*
 * The start command's host (see README): starts the stand-ins on loopback, points the app at them,
 * launches the manifest's MAIN/LAUNCHER activity with the Soicha application under Robolectric,
 * starts each activity the app opens in turn, then prints the text of the screen on top and
 * writes its picture to target/screen.png. Run it with
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * It is not a test of the app (its name keeps it out of the test run).
 */
package standin;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.startAll();
		Activity top = Host.launch(null);
		for (Activity next = Host.next(); next != null; next = Host.next()) {
			top = next;
		}
		File png = new File("target/screen.png");
		Host.screenshot(top, png);
		System.out.println("== " + top.getClass().getSimpleName() + " ==");
		System.out.print(Host.screenText(top));
		System.out.println("== picture: " + png.getAbsolutePath() + " ==");
	}
}
