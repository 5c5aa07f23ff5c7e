/*
 * Shows a scrollable list built from the tag list and the subscription list that GoogleUtil
 * returns. onCreate inflates the timeline layout into the frame and calls loadProcess, which shows
 * a progress dialog and fetches both lists on a worker thread. A Handler then dismisses the dialog
 * and binds the combined list through dispList. The setContentView overrides record the root view
 * so onDestroy can clear its drawables.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.adapter.GoogleReaderSelectAdapter;
import jp.co.welrofen.android.soicha.adapter.GoogleReaderSelectElement;
import jp.co.welrofen.android.soicha.util.GoogleUtil;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class GoogleReaderSelectActivity extends Activity {

	private ViewGroup m_contentView = null;
	private FrameLayout gl;
	private ListView lv;
	/**
	 * Dialog id passed to showDialog and removeDialog, and matched in onCreateDialog to build the
	 * progress dialog.
	 */
	private final int PROGRESS_LOAD = 1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Android only accepts window features requested before any content is set, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_reader_select);
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		gl = (FrameLayout)findViewById(R.id.goosc_frame);
		// The timeline layout is inflated without a parent and then added to the frame, and the
		// list is looked up inside that inflated view.
		View v = li.inflate(R.layout.timeline,null);


		gl.addView(v);
		v.setVisibility(View.VISIBLE);

		lv = (ListView) v.findViewById(R.id.timelineBody);

		loadProcess();
	}

	public void loadProcess() {

		showDialog(PROGRESS_LOAD);

		new Thread(new Runnable(){

			@Override
			public void run() {
				// Tags are added to sumList first and subscriptions after them, so the list shows
				// tags above subscriptions, each in fetch order.
				readerList = GoogleUtil.getTagList();
				for(int rCnt=0;rCnt<readerList.size();rCnt++){
					sumList.add(readerList.get(rCnt));
				}
					readerSubscriptionList = GoogleUtil.getSubscriptionList();
					for(int sCnt=0;sCnt<readerSubscriptionList.size();sCnt++){
						sumList.add(readerSubscriptionList.get(sCnt));
					}
					// The Handler is built while the Runnable is constructed on the UI thread, so
					// handleMessage runs there and may touch the dialog and ListView.
					handler.sendEmptyMessage(0);
			}



			ArrayList<GoogleReaderSelectElement> readerList;
			ArrayList<GoogleReaderSelectElement> readerSubscriptionList;
			int errorMessageId = 0;
			ArrayList<GoogleReaderSelectElement> sumList = new ArrayList<GoogleReaderSelectElement>();

			private Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Nothing is done once the activity is finishing, so the dialog and list are
					// never touched after the user has left.
					if(!isFinishing()) {
						removeDialog(PROGRESS_LOAD);
						if(errorMessageId != 0) {
							Toast.makeText(getApplicationContext(),errorMessageId, Toast.LENGTH_LONG).show();
						} else {
							dispList(sumList);
						}
					}
				}

			};
		}).start();
	}

	private void dispList(ArrayList<GoogleReaderSelectElement> readerList) {
		// Each call creates a new adapter over the given list and replaces any previous one.
		GoogleReaderSelectAdapter googleReaderSelectAdapter = new GoogleReaderSelectAdapter(this,R.layout.google_reader_select_element,readerList);
		lv.setAdapter(googleReaderSelectAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dialog;

		switch (id) {
		case PROGRESS_LOAD: {
			dialog = new ProgressDialog(this);
			ProgressDialog d = (ProgressDialog) dialog;
			d.setMessage(getText(R.string.goosc_dialog_loading));
			d.setIndeterminate(true);
			d.setCancelable(true);
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	@Override
	public void setContentView(int layoutResID) {
		// ルートViewを取得
		ViewGroup mainView = (ViewGroup)LayoutInflater.from(this).inflate(layoutResID, null);
		// Delegates to setContentView(View) so that m_contentView records the inflated root.
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup)view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup)view;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables are cleared from the whole view tree recorded by the setContentView overrides
		// before the reference is dropped.
		SoichaUtil.nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
		System.gc();
	}
}
