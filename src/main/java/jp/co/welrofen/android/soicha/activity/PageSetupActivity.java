/*
 * Builds an editable list of pages from the timelines held on the shared Soicha.self object and
 * shows it in a SortableListView that is also stored on Soicha.self. A mode button switches the
 * adapter between select mode (0) and a delete/sort mode (1) where rows can be dragged. Two child
 * screens are launched for results to add pages, and onActivityResult turns their extras plus
 * Soicha.self.addTimeline into new or replaced PageSetupElement rows. Each finished drag is queued
 * as a PageSetupTask in Soicha.self.pageSetupTaskList, and saving only finishes with RESULT_OK and
 * an empty intent.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.PageSetupAdapter;
import jp.co.welrofen.android.soicha.adapter.PageSetupElement;
import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.adapter.SortableListView;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class PageSetupActivity extends Activity {
	
	/**
	 * Frame from the main layout into which the timeline list layout is inflated at creation.
	 */
	private FrameLayout gl = null;
	private PageSetupAdapter pageSetupAdapter = null;
	private PageSetupTask pageSortTask = null;
	/**
	 * Snapshot of the row order taken when a drag starts, used to restore the list if the drop
	 * fails.
	 */
	private ArrayList<PageSetupElement> savePageSetupElements = null;
	public static final String PAGE_SETUP_TIMELINE_BASE = "page_setup_timeline_base";
	
	public static final String EASY_SETUP_ELEMENTS = "easy_setup_elements";
	/**
	 * Intent extra carrying the page_setup_No of the last row, so a child screen knows the highest
	 * page number in use.
	 */
	public static final String PAGE_MAX_DISP_NO = "page_max_disp_no";
	
	/**
	 * Request codes matched in onActivityResult to tell which child screen returned.
	 */
	public static final int PAGE_SETUP_DETAIL_ACTIVITY_CHANGE = 1003;
	public static final int PAGE_SETUP_DETAIL_ACTIVITY = 1001;
	public static final int PAGE_EASY_SETUP_ACTIVITY = 1002;
	
	/**
	 * Task type codes for PageSetupTask; PAGE_SETUP_SORT is the one this activity assigns.
	 */
	public static final int PAGE_SETUP_ADD = 1;
	public static final int PAGE_SETUP_REMOVE = 2;
	public static final int PAGE_SETUP_CHANGE = 3;
	public static final int PAGE_SETUP_SORT = 4;
	/**
	 * Rows shown by the adapter; during drags the code keeps each row's page_setup_No equal to its
	 * index.
	 */
	ArrayList<PageSetupElement> pageSetupElements = new ArrayList<PageSetupElement>();
	//ドラッグ中の位置
    int mDraggingPosition = -1;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A window feature must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Goes through the overridden setContentView so the root view is recorded for release in
		// onDestroy.
		setContentView(R.layout.page_setup);
	
		// A new list each time the activity is created, so queued tasks from an earlier visit are
		// dropped.
		Soicha.self.pageSetupTaskList = new ArrayList<PageSetupTask>();
		
		//PageSetupElements 作成
		for(int i = 0; i < Soicha.self.timelines.size(); i++){
			PageSetupElement el = new PageSetupElement();
			el.page_setup_No = i;
			el.page_setup_Type = Soicha.self.timelines.get(i).type;
			el.page_setup_TxtPageName = Soicha.self.timelines.get(i).title;
			// List pages get the lists label as a prefix, e.g. title "abc" shows as "<lists
			// label>:abc"; search pages also keep their query text.
			if(el.page_setup_Type == TimelineFactory.TYPE_LIST){//リスト
				el.page_setup_list_element = Soicha.self.timelines.get(el.page_setup_No).getListParam();
				el.page_setup_TxtPageName = getString(R.string.tmlin_title_lists) + ":" + el.page_setup_TxtPageName; 
			}else if(el.page_setup_Type == TimelineFactory.TYPE_SEARCH){//検索
				el.page_setup_search_query = Soicha.self.timelines.get(el.page_setup_No).getSearchQuery().getQuery().toString();
			}
			
			pageSetupElements.add(el);
		}
		
		pageSetupAdapter = new PageSetupAdapter(this,
							R.layout.page_setup_element, pageSetupElements);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gl = (FrameLayout) findViewById(R.id.pgset_frame);

		
		View v = inflater.inflate(R.layout.page_setup_timeline,null);
		gl.addView(v);
		
		v.setVisibility(View.VISIBLE);
		// Stored on Soicha.self, so the drag listener and changeSelectMode reach the list through
		// that shared object.
		Soicha.self.mListView = (SortableListView)v.findViewById(R.id.page_setup_timeline_body);
	
		//mListViewのプロパティをセットする。
		Soicha.self.mListView.setDragListener(new DragListener());
		// The screen starts in select mode, where rows cannot be dragged.
		Soicha.self.mListView.setSortable(false);
		Soicha.self.mListView.setAdapter(pageSetupAdapter);
		
		findViewById(R.id.pgset_LinearAddPageMenu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				movePageSetupDetail();
			}
		});
		
		findViewById(R.id.pgset_ImgMode).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Reads the adapter back from the list view; it is the same adapter that onCreate
				// set, held here in a local that shadows the field.
				PageSetupAdapter pageSetupAdapter = (PageSetupAdapter) Soicha.self.mListView.getAdapter();
				int mode = pageSetupAdapter.getMode();
				TextView pagesetuptitle = (TextView) findViewById(R.id.pgset_TxtTitle);
				// Toggles 0 to 1 or 1 to 0, updating title, button image, menu area and
				// sortability together; any other mode value leaves everything unchanged.
				if (mode == 0) {
					// モード変更してリスト再描画
					pagesetuptitle.setText(R.string.pgset_title_header_delete);
					pagesetuptitle.setTextColor(Color.WHITE);
					pageSetupAdapter.setMode(1);
					((ImageView) findViewById(R.id.pgset_ImgMode)).setImageResource(R.drawable.menubtn_tap);
					((LinearLayout) findViewById(R.id.pgset_menu_button_area)).setVisibility(View.VISIBLE);
					pageSetupAdapter.notifyDataSetChanged();
					Soicha.self.mListView.setSortable(true);
				} else if (mode == 1) {
					// モード変更してリスト再描画
					pagesetuptitle.setText(R.string.pgset_title_header_select);
					pagesetuptitle.setTextColor(Color.WHITE);
					pageSetupAdapter.setMode(0);
					((ImageView) findViewById(R.id.pgset_ImgMode)).setImageResource(R.drawable.menubtn);
					((LinearLayout) findViewById(R.id.pgset_menu_button_area)).setVisibility(View.GONE);
					pageSetupAdapter.notifyDataSetChanged();
					Soicha.self.mListView.setSortable(false);
				}
			}
		});
		
		findViewById(R.id.pgset_LinearEasySetupMenu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				movePageEasySetup();
			}
		});
		
		findViewById(R.id.pgset_ImgSavePage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				savaPageSetup();
			}
		});
	}
	

	
	/**
	 * ページ設定メインメニューへ遷移
	 */
	private void movePageSetupDetail() {
	
		//リスト送り用インテント
		Intent intent = new Intent(getApplication(),PageSetupChoiceActivity.class);
	
		//最後のページの番号を取得
		intent.putExtra(PAGE_MAX_DISP_NO, pageSetupElements.get(pageSetupElements.size() - 1).page_setup_No);

		//ACTIVITYを呼び出す
		startActivityForResult(intent,PAGE_SETUP_DETAIL_ACTIVITY);//Activityの呼び出し
	}
	
	/**
	 * イージーセットアップ画面へ遷移
	 */
	private void movePageEasySetup() {
		
		//リスト送り用インテント
		Intent intent = new Intent(getApplication(),PageEasySetupActivity.class);
		
		//最後のページの番号を取得
		intent.putExtra(PAGE_MAX_DISP_NO, pageSetupElements.get(pageSetupElements.size() - 1).page_setup_No);
		
		//ACTIVITYを呼び出す
		startActivityForResult(intent,PAGE_EASY_SETUP_ACTIVITY);//Activityの呼び出し
	}

	
	/**
	 * ギャッチャリストへ戻るクリックイベント
	 */
	private void savaPageSetup() {
		((ImageView) findViewById(R.id.pgset_ImgSavePage)).setImageResource(R.drawable.compbtn_tap);
		// The result intent carries no extras.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PAGE_SETUP_DETAIL_ACTIVITY:
		
			if (resultCode == RESULT_OK) {
				String title = "";
				String search_query = "";
				SoichaListElement soichaListElement = null;
				
				//タイトルを取得する。
				Bundle extras = data.getExtras();
				// Without extras, title and search_query keep their empty defaults.
				if (extras != null) {
					title = extras.getString("timeline_title");
					Serializable listElement = extras.getSerializable("list_element");
					if(listElement != null && listElement instanceof SoichaListElement){
						soichaListElement = (SoichaListElement)listElement;
					}
					search_query = extras.getString("search_query");
				}
				
				// Assumes at least one row; the new page is numbered one past the last, e.g. last
				// page 4 gives new page 5.
				int page_setup_No = pageSetupElements.get(pageSetupElements.size() - 1).page_setup_No;
				
				PageSetupElement el = new PageSetupElement();
				
				//表示番号を指定
				el.page_setup_No = page_setup_No + 1;
				
				// Type and title come from Soicha.self.addTimeline, which must be set before this
				// result arrives and is cleared after use.
				el.page_setup_Type = Soicha.self.addTimeline.type;

				if(el.page_setup_Type == TimelineFactory.TYPE_LIST){//リスト
					el.page_setup_TxtPageName = getString(R.string.tmlin_title_lists) + ":" + Soicha.self.addTimeline.title;
				}else{
					el.page_setup_TxtPageName = Soicha.self.addTimeline.title;
				}
				
				el.page_setup_list_element = soichaListElement;
			
				el.page_setup_search_query = search_query;
				
				pageSetupElements.add(el);

				pageSetupAdapter.notifyDataSetChanged();
				
				Soicha.self.addTimeline = null;
				

				Toast.makeText(
						getApplicationContext(),
						title + "を追加しました",
						Toast.LENGTH_SHORT).show();
				// Any add returns the screen to select mode, turning sorting off.
				changeSelectMode();
			}
			break;
			case PAGE_EASY_SETUP_ACTIVITY:

				if (resultCode == RESULT_OK) {
					ArrayList<PageSetupElement> easyPageSetupElements = null;
					
					//追加する要素を取得する。
					Bundle extras = data.getExtras();
					if (extras != null) {
						easyPageSetupElements = (ArrayList<PageSetupElement>) data
								.getSerializableExtra(EASY_SETUP_ELEMENTS);
					}
					
					// Appended as received, keeping whatever page_setup_No values the returned
					// rows carry.
					pageSetupElements.addAll(easyPageSetupElements);
					pageSetupAdapter.notifyDataSetChanged();

					changeSelectMode();
				}
				break;
				
			//ページ変更
			case PAGE_SETUP_DETAIL_ACTIVITY_CHANGE:

				if (resultCode == RESULT_OK) {
					String search_query = "";
					SoichaListElement soichaListElement = null;
					
					//変更内容を取得する。
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The timeline number doubles as the list index for the replacement, e.g.
						// timeline_no 2 replaces the third row.
						int timeline_no = extras.getInt("timeline_no");
						Serializable listElement = extras.getSerializable("list_element");
						if(listElement != null && listElement instanceof SoichaListElement){
							soichaListElement = (SoichaListElement)listElement;
						}
						search_query = extras.getString("search_query");
						//変更処理
						PageSetupElement el = new PageSetupElement();
						
						//番号を指定
						el.page_setup_No = timeline_no;
						
						// Like the add case, the new type and title come from
						// Soicha.self.addTimeline, which is then cleared.
						el.page_setup_Type = Soicha.self.addTimeline.type;

						if(el.page_setup_Type == TimelineFactory.TYPE_LIST){//リスト
							el.page_setup_TxtPageName = getString(R.string.tmlin_title_lists) + ":" + Soicha.self.addTimeline.title;
						}else{
							el.page_setup_TxtPageName = Soicha.self.addTimeline.title;
						}
						
						el.page_setup_list_element = soichaListElement;
						
						el.page_setup_search_query = search_query;
						
						pageSetupElements.set(el.page_setup_No, el);

						pageSetupAdapter.notifyDataSetChanged();
						
						Soicha.self.addTimeline = null;
					}
					// Runs even when extras are null, so the mode is reset either way.
					changeSelectMode();
				}
				break;
		}
	}
	
	/**
	 * モードを選択に変更する
	 */
	private void changeSelectMode() {
		// Same steps as the toggle's 1-to-0 branch, applied regardless of the current mode.
		TextView pagesetuptitle = (TextView) findViewById(R.id.pgset_TxtTitle);
		pagesetuptitle.setText(R.string.pgset_title_header_select);
		pagesetuptitle.setTextColor(Color.WHITE);
		pageSetupAdapter.setMode(0);
		((ImageView) findViewById(R.id.pgset_ImgMode)).setImageResource(R.drawable.menubtn);
		((LinearLayout) findViewById(R.id.pgset_menu_button_area)).setVisibility(View.GONE);
		pageSetupAdapter.notifyDataSetChanged();
		Soicha.self.mListView.setSortable(false);
	}
	//破棄時に画像を解放するためのContent View
	private ViewGroup m_contentView = null;

	@Override
	public void setContentView(int layoutResID) {
		// Inflated without a parent and passed to the View overload so m_contentView is recorded.
		final ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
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
		// Releases drawables in the view tree recorded by setContentView, then drops the reference
		// and asks the runtime for a collection.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
	
	/**
	 * ドラッグ用リスナー
	 *
	 */
	class DragListener extends SortableListView.SimpleDragListener {
		//ドラッグ開始時
		public int onStartDrag(int position) {
        	// Marks the dragged row; the same position is returned unchanged.
        	PageSetupActivity.this.mDraggingPosition = position;
        	
			//ページソートタスク作成
			pageSortTask = new PageSetupTask();
			pageSortTask.page_setup_type = PAGE_SETUP_SORT;
			pageSortTask.page_setup_account_id = Soicha.self.account.account_id;
			// The sort origin comes from Soicha.self.mPositionFromPageNo, not from the position
			// argument.
			pageSortTask.page_setup_sort_from = Soicha.self.mPositionFromPageNo;	
			
			//配列コピー(元に戻す用)
			savePageSetupElements = (ArrayList<PageSetupElement>) pageSetupElements.clone();
			return position;
		}

		//ドラッグ中
		public int onDuringDrag(int positionFrom, int positionTo) {
			
    		// ドラッグ管理variable変更
			if ((positionFrom < 0) || (positionTo < 0) || (positionFrom == positionTo)) {
				return positionFrom;
	        }
			
			// Swaps the two rows and exchanges their numbers, e.g. from 1 to 2 the row at 1 gets
			// number 2 and index 2; rows in between are not shifted.
			if (positionFrom < positionTo) {
				int start = positionFrom;
				int end = positionTo;
				//移動後のソート用0ベース番号にして両方のListに送る。
				PageSetupElement dataFrom = pageSetupElements.get(start);
				PageSetupElement dataTo = pageSetupElements.get(end);
				dataFrom.page_setup_No = end ;
				dataTo.page_setup_No = start;				
				pageSetupElements.set(start, dataTo);
				pageSetupElements.set(end, dataFrom);
			} else if (positionFrom > positionTo) {
				int start = positionTo;
				int end = positionFrom;
				//移動後のソート用0ベース番号にして両方のListに送る。
				PageSetupElement dataFrom = pageSetupElements.get(start);
				PageSetupElement dataTo = pageSetupElements.get(end);
				dataFrom.page_setup_No = end;
				dataTo.page_setup_No = start;
				pageSetupElements.set(end, dataFrom);
				pageSetupElements.set(start, dataTo);
			}
			// Later onDuringDrag calls treat this target as the new origin, moving the row one
			// swap at a time.
			mDraggingPosition = positionTo;
			
			Soicha.self.mListView.invalidateViews();
			return positionTo;
		}

		//ドラッグ停止時
		public boolean onStopDrag(int positionFrom, int positionTo) {
			mDraggingPosition = -1;

			//ソートリストを再表示する。
			Soicha.self.mListView.invalidateViews();
			
			//ソートリクエストを行う。
			if(positionTo == -1){
				Toast.makeText(	getApplicationContext(),
						getString(R.string.pgset_page_sort_error_message),
						Toast.LENGTH_SHORT).show();
				for(int i = 0; i < savePageSetupElements.size(); i++){
					savePageSetupElements.get(i).page_setup_No = i;
				}
				pageSetupElements.clear();
				pageSetupElements.addAll(savePageSetupElements);
				Soicha.self.mListView.invalidateViews();
			}else{
				// One sort task is queued per completed drag, from the start position to the drop
				// position.
				pageSortTask.page_setup_sort_to = positionTo;
				Soicha.self.pageSetupTaskList.add(pageSortTask);
			}
			
			//標準に処理させる。
			return super.onStopDrag(positionFrom, positionTo);
		}
	}

}
