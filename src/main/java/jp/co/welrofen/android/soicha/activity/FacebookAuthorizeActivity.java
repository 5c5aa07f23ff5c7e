/*
 * Logs the current account into or out of Facebook and keeps that account's Facebook settings in
 * SoichaConfig in step with the session. onCreate builds a Facebook object for
 * Soicha.self.account.userid and calls setLoginLogoutButton. That method shows a login or logout
 * image based on session validity, wipes stored settings when the session is invalid, and attaches
 * the click handler. Logout runs through AsyncFacebookRunner, whose callbacks post back via
 * mHandler to toast, close the progress dialog and, on success, finish. Login calls authorize, and
 * onActivityResult forwards the result to authorizeCallback. On success a worker thread stores the
 * token, expiry, name and ID, then messages a handler that finishes the screen.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthorizeActivity extends Activity {

    private ViewGroup m_contentView = null;

    /**
     * Replaced with a fresh instance after a successful logout; the click handler and worker
     * thread read this field when they run, not a captured copy.
     */
    Facebook facebook = null;

    /**
     * Dialog IDs passed to showDialog and removeDialog and turned into dialogs by onCreateDialog.
     */
    private final int PROGRESS_LOGOUT = 1;
    private final int PROGRESS_SET_ACCOUNT = 2;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.facebook_authorize);

        facebook = SoichaUtil.createFacebook(Soicha.self.account.userid);
        setLoginLogoutButton();
    }

    /**
     * 認証APIからのコールバック
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the Facebook object complete an authorize call started from this screen, then
        // redraws the button so the image matches the new session state.
        facebook.authorizeCallback(requestCode, resultCode, data);
        // Each call also re-attaches the click listener and replaces mHandler, and clears stored
        // settings if authorization left no valid session.
        setLoginLogoutButton();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Both progress dialogs are indeterminate and cancelable; cancelling only hides the dialog
        // and does not stop the logout or the account fetch.
        if (id == PROGRESS_LOGOUT) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.facea_progress_logout));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        } else if (id == PROGRESS_SET_ACCOUNT) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.facea_progress_set_account));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        } else {
            // Unknown IDs fall through to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Created on the UI thread in setLoginLogoutButton, so logout callbacks arriving on the
     * runner's background thread can post UI work back to it.
     */
    private Handler mHandler;

    private void setLoginLogoutButton() {
        final ImageView loginLogoutImage = (ImageView) findViewById(R.id.facea_login_logout_image);
        // A valid session shows the logout image; otherwise the stored token, expiry, name and
        // user ID for this account are cleared, so an expired token does not linger in config.
        if (facebook.isSessionValid()) {
            loginLogoutImage.setImageResource(R.drawable.facebook_logout_button);
        } else {
            loginLogoutImage.setImageResource(R.drawable.facebook_login_button);

            // セッションが無効の場合 設定値をクリア
            SoichaConfig config = new SoichaConfig();
            config.clearFacebookAccessToken(Soicha.self.account.userid);
            config.clearFacebookExpiresIn(Soicha.self.account.userid);
            config.clearFacebookName(Soicha.self.account.userid);
            config.clearFacebookUserId(Soicha.self.account.userid);
        }

        mHandler = new Handler();
        loginLogoutImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Session validity is checked again at click time rather than taken from when the
                // image was set.
                if (facebook.isSessionValid()) {
                    showDialog(PROGRESS_LOGOUT);

                    // Logout runs off the UI thread; each callback below only posts to mHandler,
                    // because toasts and removeDialog must run on the UI thread.
                    AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                    asyncRunner.logout(FacebookAuthorizeActivity.this.getApplicationContext(), new AsyncFacebookRunner.RequestListener() {
                        // The four failure callbacks behave alike: they toast the logout error and
                        // close the dialog, leaving the activity open and stored settings
                        // untouched.
                        public void onMalformedURLException(MalformedURLException e, Object state) {
                            Log.d("Soicha", "onMalformedURLException");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.facea_error_logout, Toast.LENGTH_SHORT).show();
                                    removeDialog(PROGRESS_LOGOUT);
                                }
                            });
                        }
    
                        public void onIOException(IOException e, Object state) {
                            Log.d("Soicha", "onIOException");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.facea_error_logout, Toast.LENGTH_SHORT).show();
                                    removeDialog(PROGRESS_LOGOUT);
                                }
                            });
                        }
    
                        public void onFileNotFoundException(FileNotFoundException e, Object state) {
                            Log.d("Soicha", "onFileNotFoundException");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.facea_error_logout, Toast.LENGTH_SHORT).show();
                                    removeDialog(PROGRESS_LOGOUT);
                                }
                            });
                        }
    
                        public void onFacebookError(FacebookError e, Object state) {
                            Log.d("Soicha", "onFacebookError");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.facea_error_logout, Toast.LENGTH_SHORT).show();
                                    removeDialog(PROGRESS_LOGOUT);
                                }
                            });
                        }
    
                        public void onComplete(String response, Object state) {
                            Log.d("Soicha", "onComplete");
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // On success the stored settings are cleared and a fresh
                                    // Facebook object is built for the same user before the screen
                                    // finishes.
                                    SoichaConfig config = new SoichaConfig();
                                    config.clearFacebookAccessToken(Soicha.self.account.userid);
                                    config.clearFacebookExpiresIn(Soicha.self.account.userid);
                                    config.clearFacebookName(Soicha.self.account.userid);
                                    config.clearFacebookUserId(Soicha.self.account.userid);

                                    facebook = SoichaUtil.createFacebook(Soicha.self.account.userid);
                                    
                                    Toast.makeText(getApplicationContext(), R.string.facea_success_logout, Toast.LENGTH_SHORT).show();
                                    removeDialog(PROGRESS_LOGOUT);

                                    finish();
                                }
                            });
                        }
                    });
                } else {
                    String[] permissions = new String[] { "publish_stream", "read_stream", "offline_access" };
                    facebook.authorize(FacebookAuthorizeActivity.this, permissions, new Facebook.DialogListener() {
                        // Login errors only show a toast; the image is redrawn separately when
                        // onActivityResult runs.
                        public void onFacebookError(FacebookError e) {
                            Log.d("Soicha", "onFacebookError");
                            Toast.makeText(getApplicationContext(), R.string.facea_error_login, Toast.LENGTH_SHORT).show();
                        }

                        public void onError(DialogError e) {
                            Log.d("Soicha", "onError");
                            Toast.makeText(getApplicationContext(), R.string.facea_error_login, Toast.LENGTH_SHORT).show();
                        }

                        public void onComplete(Bundle values) {
                            Log.d("Soicha", "onComplete");
                            // The dialog is shown here, but the profile request goes to a worker
                            // thread because network calls are not allowed on the UI thread.
                            showDialog(PROGRESS_SET_ACCOUNT);

                            new Thread(new Runnable() {
                                // Built while the Runnable is constructed on the UI thread, so
                                // handleMessage runs there; it skips the toast and finish if the
                                // activity is already finishing.
                                private Handler handler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if (isFinishing() == false) {
                                            Toast.makeText(getApplicationContext(), R.string.facea_success_login, Toast.LENGTH_SHORT).show();
                                            removeDialog(PROGRESS_SET_ACCOUNT);
                                            finish();
                                        }
                                    }
                                };

                                @Override
                                public void run() {
                                    SoichaConfig config = new SoichaConfig();
                                    // Token and expiry are saved before the profile fetch, so they
                                    // persist even if that fetch fails.
                                    config.setFacebookAccessToken(Soicha.self.account.userid, facebook.getAccessToken());
                                    config.setFacebookExpiresIn(Soicha.self.account.userid, facebook.getAccessExpires());

                                    try {
                                        // Fetches the "me" object; any failure below is only
                                        // printed, leaving name and user ID unset, and the
                                        // completion message is still sent.
                                        JSONObject myInfoJson = Util.parseJson(facebook.request("me", new Bundle(), "GET"));
                                        config.setFacebookName(Soicha.self.account.userid, (String)myInfoJson.get("name"));
                                        config.setFacebookUserId(Soicha.self.account.userid, myInfoJson.getLong("id"));
                                    } catch (FacebookError e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Sent whether or not the profile fetch succeeded, so the
                                    // login success toast and finish always follow.
                                    handler.sendEmptyMessage(0);
                                }
                            }).start();
                        }

                        // Cancelling leaves the session, settings and screen as they are, with no
                        // toast.
                        public void onCancel() {
                            Log.d("Soicha", "onCancel");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        // Same view tracking as in the Evernote screen: the inflated root is passed on so
        // m_contentView records it for onDestroy.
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
        // Strips drawables from the recorded tree and drops the reference; System.gc only requests
        // a collection.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }
}
