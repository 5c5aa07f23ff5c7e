/*
 * Turns a list of Facebook feed elements into list rows of four kinds: post rows, a
 * pull-to-refresh header at position 0, an ad row at position 1 when the build is not Pro, and a
 * load-more footer at any other marked position. Positions registered through addSeparatorItem
 * decide which kind a non-post row is. getView creates or reuses a row and keeps a ViewHolder in
 * its tag; for posts it binds text, avatar, thumbnail and counters, sized from per-account
 * SoichaConfig settings. Callers report finished avatars and thumbnails through setUpdatedUserid
 * and setUpdatedFileName, which batch reports for 500 ms and then redraw only if a visible row is
 * affected. Much of the state is global and read from Soicha.self: the account, the current
 * timeline, the ad view and the visible window.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.activity.FacebookFeedDetailActivity;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class FacebookFeedAdaptor extends ArrayAdapter<FacebookFeedElement> {

    /**
     * Owner id set by setOwner, 0 until then; a post whose userid equals it gets the own-post
     * background instead of the read or unread one.
     */
    private long user_id;
    /**
     * User ids reported since the last batched check; the delayed runnable swaps in a new empty
     * set, so an empty set means no check is pending.
     */
    private HashSet<Long> updatedUserid;
    /**
     * Thumbnail names reported since the last batched check, handled the same way as
     * updatedUserid.
     */
    private HashSet<String> updatedThumbFileName;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FacebookFeedElement> items;
    private Avatar avatar;

    /**
     * Read on every post bind, keyed by the signed-in account id or 0 when no account is set.
     */
    private SoichaConfig soichaConfig = null;

    /**
     * Positions that are not posts; any position not in the set is a post row. The set is public
     * and is not shifted when items are inserted or removed, so callers must keep it in step with
     * the list.
     */
    public TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

    /**
     * Both Handlers bind to the Looper of the thread that builds the adapter, so the delayed
     * redraw runnables, and their notifyDataSetChanged calls, run on that thread.
     */
    Handler mHandler = new Handler();
    Handler tHandler = new Handler();


    private final static int TYPE_ITEM = 0;//タイムライン要素
    private final static int TYPE_HEADER = 1;//スピナー要素
    private final static int TYPE_FOOTER = 2;//追加読み込み要素
    private final static int TYPE_AD = 3;//広告要素
    /**
     * getItemViewType returns only the values 0 to 3, all below this count, as ListView requires
     * of view type values.
     */
    private final static int TYPE_MAX_COUNT = 7;//エレメント種類数


    /**
     * The given list is kept by reference, so the caller's later changes to it are what getCount,
     * getItem and getView see.
     */
    public FacebookFeedAdaptor(Context context, int textViewResourceId, ArrayList<FacebookFeedElement> objects) {
        super(context, textViewResourceId, objects);

        //ユーザアイコンキャッシュ期限切れリスト
        this.updatedUserid = new HashSet<Long>();
        this.updatedThumbFileName = new HashSet<String>();

        this.soichaConfig = new SoichaConfig();

        this.context = context;
        this.items = objects;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.avatar = Avatar.getInstance();
    }

    /**
     * Returns the field, which setContext can replace; the click listeners read this field when
     * they fire and cast it to Activity, so any context set here must be an Activity.
     */
    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList<FacebookFeedElement> getItemElements() {
        return items;
    }

    /**
     * Adding a position twice has no effect because the set keeps each value once.
     */
    public void addSeparatorItem(final int position){
        mSeparatorsSet.add(position);
    }

    //各要素のタイプを返す
    public int getItemViewType(int position) {
        // With separators {0, 1, 20} on a non-Pro build, position 0 is the header, 1 the ad, 20 a
        // footer and 2 a post; on a Pro build, position 1 becomes a footer instead.
        int type;
        if (mSeparatorsSet.contains(position)){
            if(position == 0){
                type = TYPE_HEADER;
            }else if(position == 1 && SoichaUtil.isSoichaPro() == false){
                //手動リロードの広告要素追加
                type = TYPE_AD;
            }else {
                type = TYPE_FOOTER;//追加読込要素を返す
            }
        }else{
            type = TYPE_ITEM;//フィード要素を返す
        }
        return type;
    }

    //要素のタイプの数を返す
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Separator rows also occupy entries in items, so the count includes them, and getItem at a
     * separator position returns whatever element was stored there.
     */
    public int getCount() {
        return items.size();
    }

    public FacebookFeedElement getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so it does not stay with an element when the list shifts.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View v, ViewGroup parent) {

        // Falls back to 0 when no account is signed in, and the config lookups below then use that
        // id.
        long userId = 0;
        if(Soicha.self.account != null){
            userId = Soicha.self.account.userid;
        }

        //要素のタイプの取得
        int type = getItemViewType(position);

        if(Soicha.self.currentTimeline == null && type == TYPE_HEADER) {
            // With no current timeline the header cannot be built, because its view comes from the
            // timeline's list; the recycled view, or an empty one, is returned unbound.
            return v != null ? v : new View(context);
        }
        ViewHolder holder = null;

        //セルの生成
        if (v == null) {
            // Only the holder fields that belong to the row's type are filled; the header and ad
            // rows get an empty holder.
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM://FBフィードセルの生成

                    v = inflater.inflate(R.layout.facebook_feed_element, null);

                    // The element is read from the clicked view's tag when the click happens, so a
                    // reused row opens whatever element it was last bound to.
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent in = new Intent(context, FacebookFeedDetailActivity.class);

                            // クリックした要素の表示要素の取得
                            ViewHolder holder = (ViewHolder) v.getTag();
                            FacebookFeedElement el = holder.element;

                            // Passing the element as an extra requires FacebookFeedElement to be
                            // Serializable or Parcelable, because those are the putExtra overloads
                            // that accept an object.
                            in.putExtra("feed_elements_key", el);

                            ((Activity) context).startActivity(in);
                        }
                    });
                    v.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            // Only a non-empty message starts translation, yet the handler returns
                            // true in every case, so the long press is always consumed.
                            if(SoichaUtil.isNotEmpty(((ViewHolder) (v.getTag())).message.getText().toString())) {
                                try{
                                    //Google翻訳アプリがインストールされている場合
                                    Intent googleTransIntent = new Intent();
                                    googleTransIntent.setAction(Intent.ACTION_SEND);
                                    googleTransIntent.setType("text/plain");
                                    googleTransIntent.putExtra(Intent.EXTRA_TEXT,((ViewHolder) (v.getTag())).message.getText().toString());
                                    // The explicit class name makes startActivity throw
                                    // ActivityNotFoundException when that app is missing; the
                                    // catch block below turns that into the install prompt.
                                    googleTransIntent.setClassName( "com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity" );
                                    ((Activity) context).startActivity(googleTransIntent);
                                } catch(ActivityNotFoundException e) {
                                    //Google翻訳アプリがインストールされていない場合
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder((Activity) context);
                                    alertDialog.setTitle("確認");
                                    alertDialog.setMessage("翻訳機能を利用するには、\n Google翻訳アプリが必要です。\n インストールしますか？");
                                    alertDialog.setIcon(R.drawable.icon);
                                    alertDialog.setCancelable(true);

                                    //OKボタン押下
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse("market://search?q=pname:com.google.android.apps.translate");
                                            Intent googleTranslateIntent = new Intent(Intent.ACTION_VIEW, uri);
                                            ((Activity) context).startActivity(googleTranslateIntent);
                                        }
                                    });

                                    //キャンセルボタン押下
                                    alertDialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    alertDialog.create();
                                    alertDialog.show();
                                }
                            }
                            return true;
                        }
                    });

                    // セルに表示する要素を設定
                    holder.avater = (ImageView) v.findViewById(R.id.FBElementUserIcon);
                    holder.date = (TextView) v.findViewById(R.id.FBElementDate);
                    holder.userName = (TextView) v.findViewById(R.id.FBElementName);
                    holder.message = (TextView) v.findViewById(R.id.FBElementMessage);
                    holder.name = (TextView) v.findViewById(R.id.FBElementImageName);
                    holder.caption = (TextView) v.findViewById(R.id.FBElementCaption);
                    holder.description = (TextView) v.findViewById(R.id.FBElementDescription);
                    holder.commentImg = (ImageView) v.findViewById(R.id.FBElementCommentImg);
                    holder.commentCount = (TextView) v.findViewById(R.id.FBElementCommentCount);
                    holder.goodImg = (ImageView) v.findViewById(R.id.FBElementGoodImg);
                    holder.goodCount = (TextView) v.findViewById(R.id.FBElementGoodCount);

                    holder.thumbnail_area = (LinearLayout) v.findViewById(R.id.thumbnail_area);
                    holder.extend_area = (LinearLayout) v.findViewById(R.id.extend_area);

                    break;
                case TYPE_HEADER://スピナーを表示

                    // Uses the current timeline's list view to supply the refresh view; the early
                    // return above ensures currentTimeline is not null on this path.
                    PullToRefreshListView rlv = (PullToRefreshListView) Soicha.self.currentTimeline.getListView();
                    v = rlv.visibleRefreshView();

                    break;

                case TYPE_FOOTER://追加読込を表示
                    // Inflated with a null parent, like the post row.
                    v = inflater.inflate(R.layout.list_element_footer, null);//footerのレイアウトを設定

                    v.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Activity pullToActivity = ((Activity) context);
                            // The flag is set before the load starts, so the next bind of this
                            // footer shows the progress bar and makes the row unclickable.
                            Soicha.self.currentTimeline.timelineMoreFlg = true;
                            Soicha.self.currentTimeline.updateTimeLineMore(pullToActivity, Soicha.self.currentTimelineIndex);
                        }
                    });

                    holder.tmlinFooterTxt = (TextView)v.findViewById(R.id.tmlin_footer_txt);
                    holder.progressFooter = (ProgressBar)v.findViewById(R.id.tmlin_footer_waitbar);

                    break;

                case TYPE_AD:
                    // Every ad row reuses the single shared ad view instance held by Soicha.self.
                    v = Soicha.self.adView;
                    break;

            }//switch終わり

            // The tag is set for every row type, including the header and ad views, whose holder
            // stays empty.
            v.setTag(holder);

        } else {
            // ListView only hands back a view of the same type as the row being bound, so the
            // holder found here matches that row's kind.
            holder = (ViewHolder) v.getTag();
        }

        //各要素への値をセット
        if (type == TYPE_ITEM) {

            // データをセルにセット
            FacebookFeedElement el = items.get(position);

            float fontsize = this.soichaConfig.getFontSize(userId);
            int iconSize = this.soichaConfig.getIconSize(userId);
            int thumbnailSize = this.soichaConfig.getThumbnailSize(userId);

            boolean newLineFlg = this.soichaConfig.getDispNewLine(userId);

            //アバター・ユーザー画像サイズ変更
            holder.message.setTextSize(fontsize);
            // Side length is the base icon size plus 15 per size step; with a base of 48 and a
            // setting of 2 the avatar is 48 + 30 = 78 on each side. FrameLayout parameters are
            // used, so the avatar's parent is expected to be a FrameLayout.
            holder.avater.setLayoutParams(createParam(avatar.iconSize + (iconSize * 15), avatar.iconSize + (iconSize * 15)));

            // When the keep-newlines setting is off, carriage returns are dropped and each newline
            // becomes a space, so "a\r\nb" is shown as "a b".
            if(SoichaUtil.isNotEmpty(el.message)) {
                if(newLineFlg == true){
                    holder.message.setText(el.message);
                }else{
                    String newLineText = el.message;
                    newLineText = newLineText.replace("\r", "");
                    newLineText = newLineText.replace("\n", " ");
                    holder.message.setText(newLineText);
                }

                holder.message.setVisibility(View.VISIBLE);
            }else{
                holder.message.setText(null);
                holder.message.setVisibility(View.GONE);
            }

            holder.avater.setImageBitmap(this.avatar.getFacebookBitmap(el.userid));
            holder.date.setText(el.createdTime);// 作成時刻をセット

            holder.userName.setText(el.userName);

            holder.alreadyReadFlg = false;

            // 画像ファイル
            if (SoichaUtil.isNotEmpty(el.picture)) {
                holder.thumbnail_area.setVisibility(View.VISIBLE);
                // A reused row may still hold the previous post's thumbnail, so the area is
                // cleared before anything is added.
                holder.thumbnail_area.removeAllViewsInLayout();

                String originalURL = el.link;

                // Cached thumbnails are stored as "fb" + feedid + ".png". If the file exists, the
                // image is shown; otherwise a progress placeholder for the same name is added.
                if(Image.IsFileExist("fb" + el.feedid + ".png")){

                    ImageView addImage = Image.getThumbnailImageView(context, "fb" + el.feedid + ".png", originalURL, null, thumbnailSize, null);
                    holder.thumbnail_area.addView(addImage);

                }else{

                    //innerLayoutにProgressBar追加
                    View thumbnail = Image.getThumbnailProgressBar(inflater, context, "fb" + el.feedid + ".png", originalURL, null, thumbnailSize, null);
                    holder.thumbnail_area.addView(thumbnail);
                }


            } else {
                // no image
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

            // The comment and like views are reset only while the area is visible; when both
            // counts are 0 the whole area is hidden, and their old values do not matter.
            if(el.commentCount > 0 || el.likesCount > 0) {

                holder.extend_area.setVisibility(View.VISIBLE);

                if (el.commentCount > 0) {
                    holder.commentImg.setVisibility(View.VISIBLE);
                    holder.commentCount.setText(String.valueOf(el.commentCount));
                    holder.commentCount.setVisibility(View.VISIBLE);
                } else {
                    holder.commentImg.setVisibility(View.GONE);
                    holder.commentCount.setText(null);
                    holder.commentCount.setVisibility(View.GONE);
                }

                if(el.likesCount > 0) {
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

            // Own posts always get their own background. Other posts show the unread background
            // only until this bind marks them read, so a later redraw shows the read background.
            if (el.userid == user_id) {
                // 自分の投稿なら自分ユーザで
                v.setBackgroundResource(R.drawable.btn_mytweet);
            } else {
                if (!el.alreadyReadFlg) {
                    v.setBackgroundResource(R.drawable.btn_newtweet);
                } else {
                    v.setBackgroundResource(R.drawable.btn_oldtweet);
                }
            }

            el.alreadyReadFlg = true;
            // Stored for the click listener, which reads the element back from the tag.
            holder.element = el;


        }else if(type == TYPE_FOOTER && Soicha.self.currentTimeline != null){
            //追加読込のローディング表示、非表示

            if(Soicha.self.currentTimeline.timelineMoreFlg){
                // While a load-more request runs, the footer is not clickable and shows the
                // progress bar, which stops the same request from being started again.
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


    public void setOwner(long user_id) {
        this.user_id = user_id;
    }

    /**
     * Only a report that finds the set empty schedules a check; later reports within 500 ms join
     * that batch. For example, id 5 at 0 ms and id 7 at 200 ms give one check at 500 ms over {5,
     * 7}. After the swap, the next report schedules a new check.
     */
    public void setUpdatedUserid(long userid) {
        int n = this.updatedUserid.size();
        this.updatedUserid.add(userid);
        if (n == 0) {
            // 登録されていなかった場合、一定時間(500ms)以内に登録されたものをまとめて表示を更新するようにする
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    HashSet<Long> uuid = updatedUserid;
                    updatedUserid = new HashSet<Long>();
                    if (needRedrawTimeline(uuid)) {
                        FacebookFeedAdaptor.this.notifyDataSetChanged();
                    }
                }
            }, 500);
        }
    }

    /**
     * Empties the pending set; a check that is already scheduled still runs, over whatever set is
     * current when it fires.
     */
    public void clearUpdatedUserid() {
        updatedUserid.clear();
    }

    /**
     * Checks only the visible window published in Soicha.self. With top 3 and count 4 it looks at
     * positions 3 to 6, skips any index past the list end, and returns true if any of those rows'
     * users were reported.
     */
    public boolean needRedrawTimeline(HashSet<Long> uuid) {
        boolean needRedraw = false;
        int first = Soicha.self.tweetVisibleTop;
        int counts = Soicha.self.tweetVisibleCount - 0;
        for (int i = 0; i < counts; i++) {
            int i1 = first + (i - 0);
            FacebookFeedElement tle;
            try {
                tle = getItem(i1);
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            if (uuid.contains(new Long(tle.userid))) {
                needRedraw = true;

            }
        }
        return needRedraw;
    }

    /**
     * Batches file names the same way setUpdatedFileName's user-id twin does: the first report
     * after an empty set schedules one check 500 ms later.
     */
    public void setUpdatedFileName(String fileName) {
        int n = this.updatedThumbFileName.size();
        this.updatedThumbFileName.add(fileName);
        if (n == 0) {
            // 登録されていなかった場合、一定時間(500ms)以内に登録されたものをまとめて表示を更新するようにする

            tHandler.postDelayed(new Runnable() {
                public void run() {
                    HashSet<String> uufilename = updatedThumbFileName;
                    updatedThumbFileName = new HashSet<String>();

                    if (needRedrawThumbnail(uufilename)) {
                        FacebookFeedAdaptor.this.notifyDataSetChanged();
                    }
                }
            }, 500);
        }
    }

    public void clearUpdatedFileName() {
        updatedThumbFileName.clear();
    }

    /**
     * Uses the same visible-window walk as needRedrawTimeline, matching thumbnail names instead of
     * user ids.
     */
    public boolean needRedrawThumbnail(HashSet<String> uufilename) {
        boolean needRedraw = false;
        int first = Soicha.self.tweetVisibleTop;
        int counts = Soicha.self.tweetVisibleCount - 0;
        for (int i = 0; i < counts; i++) {
            int i1 = first + (i - 0);
            FacebookFeedElement fbe;
            try {
                fbe = getItem(i1);
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            // The registered name must equal "fb" plus the feed id with no ".png". Rows without a
            // picture never trigger a redraw.
            if (SoichaUtil.isNotEmpty(fbe.picture) && uufilename.contains("fb" + fbe.feedid)) {
                needRedraw = true;
            }
        }
        return needRedraw;
    }

    /**
     * FrameLayout parameters, because the avatar sits in a FrameLayout in the post layout.
     */
    private FrameLayout.LayoutParams createParam(int w, int h) {
        return new FrameLayout.LayoutParams(w, h);
    }


    // セルにセットする値を設定する場合の定義
    static class ViewHolder {

        /**
         * Holds the child views found once when a row is created, so rebinding a reused row avoids
         * repeated findViewById calls.
         */
        ImageView avater;
        TextView message;
        TextView date;
        TextView userName;
        TextView name;
        TextView caption;
        TextView description;
        TextView commentCount;
        TextView goodCount;

        ImageView commentImg;
        ImageView goodImg;

        LinearLayout thumbnail_area;
        LinearLayout extend_area;

        // ユーザの書き込みが表示済みかどうかを保持
        boolean alreadyReadFlg;

        //フッターホルダー
        TextView tmlinFooterTxt;
        //ヘッダーホルダー
        TextView tmlinHeaderTxt;
        TextView tmlinHeaderGap;

        ProgressBar progressFooter;
        ProgressBar progressHeader;
        ProgressBar progresGap;
        LinearLayout testAdLayout;
        int gapPos;
        /**
         * The element last bound to this row, read by the row's click listener.
         */
        FacebookFeedElement element;


    }
}
