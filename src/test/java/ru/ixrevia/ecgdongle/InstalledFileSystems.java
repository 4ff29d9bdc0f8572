package ru.ixrevia.ecgdongle;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test JVM set-up, a surefire listener that runs outside every Robolectric sandbox: it loads the JDK's
 * installed file system providers once, through the test class path's own class loader. On its first run
 * in a temp folder Robolectric's native runtime copies its fonts and ICU data there, opening its jar with
 * {@code FileSystems.newFileSystem} from inside a sandbox; the JDK would then create the test-only SSHD
 * SFTP provider in the sandbox, where SSHD loads its security registrars through the sandbox's class
 * loader and fails on the cast. Loaded here first, the JDK keeps that list for the whole JVM.
 */
public class InstalledFileSystems extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
