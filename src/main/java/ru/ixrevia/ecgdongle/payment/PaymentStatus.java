/*
 * Holds the outcome of a payment check: the payment id, the purchase receipt and a status read
 * from the result field of a JSON reply.
 */
package ru.ixrevia.ecgdongle.payment;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.iap.util.Purchase;

// Статус оплаты
public class PaymentStatus {
    public final String paymentId;
    public final Purchase receipt;

    public final PaymentResult status;

    public enum PaymentResult {
        Paid,
        Unpaid,
        Unknown
    }

    public PaymentStatus(String paymentId, Purchase receipt, JSONObject json) throws JSONException {
        this.paymentId = paymentId;
        this.receipt = receipt;
        // getString throws when result is missing; an unrecognised value such as "pending" falls
        // back to Unknown, like "unknown".
        String status = json.getString("result");
        PaymentResult status_ = PaymentResult.Unknown;
        if ("paid".equals(status)) {
            status_ = PaymentResult.Paid;
        } else if ("unpaid".equals(status)) {
            status_ = PaymentResult.Unpaid;
        } else if ("unknown".equals(status)) {
            status_ = PaymentResult.Unknown;
        }
        this.status = status_;
    }

}
