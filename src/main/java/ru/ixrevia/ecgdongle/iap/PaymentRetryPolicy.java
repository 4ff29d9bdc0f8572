/*
 * Contract for scheduling a later resend when reporting a purchase fails.
 */
package ru.ixrevia.ecgdongle.iap;

import ru.ixrevia.ecgdongle.iap.util.Purchase;

public interface PaymentRetryPolicy {
	void schedule(Purchase purchase);
}
