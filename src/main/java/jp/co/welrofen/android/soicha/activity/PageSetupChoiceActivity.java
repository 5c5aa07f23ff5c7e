/*
 * Lets the user pick what kind of timeline a page shows, either adding a new page or changing an
 * existing one, and hands the choice back to the caller. onCreate fills a single-choice list from
 * the timeline_title resource array, switches to edit mode when an entity extra arrives, and wires
 * the buttons. For a list, search or Google Reader choice, the execute button first opens a detail
 * area; a later press validates with errorCheck and calls savePageDetail or editPageDetail. Those
 * build a TimelineEntity and a TimelineBase through TimelineFactory, queue a PageSetupTask on the
 * shared Soicha.self.pageSetupTaskList, set Soicha.self.addTimeline and finish with RESULT_OK.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.adapter.PageSetupChoiceAdapter;
import jp.co.welrofen.android.soicha.adapter.PageSetupElement;
import jp.co.welrofen.android.soicha.adapter.PageSetupTask;
import jp.co.welrofen.android.soicha.adapter.SoichaListElement;
import jp.co.welrofen.android.soicha.db.TimelineEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.Query;

public class PageSetupChoiceActivity extends Activity {

	/**
	 * Root view recorded by the setContentView overrides; onDestroy passes it to
	 * SoichaUtil.nullViewDrawablesRecursive and then drops it.
	 */
	private ViewGroup m_contentView = null;

	/**
	 * Index into TIMELINES used for the initially checked row and updated by the click handler; it
	 * starts at 0, so the first title is checked when no edit entity maps to another row.
	 */
	private int radio_position = 0;	//選択状態の位置
	private String radio_text = ""; //選択状態のテキスト

	private String lists_title = "";	//リスト選択してその結果を格納するエリア
	private long lists_uid = 0;			//リスト選択してその結果を格納するエリア
	/**
	 * A Long so that null means no list has been chosen; edit mode compares it null-safely with
	 * lists_id_original.
	 */
	private Long lists_id = null;		//リスト選択してその結果を格納するエリア
	private boolean lists_selected_flg = false; //リストは選択された(true)か

	/**
	 * Set only when the entity extra is a PageSetupElement; it decides whether a valid execute
	 * press leads to editPageDetail or savePageDetail.
	 */
	private boolean page_edit_flg = false;		//編集(true)か、追加(false)か

	/**
	 * Read from the page_max_disp_no extra; savePageDetail numbers the new page one above it, so 2
	 * gives page 3.
	 */
	private int pageMaxDispNo = 0;		//最大ページ番号-１の値を入れる

	/**
	 * Set by the first execute press for a list, search or Google Reader choice, which only
	 * reveals the detail area; later presses skip those branches and go on to validation.
	 */
	private boolean selectedflg = false;	//各種設定の画面を開いた(true)かどうか

	/**
	 * Replaced by the entity extra in edit mode; editPageDetail takes the page number from its
	 * page_setup_No.
	 */
	private PageSetupElement pageSetupElement = new PageSetupElement();	//ページ編集の時にData部分に置くところ

	/**
	 * Snapshots taken in onCreate from the extras; in edit mode an unchanged choice finishes
	 * without queuing any task.
	 */
	private String radio_text_original = "";	//編集前に選択されていたもの
	private Long  lists_id_original = null;		//編集前に選択されていたもの
	private String search_text_original = "";	//編集前に選択されていたもの

	public static final String TIMELINE_TITLE = "timeline_title";	//該当ページのタイトル
	public static final String TIMELINE_NO = "timeline_no";		//該当ページのNo
	public static final String LIST_ELEMENT = "list_element";		//リスト選択結果をActivityStart元に戻すときの名前
	public static final String SEARCH_QUERY = "search_query";	//検索条件
	public static final String SELECTED_LISTS = "selected_lists";	//リスト選択選択結果をActivityStart先から戻すときの名前
	/**
	 * Request code for ListSelectActivity; onActivityResult reads a result only when it carries
	 * this code with RESULT_OK.
	 */
	public static final int LIST_SELECT_ACTIVITY = 1001;		    //オブジェクトの正体をcode識別するのに入れる
	public static final String GOOGLE_READER = "google_reader";			//Google Reederの名前をActivityStart元に戻すときの名前
	/**
	 * Request code passed when starting GoogleReaderSelectActivity; onActivityResult has no branch
	 * for it.
	 */
	public static final int GOOGLE_READER_SELECT_ACTIVITY = 1002;		//オブジェクトの正体をcode識別するのに入れる

	private ListView lv;									//単数選択のタイムラインリスト
	/**
	 * Static, so it is shared by every instance and refilled from resources in each onCreate;
	 * click positions and the edit-mode switch index into it.
	 */
	private static String[] TIMELINES = null;				//タイムラインの配列
	private PageSetupChoiceAdapter pageSetupChoiceAdapter;	//タイムラインのアダプタ
	private FrameLayout gl;									//タイムラインのFrameLayout

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_setup_choice);

		SoichaConfig config = new SoichaConfig();

		TIMELINES = getResources().getStringArray(R.array.timeline_title);
		// Titles shown in the list: every title other than Google Reader passes through; the
		// Google Reader title is added only when the feature status flag is on and a Google token
		// is stored for the current account's user id.
		ArrayList<String> timelines = new ArrayList<String>();
		for(String s :TIMELINES){
			if(getString(R.string.tmlin_title_google_reader).equals(s)){
				if(Soicha.self.soichaFuncStatus.googleReaderStatus){
					//設定が格納されているか？
					if(!config.getGoogleToken(Soicha.self.account.userid).equals("")){
						timelines.add(s);
					}
				}
			}else{
				timelines.add(s);
			}
		}

		// Extras are optional; without them the screen starts in add mode with the first row
		// checked and pageMaxDispNo at 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pageMaxDispNo = extras.getInt("page_max_disp_no");
			Serializable obj = extras.getSerializable("entity");
			Serializable plobj = extras.getSerializable("list_entity");
			String search_text = extras.getString("search_text");
			if(obj != null && obj instanceof PageSetupElement){	//編集モードで開いた場合
				page_edit_flg = true;
				pageSetupElement = (PageSetupElement)obj;

				// Maps the stored timeline type to its row in TIMELINES, e.g. TYPE_PUBLIC selects
				// index 6; an unknown type leaves radio_position at 0 and radio_text empty until
				// it is set from the array further down.
				switch (pageSetupElement.page_setup_Type) {
					case TimelineFactory.TYPE_HOME:
						//ホーム
						radio_position = 0;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_PUBLIC:
						//パブリック
						radio_position = 6;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_MENTIONS:
						//Mentions
						radio_position = 1;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_DIRECT:
						//受信したDirect Message
						radio_position = 2;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_FAVORITE:
						//お気に入り
						radio_position = 3;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_LIST:
						//リスト
						radio_position = 4;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_SEARCH:
						//検索条件
						radio_position = 5;
						radio_text = TIMELINES[radio_position];
						break;
					case TimelineFactory.TYPE_GOOGLE_READER:
						radio_position = 7;
						radio_text = TIMELINES[radio_position];
						break;
					default:
						break;
				}

			}
			// A list extra preloads the chosen list and marks it as selected, so errorCheck
			// accepts the list choice without a new pick, and its id is recorded as the value
			// before editing.
			if(plobj != null && plobj instanceof SoichaListElement){	//リストを選択した場合
				SoichaListElement sle = (SoichaListElement)plobj;
				lists_title	= sle.list_name;
				lists_uid = sle.list_uid;
				lists_id = sle.list_id;
				lists_selected_flg = true;

				//リストを選択してきた場合
				TextView textView;
				textView = (TextView)findViewById(R.id.pgcho_TxtList);
				textView.setText(lists_title);
				lists_id_original = lists_id;	//編集前に選択されていたもの
			}
			// Prefills the keyword box and records the text, so edit mode can tell whether the
			// search changed.
			if(search_text != null){
				EditText editText = (EditText) findViewById(R.id.pgcho_EditKeyWord);
				editText.setText(search_text);

				search_text_original = search_text;	//編集前に選択されていたもの
			}

			// Taken after the switch, so it holds the title for the entity's type, or an empty
			// string when no entity extra matched.
			radio_text_original = radio_text;	//編集前に選択されていたもの
		}

		// The single-choice list is inflated into pgcho_frame; the execute handler later hides
		// that frame to show a detail area instead.
		LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gl = (FrameLayout) findViewById(R.id.pgcho_frame);

		View v = inf.inflate(R.layout.single_choice_timeline, null);
		gl.addView(v);

		v.setVisibility(View.VISIBLE);

		lv = (ListView) v.findViewById(R.id.single_choice_body);
		pageSetupChoiceAdapter = new PageSetupChoiceAdapter(getApplicationContext(), R.layout.page_setup_choice_element, timelines);
		lv.setAdapter(pageSetupChoiceAdapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(radio_position, true);
		// Resyncs radio_text with the checked row, which also covers add mode, where the switch
		// never ran.
		radio_text = TIMELINES[radio_position];
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
				// A click only changes the selection fields; nothing is saved until the execute
				// button runs.
				radio_position = position;
				radio_text = TIMELINES[radio_position];
			}
		});

		//リスト選択の時
		findViewById(R.id.pgcho_BtnList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moveListSelect();
			}
		});

		//Google Readerの時
		findViewById(R.id.pgcho_BtnGoogleReader).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				moveGoogleReaderSelect();
			}
		});

		//実行ボタンを押した時
		findViewById(R.id.pgcho_execute_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//リストが選択された場合
				if(getString(R.string.tmlin_title_lists).equals(radio_text) && !selectedflg){
					FrameLayout fl = (FrameLayout)findViewById(R.id.pgcho_frame);
					fl.setVisibility(View.GONE);

					LinearLayout ll;
					ll = (LinearLayout)findViewById(R.id.pgcho_lists_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_title_explanation_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_explanation_text_area);
					ll.setVisibility(View.VISIBLE);

					TextView textView;
					textView = (TextView)findViewById(R.id.pgcho_TxtExplanation);
					textView.setText(getString(R.string.pgcho_explanation_lists));

					selectedflg = true;
					return;

				}
				//Timelineeの検索条件が選択された場合
				if(getString(R.string.tmlin_title_twitter_search).equals(radio_text) && !selectedflg){
					FrameLayout fl = (FrameLayout)findViewById(R.id.pgcho_frame);
					fl.setVisibility(View.GONE);

					LinearLayout ll;
					ll = (LinearLayout)findViewById(R.id.pgcho_twitter_search_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_title_explanation_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_explanation_text_area);
					ll.setVisibility(View.VISIBLE);

					TextView textView;
					textView = (TextView)findViewById(R.id.pgcho_TxtExplanation);
					textView.setText(getString(R.string.pgcho_explanation_twitter_search));

					selectedflg = true;
					return;

				}
				//Google Readeが選択された場合
				if(getString(R.string.tmlin_title_google_reader).equals(radio_text) && !selectedflg){
					FrameLayout fl = (FrameLayout)findViewById(R.id.pgcho_frame);
					fl.setVisibility(View.GONE);

					LinearLayout ll;
					ll = (LinearLayout)findViewById(R.id.pgcho_google_reader_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_title_explanation_area);
					ll.setVisibility(View.VISIBLE);
					ll = (LinearLayout)findViewById(R.id.pgcho_explanation_text_area);
					ll.setVisibility(View.VISIBLE);

					TextView textView;
					textView = (TextView)findViewById(R.id.pgcho_TxtExplanation);
					textView.setText(getString(R.string.pgcho_explanation_google_reader));

					selectedflg = true;
					return;

				}
				// errorCheck returns true when there is a problem and has already shown a toast,
				// so nothing else happens and the screen stays open.
				if(!errorCheck()){
					if(page_edit_flg){
						if(getString(R.string.tmlin_title_lists).equals(radio_text)){
							// Null-safe comparison: both null or equal ids count as unchanged, and
							// the caller then gets RESULT_OK with no extras and no queued task.
							if(lists_id == null ? lists_id_original == null : lists_id.equals(lists_id_original)){//前に選択されていたものと同じ場合
								Intent intent = new Intent();

								setResult(RESULT_OK, intent);

								finish();
								return;
							}else{
								editPageDetail();	//編集モード(変更時)
							}
						}else if(getString(R.string.tmlin_title_twitter_search).equals(radio_text)){
							EditText edit = (EditText) findViewById(R.id.pgcho_EditKeyWord);
							String  serchText = edit.getText().toString();
							// Compares the typed keyword with the prefilled one; a changed keyword
							// rebuilds the page through editPageDetail.
							if(!serchText.equals(search_text_original)){//前に選択されていたものと違う場合
								editPageDetail();	//編集モード(変更時)
							}else{
								Intent intent = new Intent();

								setResult(RESULT_OK, intent);

								finish();
								return;
							}
						}else{
							// Any other choice is compared with the title recorded before editing:
							// a different one goes to editPageDetail, and the same one finishes
							// with RESULT_OK and no extras.
							if(radio_text != radio_text_original){//前に選択されていたものと違う場合
								editPageDetail();	//編集モード(変更時)
							}else{
								Intent intent = new Intent();

								setResult(RESULT_OK, intent);

								finish();
								return;
							}
						}

					}else{

						//通常の時
						savePageDetail();
					}
				}
			}
		});
	}

	private void moveListSelect(){

		// Raised before the child screen starts; onActivityResult and onResume clear it again.
		Soicha.self.isPageSetupListSelected = true;
		Intent intent =	new Intent(this.getApplication(), ListSelectActivity.class);
		// Screen mode 3 and the current account's user id and login name are handed to
		// ListSelectActivity; its result comes back under LIST_SELECT_ACTIVITY.
		intent.putExtra("lstsv_screen_mode", 3);
		intent.putExtra("lstsv_user_id", Soicha.self.account.userid);
		intent.putExtra("lstsv_screen_name", Soicha.self.account.loginname);
    	startActivityForResult(intent, LIST_SELECT_ACTIVITY);
	}

	private void moveGoogleReaderSelect(){

		Soicha.self.isPageSetupListSelected = true;
		// Starts GoogleReaderSelectActivity with no extras; onActivityResult reads nothing back
		// for this request code.
		Intent intent =	new Intent(this.getApplication(), GoogleReaderSelectActivity.class);
    	startActivityForResult(intent, GOOGLE_READER_SELECT_ACTIVITY);
	}

	private void savePageDetail(){
		TimelineEntity entity = new TimelineEntity();
		TimelineBase newTimeline = null;
		String timeline_title = "";
		SoichaListElement newPageListEntity = null;
		String search_query = "";

		// The new page takes the number after the current highest, e.g. pageMaxDispNo 4 gives 5,
		// and that number is passed to makeTimelineEntity.
		int tmpId = pageMaxDispNo + 1;

		// Exceptions from the factory are printed, then nothing is queued and the screen stays
		// open. Google Reader builds nothing and queues nothing.
		try {

			//選択されタイムラインからエンティティ作成
			if (getString(R.string.tmlin_title_home).equals(radio_text)){
				timeline_title = getString(R.string.tmlin_title_home);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_HOME, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_HOME, timeline_title);
			} else if (getString(R.string.tmlin_title_mentions).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_mentions);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_MENTIONS, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_MENTIONS, timeline_title);
			} else if (getString(R.string.tmlin_title_direct_messages).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_direct_messages);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_DIRECT, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_DIRECT, timeline_title);
			} else if (getString(R.string.tmlin_title_favorites).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_favorites);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_FAVORITE, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_FAVORITE, timeline_title);
			}else if (getString(R.string.tmlin_title_lists).equals(radio_text)) {
				// The page title is the chosen list's name; the list's user id goes in as a string
				// and its id as a Long, and a SoichaListElement copy is returned to the caller
				// under LIST_ELEMENT.
				timeline_title = lists_title;
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_LIST, "", "", timeline_title, Long.toString(lists_uid), lists_id);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_LIST, timeline_title, Long.toString(lists_uid), lists_id);

				newPageListEntity = new SoichaListElement();
				newPageListEntity.list_name = lists_title;
				newPageListEntity.list_uid = lists_uid;
				newPageListEntity.list_id = lists_id;

			}else if (getString(R.string.tmlin_title_twitter_search).equals(radio_text)) {
		    	String serchText = ((EditText)findViewById(R.id.pgcho_EditKeyWord)).getText().toString();
		    	// The title joins the search title resource and the keyword with a colon, so
		    	// keyword abc gives that title followed by :abc; the keyword is also wrapped in a
		    	// twitter4j Query for the live timeline.
		    	timeline_title = getString(R.string.tmlin_title_twitter_search) + ":" + serchText;

				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_SEARCH, "", serchText, "", "", 0L);
		    	newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_SEARCH, timeline_title, new Query(serchText));

		    	search_query = serchText;
			}else if (getString(R.string.tmlin_title_public).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_public);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_PUBLIC, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_PUBLIC, timeline_title);
			}
			else if (getString(R.string.tmlin_title_google_reader).equals(radio_text)) {
				// 何もしない
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The page is not written here: an add task carrying the entity and the live timeline is
		// appended to the shared Soicha.self.pageSetupTaskList.
		PageSetupTask pageTask = new PageSetupTask();
		pageTask.page_setup_type = PageSetupActivity.PAGE_SETUP_ADD;	//追加
		pageTask.page_setup_account_id = Soicha.self.account.account_id;
		pageTask.page_setup_base = newTimeline;
		pageTask.page_setup_entity = entity;
		Soicha.self.pageSetupTaskList.add(pageTask);

		// タスク処理のタイムラインに追加
		Soicha.self.addTimeline = newTimeline;

		Intent intent = new Intent();

		// The caller receives the title, the list copy (null unless a list was chosen) and the
		// keyword (empty unless a search was chosen).
		intent.putExtra(TIMELINE_TITLE, timeline_title);
		intent.putExtra(LIST_ELEMENT, newPageListEntity);
		intent.putExtra(SEARCH_QUERY, search_query);

		setResult(RESULT_OK, intent);
		finish();
	}

	private void editPageDetail(){
		TimelineEntity entity = new TimelineEntity();
		TimelineBase newTimeline = null;
		String timeline_title = "";
		SoichaListElement newPageListEntity = null;
		String search_query = "";

		// Editing keeps the page's existing number from the entity extra, and the queued task
		// targets that same page number.
		int tmpId = pageSetupElement.page_setup_No;

		try {

			//選択されタイムラインからエンティティ作成
			if (getString(R.string.tmlin_title_home).equals(radio_text)){
				timeline_title = getString(R.string.tmlin_title_home);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_HOME, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_HOME, timeline_title);
			} else if (getString(R.string.tmlin_title_mentions).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_mentions);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_MENTIONS, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_MENTIONS, timeline_title);
			} else if (getString(R.string.tmlin_title_direct_messages).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_direct_messages);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_DIRECT, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_DIRECT, timeline_title);
			} else if (getString(R.string.tmlin_title_favorites).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_favorites);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_FAVORITE, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_FAVORITE, timeline_title);
			}else if (getString(R.string.tmlin_title_lists).equals(radio_text)) {
				timeline_title = lists_title;
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_LIST, "", "", timeline_title, Long.toString(lists_uid), lists_id);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_LIST, timeline_title, Long.toString(lists_uid), lists_id);

				newPageListEntity = new SoichaListElement();
				newPageListEntity.list_name = lists_title;
				newPageListEntity.list_uid = lists_uid;
				newPageListEntity.list_id = lists_id;

			}else if (getString(R.string.tmlin_title_twitter_search).equals(radio_text)) {
		    	String serchText = ((EditText)findViewById(R.id.pgcho_EditKeyWord)).getText().toString();
		    	timeline_title = getString(R.string.tmlin_title_twitter_search) + ":" + serchText;

				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_SEARCH, "", serchText, "", "", 0L);
		    	newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_SEARCH, timeline_title, new Query(serchText));

		    	search_query = serchText;
			}else if (getString(R.string.tmlin_title_public).equals(radio_text)) {
				timeline_title = getString(R.string.tmlin_title_public);
				entity = TimelineFactory.makeTimelineEntity(Soicha.self.account.account_id, tmpId, TimelineFactory.TYPE_PUBLIC, "", "", "", "", 0L);
				newTimeline = TimelineFactory.createTimeLine(PageSetupChoiceActivity.this, Soicha.self.account, TimelineFactory.TYPE_PUBLIC, timeline_title);
			}
			else if (getString(R.string.tmlin_title_google_reader).equals(radio_text)) {
				// 何もしない
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// A change task names the target page number in addition to the new entity and timeline.
		PageSetupTask pageTask = new PageSetupTask();
		pageTask.page_setup_type = PageSetupActivity.PAGE_SETUP_CHANGE;	//編集
		pageTask.page_setup_account_id = Soicha.self.account.account_id;
		pageTask.page_setup_target_no = pageSetupElement.page_setup_No;
		pageTask.page_setup_base = newTimeline;
		pageTask.page_setup_entity = entity;
		Soicha.self.pageSetupTaskList.add(pageTask);

		// タスク処理のタイムラインに追加
		Soicha.self.addTimeline = newTimeline;

		Intent intent = new Intent();

		// Unlike the add path, the result carries the page number instead of a title.
		intent.putExtra(TIMELINE_NO, tmpId);
		intent.putExtra(LIST_ELEMENT, newPageListEntity);
		intent.putExtra(SEARCH_QUERY, search_query);

		setResult(RESULT_OK, intent);

		finish();
	}


	/**
	 * Returns true when the choice cannot be saved, after showing a short toast: a list choice
	 * with no picked list, or a search choice whose keyword SoichaUtil.isEmpty rejects. Every
	 * other title passes.
	 */
	private boolean errorCheck(){
		boolean errorFlg = false;

		if(getString(R.string.tmlin_title_lists).equals(radio_text) && !lists_selected_flg){
			Toast toast = Toast.makeText(this, getString(R.string.pgcho_error_message_lists), Toast.LENGTH_SHORT);
			toast.show();
			errorFlg = true;
		}
		else if(getString(R.string.tmlin_title_twitter_search).equals(radio_text)){
			EditText edit = (EditText) findViewById(R.id.pgcho_EditKeyWord);
			String  serchText = edit.getText().toString();
			if(SoichaUtil.isEmpty(serchText)){
				Toast toast = Toast.makeText(this, getString(R.string.pgcho_error_message_twitter_search), Toast.LENGTH_SHORT);
				toast.show();
				errorFlg = true;
			}
		}

		return errorFlg;
	}


	/**
	 * リスト選択画面からの返り値取得
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful list pick is read: the SoichaListElement under SELECTED_LISTS replaces
		// the list fields and the label. A cancelled or other result keeps the earlier list.
		if(requestCode == LIST_SELECT_ACTIVITY && resultCode == RESULT_OK){
			Bundle extras = data.getExtras();
			SoichaListElement sle = (SoichaListElement)extras.get(SELECTED_LISTS);
			lists_title	= sle.list_name;
			lists_uid = sle.list_uid;
			lists_id = sle.list_id;
			lists_selected_flg = true;

			//リストを選択してきた場合
			TextView textView;
			textView = (TextView)findViewById(R.id.pgcho_TxtList);
			textView.setText(lists_title);
		}

		// Cleared for every result, whichever screen returned.
		Soicha.self.isPageSetupListSelected = false;
	}

	@Override
	protected void onResume()
	{
		// リスト選択中フラグをOFF
		Soicha.self.isPageSetupListSelected = false;
		super.onResume();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Inflates the layout with no parent and routes it through setContentView(View), so the
		// root is recorded in m_contentView.
		ViewGroup mainView =
			(ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		// The cast requires the root view to be a ViewGroup.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After the platform teardown, the recorded root goes to
		// SoichaUtil.nullViewDrawablesRecursive, the field is dropped and a garbage collection is
		// requested.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
