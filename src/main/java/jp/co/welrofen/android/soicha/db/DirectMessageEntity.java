/*
 * Plain data holder for one direct message row, filled by DirectMessageDao from a cursor and
 * turned into column values on write. The ids are boxed Long values, so an entity read from an
 * empty cursor keeps id null, which the DAO's batch insert treats as "no such row". The primitive
 * int and boolean fields default to 0 and false instead. created_at must be set before the entity
 * is written.
 */
package jp.co.welrofen.android.soicha.db;

import java.net.URL;
import java.util.Date;

/**
 * ダイレクトメッセージ
 */

public class DirectMessageEntity {
    /**
     * DBのレコードが一意であるための自動採番された値
     */
    public Long directmessageid;

    /**
     * 実際のダイレクトメッセージのID
     */
    public Long id;

    /**
     * 送信者のUserオブジェクトのID
     */
    public Long sender_id;

    /**
     * ダイレクトメッセージの内容
     */
    public String text;

    /**
     * 受信者のUserオブジェクトのID
     */
    public Long recipient_id;

    /**
     * ダイレクトメッセージの送信時間
     */
    public Date created_at;

    /**
     * 送信者のスクリーンネーム
     */
    public String sender_screen_name;

    /**
     * 受信者のスクリーンネーム
     */
    public String recipient_screen_name;

    /**
     * アカウントのID
     */
    public int account_id;

    /**
     * true:送信者が自分のDM、false:受信者が自分のDM
     */
    public boolean send_flg;

    /**
     * Stored as 1 or 0. The DAO's read-mark update sets it to 1, and the timeline shows the stored
     * integer.
     */
    public boolean readmark;

    /**
     * 送信者のスクリーンネーム
     */
    public String screenName;

    /**
     * 送信者のユーザーネーム
     */
    public String name;

    /**
     * 送信者のユーザステータス，上記IDのユーザがプロテクトされているか
     */
    public boolean isProtected;

    /**
     * 送信者のプロフィール画像のURL
     */
    public URL profile_image_url;

    /**
     * debug用toString()メソッドです。
     */
    public String toString() {
        String retString =
            "DirectMessageEntity"
                + " { directmessageid:" + directmessageid + " id:" + id + " sender_id:" + sender_id + " text:" + text
                + " recipient_id:" + recipient_id + " created_at:" + created_at + " sender_screen_name:"
                + sender_screen_name + " recipient_screen_name:" + recipient_screen_name + " account_id:"
                + account_id + " send_flg:" + send_flg + " readmark:" + readmark + " screenName:" + screenName
                + " name:" + name + " isProtected:" + isProtected + " profile_image_url:" + profile_image_url + " }";
        return retString;
    }
}
