/*
 * Uploads files over FTP or FTPS with the Apache Commons Net client, which is chosen once in the
 * constructor. FTP gets a plain FTPClient; any other protocol gets an FTPSClient with server
 * certificate validation, a hostname verifier built from the platform's HTTPS default and the
 * default key manager. connect() opens the socket if needed, then logs in, turns on data
 * protection for FTPS and changes to the configured folder. upload() streams a file in binary
 * passive mode with progress reports, and close() logs out and disconnects. Failures are rethrown
 * as FtpException subclasses that carry the config.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import ru.ixrevia.ecgdongle.transport.util.CertHostVerifier;
import ru.ixrevia.ecgdongle.util.ProgressInputStream;
import ru.ixrevia.ecgdongle.util.ProgressListener;

public class CommonsFtpTransport implements FtpTransport {
    private final FtpConfig config;
    private final FTPClient client;
    private final ProgressListener progressListener;

    /**
     * Kept apart from the socket state, so connect() can redo the login and the folder change
     * without reconnecting; close() always clears it.
     */
    private boolean loggedIn;

    public CommonsFtpTransport(FtpConfig config, ProgressListener listener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this.config = config;
        this.progressListener = listener;
        client = createClient(config);
    }

    private FTPClient createClient(FtpConfig config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        FTPClient client;
        if (config.protocol == FtpProtocol.FTP) {
            client = new FTPClient();
        } else {
            // The second argument selects implicit TLS, which is true only for TFP_TLS_IMPLICIT;
            // every other protocol reaching this branch uses explicit TLS.
            FTPSClient clientSSL = new FTPSClient("TLS", config.protocol == FtpProtocol.TFP_TLS_IMPLICIT);
            // Rejects server certificates that fail the standard chain validation.
            clientSSL.setTrustManager(org.apache.commons.net.util.TrustManagerUtils.getValidateServerCertificateTrustManager());
            // Only used to obtain the platform's default hostname verifier; no request is made here.
            URLConnection connection = new URL("https://" + config.uri.getHost()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection conn = (HttpsURLConnection) connection;
                clientSSL.setHostnameVerifier(new CertHostVerifier(conn.getHostnameVerifier(), null));
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(null, null);
            KeyManager[] managers = keyManagerFactory.getKeyManagers();
            // Uses the first key manager from the factory; an empty array would throw here.
            clientSSL.setKeyManager(managers[0]);
            client = clientSSL;
        }
        return client;
    }

    @Override
    public void close() {
        if (client.isConnected()) {
            try {
                // A 100 ms timeout keeps logout from blocking long on a dead link. Both failures
                // are ignored, so disconnect still runs after a failed logout and close() never
                // throws.
                client.setSoTimeout(100);
                client.logout();
            } catch (IOException ignored) {
            }
            try {
                client.disconnect();
            } catch (IOException ignored) {
            }
        }
        loggedIn = false;
    }

    @Override
    public boolean isConnected() {
        // True only after a completed login and folder change, so FtpUploadTask calls connect()
        // again when a previous folder change failed on an open socket.
        return client.isConnected() && loggedIn;
    }

    @Override
    public void connect() throws IOException {
        if (!client.isConnected()) {
            // Applied before each new socket: 128 KiB buffer, 10 s default timeout, 3 s connect
            // timeout and 30 s data timeout.
            client.setBufferSize(128 * 1024);
            client.setDefaultTimeout(10 * 1000);
            client.setConnectTimeout(3000);
            client.setDataTimeout(30000);
            try {
                client.connect(config.uri.getHost(), config.getPort());
            } catch (IOException e) {
                // Resets the client and the login flag before wrapping the error, so the next
                // connect() starts over.
                close();
                throw new FtpConnectException(e, config);
            }
        }
        if (!loggedIn) {
            try {
                // A login refused by the server (false) becomes FtpLoginException; an empty or
                // missing user logs in as "anonymous".
                if (!client.login(config.getUserOrAnonymous(), config.getPassword())) {
                    throw new FtpLoginException(config);
                }
            } catch (IOException e) {
                // The FtpLoginException thrown just above is an IOException caught by this same
                // block, so it is rethrown unchanged instead of being wrapped a second time.
                if (e instanceof FtpException) {
                    throw (FtpException) e;
                }
                throw new FtpLoginException(e, config);
            }
            client.feat();
            Log.d("EcgDongle", "ftp features: " + client.getReplyString());
            if (client instanceof FTPSClient) {
                FTPSClient c = (FTPSClient) client;
                // PBSZ 0 followed by PROT P asks the server to protect the data channel before any
                // FTPS transfer.
                c.execPBSZ(0L);
                c.execPROT("P");
            }
            String path = config.getPath(false);
            try {
                Log.d("EcgDongle", "changind ftp folder to: " + path);
                if (!path.isEmpty()) client.changeWorkingDirectory(path);
            } catch (IOException e) {
                throw new ChangeDirectoryException(e, config);
            }
            String response = client.getReplyString();
            // A reply containing 250 counts as a successful change; an empty path skips both the
            // change and this check.
            if (!path.isEmpty() && !response.contains("250")) {
                throw new ChangeDirectoryException(client.getReplyString(), config);
            }
            // Set only after the folder change, so a retry after a failed change does not upload
            // into the login folder.
            loggedIn = true;
        }
    }

    @Override
    public void upload(File file, String remotePath) throws IOException {
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file.getPath()))) {
            // 2 is the binary file type
            client.setFileType(2);
            // Passive mode makes the client open the data connection to the server.
            client.enterLocalPassiveMode();
            // Reports progress against file.length() as the total.
            ProgressInputStream progressStream = new ProgressInputStream(stream, progressListener, file.length());
            // The remote path is taken from the folder connect() changed into.
            boolean result = client.storeFile(remotePath, progressStream);
            Log.d("EcgDongle", "uploaded file: " + file.getPath() + " to: " + config.toUrlString(false));
            // storeFile returns false on a non-success reply, which becomes UploadFileException.
            if (!result) throw new UploadFileException(config);
        } catch (IOException e) {
            // Keeps an UploadFileException thrown inside the try from being wrapped again.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
            throw new UploadFileException(e, config);
        }
    }
}
