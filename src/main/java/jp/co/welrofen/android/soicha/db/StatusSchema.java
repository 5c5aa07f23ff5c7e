/*
 * Holds the table name and column names that StatusDao uses in its DDL, queries and ContentValues
 * keys, so each name is written once.
 */
package jp.co.welrofen.android.soicha.db;

public interface StatusSchema {
    
    /**
     * Must match the literal STATUS_V3 in StatusDao's DDL, upgrade and raw SQL, so renaming the
     * table means changing both.
     */
    public static final String TABLE_NAME = "STATUS_V3";
    
    /**
     * The integer primary key; ID together with account_id forms the separate unique index.
     */
    public static final String STATUS_ID = "statusid"; 
    public static final String CREATED_AT = "created_at";
    public static final String ID = "ID";
    public static final String TEXT = "TEXT";
    public static final String SOURCE = "source";
    public static final String TRUNCATED = "truncated";
    public static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
    public static final String IN_REPLY_TO_USER_ID = "in_reply_to_user_id";
    public static final String FAVORITED = "favorited";
    public static final String IN_REPLY_TO_SCREEN_NAME = "in_reply_to_screen_name";
    public static final String ACCOUNT_ID = "account_id";
    public static final String USER_ID = "user_id";
    public static final String READMARK = "readmark";
    public static final String RETWEET_ID = "retweet_id";
    public static final String RETWEET_USER_ID = "retweet_user_id";
    public static final String RETWEET_SCREEN_NAME = "retweet_screen_name";
    public static final String RETWEET_NAME = "retweet_name";
    public static final String RETWEET_PROFILE_IMAGE_URL = "retweet_profile_image_url";
    public static final String LATITUDE = "latitude";
    public static final String LONGTITUDE = "longtitude";
    public static final String ENTITIES = "entites";
    public static final String ORG_TEXT = "org_text";
    public static final String SCREEN_NAME = "screen_name";
    public static final String NAME = "name";
    public static final String IS_PROTECTED = "protected";
    public static final String PROFILE_IMAGE_URL = "profile_image_url";
    
}
