/*
 * Uploads one file to the configured server off the main thread and reports progress, success and
 * failure on the main looper. start() runs run() on the AsyncTask thread pool. run() creates the
 * transport for the protocol and makes up to three upload attempts, connecting again whenever the
 * transport reports it is not connected. The transport is closed before a failure is reported. The
 * callback also supplies host keys to SftpTransport.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import ru.ixrevia.ecgdongle.util.ProgressListener;

public class FtpUploadTask implements Runnable, ProgressListener {
    private final FtpConfig config;
    private final File file;
    private final String remotePath;
    private final UploadCallback callback;
    /**
     * Bound to the main looper, so callback methods run on the UI thread whichever thread reports.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;

    public FtpUploadTask(Context context, FtpConfig config, File file, String remotePath, UploadCallback callback) {
        // Keeps the application context, so an Activity passed in is not held by the task.
        this.context = context.getApplicationContext();
        this.config = config;
        this.file = file;
        this.remotePath = remotePath;
        this.callback = callback;
    }

    private FtpTransport createTransport() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        FtpTransport transport = null;
        switch (config.protocol) {
            case FTP:
            case FTP_TLS_EXPLICIT:
            case TFP_TLS_IMPLICIT:
                transport = new CommonsFtpTransport(config, this);
                break;
            case SFTP:
                transport = new SftpTransport(context, config, this, callback);
                break;
            default:
                throw new RuntimeException("not implemented for: " + config.protocol.name());
        }
        return transport;
    }

    @Override
    public void onProgress(long total, long max) {
        Log.d("EcgDongle", String.format("ftp upload progress: %d of %d", total, max));
        // Logs on the calling thread but posts the callback to the main thread.
        handler.post(() -> reportProgress(total, max));
    }

    private void reportProgress(long bytesSent, long total) {
        callback.onProgress(bytesSent, total);
    }

    private void reportFailure(Exception error) {
        callback.onFailure(this, error);
    }

    private void reportSuccess() {
        callback.onSuccess(this);
    }

    public void start() {
        new AsyncTask<Object, Object, Object>(){

            @Override
            protected Object doInBackground(Object[] objects) {
                FtpUploadTask.this.run();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void run() {
        try {
            // The transport is closed after success or after the last failed attempt; an exception
            // from createTransport or from the attempts becomes a posted onFailure.
            try (FtpTransport transport = createTransport()) {
                uploadWithRetries(transport, 3);
            }
        } catch (Exception e) {
            Log.e("EcgDongle", e.getMessage(), e);
            handler.post(() -> reportFailure(e));
        }
    }

    private void uploadWithRetries(FtpTransport transport, int retries) throws IOException {
        boolean uploaded = false;
        IOException ioException = null;
        int i = 0;
        // With 3 attempts, a connect failure on tries 0 and 1 followed by an upload on try 2 still
        // succeeds; three failures rethrow the last IOException.
        while (!uploaded && i < retries) {
            Log.d("EcgDongle", "try upload #" + i);
            try {
                // After a failed folder change the transport reports not connected, so the next
                // attempt logs in and changes folder again.
                if (!transport.isConnected()) {
                    transport.connect();
                }
                transport.upload(file, remotePath);
                uploaded = true;
            } catch (IOException e) {
                ioException = e;
                Log.e("EcgDongle", ioException.getMessage(), ioException);
            }
            ++i;
        }
        // Needs retries of at least 1, so that ioException has been set whenever no upload
        // succeeded.
        if (!uploaded) throw ioException;
        handler.post(() -> reportSuccess());
    }

    /**
     * Receives progress and host-key requests as well as the result; onSuccess and onFailure are
     * posted through the main-looper handler.
     */
    public static interface UploadCallback extends ProgressListener, SftpTransport.HostKeyProvider {
        void onSuccess(FtpUploadTask task);

        void onFailure(FtpUploadTask task, Exception e);
    }
}
