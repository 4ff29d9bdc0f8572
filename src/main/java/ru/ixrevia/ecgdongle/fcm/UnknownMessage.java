/*
 * Fallback for data that matches no known type or that failed to parse. It copies every entry into
 * parallel key and value arrays, in the map's iteration order. Equality and hashing compare those
 * arrays position by position, so the result depends on that order as well as on the entries.
 * createHandler shows nothing for this type.
 */
package ru.ixrevia.ecgdongle.fcm;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class UnknownMessage extends FcmMessage {

    public final String[] keys;
    public final String[] values;

    public UnknownMessage(String from, Map<String, String> data) {
        super(from, data);
        Set<String> keySet = data.keySet();
        // Both arrays are sized from the same key set, so keys[i] always pairs with values[i].
        keys = new String[keySet.size()];
        values = new String[keySet.size()];
        int i = 0;
        for (String key : keySet) {
            keys[i] = key;
            values[i] = data.get(key);
            i++;
        }
    }

    @Override
    public String getRequestId() {
        // The id is the hashCode as decimal text, so equal messages share an id. For example, a
        // hash of -5 gives "-5".
        return Integer.toString(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnknownMessage)) return false;

        UnknownMessage that = (UnknownMessage) o;

        if (!Arrays.equals(keys, that.keys)) return false;
        return Arrays.equals(values, that.values);
    }

    @Override
    public MessageType getType() {
        return MessageType.Unknown;
    }

    @Override
    public int hashCode() {
        int result = keys != null ? Arrays.hashCode(keys) : 0;
        // Combines the two array hashes with the usual factor of 31, in the same key-then-value
        // order that equals checks.
        result = 31 * result + (values != null ? Arrays.hashCode(values) : 0);
        return result;
    }
}
