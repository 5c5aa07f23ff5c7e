/*
 * Renders a list of timeline elements as Android list rows, mixing tweet rows with header, footer
 * and ad rows whose positions are registered in mSeparatorsSet. getItemViewType picks each row's
 * kind, and getView inflates or reuses a view for that kind, then binds the element's text, icon,
 * relative time, marks and thumbnails according to per-account settings from SoichaConfig. Click
 * listeners read data back from each row's ViewHolder tag and from tmpImageUrlList, which getView
 * fills, to open detail, profile, reply or translation screens. The setUpdated* methods gather
 * names, ids or file names for 500 ms, then redraw only if a visible element matches. setOwner
 * supplies the mention string that every bound tweet row is tested against, so it is expected
 * before rows are drawn.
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
import jp.co.welrofen.android.soicha.activity.PostTweetActivity;
import jp.co.welrofen.android.soicha.activity.ProfileDetailActivity;
import jp.co.welrofen.android.soicha.activity.TweetDetailActivity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.StatusUpdate;
import twitter4j.util.TimeSpanConverter;

/**
 * Adapter over the shared items list; the row kind comes from mSeparatorsSet positions, not from
 * the elements themselves.
 */
public class SearchlineAdaptor extends ArrayAdapter<TimelineElement> {

	/**
	 * Can be replaced through setContext; the listeners cast it to Activity when they fire, so it
	 * must be an Activity by the time a row is tapped.
	 */
	private Context context;
	/**
	 * The same list reference passed to super, so getCount and getItem index the list ArrayAdapter
	 * holds.
	 */
	private ArrayList<TimelineElement> items;
	private LayoutInflater inflater;
	private Avatar avatar;
	/**
	 * Holds "@" plus the owner's screen name, set by setOwner; rows whose message contains it get
	 * the mentions background.
	 */
	private String mention;
   	/**
   	 * Screen names waiting for the delayed redraw check; while it is empty, no check is scheduled.
   	 */
   	private HashSet<String> updatedLoginname = new HashSet<String>();	// ユーザー名の更新
   	/**
   	 * Thumbnail file names waiting for the delayed redraw check; while it is empty, no check is
   	 * scheduled.
   	 */
   	private HashSet<String> updatedThumbFileName = new HashSet<String>();	// サムネイルの更新
	/**
	 * Set through changeMultiReplyMode; it decides whether taps add to the multi-reply set or open
	 * screens, and whether the reply marks show.
	 */
	private boolean multiReplyModeFlg = false;	// 複数リプライモード 
	/**
	 * Read on every tweet-row bind, keyed by the account user id, so setting changes take effect
	 * on the next redraw.
	 */
	private SoichaConfig soichaConfig = new SoichaConfig();
	/**
	 * User ids waiting for the delayed redraw check; while it is empty, no check is scheduled.
	 */
	private HashSet<Long> updatedUserid = new HashSet<Long>();	// ユーザーIDの更新
	
	/**
	 * サムネイルプロセス用
	 */
	HashMap<String, ArrayList<ImageUrl>> tmpImageUrlList = new HashMap<String, ArrayList<ImageUrl>>();
	/**
	 * Positions drawn as header, ad or footer instead of tweets; being a set, adding the same
	 * position twice changes nothing.
	 */
	public TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private static final int TYPE_HEADER = 1;
	private static final int TYPE_FOOTER = 2;
	private static final int TYPE_AD = 3;
    /**
     * Tweet rows use 0, so any position not in mSeparatorsSet maps here.
     */
    private static final int TYPE_ITEM = 0;
    /**
     * Evaluates to 7, which is above the largest type value 3; getViewTypeCount must exceed every
     * value getItemViewType returns.
     */
    private static final int TYPE_MAX_COUNT = TYPE_AD + 4;

	/**
	 * Created with no Looper argument, so it posts to the thread that built the adapter; used for
	 * the screen-name and user-id redraw checks.
	 */
	Handler mHandler = new Handler();
	/**
	 * Separate handler used only for the thumbnail redraw check.
	 */
	Handler tHandler = new Handler();

	/**
	 * コンストラクタ
	 * @param context
	 * @param resource
	 * @param objects
	 */
	public SearchlineAdaptor(Context context, int resource, ArrayList<TimelineElement> objects) {
		// The same list goes to ArrayAdapter and to items, so both views of the data stay in step.
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
	    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Source of the icon bitmaps and of the base icon size that the avatar layout adds to.
	    this.avatar = Avatar.getInstance();
	}

	/**
	 * Context取得
	 * @return
	 */
	public Context getContext() {
		// Returns the field, which setContext may have replaced, rather than the context given to
		// super.
		return context;
	}

	/**
	 * Contextをセット
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	

	/**
	 * Timelineデータ取得
	 * @return
	 */
	public ArrayList<TimelineElement> getItemElements() {
		// Returns the live list, so changes made by the caller show up on the next redraw.
		return items;
	}


	/**
	 * Only registers the position; getItemViewType later decides whether it becomes a header, an
	 * ad or a footer.
	 */
	public void addSeparatorItem(int position) {
	    mSeparatorsSet.add(position);
	}
	
    @Override
    public int getItemViewType(int position) {
    	// For example, a registered 0 gives TYPE_HEADER, a registered 1 gives TYPE_AD unless the
    	// Pro check passes (then TYPE_FOOTER), any other registered position such as 20 gives
    	// TYPE_FOOTER, and an unregistered position gives TYPE_ITEM.
    	int ret = TYPE_ITEM;
    	if(mSeparatorsSet.contains(position)){
    		if(position == 0 ) ret = TYPE_HEADER;
    		else if(position ==1 && !SoichaUtil.isSoichaPro() ) ret = TYPE_AD;
    		else ret = TYPE_FOOTER;
    		
    	}else{
    		ret = TYPE_ITEM;
    		
    	}
    	return ret;
    }

    @Override
    public int getViewTypeCount() {
        // Reports 7 kinds so the recycler keeps separate pools and never hands a footer view to a
        // tweet position.
        return TYPE_MAX_COUNT;
    }

	@Override
	public int getCount(){
		// Separator positions count too, so each of them still needs an element in items within
		// this size to be shown.
		return this.items.size();
	}

	@Override
	public TimelineElement getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids move when elements are inserted ahead of a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// Stays 0 when there is no account, and that 0 is then the key for every config lookup.
		long userId = 0;
		if (Soicha.self.account!=null) {
			userId = Soicha.self.account.userid;
		}
		
		if (Soicha.self.currentTimeline != null) {
    		int type = getItemViewType(position);
    		// Views are built only when none is recycled; a recycled view always has the same
    		// type, because the type count keeps the pools apart.
    		if (v == null) {
    			holder = new ViewHolder();
    			switch(type){
    			// Timeline
    			case TYPE_ITEM:
    				// Style 0 picks the slim layout; the choice is made only at inflation, so a
    				// recycled view keeps its layout after the setting changes.
    				if(new SoichaConfig().getTimelineElementStyle(userId)==0){
    					v = inflater.inflate(R.layout.timeline_element_slim, null);
    				}else {
    					v = inflater.inflate(R.layout.timeline_element, null);
    				}
            		// The listener reads the ViewHolder tag rather than the position, so it always
            		// acts on the element last bound into this recycled view.
            		v.setOnClickListener(new View.OnClickListener() {
    					/**
    					 * 「つぶやき」をタップした際の動作
    					 */
    					public void onClick(View v) {
    						// Multi-reply only applies when the context implements
    						// TimelineActivityInterface; otherwise the tap opens the detail
    						// screen.
    						if (multiReplyModeFlg && context instanceof TimelineActivityInterface) {	// 複数リプライモードON
    							long messageid = ((ViewHolder)v.getTag()).messageid;
    							String loginname = ((ViewHolder)v.getTag()).screenNameOrg;
    							((TimelineActivityInterface) context).multiReplyAddTweet(loginname, messageid);
    						} else {   // 複数リプライモードOFF
    							// Rebuilds the element from the holder; name and message come from
    							// the TextViews, so with the newline setting off the message
    							// carries spaces in place of line breaks.
    							TimelineElement el = new TimelineElement();
    							el.messageid = ((ViewHolder)v.getTag()).messageid;
    							el.userid = ((ViewHolder)v.getTag()).user_id;
    							el.name = ((ViewHolder)v.getTag()).name.getText().toString();
    							el.screenName = ((ViewHolder)v.getTag()).screenNameOrg;
    							// Both date fields receive the raw date string saved at bind time.
    							el.date = ((ViewHolder)v.getTag()).absdate;
    							el.absdate = ((ViewHolder)v.getTag()).absdate;
    							el.message = ((ViewHolder)v.getTag()).message.getText().toString();
    							el.retweet_screen_name = ((ViewHolder)v.getTag()).retweetScreenNameOrg;
    							el.latitude = ((ViewHolder)v.getTag()).latitude;
    							el.longitude = ((ViewHolder)v.getTag()).longitude;
    							// Rebuilds the image list from the text, then prefers the list
    							// cached under the message id when getView has stored one.
    							el.imageUrlList = Image.createImageUrlList(el.message, el.latitude, el.longitude);
    							ArrayList<ImageUrl> tmplist = tmpImageUrlList.get(new Long(el.messageid).toString());
    							if (tmplist != null) {
    								el.imageUrlList = tmplist;
    							}

    							el.source = ((ViewHolder)v.getTag()).source;
    							el.favorited = ((ViewHolder)v.getTag()).favorited;
    							el.in_reply_to_status_id = ((ViewHolder)v.getTag()).in_reply_to_status_id;
    							el.retweet_user_id = ((ViewHolder)v.getTag()).retweetUserId;
    					    	Intent in = new Intent(context, TweetDetailActivity.class);
    					    	in.putExtra("entity", el);
    					    	// The flag is raised before the detail screen starts with request
    					    	// code 102.
    					    	Soicha.self.skipAutoReload = true;
    					    	((Activity) context).startActivityForResult(in, 102);
    						}
    					}	// public void onClick
    				});
            		v.setOnLongClickListener(new View.OnLongClickListener() {
    					/**
    					 * 「つぶやき」を長押しした際の動作
    					 */
    					public boolean onLongClick(View v) {
    						// Ignored while reloading, yet it still returns true, so the long
    						// press is always consumed.
    						if (!Soicha.self.isReloading) {
        						try {
        			                // Sends the message text to one named translation activity; if
        			                // that app is absent, ActivityNotFoundException leads to the
        			                // install dialog below.
        			                Intent googleTransIntent = new Intent();
        							googleTransIntent.setAction(android.content.Intent.ACTION_SEND);
        							googleTransIntent.setType("text/plain");     				        
        							googleTransIntent.putExtra(Intent.EXTRA_TEXT,((ViewHolder)v.getTag()).message.getText().toString());
        							googleTransIntent.setClassName("com.google.android.apps.translate","com.google.android.apps.translate.TranslateActivity");
        							((Activity) context).startActivity(googleTransIntent);
        						} catch (ActivityNotFoundException anfe) {
        						    // Google翻訳アプリが見つからない場合
        							AlertDialog.Builder alertDialog = new AlertDialog.Builder((Activity) context);
        							alertDialog.setTitle("確認");
        							alertDialog.setMessage("翻訳機能を利用するには、\n Google翻訳アプリが必要です。\n インストールしますか？");
        							alertDialog.setIcon(R.drawable.icon);
        							alertDialog.setCancelable(true);
        							alertDialog.setPositiveButton("OK",
        									new DialogInterface.OnClickListener() {
        										public void onClick(DialogInterface dialog,int which) {
        											// The OK button opens a store search for the
        											// translation app's package.
        											Uri uri = Uri.parse("market://search?q=pname:com.google.android.apps.translate");
        											Intent i = new Intent(Intent.ACTION_VIEW,uri);
        											((Activity) context).startActivity(i);
        										}
        							});
        							alertDialog.setNegativeButton("キャンセル",
        									new DialogInterface.OnClickListener() {
        										public void onClick(DialogInterface dialog,int which) {
        										}
        							});
        							alertDialog.create();
        							alertDialog.show();
        						}
    						}
    						return true;
    					}	// public boolean onLongClick
            		});
    	    		// Subviews are looked up once per inflated tweet view and kept in the holder,
    	    		// so later binds skip findViewById.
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
    			// Header
    			case TYPE_HEADER:
	    			// The header view comes from the current timeline's list view, which must be a
	    			// PullToRefreshListView or the cast throws.
	    			v = ((PullToRefreshListView) Soicha.self.currentTimeline.getListView()).visibleRefreshView();
	    			break;

    			// Footer
    			case TYPE_FOOTER:
    				// A footer tap asks for more only when no reload is running, and it sets
    				// timelineMoreFlg first so the next bind shows the progress bar.
    				v = inflater.inflate(R.layout.list_element_footer, null);	    		    
    				v.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						if (!Soicha.self.isReloading) {
    							Activity activity = (Activity) context;
    							Soicha.self.currentTimeline.timelineMoreFlg = true;
    							Soicha.self.currentTimeline.updateTimeLineMore(activity, Soicha.self.currentTimelineIndex);
    						}   	
    					}
    				});
    				holder.tmlinFooterTxt = (TextView) v.findViewById(R.id.tmlin_footer_txt);
    				holder.progressFooter = (ProgressBar) v.findViewById(R.id.tmlin_footer_waitbar);
    				break;
    			// 広告
    			case TYPE_AD:
    				// Every ad row uses this one view held on Soicha.self.
    				v = Soicha.self.adViewSearch;
    				break;
    			default:break;

    			}
    			// Header and ad views also get a holder, but with none of its fields set.
    			v.setTag(holder);
    		} else {
    			holder = (ViewHolder) v.getTag();
    		}

    		if (type == TYPE_ITEM) {
    			// Only tweet rows bind element data; header and ad rows are returned as built.
    			TimelineElement el = items.get(position);
    			
    			// Timelineの設定を反映して「つぶやき」を生成する(文字サイズ・アイコンサイズ・改行の有無、etc)
    			float fontsize = soichaConfig.getFontSize(userId);
                // All display settings are read again on each bind from the account's config.
                int iconSize = soichaConfig.getIconSize(userId);
                int thumbnailSize = soichaConfig.getThumbnailSize(userId);
                int thumbnailVisible = soichaConfig.getThumbnailVisible(userId);
                int mapThumbnailVisible = soichaConfig.getMapThumbnailVisible(userId);
                boolean newLineFlg = soichaConfig.getDispNewLine(userId);
                boolean timelineElementNameFlg = soichaConfig.getTimelineElementName(userId);
                holder.message.setTextSize(fontsize);
                // The side length is the base icon size plus 15 per step of the setting; for
                // example, a base of 48 and a setting of 2 give 48+30 = 78.
                holder.avater.setLayoutParams(createParam(avatar.iconSize + iconSize*15, avatar.iconSize + iconSize*15));
                if (newLineFlg) {
                    holder.message.setText(el.message);
                } else {
               	 // With the newline setting off, CR is dropped and LF becomes a space, so "a\r\nb"
               	 // shows as "a b".
               	 String newLineText = el.message;
               	 newLineText = newLineText.replace("\r", "");
               	 newLineText = newLineText.replace("\n", " ");
               	 holder.message.setText(newLineText);
                }
 
                if (timelineElementNameFlg) {
                	holder.name.setVisibility(View.VISIBLE);
                } else {
                	holder.name.setVisibility(View.GONE);
                }
                // These values are copied into the holder so the row click can rebuild the element
                // without the position.
                holder.in_reply_to_status_id = el.in_reply_to_status_id;
        		holder.name.setText(el.name);
    			holder.messageid = el.messageid;
    			holder.user_id = el.userid;
    			holder.source = el.source;
    			holder.favorited = el.favorited;
    			Bitmap tmpBitmap = avatar.getBitmap(el.userid);
    			holder.avater.setImageBitmap(tmpBitmap);
    			
            	// The parse expects fixed offsets: year at 0–3, month 5–6, day 8–9, hour 11–12,
            	// minute 14–15 and second 17–18; a shorter string throws
            	// StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
            	int yyyy = Integer.parseInt(el.date.substring(0,4));	// Yearの取得
            	int MM = Integer.parseInt(el.date.substring(5,7));		// Monthの取得
            	int dd = Integer.parseInt(el.date.substring(8,10));		// Dayの取得
            	int HH = Integer.parseInt(el.date.substring(11,13));	// Hourの取得
                int mm = Integer.parseInt(el.date.substring(14,16));	// Minutの取得
                int ss = Integer.parseInt(el.date.substring(17,19));	// Secondの取得               
                // 上記の情報をCalendarにセットし、時間表示用に変換(5分前など)
                Calendar   cal = Calendar.getInstance();
                // The month is lowered by one because Calendar months start at 0; milliseconds
                // keep the current time's value from getInstance.
                cal.set(yyyy,MM - 1,dd);
                cal.set(Calendar.HOUR_OF_DAY, HH);
                cal.set(Calendar.MINUTE, mm);
                cal.set(Calendar.SECOND, ss);
    	        // Turns the instant into a Japanese relative span string, relative to now.
    	        TimeSpanConverter tsc = new TimeSpanConverter(Locale.JAPAN);
    	        String showTime = tsc.toTimeSpanString(cal.getTime());
    			holder.date.setText(showTime+" ");
    			holder.absdate = el.date;
    			
    			holder.screenName.setText("@"+el.screenName);
    			// Keeps the bare screen name for the listeners, apart from the "@"-prefixed
    			// display text.
    			holder.screenNameOrg = el.screenName;
    			holder.imageUrlList = el.imageUrlList;
    			holder.retweetUserId = el.retweet_user_id;
    			holder.retweetScreenNameOrg = el.retweet_screen_name;
    			holder.latitude = el.latitude;
    			holder.longitude = el.longitude;
    			

                // The key mark is hidden on every bind.
                holder.protectedkey.setVisibility(View.GONE);

                // Caches the list under the message id as a string; each bind overwrites the
                // entry, and the row click reads it back.
                tmpImageUrlList.put(new Long(el.messageid).toString(), el.imageUrlList);
                boolean imageDisp = false;
                boolean geoDisp = false;
                // type 1: 画像, 2: 位置情報
                for (ImageUrl image : holder.imageUrlList) {
                	// Any one image entry turns the image mark on, and any one geo entry turns the
                	// geo mark on.
                	if (image.type == ImageUrl.TYPE_IMAGE) {
                		imageDisp = true;
                	} else if (image.type == ImageUrl.TYPE_GEO) {
                		geoDisp = true;
                	}
                }
        		if (imageDisp) {
        			holder.imageMark.setVisibility(View.VISIBLE);
        		} else {
        			holder.imageMark.setVisibility(View.GONE);
                	
        		}
        		if (geoDisp) {
        			holder.geoMark.setVisibility(View.VISIBLE);
        		} else {
        			holder.geoMark.setVisibility(View.GONE);
        		}

        		// The retweet line and icon appear only when a retweeter name is present.
        		if (SoichaUtil.isNotEmpty(el.retweet_screen_name)) {
        			holder.retweetScreenName.setVisibility(View.VISIBLE);
        			holder.retweetIcon.setVisibility(View.VISIBLE);
        			holder.retweetScreenName.setText("Retweeted by @"+el.retweet_screen_name);
        		} else {
        			holder.retweetScreenName.setVisibility(View.GONE);
        			holder.retweetIcon.setVisibility(View.GONE);
        		}
        		
        		/**
        		 * サムネイル表示
        		 */
                holder.thumbnail_area.removeAllViewsInLayout();
                // A recycled view may still hold earlier thumbnails, so all three areas are
                // emptied and hidden; an area reappears only when a thumbnail is added to it.
                holder.thumbnail_area2.removeAllViewsInLayout();
                holder.thumbnail_area3.removeAllViewsInLayout();
        		holder.thumbnail_area.setVisibility(View.GONE);
            	holder.thumbnail_area2.setVisibility(View.GONE);
            	holder.thumbnail_area3.setVisibility(View.GONE);
            	
            	// An empty list adds nothing and leaves all three areas hidden.
            	if (holder.imageUrlList.size() ==0) ;
            	else {
            		for (int i = 0; i < el.imageUrlList.size(); i++) {
	            		// A setting of 0 means show: images follow thumbnailVisible and geo
	            		// entries follow mapThumbnailVisible.
	            		if (   (thumbnailVisible == 0 && el.imageUrlList.get(i).type == ImageUrl.TYPE_IMAGE)
	            			|| ((mapThumbnailVisible == 0 && el.imageUrlList.get(i).type == ImageUrl.TYPE_GEO))){
		            		String fullImageURL = el.imageUrlList.get(i).fullImageURL;
		        			String originalURL = el.imageUrlList.get(i).originalURL;
		        			// If the ".png" file is already present, a thumbnail view is added;
		        			// otherwise a progress placeholder holds its place.
		        			if (Image.IsFileExist(el.imageUrlList.get(i).fileName+".png")) {
		        				ImageView addImage = Image.getThumbnailImageView(context, el.imageUrlList.get(i).fileName+".png", originalURL, fullImageURL, thumbnailSize, el);	
		        				// Integer division spreads entries over rows; with thumbnailSize
		        				// 100, i = 0–2 go to area 1, 3–5 to area 2 and 6 onward to area 3.
		        				// Here i counts skipped entries too, and thumbnailSize must be
		        				// non-zero.
		        				if (300/thumbnailSize > i) {
		    		            	holder.thumbnail_area.addView(addImage);
		    		            	holder.thumbnail_area.setVisibility(View.VISIBLE);
		    		            } else if (600/thumbnailSize > i) {
		    		            	holder.thumbnail_area2.addView(addImage);
		    		            	holder.thumbnail_area2.setVisibility(View.VISIBLE);
		    		            } else {
		    		            	holder.thumbnail_area3.addView(addImage);
		    		            	holder.thumbnail_area3.setVisibility(View.VISIBLE);
		    		            }
		            		} else {
			        			View thumbnail = Image.getThumbnailProgressBar(inflater, context, el.imageUrlList.get(i).fileName+".png", originalURL, fullImageURL, thumbnailSize, el);
			        			if (300/thumbnailSize > i) {
			    		            	holder.thumbnail_area.addView(thumbnail);
			    		            	holder.thumbnail_area.setVisibility(View.VISIBLE);
			    		            } else if (600/thumbnailSize > i) {
			    		            	holder.thumbnail_area2.addView(thumbnail);
			    		            	holder.thumbnail_area2.setVisibility(View.VISIBLE);
			    		            } else {
			    		            	holder.thumbnail_area3.addView(thumbnail);
			    		            	holder.thumbnail_area3.setVisibility(View.VISIBLE);
			    		            }
		            			
		            		} 
	            		}
            		}
            	}

	            // 複数リプライOnの場合はマークを表示する
	            if (multiReplyModeFlg) {
	            	// INVISIBLE rather than GONE keeps the mark space, so the layout does not
	            	// shift when the mode is toggled.
	            	holder.multiReplyTweetMark.setVisibility(View.VISIBLE);
	            	holder.multiReplyUserMark.setVisibility(View.VISIBLE);
	            } else {
	            	holder.multiReplyTweetMark.setVisibility(View.INVISIBLE);
	            	holder.multiReplyUserMark.setVisibility(View.INVISIBLE);
	            }

	            // Reinstalled on every bind to capture this position; at tap time it reads
	            // whatever element is then at that index.
	            holder.avater.setOnClickListener(new View.OnClickListener() {
	            	/**
	            	 * アイコンをタップしたときの処理
	            	 */
	            	public void onClick(View v) {
	        			TimelineElement el = items.get(position);
	            		if (multiReplyModeFlg && context instanceof TimelineActivityInterface) {	// 複数リプライモードON
	            			((TimelineActivityInterface) context).multiReplyAddUser(el.screenName);
	            		} else {
	                		// The profile opens only when no reload is running, with request code
	                		// 103.
	                		if (!Soicha.self.isReloading) {
	            		    	Intent in = new Intent(context, ProfileDetailActivity.class);
	            		    	in.putExtra("screenName", el.screenName);
	            		    	((Activity) context).startActivityForResult(in, 103);	
	                		}
	            		} 	            		
	            	}
	            });

	            holder.avater.setOnLongClickListener(new View.OnLongClickListener() {
	            	/**
	            	 * アイコンを長押しした際の処理
	            	 */
	            	public boolean onLongClick(View v) {
	            		TimelineElement el = items.get(position);
	            		// For screen name "abc" the text is "@abc " and the cursor is placed at 5,
	            		// after the trailing space.
	            		String tweetSentence = "@" + el.screenName + " ";
	            		int tweetSelection = tweetSentence.length();
			            Intent i = new Intent(context, PostTweetActivity.class);
			    		// Marks the draft as a reply to this element's message id.
			    		StatusUpdate su = new StatusUpdate(tweetSentence).inReplyToStatusId(el.messageid);
			    		// SINGLE_TOP reuses the compose activity if it is already at the top.
			    		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    		i.putExtra("tweet", su);
			    		i.putExtra("in_reply_to_text_key", el.message);
			    		i.putExtra("tweet_selection_key", tweetSelection);
			    		((Activity) context).startActivityForResult(i, 100);
	            		return true;
	            	}
	            });
	            
	            // A mention takes priority; otherwise the read flag picks the new or old
	            // background.
	            if (el.message.contains(mention)){
	            	v.setBackgroundResource(R.drawable.btn_mentions);
	            } else {
	            	if (el.alreadyReadFlg == 0) {
	            		v.setBackgroundResource(R.drawable.btn_newtweet);
	            	} else {
	            		v.setBackgroundResource(R.drawable.btn_oldtweet);
	            	}
	            }

	            // Marked read after drawing, so the new-tweet background appears only on the first
	            // bind of an element.
	            el.alreadyReadFlg = 1;

    		} else if (type == TYPE_FOOTER) {
            	// While more tweets load, the footer shows progress and ignores taps; otherwise
            	// its text shows and it is clickable.
            	if (Soicha.self.currentTimeline.timelineMoreFlg) {
            		v.setClickable(false);
            		((ViewHolder)v.getTag()).tmlinFooterTxt.setVisibility(View.GONE);
            		((ViewHolder)v.getTag()).progressFooter.setVisibility(View.VISIBLE);
            	} else {
            		v.setClickable(true);
            		((ViewHolder)v.getTag()).tmlinFooterTxt.setVisibility(View.VISIBLE);
            		((ViewHolder)v.getTag()).progressFooter.setVisibility(View.GONE);
            	}
		    	
    		}
		}
		return v;
	}

	/**
	 * ViewHolder クラス
	 *
	 */
	static class ViewHolder {
		/**
		 * Caches a row's subviews plus the element values the listeners need, stored as the view's
		 * tag.
		 */
		ImageView avater;
        TextView date;
        ImageView imageMark;
        ImageView geoMark;
        ImageView inReplyToMark;
		TextView favoritedMark;
        ImageView protectedkey;
        TextView screenName;
        TextView name;
        TextView message;
        TextView retweetScreenName;
        ImageView retweetIcon;
        ImageView multiReplyUserMark;
        ImageView multiReplyTweetMark;
        LinearLayout thumbnail_area;
        LinearLayout thumbnail_area2;
        LinearLayout thumbnail_area3;

		//変数
		String absdate;
        /**
         * These values let the row click rebuild a TimelineElement without looking up the
         * position.
         */
        long messageid;
        long user_id;
        long in_reply_to_status_id;
        String source;
        boolean favorited;
		ArrayList<ImageUrl> imageUrlList;
		long retweetUserId;
		LinearLayout tmlin_border_line;
		double latitude;
		double longitude;
		
		// View holder用 (ヘッダーとフッター)
		TextView tmlinHeaderTxt;
		ProgressBar progressHeader;
		ProgressBar progresGap;
		TextView tmlinHeaderGap;
		TextView tmlinFooterTxt;
		ProgressBar progressFooter;
		int gapPos;
	
		/**
		 * Names kept without the "@" added for display.
		 */
		String screenNameOrg;
		String retweetScreenNameOrg;
		LinearLayout testAdLayout;
	}


	/**
	 * 自分自身のスクリーンネームをセットする
	 * @param ownername
	 */
	public void setOwner(String ownername) {
		// Builds the string that getView tests with contains on each message.
		mention = "@" + ownername;
	}

	/**
	 * 複数リプライモードの設定を変更する
	 */
	public void changeMultiReplyMode(boolean flg) {
		// Redrawing rebinds the visible rows, so the marks and tap behaviour switch at once.
		multiReplyModeFlg = flg;
		notifyDataSetChanged();
	}

	/**
	 * ユーザー名の更新を行う
	 * @param loginname
	 */
	public void setUpdatedLoginname(String loginname) {
		// The size is read before the add, so only a name added to an empty set schedules the
		// check; for example, A and then B 100 ms later share one check after 500 ms, and a
		// duplicate name schedules nothing.
		int n = updatedLoginname.size();
		updatedLoginname.add(loginname);
		if (n == 0) {
			mHandler.postDelayed(new Runnable() {
		        public void run() {
		        	// A fresh set is swapped in before checking, so names added later start a new
		        	// batch.
		        	HashSet<String> uln = updatedLoginname;
		        	updatedLoginname = new HashSet<String>();
				    if (needRedrawTimeline(uln)) {
				    	notifyDataSetChanged();
				    }
				}
			}, 500L);
		}
	}
	/**
	 * ユーザー名の更新リストをクリア
	 */
	public void clearUpdatedUserid(){
		// Empties the pending screen-name set, not updatedUserid; an already scheduled check then
		// finds nothing, and the next name added schedules a new one.
		updatedLoginname.clear();
	}

	/**
	 * ユーザーIDの更新が完了した際のコールバックを設定
	 * @param userid
	 */
	public void setUpdatedUserid(long userid ) {
		// Uses the same batching as setUpdatedLoginname: only the first id added to an empty set
		// posts the 500 ms check.
		int n = updatedUserid.size();
		updatedUserid.add(userid );
		if (n == 0) {
			mHandler.postDelayed(new Runnable() {
		        public void run() {
		        	HashSet<Long> uuid = updatedUserid;
		        	updatedUserid = new HashSet<Long>();
				    if (needRedrawTimelineLong(uuid)) {
				    	notifyDataSetChanged();
				    }
				}
			}, 500L);
		}
	}
	/**
	 * タイムラインを更新する必要があるかどうかのチェックを行う (userid)
	 * @param uuid
	 * @return
	 */
	public boolean needRedrawTimelineLong(HashSet<Long> uuid) {
		boolean needRedraw = false;
		// Checks the visible window; with a top of 10 and a count of 5, positions 10–14 are
		// tested.
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int itemPosition = first + i;
			TimelineElement tle;
			try {
				tle = getItem(itemPosition);
			} catch (IndexOutOfBoundsException e) {
				// Positions outside the list make ArrayList.get throw, and those positions are
				// skipped.
				continue;
			}
			// Compares boxed ids by value, so any matching element in the window triggers a
			// redraw.
			if (uuid.contains(new Long(tle.userid))) {
				needRedraw = true;
			}
		}
		// The loop never stops early; the result is true if any visible element matched.
		return needRedraw;
	}

	
	/**
	 * タイムラインを更新する必要があるかどうかのチェックを行う (ユーザー名)
	 * @param uln
	 * @return
	 */
	public boolean needRedrawTimeline(HashSet<String> uln) {
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int itemPosition = first + i;
			TimelineElement item;
			try {
				item = getItem(itemPosition);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			// Matches on the bare screen name, so the names passed in must come without "@".
			if (uln.contains(item.screenName)) {
				needRedraw = true;
			}
		}
		return needRedraw;
	}
	
	/**
	 * サムネイルファイルの更新が完了した際のコールバックを設定
	 * @param fileName
	 */
	public void setUpdatedFileName(String fileName) {
		// Uses the same batching as the other setters, but on tHandler.
		int n = updatedThumbFileName.size();
		updatedThumbFileName.add(fileName);
		if (n == 0) {
			tHandler.postDelayed(new Runnable() {
		        public void run() {
		        	HashSet<String> uufilename = updatedThumbFileName;
		        	updatedThumbFileName = new HashSet<String>();
				    if (needRedrawThumbnail(uufilename)) {
				    	notifyDataSetChanged();
				    }
				}
			}, 500L);
		}
	}

	/**
	 * Empties the pending thumbnail names; a check already posted then finds an empty set.
	 */
	public void clearUpdatedFileName(){
		updatedThumbFileName.clear();
	}

	/**
	 * タイムラインを更新する必要があるかどうかのチェックを行う (サムネイル)
	 * @param uufilename
	 * @return
	 */
	public boolean needRedrawThumbnail(HashSet<String> uufilename) {
		boolean needRedraw = false;
		int first = Soicha.self.tweetVisibleTop;
		int counts = Soicha.self.tweetVisibleCount;
		for (int i = 0; i < counts; i++) {
			int itemPosition = first + i;
			TimelineElement tle;
			try {
				tle = getItem(itemPosition);
			} catch (IndexOutOfBoundsException e) {
				continue;
			}
			// Elements without an image list are skipped; a match needs the name to equal
			// ImageUrl.fileName exactly, to which getView adds ".png" when it looks for the file.
			if (tle.imageUrlList != null) {
				for (ImageUrl imageUrl : tle.imageUrlList) {
					if (uufilename.contains(imageUrl.fileName)) {
						needRedraw = true;
					}
				}	
			}
		}
		return needRedraw;
	}

	/**
	 * Builds fixed width and height params for the avatar.
	 */
	private FrameLayout.LayoutParams createParam(int w, int h) {
		return new FrameLayout.LayoutParams(w,h);
	}
}
