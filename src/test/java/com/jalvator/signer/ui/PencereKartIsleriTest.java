/*
 * Boots the whole application on a random port with the TestPki token and licensing turned off,
 * then drives MainFrame through reflection and its REST endpoint. The first test waits for the
 * card table to fill and deliberately leaves a card session open before calling the private
 * pdfImzala. It then polls until that session is gone and the output exists, checks the cached PIN
 * cannot log in again, and verifies the signature against the card certificate with Bouncy Castle.
 * The second test hides the window and asks the endpoint to bring it back. Dialogs left open are
 * disposed on the event thread after each test.
 */
package com.jalvator.signer.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.jalvator.signer.EimzaApplication;
import com.jalvator.signer.dto.CertificateModel;
import com.jalvator.signer.services.ESignatureService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.TestPki;

/** Pencerenin kart işleri, programın bütün Spring bağlamıyla (SoftHSM kartı). */
@SpringBootTest(classes = EimzaApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"app.pkcs11.libraries=" + TestPki.SOFTHSM, "app.license.enabled=false"})
class PencereKartIsleriTest {

    @Autowired MainFrame pencere;
    @Autowired ESignatureService kart;
    @Autowired TestRestTemplate http;
    @TempDir Path dizin;

    @BeforeAll
    static void kur() throws Exception {
        // Set before the Spring context is loaded, so the Swing window can be created.
        System.setProperty("java.awt.headless", "false"); // EimzaApplication.main gibi
        Security.addProvider(new BouncyCastleProvider());
        // The shared PKI is built before the context loads the PKCS#11 library; its return value
        // is not needed.
        TestPki.ortak();
    }

    @AfterEach
    void dialoglariKapat() throws Exception {
        // Dialogs are disposed on the event dispatch thread, and invokeAndWait blocks until that
        // is done.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog) w.dispose();
            }
        });
    }

    @Test
    void kartTablosuVePdfImzalaOturumuKapatir() throws Exception {
        DefaultTableModel tablo = (DefaultTableModel) ReflectionTestUtils.getField(pencere, "tableModel");
        // The table fills asynchronously, so it is polled every 100 ms for up to 20 seconds;
        // column 1 holds the holder's name.
        long son = System.currentTimeMillis() + 20_000;
        while (tablo.getRowCount() == 0 && System.currentTimeMillis() < son) Thread.sleep(100);
        assertEquals("TEST KULLANICI", tablo.getValueAt(0, 1));

        CertificateModel m = kart.refreshSmartCards().get(0);
        File girdi = dizin.resolve("a.pdf").toFile(), cikti = dizin.resolve("a_imzali.pdf").toFile();
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            d.addPage(new PDPage());
            d.save(o);
            Files.write(girdi.toPath(), o.toByteArray());
        }
        // The open session checks that pdfImzala closes it even though it was already open.
        kart.login(m.getTerminal(), TestPki.PIN.toCharArray()); // önceki bir oturum açık kalmış olsun
        ReflectionTestUtils.invokeMethod(pencere, "pdfImzala", girdi, cikti, m, false, false, TestPki.PIN.toCharArray());
        son = System.currentTimeMillis() + 30_000;
        // Polling goes on until both the session is gone and the output file exists, or 30 seconds
        // pass.
        while ((ESignatureService.activeKeyStores.containsKey(m.getTerminal()) || !cikti.exists())
                && System.currentTimeMillis() < son) Thread.sleep(100);
        assertFalse(kart.reloginUsingCachedPin(m.getTerminal()), "imzadan sonra kart oturumu kapanmalı");
        byte[] imzali = Files.readAllBytes(cikti.toPath());
        try (PDDocument d = Loader.loadPDF(imzali)) {
            PDSignature s = d.getLastSignatureDictionary();
            // The signed bytes come from the signature's byte range and the CMS from its contents;
            // the first signer must verify with the card's certificate.
            assertTrue(new CMSSignedData(new CMSProcessableByteArray(s.getSignedContent(imzali)), s.getContents(imzali))
                    .getSignerInfos().getSigners().iterator().next()
                    .verify(new JcaSimpleSignerInfoVerifierBuilder().build(m.getCertificate())));
        }
    }

    @Test
    void ikinciAcilisPencereyiTepsidenGetirir() throws Exception {
        // The window is hidden on the event dispatch thread before the endpoint is called.
        SwingUtilities.invokeAndWait(() -> pencere.setVisible(false));
        assertTrue(http.getForEntity("/api/v2/esign/get-back-from-tray", String.class).getStatusCode().is2xxSuccessful());
        long son = System.currentTimeMillis() + 10_000;
        while (!pencere.isVisible() && System.currentTimeMillis() < son) Thread.sleep(50);
        assertTrue(pencere.isVisible());
    }
}
