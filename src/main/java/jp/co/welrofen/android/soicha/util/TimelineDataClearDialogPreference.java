/*
 * Preference dialog that clears stored timeline data when the positive button is pressed. It
 * starts a background task that shows a progress dialog, drops and recreates the timeline table
 * through DBConnection, and then clears the cache of every timeline in Soicha.self before
 * dismissing the dialog. The constructor's context is kept for the task and must be an Activity,
 * because onPreExecute casts it to one.
 */
package jp.co.welrofen.android.soicha.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.DBConnection;
import jp.co.welrofen.android.util.LimitedAsyncTask;

public class TimelineDataClearDialogPreference extends DialogPreference {

	private Context tempContext = null;

	public TimelineDataClearDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		tempContext = context;
	}
	public TimelineDataClearDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tempContext = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// Only the positive button starts the task; any other button does nothing here.
    	switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
	    	RemoveTimelineData task = new RemoveTimelineData(tempContext);
			task.execute(new Void[0]);
			break;
		}

	}

	private class RemoveTimelineData extends LimitedAsyncTask<Void, Void, Void>{

		ProgressDialog prg;
		Context tempContext;

		public RemoveTimelineData(Context tempContext){
			this.tempContext = tempContext;
		}

		@Override
		protected void onPreExecute() {
	    	super.onPreExecute();
			prg = new ProgressDialog(tempContext);
			prg.setMessage(((Activity)tempContext).getString(R.string.pref_cat08_progress_message02));
			prg.show();
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				DBConnection db = DBConnection.getInstance(tempContext.getApplicationContext());
				// Errors are printed and swallowed, so onPostExecute still clears the in-memory
				// caches and closes the dialog even if the drop failed.
				db.timelineTableDropCreate();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	    @Override
		public void onPostExecute(Void result) {
			for(int i = 0; i < Soicha.self.timelines.size(); i++){
				Soicha.self.timelines.get(i).clearTimelineCash();
			}
	    	prg.dismiss();
		}
	}

}
