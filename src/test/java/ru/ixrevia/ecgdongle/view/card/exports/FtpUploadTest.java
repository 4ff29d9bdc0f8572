package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.StoredResearch;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.petnet.R;

/**
 * J11: an exported file's upload button opens the FTP settings dialog; its OK routes the config
 * back through the activity to the file row, which uploads the file to an FTP server on this
 * machine (Apache MINA FtpServer).
 */
@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {

    private FtpServer server;
    private File home;
    private int port;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("ftp-home").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        port = freePort();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        File userFile = new File(home.getParentFile(), home.getName() + ".properties");
        userFile.createNewFile();
        users.setFile(userFile);
        factory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("vet");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> authorities = Collections.singletonList(new WritePermission());
        user.setAuthorities(authorities);
        factory.getUserManager().save(user);
        new File(home, "in").mkdirs();
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static void setText(View root, int layoutId, String text) {
        TextInputLayout layout = root.findViewById(layoutId);
        layout.getEditText().setText(text);
    }

    /** Starts on the results page, exports an EDF file and opens its row's FTP settings dialog. */
    private View exportAndOpenSettings(ActivityController<MainActivityEcgStick> controller, File[] exported)
            throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ExportCard card = ExportCardTest.openExportCard(controller.get());
        exported[0] = ExportCardTest.export(card, R.id.edfRadio);
        View row = ((LinearLayout) card.findViewById(R.id.exportResults)).getChildAt(0);
        row.findViewById(R.id.uploadButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** Presses OK in the settings dialog and hands the routed config intent back to the activity. */
    private static void confirmSettings(ActivityController<MainActivityEcgStick> controller, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog sends the config to the activity, which routes it to the row
        Intent routed = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull("routed config intent", routed);
        controller.newIntent(routed);
    }

    @Test
    public void uploadsExportedFileThroughSettingsDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResearchStorage research = StoredResearch.record(context, 3_000);
        ActivityController<MainActivityEcgStick> controller = Robolectric.buildActivity(
                MainActivityEcgStick.class, StoredResearch.resultsIntent(context, research)).setup();
        File[] exportedFile = new File[1];
        View row = exportAndOpenSettings(controller, exportedFile);
        File exported = exportedFile[0];

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("ftp settings dialog", dialog);
        View form = dialog.findViewById(R.id.ftpServer).getRootView();
        setText(form, R.id.ftpServer, "127.0.0.1");
        setText(form, R.id.ftpPort, Integer.toString(port));
        setText(form, R.id.ftpLogin, "vet");
        setText(form, R.id.ftpPassword, "secret");
        setText(form, R.id.ftpFolder, "in");
        assertEquals("ftp://vet:secret@127.0.0.1:" + port + "/in",
                ((TextInputLayout) form.findViewById(R.id.ftpUrl)).getEditText().getText().toString());
        confirmSettings(controller, dialog);

        File uploaded = new File(new File(home, "in"), exported.getName());
        View status = row.findViewById(R.id.uploadStatusIcon);
        ExportCardTest.idleUntil(() -> uploaded.exists() && status.getVisibility() == View.VISIBLE, 20_000);
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(uploaded.toPath()));
        assertTrue(row.findViewById(R.id.uploadProgress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void sftpUploadAsksAboutHostKeyAndRemembersIt() throws Exception {
        File sftpHome = Files.createTempDirectory("sftp-home").toFile();
        new File(sftpHome, "in").mkdirs();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setPasswordAuthenticator((user, password, session) -> "vet".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome.toPath()));
        sshd.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ResearchStorage research = StoredResearch.record(context, 3_000);
            ActivityController<MainActivityEcgStick> controller = Robolectric.buildActivity(
                    MainActivityEcgStick.class, StoredResearch.resultsIntent(context, research)).setup();
            File[] exported = new File[1];
            View row = exportAndOpenSettings(controller, exported);

            View form = ShadowDialog.getLatestDialog().findViewById(R.id.ftpServer).getRootView();
            Dialog settings = ShadowDialog.getLatestDialog();
            // url to fields
            ((TextInputLayout) form.findViewById(R.id.ftpUrl)).getEditText()
                    .setText("ftp://bob:pw@example.org:2121/a/b");
            assertEquals("example.org", ((TextInputLayout) form.findViewById(R.id.ftpServer)).getEditText().getText().toString());
            assertEquals("2121", ((TextInputLayout) form.findViewById(R.id.ftpPort)).getEditText().getText().toString());
            assertEquals("bob", ((TextInputLayout) form.findViewById(R.id.ftpLogin)).getEditText().getText().toString());
            assertEquals("pw", ((TextInputLayout) form.findViewById(R.id.ftpPassword)).getEditText().getText().toString());
            assertEquals("/a/b/", ((TextInputLayout) form.findViewById(R.id.ftpFolder)).getEditText().getText().toString());
            // choosing SFTP rebuilds the url with its scheme
            ((Spinner) form.findViewById(R.id.protoSpinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            setText(form, R.id.ftpServer, "127.0.0.1");
            setText(form, R.id.ftpPort, Integer.toString(sshd.getPort()));
            setText(form, R.id.ftpLogin, "vet");
            setText(form, R.id.ftpPassword, "secret");
            setText(form, R.id.ftpFolder, "in");
            assertEquals("sftp://vet:secret@127.0.0.1:" + sshd.getPort() + "/in",
                    ((TextInputLayout) form.findViewById(R.id.ftpUrl)).getEditText().getText().toString());
            confirmSettings(controller, settings);

            // the upload thread waits for the host-key question
            ExportCardTest.idleUntil(() -> ShadowDialog.getLatestDialog() != settings
                    && ShadowDialog.getLatestDialog().isShowing(), 20_000);
            Dialog question = ShadowDialog.getLatestDialog();
            CheckBox remember = question.findViewById(android.R.id.checkbox);
            assertEquals(View.VISIBLE, remember.getVisibility());
            remember.setChecked(true);
            ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            File uploaded = new File(new File(sftpHome, "in"), exported[0].getName());
            View status = row.findViewById(R.id.uploadStatusIcon);
            ExportCardTest.idleUntil(() -> uploaded.exists() && status.getVisibility() == View.VISIBLE, 20_000);
            assertArrayEquals(Files.readAllBytes(exported[0].toPath()), Files.readAllBytes(uploaded.toPath()));
            // "remember" stored the server's key for the next connection
            String knownHosts = new String(Files.readAllBytes(new File(context.getFilesDir(), "known_hosts").toPath()));
            assertTrue(knownHosts, knownHosts.contains("[127.0.0.1]:" + sshd.getPort()));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void choosingAnotherProtocolForTheStoredTargetSetsItsDefaultPort() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ru.ixrevia.ecgdongle.transport.ftp.FtpConfig(ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol.SFTP,
                "vet", "secret", "127.0.0.1", 22, "in", true).save(context);
        ResearchStorage research = StoredResearch.record(context, 3_000);
        ActivityController<MainActivityEcgStick> controller = Robolectric.buildActivity(
                MainActivityEcgStick.class, StoredResearch.resultsIntent(context, research)).setup();
        exportAndOpenSettings(controller, new File[1]);
        View form = ShadowDialog.getLatestDialog().findViewById(R.id.ftpServer).getRootView();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("22", ((TextInputLayout) form.findViewById(R.id.ftpPort)).getEditText().getText().toString());

        ((Spinner) form.findViewById(R.id.protoSpinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("21", ((TextInputLayout) form.findViewById(R.id.ftpPort)).getEditText().getText().toString());
    }

    @Test
    public void asksForMissingPasswordBeforeUploading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // upload enabled with a stored target whose password is not saved
        new ru.ixrevia.ecgdongle.transport.ftp.FtpConfig(ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol.FTP,
                "vet", "secret", "127.0.0.1", port, "in", false).save(context);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("ftp.doUpload", true).commit();
        ResearchStorage research = StoredResearch.record(context, 3_000);
        ActivityController<MainActivityEcgStick> controller = Robolectric.buildActivity(
                MainActivityEcgStick.class, StoredResearch.resultsIntent(context, research)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ExportCard card = ExportCardTest.openExportCard(controller.get());
        assertEquals("ftp://127.0.0.1:" + port + "/in/",
                ((android.widget.TextView) card.findViewById(R.id.uploadTarget)).getText().toString());

        File exported = ExportCardTest.export(card, R.id.edfRadio);
        View row = ((LinearLayout) card.findViewById(R.id.exportResults)).getChildAt(0);
        // nothing is sent before the password is given
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(row.findViewById(R.id.uploadStatusIcon).getVisibility() != View.VISIBLE);
        Dialog prompt = ShadowDialog.getLatestDialog();
        TextInputLayout password = prompt.findViewById(R.id.inputLayout);
        password.getEditText().setText("secret");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File uploaded = new File(new File(home, "in"), exported.getName());
        View status = row.findViewById(R.id.uploadStatusIcon);
        ExportCardTest.idleUntil(() -> uploaded.exists() && status.getVisibility() == View.VISIBLE, 20_000);
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(uploaded.toPath()));
        // "don't ask again" was not ticked: the stored target still has no password
        assertEquals(null, ru.ixrevia.ecgdongle.transport.ftp.FtpConfig.fromPreferences(context).getPassword());
    }
}
