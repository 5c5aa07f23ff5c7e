/*
 * Stand-in for the in-app billing purchase observer (not the real Market billing; billing is not
 * rebuilt). It declares the callbacks TimeLineActivity overrides; the stand-in billing service
 * never reports a purchase, so no callback marks the user as paid.
 */
package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.os.Handler;

public abstract class SoichaBillingPurchaseObserver {

	public SoichaBillingPurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(SoichaBillingConst.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(SoichaBillingService.RequestPurchase request,
			SoichaBillingConst.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(SoichaBillingService.RestoreTransactions request,
			SoichaBillingConst.ResponseCode responseCode);
}
