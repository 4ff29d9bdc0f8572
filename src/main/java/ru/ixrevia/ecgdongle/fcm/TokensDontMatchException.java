/*
 * Exception that carries a stored token, an actual token and the token status. It provides them as
 * a string map through toMap and as a debug log line through logMismatch.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.ixrevia.common.HandledException;

public class TokensDontMatchException extends HandledException {

    private final String storedToken;
    private final String actualToken;

    private final TokenStatus status;

    public TokensDontMatchException(String storedToken, String actualToken, TokenStatus status) {
        this.storedToken = storedToken;
        this.actualToken = actualToken;
        this.status = status;
    }

    public Map<String, String> toMap() {
        HashMap<String, String> result = new HashMap<>();
        // HashMap accepts null values, so a null token stays null in the map.
        result.put("storedToken", storedToken);
        result.put("actualToken", actualToken);
        result.put("status", status.name());
        return result;
    }

    public void logMismatch() {
        // Logged at debug level under the tag "TokensDontMatch".
        Log.d("TokensDontMatch", String.format("stored: %s, actual: %s, status: %s", storedToken, actualToken, status.name()));
    }

}
