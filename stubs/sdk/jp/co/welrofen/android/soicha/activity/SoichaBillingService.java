/*
 * Stand-in for the in-app billing service (not the real Market billing; billing is not rebuilt).
 * It has only the members TimeLineActivity uses and always answers unpaid: it restores no
 * purchase, and nothing here can mark the user as paid.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SoichaBillingService extends Service {

	/** 購入リクエスト（スタンドインでは送られない） */
	public static class RequestPurchase {
	}

	/** 購入復元リクエスト（スタンドインでは送られない） */
	public static class RestoreTransactions {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 購入の復元。課金サービスが無いため常にfalse（未購入）
	 */
	public boolean restoreTransactions() {
		return false;
	}
}
