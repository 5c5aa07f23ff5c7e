/*
 * Adapts a list of Facebook notification elements to a timeline ListView. Each position becomes
 * one of four things: a notification row, the pull-to-refresh header, the advertisement view or
 * the load-more footer. Positions registered through addSeparatorItem become the non-row types,
 * and all other positions are bound from the element list. Rows take their text size, thumbnail
 * size and line-break setting from SoichaConfig for the signed-in account. Tapping a row opens its
 * detail screen or its link, long-pressing sends its message to a translation app, and tapping the
 * footer asks the current timeline for more entries. Redraw requests for changed users or
 * thumbnail files are batched for 500 ms and call notifyDataSetChanged only when a row in the
 * visible range matches.
 */
package jp.co.welrofen.android.soicha.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.activity.FacebookNotificationDetailActivity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class FacebookNotificationAdaptor extends ArrayAdapter<FacebookNotificationElement> {

    private LayoutInflater inflater;
    /**
     * The list passed to the constructor, kept as the same reference. getCount, getItem and
     * getItemElements all read it, so changes made to it by the caller show after
     * notifyDataSetChanged.
     */
    private ArrayList<FacebookNotificationElement> items;
    private Context context;
	/**
	 * Owner account id set through setOwner. Rows whose element userid equals it get the own-post
	 * background, and it stays 0 until setOwner is called.
	 */
	private long user_id;
	/**
	 * Pending batches for the delayed redraws. Each set is replaced with a fresh one when its
	 * delayed run fires.
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();
	private HashSet<String> updatedThumbFileName = new HashSet<String>();
    private SoichaConfig soichaConfig  = new SoichaConfig();

	/**
	 * Positions that are not notification rows; getItemViewType maps them to header, ad or footer.
	 * This class only ever adds to the set, through addSeparatorItem.
	 */
	public TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FOOTER = 2;
	private static final int TYPE_AD = 3;
	/**
	 * ListView needs every value returned by getItemViewType to be below this count; the four
	 * types used here are 0 to 3.
	 */
	private static final int TYPE_MAX_COUNT = 7;

    public FacebookNotificationAdaptor(Context context, int textViewResourceId,
        ArrayList<FacebookNotificationElement> objects) {
        super(context, textViewResourceId, objects);
        this.context =  context;
        items = objects;
        inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ArrayList<FacebookNotificationElement> getItemElements(){
		return items;
	}

	public void addSeparatorItem(int position) {
		mSeparatorsSet.add(position);
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		if(mSeparatorsSet.contains(position)){
			if( position == 0 ){
				type = TYPE_HEADER;
			}else if( position == 1 && ! SoichaUtil.isSoichaPro() ){
				type = TYPE_AD;
			}else{
				type = TYPE_FOOTER;
			}
		}else{
			type = TYPE_ITEM;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
    public FacebookNotificationElement getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an element's id changes when elements are inserted above it.
		return position;
	}

	/**
	 * Cache of a recycled view's children, stored as the view's tag. Only the row and footer cases
	 * fill fields, and element holds the element last bound so the click listeners can find it.
	 */
	static class ViewHolder {
		TextView tmlinHeaderTxt;
		ProgressBar progressHeader;
		TextView tmlinFooterTxt;
		ProgressBar progressFooter;
		TextView date;
		TextView message;
		TextView name;
		TextView tmlinHeaderGap;
		ProgressBar progresGap;
		int gapPos;
		boolean alreadyReadFlg;
		FacebookNotificationElement element;
		ImageView commentImg;
		TextView commentCount;
		ImageView goodImg;
		TextView goodCount;
		TextView caption;
		TextView description;
		LinearLayout thumbnail_area;
		LinearLayout extend_area;
		LinearLayout testAdLayout;
	}

	// 指定した位置に表示するViewを返す
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Account used for the per-user display settings, falling back to 0 with no signed-in
		// account. It is separate from the user_id field that chooses the background colour.
		long userId = 0;
		if(Soicha.self.account != null){
			userId = Soicha.self.account.userid;
		}
		int type = getItemViewType(position);

		// With no current timeline the header cannot be built, because its view comes from the
		// timeline's list; the recycled view, or an empty one, is returned unbound.
		if( Soicha.self.currentTimeline == null && type == TYPE_HEADER ){
			// Returning here skips the holder setup below, so no holder is attached to a view
			// returned on this path.
			return v != null ? v : new View(context);
		}

		// Inflation happens only without a recycled view. ListView recycles by view type, so a
		// convertView here already carries the holder built for this type.
		if(v == null){

			holder = new ViewHolder();

			switch (type) {
				case TYPE_ITEM:
				    v = inflater.inflate(R.layout.facebook_notification_element, null);
                    v.setOnClickListener(new View.OnClickListener() {
                        // リンクを開く; a notification about an object opens its detail, as feed rows do
                        public void onClick(View v) {
                            // The element is read from the tag, which the binding below updates on
                            // every getView, so a recycled row opens its current element. Elements
                            // with an objectid open the detail activity with the element as a
                            // serializable extra, and the rest go to their link through the
                            // URL-browsing intent.
                            FacebookNotificationElement el = ((ViewHolder)v.getTag()).element;
                            Intent intent = SoichaUtil.isEmpty(el.objectid) ? SoichaUtil.getUrlBrowsingIntent( context, el.link )
                                    : new Intent(context, FacebookNotificationDetailActivity.class).putExtra(FacebookNotificationDetailActivity.FEED_ELEMENTS_KEY, el);
                            ((Activity)context).startActivity(intent);
                        }
                    });
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        // テキストを翻訳する
                        public boolean onLongClick(View v) {
                            // Only a non-empty message is sent. The text comes from the displayed
                            // view, so with line breaks turned off it is the flattened text.
                            if( SoichaUtil.isNotEmpty(((ViewHolder)v.getTag()).message.getText().toString()) ){
                                try {
                                    Intent googleTransIntent = new Intent();
                                    googleTransIntent.setAction("android.intent.action.SEND");
                                    googleTransIntent.setType("text/plain");
                                    googleTransIntent.putExtra(Intent.EXTRA_TEXT, ((ViewHolder)v.getTag()).message.getText().toString());
                                    // The translate app's activity is named directly, so without
                                    // that app startActivity throws ActivityNotFoundException and
                                    // the dialog below offers its store page.
                                    googleTransIntent.setClassName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity");
                                    ((Activity) context).startActivity(googleTransIntent);
                                } catch (ActivityNotFoundException e){
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder((Activity) context);
                                    alertDialog.setTitle("確認");
                                    alertDialog.setMessage("翻訳機能を利用するには、\n Google翻訳アプリが必要です。\n インストールしますか？");
                                    alertDialog.setIcon(R.drawable.icon);
                                    alertDialog.setCancelable(true);
                                    alertDialog.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                 Uri uri = Uri.parse("market://search?q=pname:com.google.android.apps.translate");
                                                 Intent it = new Intent(Intent.ACTION_VIEW,uri);
                                                 ((Activity) context).startActivity(it);
                                             }
                                        });
                                    alertDialog.setNegativeButton("キャンセル",
                                        new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int which) {
                                             }
                                        });
                                    alertDialog.create();
                                    alertDialog.show();
                                }
                            }
                            // Returning true consumes the long press even when nothing was sent,
                            // so no click follows it.
                            return true;
                        }
                    });
					holder.date = (TextView)v.findViewById(R.id.FBElementDate);
					holder.message = (TextView)v.findViewById(R.id.FBElementMessage);
					holder.name = (TextView)v.findViewById(R.id.FBElementImageName);
					holder.caption = (TextView)v.findViewById(R.id.FBElementCaption);
					holder.description = (TextView)v.findViewById(R.id.FBElementDescription);
					holder.commentImg = (ImageView)v.findViewById(R.id.FBElementCommentImg);
					holder.commentCount = (TextView)v.findViewById(R.id.FBElementCommentCount);
					holder.goodImg = (ImageView)v.findViewById(R.id.FBElementGoodImg);
					holder.goodCount = (TextView)v.findViewById(R.id.FBElementGoodCount);
					holder.thumbnail_area = (LinearLayout)v.findViewById(R.id.thumbnail_area);
					holder.extend_area = (LinearLayout)v.findViewById(R.id.extend_area);
					break;
				case TYPE_HEADER:
					// The header is the refresh view owned by the current timeline's list, not an
					// inflated layout; the check above ensures currentTimeline is set here.
					v  = ((PullToRefreshListView)Soicha.self.currentTimeline.getListView()).visibleRefreshView();
					break;
				case TYPE_FOOTER:
                    v = inflater.inflate(R.layout.list_element_footer, null);
                    v.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Activity activity = (Activity) context;
                                // Setting the flag first makes the rebind of this footer show the
                                // progress bar and ignore taps until the flag is cleared.
                                Soicha.self.currentTimeline.timelineMoreFlg = true;
                                Soicha.self.currentTimeline.updateTimeLineMore(activity,Soicha.self.currentTimelineIndex);
                            }
                        }
                    );
                    holder.tmlinFooterTxt = (TextView)v.findViewById(R.id.tmlin_footer_txt);
                    holder.progressFooter = (ProgressBar)v.findViewById(R.id.tmlin_footer_waitbar);
				    break;
				case TYPE_AD:
                    // A single shared ad view is returned for this position; like the header, it
                    // gets an empty holder as its tag.
                    v = Soicha.self.adView;
				    break;
                default:
                    break;
			}
			// Header and ad views also get a holder, which stays empty; only the row and footer
			// bindings below read holder fields.
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}

        if( type == TYPE_ITEM ){
    		FacebookNotificationElement el = items.get(position);
    	    // Settings are read on every bind, so a changed setting applies to each row the next
    	    // time it is drawn.
    	    float fontsize = soichaConfig.getFontSize(userId);
    	    int thumbnailSize =soichaConfig.getThumbnailSize(userId);
    	    boolean newLineFlg = soichaConfig.getDispNewLine(userId);

    	    // 文字設定
        	holder.message.setTextSize(fontsize);
    		if(SoichaUtil.isNotEmpty(el.message)) {
    			if(newLineFlg){
    				holder.message.setText(el.message);
    			}else{
        			// With line breaks off, carriage returns are removed and line feeds become
        			// spaces, so "a\r\nb" shows as "a b".
        			String newLineText = el.message;
        			newLineText = newLineText.replace("\r","");
        			newLineText = newLineText.replace("\n"," ");
    				holder.message.setText(newLineText);
    			}
    			holder.message.setVisibility(View.VISIBLE);
    		}else{
    			holder.message.setText(null);
    			holder.message.setVisibility(View.GONE);
    		}

    		//時間
    		holder.date.setText(el.createdTime);
    		holder.alreadyReadFlg = false; // 表示済みフラグ

    		if( SoichaUtil.isNotEmpty(el.picture) ){
                holder.thumbnail_area.setVisibility(View.VISIBLE);
                // Clearing first keeps a recycled row from showing the previous element's
                // thumbnail.
                holder.thumbnail_area.removeAllViewsInLayout(); //既存の画像を初期化
                //画像URLからサムネイル取得
                String originalURL = el.link;
                // The cached file is named "fb" + feedid + ".png", for example fb456.png for
                // feedid 456. A cached file is shown as an image view right away; otherwise a
                // progress-bar placeholder is added instead.
                if (Image.IsFileExist("fb" + el.feedid + ".png")) {
                    ImageView addImage = Image.getThumbnailImageView(context,
                       "fb" + el.feedid + ".png", originalURL, null, thumbnailSize, null);
                    holder.thumbnail_area.addView(addImage);
                } else {
                    View thumbnail = Image.getThumbnailProgressBar(inflater, context,
                       "fb" + el.feedid + ".png", originalURL, null, thumbnailSize, null);
                    holder.thumbnail_area.addView(thumbnail);
                }
            } else {
                holder.thumbnail_area.setVisibility(View.GONE);
                holder.thumbnail_area.removeAllViewsInLayout();
            }

            if(SoichaUtil.isNotEmpty(el.name)) {
                holder.name.setText(el.name);
                holder.name.setVisibility(View.VISIBLE);
            }else{
                holder.name.setText(null);
                holder.name.setVisibility(View.GONE);
            }
            if(SoichaUtil.isNotEmpty(el.caption)) {
                holder.caption.setText(el.caption);
                holder.caption.setVisibility(View.VISIBLE);
            }else{
                holder.caption.setText(null);
                holder.caption.setVisibility(View.GONE);
            }
            if(SoichaUtil.isNotEmpty(el.description)) {
                holder.description.setText(el.description);
                holder.description.setVisibility(View.VISIBLE);
            }else{
                holder.description.setText(null);
                holder.description.setVisibility(View.GONE);
            }

            // The counts area is hidden only when both counts are 0, and each icon-and-count pair
            // inside it shows only for a positive count.
            if( el.commentCount > 0 || el.likesCount > 0 ){
                holder.extend_area.setVisibility(View.VISIBLE);
                if( el.commentCount > 0 ){
                    holder.commentImg.setVisibility(View.VISIBLE);
                    holder.commentCount.setText(String.valueOf(el.commentCount));
                    holder.commentCount.setVisibility(View.VISIBLE);
                }else{
                    holder.commentImg.setVisibility(View.GONE);
                    holder.commentCount.setText(null);
                    holder.commentCount.setVisibility(View.GONE);
                }
                if( el.likesCount > 0){
                    holder.goodImg.setVisibility(View.VISIBLE);
                    holder.goodCount.setText(String.valueOf(el.likesCount));
                    holder.goodCount.setVisibility(View.VISIBLE);
                }else{
                    holder.goodImg.setVisibility(View.GONE);
                    holder.goodCount.setText(null);
                    holder.goodCount.setVisibility(View.GONE);
                }
            }else{
                holder.extend_area.setVisibility(View.GONE);
            }

    		// Order matters here. Own posts keep their colour even when unread, while other posts
    		// look new only on their first bind, because the element is marked read just below and
    		// later binds use the old background.
    		if( el.userid == user_id ){//自分のツイートは色をかえる
    			v.setBackgroundResource(R.drawable.btn_mytweet);
    		} else if ( !el.alreadyReadFlg){
    			v.setBackgroundResource(R.drawable.btn_newtweet);
    		} else {
    			v.setBackgroundResource(R.drawable.btn_oldtweet);
    		}
    		el.alreadyReadFlg = true; // 既読にする

    		// Stored last so the row's click listeners always see the element just bound.
    		holder.element = el;
        }else if( type == TYPE_FOOTER && Soicha.self.currentTimeline != null ){
        	// While more entries are loading, the footer shows the progress bar and ignores taps,
        	// so another load cannot be requested on top of the running one.
        	if( Soicha.self.currentTimeline.timelineMoreFlg) {
        		v.setClickable(false);
        		((ViewHolder)v.getTag()).tmlinFooterTxt.setVisibility(View.GONE);
        		((ViewHolder)v.getTag()).progressFooter.setVisibility(View.VISIBLE);
        	}else{
        		v.setClickable(true);
        		((ViewHolder)v.getTag()).tmlinFooterTxt.setVisibility(View.VISIBLE);
        		((ViewHolder)v.getTag()).progressFooter.setVisibility(View.GONE);
        	}
        }

		return v;
	}

	public void setOwner(long user_id){
		this.user_id = user_id;
	}

	/**
	 * Created along with the adapter, so it posts to the looper of the thread that builds the
	 * adapter, and notifyDataSetChanged runs there.
	 */
	Handler mHandler = new Handler();

	// データ更新
	public void setUpdatedUserid(long userid){
		// Only the call that finds the set empty posts the delayed run; calls within the next 500
		// ms just join that batch. For example, ids 7, 9 and 7 arriving together give one run with
		// {7, 9}.
		int n = updatedUserid.size();
		updatedUserid.add(userid);
		if ( n == 0 ){
			mHandler.postDelayed(new Runnable(){
				public void run(){
					// The set is swapped before the check, so the next call after this run finds
					// an empty set and schedules a new run.
					HashSet<Long> uuid = updatedUserid;
					updatedUserid  = new HashSet<Long>();
					if( needRedrawTimeline(uuid) ){
						notifyDataSetChanged();
					}
				}
			}, 500L);
		}
	}

	// データ更新
	public void clearUpdatedUserid(){
		// Drops pending ids; a run that is already posted still fires and then finds nothing to
		// match.
		updatedUserid.clear();
	}

	public boolean needRedrawTimeline(HashSet<Long> uuid){
		boolean needRedraw = false;
		// Only the rows the timeline reports as visible are checked: with top 5 and count 3, that
		// is elements 5, 6 and 7. Indexes past the end of the list are skipped.
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int index = first + i;
			FacebookNotificationElement tle;
			try{
				tle = getItem(index);
			}catch(IndexOutOfBoundsException e){
				continue;
			}
			// The result is true if any visible element's userid is in the batch; later rows
			// cannot turn it back to false.
			if(uuid.contains(new Long(tle.userid))){
				needRedraw = true;
			}
		}
		return needRedraw;
	}

	Handler tHandler = new Handler();

	// データ更新
	public void setUpdatedFileName(String fileName){
		// Same 500 ms batching as setUpdatedUserid, applied to thumbnail file names.
		int n = updatedThumbFileName.size();
		updatedThumbFileName.add(fileName);
		if ( n == 0 ){
			tHandler.postDelayed(new Runnable(){
				public void run(){
					HashSet<String> uufilename = updatedThumbFileName;
					updatedThumbFileName  = new HashSet<String>();
					if( needRedrawThumbnail(uufilename) ){
						notifyDataSetChanged();
					}
				}
			}, 500L);
		}
	}

	// データ更新
	public void clearUpdatedFileName(){
		updatedThumbFileName.clear();
	}

	public boolean needRedrawThumbnail(HashSet<String> uufilename){
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int index = first + i;
			FacebookNotificationElement fbe;
			try{
				fbe = getItem(index);
			}catch(IndexOutOfBoundsException e){
				continue;
			}
			// Only elements with a non-null name are checked, and the batch is matched against
			// "fb" plus the element's feedid, for example fb456.
			if(fbe.name != null){
				if(uufilename.contains("fb"+fbe.feedid)){
					needRedraw = true;
				}
			}
		}
		return needRedraw;
	}
}
