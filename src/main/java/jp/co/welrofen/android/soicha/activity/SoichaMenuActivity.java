/*
 * Runs the account menu screen. It lists every Twitter account stored by AccountDao, plus one
 * Facebook row when its conditions hold, and switches the list between select and delete modes. It
 * also opens the add-account, Soicha service and support-timeline screens. Results come back
 * through onActivityResult, keyed by the request codes below. After an account is added it chains
 * into the easy page setup screen and then writes the queued page edits to the timeline tables.
 * Much of its state is global and lives on Soicha.self: the current account, the account list,
 * timelines, pageSetupTaskList and the scroll position.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.SoichaMenuAdapter;
import jp.co.welrofen.android.soicha.adapter.SoichaMenuElement;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DirectMessageDao;
import jp.co.welrofen.android.soicha.db.HomeDao;
import jp.co.welrofen.android.soicha.db.ListsDao;
import jp.co.welrofen.android.soicha.db.MentionsDao;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.UserEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;

import twitter4j.TwitterException;
import twitter4j.User;

/**
 * mode and backButtonEnabled are public, so code outside this class can read or change them.
 */
public class SoichaMenuActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them.
     */
    public static final int ACCOUNT = 100;
    public static final int PAGE_EASY_SETUP =101;
    public static final int PAGE_SOICHA_SERVICE =102;
    public static final int PAGE_SOICHA_STATUS =103;

    /**
     * Values for mode; changeMode flips between them and refreshes the list adapter each time.
     */
    public static final int SELECT_MODE = 1;
    public static final int DELETE_MODE = 2;

    /**
     * User whose timeline the support button opens; it is first looked up in the UserInfo cache,
     * then fetched with showUser on a miss.
     */
    private static final long SAPORT_USER_ID = 236456579l;

    public int mode;
    private FrameLayout timelineFrame;
    private ListView lv;

    /**
     * Root view saved by the setContentView overrides so onDestroy can clear its drawables.
     */
    private ViewGroup m_contentView = null;

    /**
     * While false, both the finish button and the Back key show a toast instead of leaving;
     * onActivityResult sets it false after the account screen returns.
     */
    public boolean backButtonEnabled = true;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Goes through the overridden setContentView(int), which inflates the layout and records
        // the root in m_contentView.
        this.setContentView(R.layout.soicha_menu);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        timelineFrame = (FrameLayout) this.findViewById(R.id.smenu_frame);
        // Inflated with no parent and then added to the frame by hand, so the frame's own layout
        // params apply.
        View v = inflater.inflate(R.layout.timeline, null);

        timelineFrame.addView(v);
        v.setVisibility(View.VISIBLE);

        // The body list of the timeline layout is reused here to show account rows.
        lv = (ListView)v.findViewById(R.id.timelineBody);

        lv.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The scroll position is written into global fields on Soicha.self rather than
                // kept in this activity.
                Soicha.self.tweetVisibleTop = firstVisibleItem;
                Soicha.self.tweetVisibleCount = visibleItemCount;
            }
        }
        );

        // The add-account row starts hidden to match SELECT_MODE; changeMode keeps the two in
        // step.
        backButtonEnabled = true;
        mode = SELECT_MODE;
        ((LinearLayout) findViewById(R.id.smenu_LinearAddAcount)).setVisibility(View.GONE);

        //  全アカウント表示
        createListView(lv);

        //  アカウント追加
        findViewById(R.id.smenu_ElementAddAcount).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Once the account screen returns, onActivityResult handles the outcome under the
                // ACCOUNT request code.
                moveAddAccount();
            }
        });
        // Swaps between the normal and tapped backgrounds while the view is touched.
        ChangeBackgroundListener.setTouchListenerCustom(findViewById(R.id.smenu_ElementAddAcount),
                R.drawable.background_popup_menu_area,
                R.drawable.background_popup_menu_area_tap);

        //  モードの切替
        findViewById(R.id.smenu_BtnModeChange).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeMode();
            }
        });
        ChangeBackgroundListener.setTouchListenerCustom(findViewById(R.id.smenu_BtnModeChange),
                R.drawable.background_popup_menu_area,
                R.drawable.background_popup_menu_area_tap);

        //  タイムライン画面へ
        findViewById(R.id.smenu_btn_finish).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (backButtonEnabled == false) {
                    Toast.makeText(getApplicationContext(), R.string.smenu_toast_select_account, Toast.LENGTH_SHORT).show();
                } else {
                    //  戻る
                    Intent intent = new Intent();
                    // RESULT_OK with an empty intent; the caller only learns that the menu closed
                    // normally.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Sets the Soicha button label now; onResume refreshes it again after child screens
        // return.
        changeSoichaFuncButtonVisible();

        //  soicha service
        findViewById(R.id.smenu_soicha_service).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                //  Soicha token有無でどの画面に遷移するべきかわかる
                SoichaConfig config = new SoichaConfig();
                // A non-empty Soicha token means the user is already logged in, so the status list
                // opens; otherwise the login/sign-up screen opens.
                if(SoichaUtil.isNotEmpty(config.getSoichaToken())){
                    //  すでにSoichaにログインしているので、
                    //  soicha statusを表示する。
                    Intent intent = new Intent(getApplication(), SoichaFuncListActivity.class);
                    startActivityForResult(intent, PAGE_SOICHA_STATUS);
                }else{
                    //  Soichaにログインしていないので
                    //  ログインするか新規アカウントを作成する画面へ遷移する
                    Intent intent = new Intent(getApplication(), SoichaServiceActivity.class);
                    startActivityForResult(intent, PAGE_SOICHA_SERVICE);
                }
            }
        });
        ChangeBackgroundListener.setTouchListener(findViewById(R.id.smenu_soicha_service), R.drawable.smenu_background_default);

        //  supportひとつだけのタイムライン画面へ
        findViewById(R.id.smenu_suporttimeline).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getApplicationContext(), UserTimelineActivity.class);
                ArrayList<UserEntity> userEntityList = new ArrayList<UserEntity>();
                UserInfo userInfo = UserInfo.getInstance();
                // May be null if the support user has not been cached yet; the branch below
                // handles that case.
                UserEntity supportUserEntity = userInfo.get(SAPORT_USER_ID);
                // idx tracks the position in Soicha.self.accounts, so selectAccount receives the
                // index of the first account whose twitter is non-null. For example, with accounts
                // [null, set, set] it selects index 1.
                int idx = 0;

                //  選択中アカウントが未認証なら、認証済みの最初のアカウントを選択する
                if (Soicha.self.account.twitter == null) {
                    for (Account act : Soicha.self.accounts) {
                        if (act.twitter != null) {
                            Soicha.selectAccount(idx);
                            break;
                        }
                        idx++;
                    }
                }

                // Still null after the fallback means no account is authenticated.
                if (Soicha.self.account.twitter == null) {
                    Toast.makeText(getApplicationContext(), R.string.smenu_support_timeline_not_account_error, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Not cached yet. Fetch the user on a worker thread and add it to UserInfo, then
                    // tap again on the UI thread, which reads it back as a UserEntity.
                    if (supportUserEntity == null) {
                        final View button = arg0;
                        new Thread(new Runnable() {
                            // Written on the worker thread and read in the handler; zero means the
                            // fetch succeeded.
                            int errorMessageId = 0;
                            // The Handler is built when the Runnable is constructed inside
                            // onClick, which runs on the UI thread, so handleMessage also runs on
                            // the main thread.
                            private Handler handler = new Handler() {
                                public void handleMessage(Message msg) {
                                    // On failure only a toast is shown. On success the button is
                                    // clicked again, unless the activity is finishing, and that
                                    // second onClick then finds the user in UserInfo.
                                    if (errorMessageId != 0) {
                                        Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                                    } else if (!isFinishing()) {
                                        button.performClick();
                                    }
                                }
                            };

                            public void run() {
                                User user;
                                try {
                                    // The network call runs on the worker thread, keeping it off
                                    // the UI thread.
                                    user = Soicha.self.account.twitter.showUser(SAPORT_USER_ID);
                                    userInfo.add(user);
                                } catch (TwitterException e) {
                                    errorMessageId = R.string.smenu_support_timeline_error;
                                }
                                // Sent after both success and failure so the UI thread always gets
                                // a reply.
                                handler.sendEmptyMessage(0);
                            }
                        }).start();
                        return;
                    }
                    // UserTimelineActivity receives a one-element list plus a flag marking this as
                    // the support timeline.
                    userEntityList.add(supportUserEntity);
                    intent.putExtra("userEntity", userEntityList);
                    intent.putExtra("saport_timeline_flg", true);
                    startActivity(intent);
                }
            }
        });
        ChangeBackgroundListener.setTouchListener(findViewById(R.id.smenu_suporttimeline), R.drawable.smenu_background_default);

    }
    /** ソーシャボタンの表示切替 */
    private void changeSoichaFuncButtonVisible(){
        //  Soicha token有無でどの画面に遷移するべきかわかる
        SoichaConfig config = new SoichaConfig();
        // The same token test as the click handler, so the label always matches the screen the
        // button will open.
        if(SoichaUtil.isNotEmpty(config.getSoichaToken())){
            //  既にログインしているのでボタンの表示文言をSoichaStatusに変更
            ((TextView)findViewById(R.id.semu_soicha_login)).setText(R.string.smenu_title_soicha_status);
        }else{
            //  まだログインしていないのでボタンの表示文言をSoichaLoginに変更
            ((TextView)findViewById(R.id.semu_soicha_login)).setText(R.string.smenu_title_soicha_login);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false when Back is blocked, so the system does not close the activity.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backButtonEnabled == false) {
                Toast.makeText(getApplicationContext(), R.string.smenu_toast_select_account, Toast.LENGTH_SHORT).show();
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        // Login state can change in the Soicha screens, so the label is recomputed on every
        // resume.
        changeSoichaFuncButtonVisible();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch(requestCode) {
            case ACCOUNT:
                // changeMode toggles whichever mode is current. If the add-account row was reached
                // from delete mode, this returns the list to select mode.
                backButtonEnabled = false;
                //  全アカウント削除モード移行
                changeMode();
                //  全アカウント表示
                createListView(lv);
                if (intent != null) {
                    Bundle hands = intent.getExtras();
                    if (hands != null) {
                        // 新しいアカウントが追加された
                        Intent in = new Intent(getApplication(), PageEasySetupActivity.class);
                        // Passes the last timeline index; with 4 timelines it sends 3.
                        in.putExtra("page_max_disp_no", (Soicha.self.timelines.size() - 1));
                        startActivityForResult(in, PAGE_EASY_SETUP);
                    }
                }
                break;
        }

        // Kept outside the switch; an ACCOUNT result falls through these checks without matching
        // any of them.
        if (requestCode == PAGE_EASY_SETUP) {
            if (resultCode == RESULT_OK) {
                //  タイムライン編集結果を反映
                TimelineDao tDao = new TimelineDao(getApplicationContext());
                // Tasks are applied in list order. Each one becomes an insert, a delete or an
                // update in TimelineDao.
                for (PageSetupTask task : Soicha.self.pageSetupTaskList) {
                    switch (task.page_setup_type) {
                        case PageSetupActivity.PAGE_SETUP_ADD:     //  追加
                            tDao.insert(task.page_setup_entity);
                            break;
                        case PageSetupActivity.PAGE_SETUP_REMOVE:     //  削除
                            // Removing a page also deletes the cached rows of that page type for
                            // its account.
                            tDao.delete(task.page_setup_account_id, task.page_setup_target_no);
                            switch (task.page_setup_remove_type) {
                                case TimelineFactory.TYPE_HOME:
                                    HomeDao homeDao = new HomeDao(getApplicationContext());
                                    homeDao.delete(task.page_setup_account_id);
                                    break;
                                case TimelineFactory.TYPE_MENTIONS:
                                    MentionsDao mentionsDao = new MentionsDao(getApplicationContext());
                                    mentionsDao.delete(task.page_setup_account_id);
                                    break;
                                case TimelineFactory.TYPE_DIRECT:
                                    DirectMessageDao directMessageDao = new DirectMessageDao(getApplicationContext());
                                    directMessageDao.delete(task.page_setup_account_id);
                                    break;
                                case TimelineFactory.TYPE_LIST:
                                    ListsDao listsDao = new ListsDao(getApplicationContext());
                                    // The list title is read from Soicha.self.timelines by target
                                    // number, so that list must still hold the page at that index.
                                    listsDao.delete(task.page_setup_account_id, Soicha.self.timelines.get(task.page_setup_target_no).title);
                                    break;
                            }
                            break;
                        case PageSetupActivity.PAGE_SETUP_CHANGE:     //  更新
                            tDao.updateProcessForPageEdit(task.page_setup_entity);
                            break;
                    }
                }
                return;
            }
        }else if(requestCode == PAGE_SOICHA_SERVICE && resultCode == Activity.RESULT_OK){
            changeSoichaFuncButtonVisible();
            //  全アカウント表示
            createListView(lv);
        }else if(requestCode == PAGE_SOICHA_STATUS ){
            //  全アカウント表示
            createListView(lv);
        }
    }
    
    /**
     * SoichaMenuのListViewを生成する
     * @param lv
     */
    private void createListView(ListView lv) {
        // Rebuilt from the database on every call, and a new adapter replaces the old one.
        AccountDao accountDao = new AccountDao(getApplicationContext());
        ArrayList<AccountEntity> accountList = accountDao.getAllAccount();

        ArrayList<SoichaMenuElement> dataList = new ArrayList<SoichaMenuElement>();

        //Twitterの全アカウント
        SoichaMenuElement el;
        for (AccountEntity accountEntity : accountList) {
            el = new SoichaMenuElement();
            el.smenu_account_id = accountEntity.accountid;
            el.smenu_user_id = accountEntity.user_id;
            el.smenu_TxtAccount = accountEntity.screen_name;
            // Row type 1 marks a Twitter account; 2 below marks Facebook.
            el.type = 1;
            dataList.add(el);
        }
        SoichaConfig config = new SoichaConfig();
        //Facebookアカウント
        if (SoichaUtil.createFacebook(0L).isSessionValid() && config.getSoichaFuncFaceBook() && SoichaUtil.isSoichaPro()){
            el = new SoichaMenuElement();
            // Account id 0 plus a user id and name that are looked up by the current Twitter
            // account's userid.
            el.smenu_account_id = 0;
            el.smenu_user_id = config.getFacebookUserId(Soicha.self.account.userid);
            el.smenu_TxtAccount = config.getFacebookName(Soicha.self.account.userid);
            el.type = 2;
            dataList.add(el);
        }

        SoichaMenuAdapter soichaMenuAdapter = new SoichaMenuAdapter(this, R.layout.soicha_menu_element, dataList);
        lv.setAdapter(soichaMenuAdapter);
    }

    /**
     * アカウント追加
     */
    private void moveAddAccount() {
        Intent in = new Intent(getApplicationContext(), AccountActivity.class);
        in.putExtra("add_twitter_account_key", true);
        startActivityForResult(in, SoichaMenuActivity.ACCOUNT);
    }

    /**
     * モード切替
     */
    private void changeMode() {
        // The cast relies on createListView having set a SoichaMenuAdapter; onCreate calls it
        // before any mode change.
        SoichaMenuAdapter menuAdapter = (SoichaMenuAdapter) lv.getAdapter();

        TextView txtTitleAccount = (TextView) findViewById(R.id.smenu_TxtTitleAccount);
        LinearLayout linAddAccount = (LinearLayout) findViewById(R.id.smenu_LinearAddAcount);
        if (mode == SELECT_MODE) {         // 選択モード

            //  削除モードへ
            txtTitleAccount.setText(R.string.smenu_title_account_delete);
            txtTitleAccount.setTextColor(Color.RED);
            mode = DELETE_MODE;
            menuAdapter.notifyDataSetChanged();

            linAddAccount.setVisibility(View.VISIBLE);

        } else {     //  削除モード

            //  選択モードへ
            txtTitleAccount.setText(R.string.smenu_title_account);
            txtTitleAccount.setTextColor(
                getResources().getColor(R.drawable.smenu_textcolor_default));
            mode = SELECT_MODE;
            menuAdapter.notifyDataSetChanged();

            linAddAccount.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with no parent and passing the view on keeps m_contentView set for this path
        // too.
        ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(mainView);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The cast requires every layout root given to this activity to be a ViewGroup.
        m_contentView = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, LayoutParams lp) {
        super.setContentView(view, lp);
        m_contentView = (ViewGroup) view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears drawables under the saved root after the framework teardown, then drops the
        // reference.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        // Only a request to the VM; collection is not guaranteed.
        System.gc();
    }
}
