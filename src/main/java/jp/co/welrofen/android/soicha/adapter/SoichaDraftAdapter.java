/*
 * Drives a list of saved drafts in one of two modes. In select mode, a tapped row returns its
 * draft ID to the calling Activity and closes it. In delete mode, a tapped row opens a
 * confirmation dialog; on OK the draft is deleted through DraftDao and then dropped from the shown
 * list. getView binds each row from the shared items list and keeps the row's draft ID in a
 * ViewHolder tag, which the click handlers read back. The mode field decides both the click
 * behaviour and whether the delete icon is shown.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.db.DraftDao;

/**
 * 下書き用Adapter
 */
public class SoichaDraftAdapter extends ArrayAdapter<SoichaDraftElement> {

	/** 下書き選択モード時 */
	public static final int DRAFT_SELECT_MODE = 0;
	/** 下書き削除モード時 */
	public static final int DRAFT_DELETE_MODE = 1;
	/** リスト要素 */
	private ArrayList<SoichaDraftElement>	items;
	/** Inflater */
	private LayoutInflater				inflater;
	/** context */
	private Context						context;
	/** モード */
	private int							mode				= DRAFT_SELECT_MODE ;
	/** 削除対象のID */
	private Integer deleteTargetID						= null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param drawableResId リソースId
	 * @param dataList リスト
	 * @param mode モード
	 */
	public SoichaDraftAdapter(Context context, int drawableResId, ArrayList<SoichaDraftElement> dataList, int mode) {
		// The same list is handed to ArrayAdapter and kept in items, so removing from items in
		// removeDispDraft also changes what the base class counts.
		super(context, drawableResId, dataList);
		this.context = context;
		this.items = dataList;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Mode is read when a row is tapped, so setMode changes click behaviour at once, while the
		// delete icon's visibility only changes on the next getView.
		this.mode = mode;
	}

	public ArrayList<SoichaDraftElement> getItemElements() {
		return items;
	}
	/**
	 * モードの設定
	 * @param mode mode
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * モードの取得
	 * @return mode
	 */
	public int getMode() {
		return mode;
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		ViewHolder holder;
		// The click listener and holder are set up only when a fresh row is inflated; recycled
		// rows keep both and only rebind their data.
		if (v == null) {
			v = inflater.inflate(R.layout.draft_element, null);

			/**
			 * リスト要素のタップした時
			 */
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 選択状態表示
					v.setBackgroundResource(R.drawable.background_elementtap);
					// 下書き選択モード
					if(mode == DRAFT_SELECT_MODE) {

						// The context must be an Activity, since the result is set on it and it is
						// finished.
						Activity activity = (Activity)context;

						ViewHolder vh = (ViewHolder)v.getTag();
						Intent intent = new Intent();
						intent.putExtra("selected_draft_id", vh.id);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					}
					// 下書き削除モード
					else if(mode == DRAFT_DELETE_MODE){
						final View localView = v;
						// 削除確認ダイアログ
						ViewHolder vh = null;

						// The tag is the holder created below, whose id is refreshed on every
						// bind, so it names the draft currently shown in this row.
						vh = (ViewHolder)localView.getTag();
						// タップした削除ボタンの画像変更
						vh.draft_element_delete_img.setImageResource(R.drawable.deletebtn_tap);

						// 削除対象のIDを保持
						deleteTargetID = ((ViewHolder)localView.getTag()).id;
						// ダイアログの生成
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						// ダイアログの設定
						alertDialogBuilder.setTitle(R.string.dftsc_remove_comfirm_title);
						alertDialogBuilder.setMessage(R.string.dftsc_remove_comfirm_message);
						// OKボタン
						alertDialogBuilder.setPositiveButton(
							R.string.dftsc_remove_comfirm_message_ok
							// OKボタンのリスナー
							,new DialogInterface.OnClickListener() {
								// OKをタップした時
								public void onClick(DialogInterface dialog, int whichButton) {
									// The OK button, the cancel button and dialog cancel all
									// restore the row background and delete icon; only OK also
									// deletes.
									localView.setBackgroundResource(R.drawable.draft_background_default);
									//削除ボタン元に戻す
									ViewHolder vh = (ViewHolder)localView.getTag();
									vh.draft_element_delete_img.setImageResource(R.drawable.deletebtn);

									// 下書きの削除
									Activity activity = (Activity)context;
									DraftDao draftDao = new DraftDao(activity);
									// deleteTargetID is one field shared by all rows and holds the
									// last tapped ID; the draft is deleted from the database first
									// and then from the shown list.
									draftDao.delete(deleteTargetID);

									// 画面に表示されている下書きリスト要素から削除
									removeDispDraft(deleteTargetID);
								}
							}
						);

						// NGボタン
						alertDialogBuilder.setNegativeButton(
								R.string.dftsc_remove_comfirm_message_cancel
								// NGボタンのリスナー
								,new DialogInterface.OnClickListener() {
									// NGをタップした処理
									public void onClick(DialogInterface dialog, int whichButton) {
										// 背景を元に戻す
										localView.setBackgroundResource(R.drawable.draft_background_default);
										//削除ボタン元に戻す
										ViewHolder vh = (ViewHolder)localView.getTag();
										vh.draft_element_delete_img.setImageResource(R.drawable.deletebtn);
									}
								}
							);

						// ダイアログキャンセルのリスナー
						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// ダイアログキャンセル時の処理
							public void onCancel(DialogInterface dialog) {
								localView.setBackgroundResource(R.drawable.draft_background_default);
								//削除ボタン元に戻す
								ViewHolder vh = (ViewHolder)localView.getTag();
								vh.draft_element_delete_img.setImageResource(R.drawable.deletebtn);
							}
						});
						// ダイアログの作成
						AlertDialog alertDialog = alertDialogBuilder.create();
						// ダイアログの表示
						alertDialog.show();
					}
				}
			});

			// 本文
			TextView draft_element_tweet = (TextView)v.findViewById(R.id.draft_element_tweet);
			// 投稿日時
			TextView draft_element_datetime = (TextView)v.findViewById(R.id.draft_element_datetime);
			// 削除ボタン
			ImageView draft_element_delete_img = (ImageView)v.findViewById(R.id.draft_delete_img);

			// ElementHolderの生成と登録
			holder = new ViewHolder();
			holder.draft_element_tweet = draft_element_tweet;
			holder.draft_element_datetime = draft_element_datetime;
			holder.draft_element_delete_img = draft_element_delete_img;
			// Viewに登録
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		// 外部から設定したListのデータを取得
		SoichaDraftElement el = this.items.get(position);

		// The id is written on every bind, not only on inflate, so a recycled row always carries
		// the draft it currently shows.
		holder.id = el.id;
		holder.draft_element_tweet.setText(el.draft_element_tweet);
		holder.draft_element_datetime.setText(el.draft_element_datetime);

		// 選択モードの場合は削除ボタンを表示しない
		if(this.mode == DRAFT_SELECT_MODE) {
			// Select mode hides the delete icon with GONE so it takes no space; delete mode shows
			// it.
			holder.draft_element_delete_img.setVisibility(View.GONE);
		}
		// 削除モードの場合は削除ボタンを表示する
		else if(this.mode == DRAFT_DELETE_MODE){
			holder.draft_element_delete_img.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * ホルダー(投稿要素1つの単位)
	 */
	static class ViewHolder {
		/** 本文 */
		TextView draft_element_tweet;
		/** 投稿日時 */
		TextView draft_element_datetime;
		/** 下書きID */
		int id;
		/** 削除ボタン */
		ImageView draft_element_delete_img;
	}

	/**
	 * 画面にリスト表示された下書きを削除する
	 * @param deleteID 削除対象のID
	 */
	private void removeDispDraft(int deleteID) {

		// Scans the whole list. If several elements share the ID, the last one found is removed;
		// with no match, nothing is removed.
		SoichaDraftElement deleteElement = null;
		for (SoichaDraftElement el : items) {
			if (el.id == deleteID) {
				deleteElement = el;
			}
		}
		if (deleteElement != null) {
			this.items.remove(deleteElement);
		}
		// The refresh runs even when nothing was removed.
		notifyDataSetChanged();
	}
}
