/*
 * Lists the account's saved searches, each with its query, creation time and id, and lets the user
 * switch the list between two adapter modes. onCreate inflates the timeline layout into the frame,
 * then changeListView attaches a SearchMemoAdapter over an empty list at once and fills that same
 * list after a background thread has fetched the saved searches through twitter4j. The mode button
 * flips the adapter between mode 0 and mode 1 and changes the title text and color to match. The
 * setContentView overrides keep the root view group so onDestroy can pass it to
 * SoichaUtil.nullViewDrawablesRecursive and then drop it.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.SearchMemoAdapter;
import jp.co.welrofen.android.soicha.adapter.SearchMemoElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.SavedSearch;

/**
 * キーワード登録・削除画面クラス
 */
public class SearchMemoActivity extends Activity {
    /**
     * List inside the inflated timeline layout; the mode button reads its adapter back from here.
     */
    private ListView lv;
    private FrameLayout gl;

    /**
     * Root view recorded by the setContentView overrides; null before the layout is set and after
     * onDestroy.
     */
    private ViewGroup m_contentView = null;

    /**
     * 画面生成時処理
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //タイトルを非表示	
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Goes through the int override below, so m_contentView is recorded.
        setContentView(R.layout.search_memo);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        gl = (FrameLayout) findViewById(R.id.scnot_frame);
        final View v = inflater.inflate(R.layout.timeline, null);
        gl.addView(v);
        v.setVisibility(View.VISIBLE);
        lv = (ListView) v.findViewById(R.id.timelineBody);
        changeListView(lv, 1);

        //登録削除モード切り替えボタン押下処理
        findViewById(R.id.search_memo_ImgMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast holds because changeListView sets a SearchMemoAdapter while onCreate
                // runs, before any click can arrive.
                final SearchMemoAdapter searchMemoAdapter = (SearchMemoAdapter) lv.getAdapter();
                final int mode = searchMemoAdapter.getMode();
                final TextView searchMemoTitle = (TextView) findViewById(R.id.scnot_TxtTitle);
                //現在のモードが選択モードなら削除モードに変更
                if (mode == 0) {
                    searchMemoTitle.setText(R.string.scnot_title_header_delete);
                    searchMemoTitle.setTextColor(getResources().getColor(R.drawable.scnot_textcolor_delete));
                    searchMemoAdapter.setMode(1);
                    searchMemoAdapter.notifyDataSetChanged();
                    //現在のモードが削除モードなら選択モードに変更
                } else if (mode == 1) {
                    searchMemoTitle.setText(R.string.scnot_title_header_select);
                    searchMemoTitle.setTextColor(getResources().getColor(R.drawable.scnot_textcolor_default));
                    searchMemoAdapter.setMode(0);
                    searchMemoAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * リストビュー設定変更メソッド
     */
    private void changeListView(final ListView lv, final int mode) {
        // List handed to the adapter below; it is only changed on the UI thread, in the callback
        // at 106.
        final ArrayList<SearchMemoElement> data = new ArrayList<SearchMemoElement>();
        // The saved searches are fetched on a worker thread and added to the list on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // Results are gathered in a separate list on the worker so the adapter's list is
                // never touched off the UI thread.
                final ArrayList<SearchMemoElement> loaded = new ArrayList<SearchMemoElement>();
                try {
                    final ArrayList<SavedSearch> hogedata = (ArrayList<SavedSearch>) Soicha.self.account.twitter
                            .getSavedSearches();
                    for (SavedSearch datum : hogedata) {
                        SearchMemoElement hoge = new SearchMemoElement();
                        hoge.scnot_TxtMemo = datum.getQuery();

                        //日付整形
                        SimpleDateFormat datetimeSdf = new SimpleDateFormat("MM/dd HH:mm:ss");
                        // A search created on 5 March at 14:07:09 shows as "03/05 14:07:09"; the
                        // year is dropped.
                        hoge.scnot_TxtDateTime = datetimeSdf.format(datum.getCreatedAt());

                        hoge.scnot_IntId = datum.getId();
                        loaded.add(hoge);
                    }
                } catch (final Exception e) {
                    // The UI callback still runs after a failure, adding whatever was loaded
                    // before the exception, possibly nothing.
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        data.addAll(loaded);
                        ((SearchMemoAdapter) lv.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
        // Setting the adapter after start() still works: the UI-thread callback that reads
        // lv.getAdapter() is queued and cannot run until this onCreate call returns.
        final SearchMemoAdapter hogeAdapter = new SearchMemoAdapter(this, R.layout.search_memo_element, data);
        lv.setAdapter(hogeAdapter);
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
        // Runs after super.onDestroy; the reference is cleared afterwards so the view tree is no
        // longer held here.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }
}
