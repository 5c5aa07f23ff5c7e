/*
 * Shows the mute entries of one kind (string, user or client) as list rows and lets the user edit
 * or delete them. In select mode, tapping a row opens SoichaMuteInputActivity with that row's
 * text. In delete mode, each row shows a trash icon. Deleting rewrites six parallel
 * comma-separated settings in SoichaConfig for the current kind, then reloadMute reads them back
 * and refills the adapter. The mode and muteTgt fields are shared by getView, the click listeners
 * and reloadMute, and are read at draw or click time, so changing them affects the next redraw or
 * tap.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.activity.SoichaMuteActivity;
import jp.co.welrofen.android.soicha.activity.SoichaMuteInputActivity;

/**
 * SoichaMuteAdapter
 * @note ミュートリストAdapter
 *
 */
public class SoichaMuteAdapter extends ArrayAdapter<SoichaMuteElement> {

	// ページモード
	// select
	public static final int PAGE_SETUP_SELECT_MODE = 0;
	// delete
	public static final int PAGE_SETUP_DELETE_MODE = 1;

	
	// 画面モード
	private int mode = PAGE_SETUP_SELECT_MODE;
	// 対象選択モード
	private final int SELECT_STRING = 1;
	private final int SELECT_USER = 2;
	private final int SELECT_CLIENT = 3;
	/**
	 * Chooses which group of SoichaConfig settings deletion and reloadMute work on, and is sent as
	 * INPUT_TYPE when editing; only the values of SELECT_STRING, SELECT_USER and SELECT_CLIENT (1
	 * to 3) select a group.
	 */
	private int muteTgt = SELECT_STRING;
	
	/**
	 * ViewHolder
	 *
	 */
	static class ViewHolder {
		ImageView muteDelete;
		int muteNo;
		/**
		 * The row's click listener reads the mute string and target label back from these
		 * TextViews, so they must always hold the bound element's values.
		 */
		TextView muteStr;
		TextView muteTarget;
	}

	private Context context;

	/**
	 * The same list is handed to ArrayAdapter's constructor, so the clear and add calls in
	 * reloadMute change it in place, and getCount and getItem follow.
	 */
	private ArrayList<SoichaMuteElement> items;

	/**
	 * Fetched once here so getView does not look up the system service for every row.
	 */
	private LayoutInflater inflater;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param resourceId
	 * @param objects
	 */
	public SoichaMuteAdapter(Context context, int resourceId,
			ArrayList<SoichaMuteElement> objects) {
		super(context, resourceId, objects);
		this.context = context;
		this.items = objects;
		this.inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * ミュートデータ取得
	 * 
	 * @return　ミュートデータ
	 */
	public ArrayList<SoichaMuteElement> getItemElements() {
		// Returns the live backing list, not a copy, so a caller's edits appear after the next
		// notifyDataSetChanged.
		return items;
	}
	
	/**
	 * モード設定
	 * @param mode
	 */
	public void setMode(int mode){
		// Only stores the value; rows already drawn change their look the next time getView binds
		// them, for example after notifyDataSetChanged.
		this.mode = mode;
	}
	/**
	 * モード取得
	 * 
	 * @return モード
	 */
	public int getMode(){
		return this.mode;
	}
	
	/**
	 * ミュート対象取得
	 * 
	 * @return　ミュート対象
	 */
	public int getMuteTgt(){
		return this.muteTgt;
	}
	
	/**
	 * ミュート対象設定
	 * @param muteTgt
	 */
	public void setMuteTgt(int muteTgt){
		// Does not reload the list; call it before a delete or edit so that the right settings
		// group and INPUT_TYPE are used.
		this.muteTgt = muteTgt;
	}
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public SoichaMuteElement getItem(int position) {
		return items.get(position);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift after a deletion and are not stable per entry.
		return position;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries its holder and row click listener, which are set
		// only when a new view is inflated; text, the delete listener and mode styling are applied
		// on every call because they depend on the position and on the current mode.
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// Inflated with a null parent, so the ListView attaches the row itself.
			v = inflater.inflate(R.layout.mute_element, null);
			// Attached once per inflated view; the listener reads the adapter's mode when tapped,
			// so a mode change needs no new listener.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 削除モード以外
					if(mode != SoichaMuteAdapter.PAGE_SETUP_DELETE_MODE) {
						SoichaMuteElement el = new SoichaMuteElement();
						el.muteStr = ((ViewHolder) v.getTag()).muteStr.getText().toString();
						el.muteTarget = ((ViewHolder) v.getTag()).muteTarget.getText().toString();
						// ミュート編集画面オープン
						Intent in = new Intent(context,
								SoichaMuteInputActivity.class);
						// INPUT_TYPE carries muteTgt. MODIFY_STR is the raw mute string.
						// CHK_TARGET is the formatted label such as "ホーム,リスト", not the raw 0/1
						// flags. The context must be a SoichaMuteActivity, or the cast throws
						// ClassCastException; the result returns to it with request code 123.
						in.putExtra("INPUT_TYPE", getMuteTgt());
						in.putExtra("DISP_MODE", 1);
						in.putExtra("MODIFY_STR", ((ViewHolder) v.getTag()).muteStr.getText().toString());
						in.putExtra("CHK_TARGET", ((ViewHolder) v.getTag()).muteTarget.getText().toString());
						((SoichaMuteActivity) context)
								.startActivityForResult(in, 123);
					}
				}
			});
			TextView muteStr = (TextView) v
			.findViewById(R.id.mutsv_element_name);
			TextView muteTarget = (TextView) v
			.findViewById(R.id.mutsv_element_info);
			ImageView muteDelete = (ImageView) v.findViewById(R.id.mute_DustBoxImage);
			holder = new ViewHolder();
			holder.muteStr = muteStr;
			holder.muteTarget = muteTarget;
			holder.muteDelete = muteDelete;
			// Storing the holder lets recycled views skip findViewById and lets the row click
			// listener reach the TextViews through the clicked view.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final SoichaMuteElement el = items.get(position);
		holder.muteStr.setText(el.muteStr);
		holder.muteTarget.setText(el.muteTarget);
		
		//ミュート削除ボタン動作設定
        final String delStr = el.muteStr;
		// Replaced on each bind because it captures delStr. Entries are matched by string
		// equality, so every stored entry equal to this row's string is removed, not only this
		// row.
		holder.muteDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Settings are keyed by the current account's user id, so deletion touches only
				// that account's mute lists.
				long userid = Soicha.self.account.userid;

				// 現在登録済みのミュートデータを取得
				SoichaConfig config = new SoichaConfig();
				String chkMuteStrHome,chkMuteStrMention,chkMuteStrDM,chkMuteStrLists,chkMuteStrSearch;
				String chkMuteUserHome,chkMuteUserMention,chkMuteUserDM,chkMuteUserLists,chkMuteUserSearch;
				String chkMuteClientHome,chkMuteClientMention,chkMuteClientDM,chkMuteClientLists,chkMuteClientSearch;

				String[] strMuteStrList,strMuteUserList,strMuteClientList;
				String[] chkMuteStrHomeList,chkMuteStrMentionList,chkMuteStrDMList,chkMuteStrListsList,chkMuteStrSearchList;
				String[] chkMuteUserHomeList,chkMuteUserMentionList,chkMuteUserDMList,chkMuteUserListsList,chkMuteUserSearchList;
				String[] chkMuteClientHomeList,chkMuteClientMentionList,chkMuteClientDMList,chkMuteClientListsList,chkMuteClientSearchList;
				StringBuffer muteStrBuf,muteStrHome,muteStrMention,muteStrDM,muteStrLists,muteStrSearch;
				StringBuffer muteUserBuf,muteUserHome,muteUserMention,muteUserDM,muteUserLists,muteUserSearch;
				StringBuffer muteClientBuf,muteClientHome,muteClientMention,muteClientDM,muteClientLists,muteClientSearch;
				boolean added;
				// Uses muteTgt as it is when the icon is tapped, not as it was when the row was
				// bound.
				switch(muteTgt){
					case SELECT_STRING:
						String strMuteStr = config.getTimelineMute(userid);
						chkMuteStrHome = config.getMuteHomeTimeline(userid);
						chkMuteStrMention = config.getMuteMentionTimeline(userid);
						chkMuteStrDM = config.getMuteDMTimeline(userid);
						chkMuteStrLists = config.getMuteListsTimeline(userid);
						chkMuteStrSearch = config.getMuteSearchTimeline(userid);
	
						// The five flag strings must hold an entry at the same index as each mute
						// string, since the loop reads them with the same i. An empty setting
						// splits into one empty entry, and trailing empty entries are dropped by
						// split.
						strMuteStrList = strMuteStr.split(",");
						chkMuteStrHomeList = chkMuteStrHome.split(",");
						chkMuteStrMentionList = chkMuteStrMention.split(",");
						chkMuteStrDMList = chkMuteStrDM.split(",");
						chkMuteStrListsList = chkMuteStrLists.split(",");
						chkMuteStrSearchList = chkMuteStrSearch.split(",");
	
						muteStrBuf = new StringBuffer();
						muteStrHome = new StringBuffer();
						muteStrMention = new StringBuffer();
						muteStrDM = new StringBuffer();
						muteStrLists = new StringBuffer();
						muteStrSearch = new StringBuffer();
	
						// Marks whether a kept entry has already been written, so commas only go
						// between entries. Example: "a,b,c" with home flags "1,0,1", deleting "b",
						// gives "a,c" and "1,1". If every entry is deleted, all six settings
						// become empty strings.
						added = false;
						
						for(int i=0;i<strMuteStrList.length;i++){
							if (!strMuteStrList[i].equals(delStr)) {
								if (added == true) {
									muteStrBuf.append(",");
									muteStrHome.append(",");
									muteStrMention.append(",");
									muteStrDM.append(",");
									muteStrLists.append(",");
									muteStrSearch.append(",");
								}
								muteStrBuf.append(strMuteStrList[i]);
								muteStrHome.append(chkMuteStrHomeList[i]);
								muteStrMention.append(chkMuteStrMentionList[i]);
								muteStrDM.append(chkMuteStrDMList[i]);
								muteStrLists.append(chkMuteStrListsList[i]);
								muteStrSearch.append(chkMuteStrSearchList[i]);
								added = true;
							}
						}
	
						// ミュート文字列格納
						config.setTimelineMute(userid, muteStrBuf.toString());
						// ミュート対象タイムラインを記録
						config.setMuteHomeTimeline(userid, muteStrHome.toString());
						// All six settings are written together so that index i still lines up
						// across the mute list and its five timeline flag lists.
						config.setMuteMentionTimeline(userid,muteStrMention.toString());
						config.setMuteDMTimeline(userid, muteStrDM.toString());
						config.setMuteListsTimeline(userid, muteStrLists.toString());
						config.setMuteSearchTimeline(userid, muteStrSearch.toString());						
						
						break;
					// Same removal as the string case, applied to the user-mute settings.
					case SELECT_USER:
						String strMuteUser = config.getUserMute(userid);
						chkMuteUserHome = config.getMuteHomeUser(userid);
						chkMuteUserMention = config.getMuteMentionUser(userid);
						chkMuteUserDM = config.getMuteDMUser(userid);
						chkMuteUserLists = config.getMuteListsUser(userid);
						chkMuteUserSearch = config.getMuteSearchUser(userid);
	
						strMuteUserList = strMuteUser.split(",");
						chkMuteUserHomeList = chkMuteUserHome.split(",");
						chkMuteUserMentionList = chkMuteUserMention.split(",");
						chkMuteUserDMList = chkMuteUserDM.split(",");
						chkMuteUserListsList = chkMuteUserLists.split(",");
						chkMuteUserSearchList = chkMuteUserSearch.split(",");

						muteUserBuf = new StringBuffer();
						muteUserHome = new StringBuffer();
						muteUserMention = new StringBuffer();
						muteUserDM = new StringBuffer();
						muteUserLists = new StringBuffer();
						muteUserSearch = new StringBuffer();
										
						added = false;

						for(int i=0;i<strMuteUserList.length;i++){
							if (!strMuteUserList[i].equals(delStr)) {
								if (added == true) {
									muteUserBuf.append(",");
									muteUserHome.append(",");
									muteUserMention.append(",");
									muteUserDM.append(",");
									muteUserLists.append(",");
									muteUserSearch.append(",");
								}
								muteUserBuf.append(strMuteUserList[i]);
								muteUserHome.append(chkMuteUserHomeList[i]);
								muteUserMention.append(chkMuteUserMentionList[i]);
								muteUserDM.append(chkMuteUserDMList[i]);
								muteUserLists.append(chkMuteUserListsList[i]);
								muteUserSearch.append(chkMuteUserSearchList[i]);
								added = true;
							}
						}

						// ミュートユーザ文字列格納
						config.setUserMute(userid, muteUserBuf.toString());
						// ミュート対象タイムラインを記録
						config.setMuteHomeUser(userid, muteUserHome.toString());
						config.setMuteMentionUser(userid,muteUserMention.toString());
						config.setMuteDMUser(userid, muteUserDM.toString());
						config.setMuteListsUser(userid, muteUserLists.toString());
						config.setMuteSearchUser(userid, muteUserSearch.toString());						

						break;
					// Same removal again, applied to the client-mute settings.
					case SELECT_CLIENT:
						String strMuteClient = config.getClientMute(userid);
						chkMuteClientHome = config.getMuteHomeClient(userid);
						chkMuteClientMention = config.getMuteMentionClient(userid);
						chkMuteClientDM = config.getMuteDMClient(userid);
						chkMuteClientLists = config.getMuteListsClient(userid);
						chkMuteClientSearch = config.getMuteSearchClient(userid);
	
						strMuteClientList = strMuteClient.split(",");
						chkMuteClientHomeList = chkMuteClientHome.split(",");
						chkMuteClientMentionList = chkMuteClientMention.split(",");
						chkMuteClientDMList = chkMuteClientDM.split(",");
						chkMuteClientListsList = chkMuteClientLists.split(",");
						chkMuteClientSearchList = chkMuteClientSearch.split(",");

						muteClientBuf = new StringBuffer();
						muteClientHome = new StringBuffer();
						muteClientMention = new StringBuffer();
						muteClientDM = new StringBuffer();
						muteClientLists = new StringBuffer();
						muteClientSearch = new StringBuffer();
										
						added = false;

						for(int i=0;i<strMuteClientList.length;i++){
							if (!strMuteClientList[i].equals(delStr)) {
								if (added == true) {
									muteClientBuf.append(",");
									muteClientHome.append(",");
									muteClientMention.append(",");
									muteClientDM.append(",");
									muteClientLists.append(",");
									muteClientSearch.append(",");
								}
								muteClientBuf.append(strMuteClientList[i]);
								muteClientHome.append(chkMuteClientHomeList[i]);
								muteClientMention.append(chkMuteClientMentionList[i]);
								muteClientDM.append(chkMuteClientDMList[i]);
								muteClientLists.append(chkMuteClientListsList[i]);
								muteClientSearch.append(chkMuteClientSearchList[i]);
								added = true;
							}
						}

						// ミュートクライアント文字列格納
						config.setClientMute(userid, muteClientBuf.toString());
						// ミュート対象タイムラインを記録
						config.setMuteHomeClient(userid, muteClientHome.toString());
						config.setMuteMentionClient(userid,muteClientMention.toString());
						config.setMuteDMClient(userid, muteClientDM.toString());
						config.setMuteListsClient(userid, muteClientLists.toString());
						config.setMuteSearchClient(userid, muteClientSearch.toString());						

						break;
				}
	
				// The list is rebuilt from the settings just written rather than by removing the
				// row directly, so what is shown matches what is stored, including duplicates
				// removed together.
				reloadMute(muteTgt);
				notifyDataSetChanged();
			}
		});
        
		// Delete mode makes the row non-clickable so a tap does not open the editor; the
		// listener's own mode check also guards this. Both branches set visibility, background and
		// clickability, because a recycled view may still carry the other mode's state.
		if(getMode() == SoichaMuteAdapter.PAGE_SETUP_DELETE_MODE) {
			holder.muteDelete.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.pgset_element_background);
			v.setClickable(false);
		}
		else {
			holder.muteDelete.setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.btn_page_setup);
			v.setClickable(true);
		}

		return v;
	}

	/**
	 * 設定からミュートリストを読み直す
	 * @param type ミュート対象
	 */
	private void reloadMute(int type){
		// ミュートリスト再設定
		String muteStr;
		String muteTargetHome;
		String muteTargetMention;
		String muteTargetDM;
		String muteTargetLists;
		String muteTargetSearch;
		// Collects the rebuilt entries first; the adapter's contents are replaced only after the
		// switch.
		ArrayList<SoichaMuteElement> dataList = new ArrayList<SoichaMuteElement>();
		SoichaConfig config = new SoichaConfig();
		long userid = Soicha.self.account.userid;

		String[] 	muteStrList,muteTargetHomeList,muteTargetMentionList,muteTargetDMList,muteTargetListsList,muteTargetSearchList;

		// A type other than SELECT_STRING, SELECT_USER or SELECT_CLIENT leaves dataList empty, so
		// the shown list is cleared.
		switch (type) {
			// Reads the mute strings and their five per-timeline flag lists; a flag of "1" means
			// the entry applies to that timeline.
			case SELECT_STRING:
				muteStr = config.getTimelineMute(userid);
				muteTargetHome = config.getMuteHomeTimeline(userid);
				muteTargetMention = config.getMuteMentionTimeline(userid);
				muteTargetDM = config.getMuteDMTimeline(userid);
				muteTargetLists = config.getMuteListsTimeline(userid);
				muteTargetSearch = config.getMuteSearchTimeline(userid);
				// A blank setting means no entries; skipping it avoids showing one empty row,
				// which split would otherwise produce.
				if (muteStr.trim().length() > 0) {
					 muteStrList = muteStr.split(",");
					 muteTargetHomeList = muteTargetHome.split(",");
					 muteTargetMentionList = muteTargetMention.split(",");
					 muteTargetDMList = muteTargetDM.split(",");
					 muteTargetListsList = muteTargetLists.split(",");
					 muteTargetSearchList = muteTargetSearch.split(",");
					 
					 // Only the home flag list's length is compared with the mute list; if they
					 // differ, no entries are shown for this kind.
					 if(muteStrList.length == muteTargetHomeList.length){
						 // Tracks whether the label already has text, so a comma goes only between
						 // names. Example: home 1, mention 0, DM 1, lists 0, search 1 gives
						 // "ホーム,メッセージ,検索". All flags 0 gives an empty label.
						 boolean isCamma = false;
						 for(int i=0; i<muteStrList.length; i++){
							StringBuffer targetBuf = new StringBuffer();
							if(muteTargetHomeList[i].equals("1")){
								targetBuf.append("ホーム");
								isCamma = true;
							}
							
							if(muteTargetMentionList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("＠関連");
								isCamma = true;
							}
							
							if(muteTargetDMList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("メッセージ");
								isCamma = true;
							}
							
							if(muteTargetListsList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("リスト");
								isCamma = true;
							}

							// Search is appended last, so isCamma is not set here; it is reset
							// below before the next entry.
							if(muteTargetSearchList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("検索");
							}
						
							// Each element pairs the raw mute string, which deletion matches on,
							// with the label shown in the row.
							SoichaMuteElement elem = new SoichaMuteElement(muteStrList[i], targetBuf.toString());
							dataList.add(elem);
							
							isCamma = false;
						 }
					 }
				}
				break;
			// Same parsing as the string case, reading the user-mute settings.
			case SELECT_USER:
				muteStr = config.getUserMute(userid);
				muteTargetHome = config.getMuteHomeUser(userid);
				muteTargetMention = config.getMuteMentionUser(userid);
				muteTargetDM = config.getMuteDMUser(userid);
				muteTargetLists = config.getMuteListsUser(userid);
				muteTargetSearch = config.getMuteSearchUser(userid);
				if (muteStr.trim().length() > 0) {
					 muteStrList = muteStr.split(",");
					 muteTargetHomeList = muteTargetHome.split(",");
					 muteTargetMentionList = muteTargetMention.split(",");
					 muteTargetDMList = muteTargetDM.split(",");
					 muteTargetListsList = muteTargetLists.split(",");
					 muteTargetSearchList = muteTargetSearch.split(",");
					 
					 if(muteStrList.length == muteTargetHomeList.length){
						 boolean isCamma = false;
						 for(int i=0; i<muteStrList.length; i++){
							StringBuffer targetBuf = new StringBuffer();
							if(muteTargetHomeList[i].equals("1")){
								targetBuf.append("ホーム");
								isCamma = true;
							}
							
							if(muteTargetMentionList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("＠関連");
								isCamma = true;
							}
							
							if(muteTargetDMList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("メッセージ");
								isCamma = true;
							}
							
							if(muteTargetListsList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("リスト");
								isCamma = true;
							}
							
							if(muteTargetSearchList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("検索");
							}
						
							SoichaMuteElement elem = new SoichaMuteElement(muteStrList[i], targetBuf.toString());
							dataList.add(elem);
							
							isCamma = false;
						 }
					 }
				}
				break;
			// Same parsing again, reading the client-mute settings.
			case SELECT_CLIENT:
				muteStr = config.getClientMute(userid);
				muteTargetHome = config.getMuteHomeClient(userid);
				muteTargetMention = config.getMuteMentionClient(userid);
				muteTargetDM = config.getMuteDMClient(userid);
				muteTargetLists = config.getMuteListsClient(userid);
				muteTargetSearch = config.getMuteSearchClient(userid);
				if (muteStr.trim().length() > 0) {
					 muteStrList = muteStr.split(",");
					 muteTargetHomeList = muteTargetHome.split(",");
					 muteTargetMentionList = muteTargetMention.split(",");
					 muteTargetDMList = muteTargetDM.split(",");
					 muteTargetListsList = muteTargetLists.split(",");
					 muteTargetSearchList = muteTargetSearch.split(",");
					 
					 if(muteStrList.length == muteTargetHomeList.length){
						 boolean isCamma = false;
						 for(int i=0; i<muteStrList.length; i++){
							StringBuffer targetBuf = new StringBuffer();
							if(muteTargetHomeList[i].equals("1")){
								targetBuf.append("ホーム");
								isCamma = true;
							}
							
							if(muteTargetMentionList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("＠関連");
								isCamma = true;
							}
							
							if(muteTargetDMList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("メッセージ");
								isCamma = true;
							}
							
							if(muteTargetListsList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("リスト");
								isCamma = true;
							}
							
							if(muteTargetSearchList[i].equals("1")){
								if(isCamma) targetBuf.append(",");
								targetBuf.append("検索");
							}
						
							SoichaMuteElement elem = new SoichaMuteElement(muteStrList[i], targetBuf.toString());
							dataList.add(elem);
							
							isCamma = false;
						 }
					 }
				}
				break;
		}
		// Clearing and re-adding goes through ArrayAdapter, which changes the shared items list in
		// place, so getCount and getItem see the new entries.
		this.clear();
		Iterator<SoichaMuteElement> elemIte = dataList.iterator();
		while (elemIte.hasNext()) {
			SoichaMuteElement tmpelem = elemIte.next();
			this.add(tmpelem);
		}
	}

}
