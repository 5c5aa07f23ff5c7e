/*
 * A plain holder for one ACCOUNT row, filled by AccountDao from a cursor and turned into write
 * values; toString prints every field.
 */
package jp.co.welrofen.android.soicha.db;

public class AccountEntity {

    public int accountid;
    public String screen_name;
    /**
     * Boxed, so null can mark an entity that no row filled.
     */
    public Long user_id;
    public int disp_no;
    public String access_token;
    public String access_secret;

    @Override
    public String toString() {
        return "AccountEntity { "
                + "accountid:" + accountid
                + " screen_name:" + screen_name
                + " user_id:" + user_id
                + " disp_no:" + disp_no
                + " oauth_token:" + access_token
                + " oauth_secret:" + access_secret
                + " }";
    }
}
