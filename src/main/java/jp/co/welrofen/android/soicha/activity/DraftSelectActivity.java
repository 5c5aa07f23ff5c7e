package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.adapter.SoichaDraftAdapter;
import jp.co.welrofen.android.soicha.adapter.SoichaDraftElement;
import jp.co.welrofen.android.soicha.db.DraftDao;
import jp.co.welrofen.android.soicha.db.DraftEntity;

/**
 * 下書き選択画面
 * Lists the drafts of one account and type (extras "draft_account_id" and "draft_type_key").
 * In select mode a tap returns RESULT_OK with "selected_draft_id" (done by SoichaDraftAdapter)
 * and the caller deletes the draft after loading it; in delete mode a tap deletes after a
 * confirmation. Back returns RESULT_CANCELED.
 */
public class DraftSelectActivity extends Activity {

	private SoichaDraftAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.draft_select);

		int type = getIntent().getIntExtra("draft_type_key", DraftDao.TYPE_TWEET);
		int accountId = getIntent().getIntExtra("draft_account_id", 0);

		ArrayList<SoichaDraftElement> dataList = new ArrayList<SoichaDraftElement>();
		for (DraftEntity entity : new DraftDao(getApplicationContext()).findByAccountId(accountId, type)) {
			dataList.add(new SoichaDraftElement(entity));
		}
		adapter = new SoichaDraftAdapter(this, R.layout.draft_element, dataList,
				SoichaDraftAdapter.DRAFT_SELECT_MODE);
		ListView lv = (ListView) findViewById(R.id.dftsl_list);
		lv.setEmptyView(findViewById(R.id.dftsl_TxtEmpty));
		lv.setAdapter(adapter);

		// 選択・削除モード切替
		findViewById(R.id.dftsl_BtnMode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView title = (TextView) findViewById(R.id.dftsl_TxtTitle);
				if (adapter.getMode() == SoichaDraftAdapter.DRAFT_SELECT_MODE) {
					adapter.setMode(SoichaDraftAdapter.DRAFT_DELETE_MODE);
					title.setText(R.string.dftsl_title_delete);
				} else {
					adapter.setMode(SoichaDraftAdapter.DRAFT_SELECT_MODE);
					title.setText(R.string.dftsl_title_select);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
