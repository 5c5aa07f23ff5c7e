/*
 * Shows the logged-in account's mute entries in a list, under three tabs: string, user and client
 * mutes. onCreate inflates a timeline layout into a frame and wires up the ListView, the tab
 * buttons, the edit-mode toggle and the add button. Each tab click, and each OK result from the
 * input screen, calls changeListView. That method reads comma-separated settings from
 * SoichaConfig, builds SoichaMuteElement rows and refills the one shared adapter. intSelectBtn
 * holds the current tab, and menuMode records whether the adapter is in edit mode. The
 * setContentView overrides keep the root view so that onDestroy can clear its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.SoichaMuteAdapter;
import jp.co.welrofen.android.soicha.adapter.SoichaMuteElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;

public class SoichaMuteActivity extends Activity {
	public static final String SCREEN_MODE = "lstsv_screen_mode";
	public static final String SCREEN_NAME = "lstsv_screen_name";
	public static final String USER_ID = "lstsv_user_id";
	public static final int IMAGE_KEY_VISIBEL = 1;
	public static final int IMAGE_KEY_GONE = 2;
	public static final int ORG_PROFILE_BTN_ADDLIST = 1;
	public static final int ORG_PROFILE_BTN_LIST = 2;
	private ArrayList<SoichaMuteElement> dataList;
	private FrameLayout gl;
	private int intScreenMode;
	private long intUserId;
	private String strScreenName;
	/**
	 * Root view recorded by each setContentView override, so onDestroy can walk it and release
	 * drawables; set to null once that is done.
	 */
	private ViewGroup m_contentView = null;
	private ListView lv;
	private SoichaMuteAdapter soichaMuteAdapter;
	private int intUserType;
	private int intSelectBtn; //選択中のミュート種別(string:1,user:2,client:3)
	/**
	 * User-type values stored in intUserType and passed to changeListView.
	 */
	private final int MY_USER = 1;
	private final int OTHERS_USER = 2;
	/**
	 * Request code for the input screen started by moveListInput; onActivityResult does not
	 * compare against it.
	 */
	public static final int MAKE_NEW_MUTE = 110;
	//選択ミュートタイプ(ログイン中の場合)
	private final int SELECT_STRING = 1;
	private final int SELECT_USER = 2;
	private final int SELECT_CLIENT = 3;

	/**
	 * Dialog ids handled by onCreateDialog; PROGRESS_CHECKBOX is shown and removed through
	 * dispCheckBoxDialog and removeCheckBoxDialog.
	 */
	private final int PROGRESS_LOAD = 1;
	private final int PROGRESS_CHECKBOX = 2;
	/**
	 * True while the edit button area is visible and the adapter is in mode 1; changeListView
	 * resets it to false on every call.
	 */
	private boolean menuMode = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before any content is set, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the override below, which inflates the layout and records its root in
		// m_contentView.
		setContentView(R.layout.soicha_mute);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		gl = (FrameLayout)findViewById(R.id.mutsv_frame);

			// The timeline layout is inflated without a parent and then added to the frame, so its
			// list lives inside mutsv_frame.
			View v = inflater.inflate(R.layout.timeline, null);
			gl.addView(v);
			v.setVisibility(View.VISIBLE);

		// The list is looked up in the inflated timeline view, not in the activity's own layout.
		lv = (ListView)v.findViewById(R.id.timelineBody);
    	lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only the scroll position is used; it is written into shared fields on
				// Soicha.self on every scroll, and state changes are ignored.
				Soicha.self.tweetVisibleTop = firstVisibleItem;
				Soicha.self.tweetVisibleCount = visibleItemCount;
			}
    	});

		//暫定的にログインユーザーのミュート設定が入力したものとなる
		intScreenMode = 2;
		// changeListView reads Soicha.self.account.userid, so the screen must close here, before
		// any list is built, if no account is set.
		if (Soicha.self.account == null) {
			//ユーザ情報がない場合は終了
			finish();
			return;
		}
		intUserId = Soicha.self.account.userid;
		strScreenName = Soicha.self.account.loginname;
		// intUserId was copied from account.userid two lines up, so this test holds and
		// intUserType becomes MY_USER.
		if(Soicha.self.account.userid == intUserId){
			intUserType = MY_USER;
		}else{
			intUserType = OTHERS_USER;
		}
		intSelectBtn = SELECT_STRING;

		// Starts empty; changeListView later replaces this field with the list it builds.
		dataList = new ArrayList<SoichaMuteElement>();

		//リスト作成
		soichaMuteAdapter = new SoichaMuteAdapter(this,R.layout.mute_element,dataList);

		// The first list shown is the string-mute tab, because intSelectBtn was just set to
		// SELECT_STRING.
		changeListView(intScreenMode,intUserType,intSelectBtn);

		//ミュート種別タブの切り替え
		findViewById(R.id.mutsv_TxtString).setOnClickListener(new View.OnClickListener() {
			// Each tab stores its type in intSelectBtn before rebuilding, so later calls such as
			// moveListInput know which tab is open.
			public void onClick(View arg0) {
				intSelectBtn = SELECT_STRING;
				changeListView(intScreenMode,intUserType,intSelectBtn);
			}
		});
		findViewById(R.id.mutsv_TxtUser).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				intSelectBtn = SELECT_USER;
				changeListView(intScreenMode,intUserType,intSelectBtn);
			}
		});
		findViewById(R.id.mutsv_TxtClient).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				intSelectBtn = SELECT_CLIENT;
				changeListView(intScreenMode,intUserType,intSelectBtn);
			}
		});

		//編集モード切り替え
		findViewById(R.id.mutsv_ImgMode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles edit mode by showing or hiding the button area and switching the adapter
				// between mode 1 and mode 0; notifyDataSetChanged redraws the rows in the new
				// mode.
				if (!menuMode) {
					((LinearLayout)findViewById(R.id.mutsv_menu_button_area)).setVisibility(View.VISIBLE);
					soichaMuteAdapter.setMode(1);
					menuMode = true;
					soichaMuteAdapter.notifyDataSetChanged();
				} else {
					((LinearLayout)findViewById(R.id.mutsv_menu_button_area)).setVisibility(View.GONE);
					soichaMuteAdapter.setMode(0);
					menuMode = false;
					soichaMuteAdapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.mutsv_add_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the input screen for a new mute of the currently selected type.
				moveListInput();
			}
		});
		ChangeBackgroundListener.setTouchListenerCustom(findViewById(R.id.mutsv_add_menu),
				R.drawable.background_popup_menu_area,
				R.drawable.background_popup_menu_area_tap);
	}

	/**
	 * リスト切り替え
	 * @param org_mode
	 * @param user_type
	 * @param select_mode
	 */
	private void changeListView(final int org_mode,final int user_type,final int select_mode){

		//表示用リスト
		ArrayList<SoichaMuteElement> dataList = new ArrayList<SoichaMuteElement>();
		// Every call makes the three tabs and the mode image visible, hides the menu area and
		// forces the adapter back to mode 0, so switching tabs always leaves edit mode.
		TextView txtString = (TextView)findViewById(R.id.mutsv_TxtString);
		TextView txtUser = (TextView)findViewById(R.id.mutsv_TxtUser);
		TextView txtClient = (TextView)findViewById(R.id.mutsv_TxtClient);
		ImageView imgMenu = (ImageView)findViewById(R.id.mutsv_ImgMode);
		ImageView img = (ImageView)findViewById(R.id.mute_DustBoxImage);
		txtString.setVisibility(View.VISIBLE);
		txtUser.setVisibility(View.VISIBLE);
		txtClient.setVisibility(View.VISIBLE);
		imgMenu.setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.mutsv_change_area)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.mutsv_menu_button_area)).setVisibility(View.GONE);
		soichaMuteAdapter.setMode(0);
		menuMode = false;
		// A new config object is read on each call. userid comes from the current account, which
		// must not be null here.
		SoichaConfig config=new SoichaConfig();
		long userid= Soicha.self.account.userid;
		// Tells the adapter which mute type its rows belong to.
		soichaMuteAdapter.setMuteTgt(select_mode);
		String muteStr,muteTargetHome,muteTargetMention,muteTargetDM,muteTargetLists,muteTargetSearch;
		// Each case highlights its own tab, dims the other two, then loads that type's settings.
		switch(select_mode){
		case SELECT_STRING:
			txtString.setBackgroundResource(R.drawable.mutsv_background_textview);
			txtString.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview));
			txtUser.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtUser.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtClient.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtClient.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			// Six parallel comma-separated settings: the mute strings, plus one flag list for each
			// of five timelines. Position i in every list refers to the i-th mute string.
			muteStr=config.getTimelineMute(userid);
			muteTargetHome=config.getMuteHomeTimeline(userid);
			muteTargetMention=config.getMuteMentionTimeline(userid);
			muteTargetDM=config.getMuteDMTimeline(userid);
			muteTargetLists=config.getMuteListsTimeline(userid);
			muteTargetSearch=config.getMuteSearchTimeline(userid);
			// An empty or whitespace-only mute string leaves dataList empty, so the tab shows no
			// rows.
			if(muteStr.trim().length()>0){//ミュート文字列をコンマで分割
				String[] muteStrList = muteStr.split(",");
				String[] muteTargetHomeList = muteTargetHome.split(",");
				String[] muteTargetMentionList = muteTargetMention.split(",");
				String[] muteTargetDMList = muteTargetDM.split(",");
				String[] muteTargetListsList = muteTargetLists.split(",");
				String[] muteTargetSearchList = muteTargetSearch.split(",");
				// Only the home flag list's length is compared with the strings. The other four
				// lists are indexed at i without a check, so each must have at least as many
				// entries. For example, "a,b" with home "1,0" gives two rows.
				if(muteStrList.length == muteTargetHomeList.length){//ミュート文字列数とミュート対象数が同数の場合
					// Becomes true once a label has been added, so the next label is preceded by a
					// comma; it is reset after each row.
					boolean isCamma = false;
					SoichaMuteElement elem;
					for(int i = 0;i < muteStrList.length;i++){
						// Only an exact "1" turns a target on. For flags home=1, mention=0, DM=1,
						// lists=0, search=1 the label becomes "ホーム,メッセージ,検索". Search is last, so
						// it does not set isCamma.
						StringBuffer targetBuf = new StringBuffer();
						if(muteTargetHomeList[i].equals("1")){
							targetBuf.append("ホーム");
							isCamma = true;
						}
						if(muteTargetMentionList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("＠関連");
							isCamma = true;
						}
						if(muteTargetDMList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("メッセージ");
							isCamma = true;
						}
						if(muteTargetListsList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("リスト");
							isCamma = true;
						}
						if(muteTargetSearchList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("検索");
						}
						// Pairs the mute string with its joined target label; the label is empty
						// when no flag is "1".
						elem = new SoichaMuteElement(muteStrList[i],targetBuf.toString());
						dataList.add(elem);
						isCamma = false;
					}
				}
			}
			break;
		// Same parsing as the string case, reading the user-mute settings instead.
		case SELECT_USER:
			txtString.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtString.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtUser.setBackgroundResource(R.drawable.mutsv_background_textview);
			txtUser.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview));
			txtClient.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtClient.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			muteStr=config.getUserMute(userid);
			muteTargetHome=config.getMuteHomeUser(userid);
			muteTargetMention=config.getMuteMentionUser(userid);
			muteTargetDM=config.getMuteDMUser(userid);
			muteTargetLists=config.getMuteListsUser(userid);
			muteTargetSearch=config.getMuteSearchUser(userid);
			if(muteStr.trim().length()>0){//ミュート文字列をコンマで分割
				String[] muteStrList = muteStr.split(",");
				String[] muteTargetHomeList = muteTargetHome.split(",");
				String[] muteTargetMentionList = muteTargetMention.split(",");
				String[] muteTargetDMList = muteTargetDM.split(",");
				String[] muteTargetListsList = muteTargetLists.split(",");
				String[] muteTargetSearchList = muteTargetSearch.split(",");
				if(muteStrList.length == muteTargetHomeList.length){//ミュート文字列数とミュート対象数が同数の場合
					boolean isCamma = false;
					SoichaMuteElement elem;
					for(int i = 0;i < muteStrList.length;i++){
						StringBuffer targetBuf = new StringBuffer();
						if(muteTargetHomeList[i].equals("1")){
							targetBuf.append("ホーム");
							isCamma = true;
						}
						if(muteTargetMentionList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("＠関連");
							isCamma = true;
						}
						if(muteTargetDMList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("メッセージ");
							isCamma = true;
						}
						if(muteTargetListsList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("リスト");
							isCamma = true;
						}
						if(muteTargetSearchList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("検索");
						}
						elem = new SoichaMuteElement(muteStrList[i],targetBuf.toString());
						dataList.add(elem);
						isCamma = false;
					}
				}
			}
			break;
		// Same parsing again, reading the client-mute settings.
		case SELECT_CLIENT:
			txtString.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtString.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtUser.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtUser.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtClient.setBackgroundResource(R.drawable.mutsv_background_textview);
			txtClient.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview));
			muteStr=config.getClientMute(userid);
			muteTargetHome=config.getMuteHomeClient(userid);
			muteTargetMention=config.getMuteMentionClient(userid);
			muteTargetDM=config.getMuteDMClient(userid);
			muteTargetLists=config.getMuteListsClient(userid);
			muteTargetSearch=config.getMuteSearchClient(userid);
			if(muteStr.trim().length()>0){//ミュート文字列をコンマで分割
				String[] muteStrList = muteStr.split(",");
				String[] muteTargetHomeList = muteTargetHome.split(",");
				String[] muteTargetMentionList = muteTargetMention.split(",");
				String[] muteTargetDMList = muteTargetDM.split(",");
				String[] muteTargetListsList = muteTargetLists.split(",");
				String[] muteTargetSearchList = muteTargetSearch.split(",");
				if(muteStrList.length == muteTargetHomeList.length){//ミュート文字列数とミュート対象数が同数の場合
					boolean isCamma = false;
					SoichaMuteElement elem;
					for(int i = 0;i < muteStrList.length;i++){
						StringBuffer targetBuf = new StringBuffer();
						if(muteTargetHomeList[i].equals("1")){
							targetBuf.append("ホーム");
							isCamma = true;
						}
						if(muteTargetMentionList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("＠関連");
							isCamma = true;
						}
						if(muteTargetDMList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("メッセージ");
							isCamma = true;
						}
						if(muteTargetListsList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("リスト");
							isCamma = true;
						}
						if(muteTargetSearchList[i].equals("1")){
							if(isCamma){
								targetBuf.append(",");
							}
							targetBuf.append("検索");
						}
						elem = new SoichaMuteElement(muteStrList[i],targetBuf.toString());
						dataList.add(elem);
						isCamma = false;
					}
				}
			}
			break;
		// Any other value, such as 0, highlights the client tab but reads no settings, so the list
		// is empty.
		default:
			txtString.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtString.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtUser.setBackgroundResource(R.drawable.mutsv_background_textview_dis);
			txtUser.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview_dis));
			txtClient.setBackgroundResource(R.drawable.mutsv_background_textview);
			txtClient.setTextColor(this.getResources().getColor(R.drawable.mutsv_textcolor_textview));
			break;
		}

		//リスト作成
		this.dataList = dataList;
		// The adapter is emptied and refilled one element at a time, then attached to the list
		// again and told to redraw.
		soichaMuteAdapter.clear();
		Iterator<SoichaMuteElement> elemIte = dataList.iterator();
		while (elemIte.hasNext()) {
			SoichaMuteElement tmpelem = elemIte.next();
			soichaMuteAdapter.add(tmpelem);
		}
		//lvリスト追加
		lv.setAdapter(soichaMuteAdapter);
		soichaMuteAdapter.notifyDataSetChanged();

	}

	/**
	 * Passes the current tab as INPUT_TYPE, with DISP_MODE 0 and empty MODIFY_STR and CHK_TARGET.
	 * The result arrives in onActivityResult.
	 */
	public void moveListInput(){
		Intent muteAddIntent = new Intent(this,SoichaMuteInputActivity.class);
		muteAddIntent.putExtra("INPUT_TYPE", intSelectBtn);
		muteAddIntent.putExtra("DISP_MODE", 0);
		muteAddIntent.putExtra("MODIFY_STR", "");
		muteAddIntent.putExtra("CHK_TARGET", "");
		startActivityForResult(muteAddIntent, MAKE_NEW_MUTE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any OK result, whatever its request code, switches to the tab named by MODE_TYPE and
		// rebuilds the list. If MODE_TYPE is missing, getInt returns 0, which hits
		// changeListView's default case and shows an empty client tab.
		if (resultCode == Activity.RESULT_OK) {
			intSelectBtn = intent.getExtras().getInt("MODE_TYPE");
			changeListView(intScreenMode,intUserType,intSelectBtn);
		}
		// The superclass is called for every result, OK or not.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both known ids build an indeterminate, cancelable progress dialog and differ only in
		// their message; any other id is passed to the superclass.
		if (id == PROGRESS_LOAD) {
			ProgressDialog loadDialog = new ProgressDialog(this);
			dialog = loadDialog;
			loadDialog.setMessage(getText(R.string.lstsv_dialog_loading));
			loadDialog.setIndeterminate(true);
			loadDialog.setCancelable(true);
		} else if (id == PROGRESS_CHECKBOX) {
			ProgressDialog loadDialog = new ProgressDialog(this);
			dialog = loadDialog;
			loadDialog.setMessage(getText(R.string.lstsv_checkbox_dialog_loading));
			loadDialog.setIndeterminate(true);
			loadDialog.setCancelable(true);
		} else {
			//通常はここにくるはずがない
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The account is checked again on every resume, so the screen closes if the account has
		// become null while it was in the background.
		if (Soicha.self.account == null) {
			//ユーザ情報がない場合は終了
			finish();
		}
	}
	public void dispCheckBoxDialog() {
		// Shows the checkbox progress dialog through the managed-dialog mechanism, which calls
		// onCreateDialog with PROGRESS_CHECKBOX.
		showDialog(PROGRESS_CHECKBOX);
	}

	public void removeCheckBoxDialog() {
		// removeDialog discards the dialog, so the next dispCheckBoxDialog builds a new one
		// through onCreateDialog.
		removeDialog(PROGRESS_CHECKBOX);
	}

	/**
	 * Accessors for the screen mode, which onCreate sets to 2.
	 */
	public int getIntScreenMode() {
		return intScreenMode;
	}

	public void setIntScreenMode(int intScreenMode) {
		this.intScreenMode = intScreenMode;
	}

	/**
	 * Accessors for the stored user id, which onCreate copies from the account.
	 */
	public long getIntUserId() {
		return intUserId;
	}

	public void setIntUserId(long intUserId) {
		this.intUserId = intUserId;
	}

	public void setContentView(int layoutResID) {
		// Inflates without a parent and delegates to the View overload so m_contentView is
		// recorded; the layout's root must be a ViewGroup or the cast fails.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	public void setContentView(View view) {
		super.setContentView(view);
		// Keeps the root so onDestroy can release its drawables.
		m_contentView = (ViewGroup) view;
	}

	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		// Same bookkeeping for the overload that takes layout parameters.
		m_contentView = (ViewGroup) view;
	}

	protected void onDestroy() {
		super.onDestroy();
		// setContentView runs in onCreate before the account check, so m_contentView is set here
		// even when the screen closed early. Drawables are cleared recursively, the reference is
		// dropped, and a garbage collection is requested.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
