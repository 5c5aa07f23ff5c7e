package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.evernote.EvernoteStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class EvernoteClipTest {

	/** Sign in to Evernote in settings, clip a tweet from its detail and a page from a user's timeline. */
	@Test
	public void signInThenClipATweetAndAPageIntoTheNamedNotebook() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		twitter.tweet(alice, "最初のメモ & <b>");
		twitter.tweet(alice, "二つめのメモ");
		EvernoteStandIn evernote = EvernoteStandIn.start();
		EvernoteStandIn.User user = evernote.addUser("alice");
		evernote.setSignInUser(user.id);

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Closes the screen that sign-in opens first, then waits for the timeline to show the
		// tweets.
		AppUser.nextScreen().finish();
		AppUser.await(() -> Host.screenText(tl).contains("二つめのメモ"));

		// Settings → Evernote: sign in, then name the notebook and tag.
		shadowOf(tl).clickMenuItem(R.id.menuTimelineConfig);
		PreferenceActivity settings = (PreferenceActivity) AppUser.nextScreen();
		AppUser.tapPreference(settings, settings.getString(R.string.conf_evernote));
		Activity account = AppUser.nextScreen();
		assertEquals(EvernoteAccontActivity.class, account.getClass());
		AppUser.tap(account, R.id.evrnt_login);
		Activity signIn = AppUser.nextScreen();
		AppUser.await(signIn::isFinishing);
		Host.returnResult(signIn, account);
		// The login button's text changes to the authenticated string once the sign-in result
		// arrives.
		assertEquals(account.getString(R.string.evernote_authenticated), ((TextView) account.findViewById(R.id.evrnt_login)).getText());
		AppUser.type(account, R.id.evrnt_EditNotebook, "Soicha");
		AppUser.type(account, R.id.evrnt_EditTag, "tweet");
		AppUser.tap(account, R.id.evrnt_save);
		assertTrue(account.isFinishing());

		// A tweet from its detail screen: the clip dialog offers the saved notebook and tag.
		AppUser.tapRow(tl, "最初のメモ");
		Activity detail = AppUser.nextScreen();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ImgEvernote).getVisibility());
		AppUser.tap(detail, R.id.ImgEvernote);
		Dialog clip = Host.dialog();
		assertEquals("Soicha", ((TextView) clip.findViewById(R.id.evernote_cilp_dialog_notebook)).getText().toString());
		assertTrue(clip.findViewById(R.id.evernote_clip_dialog_ok).performClick());
		AppUser.await(() -> Host.screenText(detail).contains(detail.getString(R.string.evernote_success_message)));
		assertEquals(2, user.notebooks.size());
		Notebook soicha = user.notebooks.get(1);
		assertEquals("Soicha", soicha.getName());
		Note note = user.notes.get(0);
		assertEquals("Tweet by Alice(@alice)", note.getTitle());
		assertEquals(soicha.getGuid(), note.getNotebookGuid());
		assertEquals("tweet", note.getTagNames().get(0));
		// '&', '<' and '>' must be escaped in the note content; the message argument prints the
		// content when the check fails.
		assertTrue(note.getContent(), note.getContent().contains("最初のメモ &amp; &lt;b&gt;"));

		// The page of the user's timeline; the notebook typed in another case with a trailing
		// space is the same notebook.
		AppUser.tap(detail, R.id.linearLayoutTimeline);
		Activity timeline = AppUser.nextScreen();
		assertEquals(UserTimelineActivity.class, timeline.getClass());
		AppUser.await(() -> Host.screenText(timeline).contains("二つめのメモ"));
		AppUser.tap(timeline, R.id.usrtl_evernote);
		clip = Host.dialog();
		((TextView) clip.findViewById(R.id.evernote_cilp_dialog_notebook)).setText("soicha ");
		assertTrue(clip.findViewById(R.id.evernote_clip_dialog_ok).performClick());
		AppUser.await(() -> user.notes.size() == 2);
		assertEquals(2, user.notebooks.size());
		note = user.notes.get(1);
		assertEquals(soicha.getGuid(), note.getNotebookGuid());
		// The page note holds both of alice's tweets.
		assertTrue(note.getContent().contains("最初のメモ") && note.getContent().contains("二つめのメモ"));
	}
}
