/*
 * Turns a list of TimelineElement entries into the rows of a timeline list view. The list mixes
 * tweets with separator slots. getItemViewType sorts each position into tweet, pull-to-refresh
 * header, ad, footer or gap using mSeparatorsSet. getView then inflates or reuses the matching row
 * and, for tweets, fills a ViewHolder kept as the view's tag. Click handlers read that holder back
 * to open detail, profile, reply, DM or translate screens, or to feed multi-reply mode. Much row
 * state comes from the global Soicha.self (current timeline, account, reload flag, ad view,
 * visible range). Icon and thumbnail updates are batched for 500 ms and cause a redraw only when
 * an affected item is on screen.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.ImageUrl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineActivityInterface;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.activity.PostDirectMessageActivity;
import jp.co.welrofen.android.soicha.activity.PostTweetActivity;
import jp.co.welrofen.android.soicha.activity.ProfileDetailActivity;
import jp.co.welrofen.android.soicha.activity.TweetDetailActivity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.StatusUpdate;
import twitter4j.util.TimeSpanConverter;

/**
 * タイムライン情報用アダプタのクラスです。
 */
public class TimelineAdaptor extends ArrayAdapter<TimelineElement> {
	/**
	 * Returned by getViewTypeCount; ListView needs it above every value getItemViewType returns,
	 * and only 0 to 4 are used here.
	 */
	private static final int TYPE_MAX_COUNT = 11;
	/**
	 * The same list object passed to the ArrayAdapter superclass and handed out by
	 * getItemElements, so changes made through any of them are seen by all.
	 */
	private ArrayList <TimelineElement> items;
	private LayoutInflater inflater;
	/**
	 * "@" plus the owner name, built by setOwner; any tweet whose text contains it gets the
	 * mention background.
	 */
	private String mention;
	/**
	 * The owner id from setOwner, used only to pick the own-tweet background; handlers compare
	 * against Soicha.self.account.userid instead.
	 */
	private long user_id;
	private Context context;
	/**
	 * Shared Avatar instance; icon bitmaps are looked up in it by user id on every bind.
	 */
	private Avatar avatar;
	/**
	 * User ids whose icons changed since the last scheduled check; the delayed task swaps in a
	 * fresh set before checking.
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();
	/**
	 * Thumbnail file names (without the ".png" suffix) that changed since the last scheduled
	 * check, swapped out the same way as updatedUserid.
	 */
	private HashSet<String> updatedThumbFileName = new HashSet<String>();
	/**
	 * When true, taps add users or tweets to the multi-reply target instead of opening screens,
	 * and tweet rows show the selection marks.
	 */
	private boolean multiReplyModeFlg = false;
	/**
	 * Marks this adapter as serving the DM tab: taps in multi-reply add only users, the reply mark
	 * is hidden, and an avatar long press opens the DM composer.
	 */
	private boolean dmFlg = false;
	/**
	 * Settings are read from this per bind, keyed by the account user id, so setting changes apply
	 * on the next redraw.
	 */
	private SoichaConfig soichaConfig = new SoichaConfig();
	
	/**
	 * Image lists keyed by the message id as a decimal string, stored for every bound tweet row. A
	 * tap passes the detail screen the list the row showed rather than one re-parsed from the
	 * text.
	 */
	HashMap <String, ArrayList<ImageUrl>> tmpImageUrlList = new HashMap <String, ArrayList<ImageUrl>> ();
		
	/**
	 * Click handlers cast the stored context to Activity, so despite the parameter name it must be
	 * an Activity context whenever rows are clicked.
	 */
	public TimelineAdaptor(Context applicationContext, int textViewResourceId,
			ArrayList<TimelineElement> objects) {
		super(applicationContext, textViewResourceId, objects);
		context = applicationContext;
		items = objects;
		inflater = (LayoutInflater)applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatar = Avatar.getInstance();
	}
	
	/**
	 * Returns this class's own field, which setContext can replace; ArrayAdapter keeps the
	 * constructor's context separately.
	 */
	public Context getContext(){
		return context;
	}

	/**
	 * Listeners read this field at click time, so rows that already exist start using the new
	 * Activity and TimelineActivityInterface at once.
	 */
	public void setContext(Context c){
		context = c;
	}
	
	/**
	 * Does not notify the list, so visible rows show the new DM behaviour only after they are
	 * bound again.
	 */
	public void setDmFlag(boolean flg){
		dmFlg = flg;
	}
	
	public ArrayList<TimelineElement> getItemElements(){
		return items;
	}

	/**
	 * Positions in items that are separator slots rather than tweets; the TreeSet keeps them
	 * sorted so last() finds the footer. Positions do not shift when items are inserted, so
	 * callers must keep this set in step with the list.
	 */
	public TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FOOTER = 2;
	private static final int TYPE_GAP = 3;
	private static final int TYPE_AD = 4;

	/**
	 * アイテムの分離点を含めたポジションを追加します。
	 * @param position セパレータを含めた位置
	 */
	public void addSeparatorItem(final int position) {
		// Adding a position twice has no effect; nothing in this class removes positions.
		mSeparatorsSet.add(position);
	}

	/**
	 * アイテムのViewタイプを取得します。
	 * @param position アイテムの位置
	 * @return 現在のViewタイプ
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		// Separators are positions in the same items list, so getCount includes them. Position 0
		// is the pull-to-refresh header. Position 1 is the ad slot on every tab except type 8, for
		// Pro too while an ad view made before the purchase remains. Beyond that, the last separator is the footer and any other is a
		// gap, but only when there are more than two separators; otherwise every remaining
		// separator is a footer.
		if (mSeparatorsSet.contains(position)) {
			// Example on an ordinary tab without Pro and separators {0, 1, 5, 9}: 0 is the header,
			// 1 the ad, 5 a gap and 9 the footer. On a type 8 tab with {0, 4}, position 4 is a
			// footer because the set has only two entries.
			if(position == 0)
				// 最上位のviewにセパレータが来た場合
				type = TYPE_HEADER;
			else if(position == 1 && !SoichaUtil.isSoichaPro() && Soicha.self.currentTimeline.type != 8)
				// 広告を表示する場合
				type = TYPE_AD;
			else if(position == 1 && SoichaUtil.isSoichaPro() && Soicha.self.adView != null && Soicha.self.currentTimeline.type != 8)
				// Soichaproの場合も広告枠として扱う
				type = TYPE_AD;
			else if(mSeparatorsSet.size() > 2)
				if(position == mSeparatorsSet.last())
					// 最低1つのアイテムがある場合、最終位置のviewにセパレータが来た場合
					type = TYPE_FOOTER;
				else
					// 次のページ取得の前後に入るセパレータ
					type = TYPE_GAP;
			else
				// まだ未取得のアイテムがない場合
				type = TYPE_FOOTER;
		} else {
			type = TYPE_ITEM;
		}
		return type;
	}

	/**
	 * Viewの最大タイプ数を取得します。
	 * @return 最大タイプ数
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	/**
	 * アイテムの総数を取得します。
	 * @return 総数
	 */
	@Override
	public int getCount(){
		// Counts separator slots as well as tweets, since both live in items.
		return items.size();
	}
	
	/**
	 * アイテムを取得します。
	 * @param position 対象位置
	 * @return 対象アイテム
	 */
	@Override
	public TimelineElement getItem(int position){
		return items.get(position);
	}
	
	/**
	 * アイテムのIDを生成します。
	 * @param position アイテム位置
	 * @return アイテムID
	 */
	@Override
	public long getItemId(int position){
		// The id is just the position, so an item's id changes when entries are inserted above it.
		return position;
	}
	
	/**
	 * 各アイテムのViewを作成します。
	 * @param position アイテムの位置
	 * @param convertView ビュー(指定なしの場合はNull)
	 * @param parent 親ビュー
	 * @return 作成されたView
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Stays 0 when no account is set, in which case every setting is read under id 0.
		long tmp_userid = 0;
		if(Soicha.self.account != null){
			tmp_userid = Soicha.self.account.userid;
		}
		// Without a current timeline nothing is bound and the recycled view is returned as is.
		if(Soicha.self.currentTimeline == null) {
			return convertView;
		}
		
		View v = convertView;
		// ListView hands back only a convertView of the same type, so the holder read from its tag
		// matches this type's layout.
		int type = getItemViewType(position);

		ViewHolder holder = null;
		if (v == null) {
			holder = new ViewHolder();
			switch (type) {
			// 通常のツイート表示
			case TYPE_ITEM:
				// The style is read only when the row is inflated (0 picks the slim layout), so a
				// style change appears only in rows inflated afterwards.
				SoichaConfig soichaConfig = new SoichaConfig();
				if(soichaConfig.getTimelineElementStyle(tmp_userid) == 0){
					v = inflater.inflate(R.layout.timeline_element_slim, null);
				}
				else{
					v = inflater.inflate(R.layout.timeline_element, null);
				}
				// Set once per inflated view; all data comes from the tag at click time, so the
				// handler follows whatever item the recycled row shows now.
				v.setOnClickListener(new View.OnClickListener() {
					// ツイート選択時の動き
					public void onClick(View v) {
						// Multi-reply handling needs the context to implement
						// TimelineActivityInterface; otherwise a tap opens the detail screen even
						// in multi-reply mode.
						if(multiReplyModeFlg == true && context instanceof TimelineActivityInterface){
							long messageid = ((ViewHolder) v.getTag()).messageid;
							long user_id = ((ViewHolder) v.getTag()).user_id;
							String screenName = ((ViewHolder) v.getTag()).screenNameOrg;
							if(dmFlg == true){	// マルチ返信モードかつ、DMタブの場合はUser追加処理のみを行う
								multiReplyModeAddUserProcess(user_id, screenName);
							}
							else{	// マルチ返信モードかつtweetタブの場合は通常処理を行う
								multiReplyModeAddTweetProcess(messageid, user_id, screenName);
							}
						} else {	// シングルモードの場合の処理
							// The element is rebuilt from the holder, and name and message come
							// from the shown TextViews. With the newline setting off, the message
							// therefore has its line breaks already turned into spaces.
							TimelineElement el = new TimelineElement();
							el.messageid = ((ViewHolder) v.getTag()).messageid;
							el.userid = ((ViewHolder) v.getTag()).user_id;
							el.name = ((ViewHolder) v.getTag()).name.getText().toString();
							el.screenName = ((ViewHolder) v.getTag()).screenNameOrg;
							el.date = ((ViewHolder) v.getTag()).absdate;
							el.message = ((ViewHolder) v.getTag()).message.getText().toString();
							el.retweet_screen_name = ((ViewHolder) v.getTag()).retweetScreenNameOrg;
							el.latitude = ((ViewHolder) v.getTag()).latitude;
							el.longitude = ((ViewHolder) v.getTag()).longitude;
							// The list is first parsed from the text and coordinates, then
							// replaced by the one cached under this message id at bind time, if
							// there is one.
							el.imageUrlList = Image.createImageUrlList(el.message, el.latitude, el.longitude);
							
							// The key is the id in decimal, e.g. message id 12345 looks up
							// "12345", matching the put made when the row was bound.
							ArrayList<ImageUrl> tmplist = tmpImageUrlList.get(new Long(el.messageid).toString());
							if(tmplist != null){
								el.imageUrlList = tmplist;
							}
							el.source = ((ViewHolder) v.getTag()).source;
							el.favorited = ((ViewHolder) v.getTag()).favorited;
							el.in_reply_to_status_id = ((ViewHolder) v.getTag()).in_reply_to_status_id;
							el.retweet_user_id = ((ViewHolder) v.getTag()).retweetUserId;
							Intent in = new Intent(context, TweetDetailActivity.class);
							in.putExtra("entity", el);
							// 自動リロードを防止
							Soicha.self.skipAutoReload = true;
							((Activity) context).startActivityForResult(in, 102);
						}
					}
				});
				// While a reload runs the press does nothing, but the handler still returns true,
				// so the long press is consumed and no click follows.
				v.setOnLongClickListener(new View.OnLongClickListener() {
					// ツイート長押し時の動作
			        public boolean onLongClick(View v) {
			        	if (Soicha.self.isReloading == false) {
				        	try{
								Intent googleTransIntent = new Intent();
					            googleTransIntent.setAction(Intent.ACTION_SEND);
					            googleTransIntent.setType("text/plain");
					         	googleTransIntent.putExtra(Intent.EXTRA_TEXT, ((ViewHolder) v.getTag()).message.getText().toString());
					            // This targets one app's activity directly; if that app is
					            // missing, startActivity throws ActivityNotFoundException, and the
					            // catch below offers a store search.
					            googleTransIntent.setClassName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity");
					            ((Activity) context).startActivity(googleTransIntent);
						    } catch (ActivityNotFoundException e) {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder((Activity) context);

						        alertDialog.setTitle("確認");
						        alertDialog.setMessage("翻訳機能を利用するには、\n Google翻訳アプリが必要です。\n " +
						        					"インストールしますか？");
						        alertDialog.setIcon(R.drawable.icon);
						        alertDialog.setCancelable(true);

						        alertDialog.setPositiveButton("OK",
						                        new DialogInterface.OnClickListener() {
						                    public void onClick(DialogInterface dialog, int which) {
						                		// Opens a store search for the translation app's
						                		// package name.
						                		Uri uri = Uri.parse("market://search?q=pname:com.google.android.apps.translate");
						                    	Intent marketIntent = new Intent(Intent.ACTION_VIEW,uri);
						                    	((Activity)context).startActivity(marketIntent);
						                    }
						        });

						        alertDialog.setNegativeButton("キャンセル",
						                        new DialogInterface.OnClickListener() {
						                   public void onClick(DialogInterface dialog, int which) {
						                   }
						        });

						        alertDialog.create();  //作成
			        			alertDialog.show();
						    }
			        	}
			            return true;
			        }
			    });
				holder.avater = (ImageView) v.findViewById(R.id.TLElementUserIcon);
				holder.date = (TextView) v.findViewById(R.id.TLElementDate);
				holder.imageMark = (ImageView) v.findViewById(R.id.TLElementAdditionImage);
				holder.geoMark = (ImageView) v.findViewById(R.id.TLElementAdditionGeo);
				holder.inReplyToMark = (ImageView) v.findViewById(R.id.TLElementAdditionInReplyTo);
				holder.favoritedMark = (TextView) v.findViewById(R.id.TLElementAdditionFavarite);
				holder.protectedkey = (ImageView) v.findViewById(R.id.TLElementAdditionKey);
				holder.screenName = (TextView) v.findViewById(R.id.TLElementName);
				holder.name = (TextView) v.findViewById(R.id.TLElementScreenName);
				holder.message = (TextView) v.findViewById(R.id.TLElementMessage);
				holder.retweetScreenName = (TextView) v.findViewById(R.id.TLElementRetweetScreenName);
				holder.retweetIcon = (ImageView) v.findViewById(R.id.TLElementRetweetIcon);
				holder.multiReplyUserMark = (ImageView) v.findViewById(R.id.TLElementUserMultiReplyMark);
				holder.multiReplyTweetMark = (ImageView) v.findViewById(R.id.TLElementTweetMultiReplyMark);
				holder.thumbnail_area = (LinearLayout) v.findViewById(R.id.thumbnail_area);
				holder.thumbnail_area2 = (LinearLayout) v.findViewById(R.id.thumbnail_area2);
				holder.thumbnail_area3 = (LinearLayout) v.findViewById(R.id.thumbnail_area3);
				holder.tmlin_border_line = (LinearLayout) v.findViewById(R.id.TLElementBorderLine);
				break;
			// ヘッダ側表示
			case TYPE_HEADER:
				// The header is the pull-to-refresh view supplied by the current list, not
				// inflated here; the cast needs that list to be a PullToRefreshListView.
				v = ((PullToRefreshListView)Soicha.self.currentTimeline.getListView()).visibleRefreshView();
				break;
			// リスト末端表示
			case TYPE_FOOTER:
				// In-reply-to timelines get a plain footer with no click handler and no footer
				// views in the holder, which is why the footer binding below skips that type.
				if(Soicha.self.currentTimeline.type != TimelineFactory.TYPE_IN_REPLY_TO) {
					v = inflater.inflate(R.layout.list_element_footer, null);
					v.setOnClickListener(new View.OnClickListener() {
						// フッタ選択時の動き
						public void onClick(View v) {
							// タイムライン更新処理 後方
							if (Soicha.self.isReloading == false) {
									Activity activity = (Activity) context;
									// Setting the flag before the load makes the footer binding
									// below show the progress bar and turn clicks off while it is
									// set.
									Soicha.self.currentTimeline.timelineMoreFlg = true;
									Soicha.self.currentTimeline.updateTimeLineMore(activity, Soicha.self.currentTimelineIndex);
								}
							}
						});

					holder.tmlinFooterTxt = (TextView) v.findViewById(R.id.tmlin_footer_txt);
					holder.progressFooter = (ProgressBar) v.findViewById(R.id.tmlin_footer_waitbar);
				}
				else {
					v = inflater.inflate(R.layout.list_element_footer_speak, null);
				}
				break;
			// リスト内連続表示時中間表示
			case TYPE_GAP:
				v = inflater.inflate(R.layout.list_element_gap, null);
				v.setOnClickListener(new View.OnClickListener() {
					// ギャップ選択時の動き
					public void onClick(View v) {
						// タイムライン更新処理 中間
						if (Soicha.self.isReloading == false) {
								Activity activity = (Activity) context;
								// The gap is put into gapSet before the load, so when rebound it
								// shows its progress bar and ignores clicks; gapPos comes from the
								// holder filled at bind time.
								Soicha.self.currentTimeline.gapSet.add(((ViewHolder) v.getTag()).gapPos);
								Soicha.self.currentTimeline.updateTimeLineGap(activity, Soicha.self.currentTimelineIndex, ((ViewHolder) v.getTag()).gapPos);
							}
						}
					});
				holder.tmlinHeaderGap = (TextView) v.findViewById(R.id.tmlin_header_gap);
				holder.progresGap = (ProgressBar) v.findViewById(R.id.tmlin_gap_waitbar);
				break;
			// アドエリア表示
			case TYPE_AD:
				// One shared ad view is reused, created on first need by loadAdView, and the same
				// object is returned for every ad row.
				v = Soicha.self.adView;
				if(v == null){	// まだ広告を入れていない場合は広告を入れる
					Soicha.loadAdView(inflater, (Activity) context);
					v = Soicha.self.adView;
				}
				break;
			}
			// Header and ad views also get a holder, but it stays empty because nothing is looked
			// up in them.
			v.setTag(holder);
		} 
		else {
			// A recycled view keeps its first holder; only the fields below are rebound.
			holder = (ViewHolder) v.getTag();
		}
		
		if (type == TYPE_ITEM) {
			TimelineElement el = items.get(position);
			
			// 共通して使う設定値を取得
			float fontsize = soichaConfig.getFontSize(tmp_userid);
			int iconSize = soichaConfig.getIconSize(tmp_userid);
			int thumbnailSize = soichaConfig.getThumbnailSize(tmp_userid);
			int thumbnailVisible = soichaConfig.getThumbnailVisible(tmp_userid);
			int mapThumbnailVisible = soichaConfig.getMapThumbnailVisible(tmp_userid);
			boolean newLineFlg = soichaConfig.getDispNewLine(tmp_userid);
			boolean timelineElementNameFlg = soichaConfig.getTimelineElementName(tmp_userid);
			
			holder.message.setTextSize(fontsize);
			// Square side in pixels = Avatar base size + 15 per setting step; e.g. a base of 48
			// with setting 2 gives 78 by 78.
			holder.avater.setLayoutParams(createParam(avatar.iconSize + iconSize * 15, avatar.iconSize + iconSize * 15));
			if(newLineFlg == true){
				holder.message.setText(el.message);
			}
			else{
				// With the newline setting off, "\r" is dropped and "\n" becomes a space, so
				// "a\r\nb" shows as "a b".
				String newLineText = el.message;
				newLineText = newLineText.replace("\r", "");
				newLineText = newLineText.replace("\n", " ");
				holder.message.setText(newLineText);
			}
			if(timelineElementNameFlg){
				holder.name.setVisibility(View.VISIBLE);
			}
			else{
				holder.name.setVisibility(View.GONE);
			}
			// These ids are copied into the holder because the row's click handlers read them from
			// the tag, not from items.
			holder.messageid = el.messageid;
			holder.user_id = el.userid;
			holder.in_reply_to_status_id = el.in_reply_to_status_id;
			Bitmap tmpBitmap = avatar.getBitmap(el.userid);
			holder.avater.setImageBitmap(tmpBitmap);
			holder.favoritedMark.setText(el.favorited?"★":"");
			
			// ツイートの取得日時の設定
			int yyyy = Integer.parseInt(el.date.substring(0, 4));
			// Fixed-position parsing: characters 0-3 year, 5-6 month, 8-9 day, 11-12 hour, 14-15
			// minute, 17-18 second; a shorter string throws. The value is read in the device time
			// zone, and milliseconds stay those of the current moment.
			int MM = Integer.parseInt(el.date.substring(5, 7));
			int dd = Integer.parseInt(el.date.substring(8, 10));
			int HH = Integer.parseInt(el.date.substring(11, 13));
			int mm = Integer.parseInt(el.date.substring(14, 16));
			int ss = Integer.parseInt(el.date.substring(17, 19));
	        Calendar cal = Calendar.getInstance();
	        // Calendar months are zero-based, hence MM-1.
	        cal.set(yyyy, MM-1, dd);
	        cal.set(java.util.Calendar.HOUR_OF_DAY, HH);
	        cal.set(java.util.Calendar.MINUTE, mm);
	        cal.set(java.util.Calendar.SECOND, ss);
			// Twitter4J's converter turns the instant into a label relative to the current time,
			// worded for the Japanese locale.
			TimeSpanConverter tsc = new TimeSpanConverter(Locale.JAPAN);
			String showTime = tsc.toTimeSpanString((cal.getTime()));
			holder.date.setText(showTime + " ");

			holder.protectedkey.setVisibility(el.isProtected?View.VISIBLE:View.INVISIBLE);
			holder.screenName.setText("@"+el.screenName);
			holder.screenNameOrg = el.screenName;
			holder.name.setText(el.name);
			holder.absdate = el.date;
			holder.imageUrlList = el.imageUrlList;
			
			holder.latitude = el.latitude;
			holder.longitude = el.longitude;
			holder.retweetUserId = el.retweet_user_id;
			holder.retweetScreenNameOrg = el.retweet_screen_name;
			
			// Every bound row overwrites its entry, so a tap gets the list as of the latest bind.
			tmpImageUrlList.put(new Long(el.messageid).toString(), el.imageUrlList);
			
			// リプー返信ツイートか否か
			if (el.in_reply_to_status_id != -1 && dmFlg == false) {
				// A reply mark is shown only when in_reply_to_status_id is not the -1 sentinel and
				// this is not the DM tab.
				holder.inReplyToMark.setVisibility(View.VISIBLE);
			}
			else{
				holder.inReplyToMark.setVisibility(View.GONE);
			}

			// サムネイルのタイプチェック(1:画像 2:地図)
			boolean imageDisp = false;
			// A list can hold both image and map entries, so both marks may show together.
			boolean geoDisp = false;
			if (holder.imageUrlList != null && holder.imageUrlList.size() != 0) {
				for(ImageUrl image : holder.imageUrlList){
					if(image.type == ImageUrl.TYPE_IMAGE){
						imageDisp = true;
					}
					else if(image.type == ImageUrl.TYPE_GEO){
						geoDisp = true;
					}
				}
			}

			// サムネイルが存在するか否か
			if(imageDisp == true){
				holder.imageMark.setVisibility(View.VISIBLE);
			}
			else{
				holder.imageMark.setVisibility(View.GONE);
			}
			
			// 位置情報があるか否か
			if(geoDisp == true){
				holder.geoMark.setVisibility(View.VISIBLE);
			}
			else{
				holder.geoMark.setVisibility(View.GONE);
			}

			// リツイートツイートか否かの判定
			if (SoichaUtil.isNotEmpty(el.retweet_screen_name)) {
				holder.retweetScreenName.setVisibility(View.VISIBLE);
				holder.retweetIcon.setVisibility(View.VISIBLE);
				holder.retweetScreenName.setText("Retweeted by @" + el.retweet_screen_name);
			}
			else{
				holder.retweetScreenName.setVisibility(View.GONE);
				holder.retweetIcon.setVisibility(View.GONE);
			}
			holder.source = el.source;
			holder.favorited = el.favorited;
			
			// Recycled rows still hold the previous item's thumbnails, so all three rows are
			// emptied and hidden before refilling.
			holder.thumbnail_area.removeAllViewsInLayout();
			holder.thumbnail_area2.removeAllViewsInLayout();
			holder.thumbnail_area3.removeAllViewsInLayout();

			holder.thumbnail_area.setVisibility(View.GONE);
			holder.thumbnail_area2.setVisibility(View.GONE);
			holder.thumbnail_area3.setVisibility(View.GONE);

			if (holder.imageUrlList != null && holder.imageUrlList.size() != 0) {

				// サムネイルが追加されている場合、追加処理
				for(int i=0; i  < el.imageUrlList.size(); i++){

					// サムネイル表示する設定がOFFの場合、次へ
					if(!( (thumbnailVisible == 0 && el.imageUrlList.get(i).type == ImageUrl.TYPE_IMAGE)	||(mapThumbnailVisible == 0 && el.imageUrlList.get(i).type == ImageUrl.TYPE_GEO)
					) ){
						// An entry is drawn only when its kind's visibility setting is 0, so 0
						// means shown; entries of any other kind are always skipped.
						continue;
					}
					
				    String fullImageURL  = el.imageUrlList.get(i).fullImageURL;
				    String originalURL = el.imageUrlList.get(i).originalURL;

				    // ローカルキャッシュが見つかった場合、画像を表示。ない場合はプログレスバーを表示
				    if (Image.IsFileExist(el.imageUrlList.get(i).fileName + ".png")) {
				    	// When the cached .png exists, the real thumbnail is built from it;
				    	// otherwise a progress placeholder is shown, and a later bind shows the
				    	// image once the file exists.
				    	ImageView addImage = Image.getThumbnailImageView(context, el.imageUrlList.get(i).fileName + ".png", originalURL, fullImageURL, thumbnailSize, el);
				    	// サムネイルサイズに応じて１段目～３段目に格納
				    	if (300 / thumbnailSize > i) {
								holder.thumbnail_area.addView(addImage);
								holder.thumbnail_area.setVisibility(View.VISIBLE);
				    	} else if (600 / thumbnailSize > i) {
								holder.thumbnail_area2.addView(addImage);
								holder.thumbnail_area2.setVisibility(View.VISIBLE);
				    	} else {
							holder.thumbnail_area3.addView(addImage);
							holder.thumbnail_area3.setVisibility(View.VISIBLE);
				    	}
				    } else {
						View thumbnail = Image.getThumbnailProgressBar(inflater, context, el.imageUrlList.get(i).fileName + ".png", originalURL, fullImageURL, thumbnailSize, el);
						if (300 / thumbnailSize > i) {
								holder.thumbnail_area.addView(thumbnail);
								holder.thumbnail_area.setVisibility(View.VISIBLE);
						} else if (600 / thumbnailSize > i) {
								holder.thumbnail_area2.addView(thumbnail);
								holder.thumbnail_area2.setVisibility(View.VISIBLE);
						} else {
								holder.thumbnail_area3.addView(thumbnail);
								holder.thumbnail_area3.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			// マルチ返信モードか否かの判定
			if(multiReplyModeFlg == true){
				// マルチ返信モードの場合のDMタブか否かを切り替える
				if(dmFlg == false){
					// In multi-reply mode the tweet mark appears only outside the DM tab; the user
					// mark appears on both.
					holder.multiReplyTweetMark.setVisibility(View.VISIBLE);
				}
				holder.multiReplyUserMark.setVisibility(View.VISIBLE);
			}
			else{
				holder.multiReplyTweetMark.setVisibility(View.INVISIBLE);
				holder.multiReplyUserMark.setVisibility(View.INVISIBLE);
			}
			
			// アバター選択時の動き
			holder.avater.setOnClickListener(
					new View.OnClickListener() {
						// The listener is replaced on every bind, so the captured position always
						// matches the item this row currently shows.
						public void onClick(View v) {
							TimelineElement el = items.get(position);
							if(multiReplyModeFlg == true && context instanceof TimelineActivityInterface){
								multiReplyModeAddUserProcess(el.userid, el.screenName);
							}
							else{
								if(Soicha.self.isReloading == false){
									Intent in = new Intent(context, ProfileDetailActivity.class);
									in.putExtra("userId", el.userid);
									((Activity) context).startActivityForResult(in, 103);
								}
							}
						}
					});
			// アバターの長押し時
			final long accountUserId = tmp_userid;
			// A long press opens a reply prefilled with "@name ". For the account's own tweets it
			// uses the account login name instead of the element's screen name.
			holder.avater.setOnLongClickListener(
					new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							TimelineElement el = items.get(position);
							String tweetSentence;
							if(el.userid != accountUserId){
								tweetSentence = "@" + el.screenName + " ";
							}
							else{
								tweetSentence = "@" + Soicha.self.account.loginname + " ";
							}
							
							// The cursor goes right after the prefix; e.g. "@abc " has length 5.
							int tweetSelection = tweetSentence.length();
							if(dmFlg == false){
								Intent i = new Intent(context, PostTweetActivity.class);
								// StatusUpdate carries the prefilled text and the id being replied
								// to; the original text travels separately for display.
								StatusUpdate su = new StatusUpdate(tweetSentence);
								i.putExtra("in_reply_to_text_key", el.message);
								su.setInReplyToStatusId(el.messageid);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.putExtra("tweet", su);
								i.putExtra("tweet_selection_key", tweetSelection);
								((Activity) context).startActivityForResult(i, 100);
							}
							else{
								// On the DM tab the composer gets the author's screen name and id
								// as recipient.
								Intent i = new Intent(context, PostDirectMessageActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								i.putExtra("loginname", el.screenName);
								i.putExtra("userid", el.userid);
								((Activity) context).startActivityForResult(i, 101);
							}
							return true;
						}
					});

			// 自分宛てのツイートの場合、ハイライトを入れる
			if(el.message != null && el.message.contains(mention)){
				// Priority is mention, then own tweet, then unread, then read. Because the read
				// flag is set right after this, only an item's first bind shows the new-tweet
				// background.
				v.setBackgroundResource(R.drawable.btn_mentions);
			}
			else if(el.userid == user_id){
				v.setBackgroundResource(R.drawable.btn_mytweet);
			}
			else if(el.alreadyReadFlg == 0){
				v.setBackgroundResource(R.drawable.btn_newtweet);	
			}
			else{
				v.setBackgroundResource(R.drawable.btn_oldtweet);
			}
			// 一度レイアウトしたので既読フラグを立てる
			el.alreadyReadFlg = 1;
			
			// speakタブは矢印分離線がそのまま
			if(Soicha.self.currentTimeline.type == TimelineFactory.TYPE_IN_REPLY_TO){
				// 一番上の場合
				if(position == 0){
					// On the conversation tab the arrow divider is hidden only above the first
					// row.
					holder.tmlin_border_line.setVisibility(View.INVISIBLE);
				}
				else{
					holder.tmlin_border_line.setVisibility(View.VISIBLE);
				}
			}
		}
		else if (type == TYPE_FOOTER) {
			if(Soicha.self.currentTimeline.type != TimelineFactory.TYPE_IN_REPLY_TO){
				// While a "more" load is pending the footer shows progress and cannot be clicked;
				// otherwise it shows its text and takes clicks.
				if(Soicha.self.currentTimeline.timelineMoreFlg == true){
					((ViewHolder) v.getTag()).tmlinFooterTxt.setVisibility(View.GONE);
					((ViewHolder) v.getTag()).progressFooter.setVisibility(View.VISIBLE);
					v.setClickable(false);
				}
				else{
					((ViewHolder) v.getTag()).tmlinFooterTxt.setVisibility(View.VISIBLE);
					((ViewHolder) v.getTag()).progressFooter.setVisibility(View.GONE);
					v.setClickable(true);
				}
			}
		}
		else if (type == TYPE_GAP) {
			// The gap position is copied from the element so the gap's click handler can send it
			// to updateTimeLineGap.
			holder.gapPos = items.get(position).gapPos;

			// A gap already in gapSet is loading, so it shows progress and ignores clicks.
			if(Soicha.self.currentTimeline.gapSet.contains(holder.gapPos) == true){
				((ViewHolder) v.getTag()).tmlinHeaderGap.setVisibility(View.GONE);
				((ViewHolder) v.getTag()).progresGap.setVisibility(View.VISIBLE);
				v.setClickable(false);
			}
			else{
				((ViewHolder) v.getTag()).tmlinHeaderGap.setVisibility(View.VISIBLE);
				((ViewHolder) v.getTag()).progresGap.setVisibility(View.GONE);
				v.setClickable(true);
			}
		}
		return v;
	}
	
	/**
	 * 自身のユーザ情報を設定します。
	 * @param ownername 自身のユーザ名
	 * @param user_id 自身のユーザID
	 */
	public void setOwner(String ownername, long user_id){
		// Matching is a plain substring test, so with owner "abc" the text "@abcd" is highlighted
		// as a mention too.
		this.user_id = user_id;
		mention = "@"+ownername;		
	}
	
	/**
	 * マルチ返信モード設定を変更します
	 * @param flg モードフラグ
	 */
	public void changeMultiReplyMode(boolean flg) {
		multiReplyModeFlg = flg;
		// Rebinding the visible rows is what shows or hides the multi-reply marks.
		this.notifyDataSetChanged();
	}
	
	/**
	 * マルチ返信のユーザ追加処理を行います。
	 * @param paramUserId ユーザID
	 * @param paramScreenName ログイン名
	 */
	private void multiReplyModeAddUserProcess(long paramUserId, String paramScreenName) {
		// The account's own id is replaced by its login name before adding; this reads
		// Soicha.self.account, so an account must be set.
		if(paramUserId == Soicha.self.account.userid){
			((TimelineActivityInterface)context).multiReplyAddUser(Soicha.self.account.loginname);
		}
		else{
			((TimelineActivityInterface)context).multiReplyAddUser(paramScreenName);
		}
	}
	
	/**
	 * マルチ返信のツイート追加処理を行います。
	 * @param paramMessageId ツイートID
	 * @param paramUserId ユーザID
	 * @param paramScreenName ログイン名
	 */
	private void multiReplyModeAddTweetProcess(long paramMessageId, long paramUserId, String paramScreenName) {
		// Same own-account substitution as for users, passing the tweet id along.
		if(paramUserId == Soicha.self.account.userid){
			((TimelineActivityInterface)context).multiReplyAddTweet(Soicha.self.account.loginname, paramMessageId);
		}
		else{
			((TimelineActivityInterface)context).multiReplyAddTweet(paramScreenName, paramMessageId);
		}
	}
	
	/**
	 * Created with the adapter, so its delayed tasks run on the thread that built it.
	 */
	Handler mHandler = new Handler();

	/**
	 * タイムライン更新時のユーザIDのキャッシュ設定処理
	 * @param userid ハッシュ設定のユーザID
	 */
	public void setUpdatedUserid(long userid){
		
		// Debounce: only the id that lands in an empty set schedules a run, and ids added within
		// the next 500 ms join it. Ids at 0, 100 and 300 ms lead to one check at 500 ms covering
		// all three.
		int n = updatedUserid.size();
		updatedUserid.add(userid);
		// ハッシュマップの起点なので処理を動かす
		if(n == 0){
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// The set is swapped before checking so ids that arrive meanwhile open a new
					// window.
					HashSet<Long> uuid = updatedUserid;
					updatedUserid = new HashSet<Long>();
					if(needRedrawTimeline(uuid) == true){
						TimelineAdaptor.this.notifyDataSetChanged();
					}
				}
			}, 500);
		}
	}

	/**
	 * ユーザIDのキャッシュハッシュのクリア処理。
	 * ユーザ変更時に呼び出して更新対象をクリア
	 */
	public void clearUpdatedUserid(){
		// A run already scheduled still fires and checks whatever the set holds then; the next add
		// after clearing schedules another run.
		updatedUserid.clear();
	}
	
	/**
	 * タイムライン表示で表示されているユーザアイコンが更新対象か否かを判定します。
	 * @param uuid 更新ユーザIDリスト
	 * @return 再描画の有無
	 */
	public boolean needRedrawTimeline(HashSet <Long> uuid){
		boolean needRedraw = false;
		// Only the on-screen range published in Soicha.self is checked; after a tab switch it can
		// point past this list, and those indexes are skipped.
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		TimelineElement tle;
		// タブ切り替え時を考慮
		for(int i=0; i < counts; i++) {
			try{
				tle = getItem(first+i);
			} catch(IndexOutOfBoundsException e){
				continue;
			}
			// True when any visible item's author is in the set; one match is enough.
			if(uuid.contains(new Long(tle.userid))){
				if(needRedraw == false){
					needRedraw = true;
				}
			}
		}
		return needRedraw;
	}
	/**
	 * Second handler, used only for thumbnail batching, with the same thread rule as mHandler.
	 */
	Handler tHandler = new Handler();

	/**
	 * ファイル別のキャッシング処理
	 * @param fileName ファイル名
	 */
	public void setUpdatedFileName(String fileName){
		
		// Same 500 ms batching as setUpdatedUserid, keyed by thumbnail file name.
		int n = updatedThumbFileName.size();
		updatedThumbFileName.add(fileName);
		// ハッシュマップの起点なので処理を動かす
		if(n == 0){
			tHandler.postDelayed(new Runnable() {
				public void run() {
					// Swapped out before checking, as with the user id set.
					HashSet<String> uufilename = updatedThumbFileName;
					updatedThumbFileName = new HashSet<String>();
					if(needRedrawThumbnail(uufilename) == true){
						TimelineAdaptor.this.notifyDataSetChanged();
					}
				}
			}, 500);
		}
	}
	/**
	 * ファイル別のキャッシング処理のキャッシュクリア
	 */
	public void clearUpdatedFileName(){
		// A pending run still fires after this clear and checks the set as it is then.
		updatedThumbFileName.clear();
	}
	
	/**
	 * 特定サムネイルから再描画処理を呼び出します。
	 * @param uufilename 調査対象のサムネイルのファイル名
	 * @return 再描画を行う場合 true
	 */
	public boolean needRedrawThumbnail(HashSet <String> uufilename){
		// Names are compared with ImageUrl.fileName without the ".png" suffix getView appends, so
		// callers must pass the bare name.
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;

		for(int i=0; i < counts; i++) {
			TimelineElement tle;
			try{
				tle = getItem(first+i);
			}
			// タブ切り替え時にindex超えする可能性あり
			catch(IndexOutOfBoundsException e){
				continue;
			}

			if (tle.imageUrlList != null) {
				for(ImageUrl imageUrl:tle.imageUrlList) {
					// True when any image of a visible item matches a changed file.
					if(uufilename.contains(imageUrl.fileName)) {
						if(needRedraw == false) {
							needRedraw = true;
						}
					}
				}
			}
		}
		return needRedraw;
	}
	
	/**
	 * Viewのタグに保存する値
	 */
	static class ViewHolder {
		LinearLayout testAdLayout;
		ImageView avater;
		ImageView imageMark;
		ImageView geoMark;
		ImageView inReplyToMark;
		TextView favoritedMark;
		ImageView protectedkey;
		TextView date;
		TextView name;
		TextView tmlinHeaderTxt;
		TextView screenName;
		/**
		 * Screen name without the "@" added for display, used by the click handlers.
		 */
		String screenNameOrg;
		TextView retweetScreenName;
		String retweetScreenNameOrg;
		ImageView retweetIcon;
		ImageView multiReplyUserMark;
		ImageView multiReplyTweetMark;
		TextView message;
		TextView org_text;
		TextView tmlinFooterTxt;
		TextView tmlinHeaderGap;
		ProgressBar progressFooter;
		ProgressBar progressHeader;
		ProgressBar progresGap;
		LinearLayout thumbnail_area;
		LinearLayout thumbnail_area2;
		LinearLayout thumbnail_area3;
		LinearLayout tmlin_border_line;
		ArrayList<ImageUrl> imageUrlList;
		String source;
		long messageid;
		long user_id;
		long retweetUserId;
		long in_reply_to_status_id;
		/**
		 * Raw date string as parsed in getView, passed on to the detail screen.
		 */
		String absdate;
		boolean favorited;
		double latitude;
		double longitude;
		/**
		 * Gap position copied from the element, read by the gap's click handler.
		 */
		int gapPos;
    }
	
	/**
	 * ImageViewへのパラメータ設定をレンダリングします。
	 * @param w 	LayoutParamsのWidthに反映する値
	 * @param h		LayoutParamsのHeightに反映する値
	 * @return 作成したLayoutParams
	 */
	private FrameLayout.LayoutParams createParam(int w,  int h) {
		// Width and height are in pixels; used to size the avatar.
		return new FrameLayout.LayoutParams(w, h);
	}
}
