/*
 * Lets the user pick user lists and saved searches from the current account and turn each ticked
 * one into a new timeline page. On start, a background task fetches owned lists, subscribed lists
 * and saved searches into two shared lists while a progress dialog shows, then redraws the List
 * tab. Two tab labels switch which list feeds a multiple-choice ListView, and clicks flip each
 * element's isChecked flag. The save button builds a timeline, an entity and a PageSetupTask for
 * every ticked entry, numbering pages on from pageMaxDispNo. It queues the tasks on
 * Soicha.self.pageSetupTaskList and returns the new PageSetupElements to the caller.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.PageEasySetupAdapter;
import jp.co.welrofen.android.soicha.adapter.PageEasySetupElement;
import jp.co.welrofen.android.soicha.adapter.PageSetupElement;
import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.db.TimelineEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.PagableResponseList;
import twitter4j.Query;
import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Implements OnItemClickListener itself, so every ListView built by changeListView reports clicks
 * to onItemClick.
 */
public class PageEasySetupActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Root view recorded by the setContentView overrides so that onDestroy can strip its
	 * drawables.
	 */
	private ViewGroup m_contentView = null;
	/**
	 * Owned and subscribed user lists, filled on the loading task's thread; every access locks on
	 * the list itself.
	 */
	private ArrayList<PageEasySetupElement> myList = new ArrayList<PageEasySetupElement>();
	/**
	 * Saved searches, filled and locked the same way as myList.
	 */
	private ArrayList<PageEasySetupElement> searchMemoList = new ArrayList<PageEasySetupElement>();
	/**
	 * Replaced with a new adapter on every tab change; onItemClick reads the row it was clicked on
	 * from whichever adapter is current.
	 */
	private PageEasySetupAdapter pageEasySetupAdapter;
	//ページ表示枚数
	private int pageMaxDispNo = 0;
	//View種別
	private static final int VIEW_LIST = 1;
	/**
	 * changeListView tests only for VIEW_LIST, so this value and any other non-list value pick the
	 * search tab.
	 */
	private static final int VIEW_MEMO = 2;
	
	// Progress of dialog ID
	private static final int PROGRESS_LOAD = 1;


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the override below, which inflates the layout and ends in
		// setContentView(View), so m_contentView is set.
		setContentView(R.layout.page_easy_setup);
		//呼び出し元からページ表示枚数を取得
		Bundle extras = getIntent().getExtras();
		// Without extras pageMaxDispNo stays 0, so the first page created is numbered 1.
		if (extras != null) {
			pageMaxDispNo = extras.getInt("page_max_disp_no");
		}
		//ListとSearchMemoので画面内の全要素を作成
		LoadElementsTask task = new LoadElementsTask();
		// The task runs asynchronously, so the changeListView call just after usually draws an
		// empty or partial list; onPostExecute draws it again once loading is done.
		task.execute();
		//画面表示初期値List
		changeListView(VIEW_LIST);
		//タブ切替
		findViewById(R.id.pgesy_TxtList).setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		    	      changeListView(VIEW_LIST);
		       }
		});
		findViewById(R.id.pgesy_TxtSearchMemo).setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		    	      changeListView(VIEW_MEMO);
		       }
		});
		
		findViewById(R.id.pgesy_saveExitButton).setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		    	      saveListMemo();
		       }
		});
		
	}
	
	//タイムライン作成
	private void saveListMemo(){
		//チェックが入ったデータを作成し
		//TimelineEntityのリスト
		TimelineBase newTimelineList = null;
		// The entity and task objects are rebuilt for each ticked entry. Lists are numbered first
		// and searches after them, in the order they appear in myList and searchMemoList.
		TimelineEntity newTimelineListEntity = new TimelineEntity();
		
		PageSetupElement pageSetupElement = null;
		//戻り値格納用
		ArrayList<PageSetupElement> page_setup_elements = new ArrayList<PageSetupElement>();
		//リストのindex
		int tmpId = pageMaxDispNo + 1;
		//チェックが入っているリストはタイムライン追加（ページNOが一番大きい値から+1）
		for (PageEasySetupElement data : myList) {
			//ページ追加
			if (data.isChecked) {
				// The entity is built before the try, so if createTimeLine then throws it is
				// dropped along with that entry. Example: pageMaxDispNo 3, with lists A and B and
				// search S ticked and B failing, gives A page 4 and S page 5.
				newTimelineListEntity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, //アカウント
	    			tmpId,																  //ページNO
		    		TimelineFactory.TYPE_LIST, 																	  //種別
		    		"","",																  //問い合わせ値
		    		data.pgesy_list_name,												  //User_list名
		    		Long.toString(data.pgesy_list_uid),									  //user_list_uid
		    		data.pgesy_list_id);												  //user_list_id
		        
				// Any exception skips the PageSetupElement, the queued task and the tmpId
				// increment for this entry, so the next entry reuses the number.
				try {
					newTimelineList = TimelineFactory.createTimeLine(this, 
                            Soicha.self.account,
                            TimelineFactory.TYPE_LIST,
                            data.pgesy_list_name,
                            Long.toString(data.pgesy_list_uid),
                            data.pgesy_list_id
                            );
                            //Listリスト構造体					
	                        SoichaListElement soichaListElement = new SoichaListElement();
							//ページ構造体															
							pageSetupElement = new PageSetupElement();
	                            pageSetupElement.page_setup_No = tmpId;
	                            pageSetupElement.page_setup_Type = TimelineFactory.TYPE_LIST;
	                            // The page title is the localized lists label plus ":" and the
	                            // list's full name.
	                            pageSetupElement.page_setup_TxtPageName = getString(R.string.tmlin_title_lists) + ":" + data.pgesy_list_name;
	                            soichaListElement.list_name = data.pgesy_list_name;
	                            soichaListElement.list_uid = data.pgesy_list_uid;
	                            soichaListElement.list_id = data.pgesy_list_id;
	                            pageSetupElement.page_setup_list_element = soichaListElement;
	                            // The result list gains an entry only when the timeline was
	                            // created, so it stays in step with the queued tasks.
	                            page_setup_elements.add(pageSetupElement);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				//タイムラインタスクに格納
		    	PageSetupTask pageSetupTask = new PageSetupTask();
		    	// Marks the task as a page addition for the given account, pairing the live
		    	// timeline with the entity to be stored.
		    	pageSetupTask.page_setup_type = PageSetupActivity.PAGE_SETUP_ADD;
		    	pageSetupTask.page_setup_account_id = Soicha.self.account.account_id;
		    	pageSetupTask.page_setup_base = newTimelineList;
		    	pageSetupTask.page_setup_entity = newTimelineListEntity;
		    	// The task is queued and tmpId advances once for every ticked entry whose timeline was created.
		    	Soicha.self.pageSetupTaskList.add(pageSetupTask);
				tmpId++;
			}
		}
		//チェックが入っているSearchMemoはタイムライン追加（最後尾に追加）
		for (PageEasySetupElement data : searchMemoList) {
			//ページ追加
			if (data.isChecked) {
				// For a search, the saved query goes in the second query argument, and the list
				// name, uid and id are left empty or 0.
				newTimelineListEntity =TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id,	//アカウント
						tmpId,																				//ページNO
						TimelineFactory.TYPE_SEARCH,																				//種別
						"", data.pgesy_search_query,														//問い合わせ値
						"",																					//User_list名
						"",																					//user_list_uid
						0L);																				//user_list_id
				try {
					// The timeline title uses the same label-plus-title string that becomes the
					// page name below.
					newTimelineList = TimelineFactory.createTimeLine(this, 
                            Soicha.self.account,
                            TimelineFactory.TYPE_SEARCH,
                            getString(R.string.tmlin_title_twitter_search) + ":" + data.pgesy_search_title,
                            new Query(data.pgesy_search_query)
                            );
					
					//検索タイムライン
					pageSetupElement = new PageSetupElement();
					pageSetupElement.page_setup_No = tmpId;
					pageSetupElement.page_setup_Type = TimelineFactory.TYPE_SEARCH;
					pageSetupElement.page_setup_TxtPageName = getString(R.string.tmlin_title_twitter_search) + ":" + data.pgesy_search_title;
					pageSetupElement.page_setup_search_query = data.pgesy_search_query;
					// Searches carry their query string on the element instead of a
					// SoichaListElement.
					page_setup_elements.add(pageSetupElement);					
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				
				//タイムラインタスクに格納
		    	PageSetupTask pageSetupTask = new PageSetupTask();
		    	pageSetupTask.page_setup_type = PageSetupActivity.PAGE_SETUP_ADD;
		    	pageSetupTask.page_setup_account_id = Soicha.self.account.account_id;
		    	pageSetupTask.page_setup_base = newTimelineList;
		    	pageSetupTask.page_setup_entity = newTimelineListEntity;
		    	Soicha.self.pageSetupTaskList.add(pageSetupTask);
				tmpId++;
			}
		}

		// ArrayList goes through putExtra's Serializable overload, so the elements must be
		// serializable for the result to reach the caller.
		Intent Return = new Intent();
		Return.putExtra("easy_setup_elements", page_setup_elements);
		setResult(RESULT_OK, Return);
		// The tasks are already queued on the shared Soicha.self list when the caller receives the
		// result.
		finish();			
	
	}
	
	/**
	 * Each call inflates a new timeline layout, adds it to pgesy_frame and fills its ListView from
	 * a copy of the chosen tab's list. It also restyles the two tab labels so the active one uses
	 * the enabled background and text color.
	 */
	private void changeListView(int view_type) {
		//layoutを作成
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout gl = (FrameLayout)findViewById(R.id.pgesy_frame);
		View v = inflater.inflate(R.layout.timeline,null); 
		//上記で取得したやつを使って配置する
		gl.addView(v);
		v.setVisibility(View.VISIBLE);
		// The ListView inside the newly inflated layout, not one already on screen.
		ListView lv = (ListView)v.findViewById(R.id.timelineBody);
		//---adapterから取得できるようにする---
		Adapter oldAdapter = lv.getAdapter();
		if (oldAdapter != null) {
			((PageEasySetupAdapter)oldAdapter).clear();
			((PageEasySetupAdapter)oldAdapter).notifyDataSetChanged();
		}
		ArrayList<PageEasySetupElement>	dataList = new ArrayList<PageEasySetupElement>();
		//リストを表示する場合
		TextView txtlist = (TextView)findViewById(R.id.pgesy_TxtList);
		TextView txtsearchmemo = (TextView)findViewById(R.id.pgesy_TxtSearchMemo);
		if (view_type == VIEW_LIST){
			txtlist.setBackgroundResource(R.drawable.pgesy_background_textview);
			txtlist.setTextColor(getResources().getColor(R.drawable.pgesy_textcolor_textview));
			txtsearchmemo.setBackgroundResource(R.drawable.pgesy_background_textview_dis);
			txtsearchmemo.setTextColor(getResources().getColor(R.drawable.pgesy_textcolor_textview_dis));
			synchronized (myList) {
				// The copy is taken under the lock because the loading task may still be adding.
				// ArrayList.clone is shallow, so the copy holds the same element objects and their
				// isChecked flags.
				dataList = (ArrayList<PageEasySetupElement>)myList.clone();
			}
			//アダプター
			if (pageEasySetupAdapter == null){						
				// Both branches create a new adapter over the copy; the else branch first clears
				// the previous adapter.
				pageEasySetupAdapter=new PageEasySetupAdapter(getApplicationContext(), R.layout.page_easy_setup_element, dataList);
			}else{
				pageEasySetupAdapter.clear();
				pageEasySetupAdapter=new PageEasySetupAdapter(getApplicationContext(), R.layout.page_easy_setup_element, dataList);
			}
		}else{
			txtlist.setBackgroundResource(R.drawable.pgesy_background_textview_dis);
			txtlist.setTextColor(getResources().getColor(R.drawable.pgesy_textcolor_textview_dis));
			txtsearchmemo.setBackgroundResource(R.drawable.pgesy_background_textview);
			txtsearchmemo.setTextColor(getResources().getColor(R.drawable.pgesy_textcolor_textview));			
			synchronized (searchMemoList) {
				dataList = (ArrayList<PageEasySetupElement>)searchMemoList.clone();
			}
			//アダプター
			if (pageEasySetupAdapter == null){						
				// Same adapter handling as the list branch, here over the copy of the saved
				// searches.
				pageEasySetupAdapter=new PageEasySetupAdapter(getApplicationContext(), R.layout.page_easy_setup_element, dataList);
			}else{
				pageEasySetupAdapter.clear();
				pageEasySetupAdapter=new PageEasySetupAdapter(getApplicationContext(), R.layout.page_easy_setup_element, dataList);
			}
		}

		lv.setAdapter(pageEasySetupAdapter);
		//リストを複数選択 
		lv.setItemsCanFocus(false);
		// A freshly inflated ListView starts with nothing ticked, so the loops below restore ticks
		// from the elements' isChecked flags.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		//一度チェックを入れると残る
		if (view_type == VIEW_LIST){
			//リストがチェック状態か
			for(int i=0; i < dataList.size(); i++) {
				// Positions in dataList match adapter rows, so index i ticks the matching row.
				if (dataList.get(i).isChecked){
					lv.setItemChecked(i, true);
				}
			}			
		}else{
			//メモ一覧がチェック状態か
			for(int i=0; i < dataList.size(); i++) {
				if (dataList.get(i).isChecked){
					lv.setItemChecked(i, true);
				}
			}			
		}
		//イベントリスナー（クリック）
	    lv.setOnItemClickListener(this);
	    //イベントリスナー（スクロール）
	    lv.setOnScrollListener(new AbsListView.OnScrollListener() {

	    	// Both scroll callbacks are empty; the listener has no effect.
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			//スクロールの途中で発生
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
				
	        }			
	    });
	}
	
	// Progress of dialog creator
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_LOAD builds a dialog here; other ids fall back to Activity's default.
		Dialog dialog = null;

		if (id == PROGRESS_LOAD) {
			ProgressDialog progDialog = new ProgressDialog(this);
			dialog = progDialog;
			progDialog.setMessage(getText(R.string.pgesy_dialog_loading));
			progDialog.setIndeterminate(true);
			// Cancelling only dismisses the dialog, because no cancel listener stops the loading
			// task.
			progDialog.setCancelable(true);

		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * In multiple-choice mode the ListView draws the tick itself. This method only flips the model
	 * flag that saveListMemo reads and changeListView uses to restore ticks.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		CheckedTextView view = (CheckedTextView)v.findViewById(R.id.pgesy_check_element);
		PageEasySetupElement selectElement = pageEasySetupAdapter.getItem(position);
		if (!selectElement.isChecked) {
        	selectElement.isChecked = true;
        } else {
        	selectElement.isChecked = false;
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, then passed on to setContentView(View) so the root is recorded.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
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
	protected void onDestroy(){
		super.onDestroy();
		// Clears drawables from the recorded root tree after the activity's own teardown, then
		// drops the reference.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}	
	
	/**
	 * Fetches the account's lists and saved searches off the UI thread. It shows the progress
	 * dialog before starting and hides it when done.
	 */
	private class LoadElementsTask extends AsyncTask<Void, Void, Void>{
		//Twitter例外フラグ
		private int errTwitterException = 0;

		@Override
		protected void onPreExecute() {
		    showDialog(PROGRESS_LOAD);
		}		
		@Override
		protected Void doInBackground(Void... params) {
			// A cursor of -1 asks for the first page of subscriptions, and only that one page is
			// requested.
			long cursor = -1;
			Twitter tw = Soicha.self.account.twitter;
			//自分が設定したユーザーリスト情報一覧
			ResponseList<UserList> t4jUserMyList;
			//自分が登録したユーザーリスト情報一覧
			PagableResponseList<UserList> t4jUserFollowerList;
			// A TwitterException at any call stops the remaining fetches, but elements already
			// added stay in the lists.
			try {
				t4jUserMyList = tw.getUserLists(Soicha.self.account.loginname);
				t4jUserFollowerList = tw.getUserListSubscriptions(Soicha.self.account.loginname, cursor);
				for (UserList list : t4jUserMyList) {
					PageEasySetupElement pageEasySetupElement = new PageEasySetupElement();
					pageEasySetupElement.pgesy_check_element = list.getFullName();
					pageEasySetupElement.pgesy_list_name = list.getFullName(); 
					pageEasySetupElement.pgesy_list_uid = list.getUser().getId();
					pageEasySetupElement.pgesy_list_id = list.getId();
					synchronized (myList) {
						myList.add(pageEasySetupElement);
					}
				}
				
				// Subscribed lists go into the same myList as owned ones, so both appear together
				// on the List tab.
				for (UserList list : t4jUserFollowerList) {
					PageEasySetupElement pageEasySetupElement = new PageEasySetupElement();
					pageEasySetupElement.pgesy_check_element = list.getFullName();
					pageEasySetupElement.pgesy_list_name = list.getFullName(); 
					pageEasySetupElement.pgesy_list_uid = list.getUser().getId();
					pageEasySetupElement.pgesy_list_id = list.getId();
					synchronized (myList) {
						myList.add(pageEasySetupElement);
					}
				}
				//SearchMemo 一覧
				ResponseList<SavedSearch> searches = tw.getSavedSearches();
				for (SavedSearch savedSearch : searches) {
					PageEasySetupElement pageEasySetupElement = new PageEasySetupElement();
					pageEasySetupElement.pgesy_check_element = savedSearch.getName();
					pageEasySetupElement.pgesy_search_title = savedSearch.getName(); 
					pageEasySetupElement.pgesy_search_query = savedSearch.getQuery();
					synchronized (searchMemoList) {
						searchMemoList.add(pageEasySetupElement);
					}
				}
			
			} catch (TwitterException e) {
				// Written on the background thread and read in onPostExecute after doInBackground
				// returns.
				errTwitterException = -1;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
		    removeDialog(PROGRESS_LOAD);
		    // On success the List tab is redrawn with the loaded data; on failure only a toast is
		    // shown, and the screen keeps whatever onCreate drew.
		    if (errTwitterException == 0){
			    changeListView(VIEW_LIST);
			}else{
				Toast.makeText(getApplicationContext(), R.string.pgesy_errmsg_twitter , Toast.LENGTH_SHORT).show();
			}
		}		
	}
}
