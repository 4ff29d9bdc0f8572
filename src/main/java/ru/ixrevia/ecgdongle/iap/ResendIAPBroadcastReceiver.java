/*
 * Target of the retry alarm. Each broadcast makes the manager query owned purchases, which resends
 * unconsumed ones.
 */
package ru.ixrevia.ecgdongle.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResendIAPBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PurchaseManager.getInstance(context).queryOwnedPurchases();
	}

}
