/*
 * Lists the current account's saved hashtags in one of two modes: a checkable select list or a
 * delete list. initHashtagList reloads the rows from HashtagDao and builds a fresh adapter for the
 * current mode. It runs at creation, on each mode switch, and after HashtagInputActivity returns
 * RESULT_OK. The execute button gathers the checked rows from selectAdapter and optionally saves
 * them with the always-add flag. It then returns them to the caller as the "selected_hashtags"
 * extra. The add button is shown only in delete mode and opens HashtagInputActivity.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.adapter.HashtagListDeleteAdaptor;
import jp.co.welrofen.android.soicha.adapter.HashtagListSelectAdaptor;
import jp.co.welrofen.android.soicha.adapter.HashtaglistElement;
import jp.co.welrofen.android.soicha.db.HashtagDao;
import jp.co.welrofen.android.soicha.db.HashtagEntity;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class HashtagSelectActivity extends Activity {

    public static final String ADD_HASHTAG = "add_hashtag";

    private ViewGroup m_contentView = null;

    /**
     * Request code for startActivityForResult, matched again in onActivityResult.
     */
    public static final int HASHTAG_INPUT = 1001;

    /**
     * Current list mode; initHashtagList reads it to choose the adapter and which buttons are
     * usable.
     */
    private int mode = SELECT_MODE;

    private static final int SELECT_MODE = 1;
    private static final int DELETE_MODE = 2;

    /**
     * Replaced by a new instance on every reload in its mode; the execute button reads whichever
     * select adapter is current.
     */
    HashtagListSelectAdaptor selectAdapter;
    HashtagListDeleteAdaptor deleteAdapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hashtag_select);

        // 最初の状態はSELECT_MODE
        mode = SELECT_MODE;

        initHashtagList();

        View add = findViewById(R.id.hassc_hashtag_select_add);
        add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped background stays set while the input activity is open; onResume
				// restores the normal background on return.
				findViewById(R.id.hassc_hashtag_select_add).setBackgroundResource(R.drawable.timeline_header_tap);
				hashtagAdd();
			}
		});

        // ハッシュタグモード切替
        View change = findViewById(R.id.hassc_hashtag_change_mode);
        change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips between the two modes; the list is then rebuilt for the new mode.
				if (mode == SELECT_MODE) {
					mode = DELETE_MODE;
				} else if (mode ==DELETE_MODE) {
					mode = SELECT_MODE;
				}
		        initHashtagList();
			}
		});

        change.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)v).setImageResource(R.drawable.menubtn_tap);
				} else {
					((ImageView)v).setImageResource(R.drawable.menubtn);
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the pressed image is shown.
				return false;
			}
		});

        // ハッシュタグ決定ボタン
        ImageView select_execute = (ImageView)findViewById(R.id.hassc_hashtag_select_execute);
        select_execute.setEnabled(true);
        select_execute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 選択されたハッシュタグを設定
		        ArrayList<HashtaglistElement> hashtagList = new ArrayList<HashtaglistElement>();
		        // Only the select adapter is read; in delete mode this button is disabled, so its
		        // click listener does not fire.
		        ArrayList<HashtaglistElement> alElements = selectAdapter.getItemElements();
		        for (HashtaglistElement e : alElements) {
		        	if (e.is_checked) {
		        		hashtagList.add(e);
		        	}
		        }

				// DBのalways_addは初期化
				HashtagDao db = new HashtagDao(getApplicationContext());
				// The reset runs before the optional replace, so the rows written below are not
				// reset again afterwards.
				db.clearAlwaysAdd(Soicha.self.account.userid);

        		// いつも添付が設定されていた場合登録
        		ToggleButton toggle = (ToggleButton)findViewById(R.id.hassc_hashtag_toggle);
        		if (toggle.isChecked()) {
        			ArrayList<HashtagEntity> upd_entity_list = new ArrayList<HashtagEntity>();
        			for (HashtaglistElement e : hashtagList) {
        				// The flag is set on the element before conversion, so the stored entity
        				// carries it, and so do the elements returned in the intent.
        				e.always_add_flag = true;
        				HashtagEntity entity = e.ElementToEntity();
        				upd_entity_list.add(entity);
        			}
        			db.replace(upd_entity_list);
        		}

        		Intent i = new Intent();
        		i.putExtra("selected_hashtags", hashtagList);
				HashtagSelectActivity.this.setResult(Activity.RESULT_OK,i);
				HashtagSelectActivity.this.finish();
			}
		});

        select_execute.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)v).setImageResource(R.drawable.choisebtn_tap);
				} else {
					((ImageView)v).setImageResource(R.drawable.choisebtn);
				}
				return false;
			}
		});

    }

	public void hashtagAdd() {

		Intent i = new Intent(this.getApplicationContext(), HashtagInputActivity.class);
		// Result comes back through onActivityResult with HASHTAG_INPUT.
		startActivityForResult(i,HASHTAG_INPUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode) {
		case HASHTAG_INPUT: {
			if(resultCode == Activity.RESULT_OK) {
				// After a hashtag is added the screen returns to select mode, with the new row
				// loaded from the database.
				mode = SELECT_MODE;
		        initHashtagList();
		        return;
			}
			break;
		}
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
	protected void onResume() {
    	// Undoes the tapped background set by the add button's click before the activity resumes.
    	View add = findViewById(R.id.hassc_hashtag_select_add);
    	add.setBackgroundResource(R.drawable.timeline_header);

		super.onResume();
	}

	/**
	 * Every call inflates a fresh timeline view and adds it to the frame, so the ListView found
	 * below belongs to that new view.
	 */
	private void initHashtagList() {

		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		// 初期化
        FrameLayout gl = (FrameLayout)findViewById(R.id.hassc_hashtag_frame);
		View v = li.inflate(R.layout.timeline,null);
        gl.setBackgroundColor(0xff000000);
        gl.addView(v);
        v.setVisibility(View.VISIBLE);

        ListView lv = (ListView) v.findViewById(R.id.timelineBody);
		lv.setBackgroundResource(R.drawable.hassc_background_default);

		// リストビュー初期化
		Adapter adapter = lv.getAdapter();
		if (adapter != null) {
			((HashtagListSelectAdaptor)adapter).clear();
			((HashtagListSelectAdaptor)adapter).notifyDataSetChanged();
		}

        HashtagDao db = new HashtagDao(getApplicationContext());
        // Rows come from the database on each call, so inserts made by HashtagInputActivity show
        // up here.
        ArrayList<HashtagEntity> entityList = db.findByAccountId(Soicha.self.account.account_id, null);
        ArrayList<HashtaglistElement> listElements = new ArrayList<HashtaglistElement>();
        for (HashtagEntity entity : entityList) {
        	listElements.add(new HashtaglistElement(entity));
        }

        View hashtagAdd = findViewById(R.id.hassc_hashtag_select_add);
        // Select mode enables the execute button and hides the add button; delete mode does the
        // reverse.
        if (mode == SELECT_MODE) {
            ImageView select_execute = (ImageView)findViewById(R.id.hassc_hashtag_select_execute);
            select_execute.setEnabled(true);
        	hashtagAdd.setVisibility(View.GONE);

    		// The other mode's adapter is emptied so it no longer holds rows.
    		if (deleteAdapter != null) {
    			deleteAdapter.clear();
    			deleteAdapter.notifyDataSetChanged();
    		}

    		if (selectAdapter == null) {
                selectAdapter = new HashtagListSelectAdaptor(getApplicationContext(), R.layout.hashtag_select_element, listElements);
                lv.setAdapter(selectAdapter);
    		} else {
    			// The old select adapter is emptied, then replaced by a new one over the freshly
    			// loaded rows.
    			selectAdapter.clear();
                selectAdapter = new HashtagListSelectAdaptor(getApplicationContext(), R.layout.hashtag_select_element, listElements);
                lv.setAdapter(selectAdapter);
    		}

    		// Rows are made non-focusable and the list allows multiple choice, so taps on rows go
    		// to the list for checking.
    		lv.setItemsCanFocus(false);
    		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


     	} else if (mode == DELETE_MODE) {
            ImageView select_execute = (ImageView)findViewById(R.id.hassc_hashtag_select_execute);
            select_execute.setEnabled(false);
     		hashtagAdd.setVisibility(View.VISIBLE);

    		if (selectAdapter != null) {
    			selectAdapter.clear();
    			selectAdapter.notifyDataSetChanged();
    		}

    		if (deleteAdapter == null) {
    			deleteAdapter = new HashtagListDeleteAdaptor(this, R.layout.hashtag_delete_element, listElements);
    			lv.setAdapter(deleteAdapter);
    		} else {
    			deleteAdapter.clear();
    			deleteAdapter = new HashtagListDeleteAdaptor(this, R.layout.hashtag_delete_element, listElements);
    			lv.setAdapter(deleteAdapter);
    		}
    	}

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	public void setContentView(int layoutResID) {
		// ルートViewを取得
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		// Delegates to setContentView(View) so that m_contentView records the inflated root.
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
		// Clears drawables under the recorded root view before dropping the reference.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
