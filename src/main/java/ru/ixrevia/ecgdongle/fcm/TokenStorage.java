/*
 * Wraps the private SharedPreferences file "token", which holds three keys: tokenStatus, token and
 * oldToken. Reads go straight to the preferences. Writes go through a TokenEditor, whose chained
 * setters take effect only when apply() is called. Each instance opens the same file, so separate
 * TokenStorage objects see the same data.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenStorage {

    private final SharedPreferences preferences;

    public TokenStorage(Context context) {
        this.preferences = context.getSharedPreferences("token", Context.MODE_PRIVATE);
    }

    public TokenEditor edit() {
        return new TokenEditor(preferences);
    }

    public TokenStatus getTokenStatus() {
        // The status is saved as the enum constant name. An absent key yields None, and a renamed
        // constant would no longer match values already saved.
        return TokenStatus.valueOf(preferences.getString("tokenStatus", TokenStatus.None.name()));
    }

    public String getToken() {
        return preferences.getString("token", null);
    }

    public static class TokenEditor {

        private final SharedPreferences.Editor editor;

        /**
         * Private, so editors are obtained only through edit().
         */
        private TokenEditor(SharedPreferences preferences) {
            editor = preferences.edit();
        }

        /**
         * Commits everything set on this editor; memory is updated at once and the disk is written
         * in the background.
         */
        public void apply() {
            editor.apply();
        }

        /**
         * Null removes the key instead of storing null.
         */
        public TokenEditor setOldToken(String token) {
            if (token != null) {
                editor.putString("oldToken", token);
            } else {
                editor.remove("oldToken");
            }
            return this;
        }

        public TokenEditor setTokenStatus(TokenStatus status) {
            editor.putString("tokenStatus", status.name());
            return this;
        }

        public TokenEditor setToken(String token) {
            editor.putString("token", token);
            return this;
        }
    }

}
