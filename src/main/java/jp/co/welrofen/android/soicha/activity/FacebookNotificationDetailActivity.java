/*
 * Shows one Facebook notification handed over as a serialized FacebookNotificationElement, with
 * its message and links, author, date, thumbnail, link caption, likes and comments, and offers
 * buttons to comment, open the author's profile in a browser, or open FacebookWallActivity. Like,
 * unlike, comment posting and comment loading each run on a worker thread that calls the Graph API
 * through Soicha.self.account.facebook. Each thread then posts to a Handler that redraws the
 * screen. The shared `element` field is replaced by those threads with a freshly fetched copy
 * before the redraw, and the updated element is pushed into open FacebookNotificationImpl
 * timelines. imageViewMap links commenter ids to avatar views until notifyCommentImage supplies
 * their bitmaps.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.FacebookNotificationImpl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.URLClickableSpan;
import jp.co.welrofen.android.soicha.adapter.FacebookCommentElement;
import jp.co.welrofen.android.soicha.adapter.FacebookNotificationElement;
import jp.co.welrofen.android.soicha.util.Image;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import jp.co.welrofen.android.util.ChangeBackgroundListener;
import jp.co.welrofen.android.util.ConvertTweetMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNotificationDetailActivity extends Activity {

    /**
     * Intent extra key under which the caller puts the serialized FacebookNotificationElement;
     * onCreate finishes at once when it is absent.
     */
    public static final String FEED_ELEMENTS_KEY = "feed_elements_key";

    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to POST_TWEET, so a
     * result from the wall screen (USER_FEED) is ignored.
     */
    public static final int POST_TWEET = 1000;
    public static final int USER_FEED = 1001;

    /**
     * Root view recorded by the setContentView overrides so onDestroy can walk the whole tree and
     * release its drawables.
     */
    private ViewGroup   m_contentView = null;
    /**
     * Dialog ids for onCreateDialog: the load dialog covers like/unlike, the send dialog covers
     * posting a comment.
     */
    private final int PROGRESS_LOADMESSAGE = 1;
    private final int PROGRESS_SENDMESSAGE = 2;
    /**
     * Full opacity in the 0 to 255 range taken by ImageView.setAlpha.
     */
    private final int ENABLE_ALPHA_VALUE = 255;

    /**
     * The notification on screen; set in onCreate, later replaced by worker threads with a copy
     * parsed from a fresh GET of the object.
     */
    private FacebookNotificationElement element = null;
    /**
     * Avatar singleton used to size commenter icons and to load their bitmaps.
     */
    private Avatar privateAvatarInstance; 
    /**
     * Computed once when the activity object is created, before onCreate; 0 when no account is
     * signed in. Used as the preference key and to find the user's own like.
     */
    final long userId = (Soicha.self.account != null) ? Soicha.self.account.userid : 0;

    /**
     * Commenter user id to every avatar ImageView still waiting for that user's bitmap; a user
     * with three comments has three views in the list. Cleared on each comment redraw.
     */
    private HashMap<Long, ArrayList<ImageView>> imageViewMap= new HashMap<Long, ArrayList<ImageView>>();
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Goes through the override below, which inflates the layout and records its root.
        setContentView(R.layout.facebook_feed_detail_element);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle extra = getIntent().getExtras();
        // Without extras, or without the element under FEED_ELEMENTS_KEY, element stays null.
        if (extra != null)
            element = (FacebookNotificationElement)extra.getSerializable(FEED_ELEMENTS_KEY); 
        
        if (element == null)
        {
            Toast.makeText(getApplicationContext(), R.string.faced_param_notfound, Toast.LENGTH_SHORT).show();
            finish();
            // The return stops the rest of onCreate from dereferencing the null element after
            // finish().
            return;
        }
        privateAvatarInstance = Avatar.getInstance();
        //Preference値取得
        SoichaConfig config = new SoichaConfig();
        float fontsize = config.getFontSize(userId);
        int thumbnailSize = config.getThumbnailSize(userId);
        // When false, line breaks in the message are flattened: "a\r\nb" loses the \r to become
        // "a\nb", then the \n turns into a space, giving "a b".
        boolean newLineFlg = config.getDispNewLine(userId);
        // Mobilizer prefix, passed to the HTML conversion and placed in front of the link URL when
        // the thumbnail area is tapped.
        String mobilizer = config.getMobilizer(userId);

        TextView message = (TextView)findViewById(R.id.faced_message);
        message.setTextSize(fontsize);
        // An empty message hides the view entirely rather than leaving a blank line.
        if(SoichaUtil.isNotEmpty(element.message)){
            if (newLineFlg) {
            	message.setText(element.message);
            } else {
            	String newLineText = element.message;
            	newLineText = newLineText.replace("\r", "");
            	newLineText = newLineText.replace("\n", " "); 
            	message.setText(newLineText);
            }
        	message.setVisibility(View.VISIBLE);
        } else {
        	message.setText(null);
        	message.setVisibility(View.GONE);
        }    
        
        //URLのリンク化
        String msg =ConvertTweetMessage.toHtml(element.message,mobilizer);
        TextView messageview = (TextView) findViewById(R.id.faced_message);
        messageview.setText(Html.fromHtml(msg));			//textをHtmlで解石しリンク化する
        Log.d("Soicha","toHtml["+Html.fromHtml(msg)+"]");
        //リンクが付いている文字列部
        SpannableString spannable = new SpannableString(messageview.getText());
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        boolean urlExpandFlg = config.getURLExpand(userId);
        boolean includeBrowserFlg = config.getIncludeBrowser(userId);
       
        //リンク文字への装飾処理
        for (URLSpan urlSpan : urlSpans) {
            String url = urlSpan.getURL();
            String noMobilizerUrl = url;
            if (SoichaUtil.isNotEmpty(mobilizer))
                noMobilizerUrl.replace(mobilizer,"");

            // The range is read before removeSpan, because a span that is no longer attached
            // reports -1 for its start and end.
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            boolean imageFlg = false;

            if (!imageFlg) {
                if (urlExpandFlg || includeBrowserFlg ) {
                    spannable.removeSpan(urlSpan);
                    spannable.setSpan(new URLClickableSpan(FacebookNotificationDetailActivity.this, url, messageview, urlExpandFlg, includeBrowserFlg), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // LinkMovementMethod makes the link spans in the TextView react to taps.
        messageview.setMovementMethod(LinkMovementMethod.getInstance());
        
        TextView date = (TextView)findViewById(R.id.faced_date);
        date.setText(element.createdTime);
        TextView name = (TextView)findViewById(R.id.faced_name);
        name.setText(element.userName);
        
        LinearLayout thumbnailArea = (LinearLayout)findViewById(R.id.thumbnail_area);
        if (SoichaUtil.isNotEmpty(element.picture)) {
            thumbnailArea.setVisibility(View.VISIBLE);
            thumbnailArea.removeAllViewsInLayout();
            // Thumbnails are cached under "fb" + feedid + ".png", so feed 123 uses fb123.png; if
            // the file exists it is shown directly, otherwise a progress-bar view built for the
            // same file name is shown instead.
            if (Image.IsFileExist("fb"+element.feedid + ".png")) {
                ImageView addImage = Image.getThumbnailImageView(getApplicationContext(), "fb"+element.feedid + ".png", null, null, thumbnailSize, null);
                thumbnailArea.addView(addImage);
            } else {
                View thumbnail = Image.getThumbnailProgressBar(inflater, getApplicationContext(), "fb"+element.feedid + ".png", null, null, thumbnailSize, null);
                thumbnailArea.addView(thumbnail);
            }
        } else {
            thumbnailArea.setVisibility(View.GONE);
            thumbnailArea.removeAllViewsInLayout();
        }

        // Tapping the thumbnail area opens the mobilizer prefix followed by element.link in a
        // browsing intent; without a link the area gets no click handler.
        if (SoichaUtil.isNotEmpty(element.link)) {
            final String url = element.link;
            LinearLayout link_area = (LinearLayout)findViewById(R.id.thumbnail_area);
            link_area.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), new SoichaConfig().getMobilizer(Soicha.self.account.userid) + url);
                    startActivity(intent);
                }
            });
            // Swaps the area's background while it is touched.
            ChangeBackgroundListener.setTouchListener(link_area, R.drawable.faced_background_detail);
        }
        
        TextView image_name = (TextView)findViewById(R.id.faced_image_name);
        if (SoichaUtil.isNotEmpty(element.name)) {
            image_name.setText(element.name);
            image_name.setVisibility(View.VISIBLE);
        } else {
            image_name.setText(null);
            image_name.setVisibility(View.GONE);
        }
        
        TextView caption = (TextView)findViewById(R.id.faced_caption);
        if (SoichaUtil.isNotEmpty(element.caption)) {
            caption.setText(element.caption);
            caption.setVisibility(View.VISIBLE);
        } else {
            caption.setText(null);
            caption.setVisibility(View.GONE);
        }
        
        TextView description = (TextView)findViewById(R.id.faced_description);
        if (SoichaUtil.isNotEmpty(element.description)) {
        description.setText(element.description);
        description.setVisibility(View.VISIBLE);
        } else {
            description.setText(null);
            description.setVisibility(View.GONE);
        }
        
        setLikeDisplay();
        // Comments are fetched when there is no cached list or its size differs from commentCount.
        // For example, a count of 5 with 2 cached comments triggers a full load, while a count of
        // 5 with 5 cached is drawn without any network call.
        setCommentDisplay(element.commentList == null || element.commentCount != element.commentList.size());

        // 返信ボタンイベントを通知
        View linearLayoutComment = findViewById(R.id.linearLayoutComment);
        ImageView replyImg = (ImageView)findViewById(R.id.ImgComment);
        TextView replayTxt = (TextView)findViewById(R.id.TxtBtnName01);
        replayTxt.setText(R.string.faced_button_comment);
        // Shows the comment icon at full opacity.
        replyImg.setAlpha(ENABLE_ALPHA_VALUE);
        linearLayoutComment.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        	    // Both flags are false for a plain comment on this notification.
        	    startComment(false,false);
        	}
        });
        ChangeBackgroundListener.setTouchListenerCustom(linearLayoutComment, R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

        // インテントにつなぐfacebookボタンイベントを通知
        View linearLayoutBasic = findViewById(R.id.linearLayoutBasic);
        TextView retweetTxt = (TextView)findViewById(R.id.TxtBtnName02);
        retweetTxt.setText(R.string.faced_button_basic);
        linearLayoutBasic.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		// Builds the mobile profile page URL from the author's user id.
        		String url = "http://m.facebook.com/#!/profile.php?id="+element.userid+"&v=info&refid=9";
        		Intent intent = SoichaUtil.getUrlBrowsingIntent(getApplicationContext(), url);
        		startActivity(intent);
 
        	}
        });
        ChangeBackgroundListener.setTouchListenerCustom(linearLayoutBasic, R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

        // インテントにつなぐfacebookウォールイベントを通知
        View linearLayoutWall = findViewById(R.id.linearLayoutWall);
        TextView quotetweetTxt = (TextView)findViewById(R.id.TxtBtnName03);
        quotetweetTxt.setText(R.string.faced_button_wall);
        linearLayoutWall.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		// The wall screen receives the author's name and id; SINGLE_TOP reuses an instance
        		// already on top of the stack.
        		Intent i = new Intent(
                        getApplicationContext(),
                        FacebookWallActivity.class);
        		i.putExtra("userAccountName", element.userName);
        		i.putExtra("userAccountId", element.userid);
        		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivityForResult(i, USER_FEED);
        		
        	}
		} );
        ChangeBackgroundListener.setTouchListenerCustom(linearLayoutWall, R.drawable.twtdl_background_button, R.drawable.twtdl_background_button_tap);

        // 初期フォーカスを背景に移す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
    }

    //コメントの開始
    private void startComment(boolean replyAllFlg,boolean qtFlg) {
    	
        // コメントを開始
        Intent i = new Intent(
                getApplicationContext(),
                PostTweetActivity.class);
        // The original message goes along as the reply text, and "facebook_comment" marks the
        // compose screen as a Facebook comment; the text comes back through onActivityResult under
        // POST_TWEET.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        i.putExtra("in_reply_to_text_key", element.message);
        i.putExtra("facebook_comment" , "comment");
        startActivityForResult(i, POST_TWEET);

    }

    // The comment text comes back from PostTweetActivity as in FacebookFeedDetailActivity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no data, give null; a comment that is blank
        // after trim() is not sent.
        String comment = requestCode == POST_TWEET && data != null ? data.getStringExtra("FB_COMMNT") : null;
        if (comment != null && comment.trim().length() > 0) {
            commentProcess(comment);
        }
    }

    // コメント処理: posts the comment, then re-reads the object to show its comments.
    private void commentProcess(final String comment) {
        // Shown before the thread starts and removed by the handler whatever the outcome.
        showDialog(PROGRESS_SENDMESSAGE);
        new Thread(new Runnable() {
            // Written by the worker thread and read by the handler once the worker has sent its
            // message; 0 means success.
            int errorMessageId = 0;
            // The Handler is created while the Runnable is built on the UI thread, so
            // handleMessage runs on the main thread and may touch views.
            private Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    // If the activity finished while the request ran, no dialog or view is
                    // touched.
                    if (!isFinishing()) {
                        removeDialog(PROGRESS_SENDMESSAGE);
                        if (errorMessageId != 0) {
                            Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
                        } else {
                            // After a successful post the comment area shows the loading row and
                            // reloads every comment page.
                            setCommentDisplay(true);
                        }
                    }
                }
            };

            // Posts to objectid/comments and then re-reads the object; any exception from either
            // step lands in the one catch, so a successful post followed by a failed re-read still
            // shows the send error.
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", comment);
                    Soicha.self.account.facebook.request(element.objectid + "/comments", bundle, "POST");
                    element = new FacebookNotificationElement(Util.parseJson(Soicha.self.account.facebook.request(element.objectid, new Bundle(), "GET")));
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessageId = R.string.faced_comment_send_error_message;
                }
                // Sent on both success and failure, so the progress dialog is always removed.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }
    
    
    /**
     * Both ids build an indeterminate, cancelable ProgressDialog with different messages; other
     * ids go to the superclass. The handlers call removeDialog, so the next showDialog builds a
     * new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        if (id == PROGRESS_LOADMESSAGE)
        {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.faced_progress_message));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(true);
        }
        else if (id == PROGRESS_SENDMESSAGE)
        {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.faced_progress_send_message));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(true);
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to this screen after the account has been removed closes it.
        if (Soicha.self.account == null)
        {
            finish();
        }
    }
    
    /**
     * The like summary is shown only when likesCount is above 0, and the button switches between
     * like and cancel based on isOwnerLike. Its listener is rebound on each call, so the method
     * must run again after element changes.
     */
    private void setLikeDisplay() {
        ImageView likeImg = (ImageView)findViewById(R.id.faced_like_img);
        TextView likeTxt = (TextView)findViewById(R.id.faced_like_text);
        Button likeBtn = (Button)findViewById(R.id.faced_like_button);
        
        if (element.likesCount > 0) {
            likeImg.setVisibility(View.VISIBLE);
            likeTxt.setVisibility(View.VISIBLE);
            likeTxt.setText(getLikeTextMessage());
        } else {
            likeImg.setVisibility(View.GONE);
            likeTxt.setText(null);
            likeTxt.setVisibility(View.GONE);
        }
        
        if (isOwnerLike()) {
            likeBtn.setText(R.string.faced_like_cancel_button_text);
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    likeProcess(false);
                }
            });
        } else {
            likeBtn.setText(R.string.faced_like_button_text);
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    likeProcess(true);
                }
            });
        }

    }

    
    /**
     * Liking POSTs and unliking DELETEs objectid/likes. On success the object is fetched again and
     * becomes the new element.
     */
    private void likeProcess(final boolean likeFlg) {
        // Without an account no request is made and the screen closes.
        if (Soicha.self.account == null)
        {
            finish();
        }
        else
        {
            // プログレスバー表示
            this.showDialog(PROGRESS_LOADMESSAGE);
            // いいね処理スレッド
            new Thread(new Runnable()
            {
                String result;
                JSONObject newElementJson;
                int errorMessageId = 0;

                // 取得状態の通知
                private Handler handler = new Handler()
                    {
                        public void handleMessage(Message msg) {
                            if (!isFinishing())
                            {
                                // プログレスバーを非表示
                                removeDialog(PROGRESS_LOADMESSAGE);

                                if (errorMessageId != 0) {
                                    Toast.makeText(getApplicationContext(), errorMessageId , Toast.LENGTH_LONG).show();
                                } else {
                                    // On success the like area is redrawn from the new element,
                                    // which is then passed to every open FacebookNotificationImpl
                                    // timeline.
                                    setLikeDisplay();
                                    for (TimelineBase timeline : Soicha.self.timelines)
                                    {
                                        if (timeline instanceof FacebookNotificationImpl) {
                                            ((FacebookNotificationImpl)timeline).updateElement(element);
                                        }
                                    }
                                }
                            }
                        }
                    };

                public void run() {
                    // Each failure path sets its own message id, sends the message so the dialog
                    // is removed, and returns before the refresh.
                    if (likeFlg) {
                        try {
                            result = Soicha.self.account.facebook.request(String.valueOf(element.objectid)+"/likes", new Bundle(), "POST");
                        } catch (IOException e) {
                            e.printStackTrace();
                            errorMessageId = R.string.faced_like_error_message;
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        // Success is recognised only by the literal response body "true". Any
                        // other result, including null, counts as failure.
                        if (!"true".equals(result)) {
                            errorMessageId = R.string.faced_like_error_message;
                            handler.sendEmptyMessage(0);
                            return;
                        }
                    } else {
                        try {
                            result = Soicha.self.account.facebook.request(String.valueOf(element.objectid)+"/likes", new Bundle(), "DELETE");
                        } catch (IOException e) {
                            e.printStackTrace();
                            errorMessageId = R.string.faced_like_cancel_error_message;
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        // Success is recognised only by the literal response body "true". Any
                        // other result, including null, counts as failure.
                        if (!"true".equals(result)) {
                            errorMessageId = R.string.faced_like_cancel_error_message;
                            handler.sendEmptyMessage(0);
                            return;
                        }
                    }
                    // The refresh runs only after the like or unlike was accepted; concatenating
                    // with "" turns the numeric object id into the request path.
                    try {
                        newElementJson = Util.parseJson(Soicha.self.account.facebook.request(""+element.objectid, new Bundle(), "GET"));
                        element = new FacebookNotificationElement(newElementJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_update_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    } catch (FacebookError e) {
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_update_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_update_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    }

                    // スレッド処理を抜けたことを通知
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }

    }
    
    /**
     * The likes map is keyed by user id; with no account userId is 0, so this is true only if the
     * map holds the key 0.
     */
    private boolean isOwnerLike()
    {
        if (element.likes != null && element.likes.containsKey(userId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the like summary. Three or more likes give the count followed by the people and like
     * strings, so 7 likes give "7" plus those two strings. Below three, names are listed: with the
     * user's own like and a count of 1 the single like-you string is returned. Otherwise the you
     * string, then other names joined by the and string, stop after two names in total. Names
     * follow the order of the map's key set.
     */
    private String getLikeTextMessage() {
        String resultText = "";
        
        // No likes, or no map of likers, yields an empty string.
        if (element.likesCount == 0 || element.likes == null || element.likes.size() == 0) {
            return resultText;
        }
        
        if (element.likesCount < 3) {
            int nameCount = 0;
            if (isOwnerLike()) {
                if (element.likesCount == 1) {
                    resultText = getString(R.string.faced_like_message_like_you);
                    return resultText;
                }
                resultText += getString(R.string.faced_like_message_you);
                nameCount++;
            }
            
            Set<Long> userIdSet = element.likes.keySet();
            
            for (long likesUserId : userIdSet) {
                // The user's own entry is skipped because the you string already covers it.
                if(likesUserId == userId)
                    continue;
                if (resultText.length() > 0) {
                    resultText += getString(R.string.faced_like_message_and);
                }
                resultText +=element.likes.get(likesUserId);
                nameCount++;
                
                // Stops after two names, counting the you string, so a count of 2 with the user's
                // like lists the user and one other name.
                if (nameCount == 2) {
                    break;
                }
            }
            resultText += getString(R.string.faced_like_message_like_others);
        } else if (element.likesCount >= 3) {
            resultText = element.likesCount + getString(R.string.faced_like_message_people) + getString(R.string.faced_like_message_like_others);
        }
        return resultText;
    }
    
    /**
     * Redraws the comment area from element.commentList; when commentCount is 0 nothing is redrawn
     * at all. With loadFlg the loading row is added on top, the cached comments are drawn, and
     * loadComments starts. Its handler calls back with false, so the reload does not repeat.
     */
    private void setCommentDisplay(boolean loadFlg) {
        // Emptied first so bitmaps arriving later for rows from an earlier redraw no longer reach
        // those rows.
        imageViewMap.clear();
        if (element.commentCount != 0) {
            LinearLayout commentArea = (LinearLayout)findViewById(R.id.comment_area);
            commentArea.removeAllViews();
            //Preference値取得
            SoichaConfig config = new SoichaConfig();
            float fontsize = config.getFontSize(userId);
            int iconSize = config.getIconSize(userId);
            boolean newLineFlg = config.getDispNewLine(userId);
            if (loadFlg) commentArea.addView(getProgressView());
            if (element.commentList != null) {
                for (FacebookCommentElement commentElement : element.commentList) {
                    commentArea.addView(getCommentView(commentElement, fontsize, iconSize, newLineFlg));
                }
            }
            if (loadFlg) loadComments();
        }
    }
    
    /**
     * Inflates one comment row and registers its avatar under the commenter id. The message gets
     * the same font size and line-break rule as the main message.
     */
    private View getCommentView(FacebookCommentElement commentElement, float fontsize, int iconSize, boolean newLineFlg) {
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.facebook_comment_element, null);
        
        ImageView avater = (ImageView)v.findViewById(R.id.FBCElementUserIcon);
        TextView date = (TextView)v.findViewById(R.id.FBCElementDate);
        TextView userName = (TextView)v.findViewById(R.id.FBCElementName);
        TextView message = (TextView)v.findViewById(R.id.FBCElementMessage);
        // A second comment by the same user adds its avatar to that user's existing list, so one
        // bitmap later fills both.
        if (imageViewMap.containsKey(commentElement.comment_userid)) {
            ArrayList<ImageView> imageList = imageViewMap.get(commentElement.comment_userid);
            imageList.add(avater);
            imageViewMap.put(commentElement.comment_userid,imageList);
        } else {
            ArrayList<ImageView> imageList = new ArrayList<ImageView>();
            imageList.add(avater);
            imageViewMap.put(commentElement.comment_userid,imageList);
        }
        
        message.setTextSize(fontsize);
        if(SoichaUtil.isNotEmpty(commentElement.message)){
            if (newLineFlg) {
                message.setText(commentElement.message);
            } else {
                String newLineText = commentElement.message;
                newLineText = newLineText.replace("\r", "");
                newLineText = newLineText.replace("\n", " "); 
               
                message.setText(newLineText);
            }
            message.setVisibility(View.VISIBLE);
        } else {
            message.setText(null);
            message.setVisibility(View.GONE);
        }        
        // The icon side is Avatar's base size plus 15 pixels per step of the icon-size preference;
        // if the base were 48 and the preference 2, the icon would be 78 by 78.
        avater.setLayoutParams(new FrameLayout.LayoutParams(privateAvatarInstance.iconSize + iconSize * 15, privateAvatarInstance.iconSize + iconSize * 15));
        // The map entry made above is what notifyCommentImage uses to put the bitmap into this
        // avatar.
        privateAvatarInstance.setFacebookBitmap(commentElement.comment_userid, avater, this);
        
        date.setText(commentElement.created_time);
        userName.setText(commentElement.comment_user_name);
        
        return v;
    }
    
    /**
     * The comment header layout serves as the loading row shown while comments are fetched.
     */
    private View getProgressView() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list_element_comment_header, null);
        return v;
    }
    
    /**
     * Fetches all comments page by page on a worker thread, then redraws and updates open
     * notification timelines; without an account it closes the screen instead.
     */
    private void loadComments() {
        if (Soicha.self.account == null)
        {
            finish();
        }
        else
        {
            // コメント取得スレッド
            new Thread(new Runnable()
            {
                // Null selects the first request, made through the Facebook client; later pages
                // open the paging "next" URL directly.
                String getPagingNext = null;
                JSONObject commentsJSON;
                private int errorMessageId = 0;
                // 取得状態の通知
                private Handler handler = new Handler()
                    {
                        public void handleMessage(Message msg) {
                            if (!isFinishing())
                            {
                                if (errorMessageId != 0) {
                                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
                                    // On error the area is still redrawn without the loading row,
                                    // showing whatever list element holds.
                                    setCommentDisplay(false);
                                } else {
                                    if (element.commentList != null) {
                                        // The count is set to the fetched list size so later
                                        // comparisons in onCreate find them equal; 5 comments
                                        // fetched make commentCount 5.
                                        element.commentCount = element.commentList.size();
                                    }
                                    setCommentDisplay(false);
                                    // Updated so open notification timelines show the same comment
                                    // list.
                                    for (TimelineBase timeline : Soicha.self.timelines)
                                    {
                                        if (timeline instanceof FacebookNotificationImpl) {
                                            ((FacebookNotificationImpl)timeline).updateElement(element);
                                        }
                                    }
                                }
                            }
                        }
                    };

                public void run() {

                    try {
                        do {
                            if (getPagingNext != null)
                            {
                                commentsJSON = Util.parseJson(Util.openUrl(getPagingNext,"GET",null));
                            }
                            else
                            {
                                commentsJSON = Util.parseJson(Soicha.self.account.facebook.request(String.valueOf(element.objectid) + "/comments", new Bundle(), "GET"));
                            }

                            if (commentsJSON.has("data"))
                            {
                                ArrayList<FacebookCommentElement> feedCommentList = new ArrayList<FacebookCommentElement>();
                                JSONArray commentDataArray = commentsJSON.getJSONArray("data");
                                for (int i = 0; i < commentDataArray.length(); i++) {
                                    feedCommentList.add(new FacebookCommentElement((JSONObject)commentDataArray.get(i)));
                                }
                                // The first page replaces the cached list, and each later page is
                                // appended to it.
                                if (getPagingNext != null)
                                {
                                    element.commentList.addAll(feedCommentList);
                                }
                                else
                                {
                                    element.commentList = feedCommentList;
                                }
                            }

                            // Reset before checking paging, so a page without a "next" link ends
                            // the loop.
                            getPagingNext = null;
                            if (commentsJSON.has("paging"))
                            {
                                JSONObject pagingJSON = commentsJSON.getJSONObject("paging");
                                if (pagingJSON.has("next"))
                                {
                                    getPagingNext = pagingJSON.getString("next");
                                }
                            }

                        } while (getPagingNext != null);

                    } catch (JSONException e) {
                        // A failure on any page stops the loop and shows the comment error; pages
                        // read before it stay in element.commentList.
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_comment_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    } catch (FacebookError e) {
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_comment_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessageId = R.string.faced_get_comment_info_error_message;
                        handler.sendEmptyMessage(0);
                        return;
                    }

                    // スレッド処理を抜けたことを通知
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }

    }

    /**
     * Sets the bitmap on every avatar registered for the user, then drops the entry, so further
     * calls for that user do nothing until the next redraw registers views again.
     */
    public void notifyCommentImage(Long userId , Bitmap bitmap) {
        if (imageViewMap.containsKey(userId)) {
            ArrayList<ImageView> imageList = imageViewMap.get(userId);
            for (ImageView image : imageList) {
                image.setImageBitmap(bitmap);
            }
            imageViewMap.remove(userId);
        }
    }

    /**
     * Inflates without a parent and hands the root to setContentView(View), so every layout set by
     * id is recorded in m_contentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID,
                null);
        setContentView(mainView);
    }
    
    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        // The root must be a ViewGroup, or this cast throws ClassCastException.
        m_contentView = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        m_contentView = (ViewGroup) view;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Walks the recorded tree to release its drawables after the superclass teardown, then
        // drops the reference; System.gc only asks for a collection.
        SoichaUtil.nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
        System.gc();
    }
}
