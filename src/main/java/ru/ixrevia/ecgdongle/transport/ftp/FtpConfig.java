/*
 * Describes an FTP, FTPS or SFTP target as a protocol, a save-password flag and one Uri that
 * carries user, password, host, port and path. The builders encode the user info into the Uri and
 * replace a missing port with the protocol default; the getters decode those parts back. save()
 * and fromPreferences store and load the config in default shared preferences under ftp.proto,
 * ftp.uri and ftp.savePass; the password is left out of the stored Uri unless savePassword is set.
 * In a Parcel the config is written as the Uri, the protocol ordinal and the flag.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Locale;

public class FtpConfig implements Parcelable {
    public final boolean savePassword;
    public final FtpProtocol protocol;
    public final Uri uri;

    public FtpConfig(FtpProtocol protocol, String user, String password,
                     String host, int port, String path, boolean savePassword) {
        this.savePassword = savePassword;
        this.protocol = protocol;

        uri = Uri.parse(buildUrl(protocol, user, password, host, port, path));
    }

    public FtpConfig(Uri uri, FtpProtocol protocol, boolean savePassword) {
        this.uri = uri;
        this.protocol = protocol;
        this.savePassword = savePassword;
    }

    public static FtpConfig fromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String protoName = prefs.getString("ftp.proto", null);

        // A missing protocol means no config has been saved.
        if (protoName == null) return null;
        FtpProtocol proto;

        try {
            proto = FtpProtocol.valueOf(protoName);
        } catch (IllegalArgumentException e) {
            // An unknown protocol name removes all three keys, so the broken entry is not read
            // again, and no config is returned.
            prefs.edit().remove("ftp.proto").remove("ftp.uri").remove("ftp.savePass").apply();
            return null;
        }
        String uriString = prefs.getString("ftp.uri", "");
        boolean save = prefs.getBoolean("ftp.savePass", false);
        return new FtpConfig(Uri.parse(uriString), proto, save);
    }

    public static String buildUrl(FtpProtocol protocol, String user, String password,
                                  String host, int port, String path) {
        StringBuilder s = new StringBuilder();
        s.append(protocol.getScheme());
        s.append("://");
        if (user != null && user.length() > 0) {
            s.append(Uri.encode(user));
            if (password != null && password.length() > 0) {
                s.append(':');
                s.append(Uri.encode(password));
            }
            s.append('@');
        }
        s.append(host);
        s.append(':');
        s.append(port <= 0 ? protocol.getDefaultPort() : port);
        // Ensures one slash before the path: a path starting with '/' is appended as is, and a
        // null or empty path gives just "/".
        if (path == null || path.length() == 0 || path.charAt(0) != '/') {
            s.append('/');
        }
        if (path != null) {
            s.append(path);
        }
        return s.toString();
    }

    /**
     * Segments "a" and "b" give "/a/b/" with leadingSlash and "a/b/" without; there is always a
     * trailing slash, and no segments give "/" or "".
     */
    public String getPath(boolean leadingSlash){
        List<String> s = uri.getPathSegments();
        if(s == null || s.size() == 0) return leadingSlash ? "/" : "";
        StringBuffer b = new StringBuffer(leadingSlash ? "/" : "");
        for (String segment : s) {
            b.append(segment);
            b.append('/');
        }
        return b.toString();
    }

    public String getHost(){
        return uri.getHost();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FtpConfig)) return false;

        FtpConfig config = (FtpConfig) o;

        if (savePassword != config.savePassword) return false;
        if (!uri.equals(config.uri)) return false;
        if (protocol != config.protocol) return false;

        return true;
    }

    /**
     * Splits at the first ':' and decodes the part before it, so "u%20x:pw" gives "u x"; with no
     * user info it returns null.
     */
    public String getUser(){
        String s = uri.getEncodedUserInfo();
        if (s == null) return null;
        int i = s.indexOf(':');
        if (i < 0) return Uri.decode(s);
        return Uri.decode(s.substring(0, i));
    }

    public String getUserOrAnonymous() {
        String s = getUser();
        if (s == null || s.length() == 0) s = "anonymous";
        return s;
    }

    public String getPassword() {
        String s = uri.getEncodedUserInfo();
        if (s == null) return null;
        int i = s.indexOf(':');
        // User info without a colon means a user with no password, so null is returned.
        if (i < 0) return null;
        return Uri.decode(s.substring(i + 1, s.length()));
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + (savePassword ? 1 : 0);
        return result;
    }

    public int getPort() {
        int i = uri.getPort();
        // Uri.getPort() gives -1 when the Uri has no port, which is then replaced by the protocol
        // default.
        return i <= 0 ? protocol.getDefaultPort() : i;
    }

    public FtpProtocol getProtocol() {
        return protocol;
    }

    public String getHostPort() {
        // Unlike getPort(), this formats the raw Uri port, which is -1 when the Uri has none.
        return String.format(Locale.US, "%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public String toUrlString(boolean full) {
        if (full) {
            return uri.toString();
        }
        // The short form leaves out user and password and always shows an explicit port.
        return buildUrl(protocol, null, null, getHost(), getPort(), getPath(true));
    }

    public boolean isPasswordMissing() {
        if (savePassword) return false;
        String x = getUser();
        String y = getPassword();
        // Missing only when the password is not saved and a non-empty user has no password; an
        // anonymous config is never reported as missing.
        return (x != null && x.length() > 0) && (y == null || y.length() == 0);
    }

    public void save(Context context) {
        // Without savePassword the stored Uri is rebuilt without the password, keeping user, host,
        // port and path.
        String uriStr = savePassword ? uri.toString() :
                buildUrl(protocol, getUser(), null, getHost(), getPort(), getPath(true));
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("ftp.proto", protocol.name())
                .putString("ftp.uri", uriStr)
                .putBoolean("ftp.savePass", savePassword).apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(uri, i);
        // Writes in the order the Parcel constructor reads: Uri, protocol ordinal, flag. The
        // ordinal is read back through FtpProtocol.values().
        parcel.writeByte((byte) protocol.ordinal());
        parcel.writeByte((byte) (savePassword ? 1 : 0));
    }

    protected FtpConfig(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        protocol = FtpProtocol.values()[in.readByte()];
        savePassword = in.readByte() != 0;
    }

    public static final Parcelable.Creator<FtpConfig> CREATOR = new Parcelable.Creator<FtpConfig>() {
        @Override
        public FtpConfig createFromParcel(Parcel source) {
            return new FtpConfig(source);
        }

        @Override
        public FtpConfig[] newArray(int size) {
            return new FtpConfig[size];
        }
    };
}
