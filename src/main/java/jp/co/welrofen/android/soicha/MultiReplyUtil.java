/*
 * Manages multi-reply mode. Entering it stores a draft tweet's message, base status, photos and
 * reply text from an intent and shows an editing panel; leaving it clears them and hides the
 * panel, and in both cases every timeline is switched to the same mode. While the mode is on, user
 * mentions and tweet URLs are appended to the panel's text. The cancel and exec intents both
 * rebuild the post screen's extras from the stored draft and differ only in which message they
 * send.
 */
package jp.co.welrofen.android.soicha;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.welrofen.android.soicha.activity.PostTweetActivity;
import jp.co.welrofen.android.util.PhotoUploadContainer;

import twitter4j.StatusUpdate;

public class MultiReplyUtil {
    // マルチリプライモードでツイート編集画面にデータを渡す際に使用するキー
    public static final String MULTI_REPLY_MODE_MESSAGE_KEY = "multi_reply_mode_message_key";
    public static final String MULTI_REPLY_MODE_FLG_KEY = "multi_reply_mode_flg_key";
    public static final String MULTI_REPLY_MODE_TWEETINFO_KEY = "multi_reply_mode_tweetinfo_key";
    public static final String MULTI_REPLY_MODE_PHOTOINFO_KEY = "multi_reply_mode_photoinfo_key";
    public static final String MULTI_REPLY_MODE_IN_REPLY_TO_TEXT_KEY = "multi_reply_mode_in_reply_to_text_key"; // 返信文
    
    public static boolean multiReplyEnableFlg = true; // マルチリプライフラグ
    /**
     * Assigned only by changeMultiReplyMode; true while the panel is shown.
     */
    public boolean multiReplyExecFlg = false; // マルチリプライフラグ
    private View multiReplyLayoutView = null; // マルチリプライ画面レイアウトviewクラス
    private TextView multiReplyTextView = null; // マルチリプライ時編集用
    private String tempMultiReplyMessage = null; // マルチリプライ時メッセージ保持
    private String tempMultiReplyInReplyToText = null; // マルチリプライ時返信文保持
    private StatusUpdate tempMultiReplyTweetInfo = null; // マルチリプライ時ベースツイート保持
    private ArrayList<PhotoUploadContainer> tempMultiReplyPhotoInfoList = null; // マルチリプライ時画像ファイル情報保持
    
    public MultiReplyUtil(View multiReplyLayoutView, TextView multiReplyTextView) {
        this.multiReplyLayoutView = multiReplyLayoutView;
        this.multiReplyTextView = multiReplyTextView;
    }
    
    /** マルチリプライモード変更時の処理 */
    public void changeMultiReplyMode(boolean multiReplyExecFlg, Intent data){
        this.multiReplyExecFlg = multiReplyExecFlg;
        SoichaConfig config = new SoichaConfig();
        if (this.multiReplyExecFlg == true) { // 遷移時にデータを保持しマルチリプライモードの画面を表示する
            // On entry, data must be non-null and carry extras; the casts rely on the sender
            // storing a StatusUpdate and an ArrayList of PhotoUploadContainer under these keys.
            Bundle bundle = data.getExtras();
            tempMultiReplyMessage = bundle.getString(MULTI_REPLY_MODE_MESSAGE_KEY);
            tempMultiReplyTweetInfo = (StatusUpdate)bundle.getSerializable(MULTI_REPLY_MODE_TWEETINFO_KEY);
            tempMultiReplyPhotoInfoList = (ArrayList<PhotoUploadContainer>)bundle.getSerializable(MULTI_REPLY_MODE_PHOTOINFO_KEY);
            tempMultiReplyInReplyToText = bundle.getString(MULTI_REPLY_MODE_IN_REPLY_TO_TEXT_KEY);
            multiReplyLayoutView.setVisibility(View.VISIBLE);
            // Uses the edit font size configured for the current account's user id.
            multiReplyTextView.setTextSize(config.getEditFontSize(Soicha.self.account.userid));
            // The panel starts from the stored draft message, so later additions are appended
            // after it.
            multiReplyTextView.setText(tempMultiReplyMessage);
        } else { // 遷移時にデータを消去しマルチリプライモードの画面を非表示にする
            multiReplyLayoutView.setVisibility(View.GONE);
            tempMultiReplyMessage = null;
            tempMultiReplyTweetInfo = null;
            tempMultiReplyPhotoInfoList = null;
            tempMultiReplyInReplyToText = null;
        }
        // This runs in both branches, so every timeline's mode always follows the new flag value.
        Iterator<TimelineBase> it = Soicha.self.timelines.iterator();
        while (it.hasNext()) {
            TimelineBase timeline = it.next();
            timeline.changeMultiReplyMode(this.multiReplyExecFlg); // 全てのタイムラインのマルチリプライモードを切り替える
        }
    }
    
    /** マルチリプライ取消時の画面遷移用Intent取得 */
    public Intent getCancelIntent(Context context) {
        // Restores the draft exactly as it was before entering the mode, dropping whatever was
        // added in the panel, and puts the cursor at its end. Call this only after entering the
        // mode, since the stored message is dereferenced for its length.
        Intent intent = new Intent(context, PostTweetActivity.class);
        intent.putExtra("tweet", tempMultiReplyTweetInfo);
        intent.putExtra("tweet_message_key", tempMultiReplyMessage);
        intent.putExtra("tweet_selection_key", tempMultiReplyMessage.length());
        intent.putExtra("tweet_photoinfo_key", tempMultiReplyPhotoInfoList);
        intent.putExtra("in_reply_to_text_key", tempMultiReplyInReplyToText);
        return intent;
    }
    
    /** マルチリプライ画面遷移用Intent取得 */
    public Intent getExecIntent(Context context) {
        // Sends the edited panel text instead of the stored draft; for example, draft "hi" plus an
        // added mention of "a" gives "hi@a " with the selection at 5.
        String multiReplyMessage = multiReplyTextView.getText().toString();
        Intent intent = new Intent(context, PostTweetActivity.class);
        intent.putExtra("tweet", tempMultiReplyTweetInfo);
        intent.putExtra("tweet_message_key", multiReplyMessage);
        intent.putExtra("tweet_selection_key", multiReplyMessage.length());
        intent.putExtra("tweet_photoinfo_key", tempMultiReplyPhotoInfoList);
        intent.putExtra("in_reply_to_text_key", tempMultiReplyInReplyToText);
        return intent;
    }
    
    /** ユーザ名追加 */
    public void multiReplyAddUser(String userName) {
        // The trailing space keeps the next mention separate; for example, "bob" appends "@bob ".
        multiReplyTextView.append("@" + userName + " ");
    }
    /** ツイートURL追加 */
    public void multiReplyAddTweet(String userName, long id) {
        // Builds a status URL from the user name and numeric id, with a leading space so it does
        // not run into the existing text.
        multiReplyTextView.append(" http://twitter.com/" + userName + "/statuses/" + id);
    }
}
