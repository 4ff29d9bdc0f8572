/*
 * Base class for push messages. Each subclass reports a MessageType and a request id that callers
 * use to tag notifications. parse picks a subclass by testing each one's static predicate in a
 * fixed order. It falls back to UnknownMessage when nothing matches or when a constructor throws.
 * The base class stores only the sender. The data map is left to the subclass constructors and is
 * not kept here.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class FcmMessage implements Serializable {

    /**
     * The data is ignored here; each subclass reads its own keys from it.
     */
    protected FcmMessage(String from, Map<String, String> data) {
        this.from = from;
    }

    public abstract MessageType getType();

    protected final String from;

    public abstract String getRequestId();

    /**
     * Non-String values are stored as their toString text; for example, an Integer 5 becomes "5".
     */
    public static Map<String, String> bundleToMap(Bundle bundle) {
        Set<String> keySet = bundle.keySet();
        HashMap<String, String> result = new HashMap<>();
        for (String key : keySet) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                result.put(key, (String) value);
            } else {
                result.put(key, value.toString());
            }
        }
        return result;
    }

    /**
     * Order matters. Processing matches case-insensitively and is tested first, followed by
     * AutoCheckDone, ResearchDone and then the rejected check. The rejected check looks only at
     * which keys are present, so it is reached only after every type-based test before it has
     * failed.
     */
    public static FcmMessage parse(String from, Map<String, String> data) {
        try {
            if (ProcessingMessage.isProcessing(data)) {
                return new ProcessingMessage(from, data);
            }
            if (AutoCheckDoneMessage.isAutoCheckDone(data)) {
                return new AutoCheckDoneMessage(from, data);
            }
            if (ResearchAnalyzedMessage.isResearchDone(data)) {
                return new ResearchAnalyzedMessage(from, data);
            } else if (ResearchRejectedMessage.isResearchRejected(data)) {
                return new ResearchRejectedMessage(from, data);
            } else if (TrialExpireMessage.isSubscribeTrialExpire(data)) {
                return new TrialExpireMessage(from, data);
            } else if (PlainMessage.isMessage(data)) {
                return new PlainMessage(from, data);
            } else {
                return new UnknownMessage(from, data);
            }
        } catch (Exception e) {
            Log.e("EcgDongle", e.getMessage(), e);
            return new UnknownMessage(from, data);
        }
    }

}
