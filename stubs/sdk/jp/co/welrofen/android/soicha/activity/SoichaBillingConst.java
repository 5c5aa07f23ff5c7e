/*
 * Stand-in for the in-app billing constants (not the real Market billing; billing is not rebuilt).
 * Only the two enums that TimeLineActivity's purchase observer names.
 */
package jp.co.welrofen.android.soicha.activity;

public class SoichaBillingConst {

	/** 購入状態 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** 課金サービスの応答 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
