/*
 * Checks two SoichaUtil rules against settings stored through SoichaConfig. The first is the mute
 * checks for words, users and clients, where each entry is switched on per page kind by a comma
 * list of 0/1 flags matched to the entries by position. The second is checkSoichaPro, which
 * reports true only on the call that sees the billed state change.
 */
package jp.co.welrofen.android.soicha.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoichaUtilTest {

	@Test
	public void muteChecksUseThePageKindFlags() {
		SoichaConfig config = new SoichaConfig();
		// words: home mutes "spam", mentions "ad", DM only has a flag for the first entry
		config.setTimelineMute(0, "spam,ad");
		config.setMuteHomeTimeline(0, "1,0");
		config.setMuteMentionTimeline(0, "0,1");
		config.setMuteDMTimeline(0, "1");
		config.setMuteListsTimeline(0, "1,1");
		config.setMuteSearchTimeline(0, "0,0");
		// The third argument is the page kind: 1 reads the home flags, 2 the mention flags and 3
		// the DM flags, and kind 4 here mutes nothing.
		assertTrue(SoichaUtil.isMessageMutable("buy spam now", 0, 1));
		assertFalse(SoichaUtil.isMessageMutable("an ad", 0, 1));
		assertTrue(SoichaUtil.isMessageMutable("an ad", 0, 2));
		assertTrue(SoichaUtil.isMessageMutable("spam", 0, 3));
		// DM has no flag for the second word, so a missing flag counts as not muted.
		assertFalse(SoichaUtil.isMessageMutable("an ad", 0, 3));
		assertTrue(SoichaUtil.isMessageMutable("an ad", 0, 7));
		assertFalse(SoichaUtil.isMessageMutable("spam", 0, 100));
		assertFalse(SoichaUtil.isMessageMutable("spam", 0, 4));
		assertFalse(SoichaUtil.isMessageMutable(null, 0, 1));

		// users: whole screen name, any case
		config.setUserMute(0, "Alice");
		config.setMuteHomeUser(0, "1");
		// Names match whole and ignore case, and the flag was set only for home, so kind 2 does
		// not mute.
		assertTrue(SoichaUtil.isUserMutable("alice", 0, 1));
		assertFalse(SoichaUtil.isUserMutable("alice2", 0, 1));
		assertFalse(SoichaUtil.isUserMutable("alice", 0, 2));

		// clients: the source without its link tag
		config.setClientMute(0, "BadClient");
		config.setMuteSearchClient(0, "1");
		// The client name is taken from inside the link tag. With only the search flag set, kind 1
		// mutes nothing, even for a bare match.
		assertTrue(SoichaUtil.isClientMutable("<a href=\"http://x.example/\">BadClient</a>", 0, 100));
		assertFalse(SoichaUtil.isClientMutable("<a href=\"http://x.example/\">GoodClient</a>", 0, 100));
		assertFalse(SoichaUtil.isClientMutable("BadClient", 0, 1));
		assertFalse(SoichaUtil.isClientMutable(null, 0, 100));
	}

	@Test
	public void checkSoichaProReportsAChangeOnce() {
		// Starts unbilled. After setBilled("1") the next check returns true for the change, and
		// the check after that returns false because nothing changed again.
		assertFalse(SoichaUtil.checkSoichaPro(Soicha.self));
		new SoichaConfig().setBilled("1");
		assertTrue(SoichaUtil.checkSoichaPro(Soicha.self));
		assertFalse(SoichaUtil.checkSoichaPro(Soicha.self));
	}
}
