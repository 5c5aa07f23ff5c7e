/*
 * Binds a list of Twitter lists to rows and handles taps in three ways, chosen by a global flag
 * and the host screen's mode. For page setup, a tap returns the list's name, ID and creator ID as
 * the Activity result. In screen mode 1, a tap adds or removes the activity's user as a list
 * member on a background thread, then updates the row and the matching element on the UI thread.
 * Otherwise a tap opens the list's timeline. Row data is kept as text in the ViewHolder's views,
 * and the click handlers parse it back from there.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.activity.ListSelectActivity;
import jp.co.welrofen.android.soicha.activity.ListTimelineActivity;

import twitter4j.TwitterException;

/**
 * リスト画面用のAdapter
 * widget.ArrayAdapter<SoichaListElement>を継承します
 */
public class SoichaListAdapter extends ArrayAdapter<SoichaListElement> {
	/** リスト要素 */
	private ArrayList<SoichaListElement>	items;
	/** Inflater */
	private LayoutInflater				inflater;
	/** context */
	private Context						context;
	
	/** Avatarクラス */
	private Avatar avatar;

	/** 画像キー設定 - 鍵マークあり*/
	public static final int				IMAGE_KEY_VISIBEL = 1;
	/** 画像キー設定 - 鍵マークなし*/
	public static final int				IMAGE_KEY_GONE	= 2;

	/**
	 * Only stored and returned by getP and setP in this class.
	 */
	private int p = 0;

	/**
	 * User IDs gathered during one 500 ms batch window; an empty set means no redraw check is
	 * pending.
	 */
	private HashSet<Long>	updatedUserid	= new HashSet<Long>();
	/**
	 * Bound to the looper of the thread that builds the adapter, where the delayed redraw check
	 * then runs.
	 */
	Handler					mHandler		= new Handler();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param drawableResId リソースId
	 * @param dataList リスト
	 */
	public SoichaListAdapter(Context context, int drawableResId, ArrayList<SoichaListElement> dataList) {
		super(context, drawableResId, dataList);
		this.context = context;
		this.items = dataList;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// アバタークラスの取得
		avatar = Avatar.getInstance();
	}

	public ArrayList<SoichaListElement> getItemElements() {
		return items;
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.items.size();
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public SoichaListElement getItem(int position) {
		return this.items.get(position);
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Row position doubles as the item ID, so IDs are not stable across insertions or
		// removals.
		return position;
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.list_element, null);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ページ設定のリスト選択でない場合
					if (Soicha.self.isPageSetupListSelected != true) {
						// Both this branch and getView cast the context to ListSelectActivity, so
						// the adapter only works inside that screen.
						if(((ListSelectActivity)context).getIntScreenMode() != 1){
							SoichaListElement el = new SoichaListElement();
							el.list_name = ((ViewHolder)v.getTag()).list_name.getText().toString();
							el.list_info = ((ViewHolder)v.getTag()).list_info.getText().toString();
							el.list_description = ((ViewHolder)v.getTag()).list_description.getText().toString();
							// The IDs come back from the row's text views, which getView filled
							// from the element's numbers.
							el.list_id = (new Integer(((ViewHolder)v.getTag()).list_id.getText().toString())).intValue();
							el.list_uid = (new Long(((ViewHolder)v.getTag()).list_uid.getText().toString()));
							el.list_select = ((ViewHolder)v.getTag()).list_select.isChecked();

							Intent in = new Intent(context, ListTimelineActivity.class);
							in.putExtra("entity",el);
							context.startActivity(in);
						}else{

							// ProgressDialog
							if(context instanceof ListSelectActivity){
								((ListSelectActivity)context).dispCheckBoxDialog();
							}

							final View localView = v;
							new Thread(new Runnable(){
								// サブスレッドからUIスレッドのキューにアクセスするためのHandler
								private Handler handler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										// Skipped if the activity is already finishing, so no
										// views of a closing screen are touched.
										if(!((Activity)context).isFinishing()){

											// progress処理
											if(context instanceof ListSelectActivity){
												((ListSelectActivity)context).removeCheckBoxDialog();
											}

											// List情報をget
											CheckBox list_select = (CheckBox)localView.findViewById(R.id.lstsv_select);
											int user_count = new Integer(((ViewHolder)localView.getTag()).user_count.getText().toString());
											int subscriber_count = new Integer(((ViewHolder)localView.getTag()).subscriber_count.getText().toString());

											// The checkbox still shows the state from before the
											// API call. Unchecked means run added the member, so
											// the count goes up, e.g. 4 members becomes 5.
											if(!list_select.isChecked()){
												list_select.setChecked(true);
												user_count++;

												((ViewHolder)localView.getTag()).list_select_img.setImageResource(R.drawable.btn_check_on);
												((ViewHolder)localView.getTag()).list_info.setText(context.getString(R.string.lstsv_title_list_members)
																								+user_count
																								+context.getString(R.string.lstsv_title_list_follower)
																								+subscriber_count);
											}else{
												list_select.setChecked(false);
												((ViewHolder)localView.getTag()).list_select_img.setImageResource(R.drawable.btn_check_off);
												user_count--;

												((ViewHolder)localView.getTag()).list_info.setText(context.getString(R.string.lstsv_title_list_members)
																								+user_count
																								+context.getString(R.string.lstsv_title_list_follower)
																								+subscriber_count);
											}
											// The new count is also written back to the hidden
											// count view, so a second tap starts from it.
											list_select.setFocusable(false);
											((ViewHolder)localView.getTag()).user_count.setText((new Integer(user_count)).toString());
											// 元データにも選択状態と件数を反映
											int listId = new Integer(((ViewHolder)localView.getTag()).list_id.getText().toString()).intValue();
											// Writes the new state into the backing elements with
											// the same list ID, so a later getView of this row
											// shows it rather than the old values.
											for (SoichaListElement item : items) {
												if (item.list_id == listId) {
													item.list_select = list_select.isChecked();
													item.user_count = user_count;
													item.list_info = ((ViewHolder)localView.getTag()).list_info.getText().toString();
												}
											}
										}
									}
								};
								// Runs off the UI thread because the Twitter calls block on the
								// network; it reads only the row's checkbox and ID views.
								public void run() {
									try{
										CheckBox list_select = (CheckBox)localView.findViewById(R.id.lstsv_select);
										int id = new Integer(((ViewHolder)localView.getTag()).list_id.getText().toString()).intValue();
										long uid = ((ListSelectActivity)context).getIntUserId();

										// Unchecked means not yet a member, so the user is added;
										// checked means the user is removed.
										if(!list_select.isChecked()) {
											Log.d("Soicha", "Not Checked!");
											Soicha.self.account.twitter.createUserListMember(id, uid);
										
										}else{
											Log.d("Soicha", "Checked!");
											Soicha.self.account.twitter.destroyUserListMember(id, uid);
										}
										
										// Reached only when the add or remove call returned
										// without exception; on TwitterException the stack trace
										// is printed and the row is left unchanged.
										handler.sendEmptyMessage(0);
										
									}catch(TwitterException eee){
										eee.printStackTrace();
									}
								}
							}).start();
						}
					}else{
						// ページ設定でのリスト選択時は選択結果を返す

						Activity activity = (Activity)context;
						// Only name, list ID and creator ID are filled; the other fields of the
						// returned element keep their defaults.
						SoichaListElement el = new SoichaListElement();
						el.list_name = ((ViewHolder)v.getTag()).list_name.getText().toString();
						el.list_id = (new Integer(((ViewHolder)v.getTag()).list_id.getText().toString())).intValue();
						el.list_uid = (new Long(((ViewHolder)v.getTag()).list_uid.getText().toString()));
						Intent intent = new Intent();
						intent.putExtra("selected_lists", el);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
				}
			});

			// ユーザーイメージ
			ImageView list_user_img = (ImageView)v.findViewById(R.id.lstsv_element_user_img);
			// リスト名
			TextView list_name = (TextView)v.findViewById(R.id.lstsv_element_name);
			// リスト情報
			TextView list_info = (TextView)v.findViewById(R.id.lstsv_element_info);
			// リストのユーザー数
			TextView user_count = (TextView)v.findViewById(R.id.lstsv_user_count);
			// リスト購読者数
			TextView subscriber_count = (TextView)v.findViewById(R.id.lstsv_subscriber_count);
			// リスト紹介文
			TextView list_description = (TextView)v.findViewById(R.id.lstsv_element_description);
			// リストID
			TextView list_id = (TextView)v.findViewById(R.id.lstsv_element_listid);
			// 作成者ユーザーID
			TextView list_uid = (TextView)v.findViewById(R.id.lstsv_element_userid);
			// 鍵マーク
			ImageView lstsv_element_imgkey = (ImageView)v.findViewById(R.id.lstsv_element_ImgKey);
			// 選択状態フラグ
			CheckBox lstsv_select = (CheckBox)v.findViewById(R.id.lstsv_select);
			// 選択状態画像ボタン
			ImageView lstsv_select_img = (ImageView)v.findViewById(R.id.lstsv_select_img);
			// 区切線
			LinearLayout lstsv_border_line = (LinearLayout)v.findViewById(R.id.list_element_border_line);

			// ElementHolderの生成と登録
			holder = new ViewHolder();
			holder.list_user_img = list_user_img;
			holder.list_name = list_name;
			holder.list_info = list_info;
			holder.user_count = user_count;
			holder.subscriber_count = subscriber_count;
			holder.list_description = list_description;
			holder.list_id = list_id;
			holder.list_uid = list_uid;
			holder.lstsv_element_imgkey = lstsv_element_imgkey;
			holder.list_select = lstsv_select;
			holder.list_select_img = lstsv_select_img;
			holder.list_border_line = lstsv_border_line;
			// Viewに登録
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		// 外部から設定したListのデータを取得
		SoichaListElement el = this.items.get(position);

		// アバター情報の取得
		Bitmap tmpBitmap = avatar.getBitmapUser(el.list_uid, this);
		holder.list_user_img.setImageBitmap(tmpBitmap);
		
		holder.list_name.setText(el.list_name);
		holder.list_info.setText(el.list_info);
		// Counts and IDs are stored as text in the row so the click handlers above can parse them
		// back.
		holder.user_count.setText((new Integer(el.user_count)).toString());
		holder.subscriber_count.setText((new Integer(el.subscriber_count)).toString());
		holder.list_description.setText(el.list_description);
		holder.list_id.setText((new Long(el.list_id)).toString());
		holder.list_uid.setText((new Long(el.list_uid)).toString());

		// 1 marks a private list, per the element's field; any other value hides the key icon.
		if(el.list_public_key == 1){
			holder.lstsv_element_imgkey.setVisibility(View.VISIBLE);
		}else{
			holder.lstsv_element_imgkey.setVisibility(View.GONE);
		}

		holder.list_select.setSelected(el.list_select);
		holder.list_select.setChecked(el.list_select);
		// The checkbox is always hidden and only holds state; the visible marker is the image
		// below, shown only in screen mode 1.
		holder.list_select.setVisibility(View.GONE);

		if(((ListSelectActivity)context).getIntScreenMode() == 1){
			holder.list_select_img.setVisibility(View.VISIBLE);
			if(el.list_select){
				holder.list_select_img.setImageResource(R.drawable.btn_check_on);
			}else{
				holder.list_select_img.setImageResource(R.drawable.btn_check_off);
			}

		}else{
			holder.list_select_img.setVisibility(View.GONE);
		}

		// 先頭のlist_elementには線の表示をいれない
		if(position == 0){
			// INVISIBLE rather than GONE keeps the first row the same height as the others.
			holder.list_border_line.setVisibility(LinearLayout.INVISIBLE);
		}else{
			holder.list_border_line.setVisibility(LinearLayout.VISIBLE);
		}

		return v;
	}

	/**
	 * ホルダー(リスト情報1つの単位)
	 */
	static class ViewHolder {
		/** ユーザーイメージ */
		ImageView list_user_img;
		/** リスト名 */
		TextView list_name;
		/** リスト情報 */
		TextView list_info;
		/** リスト含有数 */
		TextView user_count;
		/** リスト購読者数 */
		TextView subscriber_count;
		/** リスト紹介文 */
		TextView list_description;
		/** リストID */
		TextView list_id;
		/** ユーザーID */
		TextView list_uid;
		/** 非公開リストの鍵マーク */
		ImageView lstsv_element_imgkey;
		/** チェックボックス */
		CheckBox list_select;
		/** チェック状態画像 */
		ImageView list_select_img;
		/** 区切り線 */
		LinearLayout list_border_line;
	}

	/**
	 * @return p
	 */
	public int getP() {
		return p;
	}
	/**
	 * @param p p
	 */
	public void setP(int p) {
		this.p = p;
	}

	/**
	 * Batches redraw requests: the first ID added to an empty set posts one check 500 ms later,
	 * and IDs added meanwhile join the same batch. For example, IDs 5 and 7 added 100 ms apart
	 * lead to a single check of both, 500 ms after the first.
	 */
	public void setUpdatedUserid(long userid) {
		int n = updatedUserid.size();
		updatedUserid.add(userid);
		if (n == 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The set is swapped before checking, so IDs arriving during or after this run
					// start a new batch and a new delayed post.
					HashSet<Long> uuid = updatedUserid;
					updatedUserid = new HashSet<Long>();
					if (needRedrawTimeline(uuid)) {
						notifyDataSetChanged();
					}
				}
			}, 500);
		}
	}

	/**
	 * Emptying the set lets the next setUpdatedUserid post a new check even if one is still
	 * pending; that pending run then sees whatever IDs were added since.
	 */
	public void clearUpdatedUserid() {
		updatedUserid.clear();
	}

	/**
	 * Returns true if any item in the visible window has a creator ID in uuid. The window starts
	 * at Soicha.self.tweetVisibleTop and spans tweetVisibleCount rows, and positions past the end
	 * are skipped. With top 10, count 5 and 12 items, only positions 10 and 11 are checked.
	 */
	public boolean needRedrawTimeline(HashSet<Long> uuid) {
		boolean r = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int i1 = first + i;
			SoichaListElement el;
			try {
				el = getItem(i1);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (uuid.contains(new Long(el.list_uid)))
				r = true;
		}
		return r;
	}
}
