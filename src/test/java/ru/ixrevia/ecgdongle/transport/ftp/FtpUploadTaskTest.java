/*
 * Starts FTP, FTPS and SFTP servers on the loopback address over temporary folders and runs
 * FtpUploadTask against them, checking which exception and label each failure gives and where the
 * uploaded file lands. upload starts a task and polls the main looper until the Callback records
 * success or failure. The Callback answers host-key questions from a queue and keeps each parsed
 * dialog. setUp gives every test a fresh home folder with an "in" subfolder, a five-byte file to
 * send, and no known_hosts file, so host keys remembered by one test do not carry into the next.
 * Servers are stopped in finally blocks so a failed assertion does not leave a port bound.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ixrevia.ecgdongle.model.LabelProvider;
import ru.ixrevia.ecgdongle.view.card.exports.FingerprintPromptParser;

/**
 * Error paths of the FTP upload (login, folder, connection) and the answers to the SSH host-key
 * question, through FtpUploadTask and the transports against servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpUploadTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Root folder that every server here serves; the remote folder "in" maps to its "in"
     * subfolder.
     */
    private File home;
    /**
     * Local file that every upload sends.
     */
    private File file;

    /** Records the callbacks; the host-key answers are taken in turn from {@link #answers}. */
    private class Callback implements FtpUploadTask.UploadCallback {
        /**
         * Answers are used front first; a question with none left makes remove(0) throw
         * IndexOutOfBoundsException, so each test queues an answer for every question it expects.
         */
        final List<HostKeyAnswer> answers = new ArrayList<>();
        /**
         * Every dialog asked, in order, so tests can check its kind.
         */
        final List<HostKeyDialog> asked = new ArrayList<>();
        boolean success;
        Exception failure;

        @Override
        public void onSuccess(FtpUploadTask task) {
            success = true;
        }

        @Override
        public void onFailure(FtpUploadTask task, Exception e) {
            failure = e;
        }

        /**
         * Progress is not checked by these tests.
         */
        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public HostKeyDialog requestDecision(String message) {
            // The prompt text is parsed into a dialog with the app's resources, so its kind
            // reflects how the app reads the message.
            HostKeyDialog dialog = new FingerprintPromptParser(context.getResources()).parsePrompt(message);
            dialog.setAnswer(answers.remove(0));
            asked.add(dialog);
            return dialog;
        }
    }

    @Before
    public void setUp() throws Exception {
        home = Files.createTempDirectory("upload-home").toFile();
        new File(home, "in").mkdirs();
        file = new File(context.getCacheDir(), "record.edf");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
        // Drops host keys remembered by earlier tests so the first SFTP connection asks.
        new File(context.getFilesDir(), "known_hosts").delete();
    }

    private Callback upload(FtpConfig config, HostKeyAnswer... answers) throws Exception {
        return upload(config, file.getName(), answers);
    }

    /**
     * Polls up to twenty seconds while idling the main looper; on timeout it still returns the
     * callback with neither success nor failure set, and the caller's assertion fails on that.
     */
    private Callback upload(FtpConfig config, String remotePath, HostKeyAnswer... answers) throws Exception {
        Callback callback = new Callback();
        Collections.addAll(callback.answers, answers);
        new FtpUploadTask(context, config, file, remotePath, callback).start();
        long end = System.currentTimeMillis() + 20_000;
        while (!callback.success && callback.failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return callback;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket closes at once, so the number is
     * free at that moment for the server started next.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private FtpServer ftpServer(int port) throws Exception {
        return ftpServer(port, null, false);
    }

    /** With tls, the server speaks FTPS (implicit or explicit) with the self-signed key of ftps-test.p12. */
    private FtpServer ftpServer(int port, Boolean tls, boolean implicit) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // Only whether tls is null matters, since its Boolean value is never read; implicit picks
        // implicit or explicit FTPS.
        if (tls != null) {
            // The keystore is copied from the test resources into a file named after the home
            // folder; Files.copy refuses an existing target, so each TLS server needs a new home
            // folder name.
            File keystore = new File(home.getParentFile(), home.getName() + ".p12");
            try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream("ftps-test.p12")) {
                Files.copy(in, keystore.toPath());
            }
            org.apache.ftpserver.ssl.SslConfigurationFactory ssl = new org.apache.ftpserver.ssl.SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("test-only");
            ssl.setKeyPassword("test-only");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(implicit);
        }
        factory.addListener("default", listener.createListener());
        // The user manager reads a properties file that must exist; it starts empty and gets the
        // one user saved below.
        File users = new File(home.getParentFile(), home.getName() + ".properties");
        users.createNewFile();
        PropertiesUserManagerFactory userFactory = new PropertiesUserManagerFactory();
        userFactory.setFile(users);
        factory.setUserManager(userFactory.createUserManager());
        // One user with write permission whose home is the temporary folder, so uploads land under
        // it.
        BaseUser user = new BaseUser();
        user.setName("vet");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Test
    public void ftpErrorsAreReportedWithTheirLabels() throws Exception {
        int port = freePort();
        // nothing listens yet: connect error naming the host and port
        Callback refused = upload(new FtpConfig(FtpProtocol.FTP, "vet", "secret", "127.0.0.1", port, "in", true));
        // Nothing listens on the port yet, so the task fails at connect, and the label names
        // protocol, host and port.
        assertTrue(String.valueOf(refused.failure), refused.failure instanceof FtpConnectException);
        assertEquals("Cannot connect to ftp://127.0.0.1:" + port,
                ((LabelProvider) refused.failure).getLabel(context));

        FtpServer server = ftpServer(port);
        try {
            // A wrong password fails at login, with a label of the same form.
            Callback login = upload(new FtpConfig(FtpProtocol.FTP, "vet", "wrong", "127.0.0.1", port, "in", true));
            assertTrue(String.valueOf(login.failure), login.failure instanceof FtpLoginException);
            assertEquals("Cannot log in to ftp://127.0.0.1:" + port, ((LabelProvider) login.failure).getLabel(context));

            // The folder "missing" does not exist under the home folder.
            Callback folder = upload(new FtpConfig(FtpProtocol.FTP, "vet", "secret", "127.0.0.1", port, "missing", true));
            assertTrue(String.valueOf(folder.failure), folder.failure instanceof ChangeDirectoryException);
            // a failed folder change uploads nowhere, neither to the login folder
            assertFalse(new File(home, file.getName()).exists());

            // With the right folder the file lands in home/in under its local name.
            Callback ok = upload(new FtpConfig(FtpProtocol.FTP, "vet", "secret", "127.0.0.1", port, "in", true));
            assertNull(ok.failure);
            assertTrue(ok.success);
            assertTrue(new File(new File(home, "in"), file.getName()).exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadGoesToTheGivenRemoteName() throws Exception {
        int port = freePort();
        // FTP and SFTP take turns on one port: the FTP server is stopped before the SSH server
        // binds it.
        FtpServer server = ftpServer(port);
        try {
            Callback ok = upload(new FtpConfig(FtpProtocol.FTP, "vet", "secret", "127.0.0.1", port, "in", true), "ftp.edf");
            assertNull(String.valueOf(ok.failure), ok.failure);
            assertTrue(new File(new File(home, "in"), "ftp.edf").exists());
        } finally {
            server.stop();
        }
        SshServer sshd = sshServer(newKey(), port);
        try {
            // One Yes is queued for the host-key question about the fresh key; the file must
            // arrive under the remote name given, not the local one.
            Callback ok = upload(new FtpConfig(FtpProtocol.SFTP, "vet", "secret", "127.0.0.1", port, "in", true), "sftp.edf", HostKeyAnswer.Yes);
            assertNull(String.valueOf(ok.failure), ok.failure);
            assertTrue(new File(new File(home, "in"), "sftp.edf").exists());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void passwordWithUrlCharactersLogsIn() throws Exception {
        int port = freePort();
        FtpServer server = ftpServer(port);
        try {
            // Saving a user under an existing name replaces it, so the user now has a password
            // with '#', '/' and '@', characters with meaning in a URL.
            BaseUser user = new BaseUser();
            user.setName("vet");
            user.setPassword("p#ss/w@rd");
            user.setHomeDirectory(home.getAbsolutePath());
            user.setAuthorities(Collections.singletonList(new WritePermission()));
            ((DefaultFtpServer) server).getUserManager().save(user);
            Callback ok = upload(new FtpConfig(FtpProtocol.FTP, "vet", "p#ss/w@rd", "127.0.0.1", port, "in", true));
            assertNull(String.valueOf(ok.failure), ok.failure);
            assertTrue(new File(new File(home, "in"), file.getName()).exists());
        } finally {
            server.stop();
        }
    }

    private SshServer sshServer(KeyPairProvider keys, int port) throws Exception {
        // Password login accepts only the one user; the virtual file system is rooted at home, so
        // the SFTP folder "in" is the same one the FTP tests use.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator((user, password, session) -> "vet".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        return sshd;
    }

    private static SimpleGeneratorHostKeyProvider newKey() {
        // No key file is set, so the provider generates its RSA key pair in memory; a second call
        // yields a different host key, which hostKeyAnswers uses for the changed-key case.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        return keys;
    }

    @Test
    public void hostKeyAnswers() throws Exception {
        int port = freePort();
        File uploaded = new File(new File(home, "in"), file.getName());
        File knownHosts = new File(context.getFilesDir(), "known_hosts");
        FtpConfig config = new FtpConfig(FtpProtocol.SFTP, "vet", "secret", "127.0.0.1", port, "in", true);
        SshServer sshd = sshServer(newKey(), port);
        try {
            // No: the connection is refused, nothing is stored
            Callback no = upload(config, HostKeyAnswer.No, HostKeyAnswer.No, HostKeyAnswer.No);
            // Three No answers are queued so a question asked again on a retry finds one; the
            // first question must be the plain fingerprint confirmation.
            assertTrue(String.valueOf(no.failure), no.failure instanceof FtpConnectException);
            assertEquals(HostKeyDialog.HostKeyStatus.ConfirmFingerprint, no.asked.get(0).kind);
            assertFalse(uploaded.exists());

            // Yes: this upload only; the question comes again next time
            Callback yes = upload(config, HostKeyAnswer.Yes);
            assertTrue(String.valueOf(yes.failure), yes.success);
            // Deleting proves the file arrived; length 0 holds whether known_hosts is empty or was
            // never made.
            assertTrue(uploaded.delete());
            assertEquals(0, knownHosts.length());

            // Yes and remember: the key is stored and not asked about again
            Callback remember = upload(config, HostKeyAnswer.YesAndRemember);
            assertTrue(String.valueOf(remember.failure), remember.success);
            assertTrue(knownHosts.length() > 0);
            // No answers are queued, so any question would throw from remove(0); success with an
            // empty asked list shows the stored key was used.
            Callback known = upload(config);
            assertTrue(String.valueOf(known.failure), known.success);
            assertTrue(known.asked.isEmpty());
        } finally {
            sshd.stop(true);
        }

        // another key on the same address: the changed-key warning, refused
        sshd = sshServer(newKey(), port);
        // known_hosts still holds the earlier key for this host and port, so the new key brings
        // the changed-key warning instead of a first-time question.
        try {
            Callback changed = upload(config, HostKeyAnswer.No, HostKeyAnswer.No, HostKeyAnswer.No);
            assertTrue(String.valueOf(changed.failure), changed.failure instanceof FtpConnectException);
            assertEquals(HostKeyDialog.HostKeyStatus.HostKeyChanged, changed.asked.get(0).kind);
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void sftpFailedFolderChangeUploadsNowhere() throws Exception {
        int port = freePort();
        SshServer sshd = sshServer(newKey(), port);
        try {
            // The folder "missing" does not exist; three Yes answers cover the host-key question
            // on each attempt.
            FtpConfig config = new FtpConfig(FtpProtocol.SFTP, "vet", "secret", "127.0.0.1", port, "missing", true);
            Callback folder = upload(config, HostKeyAnswer.Yes, HostKeyAnswer.Yes, HostKeyAnswer.Yes);
            assertTrue(String.valueOf(folder.failure), folder.failure instanceof ChangeDirectoryException);
            // the retries do not upload into the login folder either
            assertFalse(new File(home, file.getName()).exists());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void uploadsOverFtps() throws Exception {
        // Explicit FTPS first, then implicit, each on a fresh port and server.
        for (boolean implicit : new boolean[] {false, true}) {
            int port = freePort();
            FtpServer server = ftpServer(port, true, implicit);
            try {
                // The protocol constant must match the server's TLS mode for the connection to
                // succeed.
                FtpProtocol protocol = implicit ? FtpProtocol.TFP_TLS_IMPLICIT : FtpProtocol.FTP_TLS_EXPLICIT;
                Callback ok = upload(new FtpConfig(protocol, "vet", "secret", "127.0.0.1", port, "in", true));
                assertNull(String.valueOf(ok.failure), ok.failure);
                // Deleting proves the file arrived and clears it for the next pass.
                assertTrue(new File(new File(home, "in"), file.getName()).delete());
            } finally {
                server.stop();
            }
            // A new home folder gives the next server new keystore and users file names, since the
            // keystore copy fails on an existing file.
            home = Files.createTempDirectory("upload-home").toFile();
            new File(home, "in").mkdirs();
        }
    }
}
