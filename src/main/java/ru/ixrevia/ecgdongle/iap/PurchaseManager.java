/*
 * Singleton that runs in-app billing for paid analyses. Billing setup starts at construction, and
 * a successful setup triggers an inventory query. Each owned or newly finished purchase whose JSON
 * has researchId and requestId is marked paid locally and reported to the server. Every server
 * verdict leads to the purchase being consumed through a batched queue guarded by
 * pendingPurchases. A failed report goes to the optional retry policy, whose alarm later
 * re-queries and resends. paymentInProgress makes sure only a user-started payment shows a result
 * toast, and only once.
 */
package ru.ixrevia.ecgdongle.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.HandledException;
import ru.ixrevia.common.database.ResearchDatabase;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.ecgdongle.StateAccess;
import ru.ixrevia.ecgdongle.fcm.TokenStorage;
import ru.ixrevia.ecgdongle.iap.util.BillingUtils;
import ru.ixrevia.ecgdongle.iap.util.IabException;
import ru.ixrevia.ecgdongle.iap.util.IabResult;
import ru.ixrevia.ecgdongle.iap.util.Inventory;
import ru.ixrevia.ecgdongle.iap.util.Purchase;
import ru.ixrevia.ecgdongle.network.api.PaymentNotifyRequest;
import ru.ixrevia.ecgdongle.network.base.AsyncRequest;
import ru.ixrevia.ecgdongle.payment.PaymentStatus;
import ru.ixrevia.petnet.R;

public class PurchaseManager implements BillingUtils.SetupListener, BillingUtils.PurchaseListener,
		BillingUtils.InventoryListener, BillingUtils.ConsumeMultiListener {
	/**
	 * Volatile is needed for the double-checked locking in both factory methods.
	 */
	private static volatile PurchaseManager instance;
	private static final String PRODUCT_IDS[] = {"ecg_analyze_promo_15rub", "ecg_analyze_10mins",
			"ecg_analyze_10mins_discount_10", "repeat_analyze_10_mins"};
	private BillingUtils billingHelper;
	Context appContext;
	private WeakReference<Activity> activityRef;
	private WeakReference<BillingStatusListener> listenerRef;
	/**
	 * Stays null until the first successful inventory query, so purchase and consume callbacks
	 * before then leave it untouched.
	 */
	List<String> pendingTokens;
	final List<Purchase> pendingPurchases = new ArrayList<>();
	boolean paymentInProgress;
	/**
	 * Bound to the looper of the thread that builds the singleton. Server callbacks are posted to
	 * that looper.
	 */
	Handler handler = new Handler();
	/**
	 * Stays null when the instance is built by getInstance, and then failed reports are never
	 * rescheduled.
	 */
	PaymentRetryPolicy retryPolicy;
	private final PurchasesUpdatedBroadcastReceiver purchaseReceiver;

	private PurchaseManager(Context appContext) {
		this.appContext = appContext.getApplicationContext();
		setupBilling(appContext);
		purchaseReceiver = new PurchasesUpdatedBroadcastReceiver(appContext);

	}

	private PurchaseManager(Context appContext, PaymentRetryPolicy retryPolicy) {
		this.appContext = appContext.getApplicationContext();
		this.retryPolicy = retryPolicy;
		purchaseReceiver = new PurchasesUpdatedBroadcastReceiver(appContext);
		setupBilling(appContext);
	}

	private void onSendFailed(AsyncRequest request, Exception e) {
		Log.d("donglePay", "error sending research payed notification to server");
		// Only a PaymentNotifyRequest carries the purchase that the policy needs in order to
		// retry.
		if (retryPolicy != null && request instanceof PaymentNotifyRequest) {
			retryPolicy.schedule(((PaymentNotifyRequest) request).purchase);
		}
		if (paymentInProgress) {
			Toast.makeText(appContext, "Ошибка проверки оплаты", Toast.LENGTH_SHORT).show();
			paymentInProgress = false;
		}
	}

	/**
	 * Whichever factory method runs first decides whether a retry policy exists, because later
	 * calls never replace the instance. Each call with an Activity becomes the activity used by
	 * setListener.
	 */
	public static PurchaseManager getInstance(Context appContext) {
		if (instance == null) {
			synchronized (PurchaseManager.class) {
				if (instance == null) {
					instance = new PurchaseManager(appContext);
				}
			}
		}
		if (appContext instanceof Activity)
			instance.activityRef = new WeakReference<Activity>((Activity) appContext);
		if (appContext != null && instance.appContext != appContext.getApplicationContext()) {
			instance.appContext = appContext.getApplicationContext();
		}
		return instance;
	}

	/**
	 * The retryPolicy argument takes effect only if this call creates the instance.
	 */
	public static PurchaseManager getInstanceWithRetryPolicy(Context appContext,
	                                                         PaymentRetryPolicy retryPolicy) {
		if (instance == null) {
			synchronized (PurchaseManager.class) {
				if (instance == null) {
					instance = new PurchaseManager(appContext, retryPolicy);
				}
			}
		}
		if (appContext instanceof Activity)
			instance.activityRef = new WeakReference<Activity>((Activity) appContext);
		if (appContext != null && instance.appContext != appContext.getApplicationContext()) {
			instance.appContext = appContext.getApplicationContext();
		}
		return instance;
	}

	/**
	 * Malformed JSON counts as not a research purchase, so such purchases are neither reported nor
	 * consumed by this class.
	 */
	private boolean isResearchPurchase(Purchase purchase) {
		try {
			JSONObject json = new JSONObject(purchase.getOriginalJson());
			if (json.has("researchId") && json.has("requestId"))
				return true;
		} catch (JSONException e) {
			return false;
		}
		return false;
	}

	/**
	 * Every status ends in queueConsume(s.receipt), so the purchase is consumed whatever the
	 * server says. A Paid result with no local record is still consumed, and it is also reported
	 * as a handled exception.
	 */
	private void handleCheckResult(AsyncRequest request, PaymentStatus s) {
		switch (s.status) {
		case Paid:
			Payment payment = ResearchDatabase.loadFileByName(appContext, s.paymentId);
			if (payment != null) {
				payment.setStatus(Payment.PaymentStatus.CloudConfirmedPayedGPlay);
				queueConsume(s.receipt);
				if (paymentInProgress) {
					Toast.makeText(appContext, R.string.gotPayment, Toast.LENGTH_SHORT).show();
					paymentInProgress = false;
				}
			} else {
				queueConsume(s.receipt);
				CrashReporter.report(new HandledException("Consuming research with no research in DB"));
			}
			break;
		case Unpaid:
			if (paymentInProgress) {
				Toast.makeText(appContext, R.string.gotPayment, Toast.LENGTH_SHORT).show();
				paymentInProgress = false;
			}
			queueConsume(s.receipt);
			break;
		case Unknown:
			if (paymentInProgress) {
				Toast.makeText(appContext, R.string.gotPayment, Toast.LENGTH_SHORT).show();
				paymentInProgress = false;
			}
			queueConsume(s.receipt);
			break;
		}

	}

	@Override public void onPurchaseFinished(IabResult result, Purchase info) {
		if (result.isSuccess()) {
			Log.d("donglePay", "purchase finished");
			if (pendingTokens != null)
				pendingTokens.add(info.getPurchaseToken());
			if (isResearchPurchase(info)) {
				sendResearchPayment(info);
			}
		} else {
			Log.d("donglePay", "purchase not finished");
		}
	}

	/**
	 * The results and purchases lists are matched by index. Only successfully consumed tokens
	 * leave pendingTokens.
	 */
	@Override public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		Log.d("donglePay", "multi consume done");
		for (int i = 0; i < results.size(); i++) {
			IabResult result = results.get(i);
			Purchase purchase = purchases.get(i);
			if (result.isSuccess()) {
				if (pendingTokens != null)
					pendingTokens.remove(purchase.getPurchaseToken());
			}
		}
	}

	@Override public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result != null && result.isSuccess() && inventory != null) {
			pendingTokens = inventory.getAllOwnedSkus();
			// Each query resends every unconsumed research purchase, which is how scheduled
			// retries recover earlier failures.
			resendOwnedPurchases(inventory);
		}
	}

	@Override public void onSetupFinished(IabResult result) {
		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			Log.d("donglePay", "Problem setting up In-app Billing: " + result);
		} else {
			queryOwnedPurchases();
		}
		// The listener hears the helper's setup state whether setup succeeded or not.
		if (listenerRef != null) {
			BillingStatusListener l = listenerRef.get();
			if (l != null)
				l.onBillingStatus(billingHelper.getSetupState());
		}
	}

	public interface BillingStatusListener {
		void onBillingStatus(BillingUtils.SetupState state);
	}

	public boolean isBillingReady() {
		return billingHelper.getSetupState() == BillingUtils.SetupState.Initialised;
	}

	public void refreshBilling() {
		// Resets the backoff so that the next failure waits one minute again. The method runs on
		// every onResume.
		if (retryPolicy instanceof AlarmRetryPolicy)
			((AlarmRetryPolicy) retryPolicy).reset();
		if (isBillingReady()) {
			queryOwnedPurchases();
		}
	}

	public void consumePurchase(final String sku) {
		Log.d("donglePay", "consuming purchase");
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				try {
					// A blocking inventory query, which is why it runs on a pool thread.
					Inventory inv = billingHelper.queryInventory(false, null, null);
					Purchase p = inv.getPurchase(sku);
					return p;
				} catch (IabException e) {
					e.printStackTrace();
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// A SKU that is not owned yields null, which fails the instanceof check, so
				// nothing is queued.
				if (!(result instanceof Exception) && result instanceof Purchase) {
					Purchase p = (Purchase) result;
					queueConsume(p);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A null argument only flushes the queue. While the helper is busy, purchases wait here until
	 * a later call finds it idle.
	 */
	void queueConsume(Purchase p) {
		Log.d("donglePay", "consuming purchase");
		synchronized (pendingPurchases) {
			if (p != null)
				pendingPurchases.add(p);
			if (billingHelper.isAsyncInProgress() == false && pendingPurchases.size() > 0) {
				// The batch is copied and the queue cleared under the lock, so purchases that
				// arrive during the consume go into the next batch.
				List<Purchase> toConsume = new ArrayList<>(pendingPurchases);
				pendingPurchases.clear();
				billingHelper.consumeAsync(toConsume, this);
			}
		}
	}

	void resendOwnedPurchases(Inventory inv) {
		List<String> skus = inv.getAllOwnedSkus();
		for (int i = 0; i < skus.size(); i++) {
			Purchase p = inv.getPurchase(skus.get(i));
			if (isResearchPurchase(p)) {
				sendResearchPayment(p);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void onResume() {
		refreshBilling();
	}

	public void pause() {
	}

	public void stop() {
	}

	public void setupBilling(Context app) {

		Log.d("donglePay", "Creating IAB helper.");
		// Each call replaces the previous helper, so setup state and in-progress flags start over.
		billingHelper = new BillingUtils(app, StateAccess.getState());

		billingHelper.enableDebugLogging(false);
		try {
			billingHelper.startSetup(this);
		} catch (NullPointerException e) {
			Log.e(PurchaseManager.class.getSimpleName(), e.getMessage(), e);
		}

	}

	/**
	 * Returns false without starting anything while another billing operation runs. The flag is
	 * set before the flow starts so that the server result shows a toast.
	 */
	public boolean payForResearch(final int fileId, Activity act) {
		if (billingHelper.isAsyncInProgress())
			return false;
		Log.d("donglePay", "paying for research");
		paymentInProgress = true;
		Payment payment = ResearchDatabase.loadFile(act, fileId);
		String pay = payment.getInAppPurchase();
		JSONObject payload = new JSONObject();
		try {
			payload.put("researchId", payment.getRetries());
			payload.put("requestId", payment.getRequestId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Request code 1003 comes back through onActivityResult, which must be forwarded here for
		// onPurchaseFinished to fire.
		return billingHelper.launchPurchaseFlow(act, pay, 1003, this, payload.toString());
	}

	/**
	 * Does nothing unless setup is done and the helper is idle, so a trigger that arrives during
	 * another operation is dropped.
	 */
	public void queryOwnedPurchases() {
		if (billingHelper.getSetupState() == BillingUtils.SetupState.Initialised
				&& billingHelper.isAsyncInProgress() == false) {
			billingHelper.queryInventoryAsync(true, Arrays.asList(PRODUCT_IDS), this);
		}
	}

	/**
	 * The listener is stored only when a live Activity was passed to a factory method. Setup then
	 * reruns on that Activity, and the listener is told the outcome through onSetupFinished.
	 */
	public void setListener(BillingStatusListener l) {
		if (activityRef != null) {
			Activity a = activityRef.get();
			if (a != null) {
				listenerRef = new WeakReference<BillingStatusListener>(l);
				setupBilling(a);
			}
		}
	}

	void sendResearchPayment(Purchase p) {
		Log.d("donglePay", "sending research payment to cardio cloud");
		int fileId = 0;
		String requestId = null;
		try {
			JSONObject json = new JSONObject(p.getOriginalJson());
			// If parsing fails, fileId stays 0 and requestId stays null, and the request is still
			// sent.
			fileId = json.getInt("researchId");
			requestId = json.getString("requestId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Payment payment = ResearchDatabase.loadFile(appContext, fileId);
		// The local record is marked paid and saved before the server confirms.
		if (payment != null) {
			payment.setStatus(Payment.PaymentStatus.PayedGplay);
			ResearchDatabase.saveFile(appContext, payment);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		TokenStorage tokenStorage = new TokenStorage(appContext);
		String clientId = prefs.getString("ecg_pr_clientId", null);
		String pushToken = tokenStorage.getToken();
		PaymentNotifyRequest r = new PaymentNotifyRequest(requestId, clientId, pushToken, p);
		r.setSuccessListener(
				(request, result) -> handleCheckResult(request, result))
				.setErrorListener((request, result) -> onSendFailed(request, result))
				.setHandler(handler).start();
	}
}
