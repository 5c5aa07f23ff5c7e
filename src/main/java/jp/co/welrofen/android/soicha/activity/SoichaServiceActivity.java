/*
 * Logs a user into a remote account service with the email and password typed on screen, then
 * optionally replaces the local Twitter accounts and timeline columns with the ones stored on that
 * service. The save button runs soichaLogin on a worker thread; when it succeeds, a confirmation
 * dialog's Yes button starts soichaSynchronize, which fetches accounts and columns into shared
 * lists on Soicha.self, wipes the local database and caches, and inserts the fetched data. Each
 * worker writes an HTTP-like status into its Runnable, then signals a Handler that removes the
 * progress dialog and shows a success, empty-result or error dialog on the main thread. The
 * setContentView overrides record the root view so onDestroy can clear its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DBConnection;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.TimelineEntity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaAccount;
import jp.co.welrofen.android.soicha.util.SoichaColumn;
import jp.co.welrofen.android.soicha.util.SoichaGeneral;
import jp.co.welrofen.android.soicha.util.SoichaServiceTask;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SoichaServiceActivity extends Activity {
    /**
     * One entry per Twitter account whose column fetch returned at least one column; rebuilt on
     * the worker thread in soichaSynchronize and read by its Handler to choose the "no columns"
     * dialog.
     */
    private ArrayList<SoichaServiceTask> soichaServiceTasks;
    /**
     * Root view recorded by the setContentView overrides and handed to the drawable cleanup in
     * onDestroy.
     */
    private ViewGroup m_contentView = null;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.soicha_service);
        // The save button starts the login flow, which in turn can start synchronization.
        findViewById(R.id.soser_save).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            	soichaLogin();
            }
        });
        ((TextView)findViewById(R.id.soser_soicha_registlation_link_text)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                String url = "http://www.service.example/entry/welcome";
                // Both link texts open a fixed service page through a browsing intent built by
                // SoichaUtil.
                Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), url);
				startActivity(intent);
            }
        });
        ((TextView)findViewById(R.id.soser_soicha_registlation_term_text)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                String url = "http://www.service.example/entry/";
                Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), url);
				startActivity(intent);
            }
        });
    }
    
    /**
     * Codes compared with account.account_type from the service; only the Twitter code has a case
     * in the switches below, so accounts of other types are skipped.
     */
    private static final int ACCOUNT_TYPE_TWITTER = 1;
    private static final int ACCOUNT_TYPE_FACEBOOK = 2;
    private static final int ACCOUNT_TYPE_GMAIL = 3;
    private static final int ACCOUNT_TYPE_EVERNOTE = 4;
    private static final int ACCOUNT_TYPE_INSTAPAPER = 5;
    private static final int ACCOUNT_TYPE_READ_IT_LATER = 6;
    private static final int ACCOUNT_TYPE_MIXI = 7;
    private static final int ACCOUNT_TYPE_BITLY = 8;
    private static final int ACCOUNT_TYPE_KIZNA = 9;
    private static final int ACCOUNT_TYPE_GOOGLE_READER = 10;
    private static final int ACCOUNT_TYPE_GOOGLE_CALENDAR = 11;
    
    /**
     * Codes compared with soichaColumn.column_type in addTwitterColumns; types without a case
     * there, such as the retweet, Gmail, RSS and Facebook ones, are ignored.
     */
    private static final int COLUMN_TYPE_HOME = 1;
    private static final int COLUMN_TYPE_MENTIONS = 2;
    private static final int COLUMN_TYPE_DM_IN = 3;
    private static final int COLUMN_TYPE_SEARCH = 4;
    private static final int COLUMN_TYPE_DM_OUT = 5;
    private static final int COLUMN_TYPE_SENT_TWEETS = 6;
    private static final int COLUMN_TYPE_FAVORITES = 7;
    private static final int COLUMN_TYPE_RT_TO_ME = 8;
    private static final int COLUMN_TYPE_RT_BY_ME = 9;
    private static final int COLUMN_TYPE_RT_OF_ME = 10;
    private static final int COLUMN_TYPE_LIST = 11;
    private static final int COLUMN_TYPE_GMAIL_UNREAD = 12;
    private static final int COLUMN_TYPE_DM_MIX = 13;
    private static final int COLUMN_TYPE_RSS_READER = 14;
    private static final int COLUMN_TYPE_FACEBOOK_NEWS_FEED = 15;
    private static final int COLUMN_TYPE_FACEBOOK_WALL = 16;
    
    private void soichaLogin() {
    	showDialog(PROGRESS_LOAD);
    	new Thread(new Runnable() {
    		// Written by the worker and read by the Handler after the message arrives; it stays 0
    		// if an exception is thrown before the first call returns, and showErrorMessage(0)
    		// shows nothing.
    		int status = 0;
    		// The Handler is built when this Runnable is constructed on the UI thread during the
    		// click, so handleMessage runs on the main looper and may touch dialogs.
    		private Handler handler = new Handler() {
    			public void handleMessage(Message msg) {
    				if(!isFinishing()) {
    					// removeDialog rather than dismiss makes the next showDialog build a fresh
    					// dialog through onCreateDialog.
    					removeDialog(PROGRESS_LOAD);
    					if (status == 200) {

    						 new AlertDialog.Builder(SoichaServiceActivity.this)
                             .setIcon(R.drawable.icon)
                             .setTitle(getString(R.string.soser_synchronize_confirm_title))
                             .setMessage(getString(R.string.soser_synchronize_confirm_message))
                             .setPositiveButton(getString(R.string.soser_dialog_yes), new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                    soichaSynchronize();
                                 }
                             })
                             .setNegativeButton(getString(R.string.soser_dialog_no), new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                         			// Choosing No still returns RESULT_OK and closes the screen
                         			// without touching local data.
                         			Intent intent = new Intent();
                         			setResult(RESULT_OK, intent);
                                  	finish();
                                 }
                             })
                             .show();
    						
    					} else {
    						showErrorMessage(status);
    					}
    				}
    			}
    		};
    		
    		public void run() {
            	try {
            		// Fresh lists and general-info objects keep values from an earlier attempt
            		// from leaking into this one's dialogs.
            		Soicha.self.soichaAccountList = new ArrayList<SoichaAccount>();
            		Soicha.self.soichaGeneral = new SoichaGeneral();
            		status = SoichaUtil.soichaLogin(((TextView) findViewById(R.id.soser_EditEmail)).getText().toString(), ((TextView) findViewById(R.id.soser_EditPassword)).getText().toString());
            		// The function list is fetched only after a 200 login, and its status replaces
            		// the login status, so the Handler reports whichever call ran last.
            		if (status == 200) {
            			status = SoichaUtil.getFuncList(new SoichaConfig().getSoichaToken());
            		}
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	// Sent even after an exception, so the progress dialog is always removed.
            	handler.sendEmptyMessage(0);
            }
    	}).start();
    }
    
    private void soichaSynchronize() {
    	showDialog(PROGRESS_SYNCHRO);
    	new Thread(new Runnable() {
    		// Same status and Handler arrangement as in soichaLogin; here the Handler checks no
    		// accounts first, then no tasks, then reports success.
    		int status = 0;
    		private Handler handler = new Handler() {
    			public void handleMessage(Message msg) {
    				if(!isFinishing()) {
    					removeDialog(PROGRESS_SYNCHRO);
    					if (status == 200) {
    						if (Soicha.self.soichaAccountList.size() == 0) {
    							new AlertDialog.Builder(SoichaServiceActivity.this)
    							.setIcon(android.R.drawable.ic_dialog_alert)
    							.setTitle(getString(R.string.soser_error_title_account_not_registed))
    							.setMessage(getString(R.string.soser_error_message_account_not_registed))
    							.setPositiveButton(getString(R.string.soser_dialog_ok), null)
    							.show();
    						} else if (soichaServiceTasks.size() == 0) {
    							new AlertDialog.Builder(SoichaServiceActivity.this)
    							.setIcon(android.R.drawable.ic_dialog_alert)
    							.setTitle(getString(R.string.soser_error_title_column_not_registed))
    							.setMessage(getString(R.string.soser_error_message_column_not_registed))
    							.setPositiveButton(getString(R.string.soser_dialog_ok), null)
    							.show();
    						} else {
    							
    							new AlertDialog.Builder(SoichaServiceActivity.this)
    							.setTitle(getString(R.string.soser_synchronize_sucsess_title))
    							.setMessage(getString(R.string.soser_synchronize_sucsess_message))
    							.setPositiveButton(getString(R.string.soser_dialog_ok), new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int whichButton) {
    									Intent intent = new Intent();
    									setResult(RESULT_OK, intent);
    									finish();
    								}
    							})
    							.show();
    						}
    					} else {
    						showErrorMessage(status);
    					}
    				}
    			}
    		};
    		
    		public void run() {
    			Soicha.self.soichaGeneral = new SoichaGeneral();
    			soichaServiceTasks = new ArrayList<SoichaServiceTask>();
    			boolean soichaTaskErrorFlg = false;
    			// The loop below reads Soicha.self.soichaAccountList after this call, so the
    			// account data it uses comes from that shared list.
    			status = SoichaUtil.getAccounts(new SoichaConfig().getSoichaToken());
    			if (status == 200 && Soicha.self.soichaAccountList.size() != 0) {
    				for (SoichaAccount account : Soicha.self.soichaAccountList) {
    					SoichaServiceTask task = new SoichaServiceTask();
    					// A new shared column list per account lets each task keep its own list
    					// reference while getColumns refills the shared field.
    					Soicha.self.soichaColumnList = new ArrayList<SoichaColumn>();
    					// The error flag is checked at the top of the next iteration, so the loop
    					// stops after the first account whose column fetch failed, leaving status
    					// non-200.
    					if (soichaTaskErrorFlg) {
    						break;
    					}
    					switch (account.account_type) {
    					case ACCOUNT_TYPE_TWITTER:
    						status = SoichaUtil.getColumns(new SoichaConfig().getSoichaToken(), account.account_type, account.user_id);
    						// A 200 answer with no columns is skipped, not treated as an error:
    						// with two Twitter accounts holding 3 and 0 columns, only one task is
    						// built.
    						if(status == 200 && Soicha.self.soichaColumnList.size() != 0) {
    							task.account_type = account.account_type;
    							task.soichaAccount = account;
    							task.soichaColumnList = Soicha.self.soichaColumnList;
    							soichaServiceTasks.add(task);
    						} else if (status != 200) {
    							soichaTaskErrorFlg = true;
    						}
    						break;
    					}
    				}
    				// Local data is wiped only when every column fetch succeeded and at least one
    				// task exists; otherwise the database and caches stay untouched.
    				if (status == 200 && soichaServiceTasks.size() != 0) {

    					// A failure while clearing is only printed, and insertion of the fetched
    					// accounts still goes ahead.
    					try{
    						//DBの削除
    						DBConnection db = DBConnection.getInstance(getApplicationContext());
    						db.allDropCreate();

    						//アバターのキャッシュ削除
    						Avatar avatar = Avatar.getInstance();
    						avatar.allClearCache();

    						//画像のキャッシュ削除
    						Image image = new Image();
    						image.allClearCache();

    						// アカウント情報をクリア
    						Account.clearData();
    					}catch(Exception e){
    						e.printStackTrace();
    					}
    					for (SoichaServiceTask task : soichaServiceTasks) {
    						switch (task.account_type) {
    						case ACCOUNT_TYPE_TWITTER: {
    							// アカウント挿入処理

    							Log.d("Soicha" , "soicha service account add:" + task.soichaAccount.user_name);

    							AccountDao accountDao = new AccountDao(getApplicationContext());
    							AccountEntity entity = new AccountEntity();
    							entity.screen_name = task.soichaAccount.user_name;
    							entity.user_id = Long.valueOf(task.soichaAccount.user_id);
    							entity.access_token = task.soichaAccount.oauth_token;
    							entity.access_secret = task.soichaAccount.oauth_token_secret;
    							// The new account is placed at the display number returned by
    							// getMaxDispNo, and the row id returned by insertOrReplace links
    							// the columns to it.
    							entity.disp_no = accountDao.getMaxDispNo();
    							int account_id = accountDao.insertOrReplace(entity);
    							//カラム設定更新処理
    							addTwitterColumns(account_id, task.soichaColumnList);
    							break;
    						}
    						}
    					}
    				}
    			}
    			// Reached on every path through run, so the Handler always closes the progress
    			// dialog.
    			handler.sendEmptyMessage(0);
            }
    	}).start();
    }
    
	/**
	 * Add twitter columns
	 */
	private void addTwitterColumns(int account_id,ArrayList<SoichaColumn> soichaColumnList) {
		// Turns each fetched column into a TimelineEntity through TimelineFactory, keeping the
		// column's position, and inserts it under the given account id.
		TimelineDao tDao = new TimelineDao(getApplicationContext());

		for (SoichaColumn soichaColumn : soichaColumnList) {
			// This placeholder is replaced in each handled case; unhandled types insert nothing.
			TimelineEntity entity = new TimelineEntity();
			switch (soichaColumn.column_type) {
			case COLUMN_TYPE_HOME:
				//マイタイムライン追加
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_HOME, "", "", "", "", 0);
				tDao.insert(entity);
				break;
			case COLUMN_TYPE_MENTIONS:
				//メンション追加
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_MENTIONS, "", "", "", "", 0);
				tDao.insert(entity);
				break;
			// The mixed, incoming and outgoing direct-message columns all become one TYPE_DIRECT
			// timeline.
			case COLUMN_TYPE_DM_MIX:
			case COLUMN_TYPE_DM_IN:
			case COLUMN_TYPE_DM_OUT:
				//ダイレクトメッセージ追加
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_DIRECT, "", "", "", "", 0);
				tDao.insert(entity);
				break;
			case COLUMN_TYPE_SEARCH:
				//検索カラム追加
				String searchText="";
				// The parameter is a JSON object whose "q" key holds the query; if parsing fails,
				// the column is still inserted with an empty search text.
				try {
					JSONObject hoge = new JSONObject(soichaColumn.parameter);
					searchText = hoge.getString("q");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_SEARCH, "", searchText, "", "", 0);
				tDao.insert(entity);
				break;
			case COLUMN_TYPE_FAVORITES:
				//お気に入り追加
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_FAVORITE, "", "", "", "", 0);
				tDao.insert(entity);
				break;
			case COLUMN_TYPE_LIST:
				String timeline_title = "";
				long lists_uid = 0;
				int lists_id = 0;
				// Keys are read in order, so a failure keeps earlier values: if "user" is missing,
				// title and list id are set but the owner id stays 0.
				try {
					JSONObject o = new JSONObject(soichaColumn.parameter);
					timeline_title = o.getString("fullName");
					lists_id = o.getInt("id");
					JSONObject l = o.getJSONObject("user");
					lists_uid = l.getLong("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				//リスト追加
				entity = TimelineFactory.makeTimelineEntity(account_id, soichaColumn.position, TimelineFactory.TYPE_LIST, "", "", timeline_title, Long.toString(lists_uid), lists_id);
				tDao.insert(entity);
				break;
			default:
				break;
			}
		}


	
	}
    
	/**
     * 通信エラーアラート表示
     */
	private void showErrorMessage(int status) {
		// Only these three codes show a dialog, titled with the service's code and worded with its
		// message from Soicha.self.soichaGeneral; any other status, including 0, shows nothing.
		if (status == 400 || status == 401 || status == 500) {
			new AlertDialog.Builder(SoichaServiceActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.soser_error_title_error_code) + Soicha.self.soichaGeneral.gen_code)
			.setMessage(Soicha.self.soichaGeneral.gen_msg)
			.setPositiveButton(getString(R.string.soser_dialog_ok), null)
			.show();
		}
	}
    
    private static final int PROGRESS_LOAD = 1;
    private static final int PROGRESS_SYNCHRO = 2;
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Both progress dialogs are cancelable; cancelling only hides the dialog, the worker
    	// thread keeps running and its Handler still shows the result.
    	switch (id) {
		case PROGRESS_LOAD:
	        ProgressDialog progressLoad = new ProgressDialog(this);
	        progressLoad.setMessage(getString(R.string.soser_progress_load));
	        progressLoad.setIndeterminate(true);
	        progressLoad.setCancelable(true);
	        return progressLoad;
		case PROGRESS_SYNCHRO:
	        ProgressDialog progressSynchro = new ProgressDialog(this);
	        progressSynchro.setMessage(getString(R.string.soser_progress_synchro));
	        progressSynchro.setIndeterminate(true);
	        progressSynchro.setCancelable(true);
	        return progressSynchro;
		default:
			break;
		}
    	// Unknown ids yield null, so no dialog is shown for them.
    	return null;
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent and then routing through setContentView(View) makes every
        // path record the root view.
        ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(mainView);
    }
    /* (非 Javadoc)
     * @see android.app.Activity#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The cast requires the layout root to be a ViewGroup; any other view throws
        // ClassCastException here.
        m_contentView = (ViewGroup)view;
    }
    /* (非 Javadoc)
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        m_contentView = (ViewGroup)view;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ViewにsetされているBackgroundのDrawableをnullにする。
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }
    
}
