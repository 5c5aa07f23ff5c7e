/*
 * Backs a list of users to pick from, with an optional trailing "load more" footer row. getView
 * inflates one of two layouts, chosen by getItemViewType. Tapping a user row returns its shown id
 * text to the calling activity as a result and finishes it. Tapping the footer sets moreExecFlg,
 * redraws the footer as a progress bar and asks UserSelectActivity to load more. Avatar images are
 * fetched per row, and setUpdatedUserid batches user ids for 500 ms, then redraws only if one of
 * them is in the visible window.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.activity.UserSelectActivity;

public class UserSelectAdapter extends ArrayAdapter<UserSelectElement> {

	/**
	 * View type ids; getViewTypeCount returns two, so a recycled view passed to getView always
	 * matches the row's type and the ViewHolder fields filled for it.
	 */
	private final static int TYPE_USER = 0;
	private final static int TYPE_FOOTER = 1;
	private final static int TYPE_MAX_COUNT = TYPE_FOOTER + 1;

	private Context context;
	private ArrayList<UserSelectElement> items;
	private LayoutInflater inflater;
	private Avatar avatar;

	/**
	 * True while a footer-triggered load is running; it blocks further footer taps and switches
	 * the footer to its progress bar.
	 */
	private boolean moreExecFlg;

	/**
	 * Ids collected since the last scheduled redraw check; an empty set means no check is pending.
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();
	/**
	 * Index of the footer row, or 0 when there is none.
	 */
	private int footerPosition = 0;

	public UserSelectAdapter(Context context, int textViewResourceId,
			ArrayList<UserSelectElement> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.avatar = Avatar.getInstance();

		// Only the last element is checked, and only here, so the footer must already be at the
		// end of the list passed in.
		if (objects != null && objects.size() > 0) {
			UserSelectElement user = objects.get(objects.size() - 1);
			if (user.footerFlg) {
				this.footerPosition = objects.size() - 1;
			}
		}
	}

	public ArrayList<UserSelectElement> getItemElements() {
		return this.items;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is always a user row, because 0 also stands for "no footer".
		if (this.footerPosition == position && this.footerPosition != 0) {
			return TYPE_FOOTER;
		} else {
			return TYPE_USER;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public UserSelectElement getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		long userId;
		TextView usrsc_element_TxtUserId;
		TextView usrsc_element_TxtUserName;
		ImageView usrsc_element_ImgPrfImage;
		TextView usrsc_element_Txtfooter;
		ProgressBar usrsc_ProgressFooter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		int type = getItemViewType(position);
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			if (type == TYPE_FOOTER) {
				v = this.inflater.inflate(R.layout.list_element_footer, null);
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only a UserSelectActivity can load more, and the flag check ignores
						// repeated taps during a load; notifyDataSetChanged runs before
						// loadProcess so the footer is redrawn with its progress bar.
						if (context instanceof UserSelectActivity && !UserSelectAdapter.this.moreExecFlg) {
							UserSelectAdapter.this.moreExecFlg = true;
							UserSelectAdapter.this.notifyDataSetChanged();
							((UserSelectActivity)context).loadProcess();
						}
					}
				});

				holder.usrsc_element_Txtfooter = (TextView) v
						.findViewById(R.id.tmlin_footer_txt);
				holder.usrsc_ProgressFooter = (ProgressBar) v
						.findViewById(R.id.tmlin_footer_waitbar);

			} else {
				v = this.inflater.inflate(R.layout.user_select_element, null);
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						v.setBackgroundResource(R.drawable.background_elementtap);
						// The context must be an Activity, or this cast throws ClassCastException.
						Activity activity = (Activity)context;
						Intent intent = new Intent();
						// The id text comes from the holder in the tag, so it reflects whichever
						// element was last bound to this recycled view; the caller receives it
						// under "selected_user" with RESULT_OK.
						intent.putExtra("selected_user", ((ViewHolder)v.getTag()).usrsc_element_TxtUserId.getText());
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
				});
				TextView usrsc_element_TxtUserId = (TextView) v
						.findViewById(R.id.usrsc_element_TxtUserId);
				TextView usrsc_element_TxtUserName = (TextView) v
						.findViewById(R.id.usrsc_element_TxtUserName);
				ImageView usrsc_element_ImgPrfImage = (ImageView) v
						.findViewById(R.id.usrsc_element_ImgPrfImage);

				holder.usrsc_element_TxtUserId = usrsc_element_TxtUserId;
				holder.usrsc_element_TxtUserName = usrsc_element_TxtUserName;
				holder.usrsc_element_ImgPrfImage = usrsc_element_ImgPrfImage;
			}
			// Storing the holder as the tag lets recycled views skip the findViewById lookups.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (type == TYPE_FOOTER) {
			// Making the footer unclickable during a load backs up the moreExecFlg check in its
			// listener.
			if (this.moreExecFlg) {
				v.setClickable(false);
				((ViewHolder) v.getTag()).usrsc_element_Txtfooter
						.setVisibility(View.GONE);
				((ViewHolder) v.getTag()).usrsc_ProgressFooter
						.setVisibility(View.VISIBLE);
			} else {
				v.setClickable(true);
				((ViewHolder) v.getTag()).usrsc_element_Txtfooter
						.setVisibility(View.VISIBLE);
				((ViewHolder) v.getTag()).usrsc_ProgressFooter
						.setVisibility(View.GONE);
			}
		} else {
			UserSelectElement el = this.items.get(position);
			holder.userId = el.userId;
			holder.usrsc_element_TxtUserId.setText(el.usrsc_element_TxtUserId);
			holder.usrsc_element_TxtUserName.setText(el.usrsc_element_TxtUserName);

			// The adapter itself is passed to Avatar along with the id, and the returned bitmap is
			// set directly on the image view.
			Bitmap tmpBitmap = this.avatar.getBitmapUser(el.userId, this);
			holder.usrsc_element_ImgPrfImage.setImageBitmap(tmpBitmap);
		}
		return v;
	}

	Handler mHandler = new Handler();

	/**
	 * Only the first id added to an empty set posts the 500 ms check; later ids join that batch.
	 * Example: ids 5, 7, 5 arriving within 500 ms lead to one check over {5, 7}.
	 */
	public void setUpdatedUserid(long userid) {
		int size = this.updatedUserid.size();
		this.updatedUserid.add(userid);
		if (size == 0) {
			mHandler.postDelayed(new Runnable() {
				public void run() {

					// Swapping in a fresh set before checking lets ids that arrive afterwards
					// start a new batch and a new timer.
					HashSet<Long> uuid = updatedUserid;
					updatedUserid = new HashSet<Long>();

					if (needRedrawTimeline(uuid)) {
						UserSelectAdapter.this.notifyDataSetChanged();
					}
				}
			}, 500 );
		}
	}

	/**
	 * Dropping the pending ids means the posted check finds none of them and redraws nothing.
	 */
	public void clearUpdatedUserid() {
		this.updatedUserid.clear();
	}

	/**
	 * Returns true if any item in the visible window, taken from Soicha.self.tweetVisibleTop and
	 * tweetVisibleCount, has a user id in uuid. Example: top 10 and count 5 check positions 10 to
	 * 14; positions past the end of the list are skipped by catching IndexOutOfBoundsException.
	 */
	public boolean needRedrawTimeline(HashSet<Long> uuid) {
		boolean needRedraw = false;

		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;

		for (int i = 0; i < counts; i++) {
			int index = first + i;
			UserSelectElement el;
			try {
				el = getItem(index);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (uuid.contains(new Long(el.userId))) {
				needRedraw = true;
			}
		}
		return needRedraw;
	}
}
