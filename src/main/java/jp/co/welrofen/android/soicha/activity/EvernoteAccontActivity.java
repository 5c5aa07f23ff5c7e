/*
 * Lets the current account link or unlink Evernote and choose the notebook and tag to use.
 * onCreate checks the stored request token for Soicha.self.account.userid in SoichaConfig and
 * picks one of two UI states. In the logged-out state login is enabled and the fields are disabled
 * and blank. In the logged-in state logout is enabled and the fields are editable and filled from
 * config. The login button starts EvernoteSession authentication, and onActivityResult stores the
 * returned token, note store URL and Evernote user ID before switching to the logged-in state.
 * Logout blanks all five Evernote settings, and Save writes the notebook and tag fields and closes
 * the screen.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evernote.client.oauth.android.EvernoteSession;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class EvernoteAccontActivity extends Activity {
    /**
     * Root view of the inflated layout, recorded by the setContentView overrides so onDestroy can
     * strip its drawables; it is null before setContentView and after onDestroy.
     */
    private ViewGroup m_contentView = null;

    // Unique identifier provided by Evernote.
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    // Secret shared with Evernote.
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    // Name of the server to use.
    private static final String EVERNOTE_HOST = "www.evernote.com";

    private static final String APP_NAME = "SOICHA Android";
    private static final String APP_VERSION = "1.0";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, so this call has to stay above
        // the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.evernote_account);

        SoichaConfig config = new SoichaConfig();
        long userid = Soicha.self.account.userid;
        // An empty or whitespace-only request token counts as not linked; this branch also blanks
        // every stored Evernote value, so leftovers such as a notebook name with no token do not
        // survive.
        if (config.getEvernoteReqToken(userid).trim().length() == 0) {
            findViewById(R.id.evrnt_login).setEnabled(true);
            findViewById(R.id.evrnt_logout).setEnabled(false);
            config.setEvernoteNotebook(userid,"");
            config.setEvernoteNoteStore(userid,"");
            config.setEvernoteReqToken(userid,"");
            config.setEvernoteTag(userid,"");
            config.setEvernoteUserID(userid,"");

            ((Button) findViewById(R.id.evrnt_login)).setText(R.string.evernote_authenticate);
            ((EditText) findViewById(R.id.evrnt_EditNotebook)).setEnabled(false);
            ((EditText) findViewById(R.id.evrnt_EditTag)).setEnabled(false);
            ((EditText) findViewById(R.id.evrnt_EditNotebook)).setText("");
            ((EditText) findViewById(R.id.evrnt_EditTag)).setText("");
        } else {
            // A token is present, so the account is treated as linked and the saved notebook and
            // tag become editable.
            findViewById(R.id.evrnt_login).setEnabled(false);
            findViewById(R.id.evrnt_logout).setEnabled(true);
            ((Button) findViewById(R.id.evrnt_login)).setText(R.string.evernote_authenticated);
            ((EditText) findViewById(R.id.evrnt_EditNotebook)).setEnabled(true);
            ((EditText) findViewById(R.id.evrnt_EditTag)).setEnabled(true);
            ((EditText) findViewById(R.id.evrnt_EditNotebook)).setText(config.getEvernoteNotebook(userid));
            ((EditText) findViewById(R.id.evrnt_EditTag)).setText(config.getEvernoteTag(userid));
        }
        ((EditText) findViewById(R.id.evrnt_EditNotebook)).setText(config.getEvernoteNotebook(userid));
        ((EditText) findViewById(R.id.evrnt_EditTag)).setText(config.getEvernoteTag(userid));

        // ボタンイベント設定
        findViewById(R.id.evrnt_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the user ID at click time rather than reusing onCreate's value, so it
                // follows whatever Soicha.self.account holds when Save is pressed.
                SoichaConfig config = new SoichaConfig();
                long userid = Soicha.self.account.userid;
                // Field text is saved exactly as typed, without trimming; an empty field stores an
                // empty string.
                config.setEvernoteNotebook(userid, ((EditText) findViewById(R.id.evrnt_EditNotebook)).getText().toString());
                config.setEvernoteTag(userid, ((EditText) findViewById(R.id.evrnt_EditTag)).getText().toString());
                // Nothing else in this class saves the notebook and tag fields, so leaving the
                // screen any other way discards edits.
                finish();
            }
        });
        findViewById(R.id.evrnt_login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a session from the key, secret and host constants; onActivityResult below
                // later reads the outcome back through EvernoteSession.getSession().
                EvernoteSession eses = EvernoteSession.init(EvernoteAccontActivity.this, 
                                                            CONSUMER_KEY, 
                                                            CONSUMER_SECRET, 
                                                            EVERNOTE_HOST,
                                                            null);
                eses.authenticate(EvernoteAccontActivity.this);
            }
        });
        findViewById(R.id.evrnt_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the same five settings as the not-linked branch of onCreate and restores
                // that branch's UI; nothing is sent to Evernote.
                SoichaConfig conf = new SoichaConfig();
                long userid = Soicha.self.account.userid;
                conf.setEvernoteNotebook(userid,"");
                conf.setEvernoteNoteStore(userid,"");
                conf.setEvernoteReqToken(userid,"");
                conf.setEvernoteTag(userid,"");
                conf.setEvernoteUserID(userid,"");

                findViewById(R.id.evrnt_login).setEnabled(true);
                findViewById(R.id.evrnt_logout).setEnabled(false);
                ((Button) findViewById(R.id.evrnt_login)).setText(R.string.evernote_authenticate);
                ((EditText) findViewById(R.id.evrnt_EditNotebook)).setEnabled(false);
                ((EditText) findViewById(R.id.evrnt_EditTag)).setEnabled(false);
                ((EditText) findViewById(R.id.evrnt_EditNotebook)).setText("");
                ((EditText) findViewById(R.id.evrnt_EditTag)).setText("");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10101 is handled; other codes and any result other than RESULT_OK
        // leave settings and UI unchanged.
        switch (requestCode) {

        // Evernote OAuth request
        case 10101:
            if (resultCode == Activity.RESULT_OK) {
                // Notebook and tag are not written here, so the fields show whatever is already
                // stored, which is blank after a logout.
                EvernoteSession eses = EvernoteSession.getSession();
                String reqToken = eses.getmAuthenticationResult().getAuthToken();
                String noteUrl = eses.getmAuthenticationResult().getNoteStoreUrl();
                // The numeric Evernote user ID is stored as text, e.g. 12345 becomes "12345".
                String uid = String.valueOf(eses.getmAuthenticationResult().getUserId());
                SoichaConfig config = new SoichaConfig();
                long userid = Soicha.self.account.userid;
                config.setEvernoteReqToken(userid, reqToken);
                config.setEvernoteNoteStore(userid, noteUrl);
                config.setEvernoteUserID(userid, uid);

                findViewById(R.id.evrnt_login).setEnabled(false);
                findViewById(R.id.evrnt_logout).setEnabled(true);
                ((Button) findViewById(R.id.evrnt_login)).setText(R.string.evernote_authenticated);
                ((EditText) findViewById(R.id.evrnt_EditNotebook)).setEnabled(true);
                ((EditText) findViewById(R.id.evrnt_EditTag)).setEnabled(true);
                ((EditText) findViewById(R.id.evrnt_EditNotebook)).setText(config.getEvernoteNotebook(userid));
                ((EditText) findViewById(R.id.evrnt_EditTag)).setText(config.getEvernoteTag(userid));
            }
            break;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with a null parent and hands the root to setContentView(View), which records
        // it; the cast requires the layout root to be a ViewGroup.
        ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(mainView);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        m_contentView = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        m_contentView = (ViewGroup) view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears drawables throughout the recorded view tree before dropping the reference;
        // System.gc only requests a collection.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }
}
