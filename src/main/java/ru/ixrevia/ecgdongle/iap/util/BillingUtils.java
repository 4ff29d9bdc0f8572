/*
 * Wraps the store's remote billing service so the app can set up billing, buy in-app items, list
 * owned items with their listings, and consume purchases. Each outcome is an IabResult whose code
 * comes either from the service or from this helper's own negative range. startSetup must run
 * first: every other call goes through readyService, which yields the bound service only once
 * setupState is Initialised. launchPurchaseFlow, queryInventoryAsync and consumeAsync share one
 * async slot guarded by asyncLock, and each frees it when it finishes. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult later picks
 * them up.
 */
package ru.ixrevia.ecgdongle.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper on the store's billing service (API v3, bound through its AIDL
 * interface). Setup binds the service and checks that it supports in-app items; purchases are
 * launched through the store's buy intent and come back in handleActivityResult; owned items are
 * read page by page. Every purchase is checked against the app's RSA public key (SHA1withRSA over
 * the purchase JSON): a purchase whose signature does not verify is never reported as made or
 * owned. Asynchronous operations run one at a time on a worker thread and report on the main
 * thread.
 */
public class BillingUtils {

    /**
     * Moves only forward: startSetup goes from NotStarted to Initialising, then to Initialised or
     * Failed, and nothing resets it, so one instance can be set up only once.
     */
    public enum SetupState {
        NotStarted,
        Initialising,
        Initialised,
        Failed
    }

    /**
     * Called from startSetup itself when no service binds, otherwise from onServiceConnected once
     * the support check has answered.
     */
    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * The result is a success only with a verified, parsed purchase; info is null in every other
     * case.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inventory is null whenever result carries a failure, including a refusal because another
     * operation holds the async slot.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * results holds one entry per purchase, at the same index as the purchase it belongs to.
     */
    public interface ConsumeMultiListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Codes 0 to 8 index STORE_RESPONSES in getResponseDesc, so their values and that array's
     * order must stay aligned.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Results of this helper itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_NOT_READY = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1011;

    /**
     * Indexed directly by a store response code; for example, code 7 gives "7:Item Already Owned"
     * through getResponseDesc.
     */
    private static final String[] STORE_RESPONSES = {
            "OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable",
            "Developer Error", "Error", "Item Already Owned", "Item not owned"
    };
    /**
     * Entries already carry their code prefix and are indexed by -1001 minus the code, so -1001
     * maps to index 0 and -1011 to index 10. A new entry therefore needs a matching constant one
     * below IABHELPER_ASYNC_IN_PROGRESS and a widened range check in getResponseDesc.
     */
    private static final String[] HELPER_RESPONSES = {
            "-1001:Remote exception during initialization", "-1002:Bad response received",
            "-1003:Purchase signature verification failed", "-1004:Send intent failed",
            "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token",
            "-1008:Unknown error", "-1009:Billing not set up", "-1010:Invalid consumption attempt",
            "-1011:Another operation is in progress"
    };

    /**
     * Item type strings sent to the service and stored on each Purchase; consume accepts only the
     * in-app type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * API_VERSION is passed to every service call; SKU_DETAILS_BATCH caps how many item ids go
     * into one getSkuDetails request.
     */
    private static final int API_VERSION = 3;
    private static final int SKU_DETAILS_BATCH = 20;
    /**
     * The action and the explicit package together resolve the bind only to a billing service
     * inside the store's package.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Keys of the service's request and reply bundles; they must match the names the service uses,
     * or every reply reads as missing.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private static final String TAG = "BillingUtils";

    /**
     * Only the application context is kept, so the bound connection does not hold on to an
     * Activity.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Posts the results of worker-thread operations back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging;
    /**
     * volatile because onServiceConnected, the worker threads and the caller's thread all read or
     * write these without a lock.
     */
    private volatile SetupState setupState = SetupState.NotStarted;
    private volatile IInAppBillingService service;
    /**
     * The connection handed to bindService in startSetup.
     */
    private ServiceConnection serviceConnection;

    /**
     * asyncLock guards asyncOperation, which holds the name of the running async operation, or
     * null when none runs.
     */
    private final Object asyncLock = new Object();
    private String asyncOperation;

    /**
     * Set by launchPurchaseFlow only once the buy screen has started, and read by
     * handleActivityResult; a non-null purchaseListener marks a purchase in flight.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    /**
     * @param base64PublicKey the app's RSA public key (X.509, base64) that signs its purchases
     */
    public BillingUtils(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public SetupState getSetupState() {
        return setupState;
    }

    /**
     * Binds the store's billing service. The listener hears the outcome: at once when no billing
     * service is installed, else once the service has answered whether it supports in-app items.
     */
    public void startSetup(final SetupListener listener) {
        // A second call throws, even after a failed setup, because the state never returns to
        // NotStarted.
        if (setupState != SetupState.NotStarted) {
            throw new IllegalStateException("Billing helper is already set up.");
        }
        setupState = SetupState.Initialising;
        logDebug("Starting in-app billing setup.");
        // These callbacks arrive later on the main thread; until onServiceConnected runs,
        // readyService returns null because the state is still Initialising.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Asks whether this package may use in-app items at API version 3; any code
                    // other than 0 ends setup as Failed, with that code kept in the result.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // The state is set before the listener runs, so on success the listener can
                // already call launchPurchaseFlow or queryInventory.
                setupState = result.isSuccess() ? SetupState.Initialised : SetupState.Failed;
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Dropping the binder makes readyService return null while setupState stays
                // Initialised, so later calls fail with IABHELPER_NOT_READY.
                service = null;
            }
        };

        // The service is bound only when the intent resolves to at least one service. If it does
        // not, or bindService returns false, the listener hears BILLING_UNAVAILABLE synchronously,
        // before startSetup returns.
        final Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        boolean bound = false;
        if (services != null && !services.isEmpty()) {
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!bound) {
            setupState = SetupState.Failed;
            if (listener != null) {
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    public boolean isAsyncInProgress() {
        synchronized (asyncLock) {
            return asyncOperation != null;
        }
    }

    /**
     * Claims the single async slot, or returns false and leaves the running operation in place.
     * Each true return must be paired with exactly one flagEndAsync, or every later async call is
     * refused.
     */
    private boolean flagStartAsync(String operation) {
        synchronized (asyncLock) {
            if (asyncOperation != null) {
                Log.w(TAG, "Can't start " + operation + " because " + asyncOperation + " is in progress.");
                return false;
            }
            asyncOperation = operation;
            logDebug("Starting async operation: " + operation);
            return true;
        }
    }

    /**
     * Frees the slot unconditionally, whichever operation holds it.
     */
    private void flagEndAsync() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperation);
            asyncOperation = null;
        }
    }

    /** The service to talk to, or null when setup has not succeeded or the service went away. */
    private IInAppBillingService readyService() {
        return setupState == SetupState.Initialised ? service : null;
    }

    /**
     * Asks the store for the buy screen of an in-app item and starts it for a result with
     * requestCode; the answer arrives in handleActivityResult. Returns true if the screen was
     * started; otherwise the listener already heard the failure.
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
                                      String extraData) {
        // The readiness check comes before the slot is claimed, so a not-ready call leaves nothing
        // to release.
        final IInAppBillingService billing = readyService();
        if (billing == null) {
            notifyPurchase(listener, new IabResult(IABHELPER_NOT_READY, "Billing is not set up."), null);
            return false;
        }
        if (!flagStartAsync("launchPurchaseFlow")) {
            // The message is null here; only the code tells the listener why the purchase was
            // refused.
            notifyPurchase(listener, new IabResult(IABHELPER_ASYNC_IN_PROGRESS, null), null);
            return false;
        }
        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            final Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            final int response = getResponseCodeFromBundle(buyIntentBundle);
            // The buy intent is read only when the reply code is 0. An OK reply without an intent
            // becomes IABHELPER_BAD_RESPONSE, while a failing code passes through unchanged, for
            // example 7 when the item is already owned.
            final PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            if (pendingIntent != null) {
                // Request code and listener are stored before the screen starts so
                // handleActivityResult can match the reply; the async slot stays held until then.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                        0, 0, 0);
                return true;
            }
            failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path reaches here, clearing the pending listener and freeing the slot
        // before notifying, so the listener can start a new operation at once.
        purchaseListener = null;
        flagEndAsync();
        notifyPurchase(listener, failure, null);
        return false;
    }

    /**
     * Takes the result of the buy screen started by launchPurchaseFlow. Returns false if the
     * result belongs to another request. A purchase counts as made only when the store answers OK
     * and its signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or with no purchase in flight, are left to the caller.
        // A second result for the same code is also refused, because the listener has been cleared
        // by then.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        final PurchaseListener listener = purchaseListener;
        // The listener is cleared and the slot freed before any outcome is checked, so each branch
        // below finishes the purchase exactly once.
        purchaseListener = null;
        flagEndAsync();

        if (data == null) {
            notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // With null extras this gives IABHELPER_BAD_RESPONSE, so an OK activity result then takes
        // the second branch and reports that code.
        final int responseCode = getResponseCodeFromBundle(data.getExtras());
        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Verification is reached only when both the activity result and the store code are OK.
        // The order runs null check, then signature, then JSON parse, so data whose signature
        // fails is never turned into a Purchase.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            if (!verifyPurchase(purchaseData, dataSignature)) {
                notifyPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return true;
            }
            final Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
            } catch (JSONException e) {
                notifyPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            notifyPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            notifyPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            notifyPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Purchase listeners are called on the caller's thread, not posted through mainHandler.
     */
    private static void notifyPurchase(PurchaseListener listener, IabResult result, Purchase purchase) {
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    /**
     * Reads the owned items (and, with querySkuDetails, the listings of these and of
     * moreItemSkus) from the store. Subscriptions are read when moreSubsSkus is given. Blocks on
     * the service: call off the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        // Runs synchronously and does not take the async slot itself; queryInventoryAsync takes
        // the slot around this call.
        final IInAppBillingService billing = readyService();
        if (billing == null) {
            throw new IabException(IABHELPER_NOT_READY, "Billing is not set up.");
        }
        try {
            final Inventory inventory = new Inventory();
            // Owned in-app items are queried first because querySkuDetails takes their ids from
            // the inventory; any non-zero code aborts the whole query with that code.
            int response = queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            // Subscriptions are queried for any non-null moreSubsSkus, even an empty list;
            // queryInventoryAsync always passes null, so it never reads subscriptions.
            if (moreSubsSkus != null) {
                response = queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    response = querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response,
                                "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inventory;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /** queryInventory on a worker thread; the listener hears the outcome on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final InventoryListener listener) {
        // When the slot is taken, the listener hears so directly on the calling thread, with a
        // null inventory.
        if (!flagStartAsync("refresh inventory")) {
            if (listener != null) {
                listener.onQueryInventoryFinished(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, null), null);
            }
            return;
        }
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inventory = null;
            try {
                inventory = queryInventory(querySkuDetails, moreSkus, null);
            } catch (IabException e) {
                result = e.getResult();
            }
            // The slot is freed on the worker before the result is posted, so the listener on the
            // main thread can start the next operation.
            flagEndAsync();
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            if (listener != null) {
                mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInventory));
            }
        }, "BillingUtils inventory").start();
    }

    /**
     * Consumes each purchase on a worker thread; the listener hears one result per purchase, in
     * the same order, on the main thread.
     */
    public void consumeAsync(final List<Purchase> purchases, final ConsumeMultiListener listener) {
        if (!flagStartAsync("consume")) {
            // When the slot is busy, every purchase gets IABHELPER_ASYNC_IN_PROGRESS, reported
            // synchronously; purchases must not be null, since its size is read.
            final List<IabResult> results = new ArrayList<>();
            for (int i = 0; i < purchases.size(); i++) {
                results.add(new IabResult(IABHELPER_ASYNC_IN_PROGRESS, null));
            }
            if (listener != null) {
                listener.onConsumeMultiFinished(purchases, results);
            }
            return;
        }
        new Thread(() -> {
            final List<IabResult> results = new ArrayList<>();
            // Purchases are consumed one after another; a failure sets only that purchase's result
            // and does not stop the rest.
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
            flagEndAsync();
            if (listener != null) {
                mainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
            }
        }, "BillingUtils consume").start();
    }

    private IabResult consume(Purchase purchase) {
        // The checks run without contacting the service: readiness, then item type, then token;
        // only then is the service called.
        final IInAppBillingService billing = readyService();
        if (billing == null) {
            return new IabResult(IABHELPER_NOT_READY, "Billing is not set up.");
        }
        // Subscriptions and any other item type are refused with IABHELPER_INVALID_CONSUMPTION
        // without calling the service.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        final String token = purchase.getPurchaseToken();
        final String sku = purchase.getSku();
        // A null or empty token gives IABHELPER_MISSING_TOKEN before any service call.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        try {
            logDebug("Consuming sku: " + sku);
            final int response = billing.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /** Adds every owned item of itemType whose signature verifies; follows continuation tokens. */
    private int queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // A null token asks for the first page; each reply may carry a token for the next page,
        // and the loop ends at the first reply without one.
        String continuationToken = null;
        do {
            final Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType,
                    continuationToken);
            // A failing page stops the loop and returns its code; items from earlier pages have
            // already been added to the inventory.
            final int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // The item list only has to be present; the data and signature lists are read and must
            // pair up by index.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !owned.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            final ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            final ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                final String purchaseData = dataList.get(i);
                // An item whose signature fails is logged and left out instead of failing the
                // query, so the other items still count as owned.
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseData);
                }
            }
            // Bundle.getString returns null for an absent key, which ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Adds the listings of the owned items of itemType and of moreSkus, in batches. */
    private int querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType,
                                List<String> moreSkus) throws RemoteException, JSONException {
        // Ids start with the owned items already added by queryPurchases; moreSkus are appended in
        // their own order, skipping duplicates.
        final ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Ids go out in batches of 20: 45 ids give three requests, covering indexes 0-19, 20-39
        // and 40-44.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            final Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
            final Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            if (details == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // A reply without a details list returns its own code, or IABHELPER_BAD_RESPONSE when
            // that code says OK. A list that is present but null adds nothing, and the loop moves
            // on to the next batch.
            if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                final int response = getResponseCodeFromBundle(details);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            final ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList != null) {
                for (String json : detailsList) {
                    inventory.addSkuDetails(new SkuDetails(itemType, json));
                }
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing response code means OK, as the billing API defines it. */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // The code may arrive as an Integer or a Long; any other type counts as a bad response.
        final Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) (long) (Long) code;
        }
        Log.e(TAG, "Unexpected type for bundle response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /** True only when signature is a valid SHA1withRSA signature of signedData by the app's key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // Returns false rather than throwing in every failure case: missing input, a malformed key
        // or signature (IllegalArgumentException from Base64.decode), or a crypto error.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is decoded and parsed again on every call; signedData is verified as its
            // UTF-8 bytes, so it must be exactly the string the store signed.
            final PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * "code:description" for a response code of the billing service or of this helper.
     */
    public static String getResponseDesc(int code) {
        // Store codes 0-8 are handled first; for example, 4 gives "4:Item unavailable".
        if (code >= 0 && code < STORE_RESPONSES.length) {
            return code + ":" + STORE_RESPONSES[code];
        }
        // Helper codes run from -1001 down to -1011: -1009 gives index 8, "-1009:Billing not set
        // up", already prefixed. Any other code, such as 9 or -1012, falls through to
        // "code:Unknown".
        if (code <= IABHELPER_REMOTE_EXCEPTION && code >= IABHELPER_ASYNC_IN_PROGRESS) {
            return HELPER_RESPONSES[IABHELPER_REMOTE_EXCEPTION - code];
        }
        return code + ":Unknown";
    }

    private void logDebug(String message) {
        // Only debug messages depend on this flag; warnings and errors are logged regardless.
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
