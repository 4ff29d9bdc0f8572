package ru.ixrevia.ecgdongle.transport.util;

/**
 * Thrown by CertHostVerifier when the host name does not match the peer's certificate.
 * Unchecked, because HostnameVerifier.verify declares no exception.
 */
public class MySSLPeerUnverifiedException extends RuntimeException {

    public MySSLPeerUnverifiedException(String message) {
        super(message);
    }
}
