/*
 * Uploads files over SFTP through JSch, using password authentication. connect() loads known_hosts
 * from the app's files directory and opens a session whose host-key questions go through
 * HostKeyProvider. It stores the server key when the user chose to remember it, then opens an SFTP
 * channel and changes into the configured directory. upload() streams a local file into that
 * channel with progress reporting, so connect() has to succeed first. JSch and SFTP failures
 * become FtpConnectException, ChangeDirectoryException or UploadFileException and are rethrown
 * unchecked; a failed connect also closes the session and channel.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ixrevia.ecgdongle.util.ProgressInputStream;
import ru.ixrevia.ecgdongle.util.ProgressListener;

public class SftpTransport implements FtpTransport {

    private final FtpConfig config;
    private final ProgressListener progress;
    private final Context context;
    private final JSch jsch;
    /**
     * Both stay null until connect() succeeds and become null again after close(); isConnected
     * looks only at the channel.
     */
    private ChannelSftp sftpChannel;
    private Session session;
    private final HostKeyProvider hostKeyProvider;
    /**
     * Set by HostKeyPromptUserInfo and read in connect() to decide whether the server's key goes
     * into known_hosts. It is cleared before each session connects, so only answers given for
     * that session take that branch.
     */
    private volatile boolean acceptNewHostKey;

    public SftpTransport(Context context, FtpConfig config, ProgressListener progress, HostKeyProvider hostKeyProvider) {
        this.context = context;
        this.config = config;
        this.progress = progress;
        this.hostKeyProvider = hostKeyProvider;
        jsch = new JSch();
    }

    private InputStream openKnownHosts() throws IOException {
        File path = getKnownHostsFile();
        // Returns null only when the file is still absent after getKnownHostsFile tried to create
        // it.
        if (path.exists()) return new FileInputStream(path);
        else return null;
    }

    private File getKnownHostsFile() throws IOException {
        File folder = context.getFilesDir();
        File result = new File(folder, "known_hosts");
        // Creates an empty known_hosts so that later reads and the write-back in connect() have a
        // file to use; the boolean result is ignored.
        if (!result.exists())
            result.createNewFile();
        return result;
    }

    @Override
    public void upload(File file, String remotePath) {
        try {
            try {
                // The stream is closed by hand: on failure the close is tried with its own error
                // dropped, so the original exception is the one that propagates.
                InputStream in = new BufferedInputStream(new FileInputStream(file.getPath()));
                try {
                    // Wraps the stream so that progress is reported against file.length() as the
                    // total byte count.
                    InputStream progressIn = new ProgressInputStream(in, progress, file.length());
                    // The remote path is taken from the directory connect() changed into.
                    sftpChannel.put(progressIn, remotePath);
                } catch (Throwable e) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                in.close();
            } catch (SftpException ex) {
                // Only SftpException is wrapped; any other failure passes through unchanged.
                throw new UploadFileException(ex, config);
            }
        } catch (Throwable thrown) {
            // Rethrows unchecked so upload needs no throws clause; checked exceptions such as
            // IOException reach the caller as they are.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void connect() {
        try {
            // Does nothing when the channel is already connected.
            if (!isConnected()) {
                try {
                    InputStream known = openKnownHosts();
                    // Loads the existing known hosts before the session is created, so JSch can
                    // check the server key against them.
                    if (known != null) jsch.setKnownHosts(known);
                    session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
                    // Host-key questions that JSch raises during session.connect() go to
                    // HostKeyPromptUserInfo.
                    session.setUserInfo(new HostKeyPromptUserInfo());
                    session.setPassword(config.getPassword());
                    // 30000 ms socket timeout, and password is the only authentication method
                    // offered.
                    session.setTimeout(30000);
                    session.setConfig("PreferredAuthentications", "password");
                    acceptNewHostKey = false;
                    session.connect();
                    if (acceptNewHostKey) {
                        // Points JSch at the file path so that the key added below is written into
                        // that file.
                        jsch.setKnownHosts(getKnownHostsFile().getPath());
                        HostKey hk = session.getHostKey();
                        // Removes any entry for the same host and key type first, so a changed key
                        // replaces the old one instead of sitting beside it; NoOpUserInfo answers
                        // yes to any question the add raises.
                        jsch.getHostKeyRepository()
                                .remove(hk.getHost(), hk.getType());
                        jsch.getHostKeyRepository()
                                .add(hk, new NoOpUserInfo());
                    }
                    Channel channel = session.openChannel("sftp");
                    channel.connect();
                    sftpChannel = (ChannelSftp) channel;
                } catch (JSchException e) {
                    // Disconnects whatever part opened before the failure, so the next connect()
                    // starts from scratch.
                    close();
                    throw new FtpConnectException(e, config);
                }
                try {
                    // Resolves the target against the server's starting directory; a null, empty
                    // or "/" path leaves it unchanged. Example: pwd /home/u with path upload gives
                    // /home/u/upload, and an absolute path such as /data also becomes
                    // /home/u/data.
                    String pathFrom = sftpChannel.pwd();
                    String pathTo = config.getPath(true);
                    if (pathTo != null && pathTo.length() != 0 && !"/".equals(pathTo)) {
                        File f1 = new File(pathFrom);
                        File f2 = new File(f1, pathTo);
                        pathFrom = f2.getPath();
                    }
                    sftpChannel.cd(pathFrom);
                } catch (SftpException e) {
                    close();
                    throw new ChangeDirectoryException(e, config);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void close() {
        // Tolerates nulls, so close() can run after a partial connect or twice; clearing both
        // fields makes isConnected false.
        if (sftpChannel != null) sftpChannel.disconnect();
        if (session != null) session.disconnect();
        sftpChannel = null;
        session = null;
    }

    @Override
    public boolean isConnected() {
        return sftpChannel != null && sftpChannel.isConnected();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throw happens here and the return type is never
        // reached; callers write throw sneakyThrow(...) only to satisfy the compiler.
        throw (T) thrown;
    }

    /**
     * Fixed answers with no user interaction: promptYesNo always returns true, promptPassword and
     * promptPassphrase always return false, and the two getters return null.
     */
    private static class NoOpUserInfo implements UserInfo {
        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptYesNo(String s) {
            return true;
        }

        @Override
        public boolean promptPassword(String s) {
            return false;
        }

        @Override
        public void showMessage(String s) {
        }

        @Override
        public boolean promptPassphrase(String s) {
            return false;
        }
    }

    // Asks the user about the server's host key; a remembered answer makes connect() store the key.
    private class HostKeyPromptUserInfo extends NoOpUserInfo implements UIKeyboardInteractive {

        @Override
        public boolean promptYesNo(String s) {
            // Blocks on the provider's dialog; the answer is read back from the returned dialog.
            HostKeyDialog dialog = hostKeyProvider.requestDecision(s);
            HostKeyAnswer answer = dialog.getAnswer();
            if (answer == HostKeyAnswer.YesAndRemember) {
                // Only a remembered answer for ConfirmFingerprint or HostKeyChanged sets the flag;
                // a remembered answer for Unknown still accepts the key but does not store it.
                switch (dialog.kind) {
                    case Unknown:
                        break;
                    case ConfirmFingerprint:
                    case HostKeyChanged:
                        acceptNewHostKey = true;
                        break;
                }
            }
            // Yes and YesAndRemember accept the key; No, Cancelled or a null answer reject it,
            // which makes session.connect() fail.
            return answer == HostKeyAnswer.Yes || answer == HostKeyAnswer.YesAndRemember;
        }

        @Override
        public String[] promptKeyboardInteractive(String s, String s1, String s2, String[] strings, boolean[] booleans) {
            // Gives an empty answer list to any keyboard-interactive prompt; connect() offers only
            // password authentication.
            return new String[0];
        }
    }

    /**
     * Supplies the dialog for a host-key question; the dialog it returns must already hold the
     * user's answer.
     */
    public interface HostKeyProvider {
        HostKeyDialog requestDecision(String message);
    }
}
