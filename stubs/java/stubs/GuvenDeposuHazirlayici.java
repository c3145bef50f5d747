// Replaces no outside server: test-run glue for the TLS stand-ins (SGK Medula). Before any test runs it
// writes the shared test PKI's root (TestPki.ortak()) into the trust store that -Djavax.net.ssl.trustStore
// names (surefire argLine); the JVM reads that file when the default SSLContext is first built.
// Registered in src/test/resources/META-INF/services/org.junit.platform.launcher.LauncherSessionListener.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class GuvenDeposuHazirlayici implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        String yol = System.getProperty("javax.net.ssl.trustStore");
        if (yol == null) {
            return;
        }
        try {
            Path hedef = Path.of(yol).toAbsolutePath();
            Files.createDirectories(hedef.getParent());
            Files.copy(TestPki.ortak().guvenDeposu(), hedef, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException("Test güven deposu yazılamadı: " + yol, e);
        }
    }
}
