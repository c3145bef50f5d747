/*
 * Exercises GuncellemeGozcusu.simdiYokla against an UpdateManifestServer served over TLS on a free
 * port, with user.dir pointed at a temporary directory so the test controls which installed.json
 * exists there. It polls three times in order: with no installed.json, with one whose app id is
 * older than the manifest's, and with one whose app and runtime hashes equal the served files.
 * After each poll it checks the result state, and after the last two the pending-update flag.
 */
package com.jalvator.signer.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.ui.MainFrame;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.test.util.ReflectionTestUtils;
import stubs.SgkMedulaStub;
import stubs.TestPki;
import stubs.UpdateManifestServer;

class GuncellemeGozcusuTest {

    @Test
    void manualCheckComparesTheManifestWithInstalledJson(@TempDir Path dir) throws Exception {
        // The jar and runtime release files hold fixed text so the server can publish their
        // SHA-256 values and installed.json can repeat them.
        Path app = Files.writeString(dir.resolve("signer.jar"), "2.1.0");
        Path runtime = Files.writeString(dir.resolve("release"), "JAVA_VERSION=17");
        String calismaKlasoru = System.getProperty("user.dir");
        try (UpdateManifestServer sunucu = new UpdateManifestServer(0,
                SgkMedulaStub.tls(TestPki.ortak().sunucu("localhost")), "2.1.0", app, runtime)) {
            // user.dir is a JVM-wide property, so the finally block puts the saved value back even
            // when an assertion fails.
            System.setProperty("user.dir", dir.toString());
            GuncellemeGozcusu gozcu = new GuncellemeGozcusu(
                    new StaticListableBeanFactory().getBeanProvider(MainFrame.class), new IslemDurumu());
            // the first address answers nothing: the next one is tried
            ReflectionTestUtils.setField(gozcu, "manifestAdresleri", "https://localhost:1/version.json, " + sunucu.url());
            assertEquals(GuncellemeGozcusu.YoklamaDurumu.OKUNAMADI, gozcu.simdiYokla().durum(), "no installed.json");

            Files.writeString(dir.resolve("installed.json"), "{\"app\":{\"id\":\"2.0.0\",\"sha256\":\"" + "0".repeat(64)
                    + "\"},\"runtime\":{\"sha256\":\"" + UpdateManifestServer.sha256(runtime) + "\"}}");
            GuncellemeGozcusu.YoklamaSonucu sonuc = gozcu.simdiYokla();
            // Installed id 2.0.0 against manifest 2.1.0 gives YENI_SURUM_VAR, and the result
            // carries both versions for display.
            assertEquals(GuncellemeGozcusu.YoklamaDurumu.YENI_SURUM_VAR, sonuc.durum());
            assertEquals("2.0.0 -> 2.1.0", sonuc.kuruluSurum() + " -> " + sonuc.yeniSurum());
            assertTrue(gozcu.guncellemeBekliyorMu());

            Files.writeString(dir.resolve("installed.json"), "{\"app\":{\"id\":\"2.1.0\",\"sha256\":\"" + UpdateManifestServer.sha256(app)
                    + "\"},\"runtime\":{\"sha256\":\"" + UpdateManifestServer.sha256(runtime) + "\"}}");
            assertEquals(GuncellemeGozcusu.YoklamaDurumu.GUNCEL, gozcu.simdiYokla().durum());
            assertFalse(gozcu.guncellemeBekliyorMu(), "the pending update is cleared once installed");
        } finally {
            System.setProperty("user.dir", calismaKlasoru);
        }
    }
}
