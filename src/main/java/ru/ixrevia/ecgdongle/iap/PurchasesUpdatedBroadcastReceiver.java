/*
 * Listens for the Play Store purchases-updated action, which is passed to the superclass. Each
 * matching broadcast makes the manager query owned purchases again.
 */
package ru.ixrevia.ecgdongle.iap;

import android.content.Context;
import android.content.Intent;

import ru.ixrevia.transport.manager.SelfDirectedBroadcastReceiver;

public class PurchasesUpdatedBroadcastReceiver extends SelfDirectedBroadcastReceiver {
	public PurchasesUpdatedBroadcastReceiver(Context app) {
		super(app, "com.android.vending.billing.PURCHASES_UPDATED");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Compares the action with the first entry of the inherited actions array.
		if (actions[0].equals(action))
			PurchaseManager.getInstance(context).queryOwnedPurchases();
	}
}
