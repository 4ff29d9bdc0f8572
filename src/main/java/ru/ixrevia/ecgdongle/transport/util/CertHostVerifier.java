/*
 * Hostname verifier that defers to a wrapped verifier or, when there is none, matches the host
 * name against the CN values in the peer certificate's subject, ignoring case. When verification
 * fails and a log buffer was given, it appends the host and the certificate subject to the buffer
 * and throws MySSLPeerUnverifiedException; with no buffer it simply returns false.
 */
package ru.ixrevia.ecgdongle.transport.util;

import android.util.Log;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class CertHostVerifier implements HostnameVerifier {

    final HostnameVerifier delegate;
    final StringBuilder log;

    public CertHostVerifier(HostnameVerifier delegate, StringBuilder log) {
        this.delegate = delegate;
        this.log = log;
    }

    /**
     * Each piece is the text following a "CN=" up to the next comma. The first piece is
     * whatever precedes the first "CN=".
     */
    private static String[] getCertificateNames(X509Certificate certificate) {
        String x500Principal = certificate.getSubjectX500Principal().toString();
        // Example: the subject CN=host.test, O=Org splits into "" and "host.test, O=Org", then
        // trims to "" and "host.test".
        String[] certs = x500Principal.split("CN=");
        for (int i = 0; i < certs.length; i++) {
            certs[i] = certs[i].split(",")[0];
        }
        return certs;
    }

    private String getPeerName(SSLSession session) {
        try {
            Certificate[] certs = session.getPeerCertificates();
            // Reads only the first peer certificate; a non-X.509 one gives null.
            if (certs[0] instanceof java.security.cert.X509Certificate) {
                java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) certs[0];
                return x509Certificate.getSubjectX500Principal().toString();
            }
        } catch (SSLPeerUnverifiedException e) {
            // An unverified peer is logged and reported as null rather than thrown.
            Log.e("hostVerify", e.getMessage(), e);
            return null;
        }
        return null;
    }

    private boolean matchesCertificate(String host, SSLSession session) {
        String name;
        try {
            // A non-X.509 peer never matches; any exception, an unverified peer included, is
            // logged and also gives false.
            if (!(session.getPeerCertificates()[0] instanceof java.security.cert.X509Certificate))
                return false;
            java.security.cert.X509Certificate x509Certificate = (java.security.cert.X509Certificate) session.getPeerCertificates()[0];

            String[] array = getCertificateNames(x509Certificate);
            host = host.toLowerCase();

            if (array != null) {
                for (String s : array) {
                    name = s.toLowerCase();
                    // Exact equality with one CN piece after lower-casing; there is no wildcard
                    // handling.
                    if (host.equals(name))
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e("hostVerify", e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean res;
        if (delegate == null)
            res = matchesCertificate(hostname, session);
        else
            res = delegate.verify(hostname, session);
        // Throws only when a log buffer was given; the message is appended first so it stays in
        // the buffer after the exception.
        if (!res && log != null) {
            String message = String.format("error verifying host name %s, principals = %s\n", hostname, getPeerName(session));
            log.append(message);
            throw new MySSLPeerUnverifiedException(message);
        }
        return res;
    }

}
