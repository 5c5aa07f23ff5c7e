/*
 * Starts every server stand-in once per process on loopback and points the app at them through
 * their system properties (see each stand-in's header), and gives the app a new, empty media store
 * (MediaStoreStandIn). Used by the start command and the tests.
 */
package standin;

import standin.evernote.EvernoteStandIn;
import standin.facebook.FacebookStandIn;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;
import standin.web.WebStandIn;

public final class StandIns {

	private StandIns() {
	}

	public static void startAll() throws java.io.IOException {
		TwitterStandIn.start();
		FacebookStandIn.start();
		EvernoteStandIn.start();
		WebStandIn.start();
		SoichaServiceStandIn.start();
		MediaStoreStandIn.register();
	}
}
