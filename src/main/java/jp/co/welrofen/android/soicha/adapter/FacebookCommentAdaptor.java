/*
 * Binds Facebook comment elements to list rows, reusing each row's views through a ViewHolder tag
 * and sizing the text and avatar from the current account's settings. Callers report updated users
 * with setUpdatedUserid. The first report into an empty set schedules a check 500 ms later on
 * mHandler. That check swaps out the collected IDs and calls notifyDataSetChanged only if one of
 * them owns a row inside the visible range that the list's scroll listener stored in Soicha.self.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class FacebookCommentAdaptor extends ArrayAdapter<FacebookCommentElement> {
	/** リスト内アイテム **/
	private ArrayList<FacebookCommentElement> items;
	
	/** 擬似Bind用変数 **/
	private LayoutInflater inflater = null;
	
	/**
	 * この期間内にアップデートのあったユーザIDの集合。
	 * この期間中に行の再描画を行うか否かの判断に用いる
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();
	/**
	 * Created with the adapter, so the delayed redraw check runs on the constructing thread's
	 * looper.
	 */
	Handler mHandler = new Handler();
	
	/** アバタ管理クラス **/
	private Avatar avatar;
	
	/**
	 * コンストラクタ
	 * @param context Contextの指定
	 * @param textViewResourceId リソースID
	 * @param objects リスト内包オブジェクト
	 */
	public FacebookCommentAdaptor(Context context, int textViewResourceId,ArrayList<FacebookCommentElement> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.avatar = Avatar.getInstance();
	}
	
	/**
	 * リストの内包オブジェクトを取得する
	 * @return リスト内アイテム
	 */
	public ArrayList<FacebookCommentElement> getItemElements() {
		return items;
	}
	
	/**
	 * 各項目を生成表示する
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		// Settings are read on every bind, so a change shows on the next redraw. The avatar side
		// is avatar.iconSize + iconSize*15, so a base of 48 with setting 2 gives 78 pixels.
		View view = convertView;
		FacebookCommentElement el = items.get(position);
		ViewHolder holder;
		
		//　初回生成用
		if (view == null){
			// A new row gets its holder, with its own SoichaConfig, stored as the view tag; a
			// recycled row takes the holder back from that tag.
			view = inflater.inflate(R.layout.facebook_comment_element, null);
			holder = new ViewHolder();
			holder.soichaConfig = new SoichaConfig();
			holder.avater = (ImageView)view.findViewById(R.id.FBCElementUserIcon);
			holder.date = (TextView)view.findViewById(R.id.FBCElementDate);
			holder.userName = (TextView)view.findViewById(R.id.FBCElementName);
			holder.message = (TextView)view.findViewById(R.id.FBCElementMessage);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// 文字サイズの取得
		float fontsize = holder.soichaConfig.getFontSize(Soicha.self.account.userid);
		// アイコンサイズの取得
		int iconSize = holder.soichaConfig.getIconSize(Soicha.self.account.userid);
		// 改行表示の取得
		boolean newLineFlg = holder.soichaConfig.getDispNewLine(Soicha.self.account.userid);

		// 文字サイズの変更
		holder.message.setTextSize(fontsize);
		// アバタサイズの変更
		holder.avater.setLayoutParams(createParam(avatar.iconSize+(iconSize*15), avatar.iconSize+(iconSize*15)));

		// A null or empty message clears the text and hides the view, so the row has no message
		// line.
		if (SoichaUtil.isNotEmpty(el.message)) {
			if (newLineFlg){
				// 改行表示
				holder.message.setText(el.message);
			}else{
				// 改行なし（半角スペースへ変換）
				String newLineText = el.message.replace("\r", "").replace("\n", " ");
				// With line breaks off, CR is removed and LF becomes a space, so "a\r\nb" is shown
				// as "a b".
				holder.message.setText(newLineText);
			}
			holder.message.setVisibility(View.VISIBLE);
		} else {
			holder.message.setText(null);
			holder.message.setVisibility(View.GONE);
		}
		// 画像の読み出し
		holder.avater.setImageBitmap(avatar.getFacebookBitmap(el.userid));
		// 時間の設定
		holder.date.setText(el.created_time);
		// ユーザ名の設定
		holder.userName.setText(el.comment_user_name);
		return view;
	}
	
	/**
	 * アップデートのあったユーザーIDをセットする。
	 * @param userid uuidに追加するユーザーID
	 */
	public void setUpdatedUserid(long userid) {
		int sizeBefore = updatedUserid.size();
		updatedUserid.add(userid);
		
		// ただし、uuidのサイズが0から変更された時のみ再描画判定が
		// 遅延実行されるようタイマーで仕掛ける
		if (sizeBefore == 0) {
			// Only the first ID added to an empty set schedules a check; IDs added in the next 500
			// ms join the same batch, for example three updates at 0, 100 and 300 ms lead to one
			// check at 500 ms.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// 一定時間の間にupdateされたユーザーID
					HashSet<Long> uuid = updatedUserid;
					// updatedUseridを初期化
					updatedUserid = new HashSet<Long>();
					// この期間内に行の再描画がなければredraw不要
					if (needRedrawTimeline(uuid)) {
						// The batch set was replaced before the check, so IDs reported from now on
						// start a new batch and timer.
						notifyDataSetChanged();
					}
				}
			}, 500L);
		}
	}
	
	/**
	 * アップデートのあったユーザーID一覧をクリアする
	 */
	public void clearUpdatedUserid() {
		// Empties the current set in place, so a check already scheduled finds it empty and does
		// not redraw.
		updatedUserid.clear();
	}
	
	/**
	 * 再描画が必要かをチェック。 この期間中で
	 * 行の再描画を行わないのであればredraw不要
	 * 
	 * @param uuid アップデートのあったユーザーIDの集合
	 * @return 表示中の行にアップデートのあったユーザーが含まれていればtrue
	 */
	public boolean needRedrawTimeline(HashSet<Long> uuid) {
		// Scans rows first to first+counts-1, for example top 10 with count 5 checks rows 10 to
		// 14. Indices past the end are skipped, and each row is matched on element.userid.
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int index = first + i;
			FacebookCommentElement element;
			try {
				element = this.getItem(index);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			if (uuid.contains(new Long(element.userid))) {
				needRedraw = true;
			}
		}
		return needRedraw;
	}
	
	/**
	 * ImageViewの各種パラメータの生成する
	 * @param w 幅の指定
	 * @param h 高さの指定
	 * @return 生成したパラメータ
	 */
	private FrameLayout.LayoutParams createParam(int w, int h){
		FrameLayout.LayoutParams params
			= new FrameLayout.LayoutParams(w,h);
		return params;
	}
	
	/**
	 * リストビューのパラメータを保持するクラス
	 */
	static class ViewHolder{
		SoichaConfig soichaConfig;
		ImageView avater;
		TextView userName;
		TextView date;
		TextView message;
	}

}
