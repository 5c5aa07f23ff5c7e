/*
 * Names the direct message table and its columns for DirectMessageDao's queries and ContentValues
 * keys. The DAO also spells these names out literally in its create statement, its COLUMNS array,
 * its unique index and its duplicate-check query, so any renamed constant needs those changed to
 * match. The isProtected field is stored in the column named "protected".
 */
package jp.co.welrofen.android.soicha.db;

/**
 * Used only as a holder of constants: the fields of an interface are implicitly public, static and
 * final.
 */
public interface DirectMessageScheme {
    /**
     * テーブルの名前です。
     */
    String TABLE_NAME = "DIRECTMESSAGE_V3";

    /**
     * DirectMessageEntity.directmessageidが表現されるカラムの名前です。
     */
    String DIRECTMESSAGEID = "directmessageid";
    /**
     * DirectMessageEntity.idが表現されるカラムの名前です。
     */
    String ID = "id";
    /**
     * DirectMessageEntity.sender_idが表現されるカラムの名前です。
     */
    String SENDER_ID = "sender_id";
    /**
     * DirectMessageEntity.textが表現されるカラムの名前です。
     */
    String TEXT = "text";
    /**
     * DirectMessageEntity.recipient_idが表現されるカラムの名前です。
     */
    String RECIPIENT_ID = "recipient_id";
    /**
     * DirectMessageEntity.created_atが表現されるカラムの名前です。
     */
    String CREATED_AT = "created_at";
    /**
     * DirectMessageEntity.sender_screen_nameが表現されるカラムの名前です。
     */
    String SENDER_SCREEN_NAME = "sender_screen_name";
    /**
     * DirectMessageEntity.recipient_screen_nameが表現されるカラムの名前です。
     */
    String RECIPIENT_SCREEN_NAME = "recipient_screen_name";
    /**
     * DirectMessageEntity.account_idが表現されるカラムの名前です。
     */
    String ACCOUNT_ID = "account_id";
    /**
     * DirectMessageEntity.send_flgが表現されるカラムの名前です。
     */
    String SEND_FLG = "send_flg";
    /**
     * DirectMessageEntity.readmarkが表現されるカラムの名前です。
     */
    String READMARK = "readmark";
    /**
     * DirectMessageEntity.screenNameが表現されるカラムの名前です。
     */
    String SCREEN_NAME = "screen_name";
    /**
     * DirectMessageEntity.nameが表現されるカラムの名前です。
     */
    String NAME = "name";
    /**
     * DirectMessageEntity.isProtectedが表現されるカラムの名前です。
     */
    String IS_PROTECTED = "protected";
    /**
     * DirectMessageEntity.profile_image_urlが表現されるカラムの名前です。
     */
    String PROFILE_IMAGE_URL = "profile_image_url";

}
