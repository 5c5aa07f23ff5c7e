/*
 * Shows the analysis of the message passed in the Intent extra as three switchable lists: key
 * phrases, word analysis and place information. A tab tap goes through changeListView, which
 * recolours the tabs and then either fetches that list in yahooCooperation, if its field is still
 * null, or rebinds the cached list through dispYahooSearchList. The fetch runs on a worker thread
 * that fills phraseList, wordList or geoList and then messages a Handler, which sets the adapter
 * and removes the progress dialog. The setContentView overrides keep the root view so onDestroy
 * can clear its drawables.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.YahooSearchAdapter;
import jp.co.welrofen.android.soicha.adapter.YahooSearchElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.soicha.util.YahooSearchUtil;

/**
 * Yahoo連携結果表示画面
 */
public class YahooSearchActivity extends Activity {
	
	/** ツイートメッセージのキー **/
	public static final String TWEET_MESSAGE_KEY = "tweet_message_key";
	
	/** コンテント表示するViewのルート **/
	private ViewGroup m_contentView = null;
	
	/** タイムライン表示 **/
	private FrameLayout gl;
	
	/** タイムライン一覧 **/
	private ListView lv;
	
	/** 情報取得中ダイアログ **/
	private final int PROGRESS_LOAD = 1;
	
	/** 切り替え文字列：キーフレーズ **/
	private final int SELECT_PHRASE = 1;
	
	/** 切り替え文字列：単語解析 **/
	private final int SELECT_WORD = 2;
	
	/** 切り替え文字列：地域情報 **/
	private final int SELECT_GEO = 3;
	
	/** Intentで渡されてきたメッセージ **/
	private String tweetMessage = "";
	
	/** 文章解析結果 **/
	private volatile ArrayList<YahooSearchElement> phraseList = null;
	
	/** 単語解析結果 **/
	private ArrayList<YahooSearchElement> wordList = null;
	
	/** ジオ情報結果 **/
	private ArrayList<YahooSearchElement> geoList = null;
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Goes through the overridden setContentView(int) below, which records the inflated root
        // in m_contentView for cleanup in onDestroy.
        setContentView(R.layout.yahoo_search);
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	gl = (FrameLayout)findViewById(R.id.yahoo_frame);
		// The timeline layout is inflated without a parent and added to the frame by hand; the
		// ListView that shows every result list is taken from it.
		View timeline = inflater.inflate(R.layout.timeline, null);
		gl.addView(timeline);
		timeline.setVisibility(View.VISIBLE);
		lv = (ListView) timeline.findViewById(R.id.timelineBody);
		
		
		// 表示中の行位置を保持する
        AbsListView.OnScrollListener onScrollListener = new android.widget.AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // do nothing
                }
                // Stores the first visible row and the visible row count in the shared Soicha.self
                // fields; the adapters' redraw checks, such as
                // FacebookCommentAdaptor.needRedrawTimeline, read that range back.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                	Soicha.self.tweetVisibleTop = firstVisibleItem;
                	Soicha.self.tweetVisibleCount = visibleItemCount;
                }
            };
        lv.setOnScrollListener(onScrollListener);
		
		
		// 通知されてきたメッセージを元に連携を行う
		tweetMessage = getIntent().getExtras().getString(TWEET_MESSAGE_KEY);
		
		// 初期画面はフレーズ情報
		changeListView(SELECT_PHRASE);

		// クリックイベント発生時のイベントHandler設定
		this.findViewById(R.id.yahoo_TxtPhrase).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeListView(SELECT_PHRASE);
			}
		});
		
		// クリックイベント発生時のイベントHandler設定
		this.findViewById(R.id.yahoo_TxtWord).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changeListView(SELECT_WORD);
			}
		});
		
		// クリックイベント発生時のイベントHandler設定
		this.findViewById(R.id.yahoo_TxtGeo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// SELECT_GEO has no case of its own in changeListView and is handled by its
				// default branch.
				changeListView(SELECT_GEO);
			}
		});
    }
    
    /**
     * 文字列のタブ切り替わり時の処理<br>
     * タブの色変換と、Listの変換を行う
     * @param select_mode 選択されたタブ番号
     */
    private void changeListView(int select_mode){
    	// 各TextViewを設定
		TextView txtPhrase = (TextView)findViewById(R.id.yahoo_TxtPhrase);
		// Only the phrase and word tabs are fetched and recoloured here; in geo mode both take the
		// disabled look.
		TextView txtWord = (TextView)findViewById(R.id.yahoo_TxtWord);
		
		// 各TextView状態の変更
		txtPhrase.setVisibility(View.VISIBLE);
		txtWord.setVisibility(View.VISIBLE);
		
		// 切り替えエリアの変更
		LinearLayout changeLayout = (LinearLayout)this.findViewById(R.id.yahoo_change_area);
		changeLayout.setVisibility(View.VISIBLE);
		
		// 連携結果取得フラグ
		boolean getListFlg = false;
		
		// 動的にタブの色を変更
		switch(select_mode){
		// For example, mode 1 makes the phrase tab active and the word tab disabled, and a fetch
		// is started only while phraseList is null, so a second tap reuses the cached list.
		case SELECT_PHRASE:
			// タブ：フレーズ
			txtPhrase.setBackgroundResource(R.drawable.yahoo_background_textview);
			txtPhrase.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview));
			// タブ：語句解析
			txtWord.setBackgroundResource(R.drawable.yahoo_background_textview_dis);
			txtWord.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview_dis));
			
			// リストを確認
			if(phraseList == null){
				// 連携結果がなければYAHOO連携へ
				getListFlg = true;
			}
			
			break;
		case SELECT_WORD:
			// タブ：フレーズ
			txtPhrase.setBackgroundResource(R.drawable.yahoo_background_textview_dis);
			txtPhrase.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview_dis));
			// タブ：語句解析
			txtWord.setBackgroundResource(R.drawable.yahoo_background_textview);
			txtWord.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview));
			
			// リストを確認
			if(wordList == null){
				// 連携結果がなければYAHOO連携へ
				getListFlg = true;
			}
			
			break;
		// Any mode other than SELECT_PHRASE or SELECT_WORD (the place tab's SELECT_GEO) shows the
		// geo list with both other tabs greyed out.
		default:
			// タブ：フレーズ
			txtPhrase.setBackgroundResource(R.drawable.yahoo_background_textview_dis);
			txtPhrase.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview_dis));
			// タブ：語句解析
			txtWord.setBackgroundResource(R.drawable.yahoo_background_textview_dis);
			txtWord.setTextColor(this.getResources().getColor(R.drawable.yahoo_textcolor_textview_dis));
			
			
			// リストを確認
			if(geoList == null){
				// 連携結果がなければYAHOO連携へ
				getListFlg = true;
			}
		}
		
		// 連携結果の再取得判断
		if(getListFlg){
			// 連携リスト取得フラグがあればYAHOO連携
			yahooCooperation(select_mode);
		}else{
			// 連携リストが取得済みであればそのまま再表示
			dispYahooSearchList(select_mode);
		}
    }
    
    /**
     * Shows the progress dialog first, then does the lookup for the chosen mode on a new thread so
     * the UI thread is not blocked; the chosen list field is written from that thread.
     */
    private void yahooCooperation(final int select_mode){
    	showDialog(PROGRESS_LOAD);
    	new Thread(new Runnable(){
			public void run() {
				switch(select_mode){
				// The phrase list is the key phrase result followed by the hashtags, then the URL
				// groups, then the reply names found in the message, in that order; tags and names
				// get type 1 and URLs type 2.
				case SELECT_PHRASE:
					// フレーズ連携を行う						
					ArrayList<YahooSearchElement> keyphraseList = YahooSearchUtil.getKeyphrase(tweetMessage);
					// ハッシュタグを表示対象に追加
					Matcher tagMatcher = SoichaUtil.hashtagPattern.matcher(tweetMessage);
					while (tagMatcher.find()) {
						YahooSearchElement yse = new YahooSearchElement();
						StringBuilder sb = new StringBuilder();
						// \W removes every character outside [a-zA-Z0-9_], including the matched
						// '#', and one '#' is put back in front, so a match "#android" gives
						// "#android".
						sb.append("#").append(tagMatcher.group().replaceAll("\\W", ""));
						yse.text = sb.toString();
						yse.type = 1;
						keyphraseList.add(yse);
					}
					// URLを表示対象に追加
					Matcher urlMatcher = SoichaUtil.urlPattern.matcher(tweetMessage);
					while (urlMatcher.find()) {
						// Each capture group of each URL match becomes its own element, while
						// group 0, the whole match, is skipped; a pattern with no groups would add
						// nothing here.
						for (int i = 1; i <= urlMatcher.groupCount(); i++) {
							YahooSearchElement yse = new YahooSearchElement();
							yse.text = urlMatcher.group(i);
							yse.type = 2;
							keyphraseList.add(yse);
						}
					}
					// ユーザー名を表示対象に追加
					Matcher replyMatcher = SoichaUtil.replyPattern.matcher(tweetMessage);
					while (replyMatcher.find()){
						YahooSearchElement yse = new YahooSearchElement();
						StringBuilder sb = new StringBuilder();
						// Same clean-up as for hashtags: non-word characters are removed and a
						// single '@' is prefixed, so "@user" stays "@user".
						sb.append("@").append(replyMatcher.group().replaceAll("\\W", ""));
						yse.text = sb.toString();
						yse.type = 1;
						keyphraseList.add(yse);
					}
					// The field is assigned only after every item has been appended, so the UI
					// thread's null check never sees a half-built list.
					phraseList = keyphraseList;
					break;
				case SELECT_WORD:
					// 語句解析連携を行う
					wordList = YahooSearchUtil.getMorpheme(tweetMessage);
					break;
				default:
					// ジオ情報連携を行う
					geoList = YahooSearchUtil.getGeo(tweetMessage);
				}
				
				// スレッドから親を呼ぶハンドラ
				handler.sendEmptyMessage(0);
			}
			// This Handler is a field of the Runnable, created when the Runnable is built inside
			// yahooCooperation on the calling UI thread, so handleMessage runs on that thread's
			// looper and not on the worker.
			private Handler handler = new Handler(){
				// When the activity is finishing, the list is not rebound and the dialog is not
				// removed.
				public void handleMessage(Message msg) {
					// 画面が生きてるか見る
					if(isFinishing() == false){
						// リスト表示
						dispYahooSearchList(select_mode);
						
						// プログレス解除
						removeDialog(PROGRESS_LOAD);
					}
				}
			};
			
			
    	}).start();
    }
    
    /**
     * リストデータから画面を表示する
     * @param select_mode 押されたタブの選択位置
     */
    private void dispYahooSearchList(int select_mode){
    	// 選択されたタブのデータを表示する
		switch(select_mode){
		// Each branch builds a new adapter over the cached list for that mode and replaces the
		// ListView's adapter.
		case SELECT_PHRASE:
	    	// フレーズを元にListViewへ
	    	YahooSearchAdapter phraseAdapter = 
	    		new YahooSearchAdapter(this, R.layout.yahoo_search, phraseList);
	    	
	    	// リスト更新
	    	lv.setAdapter(phraseAdapter);
	    	break;
		case SELECT_WORD:
	    	// 単語解析を元にListViewへ
	    	YahooSearchAdapter wordAdapter = 
	    		new YahooSearchAdapter(this, R.layout.yahoo_search, wordList);

	    	// リスト更新
	    	lv.setAdapter(wordAdapter);
	    	break;
		default:
			// 地域情報を元にListViewへ
	    	YahooSearchAdapter geoAdapter = 
	    		new YahooSearchAdapter(this, R.layout.yahoo_search, geoList);

	    	// リスト更新
	    	lv.setAdapter(geoAdapter);
		}
    }
    
    // ダイアログ作成
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS_LOAD is built here, as an indeterminate progress dialog; any other id is
        // passed on to the superclass. Cancelling it closes the dialog but lets the worker thread
        // run on.
        switch (id) {
            case PROGRESS_LOAD: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getText(R.string.yahoo_dialog_loading));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                return progress;
            }
        }
       return super.onCreateDialog(id);
    }
    
    /**
     * setContentView()のオーバーライド。
     * コンテント表示するViewのルートビューを保存する
     * {@link #m_contentView}
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and passes the view to setContentView(View) so that
        // m_contentView is recorded; the layout's root must be a ViewGroup or the cast fails.
        ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(mainView);
    }

    /**
     * setContentView()のオーバーライド。
     * コンテント表示するViewのルートビューを保存する
     * {@link #m_contentView}
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Keeps the root so that onDestroy can walk the whole view tree.
        m_contentView = (ViewGroup)view;
    }
    
    /**
     * setContentView()のオーバーライド。
     * コンテント表示するViewのルートビューを保存する
     * {@link #m_contentView}
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        m_contentView = (ViewGroup)view;
    }
    
    /**
     * 破棄時に、ルートビュー配下のView内で使用されているDrawableへのCallbackをnullにする。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Clears the drawable callbacks under the recorded root, then drops the reference; the
        // explicit GC request follows so the released views can be collected.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        
        System.gc();
    }
}
