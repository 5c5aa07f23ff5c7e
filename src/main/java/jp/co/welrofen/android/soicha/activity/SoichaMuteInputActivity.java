/*
 * Lets the user add or edit entries in a per-account mute list of words, users or clients, and
 * choose which of five timelines (home, mention, DM, lists, search) each entry applies to. The
 * launching intent sets the list type, the mode, the entry being edited and the boxes that start
 * checked. Check-box clicks keep five boolean fields in step with the boxes. On execute, the typed
 * text is split on commas and each part goes to makeNewMute or makeModifyMute. For a known list
 * type, these read six parallel comma-separated strings from SoichaConfig for the current account,
 * append or rewrite one entry and one "1"/"0" flag in each, and write them back, after which the
 * activity returns RESULT_OK.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;

public class SoichaMuteInputActivity extends Activity {
	/**
	 * Values of the DISP_MODE extra: insert appends new entries, and update rewrites each stored
	 * entry equal to MODIFY_STR.
	 */
	public static final int 	MUTE_INSERT_MODE			= 0;
	public static final int 	MUTE_UPDATE_MODE			= 1;
	
	/**
	 * Root view of the layout, recorded by every setContentView override below.
	 */
	private ViewGroup 	m_contentView = null;			// コンテントビュー
	
	/**
	 * Dialog id that onCreateDialog turns into a progress dialog.
	 */
	private final int 			PROGRESS_LOAD		= 1;
	/**
	 * Values of the INPUT_TYPE extra that select the list to edit: words, users or clients. Any
	 * other value changes no stored list and leaves the label text as the layout sets it.
	 */
	private final int			SELECT_STRING		= 1;
	private final int			SELECT_USER			= 2;
	private final int			SELECT_CLIENT		= 3;
	
	/**
	 * Starts as the DISP_MODE extra. The execute handler sets it to insert after the first
	 * replacement, so it is not fixed for the life of the screen.
	 */
	private int					dispMode			= 0;
	/**
	 * Entry being edited. It fills the text box at start and is compared with stored entries by
	 * exact, case-sensitive equality when replacing.
	 */
	private String				modifyStr			= "";
	/**
	 * Comma-separated timeline labels whose boxes start checked. It must not be null, because
	 * onCreate calls trim on it.
	 */
	private String				chkTarget			= "";
	
	/**
	 * Per-timeline flags written as "1" or "0" into the flag lists. They follow the check boxes:
	 * set for the boxes an edit pre-checks, and changed when a box is clicked.
	 */
	private boolean				homeChk				= false;
	private boolean				mentionChk			= false;
	private boolean				dmChk				= false;
	private boolean				listsChk			= false;
	private boolean				searchChk			= false;
	
	@Override
	protected void onCreate( Bundle icicle ) {
		super.onCreate(icicle);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.mute_input);
		
		// 押されたボタンの種類を取得
		final int muteType = getIntent().getExtras().getInt("INPUT_TYPE");
		// The intent must carry extras, or getExtras returns null and these reads throw.
		this.dispMode = getIntent().getExtras().getInt("DISP_MODE");
		this.modifyStr = getIntent().getExtras().getString("MODIFY_STR");
		this.chkTarget = getIntent().getExtras().getString("CHK_TARGET");
		
		// 各種アイテムの取得
		final TextView listName = (TextView)findViewById(R.id.mutad_label);
		final EditText muteStr  = (EditText)findViewById(R.id.mutad_listname);
		final CheckBox muteHome 	= (CheckBox) findViewById(R.id.mutad_open_check_home);
		final CheckBox muteMention 	= (CheckBox) findViewById(R.id.mutad_open_check_mention);
		final CheckBox muteDM 		= (CheckBox) findViewById(R.id.mutad_open_check_dm);
		final CheckBox muteLists 	= (CheckBox) findViewById(R.id.mutad_open_check_list);
		final CheckBox muteSearch 	= (CheckBox) findViewById(R.id.mutad_open_check_search);
		
		// 各種処理のセット
		muteStr.setText(this.modifyStr);
		
		// A blank target skips the loop and leaves every box and flag false.
		if (this.chkTarget.trim().length() > 0)
		{
			// Labels are matched exactly, with no trimming, so "ホーム,検索" checks home and search,
			// but "ホーム, 検索" checks only home.
			String[] chkMute = this.chkTarget.split(",");
			for(int i=0; i<chkMute.length; i++)
			{
				if (chkMute[i].equals("ホーム"))
				{
					// The assignment sets the field and passes true, so the flag and the box start
					// out equal.
					muteHome.setChecked(homeChk = true);
				}
				
				if (chkMute[i].equals("＠関連"))
				{
					muteMention.setChecked(mentionChk = true);
				}
				
				if (chkMute[i].equals("メッセージ"))
				{
					muteDM.setChecked(dmChk = true);
				}
				
				if (chkMute[i].equals("リスト"))
				{
					muteLists.setChecked(listsChk = true);
				}
				
				if (chkMute[i].equals("検索"))
				{
					muteSearch.setChecked(searchChk = true);
				}
			}
		}
		
		// 表示文字列の設定
		switch(muteType)
		{
		// Only the label text depends on muteType here; the same value is passed on to the save
		// methods.
		case SELECT_STRING:	listName.setText(R.string.mute_input_string_home);	break;
		case SELECT_USER:	listName.setText(R.string.mute_input_string_user);	break;
		case SELECT_CLIENT:	listName.setText(R.string.mute_input_string_client);break;
		default:break;
		}
		
		// 実行ボタンが押された場合の処理
		findViewById( R.id.mutad_execute )
		.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Names the same text box that onCreate filled; it shadows the outer label view.
				final EditText listName   = (EditText)findViewById(R.id.mutad_listname);
				
				// The stored lists are comma-separated, so each comma-separated part is saved as
				// its own entry with the same flags. An edit replaces the entry with the first
				// part and adds the others.
				// Saves only when the trimmed text is non-empty and the mode is known. Blank input
				// still closes the screen with RESULT_OK.
				for (String part : listName.getText().toString().split(","))
				{
					// The save methods read the text box themselves, so each part is written into
					// it before the call. After the loop the box holds the last part.
					listName.setText(part);
					// Blank parts are skipped, so "a,,b" saves two entries, "a" and "b".
					if (dispMode == MUTE_INSERT_MODE && listName.getText().toString().trim().length() > 0)
					{
						makeNewMute(muteType);
					}
					else if (dispMode == MUTE_UPDATE_MODE && listName.getText().toString().trim().length() > 0)
					{
						// In update mode only the first non-blank part replaces MODIFY_STR.
						makeModifyMute(muteType);
						// Switching to insert makes later parts append instead of replacing again.
						// Editing "a" with the text "x,y" stores "x" where "a" was and adds "y" at
						// the end.
						dispMode = MUTE_INSERT_MODE;
					}
				}
				
				// MODE_TYPE tells the caller which list type was edited. RESULT_OK is returned
				// even when nothing was saved.
				Intent data = new Intent();
				data.putExtra("MODE_TYPE", muteType);
				SoichaMuteInputActivity.this.setResult(Activity.RESULT_OK,data);
				SoichaMuteInputActivity.this.finish();
			}
		} );
		
		// ホームにチェックが入った場合の処理
		muteHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flags follow each click, so the save methods use the boxes' state at the
				// last click rather than reading the boxes again.
				homeChk = muteHome.isChecked();
			}
		});
		
		// ＠関連にチェックが入った場合の処理
		muteMention.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mentionChk = muteMention.isChecked();
			}
		});
		
		// DMにチェックが入った場合の処理
		muteDM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dmChk = muteDM.isChecked();
			}
		});
		
		// リストにチェックが入った場合の処理
		muteLists.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listsChk = muteLists.isChecked();
			}
		});
		
		// 検索にチェックが入った場合の処理
		muteSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchChk = muteSearch.isChecked();
			}
		});
	}
	
	
	/**
	 * 新規ミュートの追加
	 * @param muteType ミュートするもの(String/User/Client)
	 */
	private void makeNewMute(int muteType)
	{
		// 各種変数の取得
		final EditText listName   = (EditText)findViewById(R.id.mutad_listname);
		final CheckBox muteHome 	= (CheckBox) findViewById(R.id.mutad_open_check_home);
		final CheckBox muteMention 	= (CheckBox) findViewById(R.id.mutad_open_check_mention);
		final CheckBox muteDM 		= (CheckBox) findViewById(R.id.mutad_open_check_dm);
		final CheckBox muteLists 	= (CheckBox) findViewById(R.id.mutad_open_check_list);
		final CheckBox muteSearch 	= (CheckBox) findViewById(R.id.mutad_open_check_search);
    	
		// ミュート文字列を登録する
    	String listNameStr = listName.getText().toString().trim();
    	// A new config object is made on every call, and all reads and writes below go through it.
    	SoichaConfig config = new SoichaConfig();
    	try {
			// Every list is stored under the current account's user id, so each account keeps its
			// own mute lists.
			long userid = Soicha.self.account.userid;
			
			// Each branch keeps the same rule: the entry list and its five flag lists grow by
			// exactly one item together, so index i in one list matches index i in every other.
			switch(muteType)
			{
			case SELECT_STRING:
				{
					String strMuteStr 		    = config.getTimelineMute(userid);
					String chkMuteStrHome 	    = config.getMuteHomeTimeline(userid);
					String chkMuteStrMention 	= config.getMuteMentionTimeline(userid);
					String chkMuteStrDM    	    = config.getMuteDMTimeline(userid);
					String chkMuteStrLists    	= config.getMuteListsTimeline(userid);
					String chkMuteStrSearch    	= config.getMuteSearchTimeline(userid);
					
					// 文字列の編集(ミュートワード)
					if (strMuteStr.trim().length() > 0)
					{
						strMuteStr = strMuteStr + ",";
					}
					// The untrimmed text is appended. The click passes one comma-separated part at
					// a time, so it stays a single entry aligned with the flag lists.
					strMuteStr = strMuteStr + listName.getText().toString();
					
					// ホーム
					if (chkMuteStrHome.trim().length() > 0)
					{
						chkMuteStrHome = chkMuteStrHome + ",";
					}
					// With a stored home list of "1" and the home box unchecked, this gives "1,0",
					// which lines up with "foo,bar".
					chkMuteStrHome = chkMuteStrHome + (this.homeChk ? "1" : "0");
					
					// ＠関連
					if (chkMuteStrMention.trim().length() > 0)
					{
						chkMuteStrMention = chkMuteStrMention + ",";
					}
					chkMuteStrMention = chkMuteStrMention + (this.mentionChk ? "1" : "0");
					
					// DM
					if (chkMuteStrDM.trim().length() > 0)
					{
						chkMuteStrDM = chkMuteStrDM + ",";
					}
					chkMuteStrDM = chkMuteStrDM + (this.dmChk ? "1" : "0");
					
					// リスト
					if (chkMuteStrLists.trim().length() > 0)
					{
						chkMuteStrLists = chkMuteStrLists + ",";
					}
					chkMuteStrLists = chkMuteStrLists + (this.listsChk ? "1" : "0");
					
					// 検索
					if (chkMuteStrSearch.trim().length() > 0)
					{
						chkMuteStrSearch = chkMuteStrSearch + ",";
					}
					chkMuteStrSearch = chkMuteStrSearch + (this.searchChk ? "1" : "0");
					
					// The entry list is written first and then the five flag lists. An exception
					// part way through is caught below and ends the writes.
					config.setTimelineMute(userid, strMuteStr);
					config.setMuteHomeTimeline(userid, chkMuteStrHome);
					config.setMuteMentionTimeline(userid, chkMuteStrMention);
					config.setMuteDMTimeline(userid, chkMuteStrDM);
					config.setMuteListsTimeline(userid, chkMuteStrLists);
					config.setMuteSearchTimeline(userid, chkMuteStrSearch);
				}
				break;
			// Same steps as the word branch, applied to the user list and its flag lists.
			case SELECT_USER:
				{
					String strMuteUser 		    = config.getUserMute(userid);
					String chkMuteUserHome 	    = config.getMuteHomeUser(userid);
					String chkMuteUserMention 	= config.getMuteMentionUser(userid);
					String chkMuteUserDM    	= config.getMuteDMUser(userid);
					String chkMuteUserLists    	= config.getMuteListsUser(userid);
					String chkMuteUserSearch    = config.getMuteSearchUser(userid);
					
					// 文字列の編集(ミュートユーザー)
					if (strMuteUser.trim().length() > 0)
					{
						strMuteUser = strMuteUser + ",";
					}
					// As with words, the untrimmed text is appended.
					strMuteUser = strMuteUser + listName.getText().toString();
					
					// ホーム
					if (chkMuteUserHome.trim().length() > 0)
					{
						chkMuteUserHome = chkMuteUserHome + ",";
					}
					chkMuteUserHome = chkMuteUserHome + (this.homeChk ? "1" : "0");
					
					// ＠関連
					if (chkMuteUserMention.trim().length() > 0)
					{
						chkMuteUserMention = chkMuteUserMention + ",";
					}
					chkMuteUserMention = chkMuteUserMention + (this.mentionChk ? "1" : "0");
					
					// DM
					if (chkMuteUserDM.trim().length() > 0)
					{
						chkMuteUserDM = chkMuteUserDM + ",";
					}
					chkMuteUserDM = chkMuteUserDM + (this.dmChk ? "1" : "0");
					
					// リスト
					if (chkMuteUserLists.trim().length() > 0)
					{
						chkMuteUserLists = chkMuteUserLists + ",";
					}
					chkMuteUserLists = chkMuteUserLists + (this.listsChk ? "1" : "0");
					
					// 検索
					if (chkMuteUserSearch.trim().length() > 0)
					{
						chkMuteUserSearch = chkMuteUserSearch + ",";
					}
					chkMuteUserSearch = chkMuteUserSearch + (this.searchChk ? "1" : "0");
					
					// Writes the user list and its five flag lists back under the same account id.
					config.setUserMute(userid, strMuteUser);
					config.setMuteHomeUser(userid, chkMuteUserHome);
					config.setMuteMentionUser(userid, chkMuteUserMention);
					config.setMuteDMUser(userid, chkMuteUserDM);
					config.setMuteListsUser(userid, chkMuteUserLists);
					config.setMuteSearchUser(userid, chkMuteUserSearch);
				}
				break;
			// Same steps again, applied to the client list and its flag lists.
			case SELECT_CLIENT:
				{
					String strMuteClient 		    = config.getClientMute(userid);
					String chkMuteClientHome 	    = config.getMuteHomeClient(userid);
					String chkMuteClientMention 	= config.getMuteMentionClient(userid);
					String chkMuteClientDM    	    = config.getMuteDMClient(userid);
					String chkMuteClientLists    	= config.getMuteListsClient(userid);
					String chkMuteClientSearch    	= config.getMuteSearchClient(userid);
					
					// 文字列の編集(ミュートクライアント)
					if (strMuteClient.trim().length() > 0)
					{
						strMuteClient = strMuteClient + ",";
					}
					// The untrimmed text is appended, matching the other two branches.
					strMuteClient = strMuteClient + listName.getText().toString();
					
					// ホーム
					if (chkMuteClientHome.trim().length() > 0)
					{
						chkMuteClientHome = chkMuteClientHome + ",";
					}
					chkMuteClientHome = chkMuteClientHome + (this.homeChk ? "1" : "0");
					
					// ＠関連
					if (chkMuteClientMention.trim().length() > 0)
					{
						chkMuteClientMention = chkMuteClientMention + ",";
					}
					chkMuteClientMention = chkMuteClientMention + (this.mentionChk ? "1" : "0");
					
					// DM
					if (chkMuteClientDM.trim().length() > 0)
					{
						chkMuteClientDM = chkMuteClientDM + ",";
					}
					chkMuteClientDM = chkMuteClientDM + (this.dmChk ? "1" : "0");
					
					// リスト
					if (chkMuteClientLists.trim().length() > 0)
					{
						chkMuteClientLists = chkMuteClientLists + ",";
					}
					chkMuteClientLists = chkMuteClientLists + (this.listsChk ? "1" : "0");
					
					// 検索
					if (chkMuteClientSearch.trim().length() > 0)
					{
						chkMuteClientSearch = chkMuteClientSearch + ",";
					}
					chkMuteClientSearch = chkMuteClientSearch + (this.searchChk ? "1" : "0");
					
					// Writes the client list and its five flag lists back under the same account
					// id.
					config.setClientMute(userid, strMuteClient);
					config.setMuteHomeClient(userid, chkMuteClientHome);
					config.setMuteMentionClient(userid, chkMuteClientMention);
					config.setMuteDMClient(userid, chkMuteClientDM);
					config.setMuteListsClient(userid, chkMuteClientLists);
					config.setMuteSearchClient(userid, chkMuteClientSearch);
				}
				break;
			default:
				break;
			}
    	}catch(Exception e){
    		// The exception is only logged under the tag "Soicha", so the click handler still
    		// closes the screen with RESULT_OK.
    		Log.d("Soicha",e.toString());
    	}
	}
	
	
	/**
	 * ミュートの変更
	 * @param muteType ミュートするもの(String/User/Client)
	 */
	private void makeModifyMute(int muteType)
	{
		// 各種変数の取得
		final EditText listName   = (EditText)findViewById(R.id.mutad_listname);
		final CheckBox muteHome 	= (CheckBox) findViewById(R.id.mutad_open_check_home);
		final CheckBox muteMention 	= (CheckBox) findViewById(R.id.mutad_open_check_mention);
		final CheckBox muteDM 		= (CheckBox) findViewById(R.id.mutad_open_check_dm);
		final CheckBox muteLists 	= (CheckBox) findViewById(R.id.mutad_open_check_list);
		final CheckBox muteSearch 	= (CheckBox) findViewById(R.id.mutad_open_check_search);
    	
		// ミュート文字列を登録する
    	String listNameStr = listName.getText().toString().trim();
    	SoichaConfig config = new SoichaConfig();
    	try {
			long userid = Soicha.self.account.userid;
			
			// Each branch rebuilds all six strings in one pass, keeping index alignment: entry i
			// keeps flags i unless it is replaced.
			switch(muteType)
			{
			case SELECT_STRING:
				{
					int		 i  				= 0;
					String strMuteStr 		    = config.getTimelineMute(userid);
					String chkMuteStrHome 	    = config.getMuteHomeTimeline(userid);
					String chkMuteStrMention 	= config.getMuteMentionTimeline(userid);
					String chkMuteStrDM    	    = config.getMuteDMTimeline(userid);
					String chkMuteStrLists    	= config.getMuteListsTimeline(userid);
					String chkMuteStrSearch    	= config.getMuteSearchTimeline(userid);
					
					// 文字列を配列に分解
					String[] strMuteStrList  		    = strMuteStr.split(",");
					String[] chkMuteStrHomeList 	    = chkMuteStrHome.split(",");
					String[] chkMuteStrMentionList 	    = chkMuteStrMention.split(",");
					String[] chkMuteStrDMList    	    = chkMuteStrDM.split(",");
					String[] chkMuteStrListsList    	= chkMuteStrLists.split(",");
					String[] chkMuteStrSearchList    	= chkMuteStrSearch.split(",");

					// The buffers are filled in step, so each holds the same number of items when
					// saved.
					StringBuffer muteStrBuf			= new StringBuffer();
					StringBuffer muteStrHome		= new StringBuffer();
					StringBuffer muteStrMention		= new StringBuffer();
					StringBuffer muteStrDM			= new StringBuffer();
					StringBuffer muteStrLists		= new StringBuffer();
					StringBuffer muteStrSearch		= new StringBuffer();
					// Becomes true after the first item is written, so a comma goes before every
					// item except the first.
					boolean		 setFlag			= false;
					
					// The flag arrays are read at the entry's index, so each must hold at least as
					// many items as the entry list.
					for (i=0; i<strMuteStrList.length; i++)
					{
						// Every entry equal to modifyStr is replaced, so duplicates all change. If
						// none match, the lists are written back with the same items.
						if (strMuteStrList[i].equals(this.modifyStr))
						{
							// 書き換え対象のデータ
							if (setFlag)
							{
								muteStrBuf.append(",");
								muteStrHome.append(",");
								muteStrMention.append(",");
								muteStrDM.append(",");
								muteStrLists.append(",");
								muteStrSearch.append(",");
							}
							
							// ミュート文字列の更新
							muteStrBuf.append(listName.getText().toString());
							
							// 表示タイムラインチェック項目の処理
							muteStrHome.append(this.homeChk ? "1" : "0");
							// A replaced entry takes all five flags from the current boxes, not
							// from its old flags.
							muteStrMention.append(this.mentionChk ? "1" : "0");
							muteStrDM.append(this.dmChk ? "1" : "0");
							muteStrLists.append(this.listsChk ? "1" : "0");
							muteStrSearch.append(this.searchChk ? "1" : "0");
							
							setFlag = true;
						}
						else
						{
							// 書き換え対象外のデータ
							if (setFlag)
							{
								muteStrBuf.append(",");
								muteStrHome.append(",");
								muteStrMention.append(",");
								muteStrDM.append(",");
								muteStrLists.append(",");
								muteStrSearch.append(",");
							}
							
							// ミュートデータの処理
							muteStrBuf.append(strMuteStrList[i]);
							
							// 表示タイムラインチェック項目の処理
							muteStrHome.append(chkMuteStrHomeList[i]);
							muteStrMention.append(chkMuteStrMentionList[i]);
							muteStrDM.append(chkMuteStrDMList[i]);
							muteStrLists.append(chkMuteStrListsList[i]);
							muteStrSearch.append(chkMuteStrSearchList[i]);
							
							setFlag = true;
						}
					}
					
					// 各設定データの保存
					config.setTimelineMute(userid, muteStrBuf.toString());
					config.setMuteHomeTimeline(userid, muteStrHome.toString());
					config.setMuteMentionTimeline(userid, muteStrMention.toString());
					config.setMuteDMTimeline(userid, muteStrDM.toString());
					config.setMuteListsTimeline(userid, muteStrLists.toString());
					config.setMuteSearchTimeline(userid, muteStrSearch.toString());
				}
				break;
			// Same rebuild as the word branch, applied to the user list and its flag lists.
			case SELECT_USER:
				{
					int		 i  				    = 0;
					String strMuteUser 		    = config.getUserMute(userid);
					String chkMuteUserHome 	    = config.getMuteHomeUser(userid);
					String chkMuteUserMention 	= config.getMuteMentionUser(userid);
					String chkMuteUserDM    	= config.getMuteDMUser(userid);
					String chkMuteUserLists    	= config.getMuteListsUser(userid);
					String chkMuteUserSearch    = config.getMuteSearchUser(userid);
					
					// 文字列を配列に分解
					String[] strMuteUserList  		    = strMuteUser.split(",");
					String[] chkMuteUserHomeList 	    = chkMuteUserHome.split(",");
					String[] chkMuteUserMentionList 	= chkMuteUserMention.split(",");
					String[] chkMuteUserDMList    	    = chkMuteUserDM.split(",");
					String[] chkMuteUserListsList    	= chkMuteUserLists.split(",");
					String[] chkMuteUserSearchList    	= chkMuteUserSearch.split(",");

					StringBuffer muteUserBuf		= new StringBuffer();
					StringBuffer muteUserHome		= new StringBuffer();
					StringBuffer muteUserMention	= new StringBuffer();
					StringBuffer muteUserDM			= new StringBuffer();
					StringBuffer muteUserLists		= new StringBuffer();
					StringBuffer muteUserSearch		= new StringBuffer();
					boolean		 setFlag			= false;
					
					for (i=0; i<strMuteUserList.length; i++)
					{
						// Exact match against modifyStr, as in the word branch.
						if (strMuteUserList[i].equals(this.modifyStr))
						{
							// 書き換え対象のデータ
							if (setFlag)
							{
								muteUserBuf.append(",");
								muteUserHome.append(",");
								muteUserMention.append(",");
								muteUserDM.append(",");
								muteUserLists.append(",");
								muteUserSearch.append(",");
							}
							
							// ミュートユーザー文字列の更新
							muteUserBuf.append(listName.getText().toString());
							
							// 表示タイムラインチェック項目の処理
							muteUserHome.append(this.homeChk ? "1" : "0");
							muteUserMention.append(this.mentionChk ? "1" : "0");
							muteUserDM.append(this.dmChk ? "1" : "0");
							muteUserLists.append(this.listsChk ? "1" : "0");
							muteUserSearch.append(this.searchChk ? "1" : "0");
							
							setFlag = true;
						}
						else
						{
							// 書き換え対象外のデータ
							if (setFlag)
							{
								muteUserBuf.append(",");
								muteUserHome.append(",");
								muteUserMention.append(",");
								muteUserDM.append(",");
								muteUserLists.append(",");
								muteUserSearch.append(",");
							}
							
							// ミュートデータの処理
							muteUserBuf.append(strMuteUserList[i]);
							
							// 表示タイムラインチェック項目の処理
							muteUserHome.append(chkMuteUserHomeList[i]);
							muteUserMention.append(chkMuteUserMentionList[i]);
							muteUserDM.append(chkMuteUserDMList[i]);
							muteUserLists.append(chkMuteUserListsList[i]);
							muteUserSearch.append(chkMuteUserSearchList[i]);
							
							setFlag = true;
						}
					}
					
					// 各設定データの保存
					config.setUserMute(userid, muteUserBuf.toString());
					config.setMuteHomeUser(userid, muteUserHome.toString());
					config.setMuteMentionUser(userid, muteUserMention.toString());
					config.setMuteDMUser(userid, muteUserDM.toString());
					config.setMuteListsUser(userid, muteUserLists.toString());
					config.setMuteSearchUser(userid, muteUserSearch.toString());
				}
				break;
			// Same rebuild again, applied to the client list and its flag lists.
			case SELECT_CLIENT:
				{
					int		 i  					= 0;
					String strMuteClient 		    = config.getClientMute(userid);
					String chkMuteClientHome 	    = config.getMuteHomeClient(userid);
					String chkMuteClientMention 	= config.getMuteMentionClient(userid);
					String chkMuteClientDM    	    = config.getMuteDMClient(userid);
					String chkMuteClientLists    	= config.getMuteListsClient(userid);
					String chkMuteClientSearch    	= config.getMuteSearchClient(userid);
					
					// 文字列を配列に分解
					String[] strMuteClientList 				= strMuteClient.split(",");
					String[] chkMuteClientHomeList 			= chkMuteClientHome.split(",");
					String[] chkMuteClientMentionList 		= chkMuteClientMention.split(",");
					String[] chkMuteClientDMList    	    = chkMuteClientDM.split(",");
					String[] chkMuteClientListsList    		= chkMuteClientLists.split(",");
					String[] chkMuteClientSearchList    	= chkMuteClientSearch.split(",");

					StringBuffer muteClientBuf				= new StringBuffer();
					StringBuffer muteClientHome				= new StringBuffer();
					StringBuffer muteClientMention			= new StringBuffer();
					StringBuffer muteClientDM				= new StringBuffer();
					StringBuffer muteClientLists			= new StringBuffer();
					StringBuffer muteClientSearch			= new StringBuffer();
					boolean		 setFlag					= false;
					
					for (i=0; i<strMuteClientList.length; i++)
					{
						// Exact match against modifyStr, as in the other branches.
						if (strMuteClientList[i].equals(this.modifyStr))
						{
							// 書き換え対象のデータ
							if (setFlag)
							{
								muteClientBuf.append(",");
								muteClientHome.append(",");
								muteClientMention.append(",");
								muteClientDM.append(",");
								muteClientLists.append(",");
								muteClientSearch.append(",");
							}
							
							// ミュートクライアント文字列の更新
							muteClientBuf.append(listName.getText().toString());
							
							// 表示タイムラインチェック項目の処理
							muteClientHome.append(this.homeChk ? "1" : "0");
							muteClientMention.append(this.mentionChk ? "1" : "0");
							muteClientDM.append(this.dmChk ? "1" : "0");
							muteClientLists.append(this.listsChk ? "1" : "0");
							muteClientSearch.append(this.searchChk ? "1" : "0");
							
							setFlag = true;
						}
						else
						{
							// 書き換え対象外のデータ
							if (setFlag)
							{
								muteClientBuf.append(",");
								muteClientHome.append(",");
								muteClientMention.append(",");
								muteClientDM.append(",");
								muteClientLists.append(",");
								muteClientSearch.append(",");
							}
							
							// ミュートデータの処理
							muteClientBuf.append(strMuteClientList[i]);
							
							// 表示タイムラインチェック項目の処理
							muteClientHome.append(chkMuteClientHomeList[i]);
							muteClientMention.append(chkMuteClientMentionList[i]);
							muteClientDM.append(chkMuteClientDMList[i]);
							muteClientLists.append(chkMuteClientListsList[i]);
							muteClientSearch.append(chkMuteClientSearchList[i]);
							
							setFlag = true;
						}
					}
					
					// 各設定データの保存
					config.setClientMute(userid, muteClientBuf.toString());
					config.setMuteHomeClient(userid, muteClientHome.toString());
					config.setMuteMentionClient(userid, muteClientMention.toString());
					config.setMuteDMClient(userid, muteClientDM.toString());
					config.setMuteListsClient(userid, muteClientLists.toString());
					config.setMuteSearchClient(userid, muteClientSearch.toString());
				}
				break;
			default:
				break;
			}
    	}catch(Exception e){
    		// As with inserting, the exception is logged and the caller goes on to finish.
    		Log.d("Soicha",e.toString());
    	}
	}
	
	/**
	 * ダイアログ生成
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {

		Dialog dialog;

		ProgressDialog pd;

		// Only PROGRESS_LOAD builds a dialog; other ids return null.
		switch ( id ) {
		case PROGRESS_LOAD:
			pd = new ProgressDialog( this );
			pd.setMessage( getText( R.string.mute_input_make ) );
			// Indeterminate mode shows a spinner with no progress value, and the user can cancel
			// it with back.
			pd.setIndeterminate( true );
			pd.setCancelable( true );
			
			dialog = pd;

			break;

		default:

			dialog = null;

			break;
		}

		return dialog;
	}

	@Override
	public void setContentView(int layoutResID) {
	    // Inflating with a null parent gives the layout root, which is then routed through the
	    // View overload so m_contentView is set. The root must be a ViewGroup, or the cast throws
	    // ClassCastException.
	    ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
	    setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
	    super.setContentView(view);
	    // The cast requires a ViewGroup, and it runs after the view has already been set on the
	    // window.
	    m_contentView = (ViewGroup)view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	    super.setContentView(view, params);
	    // Records the root the same way when explicit layout params are given.
	    m_contentView = (ViewGroup)view;
	}
	
	@Override
	protected void onDestroy() {
	    // Adds nothing to the base teardown.
	    super.onDestroy();
	}
	
}
