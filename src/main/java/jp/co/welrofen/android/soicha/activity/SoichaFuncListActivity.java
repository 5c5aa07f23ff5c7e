/*
 * Shows which Soicha account functions are enabled, and offers a Facebook login/logout icon, a
 * link to a shared-service page and a logout button. When a Soicha token is stored, onCreate runs
 * SoichaUtil.getFuncList on a worker thread, and a handler on the UI thread either fills the
 * status texts from SoichaConfig when the result is 200 or passes the code to showErrorMessage.
 * The Facebook icon starts FacebookAuthorizeActivity with request code 1, and onActivityResult
 * redraws the Facebook row for that request whatever the result code. Logout clears the token and
 * finishes with RESULT_OK. The setContentView overrides and onDestroy handle the root view as
 * SearchMemoActivity does.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

/**
 * 機能一覧画面クラス
 */
public class SoichaFuncListActivity extends Activity {

    /**
     * Root view recorded by the setContentView overrides for release in onDestroy.
     */
    private ViewGroup m_contentView = null;

    /**
     * 画面生成時処理
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        //タイトルを非表示	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //画面ロード
        setContentView(R.layout.soicha_func_list);

        // Without a stored token no request is made and the status texts keep their layout values.
        final SoichaConfig config = new SoichaConfig();
        if (SoichaUtil.isNotEmpty(config.getSoichaToken())) {
            // The result is compared with HTTP-style codes. Only 200 fills the statuses, reading
            // the flags from config after the call. Other codes go to showErrorMessage. The call
            // runs on a worker thread and the statuses are filled on the UI thread.
            new Thread(new Runnable() {
                // Written on the worker before sendEmptyMessage, so the handler reads the final
                // code; 0 until then.
                int result = 0;
                // Created in the field initializer, which runs while onCreate builds this Runnable
                // on the UI thread, so the Handler binds to the main looper and handleMessage runs
                // there.
                private Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        // Drops the update if the screen is already closing, for example when the
                        // user leaves before the response arrives.
                        if (isFinishing()) {
                            return;
                        }
                        if (result == 200) {
                            //SoichaがSync利用可能かの状態判定
                            if (config.getSoichaFuncSync()) {
                                ((TextView) findViewById(R.id.scflt_status_sync)).setText(R.string.scflt_status_ok);
                            } else {
                                ((TextView) findViewById(R.id.scflt_status_sync)).setText(R.string.scflt_status_ng);
                            }

                            //FacebookがSoichaで利用可能かの状態判定
                            ImageView soichaLoginLogoutImage = (ImageView) findViewById(R.id.soslt_login_logout_image);
                            // The same icon and text are redrawn in onActivityResult after the
                            // authorization screen returns.
                            TextView soichaLoginLogoutText = (TextView) findViewById(R.id.soslt_login_logout_text);
                            // The icon shows when Facebook is enabled: login while the session is not
                            // valid, logout with the signed-in text once it is.
                            if (config.getSoichaFuncFaceBook()) {
                                ((TextView) findViewById(R.id.scflt_status_facebook)).setText(R.string.scflt_status_ok);

                                //FacebookがSoichaでログイン済みかどうかの状態判定
                                if (!SoichaUtil.createFacebook(0L).isSessionValid()) {
                                    // In this branch only visibility is set; the image and text
                                    // keep their layout values.
                                    soichaLoginLogoutImage.setVisibility(View.VISIBLE);
                                } else {
                                    soichaLoginLogoutImage.setImageResource(R.drawable.facebook_logout_button);
                                    soichaLoginLogoutText.setText(R.string.scflt_title_facebook_login_ok);
                                }
                            } else {
                                ((TextView) findViewById(R.id.scflt_status_facebook)).setText(R.string.scflt_status_ng);
                                // With Facebook disabled both the icon and its text are hidden, so
                                // the icon cannot be tapped.
                                soichaLoginLogoutImage.setVisibility(View.GONE);
                                soichaLoginLogoutText.setVisibility(View.GONE);
                            }

                            //GmailがSoichaで利用可能かの状態判定
                            if (config.getSoichaFuncGmail()) {
                                ((TextView) findViewById(R.id.scflt_status_gmail)).setText(R.string.scflt_status_ok);
                            } else {
                                ((TextView) findViewById(R.id.scflt_status_gmail)).setText(R.string.scflt_status_ng);
                            }

                            //mixiがSoichaで利用可能かの状態判定
                            if (config.getSoichaFuncMixi()) {
                                ((TextView) findViewById(R.id.scflt_status_mixi)).setText(R.string.scflt_status_ok);
                            } else {
                                ((TextView) findViewById(R.id.scflt_status_mixi)).setText(R.string.scflt_status_ng);
                            }

                            //Googleリーダーとの連携状態判定
                            if (config.getSoichaFuncGoogleReader()) {
                                ((TextView) findViewById(R.id.scflt_status_google_reader)).setText(R.string.scflt_status_ok);
                            } else {
                                ((TextView) findViewById(R.id.scflt_status_google_reader)).setText(R.string.scflt_status_ng);
                            }
                        } else {
                            //エラーメッセージ表示処理
                            showErrorMessage(result);
                        }
                    }
                };

                public void run() {
                    // Blocking call on the worker; its return code decides which branch the
                    // handler takes.
                    result = SoichaUtil.getFuncList(config.getSoichaToken());
                    // The message carries no data; handleMessage ignores it and reads the result
                    // field instead.
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }

        //Facebookアイコン押下時処理
        ((ImageView) findViewById(R.id.soslt_login_logout_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Facebook認可画面へ
                Intent intent = new Intent(SoichaFuncListActivity.this, FacebookAuthorizeActivity.class);
                // Request code 1 is the only case onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        });

        //共有サービス一覧ボタン押下処理
        ((Button) findViewById(R.id.scflt_service_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //共有サービス一覧画面へ
                Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), "http://www.social-share.example/entry/");
                // Opens a fixed page through the browsing intent built by SoichaUtil.
                startActivity(intent);
            }
        });

        //ログアウトボタン押下処理
        ((Button) findViewById(R.id.scflt_logout_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Soichaのトークンをクリア
                SoichaConfig config = new SoichaConfig();
                config.clearSoichaToken();

                //呼び出し元へ結果を返して終了
                Intent intent = new Intent();
                // The caller receives RESULT_OK with an empty intent, then this screen closes.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * アクティビティ復帰時処理
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 is handled, and neither resultCode nor data is checked, so returning
        // from the authorization screen refreshes the row even when the user cancelled.
        switch (requestCode) {
        case 1:
            ImageView soichaLoginLogoutImage = (ImageView) findViewById(R.id.soslt_login_logout_image);
            SoichaConfig config = new SoichaConfig();
            TextView soichaLoginLogoutText = (TextView) findViewById(R.id.soslt_login_logout_text);
            if (config.getSoichaFuncFaceBook()) {
                ((TextView) findViewById(R.id.scflt_status_facebook)).setText(R.string.scflt_status_ok);

                //FacebookがSoichaでログイン済みかどうかの状態判定
                if (!SoichaUtil.createFacebook(0L).isSessionValid()) {
                    // Unlike onCreate, this branch also sets the login image and text, so a row
                    // that showed logout returns to login once the session is no longer valid.
                    soichaLoginLogoutImage.setVisibility(View.VISIBLE);
                    soichaLoginLogoutImage.setImageResource(R.drawable.facebook_login_button);
                    soichaLoginLogoutText.setText(R.string.soicha_func_list_facebook_login);
                } else {
                    soichaLoginLogoutImage.setImageResource(R.drawable.facebook_logout_button);
                    soichaLoginLogoutText.setText(R.string.scflt_title_facebook_login_ok);
                }
            } else {
                ((TextView) findViewById(R.id.scflt_status_facebook)).setText(R.string.scflt_status_ng);
                // As in onCreate, a disabled Facebook function hides both the icon and its text.
                soichaLoginLogoutImage.setVisibility(View.GONE);
                soichaLoginLogoutText.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    /**
     * エラーメッセージ表示処理
     */
    private void showErrorMessage(final int result) {
        // Codes 400, 401 and 500 show the same dialog, built from Soicha.self.soichaGeneral's
        // gen_code and gen_msg; any other code shows nothing. For example, 503 or the initial 0
        // leaves the screen without a message.
        switch (result) {
        case 400:
            // The title is the error-code label followed by gen_code; the OK button has no
            // listener, so it only dismisses the dialog.
            new AlertDialog.Builder(SoichaFuncListActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.soser_error_title_error_code) + Soicha.self.soichaGeneral.gen_code)
                    .setMessage(Soicha.self.soichaGeneral.gen_msg)
                    .setPositiveButton(getString(R.string.soser_dialog_ok), null).show();
            break;
        case 401:
            new AlertDialog.Builder(SoichaFuncListActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.soser_error_title_error_code) + Soicha.self.soichaGeneral.gen_code)
                    .setMessage(Soicha.self.soichaGeneral.gen_msg)
                    .setPositiveButton(getString(R.string.soser_dialog_ok), null).show();
            break;
        case 500:
            new AlertDialog.Builder(SoichaFuncListActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.soser_error_title_error_code) + Soicha.self.soichaGeneral.gen_code)
                    .setMessage(Soicha.self.soichaGeneral.gen_msg)
                    .setPositiveButton(getString(R.string.soser_dialog_ok), null).show();
            break;
        default:
            break;
        }
    }

    //以下、リソースリーク対応

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, then passed to the View overload so the root gets recorded.
        final ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(mainView);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The cast requires the content view to be a ViewGroup.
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
        // Runs after super.onDestroy, then the reference is cleared so the view tree is no longer
        // held by this field.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }

}
